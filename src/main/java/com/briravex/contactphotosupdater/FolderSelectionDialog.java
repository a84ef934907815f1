/*
 * Lets the user browse folders through a ShellCommandsExecutor and returns the chosen path in the
 * SELECTED_PATH extra. iCurrentPath keeps the root as an empty string so a child path is always
 * parent + "/" + name; it becomes "/" only for shell queries, the title and the result. onResume,
 * list clicks and the back key all go through showDirectoryContents, which checks the folder,
 * lists its subfolders sorted ignoring case and accents, and rebuilds the list with a leading up
 * row except at the root. The shell session opened in onCreate is closed in onDestroy.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderSelectionDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Start folder used when no start path is passed.
	 */
	private static final String ROOT_DIRECTORY = "/mnt/sdcard";
	
	public static final String START_PATH = "start";
	public static final String SELECTED_PATH = "result";
	
	private static final String ITEM_KEY = "key";
    private static final String ITEM_IMAGE = "image";
	
	/**
	 * Rows behind iAdapterList, each mapping ITEM_KEY to the shown name and ITEM_IMAGE to an icon
	 * resource.
	 */
	private ArrayList<HashMap<String, Object>> iFilesList;
    private SimpleAdapter iAdapterList;
	private FileNamesComparator iComparator;
	private ShellCommandsExecutor iShell;
	private String iCurrentPath;
	private View iSelectView, iCancelView;
    private TextView iFolderNameText;
    private ListView iListView;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.files_list);
		iFolderNameText = (TextView) findViewById(R.id.folder_name);
		((TextView) findViewById(R.id.accept_button_text)).setText(R.string.select);
		iSelectView = findViewById(R.id.accept_button);
		iSelectView.setOnClickListener(this);
		iCancelView = findViewById(R.id.cancel_button);
		iCancelView.setOnClickListener(this);
		iListView = (ListView) findViewById(R.id.files_listview);
		iListView.setOnItemClickListener(this);
		iFilesList = new ArrayList<HashMap<String,Object>>();
        iAdapterList = new SimpleAdapter(this, iFilesList, R.layout.file_row, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.name, R.id.icon } );
        iShell = new ShellCommandsExecutor(this, false);
        iCurrentPath = getIntent().getExtras().getString(START_PATH);
        // A missing or empty start path falls back to ROOT_DIRECTORY, and "/" is stored in the
        // empty root form.
        if ((iCurrentPath == null) || iCurrentPath.equals("")) iCurrentPath = ROOT_DIRECTORY;
        else if (iCurrentPath.equals("/")) iCurrentPath = "";
		iComparator = new FileNamesComparator();
		// Leaving any way other than through the select button reports a cancellation.
		setResult(Activity.RESULT_CANCELED);
		Main.log(this, "Class created");
	}

	@Override
	public void onDestroy() {
		iShell.closeSession();
		super.onDestroy();
		Main.log(this, "Class destroyed");
	}

	@Override
	public void onResume() {
		super.onResume();
		showDirectoryContents(iCurrentPath);
	}
	
	/**
	 * Cuts at the last slash, e.g. "/mnt/sdcard" gives "/mnt", and "/mnt" gives the root "".
	 */
	private String getParent(String pathname) {
		int index = pathname.lastIndexOf("/");
      	return index <= 0 ? "" : pathname.substring(0, index);
	}
	
	
	private class FileNamesComparator implements Comparator<String> {
		public int compare(String pathname_1, String pathname_2) {
			// Accents are stripped before the case-insensitive compare, so "Édition" sorts among
			// names starting with E.
			return StringUtilities.removeAccents(pathname_1).compareToIgnoreCase(StringUtilities.removeAccents(pathname_2));
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == iSelectView.getId()) {
			Main.log(this, "Folder select button clicked");
			Intent intent = getIntent();
			// The empty root form is reported as "/".
			intent.putExtra(SELECTED_PATH, iCurrentPath.equals("") ? "/" : iCurrentPath);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (id == iCancelView.getId()) {
			Main.log(this, "Folder selection cancel or back button clicked");
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private HashMap<String, Object> createListViewItem(String name, int image) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, image);
		return item;
	}
	
	private void showDirectoryContents(String pathname, List<String> childs) {
		iCurrentPath = pathname;
		iFolderNameText.setText(iCurrentPath + "/");
		iFilesList.clear();
		// At the root there is no up row, so list positions map straight to folders.
		if (! iCurrentPath.equals("")) iFilesList.add(createListViewItem(getResources().getString(R.string.folder_up), R.drawable.folder_up));
		if (childs != null) {
			Collections.sort(childs, iComparator);
			for(int i=0;i<childs.size();i++) iFilesList.add(createListViewItem(childs.get(i), R.drawable.folder));
		}
		iAdapterList.notifyDataSetChanged();
		iListView.setAdapter(iAdapterList);
	}
	
	private void showDirectoryContents(String pathname, boolean inhibite_warnings) {
		List<String> childs = iShell.getChildFolders(pathname);
		// A null child list stands for both unreadable and empty folders; the list is still
		// rebuilt, holding only the up row.
		if (childs == null) {
			Main.log(this, "Folder can't be read or is empty: " + pathname);
			if (! inhibite_warnings) Toast.makeText(this, R.string.cannot_read_folder_or_is_empty, Toast.LENGTH_LONG).show();
		}
		showDirectoryContents(pathname, childs);
	}
	
	private void showDirectoryContents(String pathname) {
		boolean inhibite_warnings = false;
		if (pathname.equals("")) pathname = "/";
		Main.log(this, String.format("Showing contents for folder '%s'", pathname));
		// A path that is not a folder is still made current; the user is warned here and the
		// second warning is suppressed.
		if (iShell.getFileType(pathname) != ShellCommandsExecutor.FILE_IS_A_FOLDER) {
			Main.log(this, "Folder Doesn't exists: " + pathname);
			Toast.makeText(this, R.string.folder_do_not_exists, Toast.LENGTH_LONG).show();
			inhibite_warnings = true;
		}
		// Turns "/" back into the empty root form before it is stored.
		showDirectoryContents(pathname.equals("/") ? "" : pathname, inhibite_warnings);
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Main.log(this, String.format("List item clicked at position %d", position));
        String filename;
        // At the root, or for any row but the first, the clicked name is appended, e.g. "" and
        // "DCIM" give "/DCIM"; elsewhere the first row is the up row and goes to the parent.
        if (iCurrentPath.equals("") || (position != 0)) filename = String.format("%s/%s", iCurrentPath, iFilesList.get(position).get(ITEM_KEY).toString());
        else filename = getParent(iCurrentPath);
        showDirectoryContents(filename);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean executed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back climbs one folder per press; only at the root does the default handling close
			// the dialog.
			if (! iCurrentPath.equals("")) {
				Main.log(this, "Handling back key click");
				showDirectoryContents(getParent(iCurrentPath));
				executed = true;
			}
		}
		if (! executed) executed = super.onKeyDown(keyCode, event);
		return executed;
	}
}

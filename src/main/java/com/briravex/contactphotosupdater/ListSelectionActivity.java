/*
 * Shows a checkable, alphabetically indexed list built from intent extras and broadcasts the
 * user's choice back to whoever started it. onCreate reads the display options and wires the
 * header and buttons, and onResume turns the id-to-value map into ListItem rows once. The adapter
 * then sorts those rows, builds the fast-scroll sections and keeps the list of selected rows.
 * Tapping a row's default icon queues it for a single background thread, which loads a thumbnail
 * and posts to a Handler so the list refreshes on the UI thread. The activity's lock is shared by
 * that thread, the queue and onClick, and iFinished lets only the first accept or cancel send a
 * result.
 */
package com.briravex.contactphotosupdater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.ContactUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ListSelectionActivity extends Activity implements OnClickListener {
    /**
     * One row: the id reported back to the caller, the text shown, an optional icon URI, a lazily
     * loaded bitmap and the checkbox state.
     */
    private class ListItem {
        private String iId, iValue, iIconUri;
        private Bitmap iIcon;
        private boolean iSelected;
        
        ListItem(String id, String value, String icon_uri, boolean selected) {
            super();
            iId = id;
            iValue = value;
            iIconUri = icon_uri;
            iIcon = null;
            iSelected = selected;
        }
        
        public void finalizeIcon() {
            // The reference is cleared even when it was already null, so getView shows the default
            // icon for this row afterwards.
            if (iIcon != null) BitmapUtilities.finalizeBitmap(iIcon); iIcon = null;
        }

        public String getId() {
        	return iId;
        }
        
        public String getValue() {
        	return iValue;
        }
        
        public String getIconUri() {
        	return iIconUri;
        }
        
        public Bitmap getIcon() {
            return iIcon;
        }

        public void setIcon(Bitmap icon) {
            iIcon = icon;
        }
        
        public void setSelected(boolean selected) {
        	iSelected = selected;
        }
        
        public boolean isSelected() {
        	return iSelected;
        }
    }
    
    /**
     * Orders rows by value, ignoring case, after passing both values through
     * StringUtilities.removeAccents.
     */
    private class ListItemsComparator implements Comparator<ListItem> {
        @Override
        public int compare(ListItem left_contact, ListItem right_contact) {
            return StringUtilities.removeAccents(left_contact.getValue()).compareToIgnoreCase(StringUtilities.removeAccents(right_contact.getValue()));
        }
    }
    
    /**
     * Holds the rows in display order. iSections lists each distinct first letter, iPositions
     * holds the position of that letter's first row, and iAlphaIndexer maps each letter to the
     * same position.
     */
    private class ListItemsAdapter extends ArrayAdapter<ListItem> implements SectionIndexer, OnClickListener {
    	private String[] iSections;
    	private Integer[] iPositions;
    	private ListItemsComparator iComparator;
    	private List<ListItem> iSelecteds;
    	private HashMap<String, Integer> iAlphaIndexer;

    	ListItemsAdapter() {
			super(ListSelectionActivity.this, R.layout.items_list_row, new ArrayList<ListItem>());
			iComparator = new ListItemsComparator();
			iSelecteds = new ArrayList<ListItem>();
			iAlphaIndexer = new HashMap<String, Integer>();
		}

    	/**
    	 * Rebuilds everything from the given rows, with the ListView detached meanwhile. For
    	 * example, the values "ana", "Bob" and "bea" sort to ana, Bob, bea, which gives sections A
    	 * and B at positions 0 and 1.
    	 */
    	private synchronized void updateView (List<ListItem> available_contacts) {
            Main.log(this, "Starting update view");
    		List<String> sections = new ArrayList<String>();
    		List<Integer> positions = new ArrayList<Integer>();
    		((ListView) findViewById(R.id.items_list)).setAdapter(null);
    		iAlphaIndexer.clear();
    		iSelecteds.clear();
    		this.clear();
            // Sorts the caller's list in place, so iListItems ends up in display order too.
            Collections.sort(available_contacts, iComparator);
            int i = 0;
            for (ListItem list_item : available_contacts) {
                // The uppercased first character is the section key, so "bea" and "Bob" fall in
                // the same section B.
                String currentChar = list_item.getValue().substring(0,1).toUpperCase();
                if (! iAlphaIndexer.containsKey(currentChar)) {
                    iAlphaIndexer.put(currentChar, i);
                    sections.add(currentChar);
                    positions.add(i);
                }
    			this.add(list_item);
    			// iSelecteds is rebuilt here from each row's flag, in display order.
    			if (list_item.isSelected()) iSelecteds.add(list_item);
    			i++;
    		}
    		iSections = new String[sections.size()];
    		sections.toArray(iSections);
    		iPositions = new Integer[positions.size()];
    		positions.toArray(iPositions);
	        ((ListView) findViewById(R.id.items_list)).setAdapter(this);
	        Main.log(this, "Update view ended");
		}

		/**
		 * Recycled views still carry the previous row's state, so listeners, tags and the icon are
		 * set again on every call. Each clickable view is tagged with its position so that onClick
		 * can find its row.
		 */
		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convert_view, ViewGroup parent) {
			View view = convert_view;
			ListItem list_item = getItem(position);
            if (view == null) {
            	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	view = inflater.inflate(R.layout.items_list_row, null);
            }
            view.setOnClickListener(this);
            view.setTag(position);
            // A default icon resource of zero hides icons entirely. Otherwise only the default
            // icon is clickable, to request a load, and a loaded bitmap is not.
            if (iDefaultItemsIcon != 0) {
            	ImageView image_view = (ImageView) view.findViewById(R.id.item_icon);
            	Bitmap bitmap = list_item.getIcon();
            	if (bitmap == null) {
            		image_view.setImageResource(iDefaultItemsIcon);
            		image_view.setOnClickListener(this);
            	} else {
                	image_view.setImageBitmap(bitmap);
                	image_view.setOnClickListener(null);
            	}
            	image_view.setVisibility(View.VISIBLE);
            	image_view.setTag(position);
            } else view.findViewById(R.id.item_icon).setVisibility(View.GONE);
            TextView item_value = (TextView) view.findViewById(R.id.item_value);
            item_value.setText(list_item.getValue());
            CheckBox contact_checkbox = (CheckBox) view.findViewById(R.id.item_checkbox);
            contact_checkbox.setChecked(list_item.isSelected());
            contact_checkbox.setOnClickListener(this);
            contact_checkbox.setTag(position);
            return view;
		}
		
		/**
		 * Depends on the position tag set in getView.
		 */
		private ListItem getItem(View view) {
			return getItem((Integer) view.getTag());
		}

		/**
		 * Dispatches on view id. A tap on the row itself flips the row's checkbox and re-enters
		 * this method with it, so both routes share the checkbox branch. By then the widget has
		 * already toggled, so its state is copied into the row, iSelecteds is updated and the
		 * Accept button is re-evaluated.
		 */
		@Override
		public void onClick(View view) {
			ListItem list_item = getItem(view);
			switch (view.getId()) {
				case R.id.item_icon:
					downloadItemImage(getItem(view));
					break;
				case R.id.item_checkbox:
					list_item.setSelected(((CheckBox) view).isChecked());
					if (list_item.isSelected()) iSelecteds.add(getItem(view));
					else iSelecteds.remove(getItem(view));
					invalidateClickableViews();
					break;
				default:
					CheckBox checkbox = ((CheckBox) view.findViewById(R.id.item_checkbox));
					checkbox.setChecked(! checkbox.isChecked());
					onClick(checkbox);
					break;
			}
		}

		/**
		 * Row flags can change outside the adapter (select all or none, or a refresh after an
		 * image load), so the selected list is rebuilt from the flags before the rows and buttons
		 * are redrawn.
		 */
		public void dataSetChanged() {
			iSelecteds.clear();
			for (int i=0 ; i<getCount() ; i++)  if (getItem(i).isSelected()) iSelecteds.add(getItem(i));
			notifyDataSetChanged();
			invalidateClickableViews();
		}

		public List<ListItem> getSelecteds() {
			return iSelecteds;
		}

		@Override
		public int getPositionForSection (int section) {
	        // Out-of-range sections are clamped to the last one. With sections A and B, section 5
	        // maps to B and so to position 1.
	        return iAlphaIndexer.get(iSections[Math.min(iSections.length - 1, section)]);
		}

		/**
		 * Linear scan for the last section starting at or before the position. With positions
		 * [0,3,7], position 5 fails 5<3 and passes 5<7, so it returns 1, and position 9 falls
		 * through to return 2.
		 */
		@Override
		public int getSectionForPosition (int position) {
	        for (int i = 1; i < iPositions.length; i++) {
	            if (position < iPositions[i]) return i - 1;
	        }
	        return iPositions.length - 1;
		}

		@Override
		public Object[] getSections () {
			return iSections;
		}
    }

	/**
	 * Registered for SELECTION_CANCELED_ACTION only, and it just finishes the activity. onDestroy
	 * then sends the cancelled result if none was sent.
	 */
	private class ListSelectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * Non-null while a loader thread is draining the queue. getQueuedItem resets it to null under
	 * the activity lock when the queue runs dry.
	 */
	private Thread iImagesLoader;
	private Handler iHandler;
	private List<ListItem> iImagesQueue;
	/**
	 * iFinished becomes true once a result broadcast is sent, and iInitialized keeps onResume from
	 * filling the list twice.
	 */
	private boolean iInitialized, iFinished, iAcceptEmptySelection;
	private int iDefaultItemsIcon;
	private List<ListItem> iListItems;
	private ListItemsAdapter iAdapter;
	private BroadcastReceiver iReceiver;
	
	public static final String SEPARATOR = "~~##~~";
	
	/**
	 * Keys of the incoming intent. SELECTED_LIST_ELEMENTS goes on the outgoing broadcast and uses
	 * the same key text as LIST_ELEMENTS.
	 */
	public static final String LIST_ELEMENTS = "items";
	public static final String LIST_ICONS = "icons";
	public static final String LIST_SELECTEDS = "selecteds";
	public static final String LOGO_ICON = "logo-icon";
	public static final String DESCRIPTION_TEXT = "description";
	public static final String LIST_DEFAULT_ICON = "list-icon";
	public static final String APPLY_BUTTON_TEXT = "apply-button";
	public static final String ACCEPT_EMPTY_SELECTION = "empty";
	public static final String SELECTED_LIST_ELEMENTS = "items";
	public static final String ACCEPTED = "accepted";
	
    /**
     * Both actions are derived from the class name, so receivers must use these constants.
     */
    public static final String SELECTION_ENDED_ACTION = ListSelectionActivity.class.getName() + ".SELECTION_ENDED";
    public static final String SELECTION_CANCELED_ACTION = ListSelectionActivity.class.getName() + ".SELECTION_CANCELED";
   	
	/**
	 * Loaded icons are decoded bounded to 70 by 70.
	 */
	private static final int THUMBNAILS_SIZE = 70;
	private static final int SELECT_ALL_MENUITEM = Menu.FIRST;
	private static final int SELECT_NONE_MENUITEM = Menu.FIRST + 1;
	
	/**
	 * Created in onCreate on the UI thread, so it runs there. Any message simply refreshes the
	 * adapter.
	 */
	private class ImagesHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			iAdapter.dataSetChanged();
		}
	}
	
	/**
	 * Drains the queue one item at a time. Contact photo URIs are read directly through
	 * ContactUtilities. Any other URI is first saved as a temporary PNG file, then decoded at
	 * thumbnail size, and the file is deleted afterwards.
	 */
	private class ImagesLoader extends Thread {
		@Override
		public void run() {
			ListItem list_item;
			// The loop ends when getQueuedItem returns null, which also clears iImagesLoader so
			// that the next request starts a fresh thread.
			for (list_item = getQueuedItem() ; list_item != null ; list_item = getQueuedItem()) {
				String uri_text = list_item.getIconUri();
				Bitmap bitmap = null;
				if (ContactUtilities.isContactPhotoGetterUri(uri_text)) bitmap = ContactUtilities.getContactPhotoFromUri(getBaseContext(), uri_text);
				else {
					String file = FileUtilities.createTempFile(getBaseContext(), false).getAbsolutePath();
					if (BitmapUtilities.setBitmap(getBaseContext(), uri_text, file, Bitmap.CompressFormat.PNG))
						bitmap = BitmapUtilities.getBitmap(getBaseContext(), file, THUMBNAILS_SIZE, THUMBNAILS_SIZE);
					FileUtilities.deleteTempFile(file);
				}
				// A failed load leaves the icon null, so the default icon stays tappable for
				// another try. Once the list has ended, its icons are released, so a late bitmap
				// is released too and no refresh is posted.
				if (bitmap != null) synchronized (ListSelectionActivity.this) {
					if (iFinished) BitmapUtilities.finalizeBitmap(bitmap);
					else {
				        list_item.setIcon(bitmap);
						iHandler.sendEmptyMessage(0);
					}
				}
			}
		}	
	}
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state); 
        setContentView(R.layout.items_list);
        
        iReceiver = new ListSelectionBroadcastReceiver();
        registerReceiver(iReceiver, new IntentFilter(SELECTION_CANCELED_ACTION));
        
        // The logo resource is indicated in the "LOGO_ICON" intent extra. 
        // If it's not reported in that extra, then resource is not showed, but if there is
        // no description to be showed then the whole header is hidden.
        int logo_resource = getIntent().getIntExtra(LOGO_ICON, 0);
        ImageView image_view = (ImageView) findViewById(R.id.logo);
        if (logo_resource != 0) image_view.setImageResource(logo_resource);
        image_view.setVisibility(logo_resource != 0 ? View.VISIBLE : View.GONE);

        // The description text is indicated in the "DESCRIPTION_TEXT" intent extra. If there is no
        // text to be showed in the dialog title, then title is hidden, but if there is no logo to
        // be showed then the whole header is hidden.
        String description_text = getIntent().getStringExtra(DESCRIPTION_TEXT);
        TextView text_view = (TextView) findViewById(R.id.description);
        if (description_text != null) text_view.setText(description_text);
        text_view.setVisibility(description_text != null ? View.VISIBLE : View.GONE);

        findViewById(R.id.header).setVisibility((logo_resource != 0) || (description_text != null) ? View.VISIBLE : View.GONE);
        // A long press on the header opens the select all or none menu.
        registerForContextMenu(findViewById(R.id.header));
        
    	// The activity has to listen for "Cancel" and "Accept" clicks.
        findViewById(R.id.cancel_button).setOnClickListener(this); 
        findViewById(R.id.accept_button).setOnClickListener(this); 
    	// The "Accept" button text is indicated in the "APPLY_BUTTON_TEXT" intent extra.
        ((TextView) findViewById(R.id.accept_button_text)).setText(getIntent().getStringExtra(APPLY_BUTTON_TEXT));
                
        // The rows themselves are filled in onResume.
        iListItems = new ArrayList<ListItem>();
        iAdapter = new ListItemsAdapter();
        iFinished = false;
        iInitialized = false;
        iAcceptEmptySelection = getIntent().getBooleanExtra(ACCEPT_EMPTY_SELECTION, false);
        iDefaultItemsIcon = getIntent().getIntExtra(LIST_DEFAULT_ICON, 0);
        iImagesQueue = new ArrayList<ListItem>();
        iImagesLoader = null;
        iHandler = new ImagesHandler();
        Main.log(this, "Class created");
	}
	
    @Override
    public void onDestroy() {
    	// This sends the cancelled result only if no result went out yet. Either way iFinished is
    	// true afterwards, so the loader releases any bitmap it finishes later.
    	onClick(findViewById(R.id.cancel_button));
    	// A running images loader ends after its current item, and no refresh is left waiting.
    	synchronized (this) { iImagesQueue.clear(); }
    	iHandler.removeMessages(0);
        // Icons are released only after the queue and pending refreshes are cleared.
        for (int i=0 ; i<iAdapter.getCount() ; i++) iAdapter.getItem(i).finalizeIcon();
		super.onDestroy();
		unregisterReceiver(iReceiver);
		unregisterForContextMenu(findViewById(R.id.header));
        Main.log(this, "Class destroyed");
    }

    /**
     * Each id whose value is non-null becomes a row, with its icon URI taken from LIST_ICONS. A
     * row starts checked when its id is a key of LIST_SELECTEDS, or always when that extra is
     * absent. For example, items {1:"Ann",2:"Bo"} with selecteds {2} check only Bo. Without
     * LIST_ELEMENTS the list stays empty.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void onResume() {
    	super.onResume();
		if (! iInitialized) {
	        iInitialized = true;
	        HashMap<String, String> list_items = (HashMap<String, String>) getIntent().getSerializableExtra(LIST_ELEMENTS);
	        if (list_items != null) {
	        	HashMap<String, String> list_icons = (HashMap<String, String>) getIntent().getSerializableExtra(LIST_ICONS);
	        	HashMap<String, String> list_selecteds = (HashMap<String, String>) getIntent().getSerializableExtra(LIST_SELECTEDS);
	        	for (String id : list_items.keySet()) {
	        		String value = list_items.get(id);
	        		if (value != null) iListItems.add(new ListItem(id, value, list_icons != null ? list_icons.get(id) : null, list_selecteds != null ? list_selecteds.containsKey(id) : true));
	        	}
		        iAdapter.updateView(iListItems);
		        invalidateClickableViews();
	        }
		}
    }
        
    /**
     * Any view other than the cancel button counts as accept, and in that case the ids of the
     * selected rows are sent in display order. The method is synchronized with the loader's check
     * of iFinished.
     */
    @Override
    public synchronized void onClick(View view) {
   		if (! iFinished) {
   			// Anyway notifies the caller component about that the user has finished selecting items.
   			// If "apply" button is pressed, then the caller component is notified with a list of all
   			// selected items identifiers.
   			// If "cancel" button is pressed, then the caller component is notified with the
   			// "ACCEPTED" extra set to false.
		    Intent intent = new Intent();
		    intent.setAction(SELECTION_ENDED_ACTION);
	    	if (view != findViewById(R.id.cancel_button)) {
	    		ArrayList<String> selected_items = new ArrayList<String>();
	        	for (ListItem list_item : iAdapter.getSelecteds()) selected_items.add(list_item.getId());
				intent.putStringArrayListExtra(SELECTED_LIST_ELEMENTS, selected_items);
			    intent.putExtra(ACCEPTED, true);
	    	} else intent.putExtra(ACCEPTED, false);
	    	iFinished = true;
			sendBroadcast(intent);
			// Finishes the activity.
	    	finish();
   		}
    }
    
    /**
     * Removes and returns the first queued row. Because it clears iImagesLoader under the same
     * lock as downloadItemImage, a row queued just as the thread finds the queue empty still gets
     * a new thread.
     */
    private synchronized ListItem getQueuedItem() {
    	ListItem list_item = null;
   		if (! iImagesQueue.isEmpty()) {
   			list_item = iImagesQueue.get(0);
   			iImagesQueue.remove(0);
   		}
   		if (list_item == null) iImagesLoader = null;
   		return list_item;
    }
    
    /**
     * Rows with no URI, with an icon already loaded, or already waiting are skipped. Only one
     * loader thread runs at a time.
     */
    private synchronized void downloadItemImage(ListItem list_item) {
        if (list_item.getIconUri() != null) {
        	if ((list_item.getIcon() == null) && (! iImagesQueue.contains(list_item))) {
        		iImagesQueue.add(list_item);
        		if (iImagesLoader == null) {
        			iImagesLoader = new ImagesLoader();
        			iImagesLoader.start();
        		}
        	}
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menu_info) {
    	// Offers "select none" when every row is selected, and otherwise "select all".
    	if (iAdapter.getSelecteds().size() == iListItems.size()) menu.add(Menu.NONE, SELECT_NONE_MENUITEM, Menu.NONE, R.string.select_none_menuitem);
    	else menu.add(Menu.NONE, SELECT_ALL_MENUITEM, Menu.NONE, R.string.select_all_menuitem);
		menu.setHeaderTitle(R.string.options);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
    	switch (item.getItemId()) {
			case SELECT_ALL_MENUITEM:
				for (ListItem list_item : iListItems) list_item.setSelected(true);
				iAdapter.dataSetChanged();
				break;				
			case SELECT_NONE_MENUITEM:
				for (ListItem list_item : iListItems) list_item.setSelected(false);
				iAdapter.dataSetChanged();
				break;				
		}
		// Returns false whichever item was chosen.
		return false;
    }

    /**
     * From Honeycomb onward, the options menu is also rebuilt. Unless an empty selection is
     * allowed, Accept becomes invisible while nothing is checked, and INVISIBLE keeps its layout
     * space.
     */
    public void invalidateClickableViews() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) super.invalidateOptionsMenu();
        if (! iAcceptEmptySelection) findViewById(R.id.accept_button).setVisibility(iAdapter.getSelecteds().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }
    
    @Override
    public boolean onKeyDown(int key_code, KeyEvent event) {
    	boolean result;
    	
    	// Back behaves like Cancel, and the menu key opens the context menu through the
    	// description view.
    	if (key_code == KeyEvent.KEYCODE_BACK) {
    		onClick(findViewById(R.id.cancel_button));
    		result = true;
    	} else if (key_code == KeyEvent.KEYCODE_MENU) {
            openContextMenu(findViewById(R.id.description));
            result = true;
    	} else result = super.onKeyDown(key_code, event);
    	return result;
    }
}

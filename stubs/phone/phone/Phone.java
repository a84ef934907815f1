/*
 * Drives the app the way a person and the system would. step parses a steps line into tap, hold,
 * type, key, pick or shot, and always follows it with settle, which runs the main looper and moves
 * started and finishing activities onto and off iStack. screen prints the top activity, its
 * dialogs and the events gathered in iEvents since the previous call, so each printout shows only
 * what is new. Unlike Android, only the app's own activities start; apart from the built-in
 * camera, gallery and crop answers, intents for other apps are only recorded as events.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the phone around the app, run on Robolectric: an SD card folder, the contacts and
 * media provider stand-ins, the activity stack that Robolectric leaves to the system, the camera,
 * gallery and crop apps, and a printout of each screen. The unlocker app is not installed. Other
 * apps' intents (web pages, contact views) are printed, not run.
 *
 * Started by the README's command: java phone.Phone CONTACTS STEPS [SDCARD]
 */
public class Phone {
	private static final String CROP_ACTION = "com.android.camera.action.CROP";
	private static final long SETTLE_LIMIT = 60000;

	private static class Entry {
		ActivityController<? extends Activity> iController;
		Entry iCaller;
		int iRequestCode;
		boolean iResumed, iStopped;
	}

	private final Context iContext = RuntimeEnvironment.getApplication();
	private final File iSdCard;
	private final ContactsProvider iProvider;
	private final List<Entry> iStack = new ArrayList<Entry>();
	private final List<String> iEvents = new ArrayList<String>();
	private final Map<Integer, String> iNotifications = new HashMap<Integer, String>();
	/**
	 * A dialog belongs to the activity that was on top when it showed.
	 */
	private final Map<Dialog, Activity> iDialogOwners = new HashMap<Dialog, Activity>();
	private Entry iPickCaller;
	private Intent iPickIntent;
	private int iPickRequestCode, iToastsShown;
	private String iContactsShown = "";

	/**
	 * Mounts the SD card folder and installs the providers and the crop app.
	 */
	public Phone(File sd_card) {
		iSdCard = sd_card;
		ShadowEnvironment.setExternalStorageDirectory(sd_card.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(sd_card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		iProvider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ResolveInfo crop_app = new ResolveInfo();
		crop_app.activityInfo = new ActivityInfo();
		crop_app.activityInfo.packageName = "phone.crop";
		crop_app.activityInfo.name = "phone.crop.Crop";
		shadowOf(iContext.getPackageManager()).addResolveInfoForIntent(new Intent(CROP_ACTION).setType("image/*"), crop_app);
	}

	public File getSdCard() { return iSdCard; }
	public ContactsProvider getProvider() { return iProvider; }

	public long addContact(String name, boolean has_phone_number, File photo) throws Exception {
		return iProvider.addContact(name, has_phone_number, (photo != null) ? Files.readAllBytes(photo.toPath()) : null);
	}

	/**
	 * Starts the app as a tap on its launcher icon does.
	 */
	public void start() {
		iContactsShown = contacts();
		open(iContext.getPackageManager().getLaunchIntentForPackage(iContext.getPackageName()), -1);
		settle();
	}

	public Activity top() {
		return iStack.isEmpty() ? null : iStack.get(iStack.size() - 1).iController.get();
	}

	/**
	 * One step of a steps file: tap TEXT, hold TEXT, type ID TEXT, key back|menu|search, pick FILE
	 * or shot FILE.png. The app then runs until it is idle.
	 */
	public void step(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		String argument = (words.length > 1) ? words[1] : "";
		switch (words[0]) {
			case "tap": tap(argument); break;
			case "hold": hold(argument); break;
			case "type":
				String[] id_text = argument.split("\\s+", 2);
				type(id_text[0], (id_text.length > 1) ? id_text[1] : "");
				break;
			case "key": key(argument); break;
			case "pick": pick(new File(argument)); break;
			case "shot": shot(new File(argument)); break;
			default: throw new IllegalArgumentException("Unknown step: " + line);
		}
		settle();
	}

	/**
	 * Calls performClick on the nearest clickable ancestor instead of sending touch events, so
	 * touch listeners and pressed states never run as they do on a device; a list row is clicked
	 * through its AdapterView instead.
	 */
	public void tap(String text) {
		for (View view = find(text); view != null; view = parentView(view)) {
			if (view.isClickable()) {
				if (view.isEnabled()) view.performClick();
				else iEvents.add("disabled: " + text);
				return;
			}
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
		}
	}

	public void hold(String text) {
		for (View view = find(text); view != null; view = parentView(view)) {
			if (view.isLongClickable()) {
				view.performLongClick();
				return;
			}
		}
	}

	/**
	 * setText replaces the whole text at once, with none of the key events that typing on a device
	 * gives.
	 */
	public void type(String id, String text) {
		((EditText) find(id)).setText(text);
	}

	public void key(String name) {
		// Only back, menu and search exist; each press goes straight to the top dialog, or else
		// the top activity, as a bare down and up pair with no event time or repeat count.
		int code = name.equals("back") ? KeyEvent.KEYCODE_BACK : name.equals("menu") ? KeyEvent.KEYCODE_MENU : name.equals("search") ? KeyEvent.KEYCODE_SEARCH : -1;
		if (code == -1) throw new IllegalArgumentException("Unknown key: " + name);
		Dialog dialog = topDialog();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			if (dialog != null) dialog.dispatchKeyEvent(new KeyEvent(action, code));
			else if (top() != null) top().dispatchKeyEvent(new KeyEvent(action, code));
		}
	}

	/**
	 * Answers the waiting camera or gallery request with the image file.
	 */
	public void pick(File image) throws Exception {
		if (iPickIntent == null) throw new IllegalArgumentException("No camera or gallery is waiting for a picture");
		Intent result = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(iPickIntent.getAction())) {
			try (OutputStream output = iContext.getContentResolver().openOutputStream((Uri) iPickIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				output.write(Files.readAllBytes(image.toPath()));
			}
		} else result = new Intent().setData(Uri.fromFile(image.getAbsoluteFile()));
		Entry caller = iPickCaller;
		iPickIntent = null;
		deliver(caller, iPickRequestCode, Activity.RESULT_OK, result);
	}

	/**
	 * Writes what the screen shows, dialogs included, as a PNG file.
	 */
	public void shot(File file) throws Exception {
		View screen = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		for (Dialog dialog : showingDialogs()) {
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		FileOutputStream output = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		output.close();
		iEvents.add("shot: " + file);
	}

	/**
	 * Runs the main looper and waits for the app's threads until nothing changes, starting and
	 * finishing activities on the way.
	 */
	public void settle() {
		long limit = System.currentTimeMillis() + SETTLE_LIMIT;
		for (int quiet = 0; quiet < 3; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			boolean busy = startActivities() | finishActivities();
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.isAlive() && thread.getClass().getName().startsWith("com.briravex")) busy = true;
			if (busy) {
				quiet = 0;
				if (System.currentTimeMillis() > limit) throw new IllegalStateException("The app doesn't settle");
				try { Thread.sleep(5); } catch (InterruptedException e) { }
			} else quiet++;
		}
	}

	private boolean startActivities() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult next = application.getNextStartedActivityForResult(); next != null; next = application.getNextStartedActivityForResult()) started.add(0, next);
		application.clearNextStartedActivities();
		for (ShadowActivity.IntentForResult next : started) open(next.intent, next.requestCode);
		return ! started.isEmpty();
	}

	private void open(Intent intent, int request_code) {
		Entry caller = iStack.isEmpty() ? null : iStack.get(iStack.size() - 1);
		showingDialogs();
		ComponentName component = intent.getComponent();
		if (CROP_ACTION.equals(intent.getAction())) crop(caller, request_code, intent);
		else if ((component != null) && component.getPackageName().equals(iContext.getPackageName())) {
			Entry entry = new Entry();
			entry.iCaller = caller;
			entry.iRequestCode = request_code;
			if ((caller != null) && caller.iResumed) { caller.iController.pause(); caller.iResumed = false; }
			try {
				entry.iController = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			iStack.add(entry);
			entry.iController.setup();
			entry.iResumed = true;
			if ((caller != null) && ! caller.iStopped) { caller.iController.stop(); caller.iStopped = true; }
		} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			iPickCaller = caller;
			iPickIntent = intent;
			iPickRequestCode = request_code;
			iEvents.add(String.format("%s waits: pick FILE", MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ? "camera" : "gallery"));
		} else iEvents.add(String.format("opens: %s %s", intent.getAction(), intent.getData()));
	}

	/**
	 * The crop app: the centre square of the picture, scaled to outputX x outputY, as PNG in
	 * "output".
	 */
	private void crop(Entry caller, int request_code, Intent intent) {
		int result = Activity.RESULT_CANCELED;
		Bitmap picture = BitmapFactory.decodeFile(intent.getData().getPath());
		if (picture != null) {
			int side = Math.min(picture.getWidth(), picture.getHeight());
			Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
			Bitmap cropped = Bitmap.createScaledBitmap(square, intent.getIntExtra("outputX", side), intent.getIntExtra("outputY", side), true);
			try {
				FileOutputStream output = new FileOutputStream(((Uri) intent.getParcelableExtra("output")).getPath());
				cropped.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.close();
				result = Activity.RESULT_OK;
			} catch (Exception e) {
				iEvents.add("crop failed: " + e.getMessage());
			}
		}
		iEvents.add("crop app: " + ((result == Activity.RESULT_OK) ? "cropped" : "canceled"));
		deliver(caller, request_code, result, null);
	}

	private boolean finishActivities() {
		boolean changed = false;
		for (int index = iStack.size() - 1; index >= 0; index--) {
			Entry entry = iStack.get(index);
			if (! entry.iController.get().isFinishing()) continue;
			changed = true;
			boolean top = (index == iStack.size() - 1);
			if (entry.iResumed) { entry.iController.pause(); entry.iResumed = false; }
			iStack.remove(index);
			Entry below = iStack.isEmpty() ? null : iStack.get(iStack.size() - 1);
			if (top && (below != null) && below.iStopped) { below.iController.restart(); below.iStopped = false; }
			ShadowActivity finished = shadowOf(entry.iController.get());
			deliver(entry.iCaller, entry.iRequestCode, finished.getResultCode(), finished.getResultIntent());
			if (top && (below != null) && ! below.iController.get().isFinishing() && ! below.iResumed) { below.iController.resume(); below.iResumed = true; }
			if (! entry.iStopped) entry.iController.stop();
			entry.iController.destroy();
		}
		return changed;
	}

	private void deliver(Entry caller, int request_code, int result_code, Intent result) {
		if ((request_code >= 0) && (caller != null) && iStack.contains(caller)) shadowOf(caller.iController.get()).callOnActivityResult(request_code, result_code, result);
	}

	private List<Dialog> showingDialogs() {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// A dialog is tied to whichever activity is on top when it is first noticed, not to
			// the Context it was built with, as Android ties it.
			if (! iDialogOwners.containsKey(dialog)) iDialogOwners.put(dialog, top());
			if (dialog.isShowing() && (iDialogOwners.get(dialog) == top())) dialogs.add(dialog);
		}
		return dialogs;
	}

	private Dialog topDialog() {
		List<Dialog> dialogs = showingDialogs();
		return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
	}

	/**
	 * The shown view, in the top dialog or else in the top activity, whose id name or text is the
	 * given one; failing that, the first whose text holds it.
	 */
	private View find(String text) {
		List<View> views = new ArrayList<View>();
		Dialog dialog = topDialog();
		if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
		else if (top() != null) collect(top().getWindow().getDecorView(), views);
		for (View view : views) if (text.equals(idName(view)) || ((view instanceof TextView) && text.equals(((TextView) view).getText().toString().trim()))) return view;
		for (View view : views) if ((view instanceof TextView) && ((TextView) view).getText().toString().contains(text)) return view;
		throw new IllegalArgumentException("Nothing on the screen shows " + text);
	}

	private static void collect(View view, List<View> views) {
		if (! view.isShown()) return;
		views.add(view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
	}

	private static View parentView(View view) {
		ViewParent parent = view.getParent();
		return (parent instanceof View) ? (View) parent : null;
	}

	private static String idName(View view) {
		try {
			return (view.getId() != View.NO_ID) ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The top activity, its visible texts (a list row a line, check boxes as [x] or [ ]), the open
	 * dialogs and menus, and what happened since the last printout: toasts, other apps' intents,
	 * notifications and the contacts' photos.
	 */
	public String screen() {
		StringBuilder screen = new StringBuilder();
		if (top() == null) screen.append("(the app is closed)\n");
		else {
			screen.append('[').append(top().getClass().getSimpleName()).append("]\n");
			describe(top().getWindow().getDecorView(), screen);
		}
		for (Dialog dialog : showingDialogs()) {
			screen.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), screen);
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; iToastsShown < toasts.size(); iToastsShown++) iEvents.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(iToastsShown)), "text"));
		Map<Integer, String> notifications = new HashMap<Integer, String>();
		for (StatusBarNotification notification : ((NotificationManager) iContext.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
			notifications.put(notification.getId(), notification.getNotification().extras.getCharSequence("android.title") + ": " + notification.getNotification().extras.getCharSequence("android.text"));
		for (Map.Entry<Integer, String> notification : notifications.entrySet())
			if (! notification.getValue().equals(iNotifications.get(notification.getKey()))) iEvents.add("notification: " + notification.getValue());
		iNotifications.clear();
		iNotifications.putAll(notifications);
		String contacts = contacts();
		if (! contacts.equals(iContactsShown)) iEvents.add("contacts: " + contacts);
		iContactsShown = contacts;
		for (String event : iEvents) screen.append(event).append('\n');
		iEvents.clear();
		return screen.toString();
	}

	private void describe(View view, StringBuilder screen) {
		if (! view.isShown()) return;
		if (view instanceof WebView) {
			screen.append("  web: ").append(page(shadowOf((WebView) view).getLastLoadedUrl())).append('\n');
		} else if (view instanceof AdapterView) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				List<String> texts = new ArrayList<String>();
				texts(((ViewGroup) view).getChildAt(i), texts);
				if (! texts.isEmpty()) screen.append("  - ").append(String.join(" | ", texts)).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
		} else {
			List<String> texts = new ArrayList<String>();
			texts(view, texts);
			for (String text : texts) screen.append("  ").append(text).append('\n');
		}
	}

	private static void texts(View view, List<String> texts) {
		if (! view.isShown()) return;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
		} else if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
			if (view instanceof EditText) text = String.format("%s: [%s]", idName(view), text);
			else if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") + (text.isEmpty() ? "" : " " + text);
			else if (isGrey(((TextView) view).getCurrentTextColor())) text += " (grey)";
			View clickable = view;
			while ((clickable != null) && ! clickable.isClickable()) clickable = parentView(clickable);
			if ((clickable != null) && ! clickable.isEnabled()) text += " (disabled)";
			if (text.length() > 0) texts.add(text);
		}
	}

	private static boolean isGrey(int color) {
		return (Color.red(color) == Color.green(color)) && (Color.green(color) == Color.blue(color)) && (Color.red(color) > 0x40) && (Color.red(color) < 0xa0);
	}

	/**
	 * An asset page's text without its tags, or the address of any other page.
	 */
	private String page(String url) {
		String asset = "file:///android_asset/";
		if ((url == null) || ! url.startsWith(asset)) return url;
		try (InputStream input = iContext.getAssets().open(url.substring(asset.length()))) {
			return new Scanner(input, "UTF-8").useDelimiter("\\A").next().replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * Each contact of the provider stand-in, with the size of its photo.
	 */
	private String contacts() {
		List<String> contacts = new ArrayList<String>();
		Cursor cursor = iProvider.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "_id", "display_name" }, null, null, "_id");
		while (cursor.moveToNext()) {
			byte[] photo = iProvider.getPhoto(cursor.getLong(0));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (photo != null) BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
			contacts.add(cursor.getString(1) + ((photo != null) ? String.format(" (photo %dx%d)", options.outWidth, options.outHeight) : ""));
		}
		cursor.close();
		return String.join(", ", contacts);
	}

	/**
	 * java phone.Phone CONTACTS STEPS [SDCARD]. CONTACTS holds a contact a line: "name; yes|no"
	 * (has a phone number), optionally "; photo file". STEPS holds a step a line (see step).
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: CONTACTS STEPS [SDCARD]");
			System.exit(2);
		}
		System.setProperty("phone.contacts", args[0]);
		System.setProperty("phone.steps", args[1]);
		System.setProperty("phone.sdcard", (args.length > 2) ? args[2] : "");
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			String sd_card = System.getProperty("phone.sdcard");
			Phone phone = new Phone(sd_card.isEmpty() ? Files.createTempDirectory("sdcard").toFile() : new File(sd_card));
			System.out.println("SD card: " + phone.getSdCard());
			for (String line : Files.readAllLines(new File(System.getProperty("phone.contacts")).toPath())) {
				String[] fields = line.split(";");
				if (line.trim().isEmpty()) continue;
				phone.addContact(fields[0].trim(), (fields.length > 1) && fields[1].trim().equals("yes"), (fields.length > 2) ? new File(fields[2].trim()) : null);
			}
			System.out.println("contacts: " + phone.contacts());
			phone.start();
			System.out.print(phone.screen());
			for (String line : Files.readAllLines(new File(System.getProperty("phone.steps")).toPath())) {
				if (line.trim().isEmpty()) continue;
				System.out.println("> " + line.trim());
				try {
					phone.step(line);
				} catch (IllegalArgumentException e) {
					System.out.println("! " + e.getMessage());
				}
				System.out.print(phone.screen());
			}
		}
	}
}

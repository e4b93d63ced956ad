/*
 * Starts MainActivity under Robolectric and then stands in for both the user and the device.
 * Touches are scaled from camera coordinates onto the render surface, and dialog buttons and
 * permission answers are found by their text. Services and the app's activities for a result are
 * run by hand, and the database is read or written directly. screen() turns the scene tree,
 * banners, dialogs, notifications, a pending permission request and new toasts into text that
 * tests search with contains. Actions don't wait, so callers let time pass with TestScreen.run.
 */
package com.mobile.bizo.fiszki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.User;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.view.RenderSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as its user does: touches on the RenderSurfaceView, dialog buttons, the back key, recreation; reads the screen. */
public class AppDriver {
	/**
	 * Public so callers can recreate or tear down the activity; controller.get() gives the current
	 * instance, also after a recreate.
	 */
	public final ActivityController<MainActivity> controller;
	/** Toasts shown up to the last screen(); screen() prints the latest one shown since. */
	private int toastsSeen;
	/**
	 * The last request that press answered. It is compared by identity, so a request stays pending
	 * until it is answered, and a new request object is pending again.
	 */
	private ShadowActivity.PermissionsRequest answeredPermissionRequest;
	/**
	 * Running services by class name; runServices reuses an instance across starts until it stops
	 * itself.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int serviceStartId;

	/** Launches the app; media files play as a device's decoder would (a second long). */
	public AppDriver() {
		// Set before the activity is built, so every player the app creates during setup already
		// gets this answer; a preparation delay of 0 makes preparing finish at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup takes the activity through create, start and resume; the two seconds that follow
		// let the app settle before any action.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		TestScreen.run(2000);
	}

	public MainActivity activity() {
		return controller.get();
	}

	/** A first start up to the menu: English, personalised ads, the menu tutorial tapped through, the Beginner level. */
	public AppDriver toMenu() {
		press("English");
		press("Personalized ads");
		TestScreen.run(500);
		// Taps the middle until the level chooser shows, at most 20 times and 300 ms apart, so the
		// number of tutorial pages needn't be known; if the chooser never shows, the Beginner
		// press returns false.
		for (int i = 0; i < 20 && !screen().contains("Choose your level"); i++) {
			tap(400, 240);
			TestScreen.run(300);
		}
		press("Beginner");
		TestScreen.run(500);
		return this;
	}

	/** From the main menu into a game: taps the menu points (x, y pairs: Games, a page or button, the game's tile) a second apart, Games in the few-words dialog when it shows, then the screen's middle tutorialTaps times, tutorialMillis apart (the tutorial pages and tap-to-start). */
	public AppDriver openGame(long tutorialMillis, int tutorialTaps, float... menuTaps) {
		// menuTaps is read in pairs, so (540, 210, 180, 190) taps (540, 210) and then (180, 190);
		// an odd count throws ArrayIndexOutOfBoundsException at the last x.
		for (int i = 0; i < menuTaps.length; i += 2) {
			tap(menuTaps[i], menuTaps[i + 1]);
			TestScreen.run(1000);
			// Only after the first tap. press returns false when no Games button shows, so the
			// extra second is spent only when the dialog was there.
			if (i == 0 && press("Games")) {
				TestScreen.run(1000);
			}
		}
		for (int i = 0; i < tutorialTaps; i++) {
			tap(400, 240);
			TestScreen.run(tutorialMillis);
		}
		return this;
	}

	/** Idles a second at a time, at most seconds, until the screen shows text; the last screen. */
	public String waitFor(String text, int seconds) {
		String shown = screen();
		// Checks before each wait, so waitFor(text, 3) with the text never shown idles three
		// seconds and reads the screen four times.
		for (int i = 0; i < seconds && !shown.contains(text); i++) {
			TestScreen.run(1000);
			shown = screen();
		}
		return shown;
	}

	/** One value from the app's database, null when no row answers. */
	public String sql(String query, String... args) {
		// Opens a fresh connection to the database file on each call and closes it in finally, so
		// nothing stays open between steps; stringForQuery gives the first column of the first
		// row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(controller.get().getDatabasePath(DBHelper.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			return DatabaseUtils.stringForQuery(db, query, args);
		} catch (SQLiteDoneException noRow) {
			return null;
		} finally {
			db.close();
		}
	}

	/** Rows put in the app's database as by earlier use. */
	public void exec(String statement, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(controller.get().getDatabasePath(DBHelper.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL(statement, args);
		} finally {
			db.close();
		}
	}

	/** The current user's access, as a purchase or the learnt words give it. */
	public void setUserAccess(User.UserAccess access) {
		controller.get().getDBHelper().getDBSelect().setUserAccess(controller.get().getCurrentUserID(), access);
	}

	/** The day's repetitions as learning games count them (MainActivity.CASUAL_GAME_BLOCK_LIMIT unlocks the casual games). */
	public void setTodayRepetitions(int count) {
		controller.get().updateLastRepetitionInfo();
		controller.get().getDBHelper().getDBSelect().setTodayRepetitionsCount(controller.get().getCurrentUserID(), count);
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A finger drawn from one point to the other in five moves, then lifted: a swipe. */
	public void drag(float fromX, float fromY, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int step = 1; step <= 5; step++) {
			// Each move lies step fifths of the way, so drag(0, 0, 100, 50) moves through (20, 10)
			// and (40, 20) up to (100, 50), where the finger is lifted.
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5);
		}
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	/** One touch event (a MotionEvent action) at camera coordinates, e.g. a finger held down until its ACTION_UP. */
	public void touch(int action, float x, float y) {
		View surface = findView(controller.get().getWindow().getDecorView(), RenderSurfaceView.class);
		long now = SystemClock.uptimeMillis();
		// Scales camera coordinates to the surface's pixels; on a surface twice the camera's
		// width, x 400 becomes pixel 800.
		MotionEvent event = MotionEvent.obtain(now, now, action, x * surface.getWidth() / PausableGameActivity.CAMERA_WIDTH,
				y * surface.getHeight() / PausableGameActivity.CAMERA_HEIGHT, 0);
		surface.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The activity recreated (a rotation) mid-game: the buy offer it may show declined, the pause dialog's Resume pressed. */
	public void recreateAndResume() {
		controller.recreate();
		TestScreen.run(1000);
		press("Not now");
		press("Resume");
	}

	public void back() {
		// The dialogs are read once, so the down and the up go to the same window even if the down
		// closes a dialog; the newest dialog gets the key, else the activity.
		List<Dialog> dialogs = showingDialogs();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialogs.isEmpty()) {
				controller.get().dispatchKeyEvent(event);
			} else {
				dialogs.get(dialogs.size() - 1).dispatchKeyEvent(event);
			}
		}
	}

	/** The app's request for permissions that the user has not answered yet (the system's dialog on a device). */
	private ShadowActivity.PermissionsRequest pendingPermissionRequest() {
		ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		return asked != answeredPermissionRequest ? asked : null;
	}

	/** Types text into the newest showing dialog's input field. */
	public boolean type(String text) {
		List<Dialog> dialogs = showingDialogs();
		// Newest dialog first. The first EditText in its tree, depth-first, takes the text, which
		// replaces what it held.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			List<TextView> texts = new ArrayList<TextView>();
			collectTexts(dialogs.get(i).getWindow().getDecorView(), texts);
			for (TextView view : texts) {
				if (view instanceof EditText) {
					view.setText(text);
					return true;
				}
			}
		}
		return false;
	}

	/** Answers the app's pending permission request (Allow, Deny), else clicks the newest showing dialog's list item, button or row (the clickable view beside the text) named text. */
	public boolean press(String text) {
		ShadowActivity.PermissionsRequest asked = pendingPermissionRequest();
		// Allow and Deny count as permission answers only while a request is pending; otherwise
		// they are searched for in the dialogs like any text.
		if (asked != null && (text.equalsIgnoreCase("Allow") || text.equalsIgnoreCase("Deny"))) {
			answeredPermissionRequest = asked;
			boolean allow = text.equalsIgnoreCase("Allow");
			if (allow) {
				// The permissions are granted before the callback, so a check the app makes inside
				// it sees them.
				shadowOf(controller.get().getApplication()).grantPermissions(asked.requestedPermissions);
			}
			int[] results = new int[asked.requestedPermissions.length];
			// Every permission of the request gets the same answer.
			Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
			return true;
		}
		List<Dialog> dialogs = showingDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			// List items are tried first, matched on their whole trimmed text ignoring case;
			// collectTexts skips ListViews, so items are reached only here.
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				ListView list = ((AlertDialog) dialog).getListView();
				ListAdapter adapter = list.getAdapter();
				for (int item = 0; item < adapter.getCount(); item++) {
					View itemView = adapter.getView(item, null, list);
					if (itemView instanceof TextView && text.equalsIgnoreCase(((TextView) itemView).getText().toString().trim())) {
						list.performItemClick(itemView, item, adapter.getItemId(item));
						return true;
					}
				}
			}
			List<TextView> texts = new ArrayList<TextView>();
			collectTexts(dialog.getWindow().getDecorView(), texts);
			for (TextView view : texts) {
				if (text.equalsIgnoreCase(view.getText().toString().trim())) {
					View target = view;
					// Walks up from the text. At each ancestor, the first shown clickable view in
					// its tree, depth-first, becomes the target; if none is found up to the root,
					// the text view itself is clicked.
					for (View parent = view; !target.isClickable() && parent.getParent() instanceof View;) {
						parent = (View) parent.getParent();
						View clickable = findClickable(parent);
						target = clickable != null ? clickable : view;
					}
					target.performClick();
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the services the app started, as a device does: one instance a class until it stops itself; an IntentService's work is waited for. */
	public void runServices() throws ClassNotFoundException {
		// getNextStartedService removes each intent it returns, so the loop ends once every start
		// is handled, including starts made while the services ran; every intent must name its
		// component.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			Service service = services.get(intent.getComponent().getClassName());
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				// create runs onCreate for the new instance; a service that stopped itself is
				// replaced by a fresh one.
				service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
				services.put(intent.getComponent().getClassName(), service);
			}
			service.onStartCommand(intent, 0, ++serviceStartId);
			if (service instanceof IntentService) {
				// An IntentService handles its intents on a looper of its own, read here by
				// reflection; idling that looper runs the queued work before the next intent.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
		}
	}

	/** Runs the app's own activities started for a result (the sign-in screen), as a device does, and hands their results back. */
	public void runActivitiesForResult() throws ClassNotFoundException {
		ShadowActivity shadow = shadowOf(controller.get());
		for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null;) {
			ComponentName component = started.intent.getComponent();
			// Only the app's own activities are run; other started intents were taken off the
			// queue and get no result.
			if (component != null && component.getPackageName().equals(controller.get().getPackageName())) {
				Activity child = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup().get();
				shadow.receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
			}
		}
	}

	/** What the screen shows: the scenes' visible texts and sprites, the visible banners, the showing dialogs, a pending permission request, the notifications and the latest new toast. */
	public String screen() {
		MainActivity activity = controller.get();
		StringBuilder out = new StringBuilder("--- screen ---\n");
		if (activity.isFinishing()) {
			out.append("(the app has finished)\n");
		}
		Scene scene = activity.getEngine().getScene();
		// Follows the child scene chain from the engine's scene. printEntity leaves child scenes
		// out, so each scene is printed once, under its own heading.
		for (int depth = 0; scene != null; scene = scene.getChildScene(), depth++) {
			out.append(depth == 0 ? "scene " : "child scene ").append(scene.getClass().getSimpleName()).append('\n');
			printEntity(scene, out);
		}
		if (AdManager.getSmartBannerAd().getVisibility() == View.VISIBLE) {
			out.append("banner ad (top)\n");
		}
		if (AdManager.getBannerAd().getVisibility() == View.VISIBLE) {
			out.append("banner ad (bottom)\n");
		}
		for (Dialog dialog : showingDialogs()) {
			out.append("dialog\n");
			CharSequence title = shadowOf(dialog).getTitle();
			if (title != null && title.toString().trim().length() > 0) {
				out.append("  title: ").append(title).append('\n');
			}
			List<TextView> texts = new ArrayList<TextView>();
			collectTexts(dialog.getWindow().getDecorView(), texts);
			for (TextView view : texts) {
				String kind = view instanceof EditText ? "input" : view instanceof Button ? "button" : "text";
				// Blank texts and a text equal to the title are left out, so the title isn't
				// listed twice.
				if (view.getText().toString().trim().length() > 0 && !view.getText().toString().equals(String.valueOf(title))) {
					out.append("  ").append(kind).append(": ").append(view.getText()).append('\n');
				}
			}
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				ListView list = ((AlertDialog) dialog).getListView();
				for (int item = 0; item < list.getAdapter().getCount(); item++) {
					View itemView = list.getAdapter().getView(item, null, list);
					// An item view that isn't a TextView is shown by its adapter item's string.
					out.append("  item: ").append(itemView instanceof TextView ? ((TextView) itemView).getText() : list.getAdapter().getItem(item)).append('\n');
				}
			}
		}
		for (StatusBarNotification shown : ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification notification = shown.getNotification();
			out.append("notification\n  title: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
			if (notification.contentView != null) {
				// Custom layouts are inflated with apply and walked by printViews; other
				// notifications show their EXTRA_TEXT.
				printViews(notification.contentView.apply(activity, null), out);
			} else {
				out.append("  text: ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
			}
		}
		ShadowActivity.PermissionsRequest asked = pendingPermissionRequest();
		if (asked != null) {
			out.append("permission request\n  text: ").append(TextUtils.join(", ", asked.requestedPermissions)).append("\n  button: Allow\n  button: Deny\n");
		}
		// Only toasts newer than the previous call count, and only the latest of them is printed;
		// with 3 seen before and 5 shown now, the fifth is printed and 5 is stored.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toastsSeen = ShadowToast.shownToastCount();
		return out.toString();
	}

	/** A notification's own layout: its texts and progress bars. */
	private static void printViews(View view, StringBuilder out) {
		// A view that isn't VISIBLE hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A blank TextView prints nothing and, having no children, ends the walk there.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ProgressBar) {
			out.append("  progress: ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Visible texts and sprites inside the camera, with their scene positions. */
	private static void printEntity(IEntity entity, StringBuilder out) {
		if (!entity.isVisible()) {
			return;
		}
		// Alpha 0 hides only the entity itself; its children are still walked.
		if ((entity instanceof Text || entity instanceof Sprite) && entity.getAlpha() > 0) {
			float[] at = entity.convertLocalToSceneCoordinates(0, 0);
			float width = entity instanceof RectangularShape ? ((RectangularShape) entity).getWidthScaled() : 0;
			float height = entity instanceof RectangularShape ? ((RectangularShape) entity).getHeightScaled() : 0;
			// Printed when its box overlaps the camera rectangle at all; an entity that isn't a
			// RectangularShape counts as a point at its local origin.
			if (at[0] + width > 0 && at[0] < PausableGameActivity.CAMERA_WIDTH && at[1] + height > 0 && at[1] < PausableGameActivity.CAMERA_HEIGHT) {
				out.append(String.format(Locale.US, "  %s at %.0f,%.0f\n", describe(entity), at[0], at[1]));
			}
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			IEntity child = entity.getChildByIndex(i);
			if (!(child instanceof Scene)) {
				printEntity(child, out);
			}
		}
	}

	/** A tiled region made of named regions (a button's states) shows the current one's name, one cut from an asset its tile. */
	private static String describe(IEntity entity) {
		if (entity instanceof Text) {
			return "text \"" + ((Text) entity).getText() + "\"";
		}
		if (entity instanceof TiledSprite) {
			TiledSprite sprite = (TiledSprite) entity;
			String whole = sprite.getTextureRegion().toString();
			// With an '@' in the whole region's text, the current tile's own region text is
			// printed; otherwise the whole region's text and the tile index are printed.
			return "sprite " + (whole.contains("@") ? sprite.getTextureRegion().getTextureRegion(sprite.getCurrentTileIndex()).toString()
					: whole + " tile " + sprite.getCurrentTileIndex());
		}
		// Reached only for a Sprite, because printEntity passes only Text and Sprite.
		return "sprite " + ((Sprite) entity).getTextureRegion();
	}

	/** The current activity's showing dialogs, oldest first (a recreated activity leaves its old ones behind). */
	public List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			// Unwraps ContextWrappers down to an Activity. A dialog on no activity is kept, one on
			// another activity is dropped, and one listed twice is kept once.
			while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (dialog.isShowing() && (!(owner instanceof Activity) || owner == controller.get()) && !showing.contains(dialog)) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	private static void collectTexts(View view, List<TextView> texts) {
		// Hidden views and their children are skipped; ListView items are handled through the
		// adapter in press and screen.
		if (!view.isShown() || view instanceof ListView) {
			return;
		}
		if (view instanceof TextView) {
			texts.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * The view itself if it is clickable, else the first shown clickable view in its tree,
	 * depth-first; null when there is none.
	 */
	private static View findClickable(View view) {
		if (!view.isShown()) {
			return null;
		}
		if (view.isClickable()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findClickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The first view of the type, depth-first, with visibility ignored; null if none.
	 */
	private static <T extends View> T findView(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findView(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

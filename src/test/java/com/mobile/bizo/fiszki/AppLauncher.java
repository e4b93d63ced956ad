package com.mobile.bizo.fiszki;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.view.RenderSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app as a device would and prints what its screen shows,
 * then takes one command a line from standard input: tap X Y (camera coordinates, 800x480), press
 * TEXT (a showing dialog's button or list item), back, wait SECONDS, rotate. Input's end ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppLauncher {
	private static final long SETTLE_MILLIS = 500;

	private ActivityController<MainActivity> controller;

	@Test
	public void run() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		TestScreen.run(2000);
		printScreen();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = input.readLine()) != null;) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			System.out.println("> " + line);
			try {
				command(line);
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			printScreen();
		}
	}

	private void command(String line) {
		String[] words = line.split("\\s+", 2);
		String argument = words.length > 1 ? words[1] : "";
		switch (words[0].toLowerCase(Locale.US)) {
			case "tap":
				String[] xy = argument.split("\\s+");
				tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "press":
				press(argument);
				break;
			case "back":
				back();
				break;
			case "wait":
				TestScreen.run((long) (Double.parseDouble(argument) * 1000));
				return;
			case "rotate":
				controller.recreate();
				break;
			default:
				System.out.println("! commands: tap X Y, press TEXT, back, wait SECONDS, rotate");
				return;
		}
		TestScreen.run(SETTLE_MILLIS);
	}

	private void tap(float x, float y) {
		View surface = findView(controller.get().getWindow().getDecorView(), RenderSurfaceView.class);
		float px = x * surface.getWidth() / PausableGameActivity.CAMERA_WIDTH;
		float py = y * surface.getHeight() / PausableGameActivity.CAMERA_HEIGHT;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, px, py, 0);
			surface.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private void back() {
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

	/** Clicks the newest showing dialog's list item, button or row (the clickable view beside the text) named text. */
	private void press(String text) {
		List<Dialog> dialogs = showingDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				ListView list = ((AlertDialog) dialog).getListView();
				ListAdapter adapter = list.getAdapter();
				for (int item = 0; item < adapter.getCount(); item++) {
					View itemView = adapter.getView(item, null, list);
					if (itemView instanceof TextView && text.equalsIgnoreCase(((TextView) itemView).getText().toString().trim())) {
						list.performItemClick(itemView, item, adapter.getItemId(item));
						return;
					}
				}
			}
			List<TextView> texts = new ArrayList<TextView>();
			collectTexts(dialog.getWindow().getDecorView(), texts);
			for (TextView view : texts) {
				if (text.equalsIgnoreCase(view.getText().toString().trim())) {
					View target = view;
					for (View parent = view; !target.isClickable() && parent.getParent() instanceof View;) {
						parent = (View) parent.getParent();
						View clickable = findClickable(parent);
						target = clickable != null ? clickable : view;
					}
					target.performClick();
					return;
				}
			}
		}
		System.out.println("! nothing to press named \"" + text + "\"");
	}

	private void printScreen() {
		MainActivity activity = controller.get();
		StringBuilder out = new StringBuilder("--- screen ---\n");
		if (activity.isFinishing()) {
			out.append("(the app has finished)\n");
		}
		Scene scene = activity.getEngine().getScene();
		for (int depth = 0; scene != null; scene = scene.getChildScene(), depth++) {
			out.append(depth == 0 ? "scene " : "child scene ").append(scene.getClass().getSimpleName()).append('\n');
			printEntity(scene, out);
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
				if (view.getText().toString().trim().length() > 0 && !view.getText().toString().equals(String.valueOf(title))) {
					out.append("  ").append(kind).append(": ").append(view.getText()).append('\n');
				}
			}
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				ListView list = ((AlertDialog) dialog).getListView();
				for (int item = 0; item < list.getAdapter().getCount(); item++) {
					View itemView = list.getAdapter().getView(item, null, list);
					out.append("  item: ").append(itemView instanceof TextView ? ((TextView) itemView).getText() : list.getAdapter().getItem(item)).append('\n');
				}
			}
		}
		System.out.print(out);
		System.out.flush();
	}

	/** Visible texts and sprites inside the camera, with their scene positions. */
	private static void printEntity(IEntity entity, StringBuilder out) {
		if (!entity.isVisible()) {
			return;
		}
		if ((entity instanceof Text || entity instanceof Sprite) && entity.getAlpha() > 0) {
			float[] at = entity.convertLocalToSceneCoordinates(0, 0);
			float width = entity instanceof RectangularShape ? ((RectangularShape) entity).getWidthScaled() : 0;
			float height = entity instanceof RectangularShape ? ((RectangularShape) entity).getHeightScaled() : 0;
			if (at[0] + width >= 0 && at[0] <= PausableGameActivity.CAMERA_WIDTH && at[1] + height >= 0 && at[1] <= PausableGameActivity.CAMERA_HEIGHT) {
				String what = entity instanceof Text ? "text \"" + ((Text) entity).getText() + "\"" : "sprite " + ((Sprite) entity).getTextureRegion();
				out.append(String.format(Locale.US, "  %s at %.0f,%.0f\n", what, at[0], at[1]));
			}
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			IEntity child = entity.getChildByIndex(i);
			if (!(child instanceof Scene)) {
				printEntity(child, out);
			}
		}
	}

	private static List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && !showing.contains(dialog)) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	private static void collectTexts(View view, List<TextView> texts) {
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

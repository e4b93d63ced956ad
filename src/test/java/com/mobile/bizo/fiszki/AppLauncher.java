/*
 * Runs the app under Robolectric and turns standard input into AppDriver actions. The screen text
 * is printed after the start and after each non-blank line. Each line runs as a command; then the
 * services and same-app activities for a result that it set off are run, and the screen is
 * printed. A RuntimeException from a bad line is printed after "!", and the loop goes on.
 */
package com.mobile.bizo.fiszki;

import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app as a device would and prints what its screen shows,
 * then takes one command a line from standard input: tap X Y (camera coordinates, 800x480), drag X1 Y1 X2 Y2, press
 * TEXT (a showing dialog's button or list item), type TEXT (into a showing dialog's input), back, wait SECONDS, rotate; the services and the app's own
 * activities for a result (sign-in) that it started then run.
 * Input's end ends it.
 * Started by main with plain java, because under Maven's test runner standard input doesn't reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/**
	 * How long the app runs after each command, except wait and an unknown command.
	 */
	private static final long SETTLE_MILLIS = 500;

	private AppDriver app;

	public static void main(String[] args) {
		// JUnitCore runs the one test under RobolectricTestRunner, so the Android environment
		// exists; the exit code is 1 when the test failed.
		Result result = new JUnitCore().run(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = new AppDriver();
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
				app.runServices();
				app.runActivitiesForResult();
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			printScreen();
		}
	}

	private void command(String line) {
		// A limit of two keeps the spaces in a press or type text, so "press Not now" gives
		// "press" and "Not now".
		String[] words = line.split("\\s+", 2);
		String argument = words.length > 1 ? words[1] : "";
		switch (words[0].toLowerCase(Locale.US)) {
			case "tap":
				String[] xy = argument.split("\\s+");
				app.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			// hold X Y SECONDS keeps the finger down while the app runs; for example, hold 400 240
			// 1.5 holds it for 1500 ms.
			case "hold":
				String[] held = argument.split("\\s+");
				app.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(held[0]), Float.parseFloat(held[1]));
				TestScreen.run((long) (Double.parseDouble(held[2]) * 1000));
				app.touch(MotionEvent.ACTION_UP, Float.parseFloat(held[0]), Float.parseFloat(held[1]));
				break;
			case "drag":
				String[] path = argument.split("\\s+");
				app.drag(Float.parseFloat(path[0]), Float.parseFloat(path[1]), Float.parseFloat(path[2]), Float.parseFloat(path[3]));
				break;
			case "press":
				if (!app.press(argument)) {
					System.out.println("! nothing to press named \"" + argument + "\"");
				}
				break;
			case "type":
				if (!app.type(argument)) {
					System.out.println("! no input to type into");
				}
				break;
			case "back":
				app.back();
				break;
			case "wait":
				TestScreen.run((long) (Double.parseDouble(argument) * 1000));
				// No settling time follows, because the wait itself let the time pass.
				return;
			case "rotate":
				// Unlike AppDriver.recreateAndResume, this answers no dialog afterwards.
				app.controller.recreate();
				break;
			default:
				System.out.println("! commands: tap X Y, hold X Y SECONDS, drag X1 Y1 X2 Y2, press TEXT, type TEXT, back, wait SECONDS, rotate");
				return;
		}
		TestScreen.run(SETTLE_MILLIS);
	}

	private void printScreen() {
		System.out.print(app.screen());
		System.out.flush();
	}
}

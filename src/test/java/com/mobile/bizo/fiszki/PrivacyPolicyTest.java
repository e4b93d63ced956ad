/*
 * Opens the settings from the menu and taps the privacy policy twice: with no app able to view the
 * page nothing is started, and once the package manager resolves the VIEW intent the page's intent
 * is started.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings' privacy policy opens its page only when an app can show it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

	@Test
	public void privacyPolicyOpensItsPageWhenABrowserCanShowIt() {
		AppDriver app = new AppDriver().toMenu();
		app.tap(510, 400);
		TestScreen.run(1000);
		// Each call removes the intent it returns, so this drains the activities the start has
		// already launched.
		while (shadowOf(app.activity()).getNextStartedActivity() != null) {
			// the start's own requests (permissions) are not the page
		}
		app.tap(420, 385);
		TestScreen.run(300);
		// No app resolves the page yet, so the tap starts nothing.
		assertNull(shadowOf(app.activity()).getNextStartedActivity());

		Uri page = Uri.parse("http://company.example/privacy-policy.html");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// Resolves only this exact VIEW intent, which the next tap must build.
		shadowOf(app.activity().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		app.tap(420, 385);
		TestScreen.run(300);
		Intent opened = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(page, opened.getData());
	}
}

package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mobile.bizo.fiszki.data.DBSelect;
import com.mobile.bizo.fiszki.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Banners show only while the current user's access shows ads; a bought (FULL) access hides them. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void bannersShowOnlyForAccessWithAds() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DBSelect select = activity.getDBHelper().getDBSelect();

		select.setUserAccess(activity.getCurrentUserID(), User.UserAccess.FREE);
		AdManager.showBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, AdManager.getBannerAd().getVisibility());

		AdManager.hideBannerAd();
		select.setUserAccess(activity.getCurrentUserID(), User.UserAccess.FULL);
		AdManager.showBannerAd();
		AdManager.showSmartBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, AdManager.getBannerAd().getVisibility());
		assertEquals(View.GONE, AdManager.getSmartBannerAd().getVisibility());
	}
}

/*
 * Keeps the app's ad objects as shared static state: one bottom banner, one top smart banner and
 * one interstitial, all built and loaded by init for the main activity. Both banners start hidden.
 * The show methods reveal a banner or open the interstitial only when the current user's access
 * record allows ads. After each close, the interstitial is reloaded, unless it was asked to exit
 * the app. The post-learn and post-games helpers store a date per user so each kind of
 * interstitial appears at most once per calendar day.
 */
package com.mobile.bizo.fiszki;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Random;

public class AdManager {
	private static Random random = new Random();
	private static AdView bannerAd;
	private static LayoutParams bannerAdLayoutParams;
	private static AdView smartBannerAd;
	private static LayoutParams smartBannerAdLayoutParams;
	private static InterstitialAd fullscreenAd;
	
	/**
	 * Shared by nearly every method, for UI-thread posting and user access lookups; it is null
	 * until init, and most uses dereference it without a check, so init must run before any show
	 * or hide call.
	 */
	private static MainActivity mainActivity;
	
	/**
	 * True between the interstitial's open and close callbacks; init resets it to false.
	 */
	private static boolean fullscreenAdShowed;
	
	// 	Creates all ad objects
	public static void init(final MainActivity activity, final int adsHeight) {
		// Must be assigned before the create calls, because each banner creation ends by hiding
		// itself through mainActivity.runOnUiThread, and createAdRequest reads it for consent.
		mainActivity = activity;
		
		createBannerAd(activity);
		createSmartBannerAd(activity, adsHeight);
		createFullscreenAd(activity);
		
		fullscreenAdShowed = false;
	}
	
	/**
	 * Returns a plain request unless the activity is present and not finishing, GDPR applies, and
	 * the user has not accepted personalized ads; in that case the AdMob extra "npa"="1" is
	 * attached to ask for non-personalized ads.
	 */
	private static AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		
		if (mainActivity != null && !mainActivity.isFinishing() && AppLibraryActivity.isGDPRRequired(mainActivity)) {
			boolean acceptedPersonalizedAds = AppLibraryActivity.isPersonalizedAdsAccepted(mainActivity);
			if (!acceptedPersonalizedAds) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
		}
		
		return builder.build();
	}
	
	@SuppressWarnings("deprecation")
	private static void createBannerAd(final Activity activity) {
		bannerAd = new AdView(activity);
		bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		bannerAd.setAdSize(AdSize.BANNER);
		bannerAd.refreshDrawableState();
		// Wraps the banner's own size and pins it to the bottom centre; callers get these params
		// through getBannerAdLayoutParams.
		bannerAdLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
		
		bannerAd.loadAd(createAdRequest());
		
		// Loading starts while the banner is hidden; it becomes visible only through showBannerAd,
		// and only when ads are allowed.
		hideBannerAd();
	}
	
	@SuppressWarnings("deprecation")
	private static void createSmartBannerAd(final Activity activity, final int adsHeight) {
		smartBannerAd = new AdView(activity);
		smartBannerAd.setAdUnitId("YOUR_SMART_BANNER_AD_UNIT_ID");
		smartBannerAd.setAdSize(AdSize.SMART_BANNER);
		smartBannerAd.refreshDrawableState();
		// Width wraps, height is fixed to the adsHeight passed to init, and the view is pinned to
		// the top centre.
		smartBannerAdLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, adsHeight, Gravity.TOP | Gravity.CENTER);
		
		smartBannerAd.loadAd(createAdRequest());
		
		hideSmartBannerAd();
	}
	
	private static void createFullscreenAd(final Activity activity) {
		fullscreenAd = new InterstitialAd(activity);
		fullscreenAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		fullscreenAd.loadAd(createAdRequest());
	}

	public static AdView getBannerAd() {
		return bannerAd;
	}
	
	public static LayoutParams getBannerAdLayoutParams() {
		return bannerAdLayoutParams;
	}
	
	public static AdView getSmartBannerAd() {
		return smartBannerAd;
	}
	
	public static LayoutParams getSmartBannerAdLayoutParams() {
		return smartBannerAdLayoutParams;
	}
	
	public static InterstitialAd getFullscreenAd() {
		return fullscreenAd;
	}

	public static void showBannerAd() {
		if (isShowAds()) {
			setBannerVisibility(bannerAd, true);
		}
	}

	public static void hideBannerAd() {
		setBannerVisibility(bannerAd, false);
	}
	
	public static void showSmartBannerAd() {
		if (isShowAds()) {
			setBannerVisibility(smartBannerAd, true);
		}
	}

	public static void hideSmartBannerAd() {
		setBannerVisibility(smartBannerAd, false);
	}
	
	/**
	 * The change is posted to the UI thread because views may only be touched there; GONE is used
	 * rather than INVISIBLE so a hidden banner takes no layout space.
	 */
	private static void setBannerVisibility(final AdView banner, final boolean isVisible) {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				banner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	private static boolean isFullscreenAdReady() {
		return fullscreenAd.isLoaded();
	}
	
	public static boolean isFullscreenAdShowed() {
		return fullscreenAdShowed;
	}
	
	// exitOnDismiss - if true, exit the application when the ad view is dismissed
	public static void showFullscreenAd(final boolean exitOnDismiss) {
		if (isShowAds()) {
			mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A new listener replaces the previous one on each call, so the exitOnDismiss
					// of the latest call decides what closing does.
					fullscreenAd.setAdListener(new AdListener() {
						
						@Override
						public void onAdOpened() {
							fullscreenAdShowed = true;
							super.onAdOpened();
						}
						
						@Override
						public void onAdClosed() {
							fullscreenAdShowed = false;
							
							// Refresh ad for next time
							if (exitOnDismiss) {
								System.exit(0);
							} else {
								// Loading a fresh request makes isLoaded true again for the next
								// show; with exitOnDismiss the process ends instead.
								fullscreenAd.loadAd(createAdRequest());
							}
							
							super.onAdClosed();
						}
					});
					// If nothing is loaded yet, no ad appears, but the listener stays set for a
					// later show.
					if (isFullscreenAdReady()) {
						fullscreenAd.show();
					}
				}
			});
		}
	}

	/**
	 * Reads this user's last learn-ad date and writes today's date only when an ad was requested,
	 * capping these ads at one per day; the parameter shadows the static field.
	 */
	public static void showPostLearnAdIfNecessary(final MainActivity mainActivity) {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String lastDateOfAdString = mainActivity.getDBHelper().getDBSelect().getLastLearnAdDate(mainActivity.getCurrentUserID());
				// True only means a show was requested; the actual show runs in a further runnable
				// posted by showFullscreenAd.
				if (showFullscreenAdIfNecessary(lastDateOfAdString)) {		
					String dateString = CalendarHelper.dateAsString(CalendarHelper.getCurrentDate());
					mainActivity.getDBHelper().getDBSelect().setLastLearnAdDate(mainActivity.getCurrentUserID(), dateString);
				}
			}
		});
	}
	
	public static void showPostGamesAdIfNecessary(final MainActivity mainActivity) {		
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String lastDateOfAdString = mainActivity.getDBHelper().getDBSelect().getLastGamesAdDate(mainActivity.getCurrentUserID());
				// nextFloat is in [0,1), so about one call in five passes; because it is tested
				// first, the other calls skip the date check and leave the stored date unchanged.
				if (random.nextFloat() < 0.2f && showFullscreenAdIfNecessary(lastDateOfAdString)) {		
					String dateString = CalendarHelper.dateAsString(CalendarHelper.getCurrentDate());
					mainActivity.getDBHelper().getDBSelect().setLastGamesAdDate(mainActivity.getCurrentUserID(), dateString);
				}
			}
		});
	}
	
	/**
	 * Returns true only when ads are allowed, no ad was recorded today, and the interstitial is
	 * loaded.
	 */
	private static boolean showFullscreenAdIfNecessary(String lastDateOfAdString) {
		if (isShowAds()) {
			boolean isAdShownToday = false;
			try {
				// Any exception here, for example from a null or malformed stored date, is
				// swallowed and leaves isAdShownToday false, so the ad may still show.
				isAdShownToday = CalendarHelper.isDatesSame(CalendarHelper.getCurrentDate(), CalendarHelper.dateFromString(lastDateOfAdString));
			} catch (Exception e) {}
			
			if (!isAdShownToday && isFullscreenAdReady()) {
				showFullscreenAd(false);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Looks up the current user's access record on each call, so a change in access applies at the
	 * next check.
	 */
	private static boolean isShowAds() {
		return mainActivity.getDBHelper().getDBSelect().getUserAccess(mainActivity.getCurrentUserID()).isShowAds();
	}
}

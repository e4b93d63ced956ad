// Stand-in for the maker's base Activity: rate dialog with "don't show again", consent (GDPR) dialog
// remembered in preferences, write-permission request running the granted or denied callback, and
// toasts posted to the UI thread.
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.rating.OnRateListener;

public class AppLibraryActivity extends Activity {
	private static final String PREFERENCES = "app_library";
	private static final String GDPR_ACCEPTED = "gdpr_accepted";
	private static final String PERSONALIZED_ADS = "personalized_ads";
	private static final String RATE_SHOWN = "rate_dialog_shown";
	private static final String RATE_HIDE = "rate_dialog_hide";
	private static final int WRITE_PERMISSION_REQUEST = 4711;

	private OnRateListener onRateListener;
	private Runnable onWriteGranted;
	private Runnable onWriteDenied;

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The stand-in can't tell where the user is, so consent is always asked for. */
	public static boolean isGDPRRequired(Context context) {
		return true;
	}

	/** True once the user has answered the consent dialog (either way). */
	public static boolean isGDPRAccepted(Context context) {
		return getPreferences(context).getBoolean(GDPR_ACCEPTED, false);
	}

	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getPreferences(context).getBoolean(PERSONALIZED_ADS, false);
	}

	public void showGDPRDialogIfNecessary() {
		if (!isGDPRRequired(this) || isGDPRAccepted(this)) {
			return;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getPreferences(AppLibraryActivity.this).edit().putBoolean(GDPR_ACCEPTED, true)
						.putBoolean(PERSONALIZED_ADS, which == DialogInterface.BUTTON_POSITIVE).apply();
			}
		};
		new AlertDialog.Builder(this).setTitle("Privacy")
				.setMessage("This app shows ads and counts its use. Privacy policy: "
						+ ((AppLibraryApp) getApplication()).getPrivacyPolicyUrl())
				.setPositiveButton("Personalized ads", answer).setNegativeButton("Non-personalized ads", answer)
				.setCancelable(false).show();
	}

	public boolean isHideFlagSet() {
		return getPreferences(this).getBoolean(RATE_HIDE, false);
	}

	public boolean isRateDialogEverShown() {
		return getPreferences(this).getBoolean(RATE_SHOWN, false);
	}

	public void setOnRateListener(OnRateListener listener) {
		onRateListener = listener;
	}

	/**
	 * More than minStoreRate stars opens the app's store page and the dialog is not offered again;
	 * fewer shows lowRateMessage. "Don't show again" hides it for good. showPercent is not used by
	 * this stand-in. With finishAfter the activity finishes when the dialog closes.
	 */
	public void showRateDialog(String message, final String lowRateMessage, final int minStoreRate, int showPercent,
			String dontShowText, String rateButtonText, final boolean finishAfter) {
		getPreferences(this).edit().putBoolean(RATE_SHOWN, true).apply();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView messageView = new TextView(this);
		messageView.setText(message);
		final RatingBar ratingBar = new RatingBar(this);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		final CheckBox dontShow = new CheckBox(this);
		dontShow.setText(dontShowText);
		layout.addView(messageView);
		layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(dontShow);
		new AlertDialog.Builder(this).setView(layout)
				.setPositiveButton(rateButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int rate = Math.round(ratingBar.getRating());
						boolean toStore = rate > minStoreRate;
						if (toStore) {
							openStorePage();
						} else {
							Toast.makeText(AppLibraryActivity.this, lowRateMessage, Toast.LENGTH_LONG).show();
						}
						boolean hide = toStore || dontShow.isChecked();
						getPreferences(AppLibraryActivity.this).edit().putBoolean(RATE_HIDE, hide).apply();
						if (onRateListener != null) {
							onRateListener.onRate(rate, hide);
						}
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (dontShow.isChecked()) {
							getPreferences(AppLibraryActivity.this).edit().putBoolean(RATE_HIDE, true).apply();
						}
						if (finishAfter) {
							finish();
						}
					}
				}).show();
	}

	private void openStorePage() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	/** Runs onGranted at once (on the calling thread) when writing is allowed, else asks the user first. */
	public void requestWriteExternalPermissionOrRun(Runnable onGranted, Runnable onDenied) {
		if (Build.VERSION.SDK_INT < 23
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			onGranted.run();
			return;
		}
		onWriteGranted = onGranted;
		onWriteDenied = onDenied;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_PERMISSION_REQUEST) {
			Runnable callback = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? onWriteGranted : onWriteDenied;
			onWriteGranted = null;
			onWriteDenied = null;
			if (callback != null) {
				callback.run();
			}
		}
	}

	public void toastOnUIThread(CharSequence text) {
		toastOnUIThread(text, Toast.LENGTH_LONG);
	}

	public void toastOnUIThread(final CharSequence text, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppLibraryActivity.this, text, duration).show();
			}
		});
	}
}

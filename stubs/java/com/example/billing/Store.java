// Stand-in for the app store's in-app billing service (no library is served). It answers unpaid: the
// unlocking item is not owned and a purchase comes back not completed. Only a test's own call to
// setPaidForTest makes it answer paid, and only for that test's application.
package com.example.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Store {
	public interface PurchaseListener {
		void onPurchaseFinished(boolean completed);
	}

	private static Context paidApplication;

	private Store() {
	}

	public static boolean isBillingSupported(Context context) {
		return true;
	}

	public static boolean isItemOwned(Context context, String itemId) {
		return paidApplication != null && paidApplication == context.getApplicationContext();
	}

	/** The result comes back on the main thread. */
	public static void purchase(Activity activity, String itemId, final PurchaseListener listener) {
		final boolean completed = isItemOwned(activity, itemId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(completed);
			}
		});
	}

	/** Test-only: from now on the store answers paid for this context's application. */
	public static void setPaidForTest(Context context) {
		paidApplication = context.getApplicationContext();
	}
}

// Stand-in for the Batch SDK's unlock service: there is no Batch server, so redeeming a code always
// fails (FailReason.INVALID_CODE) and restoring finds no offer. Listeners are called on the main thread.
package com.batch.android;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class Batch {
	private Batch() {
	}

	public static final class Unlock {
		private Unlock() {
		}

		public static void redeemCode(final String code, final BatchCodeListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, null);
				}
			});
		}

		public static void restore(final BatchRestoreListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onRestoreSucceeded(Collections.<Offer>emptyList());
				}
			});
		}
	}
}

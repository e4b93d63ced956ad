/*
 * Unlocks the app through the Batch service, either from a code the user enters or by restoring
 * offers redeemed earlier. Both paths end in unlockOffer, which unlocks everything and then
 * notifies the subclass. Errors are mapped onto the key and server error callbacks inherited from
 * the billing layer.
 */
package com.mobile.bizo.fiszki;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;

import java.util.List;

/**
 * Unlocking through Batch: a code typed by the user, or offers redeemed before and restored. The
 * app has one unlocking item, so any offer unlocks everything.
 */
public abstract class BatchActivity extends GooglePlusActivity {

	protected abstract void unlockAllItems();

	protected abstract void unlockSomeItems(List<Integer> itemsIds);

	/** Called after unlockAllItems. */
	protected abstract void onUnlockAllItems();

	/** Called after unlockSomeItems. */
	protected abstract void onUnlockSomeItems();

	/**
	 * Redeems the code; an offer it gives is unlocked before the listener hears of it. With
	 * handleErrors a failure is also reported through handleBatchError.
	 */
	void unlockWithBatchCode(String code, final boolean handleErrors, final BatchCodeListener listener) {
		Batch.Unlock.redeemCode(code, new BatchCodeListener() {
			@Override
			public void onRedeemCodeSuccess(String redeemedCode, Offer offer) {
				// Items are unlocked before the caller's listener runs, so the listener already
				// sees the unlocked state.
				unlockOffer();
				listener.onRedeemCodeSuccess(redeemedCode, offer);
			}

			@Override
			public void onRedeemCodeFailed(String failedCode, FailReason reason, CodeErrorInfo errorInfo) {
				// With handleErrors false, the caller reports the failure itself through its own
				// listener; the listener is told in both cases.
				if (handleErrors) {
					handleBatchError(reason);
				}
				listener.onRedeemCodeFailed(failedCode, reason, errorInfo);
			}
		});
	}

	/** Unlocks again what offers redeemed before gave. */
	void restoreBatchOffers() {
		Batch.Unlock.restore(new BatchRestoreListener() {
			@Override
			public void onRestoreSucceeded(List<Offer> offers) {
				// An empty list means nothing was redeemed, so nothing changes; any number of
				// offers unlocks once.
				if (!offers.isEmpty()) {
					unlockOffer();
				}
			}

			@Override
			public void onRestoreFailed(FailReason reason) {
				// A failed restore is only logged; the user gets no error.
				Logger.w("BatchActivity", "restoring offers failed: " + reason);
			}
		});
	}

	private void unlockOffer() {
		unlockAllItems();
		onUnlockAllItems();
	}

	void handleBatchError(FailReason reason) {
		// INVALID_CODE counts as a bad key; every other reason, such as a network failure, is
		// reported as a server error.
		switch (reason) {
			case INVALID_CODE:
				onKeyError();
				break;
			default:
				onServerError();
		}
	}
}

/*
 * Unlocks the app either by buying one store item or by having a typed key checked. initBilling
 * re-unlocks an earlier purchase at start. purchaseUnlockingItem and unlockWithKeyAsync are the
 * two user paths. Results go to the abstract callbacks, which the subclass implements to show
 * messages.
 */
package com.mobile.bizo.fiszki;

import android.app.ProgressDialog;

import com.example.billing.Store;
import com.mobile.bizo.key.KeyModuleTask;

/**
 * Buying the one item that unlocks the app, from the store, and unlocking it with a key that the
 * maker's licence server checks. Both report through the callbacks below.
 */
public abstract class BillingActivity extends PausableGameActivity {
	/**
	 * The store's product identifier for the single unlocking item.
	 */
	private static final String UNLOCKING_ITEM_ID = "unlocking_item";

	/** The unlocking item was bought, now or before. */
	protected abstract void onUnlockBought();

	protected abstract void onBillingNotSupported();

	public abstract boolean isOnline();

	/** True when the subclass has reported the failed key check itself; else the callbacks below report it. */
	protected abstract boolean handleUnlockError(KeyModuleTask.KeyModuleResult result);

	protected abstract void onServerError();

	protected abstract void onConnectionError();

	protected abstract void onDeviceError();

	protected abstract void onHashError();

	protected abstract void onKeyError();

	protected abstract void onMalformedKeyError();

	/** Checks the store: an item bought before is unlocked again. */
	void initBilling() {
		// Billing support is checked first, so an unsupported store reports only that and never
		// asks about ownership.
		if (!Store.isBillingSupported(this)) {
			onBillingNotSupported();
		} else if (Store.isItemOwned(this, UNLOCKING_ITEM_ID)) {
			onUnlockBought();
		}
	}

	public void purchaseUnlockingItem() {
		if (!Store.isBillingSupported(this)) {
			onBillingNotSupported();
			return;
		}
		Store.purchase(this, UNLOCKING_ITEM_ID, new Store.PurchaseListener() {
			@Override
			public void onPurchaseFinished(boolean completed) {
				// A cancelled or failed purchase reports nothing.
				if (completed) {
					onUnlockBought();
				}
			}
		});
	}

	/**
	 * Has the key checked by the licence server of appId, showing verifyingMsg meanwhile. A blank
	 * key is reported through onMalformedKeyError (which shows malformedKeyMsg in the subclass),
	 * no network through onConnectionError.
	 */
	public void unlockWithKeyAsync(String appId, String key, String malformedKeyMsg, String verifyingMsg) {
		// Surrounding spaces are dropped, so a pasted key with spaces still works and a key of
		// only spaces counts as blank.
		String trimmedKey = key.trim();
		if (trimmedKey.length() == 0) {
			onMalformedKeyError();
			return;
		}
		if (!isOnline()) {
			onConnectionError();
			return;
		}
		// Indeterminate and not cancelable, so the dialog stays until the check answers; it is
		// dismissed before any result is handled.
		final ProgressDialog verifyingDialog = ProgressDialog.show(this, null, verifyingMsg, true, false);
		new KeyModuleTask(appId, trimmedKey, new KeyModuleTask.Listener() {
			@Override
			public void onKeyModuleResult(KeyModuleTask.KeyModuleResult result) {
				verifyingDialog.dismiss();
				// Only results that the subclass did not handle reach this switch, and of those
				// only KEY_ERROR is reported here.
				if (!handleUnlockError(result)) {
					switch (result) {
						case KEY_ERROR:
							onKeyError();
							break;
					}
				}
			}
		}).execute();
	}
}

// Stand-in for the Batch SDK's restore listener.
package com.batch.android;

import java.util.List;

public interface BatchRestoreListener {
	void onRestoreSucceeded(List<Offer> offers);

	void onRestoreFailed(FailReason reason);
}

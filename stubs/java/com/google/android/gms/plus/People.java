// Stand-in for Google Play services' People API (the loaded people list is empty).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface People {
	interface LoadPeopleResult {
	}

	PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken);
}

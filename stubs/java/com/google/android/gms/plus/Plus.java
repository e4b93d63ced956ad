// Stand-in for Google Play services' Plus entry point: the people API finds nobody.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

public final class Plus {
	public static final Api<Void> API = new Api<Void>();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
	public static final People PeopleApi = new People() {
		@Override
		public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
			// Answers at once with an empty result; the library queries the server.
			return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
			});
		}
	};

	private Plus() {
	}
}

// Stand-in for Google Play services' GoogleSignInApi: the sign-in intent opens SignInHubActivity, the
// stand-in sign-in screen, whose result is read back here (null for no intent, as in the library).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(client.getContext(), SignInHubActivity.class);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null) {
			return null;
		}
		if (!data.hasExtra(SignInHubActivity.EXTRA_ID)) {
			return new GoogleSignInResult(null);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID),
				data.getStringExtra(SignInHubActivity.EXTRA_NAME)));
	}
}

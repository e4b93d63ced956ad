// Stand-in for Google Play services' GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	/**
	 * Success here means only that an account is present, whereas the library's result takes
	 * success from its Status.
	 */
	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}

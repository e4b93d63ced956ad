// Stand-in for Google Play services' GoogleSignInOptions (the stand-in sign-in ignores the options).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestId() {
			return this;
		}

		public Builder requestProfile() {
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			return this;
		}

		/**
		 * The built options record none of the requested id, profile or scopes.
		 */
		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}

// Stand-in for Google Mobile Ads' AdRequest (no ad is ever served for it).
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
	public static final class Builder {
		/**
		 * Drops the extras bundle; the library keeps it for the adapter.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}

	private AdRequest() {
	}
}

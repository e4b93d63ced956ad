// Stand-in for Google Play services' PlusShare: the share becomes a plain ACTION_SEND text intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
	public static class Builder {
		private CharSequence text = "";
		private Uri contentUrl;

		public Builder(Activity activity) {
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			contentUrl = uri;
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		/**
		 * The library builds a Google+ share intent; call-to-action buttons are dropped here.
		 */
		public Intent getIntent() {
			return new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, contentUrl != null ? text + "\n" + contentUrl : text.toString());
		}
	}

	private PlusShare() {
	}
}

// Stand-in for the Facebook SDK 3.x WebDialog: no web page. When shown it does its action at once on
// the stand-in Graph (see com.facebook.Request) - "feed" posts its parameters to me/feed and answers
// "post_id", any other action (e.g. "apprequests") is kept under me/<action> and answers "request" -
// then closes and reports completion. Without an open session it completes with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	private final Builder builder;

	private WebDialog(Builder builder) {
		super(builder.context);
		this.builder = builder;
	}

	@Override
	public void show() {
		super.show();
		boolean feed = "feed".equals(builder.action);
		Bundle parameters = builder.parameters != null ? builder.parameters : new Bundle();
		// Unlike the SDK, which loads a web page and waits for the user, show() posts at once with
		// executeAndWait, blocks until the answer comes, dismisses, and only then calls the
		// listener; with no listener the result is dropped.
		Response response = new Request(builder.session, feed ? "me/feed" : "me/" + builder.action, parameters, HttpMethod.POST, null).executeAndWait();
		dismiss();
		if (builder.listener == null) {
			return;
		}
		if (response.getError() != null) {
			builder.listener.onComplete(null, new FacebookServiceException(response.getError(), response.getError().toString()));
		} else {
			Bundle values = new Bundle();
			values.putString(feed ? "post_id" : "request", response.getGraphObject().getInnerJSONObject().optString("id"));
			builder.listener.onComplete(values, null);
		}
	}
}

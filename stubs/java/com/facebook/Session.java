// Stand-in for the Facebook SDK 3.x Session: it opens, with no login screen, for the local stand-in
// user whose id and name are read from stubs/resources/stand-in-user.properties (a missing file
// fails the login). Granted permissions are remembered in preferences, as the SDK caches its token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	static final String USER_FILE = "stubs/resources/stand-in-user.properties";
	private static final String TOKEN_KEY = "permissions";
	private static Session activeSession;

	private final SharedPreferences tokenCache;
	private final StatusCallback callback;
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;
	private JSONObject user;

	private Session(Context context, StatusCallback callback) {
		this.tokenCache = context.getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE);
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Without login UI a session opens only from a remembered login; otherwise null is returned. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity, callback);
		String token = session.tokenCache.getString(TOKEN_KEY, null);
		if (token == null && !allowLoginUI) {
			return null;
		}
		activeSession = session;
		try {
			Properties properties = new Properties();
			InputStream in = new FileInputStream(USER_FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			session.user = new JSONObject().put("id", properties.getProperty("id")).put("name", properties.getProperty("name"));
			session.permissions.addAll(Arrays.asList(TextUtils.split(token != null ? token : "public_profile", ",")));
			session.saveToken();
			session.setState(SessionState.OPENED, null);
		} catch (Exception e) {
			session.setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login failed: " + e));
		}
		return session;
	}

	/** The stand-in login starts no activity, so there is never a result for it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/** Grants the permissions at once (no dialog) and reports OPENED_TOKEN_UPDATED. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		saveToken();
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().remove(TOKEN_KEY).apply();
		user = null;
		setState(SessionState.CLOSED, null);
	}

	JSONObject getUser() {
		return user;
	}

	private void saveToken() {
		tokenCache.edit().putString(TOKEN_KEY, TextUtils.join(",", permissions)).apply();
	}

	/** The state changes at once; the callback follows on the main thread, as in the SDK. */
	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}

// Stand-in for the maker's key module, the client of its licence server that checks unlock keys.
// This stand-in contacts no server and refuses every key: its only result is KEY_ERROR.
package com.mobile.bizo.key;

import android.os.AsyncTask;

public class KeyModuleTask extends AsyncTask<Void, Void, KeyModuleTask.KeyModuleResult> {
	public enum KeyModuleResult {
		KEY_ERROR
	}

	public interface Listener {
		void onKeyModuleResult(KeyModuleResult result);
	}

	private final Listener listener;

	public KeyModuleTask(String appName, String key, Listener listener) {
		this.listener = listener;
	}

	@Override
	protected KeyModuleResult doInBackground(Void... params) {
		return KeyModuleResult.KEY_ERROR;
	}

	@Override
	protected void onPostExecute(KeyModuleResult result) {
		listener.onKeyModuleResult(result);
	}
}

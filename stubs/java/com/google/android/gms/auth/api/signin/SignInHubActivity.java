// Stand-in for Google Play services' sign-in screen: it signs in, with no UI, the local stand-in user
// whose id and name are read from stubs/resources/stand-in-user.properties, and finishes with that
// account as its result (RESULT_CANCELED when the file can't be read).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SignInHubActivity extends Activity {
	static final String EXTRA_ID = "stand_in_account_id";
	static final String EXTRA_NAME = "stand_in_account_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream("stubs/resources/stand-in-user.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			// Unlike the library, no chooser appears; a file lacking id still gives RESULT_OK,
			// read as success with null id.
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID, properties.getProperty("id"))
					.putExtra(EXTRA_NAME, properties.getProperty("name")));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

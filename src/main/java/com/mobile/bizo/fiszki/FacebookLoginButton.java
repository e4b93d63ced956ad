/*
 * A plain Android button whose one addition, setLoginText, sets its label; the two-argument
 * constructor is the one layout inflation calls.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Facebook button of the scoreboard login dialog (inflated from social_login_dialog). Its label
 * is a translation; the click is handled by MainActivity.
 */
public class FacebookLoginButton extends Button {

	public FacebookLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoginText(String text) {
		setText(text);
	}
}

// Stand-in for Google Play services' SignInButton: a FrameLayout holding the button's TextView.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		// Fixed plain label; the library draws Google's styled, sized button.
		label.setText("Sign in");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}

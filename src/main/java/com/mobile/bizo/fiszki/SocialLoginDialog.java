/*
 * Builds a title-less login dialog from the social_login_dialog layout and exposes its Facebook,
 * Google and guest buttons to callers. The button fields are filled only in onCreate, so the
 * getters return null and the text setters throw until the dialog has been created, usually by
 * showing it.
 */
package com.mobile.bizo.fiszki;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.mobile.bizo.fiszki.es.R;

public class SocialLoginDialog extends AlertDialog {

    private FacebookLoginButton facebookButton;
    private SignInButton googlePlusButton;
    private Button guestButton;
    
    protected SocialLoginDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because setView attaches it to the dialog
        // afterwards.
        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.social_login_dialog, null);
        
        facebookButton = (FacebookLoginButton) dialogView.findViewById(R.id.facebook_button);
        googlePlusButton = (SignInButton) dialogView.findViewById(R.id.google_plus_button);
        guestButton = (Button) dialogView.findViewById(R.id.guest_button);
        
        // Both calls must come before super.onCreate: AlertDialog installs its content there, and
        // a window feature can only be requested before content is added.
        setView(dialogView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
    }

    public FacebookLoginButton getFacebookButton() {
        return facebookButton;
    }
    
    public SignInButton getGooglePlusButton() {
        return googlePlusButton;
    }
    
    public Button getGuestButton() {
        return guestButton;
    }
    
    public void setFacebookButtonText(String text) {
        facebookButton.setLoginText(text);
    }
    
    public void setGooglePlusButtonText(String text) {
        // SignInButton draws its label in a child view, so the first TextView child gets the text;
        // if there is none, nothing changes.
        for(int i = 0 ; i < googlePlusButton.getChildCount() ; i++) {
            View view = googlePlusButton.getChildAt(i);
            if(view instanceof TextView) {
                ((TextView)view).setText(text);
                break;
            }
        }
    }
    
    public void setGuestButtonText(String text) {
        guestButton.setText(text);
    }
}

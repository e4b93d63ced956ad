/*
 * Adds Google sign-in and Plus API access to the activity chain above FacebookActivity. onCreate
 * builds one auto-managed GoogleApiClient and an obtainer object that scoreboard code uses to read
 * the signed-in user, load friends, build photo addresses and send invites. loginToGooglePlus
 * launches the sign-in screen under GOOGLE_SIGN_IN_REQ_CODE. onActivityResult passes the answer to
 * handleSignInResult, which stores the user's id and display name, sets the logged flag and
 * answers the stored callback once. Login state lives only in fields of this instance.
 */
package com.mobile.bizo.fiszki;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.Locale;

public abstract class GooglePlusActivity extends FacebookActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final int GOOGLE_SIGN_IN_REQ_CODE = 146;

    /**
     * Adapter used by scoreboard code for this network; its answers come from the activity's login
     * fields or the shared client.
     */
    private static class GooglePlusScoreboardDataObtainer extends SocialScoreboardDataObtainer {

        private GooglePlusActivity activity;

        private GoogleApiClient client;

        public GooglePlusScoreboardDataObtainer(GooglePlusActivity activity, GoogleApiClient client) {
            this.activity = activity;
            this.client = client;
        }

        @Override
        public String getUserIdPrefix() {
            // Prepended to the account id in getCurrentUserInfo; the photo methods pass ids
            // through getNonprefixedUserId before use.
            return "gp_";
        }

        @Override
        public void getCurrentUserInfo(UserInfoCallback callback) {
            // Without a completed sign-in, reports UNKNOWN with a null id and name instead of
            // starting a sign-in.
            if (activity.isGoogleLogged()) {
                callback.onResult(getUserIdPrefix() + activity.getLoggedGoogleUserId(), activity.getLoggedGoogleUserDisplayName(), SocialResult.SUCCESS);
            } else {
                callback.onResult(null, null, SocialResult.UNKNOWN);
            }
        }

        @Override
        public void getFriends(final FriendsCallback callback) {
            if (activity.isGoogleLogged()) {
                // The request is made only when signed in, and goes through the activity's shared
                // client.
                PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi.loadVisible(client, null);
                result.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                    @Override
                    public void onResult(@NonNull People.LoadPeopleResult loadPeopleResult) {
                        // The loaded people are not used; an empty friends list is reported
                        callback.onResult(new ArrayList<>(), SocialResult.SUCCESS);
                    }
                });
            } else {
                callback.onResult(null, SocialResult.UNKNOWN);
            }
        }

        @Override
        public String getUserPhotoURLFromCloudinary(String userId) {
            // Both photo methods build a 50-pixel image address from the id after
            // getNonprefixedUserId has processed it.
            return String.format(Locale.US, "http://res.cloudinary.com/demo/image/gplus/w_50,h_50,c_scale/%s.png", getNonprefixedUserId(userId));
        }

        @Override
        public String getUserPhotoURL(String userId) {
            return String.format(Locale.US, "https://plus.google.com/s2/photos/profile/%s?sz=50", getNonprefixedUserId(userId));
        }

        @Override
        public boolean inviteFriendsIfPossible() {
            // Store page address built from this app's package name; it serves as both the
            // call-to-action target and the shared content.
            final String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

            PlusShare.Builder builder = new PlusShare.Builder(activity);

            builder.addCallToAction("INSTALL", Uri.parse(link), null);
            builder.setContentUrl(Uri.parse(link));
            // The post text reuses caption and description fields inherited from FacebookActivity,
            // separated by a blank line.
            builder.setText(activity.fbInvitePostCaption + "\n\n" + activity.fbInvitePostDescription);

            // Request code 0 matches neither branch in onActivityResult, so the share result
            // reaches only the superclass. The method reports true whenever the intent has been
            // started.
            activity.startActivityForResult(builder.getIntent(), 0);

            return true;
        }
    }

    /**
     * Request code for a connection-resolution screen; only a RESULT_OK answer to it makes the
     * client reconnect.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    private GoogleApiClient client;

    private GooglePlusScoreboardDataObtainer googlePlusScoreboardDataObtainer;

    public GooglePlusScoreboardDataObtainer getGooglePlusScoreboardDataObtainer() {
        return googlePlusScoreboardDataObtainer;
    }

    private boolean logged;

    public boolean isGoogleLogged() {
        return logged;
    }

    private String loggedUserId;

    public String getLoggedGoogleUserId() {
        return loggedUserId;
    }

    private String loggedUserDisplayName;

    public String getLoggedGoogleUserDisplayName() {
        return loggedUserDisplayName;
    }

    /**
     * Callback of the pending sign-in; set by loginToGooglePlus and cleared once
     * handleSignInResult answers it.
     */
    private SocialScoreboardDataObtainer.LoginCallback loginCallback;

    private boolean loginInitiated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestProfile()
                .requestScopes(Plus.SCOPE_PLUS_LOGIN, Plus.SCOPE_PLUS_PROFILE)
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes unresolved connection failures to onConnectionFailed.
        client = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();

        googlePlusScoreboardDataObtainer = new GooglePlusScoreboardDataObtainer(this, client);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Codes handled here are processed first, and then super receives every result, including
     * those already handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
            connectionResult = null;
            client.connect();
        } else if (requestCode == GOOGLE_SIGN_IN_REQ_CODE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private ConnectionResult connectionResult;

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.d("test", "g+ connection failed with result=" + result);
    }

    /**
     * When already signed in, answers SUCCESS at once without showing the sign-in screen; a null
     * callback is accepted in both branches. A second call before the first answer replaces the
     * stored callback, so only the latest caller hears back.
     */
    public void loginToGooglePlus(SocialScoreboardDataObtainer.LoginCallback callback) {
        if (!logged) {
            loginCallback = callback;
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQ_CODE);
        } else if (callback != null) {
            callback.onResult(SocialScoreboardDataObtainer.SocialResult.SUCCESS);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // The result is null when the sign-in activity gave back no intent.
        Log.d("BillingActivity", "handleSignInResult:" + (result != null && result.isSuccess()));
        // A failed or cancelled sign-in sets logged to false but keeps any id and name from an
        // earlier sign-in.
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            loggedUserId = acct.getId();
            loggedUserDisplayName = acct.getDisplayName();
            logged = true;

            if (loginCallback != null)
                loginCallback.onResult(SocialScoreboardDataObtainer.SocialResult.SUCCESS);
        } else {
            logged = false;

            if (loginCallback != null)
                loginCallback.onResult(SocialScoreboardDataObtainer.SocialResult.UNKNOWN);
        }

        // Cleared in both branches, so each stored callback is answered at most once.
        loginCallback = null;
    }

    public boolean isLoggedInToGooglePlus() {
        return logged;
    }
}

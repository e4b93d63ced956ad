/*
 * Connects the activity to the Facebook SDK's Session, Request and WebDialog APIs to log in, read
 * the player's and friends' ids for a scoreboard, publish scores or an invite to the feed, and
 * send app requests. Each posting path checks isOnline first, then opens or reuses the active
 * session through Session.openActiveSession and does its work in the status callback, which the
 * SDK may call again as the session changes state. The protected string fields supply the post and
 * toast texts, but none of them is assigned in this class. Ids handed to the scoreboard carry the
 * "fb_" prefix, and photo URLs are built from getNonprefixedUserId.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all needed methods for posting to wall, invitations, and other facebook communication.
 * 
 */
public abstract class FacebookActivity extends BillingActivity {

    /**
     * Toast texts for invites, posts and network failures; none of them is assigned in this class.
     */
    protected String fbInviteSentString;
    protected String fbInviteOfflineString;
    protected String fbNetworkErrorString;
    protected String fbInvitePostedString;

    /**
     * Bundle key under which onSaveInstanceState stores pendingPublishReauthorization and onCreate
     * reads it back.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    // Needed for posting profile scores to Facebook wall automatically
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Set to true right before publish permission is requested, and carried across activity
     * recreation through the saved state bundle.
     */
    private boolean pendingPublishReauthorization = false;
    protected String fbScoreOfflineString;

    protected String fbScorePostedString;

    // strings used for facebook wall posts
    protected String fbInvitePostName; // name of post
    protected String fbInvitePostCaption; // captions of post
    protected String fbInvitePostDescription; // description of post

    protected String fbScorePostName; // name of post
    protected String fbScorePostCaption; // captions of post
    protected String fbScorePostDescription; // description of post

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The session receives every result, so a cancelled or failed login closes it; super is
        // always called afterwards, so other request codes still reach BillingActivity.
        if(Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Needed for posting profile scores to Facebook wall automatically
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }

    /**
     * The flag is restored before super.onCreate, so it is already set while the base class runs
     * its own creation code; the data obtainer is built only afterwards, so
     * getFacebookScoreboardDataObtainer returns null until onCreate has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }

        super.onCreate(savedInstanceState);

        facebookScoreboardDataObtainer = new FacebookScoreboardDataObtainer(this);
    }

    /**
     * Answers SocialScoreboardDataObtainer calls from the active Facebook session: SUCCESS with
     * data when a Graph call returns it, NETWORK_ERROR when the call returns no data, and UNKNOWN,
     * with no request sent, when no session is open.
     */
    private static class FacebookScoreboardDataObtainer extends SocialScoreboardDataObtainer {
        private FacebookActivity activity;

        public FacebookScoreboardDataObtainer(FacebookActivity activity) {
            this.activity = activity;
        }

        @Override
        public void getCurrentUserInfo(final UserInfoCallback callback) {
            final Session session = Session.getActiveSession();
            if(session != null && session.isOpened()) {
                final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // user is null when the Graph call failed; on success the id is prefixed,
                        // so a Graph id of 12345 is reported as "fb_12345".
                        if(user != null) {
                            callback.onResult(getUserIdPrefix() + user.getId(), user.getName(), SocialResult.SUCCESS);
                        }
                        else {
                            callback.onResult(null, null, SocialResult.NETWORK_ERROR);
                        }
                    }
                });
                // The request is built on the caller's thread but started from the UI thread, so
                // the callback comes later and asynchronously; callers must not expect a result
                // when this method returns.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Request.executeBatchAsync(request);
                    }
                });
            }
            // not logged in
            else {
                callback.onResult(null, null, SocialResult.UNKNOWN);
            }

        }

        @Override
        public void getFriends(final FriendsCallback callback) {
            final Session session = Session.getActiveSession();
            if(session != null && session.isOpened()) {

                final Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                    @Override
                    public void onCompleted(List<GraphUser> users, Response response) {
                        // Every friend id gets the same prefix as the id from getCurrentUserInfo,
                        // so both are in one form; a player with no friends gets SUCCESS with an
                        // empty list.
                        if(users != null) {
                            List<String> friendIds = new ArrayList<String>();

                            for(int i = 0; i < users.size(); i++) {
                                friendIds.add(getUserIdPrefix() + users.get(i).getId());
                            }

                            callback.onResult(friendIds, SocialResult.SUCCESS);
                        }
                        else {
                            callback.onResult(null, SocialResult.NETWORK_ERROR);
                        }
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Request.executeBatchAsync(request);
                    }
                });
            }
            // not logged in
            else {
                callback.onResult(null, SocialResult.UNKNOWN);
            }

        }

        @Override
        public String getUserPhotoURLFromCloudinary(String userId) {
            // Both photo URLs ask for a 50 by 50 image and use the id only after
            // getNonprefixedUserId has been applied to it.
            return String.format(Locale.US, "http://res.cloudinary.com/demo/image/facebook/w_50,h_50,c_scale/%s.png",
                    getNonprefixedUserId(userId));
        }

        @Override
        public String getUserPhotoURL(String userId) {
            return String.format(Locale.US, "https://graph.facebook.com/%s/picture?width=50&height=50",
                    getNonprefixedUserId(userId));
        }

        @Override
        public boolean inviteFriendsIfPossible() {
            // Returns true as soon as the dialog is queued; whether an invite was actually sent
            // shows only later, through showInviteDialog's toasts.
            activity.showInviteDialog();
            return true;
        }

        @Override
        public String getUserIdPrefix() {
            return "fb_";
        }
    }

    private FacebookScoreboardDataObtainer facebookScoreboardDataObtainer;

    public FacebookScoreboardDataObtainer getFacebookScoreboardDataObtainer() {
        return facebookScoreboardDataObtainer;
    }

    /**
     * Publishes a score straight to the player's feed, with no dialog. When offline it only toasts
     * fbScoreOfflineString. Otherwise the session is opened, with a login screen if needed, and
     * onSuccessRunnable runs only after the Graph post returns without an error.
     */
    public void postScoreToWallAutomatically(final int score, final String wordPaksName, final Runnable onSuccessRunnable) {
        if(!isOnline()) {
            toastOnUIThread(fbScoreOfflineString, Toast.LENGTH_SHORT);
            return;
        }

        Session.openActiveSession(this, true, new Session.StatusCallback() {

            // callback when session changes state
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Any state that is not opened, including a failed or cancelled login, ends in the
                // else branch and only logs the exception, which may be null and is then logged as
                // "null".
                if(session.isOpened()) {
                    List<String> permissions = session.getPermissions();
                    // Without publish_actions, the permission is requested and the callback
                    // returns; once it is granted, the session reports OPENED_TOKEN_UPDATED, the
                    // callback runs again, finds the permission and posts. If that update still
                    // lacks it, returning at once keeps the callback from asking again in a loop.
                    if(!isSubsetOf(PERMISSIONS, permissions)) {
                        // Permissions are not requested again after a token update
                        if(state == SessionState.OPENED_TOKEN_UPDATED) {
                            return;
                        }

                        pendingPublishReauthorization = true;
                        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FacebookActivity.this,
                                PERMISSIONS);
                        session.requestNewPublishPermissions(newPermissionsRequest);
                        return;
                    }

                    // Same post fields as showPostDialog. For a package name p, the link is the
                    // store page ending in "?id=p" and the picture is p + ".png" under the icons
                    // path.
                    Bundle postParams = new Bundle();
                    postParams.putString("name", fbScorePostName);
                    postParams.putString("caption", fbScorePostCaption);
                    postParams.putString("description", getScorePostDescriptionStringFormatted(score, wordPaksName));
                    postParams.putString("link", "https://play.google.com/store/apps/details?id=" + getPackageName());
                    postParams.putString("picture", "http://apps.example/images/icons/" + getPackageName() + ".png");

                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            // A failed post is only logged: no toast is shown and
                            // onSuccessRunnable does not run.
                            if(error != null) {
                                Logger.i("FacebookActivity", "Posting score to fb wall automatically has failed with error: " + error);
                            }
                            else {

                                // The runnable fires before the response body is read, so it still
                                // runs when "id" is missing and the posted toast is skipped.
                                if(onSuccessRunnable != null) {
                                    onSuccessRunnable.run();
                                }

                                JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                                String postId = null;
                                try {
                                    postId = graphResponse.getString("id");

                                    Toast.makeText(getApplicationContext(), fbScorePostedString, Toast.LENGTH_LONG).show();
                                } catch(JSONException e) {
                                    Logger.w("FacebookActivity", "JSON error " + e.getMessage());
                                }
                            }
                        }
                    };

                    // RequestAsyncTask sends the POST to the player's feed in the background, and
                    // the callback above handles the reply.
                    final Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

                    RequestAsyncTask task = new RequestAsyncTask(request);
                    task.execute();

                }
                else {
                    Logger.i("FacebookActivity", "" + exception);
                }

            }

        });
    }

    /**
     * True when every element of subset is contained in superset; an empty subset yields true, and
     * duplicates in either collection change nothing.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for(String string : subset) {
            if(!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    private String getScorePostDescriptionStringFormatted(int score, String wordPaksName) {
        // The description is used as a format string. It must hold one placeholder that takes
        // wordPaksName, because the appended " %d" takes the next argument, score. With
        // description "Score in %s:", name "Animals" and score 120, the result is "\nScore in
        // Animals: 120". With no placeholder, %d would get the String and format would throw.
        // getCurrentLocale decides how the number is written.
        return String.format(getCurrentLocale(), "\n" + fbScorePostDescription + " %d", wordPaksName, score);
    }

    /**
     * Same text as the automatic post, but shown in the feed dialog, so no publish permission is
     * requested and the player can cancel.
     */
    public void postScoreToWallWithDialog(int score, String wordPaksName) {
        postToWall(fbScorePostName, fbScorePostCaption, getScorePostDescriptionStringFormatted(score, wordPaksName),
                fbScorePostedString, fbNetworkErrorString, fbScoreOfflineString);
    }

    public void postInviteToWall() {
        postToWall(fbInvitePostName, fbInvitePostCaption, fbInvitePostDescription, fbInvitePostedString, fbNetworkErrorString,
                fbInviteOfflineString);
    }

    /**
     * All steps run on the UI thread, because they show toasts, may start the login screen and
     * open a dialog. Being offline gives offlineText; an opened session leads to showPostDialog,
     * and other states are only logged.
     */
    private void postToWall(final String name, final String caption, final String description, final String successText,
            final String networkErrorText, final String offlineText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // check online state
                if(!isOnline()) {
                    Toast.makeText(getApplicationContext(), offlineText, Toast.LENGTH_SHORT).show();
                    return;
                }

                // check if loged in to facebook
                Session.openActiveSession(FacebookActivity.this, true, new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if(session.isOpened()) {
                            showPostDialog(name, caption, description, successText, networkErrorText);

                        }
                        else {
                            Logger.w("FacebookActivity", "" + exception);
                        }

                    }
                });
            }
        });
    }

    /**
     * Posting on wall through dialog window
     */
    private void showPostDialog(String name, String caption, String description, final String successText,
            final String networkErrorText) {
        // Put together the dialog parameters
        Bundle postParams = new Bundle();
        postParams.putString("name", name);
        postParams.putString("caption", caption);
        postParams.putString("description", description);
        postParams.putString("link", "https://play.google.com/store/apps/details?id=" + getPackageName());
        postParams.putString("picture", "http://apps.example/images/icons/" + getPackageName() + ".png");

        // Show the feed dialog
        new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), postParams).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // Success is toasted only when the reply carries a post_id. A reply with neither
                // an error nor a post_id stays silent, like a cancel, while any other error shows
                // networkErrorText.
                if(error == null) {
                    final String postId = values.getString("post_id");
                    if(postId != null) {
                        // posted OK
                        Toast.makeText(FacebookActivity.this, successText, Toast.LENGTH_SHORT).show();
                    }
                }
                else if(error instanceof FacebookOperationCanceledException) {
                    // User clicked the "x"
                }
                else {
                    // Generic, ex: network error
                    Toast.makeText(FacebookActivity.this, networkErrorText, Toast.LENGTH_SHORT).show();
                }
            }

        }).build().show();
    }

    /**
     * Opens the "apprequests" dialog on the UI thread, with fbInvitePostCaption as the request
     * message.
     */
    public void showInviteDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("message", fbInvitePostCaption);

                WebDialog dialog = new WebDialog.Builder(FacebookActivity.this, Session.getActiveSession(), "apprequests", params)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if(error != null) {
                                    // error code 4201 is not reported to the user
                                    boolean alreadyInvitedError = false;

                                    if(error instanceof FacebookServiceException) {
                                        FacebookRequestError requestError = ((FacebookServiceException) error).getRequestError();
                                        alreadyInvitedError = requestError.getErrorCode() == 4201;
                                    }

                                    // if not operation cancelled error or already invited error
                                    if(!(error instanceof FacebookOperationCanceledException) && !alreadyInvitedError) {
                                        // generic network error
                                        toastOnUIThread(fbNetworkErrorString);
                                    }

                                }
                                else {
                                    // Success is toasted only when the reply holds a "request"
                                    // value, which is read into postId; a reply without it shows
                                    // nothing.
                                    final String postId = values.getString("request");
                                    if(postId != null) {
                                        // posted OK
                                        toastOnUIThread(fbInviteSentString);
                                    }
                                }

                            }
                        }).build();

                // Show the dialog fullscreen
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                dialog.show();
            }
        });
    }

    /**
     * A network that is still connecting counts as online; having no active network at all gives
     * false.
     */
    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * If already logged in, SUCCESS is returned synchronously. Otherwise the callback is skipped
     * for OPENING, and any other state (a failed login too) reports SUCCESS only if the session
     * ended up opened.
     */
    public void loginToFacebook(final SocialScoreboardDataObtainer.LoginCallback callback) {
        // isLoggedInToFacebook can itself open a session from a cached token without any UI, so a
        // saved login is answered synchronously and no login screen appears.
        if(!isLoggedInToFacebook()) {
            Session.openActiveSession(this, true, new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if(state == SessionState.OPENING) {
                        return;
                    }

                    callback.onResult(isLoggedInToFacebook() ? SocialScoreboardDataObtainer.SocialResult.SUCCESS
                            : SocialScoreboardDataObtainer.SocialResult.UNKNOWN);
                }
            });
        }
        else {
            callback.onResult(SocialScoreboardDataObtainer.SocialResult.SUCCESS);
        }
    }

    public boolean isLoggedInToFacebook() {
        // With allowLoginUI false, no login screen is shown and only a session restored from a
        // cached token can open, so a null or unopened session means logged out.
        Session session = Session.openActiveSession(this, false, null);
        return session != null && session.isOpened();
    }

    protected void closeFacebookSession() {
        Session session = Session.getActiveSession();
        if(session != null) {
            // Clearing the token information as well as closing the session means
            // isLoggedInToFacebook cannot silently reopen it afterwards.
            session.closeAndClearTokenInformation();
        }
    }

}

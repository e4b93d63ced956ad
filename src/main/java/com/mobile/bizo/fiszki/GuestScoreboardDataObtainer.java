/*
 * Answers every social query at once with local data and success, so the scoreboard runs the same
 * way for a guest as for a logged-in user.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;

/**
 * Scoreboard source for a user who has not logged in to a social service: the local user alone,
 * with no name, no photo and no friends (the scoreboard shows the scores stored on this device).
 */
public class GuestScoreboardDataObtainer extends SocialScoreboardDataObtainer {
	private final MainActivity mainActivity;

	public GuestScoreboardDataObtainer(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public String getUserIdPrefix() {
		return "guest_";
	}

	@Override
	public String getUserPhotoURL(String id) {
		return null;
	}

	@Override
	public String getUserPhotoURLFromCloudinary(String id) {
		return null;
	}

	@Override
	public void getFriends(FriendsCallback callback) {
		callback.onResult(new ArrayList<String>(), SocialResult.SUCCESS);
	}

	@Override
	public void getCurrentUserInfo(UserInfoCallback callback) {
		// The ID joins the prefix and the local user ID, so user 3 is guest_3; the name is empty.
		callback.onResult(getUserIdPrefix() + mainActivity.getCurrentUserID(), "", SocialResult.SUCCESS);
	}

	@Override
	public boolean inviteFriendsIfPossible() {
		// A guest has no friends list, so no invite is ever offered.
		return false;
	}
}

/*
 * Sits in front of each obtainer. The first successful answer for a user id prefix is stored, and
 * later calls with the same prefix are answered from the store with SUCCESS, before the method
 * returns. Failed answers pass through and are asked for again next time. The maps are touched
 * only inside synchronized blocks, but the obtainer is called outside the lock. Two callers asking
 * at once may therefore both reach the service, and the later answer replaces the earlier one.
 */
package com.mobile.bizo.fiszki;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the social services answered for the scoreboard (the current user and the friends of
 * each service), so the scoreboard asks each service once. Only successful answers are kept;
 * clear() drops them all.
 */
public class ScoreboardManager {
	private static class UserInfo {
		private final String id;
		private final String name;

		private UserInfo(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** Both keyed by the service's user id prefix. */
	private final Map<String, UserInfo> currentUsers = new HashMap<String, UserInfo>();
	private final Map<String, List<String>> friends = new HashMap<String, List<String>>();

	public ScoreboardManager() {
	}

	public void getCurrentUserInfo(final SocialScoreboardDataObtainer obtainer, final SocialScoreboardDataObtainer.UserInfoCallback callback) {
		final String key = obtainer.getUserIdPrefix();
		UserInfo cached;
		synchronized (this) {
			cached = currentUsers.get(key);
		}
		// On a hit the callback runs on the caller's thread before this method returns. On a miss
		// it runs whenever the obtainer answers.
		if (cached != null) {
			callback.onResult(cached.id, cached.name, SocialScoreboardDataObtainer.SocialResult.SUCCESS);
			return;
		}
		obtainer.getCurrentUserInfo(new SocialScoreboardDataObtainer.UserInfoCallback() {
			@Override
			public void onResult(String id, String name, SocialScoreboardDataObtainer.SocialResult result) {
				if (result == SocialScoreboardDataObtainer.SocialResult.SUCCESS) {
					synchronized (ScoreboardManager.this) {
						currentUsers.put(key, new UserInfo(id, name));
					}
				}
				callback.onResult(id, name, result);
			}
		});
	}

	public void getFriends(final SocialScoreboardDataObtainer obtainer, final SocialScoreboardDataObtainer.FriendsCallback callback) {
		final String key = obtainer.getUserIdPrefix();
		List<String> cached;
		synchronized (this) {
			cached = friends.get(key);
		}
		if (cached != null) {
			callback.onResult(cached, SocialScoreboardDataObtainer.SocialResult.SUCCESS);
			return;
		}
		obtainer.getFriends(new SocialScoreboardDataObtainer.FriendsCallback() {
			@Override
			public void onResult(List<String> ids, SocialScoreboardDataObtainer.SocialResult result) {
				if (result == SocialScoreboardDataObtainer.SocialResult.SUCCESS) {
					synchronized (ScoreboardManager.this) {
						// The list is stored by reference, not copied, and later calls hand out
						// that same list object.
						friends.put(key, ids);
					}
				}
				callback.onResult(ids, result);
			}
		});
	}

	public synchronized void clear() {
		currentUsers.clear();
		friends.clear();
	}
}

/*
 * Defines the contract a social network backend fulfils for the scoreboard: user-ID prefixing,
 * photo URLs, friend lists, current-user info and invites. Lookups report asynchronously through
 * callbacks that carry a SocialResult alongside the data.
 */
package com.mobile.bizo.fiszki;

import java.util.List;

public abstract class SocialScoreboardDataObtainer {
	public interface FriendsCallback {
		public void onResult(List<String> ids, SocialResult result);
	}
	
	public interface UserInfoCallback {
		public void onResult(String id, String name, SocialResult result);
	}
	
	public interface LoginCallback {
		public void onResult(SocialResult result);
	}
	
	public enum SocialResult {
		SUCCESS,
		NETWORK_ERROR,
		ERROR_HANDLED,
		UNKNOWN
	}
	
	public abstract String getUserIdPrefix();
	
	/**
	 * With prefix "p:", "42" becomes "p:42" and "p:42" stays as it is, so calling this repeatedly
	 * never doubles the prefix; a null id throws.
	 */
	public String getPrefixedUserID(String id) {
		if(!id.startsWith(getUserIdPrefix())) {
			return getUserIdPrefix() + id;
		}
		
		return id;
	}
	
	/**
	 * The reverse of getPrefixedUserID: "p:42" becomes "42", and an id without the prefix is
	 * returned unchanged.
	 */
	public String getNonprefixedUserId(String id) {
		if(id.startsWith(getUserIdPrefix())) {
			return id.substring(getUserIdPrefix().length());
		}
		
		return id;
	}
	
	/**
	 * Gets the user's photo url.
	 */
	public abstract String getUserPhotoURL(String id);
	
	public abstract String getUserPhotoURLFromCloudinary(String id);
	
	public abstract void getFriends(FriendsCallback callback);
	
	public abstract void getCurrentUserInfo(UserInfoCallback callback);
	
	/**
	 * Prompts user to invite friends. Returns true if feature is available.
	 * 
	 */
	public abstract boolean inviteFriendsIfPossible();
}

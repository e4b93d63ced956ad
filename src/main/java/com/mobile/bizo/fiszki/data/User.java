/*
 * Holds only the UserAccess enum. DBSelect stores a user's access by name() and reads it back with
 * valueOf, so renaming a constant would break values already stored.
 */
package com.mobile.bizo.fiszki.data;

public class User {
	/** What a user may use: FREE until the full version is bought or unlocked. */
	public enum UserAccess {
		/**
		 * Free access: at most 150 words in total, the buy offer is shown, ads are shown and games
		 * stay locked.
		 */
		FREE(150, true, true, false),
		/**
		 * Integer.MAX_VALUE serves as the word limit for full access. There is no buy offer and no
		 * ads, and games are unlocked.
		 */
		FULL(Integer.MAX_VALUE, false, false, true);

		private final int availableWordsCount;
		private final boolean showBuyOfferNecessary;
		private final boolean showAds;
		private final boolean unlockGames;

		UserAccess(int availableWordsCount, boolean showBuyOfferNecessary, boolean showAds, boolean unlockGames) {
			this.availableWordsCount = availableWordsCount;
			this.showBuyOfferNecessary = showBuyOfferNecessary;
			this.showAds = showAds;
			this.unlockGames = unlockGames;
		}

		/** Words that may be learnt in total. */
		public int getAvailableWordsCount() {
			return availableWordsCount;
		}

		public boolean isShowBuyOfferNecessary() {
			return showBuyOfferNecessary;
		}

		public boolean isShowAds() {
			return showAds;
		}

		/** Games locked until a number of learnt words are open. */
		public boolean isUnlockGames() {
			return unlockGames;
		}
	}
}

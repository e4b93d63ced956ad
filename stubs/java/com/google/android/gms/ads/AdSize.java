// Stand-in for Google Mobile Ads' AdSize constants.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Carry no width or height, unlike the library's sizes.
	 */
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}

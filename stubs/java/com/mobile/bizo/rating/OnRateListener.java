// Stand-in for the maker's rating listener: told the stars given in the rate dialog
// (resetPendingFlag: the dialog will not be offered again).
package com.mobile.bizo.rating;

public interface OnRateListener {
	void onRate(int rate, boolean resetPendingFlag);
}

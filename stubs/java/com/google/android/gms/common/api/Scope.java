// Stand-in for Google Play services' Scope (an OAuth scope; the stand-in sign-in ignores it).
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String scopeUri) {
	}
}

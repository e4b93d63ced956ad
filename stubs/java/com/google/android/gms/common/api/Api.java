// Stand-in for Google Play services' Api key (O: the options type passed with it to GoogleApiClient).
package com.google.android.gms.common.api;

public final class Api<O> {
}

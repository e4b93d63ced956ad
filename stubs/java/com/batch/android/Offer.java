// Stand-in for the Batch SDK's Offer (type only: the stand-in grants no offer).
package com.batch.android;

public final class Offer {
	private Offer() {
	}
}

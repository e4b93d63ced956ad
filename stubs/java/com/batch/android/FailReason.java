// Stand-in for the Batch SDK's FailReason (the stand-in refuses every code as invalid).
package com.batch.android;

public enum FailReason {
	INVALID_CODE
}

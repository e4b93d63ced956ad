// Stand-in for the Batch SDK's CodeErrorInfo (type only).
package com.batch.android;

public final class CodeErrorInfo {
	private CodeErrorInfo() {
	}
}

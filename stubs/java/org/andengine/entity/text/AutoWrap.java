// Stand-in for AndEngine's AutoWrap: how a Text breaks lines wider than its auto-wrap width.
package org.andengine.entity.text;

/**
 * Only NONE and WORDS; the engine also has LETTERS and CJK.
 */
public enum AutoWrap {
	NONE,
	WORDS
}

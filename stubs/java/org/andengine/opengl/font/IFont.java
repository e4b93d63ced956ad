// Stand-in for AndEngine's IFont: what Text needs to size a string.
package org.andengine.opengl.font;

public interface IFont {
	public float getLineHeight();
	/**
	 * The engine's IFont has no such method; its callers read a letter's advance through
	 * getLetter.
	 */
	public float getAdvance(char pCharacter);
	public void prepareLetters(char... pCharacters);
	public void load();
}

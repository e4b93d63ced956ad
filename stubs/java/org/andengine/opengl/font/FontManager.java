// Stand-in for AndEngine's FontManager: keeps the loaded fonts.
package org.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
	private final List<IFont> mFonts = new ArrayList<IFont>();

	public void loadFont(final IFont pFont) {
		if(!this.mFonts.contains(pFont)) {
			this.mFonts.add(pFont);
		}
	}
}

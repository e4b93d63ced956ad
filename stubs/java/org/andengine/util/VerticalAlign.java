// Stand-in for AndEngine's VerticalAlign.
package org.andengine.util;

public enum VerticalAlign {
	TOP, CENTER, BOTTOM
}

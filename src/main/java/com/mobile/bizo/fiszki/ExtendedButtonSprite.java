/*
 * Extends a ButtonSprite so that its hit test uses a transparent child rectangle instead of the
 * sprite's own bounds, which lets callers enlarge or shift the tappable area around the graphic.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class ExtendedButtonSprite extends ButtonSprite {
    private Rectangle clickArea;

    public ExtendedButtonSprite(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener pOnClickListener) {
        super(pX, pY, pTextureRegion, pVertexBufferObjectManager, pOnClickListener);
        initClickArea();
    }

    public ExtendedButtonSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener pOnClickListener) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, pOnClickListener);
        initClickArea();
    }

    private void initClickArea() {
        // Covers the sprite until setClickArea is called.
        clickArea = new Rectangle(0, 0, getWidth(), getHeight(), getVertexBufferObjectManager());
        clickArea.setColor(Color.TRANSPARENT);
        attachChild(clickArea);
    }

    /**
     * left and top move the rectangle's origin, while right and bottom add to the far edges. For
     * width 100, left -10 and right 10 give a rectangle from -10 that is 120 wide, covering -10 to
     * 110, which is 10 extra on each side.
     */
    public void setClickArea(float left, float top, float right, float bottom) {
        clickArea.setPosition(left, top);
        clickArea.setSize(getWidth() + right - left, getHeight() + bottom - top);
    }

    @Override
    public boolean contains(float pX, float pY) {
        // A hidden button never reports a hit, whatever its click area.
        if (!isVisible()) {
            return false;
        }
        return clickArea.contains(pX, pY);
    }
}

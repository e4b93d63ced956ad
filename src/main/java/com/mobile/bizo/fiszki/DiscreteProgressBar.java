/*
 * Shows progress as a row or column of sprites, one per item, each offset from the previous one by
 * stepX and stepY. Every slot has a primary sprite, hidden at first, and optionally a secondary
 * sprite in the same spot, visible at first; updateProgress shows the primary and hides the
 * secondary for the first slots, as many as the rounded ratio times the count, and does the
 * opposite for the rest. A transparent background sits behind the items, and flipping mirrors the
 * whole bar about its middle.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class DiscreteProgressBar extends IProgressEntity {

    private List<Sprite> primaryItems = new ArrayList<Sprite>();
    private List<Sprite> secondaryItems = null;
    private int itemsCount;
    private Rectangle background;
    private float width;
    private float height;

    /**
     * primaryItemsRegions must hold at least one region, as must secondaryItemsRegions when
     * non-null, since the first entry is read and the indices wrap by array length.
     */
    public DiscreteProgressBar(float cX, float cY, float stepX, float stepY, int itemsCount, TextureRegion[] primaryItemsRegions, TextureRegion[] secondaryItemsRegions, VertexBufferObjectManager vbom) {
        setPosition(cX, cY);
        this.itemsCount = itemsCount;

        // Placed 2 pixels up and left of the items; its real size is set after the loop.
        background = new Rectangle(-2, -2, 4, 4, vbom);
        background.setColor(Color.TRANSPARENT);
        attachChild(background);

        if (secondaryItemsRegions != null) {
            secondaryItems = new ArrayList<Sprite>();
        }

        float x = 0;
        float y = 0;
        int primaryRegionIndex = 0;
        int secondaryRegionIndex = 0;
        // Region indices wrap, so 2 primary regions over 5 items give regions 0, 1, 0, 1, 0.
        for (int i = 0; i < itemsCount; i++) {
            Sprite primaryItem = new Sprite(x, y, primaryItemsRegions[primaryRegionIndex], vbom);
            primaryItem.setVisible(false);
            attachChild(primaryItem);
            primaryItems.add(primaryItem);
            // Attached after the primary sprite, so it is drawn over the same slot.
            if (secondaryItemsRegions != null) {
                Sprite secondaryItem = new Sprite(x, y, secondaryItemsRegions[secondaryRegionIndex], vbom);
                secondaryItem.setVisible(true);
                attachChild(secondaryItem);
                secondaryItems.add(secondaryItem);

                secondaryRegionIndex++;
                secondaryRegionIndex = secondaryRegionIndex % secondaryItemsRegions.length;
            }

            x += stepX;
            y += stepY;
            primaryRegionIndex++;
            primaryRegionIndex = primaryRegionIndex % primaryItemsRegions.length;
        }

        // we make background's size slightly larger than actual
        width = stepX == 0 ? primaryItemsRegions[0].getWidth() : x;
        // Along a stepped axis the size is the total offset after the loop, e.g. stepX 20 with 5
        // items gives width 100; along an unstepped axis it is the first primary region's size.
        height = stepY == 0 ? primaryItemsRegions[0].getHeight() : y;
        // Adding 4 to a box that starts at -2 leaves a 2-pixel margin on every side.
        background.setSize(width + 4, height + 4);
    }

    /**
     * Wraps single regions in one-element arrays; a null secondary region means no secondary
     * sprites are created.
     */
    public DiscreteProgressBar(float cX, float cY, float stepX, float stepY, int itemsCount, TextureRegion primaryItemRegion, TextureRegion secondaryItemRegion, VertexBufferObjectManager vbom) {

        this(cX, cY, stepX, stepY, itemsCount, new TextureRegion[] { primaryItemRegion }, secondaryItemRegion == null ? null : new TextureRegion[] { secondaryItemRegion },
                vbom);
    }

    @Override
    public void updateProgress(float progressRatio) {
        // Math.round rounds halves up, so ratio 0.5 with 5 items gives 2.5 and shows 3 items.
        int itemsToShow = Math.round(progressRatio * itemsCount);
        for (int i = 0; i < itemsCount; i++) {
            boolean visible = itemsToShow > i;

            primaryItems.get(i).setVisible(visible);
            if (secondaryItems != null) {
                secondaryItems.get(i).setVisible(!visible);
            }
        }
    }

    public void setFlippedHorizontal(boolean flipped) {
        // Scaling about the middle of the bar flips it in place rather than about its origin.
        setScaleCenterX(width / 2);
        setScaleX(flipped ? -1 : 1);
    }

    public void setFlippedVertical(boolean flipped) {
        setScaleCenterY(height / 2);
        setScaleY(flipped ? -1 : 1);
    }

    public void setBackgroundColor(Color color) {
        background.setColor(color);
    }
}

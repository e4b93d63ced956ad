/*
 * Draws a progress bar as a filled rectangle, optionally framed by four black lines, whose length
 * along one axis is scaled by the ratio given to updateProgress. The rectangle is rotated 180
 * degrees about the center of the full bar, so by default a shortened rectangle lies against the
 * bottom edge (vertical) or right edge (horizontal) and grows from there; setInverseMode(false)
 * removes the rotation so it grows from the top or left. The mode is read only in updateProgress,
 * so a change shows on the next update.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class ContinuousProgressBar extends IProgressEntity {

    public enum ProgressBarMode {
        VERTICAL, HORIZONTAL
    }

    private static final float BORDER_THICKNESS = 2;

    private ProgressBarMode mode = ProgressBarMode.VERTICAL;

    private float width;
    private float height;
    private Rectangle progressRect;
    private Line leftLine, rightLine, topLine, bottomLine;

    public ContinuousProgressBar(float cX, float cY, float width, float height, VertexBufferObjectManager vbom, boolean withBorder) {
        setPosition(cX, cY);
        this.width = width;
        this.height = height;

        // Starts at full size until the first updateProgress call.
        progressRect = new Rectangle(0, 0, width, height, vbom);
        // The rotation center is fixed here at the middle of the full bar and this class never
        // moves it; e.g. with height 100 and ratio 0.3 the 30-pixel rectangle spans 0 to 30 and
        // after rotation covers 70 to 100.
        progressRect.setRotationCenter(width / 2, height / 2);
        progressRect.setRotation(180);
        setProgressColor(1, 0, 0, 1);
        attachChild(progressRect);

        if (withBorder) {
            createBorder(vbom);
        }
    }

    public ContinuousProgressBar(float cX, float cY, float width, float height, VertexBufferObjectManager vbom) {
        // with border by default
        this(cX, cY, width, height, vbom, true);
    }

    private void createBorder(VertexBufferObjectManager vbom) {
        // Each line runs along one edge of the width x height box, in the bar's own coordinates.
        leftLine = new Line(0, 0, 0, height, BORDER_THICKNESS, vbom);
        rightLine = new Line(width, 0, width, height, BORDER_THICKNESS, vbom);
        topLine = new Line(0, 0, width, 0, BORDER_THICKNESS, vbom);
        bottomLine = new Line(0, height, width, height, BORDER_THICKNESS, vbom);

        Line[] lines = new Line[] { leftLine, rightLine, topLine, bottomLine };
        for (Line line : lines) {
            line.setColor(0, 0, 0, 1);
            attachChild(line);
        }
    }

    public void setMode(ProgressBarMode mode) {
        this.mode = mode;
    }

    public ProgressBarMode getMode() {
        return mode;
    }

    /**
     * true keeps the 180-degree rotation so the fill starts at the bottom or right; false starts
     * it at the top or left.
     */
    public void setInverseMode(boolean push) {
        progressRect.setRotation(push ? 180 : 0);
    }

    public void setProgressColor(float r, float g, float b, float a) {
        progressRect.setColor(r, g, b, a);
    }

    public void setProgressColor(Color color) {
        setProgressColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    public Color getProgressColor() {
        return progressRect.getColor();
    }

    /**
     * The ratio multiplies the full size as given, e.g. horizontal with width 200 and ratio 0.25
     * gives a 50-wide rectangle; 0 collapses it.
     */
    @Override
    public void updateProgress(float progressRatio) {
        if (mode == ProgressBarMode.VERTICAL) {
            progressRect.setSize(width, height * progressRatio);
        } else {
            progressRect.setSize(width * progressRatio, height);
        }
    }

    public void setBorderColor(float r, float g, float b, float a) {
        // The lines are null when the bar was built without a border, so those entries are
        // skipped.
        Line[] lines = new Line[] { leftLine, rightLine, topLine, bottomLine };
        for (Line line : lines) {
            if (line != null) {
                line.setColor(r, g, b, a);
            }
        }
    }
}

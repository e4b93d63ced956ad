/*
 * Draws a line chart of integer points inside a width×height rectangle. Four child layer entities,
 * attached in index order, fix the drawing order: grid, border, data segments, then the selection
 * marker, with the title attached after them. Points live in a `TreeMap` keyed by x. Each
 * `DataItem` owns the segment from its lower neighbour to itself. Items come from a pool whose
 * lines stay attached to the data layer. `setRange` sets the value-to-pixel mapping (default
 * 0..100 on both axes) and redraws every segment.
 */
package com.mobile.bizo.fiszki.app;

import android.graphics.PointF;

import com.mobile.bizo.fiszki.AligningLimitedText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.adt.pool.GenericPool;
import org.andengine.util.color.Color;

/**
 * Simple chart that shows changing data for integer series.
 */
public class Chart extends Entity {

	/**
	 * These are child indices, valid because the constructor attaches the layers first and in this
	 * order. `SENTINEL_LAYER` is the layer count, so the title ends up as child 4.
	 */
	private static final int GRID_LAYER = 0;
	private static final int BORDER_LAYER = 1;
	private static final int DATA_LAYER = 2;
	private static final int POINT_LAYER = 3;
	private static final int SENTINEL_LAYER = 4;

	private float width;
	private float height;

	/** X min predefined by user */
	private int minX;
	/** Y min predefined by user */
	private int minY;
	/** X max predefined by user */
	private int maxX;
	/** Y max predefined by user */
	private int maxY;

	private Color color;

	private final float borderLineWidth;
	private final float gridLineWidth;
	private final float dataLineWidth;

	// Border
	private Line leftLine;
	private Line topLine;
	private Line rightLine;
	private Line bottomLine;

	private List<Line> gridVerticalLines = new ArrayList<Line>();
	private List<Line> gridHorizontalLines = new ArrayList<Line>();

	/**
	 * Sorted by x, so `lowerEntry` and `higherEntry` give each point's neighbours on the line.
	 */
	private TreeMap<Integer, DataItem> data = new TreeMap<Integer, DataItem>();

	private VertexBufferObjectManager vboManager;

	private AligningLimitedText title;
	private DataItemPool dataItemPool;
	private Sprite point;

	public Chart(float pX, float pY, float width, float height, Color color, TextureRegion pointTextureRegion, float borderLineWidth, float gridLineWidth, float dataLineWidth, Font font, VertexBufferObjectManager vboManager) {
		super(pX, pY);
		this.width = width;
		this.height = height;
		this.color = color;
		this.borderLineWidth = borderLineWidth;
		this.gridLineWidth = gridLineWidth;
		this.dataLineWidth = dataLineWidth;
		this.vboManager = vboManager;

		dataItemPool = new DataItemPool();

		for (int i = GRID_LAYER; i < SENTINEL_LAYER; ++i) {
			Entity layer = new Entity();
			attachChild(layer);
		}

		float widthOffset = width / 2;
		// Centres the title horizontally, 15 pixels above the top border.
		float heightOffset = -15;
		title = new AligningLimitedText(widthOffset, heightOffset, font, 2, " ", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		title.setMaxSize(width * 0.9f, 20);
		title.setColor(color);
		attachChild(title);

		createBorder();

		point = new Sprite(0, 0, pointTextureRegion, vboManager);
		getChildByIndex(POINT_LAYER).attachChild(point);
		// The marker stays hidden until `selectPoint` finds a stored x.
		hideSelection();

		// No data exists yet, so this only stores the default range.
		setRange(0, 100, 0, 100);
	}

	private Line createLine(float pX1, float pY1, float pX2, float pY2, float lineWidth, VertexBufferObjectManager vboManager) {
		Line line = new Line(pX1, pY1, pX2, pY2, lineWidth, vboManager);
		line.setColor(color);
		return line;
	}

	private void createBorder() {
		leftLine = createLine(0, 0, 0, height, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(leftLine);

		topLine = createLine(0, 0, width, 0, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(topLine);

		rightLine = createLine(width, 0, width, height, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(rightLine);

		bottomLine = createLine(0, height, width, height, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(bottomLine);
	}

	public void setGridSize(int verticalLinesCount, int horizontalLinesCount) {
		createGridVerticalLines(verticalLinesCount);
		createGridHorizontalLines(horizontalLinesCount);
	}

	private void createGridVerticalLines(int verticalLinesCount) {
		// Old lines are detached first, so repeated calls replace the grid instead of stacking it.
		for (Line line : gridVerticalLines) {
			line.detachSelf();
		}
		gridVerticalLines.clear();

		Line line;
		// Lines are spaced evenly between the borders without duplicating them. Example: width 300
		// with 2 lines gives spacing 100 and lines at x = 100 and 200.
		float verticalDistance = width / (verticalLinesCount + 1);
		for (int i = 0; i < verticalLinesCount; ++i) {
			float lineLeftLocalX = (i + 1) * verticalDistance;
			line = createLine(lineLeftLocalX, 0, lineLeftLocalX, height, gridLineWidth, vboManager);
			getChildByIndex(GRID_LAYER).attachChild(line);
			gridVerticalLines.add(line);
		}
	}

	private void createGridHorizontalLines(int horizontalLinesCount) {
		for (Line line : gridHorizontalLines) {
			line.detachSelf();
		}
		gridHorizontalLines.clear();

		Line line;
		float horizontalDistance = height / (horizontalLinesCount + 1);
		for (int i = 0; i < horizontalLinesCount; ++i) {
			float lineLeftLocalY = (i + 1) * horizontalDistance;
			line = createLine(0, lineLeftLocalY, width, lineLeftLocalY, gridLineWidth, vboManager);
			getChildByIndex(GRID_LAYER).attachChild(line);
			gridHorizontalLines.add(line);
		}
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
		leftLine.setColor(color);
		topLine.setColor(color);
		rightLine.setColor(color);
		bottomLine.setColor(color);
		for (Line line : gridVerticalLines) {
			line.setColor(color);
		}
		for (Line line : gridHorizontalLines) {
			line.setColor(color);
		}
		// Data lines, shown or pooled, all stay attached to DATA_LAYER.
		for (int i = 0; i < getChildByIndex(DATA_LAYER).getChildCount(); ++i) {
			getChildByIndex(DATA_LAYER).getChildByIndex(i).setColor(color);
		}
		title.setColor(color);
	}

	public void setRange(int minX, int maxX, int minY, int maxY) {
		// Equal bounds would make `getPointCoords` divide by zero.
		if (minX >= maxX || minY >= maxY) {
			throw new IllegalArgumentException("Bad range");
		}

		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		// Re-running `updatePoint` on each stored point repositions every segment for the new
		// range. Putting an existing key does not change the map's structure during the iteration.
		for (Map.Entry<Integer, DataItem> dataEntry : data.entrySet()) {
			updatePoint(dataEntry.getKey(), dataEntry.getValue().getValue());
		}
	}

	private PointF getPointCoords(int pX, int pY) {
		// Y is inverted because screen y grows downward. Example: range 0..100, width 200, height
		// 100, point (50, 25) maps to (100, 75).
		return new PointF(width * (pX - minX) / (maxX - minX), height - height * (pY - minY) / (maxY - minY));
	}

	public void updatePoint(int pX, int pY) {
		DataItem dataItem = data.get(pX);
		if (dataItem == null) {
			// A new x takes a pooled item; its line stays hidden until it has a lower neighbour.
			dataItem = dataItemPool.obtainPoolItem();
			data.put(pX, dataItem);
		}
		dataItem.setValue(pY);

		PointF coord = getPointCoords(pX, pY);

		// The segment ending at this point belongs to this item; the leftmost point draws no line.
		Map.Entry<Integer, DataItem> lowerEntry = data.lowerEntry(pX);
		if (lowerEntry != null) {
			dataItem.showLine(getPointCoords(lowerEntry.getKey(), lowerEntry.getValue().getValue()), coord);
		}

		Map.Entry<Integer, DataItem> higherEntry = data.higherEntry(pX);
		if (higherEntry != null) {
			// The next point's segment starts here, so it must move whenever this value changes.
			higherEntry.getValue().showLine(getPointCoords(pX, pY), getPointCoords(higherEntry.getKey(), higherEntry.getValue().getValue()));
		}
	}

	public void clearData() {
		for (DataItem dataItem : data.values()) {
			// Lines are only hidden and recycled, never detached, so reused items need no
			// re-attaching.
			dataItem.hideLine();
			dataItemPool.recyclePoolItem(dataItem);
		}
		data.clear();
	}

	public void selectPoint(int pX) {
		DataItem dataItem = data.get(pX);
		if (dataItem != null) {
			PointF coord = getPointCoords(pX, dataItem.getValue());
			// Offsets by half the sprite size so the marker is centred on the point.
			point.setPosition(coord.x - point.getWidth() / 2, coord.y - point.getHeight() / 2);
			point.setVisible(true);
		} else {
			hideSelection();
		}
	}

	public void hideSelection() {
		point.setVisible(false);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	private class DataItemPool extends GenericPool<DataItem> {
		@Override
		protected DataItem onAllocatePoolItem() {
			Line line = createLine(0, 0, 0, 0, dataLineWidth, vboManager);
			// Each line is attached once, when the pool first creates it; recycling keeps it on
			// the data layer.
			getChildByIndex(DATA_LAYER).attachChild(line);

			return new DataItem(line);
		}
	}

	private static class DataItem {
		private Line line;
		private int value;

		public DataItem(Line line) {
			this.line = line;
			// New items start hidden until `showLine` gives them both endpoints.
			this.hideLine();
		}

		public void showLine(PointF lineStart, PointF lineEnd) {
			// The four-argument `setPosition` moves both endpoints of the line.
			line.setPosition(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
			line.setVisible(true);
		}

		public void hideLine() {
			line.setVisible(false);
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}
}

/*
 * Shows a vertical list of elements stacked on an inner scrollEntity, scrolled by dragging and
 * clipped to the list's box. onAreaTouched feeds every touch to a ScrollDetector and a
 * ScrollClickDetector, and forwards events to the element found under the down point. The scroll
 * detector's onScroll moves currentY, which is clamped so the content never slides past the top or
 * leaves a gap below. As currentY changes, firstVisibleElementIndex and lastVisibleElementIndex
 * slide so elements get onVisibilityChanged when they enter or leave the window, and an optional
 * ListScrollbar is sized and placed from the same values. Elements must be Entity subclasses,
 * since they are attached as children.
 */
package com.mobile.bizo.fiszki;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.mobile.bizo.fiszki.app.ScrollClickDetector;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.transformation.Transformation;

public class ScrollableList extends Entity implements ScrollDetector.IScrollDetectorListener,
		ScrollClickDetector.IClickDetectorListener, ITouchArea {
	private ScrollDetector scrollDetector;
	private ScrollClickDetector clickDetector;

	/**
	 * Parent of all elements; its Y equals currentY, so moving it scrolls them all.
	 */
	private Entity scrollEntity;

	private List<ScrollableListElement> elements = new ArrayList<ScrollableList.ScrollableListElement>();
	private List<Float> elementsY = new ArrayList<Float>();

	/**
	 * elementsHeight is the total height of the stacked elements; currentY is the scroll offset,
	 * kept between min(0, height - elementsHeight) and 0 by updateScrollPosition.
	 */
	private float elementsHeight;
	private float currentY;

	/**
	 * Inclusive index window of elements last told they are visible, shifted step by step as the
	 * list scrolls.
	 */
	private int firstVisibleElementIndex;
	private int lastVisibleElementIndex;
	private ListScrollbar scrollbar;
	private float scrollbarWidth;
	private float scrollbarHeight;

	private float width;

	private float height;

	/**
	 * Element under the finger at the last down; it receives the gesture's later events until the
	 * up.
	 */
	private ScrollableListElement downElement;

	/**
	 * Scratch arrays reused for coordinate conversion so touch handling does not allocate.
	 */
	private float[] coordinates = new float[2];
	private float[] elementCoordinates = new float[2];

	/**
	 * Touchable box in local units; it leaves out the scrollbar strip to the right of width.
	 */
	private RectF touchRect;

	private float screenRatioX;
	private float screenRatioY;

	public static interface ScrollableListElement {

		public float getHeight();

		public float getWidth();

		public void setPosition(float x, float y);

		public float getY();

		public float getX();

		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);

		public boolean contains(float pX, float pY);

		public Transformation getSceneToLocalTransformation();

		public void onVisibilityChanged(boolean visible);

		public boolean isHidden();

		public void setHidden(boolean hidden);

	}

	/**
	 * Drawn at X equal to the list width; the list sets its height and Y as the content and scroll
	 * change.
	 */
	public static abstract class ListScrollbar extends Entity {
		public abstract void setScrollbarPosY(float posY);

		public abstract void setScrollbarHeight(float height);

		public abstract void setScrollbarPosX(float posX);

		public abstract float getScrollbarWidth();
	};

	public ScrollableList(float x, float y, float width, float height, VertexBufferObjectManager vbo, final float screenRatioX,
			final float screenRatioY) {
		// The default scrollbar gets a background as tall as the list.
		this(x, y, width, height, vbo, screenRatioX, screenRatioY, new SimpleListScrollbar(height, vbo));
	}

	public ScrollableList(float x, float y, float width, float height, VertexBufferObjectManager vbo, final float screenRatioX,
			final float screenRatioY, ListScrollbar scrollbar) {
		super(x, y);

		this.width = width;
		this.height = height;

		scrollEntity = new Entity();

		attachChild(scrollEntity);

		// 10 is the drag distance before the detector starts reporting scrolls.
		scrollDetector = new ScrollDetector(10, this);
		clickDetector = new ScrollClickDetector(10, this);

		if (scrollbar != null) {
			this.scrollbar = scrollbar;
			scrollbarWidth = scrollbar.getScrollbarWidth();
			scrollbar.setScrollbarPosX(this.width);

			attachChild(scrollbar);
			// With no elements yet, this hides the scrollbar.
			updateScrollbar();
		}

		touchRect = new RectF(0, 0, width, height);

		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;

		// The clip covers the list plus the scrollbar strip; scrollbarWidth stays 0 when there is
		// no scrollbar.
		setClippedArea(0, 0, this.width + scrollbarWidth, this.height);
	}

	public void setScrollbarRelX(float posX) {
		// Needs the list to have been built with a scrollbar; the clip is widened so the moved
		// scrollbar still draws.
		scrollbar.setScrollbarPosX(width + posX);
		setClippedArea(0, 0, width + posX + scrollbar.getScrollbarWidth(), height);
	}

	private boolean isElementVisible(ScrollableListElement element) {
		// True when the element's span from y to y + height overlaps the window from |currentY| to
		// |currentY| + height, edges included.
		return element.getY() + element.getHeight() >= Math.abs(currentY)
				&& element.getY() <= Math.abs(currentY) + height;
	}

	public void addElement(ScrollableListElement element) {
		// Stacks the element below the others at elementsHeight and counts its height even if it
		// is hidden; this can only raise lastVisibleElementIndex.
		elements.add(element);

		element.setPosition(0, elementsHeight);
		elementsY.add(elementsHeight);

		if (isElementVisible(element)) {
			element.onVisibilityChanged(true);
			lastVisibleElementIndex = elements.size() - 1;
		}

		scrollEntity.attachChild((Entity) element);

		elementsHeight += element.getHeight();

		if (scrollbar != null) {
			updateScrollbar();
		}
	}

	/**
	 * Call if visibility of any element is changed. Will update internal data structures about visible elements range. Will
	 * also move all elements accordingly.
	 */
	public void notifyElementsStateChanged() {
		// Rebuilds the layout: hidden elements take no space and are reported invisible. The rest
		// are restacked, and those starting at or above y = height count as visible, since the
		// scroll returns to the top.
		elementsY.clear();
		firstVisibleElementIndex = 0;
		float elementPosition = 0;
		for (int i = 0; i < elements.size(); ++i) {
			ScrollableListElement el = elements.get(i);
			elementsY.add(elementPosition);
			if (!el.isHidden()) {
				el.setPosition(0, elementPosition);
				if (elementPosition <= height) {
					el.onVisibilityChanged(true);
					lastVisibleElementIndex = i;
				} else {
					el.onVisibilityChanged(false);
				}

				elementPosition += el.getHeight();
			} else {
				el.onVisibilityChanged(false);
			}
		}

		elementsHeight = elementPosition;
		// updateScrollPosition then moves scrollEntity to the top without a second round of
		// visibility notices.
		currentY = 0;
		updateScrollPosition(0, false);
		if (scrollbar != null) {
			updateScrollbar();
		}
	}

	private void updateScrollbar() {
		// Thumb height is the visible share of the track: height 400 over 1000 of content gives
		// 400 * 400 / 1000 = 160. The scrollbar is hidden when everything fits.
		if (height >= elementsHeight) {
			scrollbar.setVisible(false);
		} else {
			scrollbarHeight = height * height / elementsHeight;
			scrollbar.setScrollbarHeight(scrollbarHeight);
			updateScrollbarPosition();

			scrollbar.setVisible(true);
		}
	}

	private void updateScrollbarPosition() {
		if (height < elementsHeight) {
			// Scroll fraction times free track: with height 400, content 1000 and thumb 160,
			// currentY -300 is 300/600 = 0.5, so Y = 0.5 * 240 = 120.
			float scrollbarY = (currentY / (height - elementsHeight)) * (height - scrollbarHeight);
			scrollbar.setScrollbarPosY(scrollbarY);
		}
	}

	/**
	 * Walks the non-hidden elements, subtracting each height from the content Y until it reaches 0
	 * or less. With rows of 100, local y 250 and currentY -100, content y 350 lands in the fourth
	 * row; a point below the last row gives null.
	 */
	private ScrollableListElement findClickedElement(float x, float y) {
		float elementY = y - currentY;

		for (ScrollableListElement e : elements) {
			if (e.isHidden()) {
				continue;
			}

			elementY -= e.getHeight();

			if (elementY <= 0) {
				return e;
			}
		}

		return null;
	}

	private void delegateTouchEvent(ScrollableListElement element, TouchEvent pSceneTouchEvent) {
		// Converts scene coordinates into the element's own space before passing the event on;
		// null or hidden elements get nothing.
		if (element == null || element.isHidden()) {
			return;
		}

		elementCoordinates[0] = pSceneTouchEvent.getX();
		elementCoordinates[1] = pSceneTouchEvent.getY();
		element.getSceneToLocalTransformation().transform(elementCoordinates);

		element.onAreaTouched(pSceneTouchEvent, elementCoordinates[0], elementCoordinates[1]);
	}

	@Override
	public boolean contains(float pX, float pY) {
		coordinates[0] = pX;
		coordinates[1] = pY;

		// Hit test in local space against touchRect, so touches on the scrollbar strip are not
		// taken.
		getSceneToLocalTransformation().transform(coordinates);

		return touchRect.contains(coordinates[0], coordinates[1]);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Both detectors see each event before downElement changes, so if the click detector calls
		// onClick while handling an up, downElement is still the pressed element.
		scrollDetector.onTouchEvent(pSceneTouchEvent);
		clickDetector.onTouchEvent(pSceneTouchEvent);

		if (pSceneTouchEvent.isActionDown()) {
			downElement = findClickedElement(pTouchAreaLocalX, pTouchAreaLocalY);
		} else if (pSceneTouchEvent.isActionUp()) {
			downElement = null;
		}

		// On up, downElement is already null here, so the up reaches an element only through
		// onClick; the list always returns true and keeps every touch.
		delegateTouchEvent(downElement, pSceneTouchEvent);
		return true;
	}

	@Override
	public void onClick(ScrollClickDetector pScrollDetector, TouchEvent pTouchEvent) {
		delegateTouchEvent(downElement, pTouchEvent);
	}

	@Override
	public void onScrollStarted(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY) {

	}

	@Override
	public void onScroll(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
		// The detector's vertical change is added to currentY; dragging up gives a negative change
		// and moves the content up.
		updateScrollPosition(pDistanceY, true);
	}

	private void updateScrollPosition(float yDiff, boolean notifyAboutVisibility) {
		float lastY = currentY;
		// Clamps to [min(0, height - elementsHeight), 0]: with height 400 and content 1000 the
		// range is -600 to 0, and with content 300 it stays at 0.
		currentY = Math.max(Math.min(0, height - elementsHeight), Math.min(0, currentY + yDiff));

		if (notifyAboutVisibility) {
			// Passes positive offsets, the content Y at the top of the window before and after.
			notifyAboutVisibilityChange(-lastY, -currentY);
		}

		scrollEntity.setPosition(0, currentY);

		if (scrollbar != null) {
			updateScrollbarPosition();
		}
	}

	private void notifyAboutVisibilityChange(float lastY, float newY) {
		// A window moving down drops rows at the top and adds rows at the bottom, and a window
		// moving up does the reverse; each loop stops at the ends of the list.
		if (lastY < newY) {
			//hide elements scrolled out at the top
			while (firstVisibleElementIndex + 1< elements.size()
					&& elements.get(firstVisibleElementIndex).getY()
							+ elements.get(firstVisibleElementIndex).getHeight() < newY) {
				elements.get(firstVisibleElementIndex).onVisibilityChanged(false);
				++firstVisibleElementIndex;
			}


			//show elements scrolled in at the bottom
			while (lastVisibleElementIndex +1< elements.size()
					&& elements.get(lastVisibleElementIndex + 1).getY() <= height + newY) {
				elements.get(lastVisibleElementIndex + 1).onVisibilityChanged(true);
				++lastVisibleElementIndex;
			}
		} else if (lastY > newY) {
			//make last visible not visible
			while (lastVisibleElementIndex > 0
					&& elements.get(lastVisibleElementIndex).getY() > newY + height) {
				elements.get(lastVisibleElementIndex).onVisibilityChanged(false);
				--lastVisibleElementIndex;
			}

			//first visible visible if possible
			while (firstVisibleElementIndex > 0
					&& elements.get(firstVisibleElementIndex - 1).getY()
							+ elements.get(firstVisibleElementIndex - 1).getHeight() >= newY) {
				elements.get(firstVisibleElementIndex - 1).onVisibilityChanged(true);
				--firstVisibleElementIndex;
			}
		}
	}

	@Override
	public void onScrollFinished(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY) {

	}

	// clipping
	private float clipX, clipY, clipWidth, clipHeight;

	/**
	 * Rectangle, in local units, from which onManagedDraw builds the scissor box.
	 */
	public void setClippedArea(float x, float y, float width, float height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	/**
	 * Adds up the X and Y of the entity and its ancestors, leaving out the topmost ancestor;
	 * rotation and scale are not applied.
	 */
	private PointF localToGlobal(IEntity entity) {
		float x = entity.getX();
		float y = entity.getY();

		IEntity parent = entity.getParent();

		while (parent != null && parent.getParent() != null) {
			x += parent.getX();
			y += parent.getY();
			parent = parent.getParent();
		}

		return new PointF(x, y);
	}

	@Override
	protected void onManagedDraw(GLState pGLState, Camera pCamera) {
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

		/*
		 * Outer rectangle analysis: - global coordinates - since rectangle is attached to scene - width and height
		 * (obviously) - x, y coordinates - Positive X axis goes right - Positive Y axis goes DOWN ( -> it is negated
		 * in comparison with OpenGL ES coordinates)
		 */
		PointF globalRectPosition = localToGlobal(this);

		// Negate Y axis because of different coordinate systems between OpenGL ES & Rectangle
		int x = Math.round((clipX + globalRectPosition.x) * screenRatioX);
		// GL scissor Y counts up from the bottom, so the clip's lower edge in scene units, clipY
		// plus global Y plus clipHeight, is subtracted from CAMERA_HEIGHT before scaling to
		// pixels.
		int y = Math.round((PausableGameActivity.CAMERA_HEIGHT - (clipY + globalRectPosition.y + clipHeight)) * screenRatioY);
		int width = Math.round(clipWidth * screenRatioX);
		int height = Math.round(clipHeight * screenRatioY);

		GLES20.glScissor(x, y, width, height);

		super.onManagedDraw(pGLState, pCamera);

		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}

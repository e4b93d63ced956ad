/*
 * Shows pages side by side in a horizontal row, clipped to one page's size, and lets the user
 * swipe between them. Pages are children of movableLayer and are laid out by updatePages at steps
 * of pageWidth minus offset; a page is shown by setting the layer's X to the negative of that
 * page's position. onAreaTouched follows one pointer. A down, or a move after a finished gesture,
 * starts tracking through initScrolling, and a move past minimumTouchLengthToSlide switches to
 * dragging. On up or cancel, finishScrolling chooses the current, next or previous page and
 * animates there through moveToPage. Drawing uses a GL scissor box, so setScreenRatios must be
 * called before the first draw.
 */
package com.mobile.bizo.fiszki;

import android.graphics.PointF;
import android.opengl.GLES20;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.list.SmartList;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public class ScrollEntity extends Rectangle {

	/**
	 * Drag distance, in local units, before a touch counts as a slide.
	 */
	private static final float MINIMUM_TOUCH_LENGTH_TO_SLIDE_DEFAULT = 30.0f;

	/**
	 * Distance past the point where sliding began that is needed to turn to the next or previous
	 * page.
	 */
	private static final float MINIMUM_TOUCH_LENGTH_TO_CHANGE_PAGE_DEFAULT = 100.0f;

	/**
	 * Length, in seconds, of the page-turn animation run by the MoveXModifier.
	 */
	private static final float SLIDE_DURATION_DEFAULT = 0.3f;

	private Entity movableLayer;

	/**
	 * Local X from which the gesture is measured; it is reset to the finger's X when sliding
	 * begins, so dragging and the page-change distance both count from there rather than from the
	 * down point.
	 */
	private float startSwipe;

	/**
	 * Layer X captured at initScrolling; while dragging, the layer sits at lastX plus the finger's
	 * travel since startSwipe.
	 */
	private float lastX;

	/**
	 * offset shortens the step between pages: with pageWidth 480 and offset 20, pages sit at X 0,
	 * 460 and 920.
	 */
	private float pageWidth, pageHeight, offset;

	private float minimumTouchLengthToSlide;

	private float minimumTouchLengthToChagePage;

	private SmartList<IAreaShape> pages = new SmartList<IAreaShape>();

	private IOnScrollEntityListener onScrollEntityListener;

	private IEaseFunction easeFunction;

	/**
	 * Set by setEaseFunction so that the next moveToPage drops the cached modifier and builds one
	 * with the new ease.
	 */
	private boolean isEaseFunctionDirty = false;

	/**
	 * Starts null, so until the first down a move matches no branch and onAreaTouched returns
	 * false. IDLE means pressed but below the slide threshold, SLIDING means dragging and NONE
	 * means the gesture has finished.
	 */
	private ScrollState scrollState;

	/**
	 * Pointer being followed, or -1 when none is; events from other pointers are swallowed while
	 * it is set.
	 */
	private int touchPointerID = -1;

	private int currentPage;

	/**
	 * Factors from scene units to screen pixels for the scissor box; both stay 0 until
	 * setScreenRatios is called, which leaves the box empty.
	 */
	private float screenRatioX;
	private float screenRatioY;

	/**
	 * Reused across page turns: it is created with auto-unregister off so it stays registered and
	 * can be reset for each move.
	 */
	private MoveXModifier moveXModifier;
	private IModifier.IModifierListener<IEntity> moveXModifierListener;

	private static enum ScrollState {
		IDLE, SLIDING, NONE
	}

	public ScrollEntity(float pX, float pY, float width, float height, VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, width, height, MINIMUM_TOUCH_LENGTH_TO_SLIDE_DEFAULT, MINIMUM_TOUCH_LENGTH_TO_CHANGE_PAGE_DEFAULT,
				pVertexBufferObjectManager);
	}

	public ScrollEntity(float x, float y, float width, float height, float minimumToSlide, float minimumToChagePage,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(x, y, width, height, pVertexBufferObjectManager);

		setColor(Color.TRANSPARENT);

		this.pageWidth = width;
		this.pageHeight = height;
		this.minimumTouchLengthToSlide = minimumToSlide;
		this.minimumTouchLengthToChagePage = minimumToChagePage;
		this.easeFunction = EaseLinear.getInstance();

		// Every page is attached here, so moving this layer's X scrolls them all together.
		movableLayer = new Entity();
		attachChild(movableLayer);

		currentPage = 0;
	}

	public void setScreenRatios(float screenRatioX, float screenRatioY) {
		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;
	}

	public int getPagesCount() {
		return pages.size();
	}

	public float getPageWidth() {
		return pageWidth;
	}

	public float getPageHeight() {
		return pageHeight;
	}

	public void registerScrollEntityListener(IOnScrollEntityListener onScrollEntityListener) {
		this.onScrollEntityListener = onScrollEntityListener;
	}

	public static interface IOnScrollEntityListener {

		public void onMoveToPageStarted(int pageNumber);

		public void onMoveToPageFinished(int pageNumber);

		public void onScrollingStarted();

		public void onScrollingFinished();
	}

	public void setEaseFunction(IEaseFunction easeFunction) {
		this.easeFunction = easeFunction;
		isEaseFunctionDirty = true;
	}

	public void setPageWidth(float width) {
		pageWidth = width;
	}

	public void setPageHeight(float height) {
		pageHeight = height;
	}

	public void setOffset(float offset) {
		this.offset = offset;
	}

	public void setMinimumLengthToSlide(float minimum) {
		minimumTouchLengthToSlide = minimum;
	}

	public void setMinimumLengthToChangePage(float minimum) {
		minimumTouchLengthToChagePage = minimum;
	}

	public boolean isFirstPage(IAreaShape page) {
		if (pages.getFirst().equals(page)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLastPage(IAreaShape page) {
		if (pages.getLast().equals(page)) {
			return true;
		} else {
			return false;
		}
	}

	public IAreaShape getCurrentPage() {
		return pages.get(currentPage);
	}

	public int getCurrentPageNumber() {
		return currentPage;
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		// Pointer gate: an up or cancel from the tracked pointer, or with none tracked, clears it
		// and falls through. A down or move adopts the pointer unless a different one is tracked,
		// in which case it is consumed and ignored. Any other event, including an up from a second
		// finger, is consumed with no effect.
		int currentPointerID = pSceneTouchEvent.getPointerID();

		if ((currentPointerID == touchPointerID || touchPointerID == -1)
				&& (pSceneTouchEvent.isActionCancel() || pSceneTouchEvent.isActionUp())) {
			touchPointerID = -1;
		} else if (pSceneTouchEvent.isActionDown() || pSceneTouchEvent.isActionMove()) {

			if (touchPointerID != -1 && touchPointerID != currentPointerID) {
				return true;
			} else {
				touchPointerID = currentPointerID;
			}

		} else {
			return true;
		}

		switch (pSceneTouchEvent.getAction()) {
		case TouchEvent.ACTION_DOWN:
			initScrolling(pTouchAreaLocalX);
			return true;
		case TouchEvent.ACTION_CANCEL:
		case TouchEvent.ACTION_UP:
			return finishScrolling(pTouchAreaLocalX);
		case TouchEvent.ACTION_MOVE: {
			if (scrollState == ScrollState.IDLE) {
				// Below the threshold nothing moves. Once it is crossed, startSwipe jumps to the
				// current X so the layer does not leap by the threshold distance.
				if (Math.abs(pTouchAreaLocalX - startSwipe) >= minimumTouchLengthToSlide) {
					scrollState = ScrollState.SLIDING;
					startSwipe = pTouchAreaLocalX;
				}

				return true;
			} else if (scrollState == ScrollState.SLIDING) {
				float distance = pTouchAreaLocalX - startSwipe;
				// The drag may overshoot by half a page at either end: with pageWidth 480, offset
				// 0 and 3 pages, X is held between -960 - 240 = -1200 and 240.
				float min = positionForPageWithNumber(getPagesCount() - 1) - pageWidth / 2;
				float max = pageWidth / 2;

				movableLayer.setX(Math.max(min, Math.min(max, lastX + distance)));

				return true;
			} else if (scrollState == ScrollState.NONE) {
				// A move after finishScrolling, with no new down, starts a fresh gesture.
				initScrolling(pTouchAreaLocalX);
				return true;
			}
		}

		}

		return false;
	}

	/**
	 * Starts a gesture in the IDLE state and reports onScrollingStarted; nothing moves until a
	 * move passes the slide threshold.
	 */
	private void initScrolling(final float pTouchAreaLocalX) {
		startSwipe = pTouchAreaLocalX;
		lastX = movableLayer.getX();
		scrollState = ScrollState.IDLE;

		if (onScrollEntityListener != null) {
			onScrollEntityListener.onScrollingStarted();
		}
	}

	private boolean finishScrolling(final float pTouchAreaLocalX) {
		// Only a real slide changes page. A tap, still IDLE, just ends the gesture and returns
		// false, so onAreaTouched reports it as not handled.
		boolean result = scrollState == ScrollState.SLIDING;
		if (result) {
			int goToPage = currentPage;

			// Measured from where sliding began: with thresholds 30 and 100, the finger travels at
			// least 130 from the down point before a page turns, and at most one page turns per
			// gesture.
			float distance = pTouchAreaLocalX - startSwipe;

			// sliding left goes to the next page, sliding right to the previous one
			if (Math.abs(distance) >= minimumTouchLengthToChagePage) {
				if (distance < 0 && goToPage < pages.size() - 1) {
					++goToPage;
				} else if (distance > 0 && goToPage > 0) {
					--goToPage;
				}
			}

			// Runs even when goToPage is unchanged, snapping a partial drag back to its page.
			moveToPage(goToPage);
		}

		scrollState = ScrollState.NONE;

		if (onScrollEntityListener != null) {
			onScrollEntityListener.onScrollingFinished();
		}

		return result;
	}

	public boolean isTouched() {
		return touchPointerID != -1;
	}

	/**
	 * Places pages in list order at i * (pageWidth - offset), Y 0; it runs after every add or
	 * remove, so positions follow list indices.
	 */
	public void updatePages() {
		int i = 0;

		for (IAreaShape shape : pages) {
			shape.setPosition(i * (pageWidth - offset), 0);
			++i;
		}
	}

	public void addPage(IAreaShape page) {
		pages.add(page);
		movableLayer.attachChild(page);
		updatePages();
	}

	public void addPage(IAreaShape page, int position) {
		// currentPage keeps its number, not its page, when a page is inserted before it.
		pages.add(position, page);
		movableLayer.attachChild(page);
		updatePages();
	}

	public void removePage(IAreaShape page) {
		movableLayer.detachChild(page);
		pages.remove(page);
		updatePages();
		// Keeps currentPage within the shrunken list, then animates the layer to that page's new
		// position.
		currentPage = Math.min(currentPage, pages.size() - 1);
		moveToPage(currentPage);
	}

	void removePageWithNumber(IAreaShape page, int position) {
		// Positions at or past the end are ignored.
		if (position < pages.size()) {
			removePage(pages.get(position));
		}
	}

	/**
	 * Sets currentPage at once and animates the layer from its present X to the page's position
	 * over SLIDE_DURATION_DEFAULT; throws for numbers at or past the page count.
	 */
	private void moveToPage(int pageNumber) {
		if (pageNumber >= pages.size()) {
			throw new IndexOutOfBoundsException("moveToPage: " + pageNumber + " - wrong page number, out of bounds.");
		}

		currentPage = pageNumber;

		float x = positionForPageWithNumber(pageNumber);

		// reset below takes no ease function, so after setEaseFunction the old modifier and its
		// listener are removed, and a new modifier is built further down.
		if (isEaseFunctionDirty) {
			if (moveXModifier != null) {
				if (moveXModifierListener != null) {
					moveXModifier.removeModifierListener(moveXModifierListener);
				}

				movableLayer.unregisterEntityModifier(moveXModifier);

				moveXModifierListener = null;
				moveXModifier = null;
			}

			isEaseFunctionDirty = false;
		}

		if (moveXModifier == null) {
			moveXModifier = new MoveXModifier(SLIDE_DURATION_DEFAULT, movableLayer.getX(), x, easeFunction);
			moveXModifier.setAutoUnregisterWhenFinished(false);
			movableLayer.registerEntityModifier(moveXModifier);
		} else {
			// Restarts the same modifier from the layer's current X, so a turn requested
			// mid-animation continues from where the layer is.
			moveXModifier.reset(SLIDE_DURATION_DEFAULT, movableLayer.getX(), x);
		}

		// The listener is attached once and reads currentPage when it fires, so it reports the
		// page of the latest move. It is created only if a scroll listener was already registered.
		if (onScrollEntityListener != null && moveXModifierListener == null) {
			moveXModifierListener = new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					onScrollEntityListener.onMoveToPageStarted(currentPage);
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					onScrollEntityListener.onMoveToPageFinished(currentPage);
				}
			};

			moveXModifier.addModifierListener(moveXModifierListener);
		}
	}

	/**
	 * Jumps straight to a page with no animation and no listener callbacks.
	 */
	public void selectPage(int pageNumber) {
		if (pageNumber >= pages.size()) {
			throw new IndexOutOfBoundsException("selectPage: " + pageNumber + " - wrong page number, out of bounds.");
		}

		float x = positionForPageWithNumber(pageNumber);
		movableLayer.setX(x);
		currentPage = pageNumber;
	}

	/**
	 * Layer X that shows the page, the negative of its laid-out X: page 2 with pageWidth 480 and
	 * offset 20 gives -920.
	 */
	public float positionForPageWithNumber(int pageNumber) {
		return -1.0F * pageNumber * (pageWidth - offset);
	}

	/**
	 * Rounds a layer X to the nearest page and clamps it to valid indices. With a step of 480, X
	 * -700 gives index 1.458 and ceil 2; since 2 - 1.458 >= 0.5 the result is 1. X -800 gives
	 * 1.667, remainder 0.333, so 2. Exact halves round down.
	 */
	public int pageNumberForPosition(float position) {
		float index = -position / (pageWidth - offset);
		int ceilIndex = (int) Math.ceil(index);

		int result = Math.max(0, ceilIndex - index >= 0.5f ? ceilIndex - 1 : ceilIndex);
		return Math.min(pages.size() - 1, result);
	}

	public void moveToNextPage() {
		int pagesCount = pages.size();
		if (currentPage + 1 < pagesCount) {
			moveToPage(currentPage + 1);
		}
	}

	public void moveToPreviousPage() {
		if (currentPage > 0) {
			moveToPage(currentPage - 1);
		}
	}

	public void clearPages() {
		// Removes from the end so indices do not shift; currentPage and the layer position are
		// left as they are.
		for (int i = pages.size() - 1; i >= 0; --i) {
			IAreaShape page = pages.remove(i);
			movableLayer.detachChild(page);
		}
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
		// Scissor is on only while this entity and its children draw, so pages are clipped and
		// siblings drawn later are not.
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

		/*
		 * Outer rectangle analysis: 
		 * - global coordinates - since rectangle is attached to scene 
		 * - width and height (obviously) - x, y coordinates 
		 * - Positive X axis goes right
		 * - Positive Y axis goes DOWN ( -> it is negated in comparison with OpenGL ES coordinates)
		 */
		PointF globalRectPosition = localToGlobal(this);

		// Negate Y axis because of different coordinate systems between OpenGL ES & Rectangle
		int x = Math.round(globalRectPosition.x * screenRatioX);
		// GL scissor Y counts up from the bottom, so the box's lower edge is CAMERA_HEIGHT minus
		// the rectangle's bottom (its top plus pageHeight), then scaled to pixels.
		int y = Math.round((PausableGameActivity.CAMERA_HEIGHT - (globalRectPosition.y + pageHeight)) * screenRatioY);
		int width = Math.round(pageWidth * screenRatioX);
		int height = Math.round(pageHeight * screenRatioY);

		GLES20.glScissor(x, y, width, height);

		super.onManagedDraw(pGLState, pCamera);

		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}

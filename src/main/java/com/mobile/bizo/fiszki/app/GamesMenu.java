/*
 * Abstract base for a sliding menu panel: it remembers its home position and builds a title and a
 * back button that hands the press to the menu activity's back handling. Opening moves the panel
 * from home by a slide offset and closing moves it back, either instantly or with a MoveModifier,
 * and the activity is told through menuOpened or menuClosed only once the move is done. Subclasses
 * supply the background and the locking logic. The touch-area list starts with the back button and
 * stays open to subclasses.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public abstract class GamesMenu extends Entity implements IMenu {

	protected List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();
	
	/**
	 * Home position from the constructor; the panel rests here when closed.
	 */
	protected float defaultX, defaultY;
	/**
	 * Offset from home while open; both are 0 until setSlideRelPos is called, so opening before
	 * that does not move the panel.
	 */
	protected float slideX, slideY;
	
	protected MainActivity mainActivity;
	protected MenuActivity menuActivity;
	protected Scene gameScene;
	
	protected AligningLimitedText title;
	protected ClickableRectangle backRect;
	protected Sprite backSprite;
	
	public GamesMenu(float x, float y, VertexBufferObjectManager vertexBufferObjectManager, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene, TextureRegion backIcon) {
		super(x, y);
		defaultX = x;
		defaultY = y;
		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;
		this.gameScene = gameScene;
		
		// Runs before the title and back button are attached so they draw above the background.
		// Because it is called from this constructor, subclass implementations run before the
		// subclass's own fields are initialised and must not rely on them.
		createBackground(vertexBufferObjectManager);

		//Title
		title = new AligningLimitedText(400, 40, mainActivity.getFont(), 2.0f, "", 
				50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		title.setMaxSize(400, 40);
		attachChild(title);
		
		//Back button
		backRect = new ClickableRectangle(0, 0, 75, 75, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
			
			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				GamesMenu.this.menuActivity.onBackPressed();
			}
		});
		
		touchAreas.add(backRect);
		
		attachChild(backRect);
		// The back icon shares the click rectangle's origin and is attached after it, so it draws
		// on top.
		backSprite = new Sprite(backRect.getX(), backRect.getY(), backIcon, vertexBufferObjectManager);
		attachChild(backSprite);
	}
	
	protected void createRectangle(float x, float y, float w, float h, Color color, VertexBufferObjectManager vertexBufferObjectManager) {
		Rectangle rect = new Rectangle(x, y, w, h, vertexBufferObjectManager);
		rect.setColor(color);
		attachChild(rect);
	}
	
	public void setSlideRelPos(float x, float y) {
		slideX = x;
		slideY = y;
	}
	
	@Override
	public void onOpen(boolean fast) {
		// Cancelling any running slide first stops an open from competing with a close that is
		// still animating.
		clearEntityModifiers();
		if(fast) {
			setPosition(defaultX+slideX, defaultY+slideY);
			menuActivity.menuOpened(this);
		}
		else {
			// The slide starts from the current position, so an interrupted slide carries on from
			// where it stopped; with defaultX 800 and slideX -800 the target x is 0.
			registerEntityModifier(new MoveModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getX(), defaultX+slideX, getY(), defaultY+slideY, new IEntityModifier.IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> entityModifier, IEntity entity) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> entityModifier, IEntity entity) {
					// menuOpened waits for the animation to end, so the activity sees the menu as
					// open only once it is in place.
					menuActivity.menuOpened(GamesMenu.this);
				}
			}));
		}
	}

	@Override
	public void onClose(boolean fast) {
		clearEntityModifiers();
		if(fast) {
			setPosition(defaultX, defaultY);
			menuActivity.menuClosed();
		}
		else {
			registerEntityModifier(new MoveModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getX(), defaultX, getY(), defaultY, new IEntityModifier.IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> entityModifier, IEntity entity) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> entityModifier, IEntity entity) {
					menuActivity.menuClosed();
				}
			}));
		}
	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}
	
	public abstract void updateLockedStatus(int wordsLearnt, int todayRepetitions, boolean unlocked); 
	
	protected abstract void createBackground(VertexBufferObjectManager vertexBufferObjectManager); 
}

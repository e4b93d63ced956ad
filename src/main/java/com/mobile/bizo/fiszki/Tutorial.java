/*
 * Shows a tutorial overlay scene: a dialog with word-wrapped text, eight pointing arrows that bob
 * back and forth with optional labels, two animated touch markers, and an instruction line that
 * fades in and out in a loop. The constructor loads the textures into the given atlas, builds it
 * and attaches every widget, while the setters return this so one tutorial step can be set up in a
 * single chain. clean() hides all widgets, stops their animations and modifiers and drops the
 * tracked timer handler, so each step can start from a blank overlay. hide() leaves the scene
 * through back() on the engine's update thread.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;

import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class Tutorial extends Scene {
	
	//--- MEMBERS ---
	
	public static final int ARROWS_AVAILABLE 	= 8;
	
	
	/**
	 * Marker selectors for getTouch, setTouchPos and registerTouchEntityModifier; any value other
	 * than SECOND_TOUCH selects the first marker.
	 */
	public static final int FIRST_TOUCH 		= 10;
	public static final int SECOND_TOUCH 		= 11;
	
	/**
	 * Margin kept inside the dialog on each side; it sets both the text offset and the wrap width.
	 */
	private static final float TEXT_PADDING 	= 8;	
	
	// Textures
	private TextureRegion dialogTextureRegion;	
	private TextureRegion arrowTextureRegion;
	private TiledTextureRegion touchTextureRegion;
	
	// Connection to MainActivity
	private MainActivity mainActivity;
	
	// Widgets
	private Sprite dialog;
	private AligningLimitedText text;
	
	private AligningLimitedText instruction;
	
	private TutorialTextArrow[] arrows;
	
	private AnimatedSprite firstTouch;
	private AnimatedSprite secondTouch;
	
	private TimerHandler handler;
	
	private IEntityModifier instructionModifier;
	
	//--- METHODS ---

	public Tutorial(float x, float y, BuildableBitmapTextureAtlas mBitmapTextureAtlas, AssetManager manager, VertexBufferObjectManager vertexBufferObjectManager, MainActivity mainActivity, Font font, float arrowDialogScale)
	{
		// Created once and re-registered by setInstruction: fade out over 1 s, fade in over 1 s,
		// repeating.
		instructionModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(1),new FadeInModifier(1)));		
		
		setPosition(x, y);
		setBackgroundEnabled(false);
		setTouchAreaBindingOnActionDownEnabled(true);
		setTouchAreaBindingOnActionMoveEnabled(true);
		
		this.mainActivity = mainActivity;
		
		loadTextures(mBitmapTextureAtlas, manager);
		
		dialog = new Sprite(0, 0, dialogTextureRegion, vertexBufferObjectManager);
		attachChild(dialog);
		
		text = new AligningLimitedText(TEXT_PADDING, TEXT_PADDING, font, arrowDialogScale, " ", 500, HorizontalAlign.LEFT, VerticalAlign.TOP, vertexBufferObjectManager);
		text.setAutoWrap(AutoWrap.WORDS);
		// Divided by the text scale because the wrap width is in unscaled units, e.g. dialog width
		// 400 with scale 0.8 gives (400 - 16) / 0.8 = 480, which fills 384 scaled pixels.
		text.setAutoWrapWidth((dialog.getWidth() - 2 * TEXT_PADDING) / arrowDialogScale);
		dialog.attachChild(text);
		
		arrows = new TutorialTextArrow[ARROWS_AVAILABLE];
		for(int i = 0; i < ARROWS_AVAILABLE; i++)
		{
			// Each arrow gets its own copy of the region rather than sharing one.
			final TextureRegion texRegion = arrowTextureRegion.deepCopy();
			arrows[i] = new TutorialTextArrow(0, 0, texRegion, font, 0.6f, vertexBufferObjectManager);
			attachChild(arrows[i]);
		}
		
		firstTouch = new AnimatedSprite(0, 0, touchTextureRegion, vertexBufferObjectManager);
		attachChild(firstTouch);
		
		secondTouch = new AnimatedSprite(0, 0, touchTextureRegion.deepCopy(), vertexBufferObjectManager);
		attachChild(secondTouch);
		
		// clean() and setInstruction(txt, y) keep the instruction at x = 400 through
		// setConstantPos.
		instruction = new AligningLimitedText(400, 48,font, 0.8f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		instruction.setColor(0.16f, 0.16f, 0.16f, 0.74f);
		attachChild(instruction);
	}

	private void loadTextures(BuildableBitmapTextureAtlas mBitmapTextureAtlas, AssetManager manager)
	{
		// The base path is static factory state, so it has to be set before the three asset loads
		// below, and it stays in effect for later loads.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		
		dialogTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas, manager, "tutorial_dialog.png");	
		arrowTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas, manager, "tutorial_arrow.png");	
		// The touch image is cut into 4 columns and 1 row, giving the four frames that setTouchPos
		// animates.
		touchTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBitmapTextureAtlas, manager, "tutorial_touch.png", 4, 1);
		
		try
		{
			// Building must come after all regions are created, because it packs them into the
			// atlas with one pixel of border spacing, source spacing and padding.
			mBitmapTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		}
		catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e)
		{
			// A failed build is only logged; construction goes on and the widgets are still
			// created.
			Debug.e(e);
		}
	}
	
	public Tutorial clean()
	{		
		// Centers the dialog at (400, 240) again, so the next step starts from the default spot
		// unless it moves the dialog.
		setDialogPosition(400, 240);
		setText("");
		
		// Must follow setText(""), because setText makes the dialog visible.
		dialog.setVisible(false);
		
		for(final TutorialTextArrow arrow : arrows)
		{
			arrow.setVisible(false);
			// Ends the bobbing loop set by setArrowPos so that a hidden arrow stops moving.
			arrow.getArrow().clearEntityModifiers();
		}
		
		firstTouch.setVisible(false);
		// Leaves the marker resting on frame 0.
		firstTouch.stopAnimation(0);
		firstTouch.clearEntityModifiers();
		secondTouch.setVisible(false);
		secondTouch.stopAnimation(0);
		secondTouch.clearEntityModifiers();
		
		// Only the handler from the last registerTimerHandler call is tracked and removed here.
		if(handler != null)
		{
			unregisterUpdateHandler(handler);
			handler = null;
		}
		
		instruction.unregisterEntityModifier(instructionModifier);
		instruction.setVisible(false);
		
		instruction.setConstantPos(400, 48);
		
		return this;
	}
	
	public AnimatedSprite getTouch(final int which)
	{
		switch(which)
		{
		case SECOND_TOUCH:
			return secondTouch;
		default:
			return firstTouch;
		}
	}
	
	public Tutorial setDialogPosition(final float x, final float y)
	{
		// x and y are the dialog's center, e.g. a 300 x 200 dialog at (400, 240) gets its top-left
		// at (250, 140).
		dialog.setPosition(x - dialog.getWidthScaled() / 2, y - dialog.getHeightScaled() / 2);
		return this;
	}
	
	public Tutorial setText(String txt)
	{
		text.setText(txt);
		dialog.setVisible(true);
			
		return this;
	}
	
	public Tutorial setArrowPos(final int whichArrow, final float x, final float y, final float rotation)
	{
		// Only the upper bound is checked, so valid indexes are 0 to 7.
		if(whichArrow >= ARROWS_AVAILABLE)
		{
			throw new IllegalArgumentException("whichArrow must be less than ARROWS_AVAILABLE");
		}
		
		final TutorialTextArrow arrow = arrows[whichArrow];
		final Sprite arrowSprite = arrow.getArrow();
		
		// Rotating about the sprite's center keeps the given point fixed while the arrow turns.
		arrowSprite.setRotationCenter(arrowSprite.getWidthScaled() / 2, arrowSprite.getHeightScaled() / 2);
		arrowSprite.setPosition(x - arrowSprite.getWidthScaled() / 2, y - arrowSprite.getHeightScaled() / 2);
		arrowSprite.setRotation(rotation);
		
		{
			final float startX = arrowSprite.getX();
			final float startY = arrowSprite.getY();
			
			float dist = 15; // distance of arrow move
			
			// The offset points against the arrow's rotation and is 15 units long, e.g. rotation 0
			// moves the arrow from startX to startX - 15, and rotation 90 moves it from startY to
			// startY - 15.
			final double angle = rotation * Math.PI / 180;
			final float offsetX = -(float)Math.cos(angle) * dist;
			final float offsetY = -(float)Math.sin(angle) * dist;
			
			final float endX = startX + offsetX;
			final float endY = startY + offsetY;
		
			// The arrow moves out over 0.7 s and back over 0.7 s, forever, until clean() or the
			// next setArrowPos clears it.
			MoveModifier moveIn = new MoveModifier(0.7f, startX, endX, startY, endY);
			MoveModifier moveOut = new MoveModifier(0.7f, endX, startX, endY, startY);
			// Clearing first stops repeated calls from stacking several move loops on the same
			// arrow.
			arrowSprite.clearEntityModifiers();
			arrowSprite.registerEntityModifier(new LoopEntityModifier(new SequenceEntityModifier(moveIn, moveOut)));
		}
		
		// Every call hides the label; setArrowPosWithText shows it again afterwards.
		arrow.hideLabel();
		arrow.setVisible(true);
		
		return this;
	}
	
	public Tutorial setArrowPosWithText(final int whichArrow, final float x, final float y, final float rotation, final String text, final VerticalAlign to)
	{
		// Must run before showLabel, because setArrowPos hides the label.
		setArrowPos(whichArrow, x, y, rotation);
		arrows[whichArrow].showLabel(text, to);
		return this;
	}
	
	public Tutorial setArrowPosWithText(final int whichArrow, final float x, final float y, final float rotation, final String text, final HorizontalAlign to)
	{
		setArrowPos(whichArrow, x, y, rotation);
		arrows[whichArrow].showLabel(text, to);
		return this;
	}
	
	public Tutorial setTouchPos(final int which, final float x, final float y)
	{
		AnimatedSprite touch;
		switch(which)
		{
		case SECOND_TOUCH:
			touch = secondTouch;
			break;
		default:
			touch = firstTouch;
			break;
		}
		
		touch.setPosition(x - touch.getWidthScaled() / 2, y - touch.getHeightScaled() / 2);
		// Cycles the four frames at 150 ms each, looping until clean() stops it.
		touch.animate(150, true);
		touch.setVisible(true);
		
		return this;
	}
	
	public Tutorial setInstruction(String txt)
	{
		instruction.setText(txt);
		// The reset restarts the fade from the start, and removing the modifier before adding it
		// keeps it registered only once on repeated calls.
		instructionModifier.reset();
		instruction.unregisterEntityModifier(instructionModifier);
		instruction.registerEntityModifier(instructionModifier);
		instruction.setVisible(true);
		
		return this;
	}
	
	public Tutorial setInstruction(String txt, float y)
	{
		// The position is set before the text so that the instruction shows at the new height
		// right away.
		instruction.setConstantPos(400, y);
		setInstruction(txt);
		
		return this;
	}
	
	public Tutorial registerTouchEntityModifier(final int which, final IEntityModifier modifier)
	{
		AnimatedSprite touch;
		switch(which)
		{
		case SECOND_TOUCH:
			touch = secondTouch;
			break;
		default:
			touch = firstTouch;
			break;
		}
		
		// Modifiers add up on top of any already registered; only clean() clears them.
		touch.registerEntityModifier(modifier);
		touch.setVisible(true);
		
		return this;
	}
	
	public Tutorial registerTimerHandler(final TimerHandler handler)
	{
		// Only the latest handler is stored, and clean() unregisters just that one.
		this.handler = handler;
		registerUpdateHandler(handler);
		
		return this;
	}

	public void hide()
	{
		// back() is queued to run on the engine's update thread instead of the calling thread.
		mainActivity.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
				back();
			}
		});
	}

}

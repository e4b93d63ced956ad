/*
 * Shows a spinnable prize wheel as its own scene that slides down over the screen, lets the player
 * flick it, and reports a randomly chosen item. drawGame resets the wheel and slides the scene in.
 * When the slide ends, the bonus animation starts, and only then is the wheel's background
 * registered as a touch area. Dragging on that background turns the wheel sprite; a fast enough
 * release hides the bonus and instruction texts and calls draw, which picks the item and spins to
 * its slot. When the spin ends, the listener receives the item and isDrawing drops back to false,
 * while reset aborts the whole sequence.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;
import android.graphics.PointF;

import java.io.IOException;
import java.util.Random;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.RotationAtModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseCubicOut;

public class GamesWheel extends Scene implements Localizable {
	
	/**
	 * Pairs a game tag with a points value; draw hands one of the entries in items to the
	 * listener.
	 */
	public static class WheelItem {
		
		public final GameActivity.GameTag gameTag;
		
		public final int points;
		
		public WheelItem(GameActivity.GameTag gameTag, int points) {
			this.gameTag = gameTag;
			this.points = points;
		}
	}

	public interface OnItemDrawedListener {
		
		public void onItemDrawed(WheelItem item);
		
	}
	
	/**
	 * Touch target behind the wheel: it receives the drag and turns wheelMain, which is never
	 * registered for touches itself. lastTouches and lastAngles keep the last two event positions
	 * and angles, so a release can judge the final step's length and direction.
	 */
	private class WheelBgSprite extends Sprite {
		
		private Sprite wheelMain;
		
		/**
		 * Offset in degrees between the finger angle and the wheel rotation for the current drag;
		 * null between drags.
		 */
		private Float downAngle = null;
		
		private PointF[] lastTouches = new PointF[2];
		
		private float[] lastAngles = new float[2];
		
		public WheelBgSprite(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager vbom, Sprite wheelMain) {
			super(pX, pY, pTextureRegion, vbom);
			
			this.wheelMain = wheelMain;
			
			for (int i = 0; i < lastTouches.length; i++) {
				lastTouches[i] = new PointF();
			}
		}
		
		@Override
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			// Finger angle around the sprite centre in degrees, with 0 straight up and growing
			// clockwise on screen, in the range (-90, 270]. For a 400 by 400 area, a touch at
			// (200, 0) gives atan2(-200, 0) = -90° plus 90° = 0, and a touch at (400, 200) gives
			// 0° plus 90° = 90.
			float angle = (float) ((float) (Math.atan2(pTouchAreaLocalY - getHeight() / 2.0f, pTouchAreaLocalX - getWidth() / 2.0f) + Math.PI / 2.0f) * 180.0f / Math.PI);
			
			// On the first event of a drag, store the offset between finger and wheel, so the
			// wheel keeps its current angle instead of jumping under the finger. The drag's step
			// history starts at this point, so a release without a move step spins nothing.
			if (downAngle == null) {
				downAngle = angle - wheelMain.getRotation();
				lastTouches[0].set(pTouchAreaLocalX, pTouchAreaLocalY);
				lastTouches[1].set(lastTouches[0]);
			}
			
			wheelMain.setRotation(angle - downAngle);
			
			// Length of the step between the two previous events, measured before this event's
			// point is shifted in, so on a release it is the last move step and not the distance
			// to the release point.
			double touchDiff = Math.sqrt(Math.pow(lastTouches[0].x - lastTouches[1].x, 2) + Math.pow(lastTouches[0].y - lastTouches[1].y, 2));
			
			if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
				downAngle = null;
				
				// A release whose last step was at most 10 pixels counts as letting go rather than
				// a flick, and the wheel stays where the finger left it. The spin direction
				// follows the sign of the last angle step: a growing angle gives a positive,
				// clockwise spin.
				if (touchDiff > 10) {
					hideBonusLayer();
					hideInstructionText();
					GamesWheel.this.draw(lastAngles[1] - lastAngles[0] >= 0);
				}
			} else if (pSceneTouchEvent.isActionMove()) {
				
				// Plays the tick only for steps over 3 pixels and not while one is still playing,
				// so slow drags stay quiet and ticks do not pile up.
				if (touchDiff > 3 && !singleSound.isPlaying()) {
					mainActivity.playSound(singleSound);
				}
			}
			
			lastTouches[0].set(lastTouches[1]);
			lastTouches[1].set(pTouchAreaLocalX, pTouchAreaLocalY);
			
			lastAngles[0] = lastAngles[1];
			lastAngles[1] = angle;
			
			return true;
		}
		
		/**
		 * Forgets any drag in progress so the next touch starts a fresh one with an empty step
		 * history.
		 */
		public void clean() {
			downAngle = null;
			lastTouches[0].set(0, 0);
			lastTouches[1].set(0, 0);
			
			lastAngles[1] = lastAngles[0] = 0;
		}
		
	}
	
	private static final float FONT_SIZE = 40;
	
	private static final float BONUS_TEXTS_CENTER_X = 400;
	
	private float pX;
	
	private float pY;
	
	private WheelItem[] items;
	
	private OnItemDrawedListener listener;
	
	private MainActivity mainActivity;
	
	private Rectangle background;
	
	private Sprite wheelMain;
	
	private TextureRegion gamesWheelMainTextureRegion;
	
	private Sprite wheelIndicator;
	
	private TextureRegion gamesWheelIndicatorTextureRegion;
	
	private WheelBgSprite wheelBg;
	
	private TextureRegion gamesWheelBackgroundTextureRegion;
	
	private Entity bonusLayer;
	
	private AligningLimitedText bonusGameText;
	
	private AligningLimitedText bonusPointsText;
	
	private FadingEntityModifier bonusEntityModifier;
	
	private AligningLimitedText instructionText;
	
	private IEntityModifier instructionTextModifier;
	
	private Random random = new Random();
	
	private Sound sound;
	
	private Music singleSound;
	
	/**
	 * True from drawGame until a spin finishes or reset is called.
	 */
	private boolean isDrawing;
	
	public GamesWheel(float pX, float pY, BuildableBitmapTextureAtlas texAtlas, AssetManager assets, VertexBufferObjectManager vbom, MainActivity mainActivity, WheelItem[] items) {
		super();
		
		setPosition(pX, pY);
		
		this.pX = pX;
		this.pY = pY;
		
		this.mainActivity = mainActivity;
		
		this.items = items;
		
		setBackgroundEnabled(false);
		// Binding keeps later move and up events going to the area touched on down, so a drag that
		// leaves the wheel's bounds still turns it and its release still counts.
		setTouchAreaBindingOnActionDownEnabled(true);
		setTouchAreaBindingOnActionMoveEnabled(true);
		
		// Translucent grey panel that dims whatever lies under the scene.
		background = new Rectangle(0, 0, 800, 960, vbom);
		background.setColor(0.439f, 0.439f, 0.439f, 0.4f);
		attachChild(background);
		
		loadTextures(texAtlas, assets, mainActivity);
		
		// Both wheel sprites are centred on the camera using the background texture's size, so
		// wheelMain shares the background's top-left corner.
		float mainPX = (PausableGameActivity.CAMERA_WIDTH - gamesWheelBackgroundTextureRegion.getWidth()) / 2.0f;
		float mainPY = (PausableGameActivity.CAMERA_HEIGHT - gamesWheelBackgroundTextureRegion.getHeight()) / 2.0f;
		
		float ratioX = 1;
		float ratioY = 1;
		
		float widthRatio = mainActivity.getWidthRatio();
		float heightRatio = mainActivity.getHeightRatio();
		
		// Only the larger of the two screen ratios is compensated, relative to the smaller: with
		// widthRatio 1.5 and heightRatio 1.2, ratioX = 1.25 and ratioY stays 1; equal ratios leave
		// both at 1.
		if (widthRatio > heightRatio) {
			ratioX = widthRatio / heightRatio;
		} else if (heightRatio > widthRatio) {
			ratioY = heightRatio / widthRatio;
		}
		
		wheelMain = new Sprite(mainPX, mainPY, gamesWheelMainTextureRegion, vbom) {
			// Scale is applied before rotation here, so with the matrix stack the wheel is rotated
			// first and then stretched along the screen axes by ratioX and ratioY; the stretch
			// does not turn with the wheel.
			@Override
			protected void onApplyTransformations(GLState pGLState) {
				applyTranslation(pGLState);
				applyScale(pGLState);
				applyRotation(pGLState);
				applySkew(pGLState);
			}
		};
		wheelMain.setRotationCenter(wheelMain.getWidth() / 2.0f, wheelMain.getHeight() / 2.0f);
		setWheelPartScale(wheelMain, ratioX, ratioY);
		
		wheelBg = new WheelBgSprite(mainPX, mainPY, gamesWheelBackgroundTextureRegion, vbom, wheelMain);
		setWheelPartScale(wheelBg, ratioX, ratioY);
		// The background is attached before wheelMain, so the wheel draws above the sprite that
		// takes its touches, and the indicator attached afterwards draws above both.
		attachChild(wheelBg);
		
		attachChild(wheelMain);
		
		float indicatorX = (PausableGameActivity.CAMERA_WIDTH - gamesWheelIndicatorTextureRegion.getWidth()) / 2.0f;
		// The indicator's top moves up as ratioY grows: ratioY 1 gives 109, and ratioY 1.25 gives
		// 76.25.
		float indicatorY = 240 - ratioY * 131;
		
		wheelIndicator = new Sprite(indicatorX, indicatorY, gamesWheelIndicatorTextureRegion, vbom);
		setWheelPartScale(wheelIndicator, ratioX, ratioY);
		
		attachChild(wheelIndicator);
		
		bonusLayer = new Entity(0, 0);
		attachChild(bonusLayer);
		
		bonusGameText = new AligningLimitedText(BONUS_TEXTS_CENTER_X, 240, mainActivity.getFont(), 1.0f, " ", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		
		bonusLayer.attachChild(bonusGameText);
		
		bonusPointsText = new AligningLimitedText(BONUS_TEXTS_CENTER_X, 240 + 48, mainActivity.getFont(), 1.0f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		
		bonusLayer.attachChild(bonusPointsText);
		
		// Once the bonus texts start animating, the wheel becomes touchable; when they finish, the
		// layer hides and the blinking instruction starts.
		bonusEntityModifier = new FadingEntityModifier(0.0f, -50.0f, 2.0f,
				new IEntityModifier.IEntityModifierListener() {
					
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
						pItem.setVisible(true);
						
						registerTouchArea(wheelBg);
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						pItem.setVisible(false);
						
						onAfterBonusShowed();
					}
				});
		
		instructionText = new AligningLimitedText(BONUS_TEXTS_CENTER_X, 48, mainActivity.getFont(), 1.0f, " ", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		attachChild(instructionText);
		
		// Endless blink: one second fading out, then one second fading in.
		instructionTextModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(1.0f), new FadeInModifier(1.0f)));
		
		// Called here once to fill both texts in the current language before the first show.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}
	
	private void setWheelPartScale(Sprite wheelPart, float ratioX, float ratioY) {
		wheelPart.setScaleCenter(wheelPart.getWidth() / 2.0f, wheelPart.getHeight() / 2.0f);
		wheelPart.setScale(ratioX, ratioY);
	}
	
	private void loadTextures(BuildableBitmapTextureAtlas texAtlas, AssetManager assets, MainActivity mainActivity) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		gamesWheelBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texAtlas, assets, "games_wheel_background.png");
		gamesWheelMainTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texAtlas, assets, "games_wheel_main.png");
		gamesWheelIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texAtlas, assets, "games_wheel_indicator.png");
		
		try {
			// Packs the three regions into the atlas after they are added; a failed build is only
			// logged.
			texAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}
		
		SoundFactory.setAssetBasePath("sfx/gui/");
		try {
			// A failed load is only logged and leaves the field null.
			sound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "kolo_krotkie.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}
		
		MusicFactory.setAssetBasePath("sfx/gui/");
		try {
			// The tick is loaded as Music rather than Sound, so its isPlaying can be checked
			// during drags.
			singleSound = MusicFactory.createMusicFromAsset(mainActivity.getMusicManager(), mainActivity, "kolo_pojedyncze.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}
	}
	
	public Sound getSound() {
		return sound;
	}
	
	public void setOnItemDrawedListener(OnItemDrawedListener listener) {
		this.listener = listener;
	}
	
	public boolean isDrawing() {
		return isDrawing;
	}
	
	/**
	 * Starts a round; points only set the "+N" bonus text and do not affect which item is drawn.
	 * The scene is hidden, its modifiers and the wheel's drag state are cleared, and the wheel
	 * returns to rotation 0 before the slide begins.
	 */
	public void drawGame(int points) {
		isDrawing = true;
		
		unregisterTouchArea(wheelBg);
		
		// Kept hidden until the slide modifier starts, so the scene is not seen at its old
		// position first.
		setVisible(false);
		clearEntityModifiers();
		
		wheelMain.setRotation(0);
		
		wheelMain.clearEntityModifiers();
		
		wheelBg.clean();
		
		bonusPointsText.setText("+" + points);
		
		bonusLayer.setVisible(false);
		// Unregistered and reset so that showBonusLayer can register it again and run it from its
		// start.
		bonusLayer.unregisterEntityModifier(bonusEntityModifier);
		bonusEntityModifier.reset();
		
		hideInstructionText();
		
		slideDown();
	}
	
	private void hideInstructionText() {
		instructionText.unregisterEntityModifier(instructionTextModifier);
		instructionText.setVisible(false);
		
		// Reset so the next registration blinks from the beginning.
		instructionTextModifier.reset();
	}
	
	/**
	 * Slides the whole scene from one camera height above into place over 1.5 s with an ease-out;
	 * the bonus animation starts only after it lands.
	 */
	private void slideDown() {
		this.registerEntityModifier(
				new MoveYModifier(1.5f, -PausableGameActivity.CAMERA_HEIGHT, 0, new IEntityModifier.IEntityModifierListener() {
					
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
						GamesWheel.this.setVisible(true);
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						showBonusLayer();
					}
				}, EaseCubicOut.getInstance()));
	}
	
	private void showBonusLayer() {
		bonusEntityModifier.reset();
		bonusLayer.registerEntityModifier(bonusEntityModifier);
	}
	
	private void hideBonusLayer() {
		bonusLayer.unregisterEntityModifier(bonusEntityModifier);
		bonusLayer.setVisible(false);
	}
	
	private void onAfterBonusShowed() {
		instructionText.registerEntityModifier(instructionTextModifier);
		instructionText.setVisible(true);
	}
	
	/**
	 * Picks one of six items and spins to it. The target is 7 to 11 full turns in the flick's
	 * direction minus 60° per slot: for positive, nextInt(5) = 2 and itemID 4, angle = 3240 - 240
	 * = 3000, which rests at 120°; negative gives -3240 - 240 = -3480. items needs at least six
	 * entries, since itemID can be 5.
	 */
	private void draw(boolean positive) {
		// Touch is removed first so the wheel cannot be dragged during the spin.
		unregisterTouchArea(wheelBg);
		
		final int itemID = random.nextInt(6);
		float angle = (positive ? 1 : -1) * (360 * (random.nextInt(5) + 7)) - 60 * itemID;
		
		mainActivity.playSound(sound);
		
		// The 6.5 s ease-out spin starts from the current rotation, so the wheel carries on from
		// where the finger left it.
		wheelMain.registerEntityModifier(
				new RotationAtModifier(6.5f, wheelMain.getRotation(), angle,
						wheelMain.getWidth() / 2.0f, wheelMain.getHeight() / 2.0f,
						new IEntityModifier.IEntityModifierListener() {
							
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
								
							}
							
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								// The listener is read when the spin ends, so whichever listener
								// is set at that moment is the one called.
								if (listener != null) {
									listener.onItemDrawed(items[itemID]);
								}
								
								isDrawing = false;
							}
						}, EaseCubicOut.getInstance()));
	}
	
	/**
	 * Aborts a round at any point: clearing the scene and wheel modifiers drops a pending slide or
	 * spin along with its finish callback, and the listener is dropped too, so it must be set
	 * again for the next round.
	 */
	public void reset() {
		unregisterTouchArea(wheelBg);
		
		clearEntityModifiers();
		
		wheelMain.clearEntityModifiers();
		
		mainActivity.stopSound(sound);
		if (singleSound != null && singleSound.isPlaying()) {
			mainActivity.stopSound(singleSound);
		}
		
		setVisible(false);
		
		listener = null;
		isDrawing = false;
	}
	
	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		bonusGameText.setText(mainActivity.getString("games_wheel_bonus"));
		instructionText.setText(mainActivity.getString("games_wheel_instruction"));
	}
	
}

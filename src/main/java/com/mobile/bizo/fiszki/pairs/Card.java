/*
 * A memory-game card: an entity holding a back sprite, a face sprite with a word label, and a
 * touch area that starts a two-stage flip. Each flip turns the visible sprite 0→90 degrees around
 * the Y axis, then swaps to the other sprite and turns it 90→180 (or back again). The face flip
 * also fetches the card's question from the Board if it has none, and notifies the Board half a
 * second after the face is fully shown. A static counter shared by all cards stops a third card
 * from being opened while two are face up.
 */
package com.mobile.bizo.fiszki.pairs;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.data.Question;

import java.io.Serializable;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * Klasa reprezentuj¹ca pojedyncz¹ kartê na planszy
 * 
 */
public class Card extends Entity {
	
	/**
	 * Duration in seconds of each half of a flip, so a full flip takes 0.5 s.
	 */
	private static final float ROTATION_SPEED = 0.25f;
	
	/**
	 * Liczba aktualnie odkrywanych kart
	 */
	private static int activeCards = 0;
	
	private static final Color TRANSLATION_TEXT_COLOR = Color.WHITE;
	private static final Color TEXT_COLOR = new Color(0.17f, 0.24f, 0.59f, 1.0f);
	
	/**
	 * Obiekt pytania przypisywanego do karty
	 */
	private Question question;
	
	/**
	 * Sprite grafiki tylu karty
	 */
	private Sprite firstSpr;
	
	/**
	 * Sprite grafiki awersu karty
	 */
	private Sprite secondSpr;
	
	/**
	 * Tekst umieszczany w awersie
	 */
	private AligningLimitedText wordText;
	
	/**
	 * Obszar klikalny karty
	 */
	private ClickableRectangle clickArea;
	
	/**
	 * Referencja do planszy
	 */
	private Board board;
	
	/**
	 * Referencja do ekranu
	 */
	private Scene gameScene;
	
	/**
	 * Czy karta jest "klikniêta"
	 */
	private boolean isTouched;
	
	/**
	 * One-shot timer attached to the face sprite after the flip finishes; reset() before each
	 * reuse is needed because it has already fired once.
	 */
	final TimerHandler informBoardTimer = new TimerHandler(0.5f,new ITimerCallback() {					
		@Override
		public void onTimePassed(final TimerHandler pTimerHandler)
		{								        					
			sendInfoToBoard();
		}
	});
	
	/**
	 * Informacja nie posiadajaca wlasnosci zwiazanych z silnikiem gry.
	 */
	private CardInfo info;
	
	/**
	 * Informacje o karcie niezb¹dne do jej utworzenia.
	 */
	public static class CardInfo implements Serializable {
		/**
		 * ID przydzielane po utworzeniu
		 */
		final int id;
		
		/**
		 * Czy karta jest ten t³umaczenie czy s³ówko.
		 */
		final boolean isTranslation;
		
		private Question question;
		
		public CardInfo(int id, boolean isTranslation) {
			super();
			this.id = id;
			this.isTranslation = isTranslation;
		}
		
		/**
		 * Czy podana karta jest parna
		 */
		public boolean isPairedWith(CardInfo card) {
			// Example: a word card and a translation card that share id 3 pair up, but two word
			// cards with id 3 do not.
			return (this.id == card.id) && (this.isTranslation != card.isTranslation);
		}
		
		public Question getQuestion() {
			return question;
		}
		
		public void setQuestion(Question question) {
			this.question = question;
		}
	}
	
	/**
	 * Tworzy kartê z tylem, awersem i obszarem klikalnym.
	 */
	public Card(float pX, float pY, TextureRegion backgroundRegion, TiledTextureRegion showedRegion, Board parentBoard, IFont pFont, VertexBufferObjectManager pVertexBufferManager, Scene gameScene, CardInfo startInfo)
	{			
		super(pX,pY);
		
		board = parentBoard;
		this.gameScene = gameScene;
		isTouched = false;
		
		info = startInfo;
		
		firstSpr = create(0.0f, 0.0f, backgroundRegion, pVertexBufferManager);
		attachChild(firstSpr);
				
		// showed_card.png is split into two tiles; tile 1 is the translation face and tile 0 the
		// word face.
		final int regionIndex = isTranslation() ? 1 : 0; 
		secondSpr = create(0.0f, 0.0f, showedRegion.getTextureRegion(regionIndex), pVertexBufferManager);		
		secondSpr.setVisible(false);		
		attachChild(secondSpr);
		
		// Rysowanie tekstu
		wordText = new AligningLimitedText(secondSpr.getWidth()/2, secondSpr.getHeight()/2, pFont, 2.0f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferManager) {
			@Override
			protected void applyRotation(final GLState pGLState) {           
			   final float rotation = this.mRotation;
			   if(rotation != 0){
			        final float rotationCenterX = this.mRotationCenterX;
			        final float rotationCenterY = this.mRotationCenterY;
			        
			        pGLState.translateModelViewGLMatrixf(rotationCenterX, rotationCenterY, 0);
			        pGLState.rotateModelViewGLMatrixf(rotation, 0, 1, 0);
			        pGLState.translateModelViewGLMatrixf(-rotationCenterX, -rotationCenterY, 0);
			  }
			}
		};
		// Keeps the text within 85% of the face width and 80% of its height.
		wordText.setMaxSize(0.85f * secondSpr.getWidth(), 0.8f * secondSpr.getHeight());
		wordText.setColor(isTranslation() ? TRANSLATION_TEXT_COLOR : TEXT_COLOR);		
		secondSpr.attachChild(wordText);				
		
		// Obszar klikalny karty
		clickArea = new ClickableRectangle(firstSpr.getX(), firstSpr.getY(), firstSpr.getWidth(), firstSpr.getHeight(), pVertexBufferManager, new ClickableRectangle.OnClickListener() {
			
			@Override
			public void onClick(ClickableRectangle spr, float pX, float pY) {																		    				    				
				// Ignores taps on a card that is already turned and while two cards are face up.
				if (activeCards < 2 && !isTouched) {
				    Camera cam = PairsActivity.getEngine().getCamera();
				    // Widens the depth range because turning around Y moves vertices off the z = 0
				    // plane.
				    cam.setZClippingPlanes(-100, 100);	
					
					changeToSecondSprite();
					
					isTouched = true;
				}
			}
		});
		
		attachChild(clickArea);
		
		// The area must be registered with the scene to receive touches; deleteCard unregisters
		// it.
		gameScene.registerTouchArea(clickArea);
	}
	
	private Sprite create(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferManager) {
		// Replaces the default rotation about the Z axis with one about the Y axis through the
		// rotation centre, so changing the angle looks like the card turning over.
		return new Sprite(pX, pY, pTextureRegion, pVertexBufferManager) {
			@Override
			protected void applyRotation(final GLState pGLState) {           
			   final float rotation = this.mRotation;
			   if(rotation != 0){
			        final float rotationCenterX = this.mRotationCenterX;
			        final float rotationCenterY = this.mRotationCenterY;
			        
			        pGLState.translateModelViewGLMatrixf(rotationCenterX, rotationCenterY, 0);
			        pGLState.rotateModelViewGLMatrixf(rotation, 0, 1, 0);
			        pGLState.translateModelViewGLMatrixf(-rotationCenterX, -rotationCenterY, 0);
			  }
			}
		};
	}

	public void deleteCard() {
		// Detaching and disposing entities is done on the engine's update thread, not the
		// caller's.
		PairsActivity.getEngine().runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				deleteEntity(firstSpr);
				deleteEntity(secondSpr);
				deleteEntity(wordText);
				
				gameScene.unregisterTouchArea(clickArea);
			}
		});
	}
	
	private void deleteEntity(Entity entity) {
		// Modifiers and handlers are cleared first so no running flip or timer touches a detached
		// entity.
		entity.clearEntityModifiers();
		entity.clearUpdateHandlers();
		entity.detachSelf();
		if(!entity.isDisposed()) entity.dispose();
	}
	
	/**
	 * Funkcja obroty karty o 180 stopni
	 */
	public void changeToFirstSprite() {
		// Never lets the counter go below zero, for example after Card.setActiveCards(0) on a
		// reset.
		if (activeCards > 0) {
			activeCards--;
		}
		
		IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity entity) {
				secondSpr.setVisible(false);	
				isTouched = false;
				
				firstSpr.setRotation(90);
				RotationModifier secondRotation = new RotationModifier(ROTATION_SPEED, 90, 0);
				firstSpr.registerEntityModifier(secondRotation);
				firstSpr.setVisible(true);
			}
			
			@Override
			public void onModifierStarted(IModifier<IEntity> modifier, IEntity entity) {
			}
		};
		
		// Clearing the handlers also removes a pending informBoardTimer, so the Board is not told
		// about a card that is already turning back.
		secondSpr.clearEntityModifiers();
		secondSpr.clearUpdateHandlers();		
		// The face goes 180→90; the listener then hides it and turns the back 90→0.
		RotationModifier firstRotation = new RotationModifier(ROTATION_SPEED, 180, 90, listener);
		secondSpr.registerEntityModifier(firstRotation);
		
	}
	
	/**
	 * Funkcja obróty karty o 180 stopni
	 */
	public void changeToSecondSprite() {
		activeCards++;
		
		// The Board fills this card (and its paired card) with a question when the card is first
		// opened.
		if (question == null) {
			board.fillPairedCardsWithQuestion(this);
		}
		
		IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity entity) {
				firstSpr.setVisible(false);				
				
				secondSpr.setRotation(90);
				RotationModifier secondRotation = new RotationModifier(ROTATION_SPEED, 90, 180);		
				secondSpr.registerEntityModifier(secondRotation);						
								
				informBoardTimer.reset();
		        secondSpr.registerUpdateHandler(informBoardTimer);
								
				secondSpr.setVisible(true);
			}
			
			@Override
			public void onModifierStarted(IModifier<IEntity> modifier, IEntity entity) {
			}
		};
		
		// Stops any unfinished turn-back on the back sprite so the two rotations do not fight.
		firstSpr.clearEntityModifiers();
		firstSpr.clearUpdateHandlers();		
		RotationModifier firstRotation = new RotationModifier(ROTATION_SPEED, 0, 90, listener);		
		firstSpr.registerEntityModifier(firstRotation);
		
		board.onCardFlipping(this);
	}	
	
	/**
	 * Ustawia kartê na drug¹ stronê.
	 */
	public void setSecond() {
		// Shows the face at once without animation or counter changes; isTouched keeps the card
		// from being tapped again.
		isTouched = true;
		secondSpr.setRotation(180);
		secondSpr.setVisible(true);			
		firstSpr.setVisible(false);					
	}
		
	public void sendInfoToBoard() {
		board.informBoard(this);
	}	
	
	public boolean isCardShowed() {
		// Face visibility only switches at the midpoint of a flip, so a card counts as shown from
		// then on.
		return secondSpr.isVisible();
	}	
	
	public boolean isTranslation() {
		return info.isTranslation;
	}
	
	public int getId() {
		return info.id;
	}	
	
	public CardInfo getInfo() {
		return info;
	}	
	
	public Question getQuestion() {
		return question;
	}
	
	public void setQuestion(Question question) {
		this.question = question;
		getInfo().setQuestion(question);
		
		// Translation cards show the question text; word cards show the correct answer.
		wordText.setText(isTranslation() ? question.getQuestion() : question.getCorrectAnswer());
		// Combined with the face's 180-degree Y turn, this second 180-degree turn cancels the
		// mirroring so the text reads normally.
		wordText.setRotation(180f);
	}
	
	public static void setActiveCards(int count) {
		activeCards = count;
	}	
	
	public boolean isPairedWithOtherCard(Card cardToCheck) {	
		return getInfo().isPairedWith(cardToCheck.getInfo());
	}
}

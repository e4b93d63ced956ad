/*
 * Draws a speech-balloon question label: a coloured rectangle with centred text and a pointer
 * sprite whose tip is placed on a target point. showQuestion sizes the rectangle to the text and
 * puts the pointer on the left edge (flipped) or the right edge. It then shifts the whole entity
 * so that tip lands on the requested coordinates. onAnswer recolours the rectangle and lays a good
 * or wrong pointer over the plain one, once per shown question, guarded by the answered flag.
 */
package com.mobile.bizo.fiszki.quiz;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class QuestionBalloon extends Entity {
	private static final float TEXT_CENTER_X = 100;
	private static final float TEXT_CENTER_Y = 100;
	
	private static final Color DEFAULT_COLOR = new Color(0.42f, 0.42f, 0.42f, 1f);
	private static final Color GOOD_COLOR = new Color(0.435f, 0.816f, 0.200f, 1f);
	private static final Color WRONG_COLOR = new Color(0.847f, 0.184f, 0.086f, 1f);
	
	/**
	 * Rect with question text
	 */
	private Rectangle rectangle;
	
	/**
	 * Pointer with arrow to object
	 */
	private Sprite questionPointer;

	/**
	 * Good answer pointer
	 */
	private Sprite goodQuestionPointer;
	
	/**
	 * Wrong answer pointer
	 */
	private Sprite wrongQuestionPointer;
	
	/**
	 * Question text
	 */
	private AligningLimitedText questionText;

	/**
	 * Already answered flag
	 */
	private boolean answered;
	
	public QuestionBalloon(float x, float y, TextureRegion pointerRegion, TextureRegion goodPointerRegion, TextureRegion wrongPointerRegion, Font font, float textScale, VertexBufferObjectManager vertexBufferObjectManager) {
		super(x, y);
		
		// The rectangle height equals the pointer image height, so the pointer placed at the
		// rectangle's top spans it exactly; showQuestion replaces the 200 width.
		rectangle = new Rectangle(0, 0, 200, pointerRegion.getHeight(), vertexBufferObjectManager);
		attachChild(rectangle);
		
		questionPointer = new Sprite(0, 0, pointerRegion, vertexBufferObjectManager);
		attachChild(questionPointer);

		goodQuestionPointer = new Sprite(0, 0, goodPointerRegion, vertexBufferObjectManager);
		attachChild(goodQuestionPointer);

		wrongQuestionPointer = new Sprite(0, 0, wrongPointerRegion, vertexBufferObjectManager);
		attachChild(wrongQuestionPointer);

		questionText = new AligningLimitedText(TEXT_CENTER_X, TEXT_CENTER_Y, font, textScale, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		questionText.setMaxWidth(200);
		// Text may use 90% of the balloon height, leaving a margin.
		questionText.setMaxHeight(pointerRegion.getHeight() * 0.9f);
		questionText.setColor(Color.WHITE);
		attachChild(questionText);
		
		hide();
		
		// Starts as answered, so onAnswer is ignored until a question has been shown.
		answered = true;
	}

	/**
	 * Show the question so that the pointer tip is at the given point.
	 */
	public void showQuestion(String question, float x, float y, boolean pointerOnLead) {
		// hide only hides the entity and leaves its children's visibility as it was, so the answer
		// pointers from the last question must be cleared here.
		goodQuestionPointer.setVisible(false);
		wrongQuestionPointer.setVisible(false);
		
		questionText.setText(question);
		
		rectangle.setColor(DEFAULT_COLOR);
		// Adds 30 units of padding; for example, text 120 wide gives a 150-wide rectangle centred
		// at local x 25.
		rectangle.setWidth(questionText.getWidthScaled() + 30);
		rectangle.setPosition(
			TEXT_CENTER_X - rectangle.getWidth() / 2,
			TEXT_CENTER_Y - rectangle.getHeight() / 2
		);
		
		if(pointerOnLead) {
			questionPointer.setPosition(
				rectangle.getX() - questionPointer.getWidth(),
				rectangle.getY()
			);
			questionPointer.setFlippedHorizontal(true);
		}
		else {
			questionPointer.setPosition(
				rectangle.getX() + rectangle.getWidth(),
				rectangle.getY()
			);
			questionPointer.setFlippedHorizontal(false);
		}
		
		// Puts the pointer's outer edge at its vertical middle on (x, y): with the rectangle at x
		// 25 and a 40-wide pointer on the lead side, the tip is at local -15, so the entity moves
		// to x + 15.
		setPosition(x - (pointerOnLead ? questionPointer.getX() : (questionPointer.getX() + questionPointer.getWidth())), y - (questionPointer.getY() + questionPointer.getHeight() / 2));
	
		answered = false;
		setVisible(true);
	}
	
	/**
	 * Hide balloon 
	 */
	public void hide() {
		setVisible(false);
	}

	/**
	 * Change balloon style to answered and set answer color
	 * @param good
	 */
	public void onAnswer(boolean good) {
		// Only the first answer after showQuestion takes effect.
		if(!answered) {
			answered = true;
			
			if(good) {
				rectangle.setColor(GOOD_COLOR);
				// Copies the plain pointer's position and flip so the coloured one covers it; it
				// is attached later, so it draws on top.
				goodQuestionPointer.setPosition(questionPointer);
				goodQuestionPointer.setFlippedHorizontal(questionPointer.isFlippedHorizontal());
				goodQuestionPointer.setVisible(true);
			}
			else {
				rectangle.setColor(WRONG_COLOR);
				wrongQuestionPointer.setPosition(questionPointer);
				wrongQuestionPointer.setFlippedHorizontal(questionPointer.isFlippedHorizontal());
				wrongQuestionPointer.setVisible(true);
			}
		}
	}
	
}

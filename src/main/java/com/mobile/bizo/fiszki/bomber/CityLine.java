/*
 * Groups one city column's bomb, buildings and answer text with the bomb's start position, and
 * gives the answer a coloured background. The background is a rectangle added to the answers bar
 * so that setAnswerColors can recolour the text and its backing together.
 */
package com.mobile.bizo.fiszki.bomber;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.color.Color;

/**
 * One of the city's columns: its bomb, its buildings and its answer on the answers bar. The answer
 * background is a rectangle over the bar (below the text), transparent by default.
 */
public class CityLine {

	private Bomb bomb;
	private DestroyableBuildings buildings;
	private AligningLimitedText answerText;
	private Rectangle answerBackground;
	private float bombStartX, bombStartY;

	public CityLine(int lineId, Bomb bomb, DestroyableBuildings buildings, AligningLimitedText answerText, Sprite answersBar, float bombStartX,
			float bombStartY) {
		this.bomb = bomb;
		this.buildings = buildings;
		this.answerText = answerText;
		this.bombStartX = bombStartX;
		this.bombStartY = bombStartY;

		// The rectangle sits at the bar's local origin with the bar's full size, so each line's
		// background covers the whole answers bar.
		answerBackground = new Rectangle(0, 0, answersBar.getWidth(), answersBar.getHeight(), answersBar.getVertexBufferObjectManager());
		answerBackground.setColor(0, 0, 0, 0);
		answersBar.attachChild(answerBackground);
	}

	public Bomb getBomb() {
		return bomb;
	}

	public DestroyableBuildings getBuildings() {
		return buildings;
	}

	public AligningLimitedText getAnswerText() {
		return answerText;
	}

	/**
	 * Setting a background alpha above zero makes the rectangle visible behind the text.
	 */
	public void setAnswerColors(Color text, Color background) {
		answerText.setColor(text);
		answerBackground.setColor(background);
	}

	/** The bomb's centre x. */
	public float getBombStartX() {
		return bombStartX;
	}

	/** The bomb's top y. */
	public float getBombStartY() {
		return bombStartY;
	}
}

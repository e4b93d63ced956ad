/*
 * Checked, so every caller of Snake.move must catch or declare it.
 */
package com.mobile.bizo.fiszki.snake;

/**
 * Thrown by Snake.move when the head would hit the board edge or the snake's own body.
 */
public class SnakeSuicideException extends Exception {
	private static final long serialVersionUID = 1L;
}

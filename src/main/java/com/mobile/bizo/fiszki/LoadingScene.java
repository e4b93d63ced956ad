/*
 * Shows a black scene with a dot text centred at (400, 240). On every engine update it turns the
 * seconds summed since the last reset into a count of one to three dots. resetLoadingProgress must
 * be called when the scene is shown again so the count starts at one. isShowing asks the engine
 * which scene is current instead of keeping its own flag.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * Black scene shown while a game's resources load: a row of dots grows by one every
 * DOT_SECONDS up to MAX_DOTS and starts again. It holds no words, so a language change leaves it
 * as it is.
 */
public class LoadingScene extends Scene implements Localizable {
	private static final float DOT_SECONDS = 0.3f;
	private static final int MAX_DOTS = 3;

	private final MainActivity mainActivity;
	private final AligningText dotsText;
	private float loadingSeconds;

	public LoadingScene(Font font, VertexBufferObjectManager vbom, MainActivity activity) {
		super();
		this.mainActivity = activity;

		setBackground(new Background(Color.BLACK));

		dotsText = new AligningText(400.0f, 240.0f, font, 1.0f, ".", MAX_DOTS, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		attachChild(dotsText);
	}

	/** Starts the dots again from one. */
	public void resetLoadingProgress() {
		loadingSeconds = 0;
		dotsText.setText(".");
	}

	/** True while this scene is the engine's current scene. */
	public boolean isShowing() {
		return mainActivity.getEngine().getScene() == this;
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		loadingSeconds += pSecondsElapsed;
		// Counts whole DOT_SECONDS steps, wraps them by MAX_DOTS and adds one. For example, 0.65
		// seconds gives 1 + 2 % 3 = 3 dots, and 0.95 seconds gives 1 + 3 % 3 = 1.
		int dots = 1 + (int) (loadingSeconds / DOT_SECONDS) % MAX_DOTS;
		// The text is replaced only when the count changes, not on every frame. The count is at
		// most MAX_DOTS, which must not exceed the three dots of the literal, or substring throws.
		if (dotsText.getText().length() != dots) {
			dotsText.setText("...".substring(0, dots));
		}
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
	}
}

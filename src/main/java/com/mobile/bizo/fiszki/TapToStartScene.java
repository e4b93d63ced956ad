/*
 * Shows a blinking, localized "tap to start" prompt on a transparent scene and reports the first
 * finger-down of each touch to a listener. The text's looping fade is registered once and reset
 * when the scene is hidden, so it restarts from full opacity next time.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class TapToStartScene extends Scene implements IOnSceneTouchListener, Localizable {
	public static interface TapToStartListener {
		public void onTap();
	}

	private TapToStartListener listener;
	private AligningLimitedText startText;
	private IEntityModifier textModifier;
	private MainActivity mainActivity;
	
	public TapToStartScene(Font font, VertexBufferObjectManager vbom, MainActivity activity) {
		super();
		
		// Fades out over one second and back in over one second, repeating endlessly.
		textModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(1), new FadeInModifier(1)));
		this.mainActivity = activity;
		
		// With no background the scene beneath stays visible behind the prompt.
		setBackgroundEnabled(false);
		
		setOnSceneTouchListener(this);
		
		// Starts as a single space and is centred on (400, 240); the real text is set by the
		// onLanguageChanged call at the end of the constructor.
		startText = new AligningLimitedText(
				400.0f,
				240.0f,
				font,
				1.0f, " ",
				100,
				HorizontalAlign.CENTER,
				VerticalAlign.CENTER,
				vbom);
		// Keeps the localized text inside 640 by 96 whatever its length.
		startText.setMaxSize(640.0f, 96.0f);
		startText.registerEntityModifier(textModifier);
		attachChild(startText);
		
		onLanguageChanged(null, activity.getCurrentLanguage());
	}
	
	public void setListener(TapToStartListener listener) {
		this.listener = listener;
	}
	
	public void setTextColor(Color color) {
		startText.setColor(color);
	}
	
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		if (pSceneTouchEvent.isActionDown() && listener != null) {
			listener.onTap();
		}
		// Returning true even without a listener consumes every touch so scenes underneath never
		// receive it.
		return true;
	}

	/**
	 * Runs on the update thread so the modifier reset and the scene detach happen between frames,
	 * not during one.
	 */
	public void hide() {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				textModifier.reset();
				// back clears this scene's child scene and detaches it from its parent scene.
				back();
			}
		});		
	}

	@Override
	public void onLanguageChanged(String oldLang, String newLang) {
		startText.setText(mainActivity.getString("tap_to_start_text"));
	}


}

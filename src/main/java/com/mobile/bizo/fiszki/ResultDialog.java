/*
 * Builds, once, a child scene that dims the whole camera, centres a panel texture, and lays three
 * texts and two buttons on it. show fills the texts for one game and score and attaches the dialog
 * as that game scene's child scene. hide detaches it on the update thread. The showing flag guards
 * the buttons, and the game field set by show decides where the left button leads. A language
 * change rewrites only the fixed labels; the score texts are rewritten on the next show.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

import java.io.IOException;

/**
 * The end-of-round panel over the game's scene: the score, the game's best score, and two buttons,
 * back to the menu (for an extra game: back to the learning game) and a new round. Points are
 * credited when the panel opens for a round that just ended.
 */
public class ResultDialog extends Scene implements Localizable {
	private final MainActivity mainActivity;
	private Sound sound;

	private final AligningLimitedText scoreText;
	private final AligningLimitedText bestText;
	private final AligningLimitedText newBestText;
	private final AligningLimitedText leftButtonText;
	private final AligningLimitedText rightButtonText;
	private final ButtonSprite leftButton;
	private final ButtonSprite rightButton;

	/**
	 * Set by show and read by the buttons and onLanguageChanged; it is null until the first show.
	 */
	private GameActivity game;
	/**
	 * True from show until hide; the buttons ignore clicks while it is false.
	 */
	private boolean showing;

	public ResultDialog(float x, float y, BuildableBitmapTextureAtlas atlas, AssetManager assets, VertexBufferObjectManager vbom, MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		setPosition(x, y);
		setBackgroundEnabled(false);
		// Binding touch areas on action down sends later moves and ups to the area that got the
		// down, so a press that drifts off a button still ends on that button.
		setTouchAreaBindingOnActionDownEnabled(true);

		// The asset base path is global to the factory, so it is set right before loading; the
		// same holds for the sound factory below.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		ITextureRegion backgroundRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, assets, "result_dialog_background.png");
		// normal and pressed
		TiledTextureRegion buttonRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(atlas, assets, "result_dialog_button.png", 2, 1);
		try {
			// Packs both regions into the atlas with spacing and padding of one pixel. A failed
			// build is only logged, and construction goes on.
			atlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
		} catch(ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}

		SoundFactory.setAssetBasePath("sfx/gui/");
		try {
			// If the file cannot be read, the error is logged and sound stays null.
			sound = SoundFactory.createSoundFromAsset(mainActivity.getEngine().getSoundManager(), mainActivity, "result.ogg");
		} catch(IOException e) {
			Debug.e(e);
		}

		// A half-transparent black rectangle over the whole camera dims the game behind the panel.
		Rectangle shade = new Rectangle(0, 0, PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_HEIGHT, vbom);
		shade.setColor(0f, 0f, 0f, 0.5f);
		attachChild(shade);

		// Centres the panel. For example, a camera 800 wide and a panel 600 wide would give x =
		// (800 - 600) / 2 = 100.
		float panelX = (PausableGameActivity.CAMERA_WIDTH - backgroundRegion.getWidth()) / 2f;
		float panelY = (PausableGameActivity.CAMERA_HEIGHT - backgroundRegion.getHeight()) / 2f;
		Sprite panel = new Sprite(panelX, panelY, backgroundRegion, vbom);
		attachChild(panel);
		float panelWidth = panel.getWidth();
		float panelHeight = panel.getHeight();

		// The texts are children of the panel, so they are placed by their centres at fractions of
		// the panel size. setMaxSize gives each one a box 90% of the panel width and a share of
		// its height.
		scoreText = new AligningLimitedText(panelWidth / 2f, panelHeight * 0.22f, mainActivity.getFont(), 1.2f, " ", 40, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		scoreText.setMaxSize(panelWidth * 0.9f, panelHeight * 0.25f);
		panel.attachChild(scoreText);
		bestText = new AligningLimitedText(panelWidth / 2f, panelHeight * 0.44f, mainActivity.getFont(), 0.7f, " ", 40, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		bestText.setMaxSize(panelWidth * 0.9f, panelHeight * 0.15f);
		panel.attachChild(bestText);
		newBestText = new AligningLimitedText(panelWidth / 2f, panelHeight * 0.59f, mainActivity.getFont(), 0.6f, " ", 40, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		newBestText.setMaxSize(panelWidth * 0.9f, panelHeight * 0.12f);
		newBestText.setColor(new Color(1f, 0.85f, 0.1f));
		panel.attachChild(newBestText);

		// panelY is added because the buttons are children of the dialog, not of the panel. Their
		// bottoms sit at 95% of the panel height.
		float buttonY = panelY + panelHeight * 0.95f - buttonRegion.getHeight();
		float buttonsGap = 20f;
		// The buttons flank x = 400 with a 20-pixel gap: the left one ends 10 pixels left of it
		// and the right one starts 10 pixels right of it.
		leftButton = new ButtonSprite(400 - buttonsGap / 2f - buttonRegion.getWidth(), buttonY, buttonRegion, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float x, float y) {
				onLeaveClicked();
			}
		});
		rightButton = new ButtonSprite(400 + buttonsGap / 2f, buttonY, buttonRegion, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float x, float y) {
				onNewRoundClicked();
			}
		});
		// The labels are children of the buttons, so they are placed in button coordinates and
		// move with them.
		leftButtonText = createButtonText(leftButton, vbom);
		rightButtonText = createButtonText(rightButton, vbom);
		attachChild(leftButton);
		attachChild(rightButton);
		// Only the two buttons are touch areas; the shade, the panel and the texts take no
		// touches.
		registerTouchArea(leftButton);
		registerTouchArea(rightButton);

		// Fills the labels at once. game is still null here, so the left label starts with the
		// menu text.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	private AligningLimitedText createButtonText(ButtonSprite button, VertexBufferObjectManager vbom) {
		// Centred in the button and limited to 90% of its width and 80% of its height.
		AligningLimitedText text = new AligningLimitedText(button.getWidth() / 2f, button.getHeight() / 2f, mainActivity.getFont(), 0.6f, " ", 30,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		text.setMaxSize(button.getWidth() * 0.9f, button.getHeight() * 0.8f);
		button.attachChild(text);
		return text;
	}

	public Sound getSound() {
		return sound;
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Opens over the game's scene. With creditPoints the score is added to the user's points and
	 * to the game's best score.
	 */
	void show(GameActivity game, int score, boolean creditPoints) {
		this.game = game;
		boolean newBest = false;
		if(creditPoints) {
			// addScore's result decides whether the new-best line shows. When points are not
			// credited, that line stays hidden.
			newBest = HighscoresManager.addScore(mainActivity, game.getTag(), score);
			// Sharing is tried only for a credited score above zero.
			if(score > 0) {
				shareScore();
			}
		}
		scoreText.setText(String.format(mainActivity.getString("result_dialog_score"), score));
		// Read after crediting, so it reflects the stored best as it stands after this round.
		bestText.setText(String.format(mainActivity.getString("result_dialog_best"), HighscoresManager.getHighestScore(mainActivity, game.getTag())));
		newBestText.setText(mainActivity.getString("result_dialog_new_best"));
		newBestText.setVisible(newBest);
		// Set here as well as in onLanguageChanged, because the right text depends on the game
		// passed in.
		leftButtonText.setText(mainActivity.getString(game.isLaunchedAsExtra() ? "result_dialog_continue" : "result_dialog_menu"));
		showing = true;
		// Drawing is not modal, so the game stays visible behind the dialog. Update and touch are
		// modal, so the game is frozen and takes no touches until hide.
		game.gameScene.setChildScene(this, false, true, true);
		mainActivity.playSound(sound);
	}

	/** The first time the user is asked about sharing; later the points are shared once a day if allowed. */
	private void shareScore() {
		if(mainActivity.getDBHelper().getDBSelect().isAutoShareNotified(mainActivity.getCurrentUserID())) {
			mainActivity.autoShareScoreIfNecessary();
		} else {
			mainActivity.showAutoShareDialog();
		}
	}

	public void hide() {
		// The flag drops at once so further taps are ignored. back(), which detaches the child
		// scene, is queued on the update thread.
		showing = false;
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				back();
			}
		});
	}

	private void onLeaveClicked() {
		if(!showing) {
			return;
		}
		mainActivity.playSound(mainActivity.getClickSound());
		hide();
		// An extra game goes back to the learning game directly. Otherwise the exit is posted to
		// the Android UI thread.
		if(game.isLaunchedAsExtra()) {
			mainActivity.resumeLearningGame();
		} else {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.onGameExit();
				}
			});
		}
	}

	private void onNewRoundClicked() {
		if(!showing) {
			return;
		}
		mainActivity.playSound(mainActivity.getClickSound());
		hide();
		// Detaching is only queued by hide, so restart runs before the panel is actually removed.
		game.restart();
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		// game is null before the first show, and the menu label is used then.
		leftButtonText.setText(mainActivity.getString(game != null && game.isLaunchedAsExtra() ? "result_dialog_continue" : "result_dialog_menu"));
		rightButtonText.setText(mainActivity.getString("result_dialog_again"));
		newBestText.setText(mainActivity.getString("result_dialog_new_best"));
	}
}

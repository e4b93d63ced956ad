/*
 * Builds the bottom menu out of the background, two clickable areas and five buttons, each of
 * which forwards its tap to MainActivity or MenuActivity to open another menu or dialog. Every
 * tappable child goes into one touch-area list that getMenuTouchAreas hands out, and every label
 * goes into a text list so hideTexts and showTexts switch them all at once. The labels start empty
 * and are filled by onLanguageChanged, which the constructor calls last, after every label field
 * exists. Opening the learn menu slides the whole entity sideways from its starting x, and closing
 * it slides the entity back.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.LearningCommonObjects;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

/**
 * The first screen: learn and games areas drawn on the background, a row of four buttons (sets,
 * statistics, settings, scoreboard) and the buy button. It stays at the bottom of the stack and
 * moves aside while the learn menu, coming in from the left, is open.
 */
public class MainMenu extends Entity implements IMenu {
	/**
	 * Top edge of the four round buttons; their labels are centred 95 units lower, at LABELS_Y.
	 */
	private static final float BUTTONS_Y = 360f;
	private static final float LABELS_Y = 455f;

	private MainActivity mainActivity;
	private MenuActivity menuActivity;
	/**
	 * Every tappable child in the order it was added; getMenuTouchAreas returns this same list
	 * object.
	 */
	private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();
	/**
	 * Only the six labels are collected here; the buy button is not, so hideTexts leaves it alone.
	 */
	private List<AligningLimitedText> texts = new ArrayList<AligningLimitedText>();
	private AligningLimitedText learnText, gamesText, setsText, infoText, settingsText, scoreboardText;
	private ButtonSprite buyButton;
	/**
	 * Rest position that slideTo returns to when the learn menu closes, and the base that
	 * onLearnMenuOpening offsets by the camera width.
	 */
	private float defaultX;

	public MainMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion background, TextureRegion sets, TextureRegion info, TextureRegion settings, TextureRegion scoreboard, TextureRegion pro) {
		super(x, y);
		defaultX = x;
		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;

		attachChild(new Sprite(0, 0, background, vbom));

		// The tutorial points at the learn area at (210, 90) and at the games area at (510, 140).
		learnText = createArea(30, 100, 360, 220, vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				// The download dialog is only an extra step here; the learn menu opens right after
				// it in either case.
				if (MainMenu.this.mainActivity.isResourcesDownloadingNeeded()) {
					MainMenu.this.mainActivity.showDownloadResourcesDialog();
				}
				MainMenu.this.menuActivity.openLearnMenu();
			}
		});
		gamesText = createArea(410, 150, 360, 170, vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				// fewer learnt words than the games keep among their recent questions
				if (MainMenu.this.mainActivity.getAllLearntWordsCount() < LearningCommonObjects.LastWordsIDs.MAX_SIZE) {
					MainMenu.this.mainActivity.showFewWordsLearntDialog();
				} else {
					MainMenu.this.menuActivity.openGamesMenu();
				}
			}
		});
		// The buttons are centred under the tutorial arrows at x 90, 290, 540 and 720.
		setsText = createButton(90, sets, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				MainMenu.this.menuActivity.openSetsMenu();
			}
		});
		infoText = createButton(290, info, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				MainMenu.this.menuActivity.openInfoMenu();
			}
		});
		settingsText = createButton(540, settings, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				MainMenu.this.menuActivity.openSettingsMenu();
			}
		});
		scoreboardText = createButton(720, scoreboard, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				MainMenu.this.menuActivity.openScoreboardMenu();
			}
		});

		// Centred on (710, 40): a region 100 wide and 60 high starts at (660, 10).
		buyButton = new ButtonSprite(710 - pro.getWidth() / 2, 40 - pro.getHeight() / 2, pro, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				MainMenu.this.mainActivity.showBuyOfferDialogIfNecessary();
			}
		});
		attachChild(buyButton);
		touchAreas.add(buyButton);

		// Must come after every label is created, since it calls setText on all six of them.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	private AligningLimitedText createArea(float x, float y, float width, float height, VertexBufferObjectManager vbom, ClickableRectangle.OnClickListener listener) {
		ClickableRectangle area = new ClickableRectangle(x, y, width, height, vbom, listener);
		attachChild(area);
		touchAreas.add(area);
		// The label is centred in the area and may use 80% of its width and 40% of its height; for
		// the learn area (30, 100, 360, 220) that gives centre (210, 210) and a 288 by 88 box.
		return createText(x + width / 2, y + height / 2, 0.8f * width, 0.4f * height, vbom);
	}

	private AligningLimitedText createButton(float centerX, TextureRegion region, VertexBufferObjectManager vbom, ButtonSprite.OnClickListener listener) {
		// The button's left edge is its centre minus half the region width, so a 120-wide region
		// at centre 90 starts at x 30; every label gets the same 170 by 40 box.
		ButtonSprite button = new ButtonSprite(centerX - region.getWidth() / 2, BUTTONS_Y, region, vbom, listener);
		attachChild(button);
		touchAreas.add(button);
		return createText(centerX, LABELS_Y, 170, 40, vbom);
	}

	private AligningLimitedText createText(float centerX, float centerY, float maxWidth, float maxHeight, VertexBufferObjectManager vbom) {
		AligningLimitedText text = new AligningLimitedText(centerX, centerY, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		text.setMaxSize(maxWidth, maxHeight);
		attachChild(text);
		texts.add(text);
		return text;
	}

	public void hideTexts() {
		setTextsVisible(false);
	}

	public void showTexts() {
		setTextsVisible(true);
	}

	private void setTextsVisible(boolean visible) {
		for (AligningLimitedText text : texts) {
			text.setVisible(visible);
		}
	}

	/**
	 * This only toggles drawing; the button stays in the touch-area list either way.
	 */
	public void updateBuyButtonVisibility(boolean visible) {
		buyButton.setVisible(visible);
	}

	/** The learn menu comes in from the left, so this menu moves out to the right. */
	public void onLearnMenuOpening(boolean immediate) {
		slideTo(defaultX + PausableGameActivity.CAMERA_WIDTH, immediate);
	}

	public void onLearnMenuClosing(boolean immediate) {
		slideTo(defaultX, immediate);
	}

	private void slideTo(float toX, boolean immediate) {
		// Dropping any running slide first keeps an unfinished move from pulling the menu back
		// toward the old target.
		clearEntityModifiers();
		if (immediate) {
			setX(toX);
		} else {
			// The slide starts from the current x rather than from either rest position, so
			// reversing mid-slide carries on from where the menu is, with no jump.
			registerEntityModifier(new MoveXModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getX(), toX));
		}
	}

	@Override
	public void onOpen(boolean immediate) {
		// Only reports to MenuActivity: unlike the other menus, this one is neither attached nor
		// detached here and stays in the scene.
		menuActivity.menuOpened(this);
	}

	@Override
	public void onClose(boolean immediate) {
		menuActivity.menuClosed();
	}

	@Override
	public void onReturn(IMenu closedMenu) {
	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.MAIN;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		learnText.setText(mainActivity.getString("tutorial_menu_learn"));
		gamesText.setText(mainActivity.getString("tutorial_menu_games"));
		setsText.setText(mainActivity.getString("tutorial_menu_sets"));
		infoText.setText(mainActivity.getString("tutorial_menu_info"));
		settingsText.setText(mainActivity.getString("tutorial_menu_settings"));
		// The regex matches a literal backslash, an n and a space in the string, and each match
		// becomes one space.
		scoreboardText.setText(mainActivity.getString("tutorial_menu_scoreboard").replaceAll("\\\\n ", " "));
	}
}

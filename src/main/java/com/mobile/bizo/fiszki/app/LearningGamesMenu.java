/*
 * Puts the tiles, four to a page, on transparent page rectangles inside a ScrollEntity. Arrow
 * buttons sit beside the row, a page indicator below it, and a separate button leads to the casual
 * games menu. A page change is reported as soon as scrolling toward it starts. It selects the
 * indicator dot, enables only that page's click areas, and shows only the arrows that have a page
 * to go to. Lock updates apply only the word thresholds, through updateWordsLock. The arrows go to
 * the head of the touch area list, and the other areas are appended in creation order.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PageIndicator;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.ScrollEntity;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

/**
 * The learning games: pages of up to four tiles that scroll sideways (by swipe or by the arrows),
 * a page indicator, and a button to the casual games. Tiles lock until enough words are learnt.
 */
public class LearningGamesMenu extends GamesMenu {
	private static final int GAMES_PER_PAGE = 4;
	private static final float TILES_Y = 125f;
	private static final Color BACKGROUND_COLOR = new Color(0.957f, 0.306f, 0.267f, 1f);

	private GameEntity[] games;
	private ScrollEntity scrollEntity;
	private PageIndicator pageIndicator;
	private ButtonSprite scrollLeft, scrollRight;

	public LearningGamesMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion backIcon, TextureRegion casualButton, TiledTextureRegion scrollLeftRegion, TiledTextureRegion scrollRightRegion,
			TiledTextureRegion scrollIndicatorRegion, float spacingX, GameEntity... games) {
		super(x, y, vbom, mainActivity, menuActivity, gameScene, backIcon);
		this.games = games;

		float tileStride = games[0].getWidth() + spacingX;
		// For example, tiles 150 wide with spacing 20 give a stride of 170 and a page 680 wide,
		// which starts at 400 - 340 = 60 to be centred.
		float pageWidth = GAMES_PER_PAGE * tileStride;
		// Registered before the tiles: a swipe scrolls, and a tap the scroll entity does not claim
		// goes on to the tile under it, which is why these tiles click without their own down.
		scrollEntity = new ScrollEntity(400 - pageWidth / 2, TILES_Y, pageWidth, games[0].getHeight(), vbom);
		scrollEntity.setScreenRatios(1f / mainActivity.getWidthRatio(), 1f / mainActivity.getHeightRatio());
		attachChild(scrollEntity);
		touchAreas.add(scrollEntity);

		Rectangle page = null;
		for (int i = 0; i < games.length; i++) {
			// A new page starts at every fourth tile. Six games give one page for tiles 0 to 3 and
			// one for tiles 4 and 5, so the last page may be partly empty.
			if (i % GAMES_PER_PAGE == 0) {
				page = new Rectangle(0, 0, pageWidth, games[0].getHeight(), vbom);
				page.setColor(Color.TRANSPARENT);
				scrollEntity.addPage(page);
			}
			// Half a spacing sits on each side of every tile, so the first tile starts at spacingX
			// / 2 and the fourth ends spacingX / 2 before the page's right edge.
			games[i].setPosition(spacingX / 2 + (i % GAMES_PER_PAGE) * tileStride, 0);
			page.attachChild(games[i]);
			touchAreas.add(games[i].getClickArea());
		}

		scrollLeft = new ButtonSprite(10, TILES_Y + games[0].getHeight() / 2 - scrollLeftRegion.getHeight() / 2, scrollLeftRegion, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				scrollEntity.moveToPreviousPage();
			}
		});
		scrollRight = new ButtonSprite(790 - scrollRightRegion.getWidth(), scrollLeft.getY(), scrollRightRegion, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				scrollEntity.moveToNextPage();
			}
		});
		attachChild(scrollLeft);
		attachChild(scrollRight);
		// Put at the head of the list, ahead of the scroll entity. scrollRight is added last, so
		// it ends up first.
		touchAreas.add(0, scrollLeft);
		touchAreas.add(0, scrollRight);

		// Placed 25 pixels under the tiles. The page count is read after all pages are added, so
		// this must stay after the loop.
		pageIndicator = new PageIndicator(400, TILES_Y + games[0].getHeight() + 25, scrollEntity.getPagesCount(), 10, scrollIndicatorRegion, vbom);
		attachChild(pageIndicator);
		scrollEntity.registerScrollEntityListener(new ScrollEntity.IOnScrollEntityListener() {
			@Override
			public void onMoveToPageStarted(int pageNumber) {
				// Acting when the move starts makes the arrows and click areas follow the target
				// page at once, not after the animation.
				onPageChanged(pageNumber);
			}

			@Override
			public void onMoveToPageFinished(int pageNumber) {
			}

			@Override
			public void onScrollingStarted() {
			}

			@Override
			public void onScrollingFinished() {
			}
		});
		// Sets the indicator, the enabled tiles and the arrows for the first page before any
		// scroll; this also hides the left arrow.
		onPageChanged(0);

		Sprite casual = new Sprite(400 - casualButton.getWidth() / 2, 400, casualButton, vbom);
		// Clicks go through a separate rectangle the size of the sprite. It is attached before the
		// sprite, so the picture draws over it.
		ClickableRectangle casualArea = new ClickableRectangle(casual.getX(), casual.getY(),
				casual.getWidth(), casual.getHeight(), vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				LearningGamesMenu.this.menuActivity.openCasualGamesMenu();
			}
		});
		attachChild(casualArea);
		attachChild(casual);
		touchAreas.add(casualArea);

		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	/** Only the tiles of the shown page take clicks, and an arrow shows only where a page is. */
	private void onPageChanged(int pageNumber) {
		pageIndicator.selectPage(pageNumber);
		for (int i = 0; i < games.length; i++) {
			// Integer division maps a tile to its page, so with four per page tile 5 is on page 1.
			games[i].getClickArea().setEnabled(i / GAMES_PER_PAGE == pageNumber);
		}
		scrollLeft.setVisible(pageNumber > 0);
		// With a single page, both arrows stay hidden.
		scrollRight.setVisible(pageNumber < scrollEntity.getPagesCount() - 1);
	}

	@Override
	public void updateLockedStatus(int wordsLearnt, int todayRepetitions, boolean unlocked) {
		for (GameEntity game : games) {
			updateWordsLock(game, wordsLearnt, unlocked);
		}
	}

	/**
	 * A game with a threshold stays locked, showing its progress, until that many words are
	 * learnt, unless the user's access unlocks all games.
	 */
	static void updateWordsLock(GameEntity game, int wordsLearnt, boolean unlocked) {
		// A threshold of 0 never locks, since no count is below it. For example, 30 words against
		// a threshold of 120 locks the tile and shows 0.25.
		boolean locked = !unlocked && wordsLearnt < game.getWordsLearntCountToUnlock();
		game.setLocked(locked);
		if (locked) {
			game.showProgress((float) wordsLearnt / game.getWordsLearntCountToUnlock());
		} else {
			game.hideProgress();
		}
	}

	@Override
	protected void createBackground(VertexBufferObjectManager vbom) {
		createRectangle(0, 0, PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_HEIGHT, BACKGROUND_COLOR, vbom);
	}

	@Override
	public void onReturn(IMenu closedMenu) {
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.GAMES;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		title.setText(mainActivity.getString("tutorial_menu_games"));
	}
}

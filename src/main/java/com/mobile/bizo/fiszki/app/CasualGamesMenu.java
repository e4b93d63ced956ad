/*
 * Lays the given tiles in one centred row and registers their click areas. On each lock update it
 * applies the word thresholds shared with LearningGamesMenu and a second block on today's
 * repetitions. A word-locked tile keeps showing its word progress; otherwise a blocked tile shows
 * repetition progress.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;

import org.andengine.entity.scene.Scene;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

/**
 * The casual games in one row. Besides their word thresholds, they are blocked until the day's
 * repetitions reach MainActivity.CASUAL_GAME_BLOCK_LIMIT.
 */
public class CasualGamesMenu extends GamesMenu {
	private static final float TILES_Y = 150f;
	private static final Color BACKGROUND_COLOR = new Color(0.757f, 0.180f, 0.510f, 1f);

	private GameEntity[] games;

	public CasualGamesMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion backIcon, float spacingX, GameEntity... games) {
		super(x, y, vbom, mainActivity, menuActivity, gameScene, backIcon);
		this.games = games;

		// Every tile is taken to be as wide as the first, and at least one tile is needed. Tiles
		// 150 wide with spacing 20 would give 3 * 170 - 20 = 490 for three tiles, so the row
		// starts at 400 - 245 = 155.
		float rowWidth = games.length * (games[0].getWidth() + spacingX) - spacingX;
		for (int i = 0; i < games.length; i++) {
			games[i].setPosition(400 - rowWidth / 2 + i * (games[0].getWidth() + spacingX), TILES_Y);
			attachChild(games[i]);
			touchAreas.add(games[i].getClickArea());
		}

		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	@Override
	public void updateLockedStatus(int wordsLearnt, int todayRepetitions, boolean unlocked) {
		// Blocked while today's repetitions are below the limit; reaching the limit lifts the
		// block.
		boolean blocked = todayRepetitions < MainActivity.CASUAL_GAME_BLOCK_LIMIT;
		for (GameEntity game : games) {
			LearningGamesMenu.updateWordsLock(game, wordsLearnt, unlocked);
			game.setBlockedOnRepetitions(blocked);
			// updateWordsLock has just set the progress, so repetition progress replaces it only
			// on a word-unlocked tile. For example, 5 repetitions against a limit of 10 shows 0.5.
			// Once the block lifts, the hideProgress done in updateWordsLock leaves no bar.
			if (blocked && !game.isLocked()) {
				game.showProgress((float) todayRepetitions / MainActivity.CASUAL_GAME_BLOCK_LIMIT);
			}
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
		return MenuActivity.MenuTag.CASUAL_GAMES;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		title.setText(mainActivity.getString("tutorial_menu_games"));
	}
}

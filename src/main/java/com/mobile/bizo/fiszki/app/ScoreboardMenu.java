/*
 * Draws a source header, a game combobox with a two-column drop-down, a scrolling list of rows and
 * an invite button, and fills the rows from a SocialScoreboardDataObtainer. Opening the menu on
 * the update thread either shows the social login dialog, when no source is set yet, or calls
 * loadScores. loadScores asks the ScoreboardManager first for the user and then for the friends,
 * and hands each outcome to showRows. showRows moves it onto the update thread, where updateRows
 * rebuilds the visible rows for the game picked in the drop-down. Picking a game only re-runs
 * updateRows on the names already loaded and does not ask the source again.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.GameActivity.GameTag;
import com.mobile.bizo.fiszki.HighscoresManager;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ScrollableList;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer.SocialResult;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * Scores of the current user and their friends from the scoreboard source chosen in the social
 * login dialog (guest, Facebook or Google+), for all games together or one game picked in the
 * combobox. Only this device's own scores are known, so friends are listed without a score.
 */
public class ScoreboardMenu extends AbstractBackgroundMenu implements IMenu {
	/**
	 * This order sets both the drop-down layout and the lookup in setDropDownShown: entry i goes
	 * to column i / rowsCount and row i % rowsCount, so ALL sits at the top left.
	 */
	private static final GameTag[] GAMES = { GameTag.ALL, GameTag.QUIZ, GameTag.INVADERS, GameTag.SNAKE, GameTag.BALLOONS, GameTag.PAIRS,
			GameTag.MARMOTS, GameTag.BOMBER, GameTag.BLOCKS, GameTag.BUGS, GameTag.HELICOPTER, GameTag.MEMORY };
	private static final float COMBOBOX_Y = 85f;
	private static final float LIST_Y = 145f;
	private static final float ROW_WIDTH = 500f;
	private static final float ROW_HEIGHT = 56f;

	private SocialScoreboardDataObtainer obtainer;
	/**
	 * Starts as ALL and is kept between openings, since onOpen does not reset it.
	 */
	private GameTag game = GameTag.ALL;
	/**
	 * Null while the user is not known, and then updateRows adds no own row.
	 */
	private String userName;
	/**
	 * Replaced as a whole by showRows, never appended to.
	 */
	private List<String> friends = new ArrayList<String>();

	private AligningLimitedText title;
	private TiledSprite combobox;
	private AligningLimitedText comboboxText;
	private List<ClickableRectangle> items = new ArrayList<ClickableRectangle>();
	private Rectangle dropDown;
	private Sprite itemSelection;
	private ScrollableList list;
	/**
	 * Rows are only ever added; updateRows hides the ones it does not need.
	 */
	private List<Row> rows = new ArrayList<Row>();
	private Sprite loading;
	private ButtonSprite invite;
	private TextureRegion defaultPhoto;
	private VertexBufferObjectManager vbom;

	/** One entry: the default photo, the name and the score ("-" where unknown). */
	private class Row extends Rectangle implements ScrollableList.ScrollableListElement {
		private final AligningLimitedText name;
		private final AligningLimitedText score;
		private boolean hidden;

		Row() {
			super(0, 0, ROW_WIDTH, ROW_HEIGHT, vbom);
			setColor(Color.TRANSPARENT);
			attachChild(new Sprite(4, (ROW_HEIGHT - defaultPhoto.getHeight()) / 2, defaultPhoto, vbom));
			name = new AligningLimitedText(70, ROW_HEIGHT / 2, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
			name.setMaxSize(300, 0.6f * ROW_HEIGHT);
			attachChild(name);
			score = new AligningLimitedText(ROW_WIDTH - 10, ROW_HEIGHT / 2, mainActivity.getFont(), 2.0f, "", 20, HorizontalAlign.RIGHT, VerticalAlign.CENTER, vbom);
			score.setMaxSize(120, 0.6f * ROW_HEIGHT);
			attachChild(score);
		}

		@Override
		public boolean onAreaTouched(TouchEvent event, float touchX, float touchY) {
			return true;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
		}

		@Override
		public boolean isHidden() {
			return hidden;
		}

		@Override
		public void setHidden(boolean hidden) {
			this.hidden = hidden;
			setVisible(!hidden);
		}
	}

	public ScoreboardMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion back, TextureRegion icon, TiledTextureRegion comboboxRegion, TextureRegion comboboxItemSelection, TextureRegion defaultPhoto,
			TextureRegion loadingRegion, TextureRegion inviteRegion) {
		super(x, y, vbom, mainActivity, menuActivity, gameScene, back);
		this.vbom = vbom;
		this.defaultPhoto = defaultPhoto;

		// The icon and title choose the scoreboard source again.
		ClickableRectangle sourceArea = new ClickableRectangle(85, 8, 460, 60, vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				showLoginDialog();
			}
		});
		attachChild(sourceArea);
		attachChild(new Sprite(85, 8, icon, vbom));
		title = new AligningLimitedText(160, 40, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
		title.setMaxSize(380, 40);
		attachChild(title);

		// The drop-down items come first among the touch areas, so while shown they take the taps
		// over the list below them; hidden, they are disabled and pass the taps on.
		float itemWidth = comboboxItemSelection.getWidth(), itemHeight = comboboxItemSelection.getHeight();
		// Half the games rounded up: 12 entries give 6 rows of two columns, and 13 would give 7
		// with the second column one short.
		int rowsCount = (GAMES.length + 1) / 2;
		// Starting at 400 minus one item width puts the two columns side by side, centred on x 400
		// just below the combobox.
		dropDown = new Rectangle(400 - itemWidth, COMBOBOX_Y + comboboxRegion.getHeight(), 2 * itemWidth, rowsCount * itemHeight, vbom);
		dropDown.setColor(0.1f, 0.3f, 0.6f, 1f);
		itemSelection = new Sprite(0, 0, comboboxItemSelection, vbom);
		dropDown.attachChild(itemSelection);
		for (int i = 0; i < GAMES.length; i++) {
			final GameTag itemGame = GAMES[i];
			ClickableRectangle item = new ClickableRectangle((i / rowsCount) * itemWidth, (i % rowsCount) * itemHeight, itemWidth, itemHeight, vbom,
					new ClickableRectangle.OnClickListener() {
				@Override
				public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
					game = itemGame;
					setDropDownShown(false);
					updateRows();
				}
			});
			AligningLimitedText text = new AligningLimitedText(itemWidth / 2, itemHeight / 2, mainActivity.getFont(), 2.0f, itemGame.getGoogleAnalyticsLabel(),
					20, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
			text.setMaxSize(0.9f * itemWidth, 0.7f * itemHeight);
			item.attachChild(text);
			dropDown.attachChild(item);
			items.add(item);
			// Inserting at index 0 also reverses the items' order among themselves, which does not
			// matter because they never overlap.
			touchAreas.add(0, item);
		}

		combobox = new TiledSprite(400 - comboboxRegion.getWidth() / 2, COMBOBOX_Y, comboboxRegion, vbom);
		comboboxText = new AligningLimitedText(combobox.getWidth() / 2, combobox.getHeight() / 2, mainActivity.getFont(), 2.0f, "", 20,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		comboboxText.setMaxSize(0.8f * combobox.getWidth(), 0.6f * combobox.getHeight());
		combobox.attachChild(comboboxText);
		// A separate rectangle over the combobox takes the tap; the tiled sprite itself is not a
		// touch area.
		ClickableRectangle comboboxArea = new ClickableRectangle(combobox.getX(), combobox.getY(), combobox.getWidth(), combobox.getHeight(), vbom,
				new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				// Toggles from the current visibility, so a second tap on the combobox closes the
				// drop-down without changing the game.
				setDropDownShown(!dropDown.isVisible());
			}
		});
		attachChild(comboboxArea);
		attachChild(combobox);
		touchAreas.add(comboboxArea);
		touchAreas.add(sourceArea);

		list = new ScrollableList(400 - ROW_WIDTH / 2, LIST_Y, ROW_WIDTH, 250, vbom, 1f / mainActivity.getWidthRatio(), 1f / mainActivity.getHeightRatio(), null);
		attachChild(list);
		touchAreas.add(list);
		loading = new Sprite(400 - loadingRegion.getWidth() / 2, LIST_Y + 20, loadingRegion, vbom);
		loading.setVisible(false);
		attachChild(loading);

		invite = new ButtonSprite(400 - inviteRegion.getWidth() / 2, 410, inviteRegion, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				// The source is read into a local at tap time, so the runnable uses that source
				// even if the field changes before it runs.
				final SocialScoreboardDataObtainer current = obtainer;
				ScoreboardMenu.this.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						current.inviteFriendsIfPossible();
					}
				});
			}
		});
		invite.setVisible(false);
		attachChild(invite);
		touchAreas.add(invite);

		// Attached last so the drop-down is drawn over the list, the loading sprite and the invite
		// button.
		attachChild(dropDown);
		// Starts hidden with its items disabled; until then, newly made items would take taps.
		setDropDownShown(false);
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	/** Given by MainActivity once the user has picked a source in the social login dialog. */
	public void setScoreboardDataObtainer(SocialScoreboardDataObtainer obtainer) {
		this.obtainer = obtainer;
	}

	private void showLoginDialog() {
		mainActivity.showSocialLoginDialog(new SocialScoreboardDataObtainer.LoginCallback() {
			@Override
			public void onResult(SocialResult result) {
				if (result != SocialResult.SUCCESS) {
					// A failed or cancelled login clears the source, so loadScores shows an empty
					// list with the loading sprite and the invite button hidden.
					obtainer = null;
				}
				loadScores();
			}
		});
	}

	/** Asks the source (through the ScoreboardManager's cache) for the user and their friends. */
	private void loadScores() {
		// Captured once so the user call, the friends call and the id conversion all use the same
		// source, even if the field is replaced meanwhile.
		final SocialScoreboardDataObtainer current = obtainer;
		// Clears the rows at once and shows the loading sprite only when there is a source to wait
		// for.
		showRows(null, new ArrayList<String>(), current != null);
		if (current == null) {
			return;
		}
		mainActivity.getScoreboardManager().getCurrentUserInfo(current, new SocialScoreboardDataObtainer.UserInfoCallback() {
			@Override
			public void onResult(String id, final String name, SocialResult result) {
				if (result != SocialResult.SUCCESS) {
					// Without the user, no friends are asked for: the list stays empty and the
					// loading sprite is hidden.
					showRows(null, new ArrayList<String>(), false);
					return;
				}
				mainActivity.getScoreboardManager().getFriends(current, new SocialScoreboardDataObtainer.FriendsCallback() {
					@Override
					public void onResult(List<String> ids, SocialResult result) {
						List<String> names = new ArrayList<String>();
						// If the friends call fails, names stays empty and only the user's own row
						// is shown.
						if (result == SocialResult.SUCCESS) {
							for (String friendId : ids) {
								// Each friend is shown by the id with the source's prefix removed,
								// not by a looked-up display name.
								names.add(current.getNonprefixedUserId(friendId));
							}
						}
						showRows(name, names, false);
					}
				});
			}
		});
	}

	/** The answers may come on any thread; the rows change on the update thread. */
	private void showRows(final String name, final List<String> friendNames, final boolean loadingShown) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Both fields are replaced together with the loading sprite's state and the row
				// update, in one runnable.
				userName = name;
				friends = friendNames;
				loading.setVisible(loadingShown);
				updateRows();
			}
		});
	}

	/** The user's own row (while known) comes first, then one row per friend. */
	private void updateRows() {
		comboboxText.setText(game.getGoogleAnalyticsLabel());
		invite.setVisible(obtainer != null);
		List<String[]> entries = new ArrayList<String[]>();
		if (userName != null) {
			// The only real score: this device's highest for the picked game, as read by
			// HighscoresManager.
			entries.add(new String[] { userName, String.valueOf(HighscoresManager.getHighestScore(mainActivity, game)) });
		}
		for (String friend : friends) {
			entries.add(new String[] { friend, "-" });
		}
		// Example: with 3 rows and entries for the user and 4 friends, two Rows are created and
		// all 5 are filled; with 2 entries, row index 2 is hidden instead.
		while (rows.size() < entries.size()) {
			Row row = new Row();
			rows.add(row);
			list.addElement(row);
		}
		for (int i = 0; i < rows.size(); i++) {
			// Hidden rows keep their old text but are not drawn.
			rows.get(i).setHidden(i >= entries.size());
			if (i < entries.size()) {
				rows.get(i).name.setText(entries.get(i)[0]);
				rows.get(i).score.setText(entries.get(i)[1]);
			}
		}
		list.notifyElementsStateChanged();
	}

	private void setDropDownShown(boolean shown) {
		dropDown.setVisible(shown);
		// Tile 1 shows the combobox as open and tile 0 as closed.
		combobox.setCurrentTileIndex(shown ? 1 : 0);
		for (int i = 0; i < items.size(); i++) {
			// While the drop-down is hidden its items are disabled, so taps reach the list below.
			items.get(i).setEnabled(shown);
			if (GAMES[i] == game) {
				// The highlight is a child of the drop-down, so it takes the item's local position
				// and sits behind the current game's item.
				itemSelection.setPosition(items.get(i).getX(), items.get(i).getY());
			}
		}
	}

	@Override
	public void onOpen(boolean immediate) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Closes a drop-down left open from the last visit before the menu is shown again.
				setDropDownShown(false);
				gameScene.attachChild(ScoreboardMenu.this);
				menuActivity.menuOpened(ScoreboardMenu.this);
				// The first opening without a source asks for one; later openings reload the user
				// and friends from the source already chosen.
				if (obtainer == null) {
					showLoginDialog();
				} else {
					loadScores();
				}
			}
		});
	}

	@Override
	public void onClose(boolean immediate) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				detachSelf();
				menuActivity.menuClosed();
			}
		});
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
		return MenuActivity.MenuTag.SCOREBOARD;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		title.setText(mainActivity.getString("tutorial_menu_scoreboard").replaceAll("\\\\n ", " "));
		// The game names come from getGoogleAnalyticsLabel rather than from the language strings,
		// so they read the same in every language.
		comboboxText.setText(game.getGoogleAnalyticsLabel());
	}
}

/*
 * Builds one checkbox per level across the top and one SubjectItem per subject in a scrolling
 * list, seeding the two selected-id sets from the Level and Subject objects. A tap on a checkbox
 * or row goes through changeSelection, which updates the in-memory set and the database row
 * together, and then reloads the levels or subjects from the database into MainActivity's maps.
 * onSelectionChanged marks the words for update and updateItems redraws every checkbox and row
 * from the sets. updateItems also runs on opening and on a language change, so counts and names
 * are read again each time.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.Checkbox;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ScrollableList;
import com.mobile.bizo.fiszki.data.DBSelect;
import com.mobile.bizo.fiszki.data.Level;
import com.mobile.bizo.fiszki.data.Subject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Word sets: the difficulty levels (checkboxes) and the subjects (a list with a tick each) whose
 * words are learnt. The selection is kept in the database and read by MainActivity.getWordsToLearn.
 */
public class SetsMenu extends AbstractBackgroundMenu implements IMenu {
	private static final float LIST_X = 120f;
	private static final float LEVELS_Y = 85f;
	private static final float LIST_Y = 140f;

	/**
	 * The menu's own copy of which levels are selected; every SubjectItem count sums over exactly
	 * these ids.
	 */
	private Set<Integer> selectedLevelIds = new HashSet<Integer>();
	private Set<Integer> selectedSubjectIds = new HashSet<Integer>();
	/**
	 * Keyed by level id in the order the levels were added, which is the left-to-right order on
	 * screen.
	 */
	private Map<Integer, Checkbox> levelCheckboxes = new LinkedHashMap<Integer, Checkbox>();
	private Map<Integer, AligningLimitedText> levelTexts = new LinkedHashMap<Integer, AligningLimitedText>();
	private Map<Integer, SubjectItem> subjectItems = new LinkedHashMap<Integer, SubjectItem>();
	private AligningLimitedText title;
	private ButtonSprite buyButton;

	/** One subject row: its name, learnt / all words of the selected levels, and a tick. */
	private class SubjectItem extends Rectangle implements ScrollableList.ScrollableListElement {
		private final Subject subject;
		private final TiledSprite background;
		private final TiledSprite tick;
		private final AligningLimitedText name;
		private final AligningLimitedText count;
		private boolean hidden;

		SubjectItem(Subject subject, TiledTextureRegion backgroundRegion, TiledTextureRegion tickRegion, VertexBufferObjectManager vbom) {
			super(0, 0, backgroundRegion.getWidth(), backgroundRegion.getHeight(), vbom);
			setColor(Color.TRANSPARENT);
			this.subject = subject;
			background = new TiledSprite(0, 0, backgroundRegion, vbom);
			attachChild(background);
			name = new AligningLimitedText(15, getHeight() / 2, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
			name.setMaxSize(0.6f * getWidth(), 0.6f * getHeight());
			attachChild(name);
			tick = new TiledSprite(getWidth() - tickRegion.getWidth() - 10, (getHeight() - tickRegion.getHeight()) / 2, tickRegion, vbom);
			attachChild(tick);
			count = new AligningLimitedText(tick.getX() - 15, getHeight() / 2, mainActivity.getFont(), 2.0f, "", 20, HorizontalAlign.RIGHT, VerticalAlign.CENTER, vbom);
			count.setMaxSize(0.25f * getWidth(), 0.5f * getHeight());
			attachChild(count);
		}

		void update() {
			int words = 0, learnt = 0;
			// Example: with levels 1 and 2 selected and a subject holding 30 and 20 words, 5 and 0
			// of them learnt, the row reads "5 / 50"; with no level selected it reads "0 / 0".
			for (int levelID : selectedLevelIds) {
				words += subject.getWordsCount(levelID);
				learnt += subject.getLearntWordsCount(levelID);
			}
			boolean selected = selectedSubjectIds.contains(subject.getSubjectID());
			// Tile 2 marks a subject with no words in the selected levels.
			background.setCurrentTileIndex(words == 0 ? 2 : (selected ? 1 : 0));
			tick.setCurrentTileIndex(selected ? 1 : 0);
			name.setText(subject.getLocalizedName(mainActivity.getCurrentLanguage()));
			count.setText(learnt + " / " + words);
		}

		@Override
		public boolean onAreaTouched(TouchEvent event, float touchX, float touchY) {
			// The selection flips only on the up event; the down and move events are still
			// reported as handled.
			if (event.isActionUp()) {
				onSubjectSelectionChanged(subject.getSubjectID(), !selectedSubjectIds.contains(subject.getSubjectID()));
			}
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

	public SetsMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion back, TextureRegion icon, TextureRegion listBackground, TiledTextureRegion difficultyCheckbox,
			TextureRegion difficultySeparator, TiledTextureRegion subjectBackground, TiledTextureRegion tick, TextureRegion buyPro,
			TextureRegion buyProPressed) {
		super(x, y, vbom, mainActivity, menuActivity, gameScene, back);

		attachChild(new Sprite(85, 8, icon, vbom));
		title = new AligningLimitedText(160, 40, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
		title.setMaxSize(400, 40);
		attachChild(title);

		buyButton = new ButtonSprite(790 - buyPro.getWidth(), 8, buyPro, buyProPressed, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite button, float touchX, float touchY) {
				SetsMenu.this.mainActivity.purchaseUnlockingItem();
			}
		});
		attachChild(buyButton);
		touchAreas.add(buyButton);

		// The levels share the list's width, with a separator between two of them.
		float levelWidth = listBackground.getWidth() / mainActivity.getLevels().size();
		float levelX = LIST_X;
		for (final Level level : mainActivity.getLevels().values()) {
			// Only the first level starts at LIST_X, so it alone gets no separator on its left.
			if (levelX > LIST_X) {
				attachChild(new Sprite(levelX - difficultySeparator.getWidth() / 2, LEVELS_Y, difficultySeparator, vbom));
			}
			Checkbox checkbox = new Checkbox(levelX + 5, LEVELS_Y, difficultyCheckbox, vbom, new ClickableRectangle.OnClickListener() {
				@Override
				public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
					// Passes the checkbox's checked state as read when the click arrives and
					// leaves the other levels unchanged.
					onLevelSelectionChanged(level.getLevelID(), ((Checkbox) clicked).isChecked(), false);
				}
			});
			attachChild(checkbox);
			touchAreas.add(checkbox);
			levelCheckboxes.put(level.getLevelID(), checkbox);
			AligningLimitedText text = new AligningLimitedText(checkbox.getX() + checkbox.getWidth() + 8, LEVELS_Y + checkbox.getHeight() / 2,
					mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
			// The label starts 8 past the checkbox and gets the rest of the level's slot less 20,
			// with the checkbox's height.
			text.setMaxSize(levelWidth - checkbox.getWidth() - 20, checkbox.getHeight());
			attachChild(text);
			levelTexts.put(level.getLevelID(), text);
			// Initial selection comes from the loaded Level objects; after that the set and the
			// database are kept in step by changeSelection.
			if (level.isSelected()) {
				selectedLevelIds.add(level.getLevelID());
			}
			levelX += levelWidth;
		}

		Sprite listSprite = new Sprite(LIST_X, LIST_Y, listBackground, vbom);
		attachChild(listSprite);
		// The list is as wide as one subject row, centred on the list background, and inset by 10
		// at the top and bottom.
		ScrollableList list = new ScrollableList(LIST_X + (listBackground.getWidth() - subjectBackground.getWidth()) / 2, LIST_Y + 10,
				subjectBackground.getWidth(), listBackground.getHeight() - 20, vbom, 1f / mainActivity.getWidthRatio(), 1f / mainActivity.getHeightRatio(), null);
		attachChild(list);
		touchAreas.add(list);
		for (Subject subject : mainActivity.getSubjects().values()) {
			SubjectItem item = new SubjectItem(subject, subjectBackground, tick, vbom);
			list.addElement(item);
			subjectItems.put(subject.getSubjectID(), item);
			if (subject.isSelected()) {
				selectedSubjectIds.add(subject.getSubjectID());
			}
		}

		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	/**
	 * Returns the live set itself, so callers see later changes and their own changes reach this
	 * menu.
	 */
	public Set<Integer> getSelectedLevelIds() {
		return selectedLevelIds;
	}

	public Set<Integer> getSelectedSubjectIds() {
		return selectedSubjectIds;
	}

	/**
	 * Selects or deselects a level and stores it. With deselectOthers, as the first-run level
	 * choice does, the chosen level is the only one left selected.
	 */
	public void onLevelSelectionChanged(int levelID, boolean selected, boolean deselectOthers) {
		for (int id : levelCheckboxes.keySet()) {
			if (id == levelID || deselectOthers) {
				// Example: levels 1, 2 and 3 with {1, 3} selected and a call of (2, true, true)
				// leave only 2 selected, stored in the database, with the checkboxes matching.
				boolean nowSelected = id == levelID && selected;
				changeSelection(selectedLevelIds, "levels", id, nowSelected);
				levelCheckboxes.get(id).setChecked(nowSelected);
			}
		}
		// The stored levels are copied over MainActivity's map under the same ids, so the Level
		// objects read back their new selection.
		mainActivity.getLevels().putAll(mainActivity.getDBHelper().getDBSelect().getLevels());
		onSelectionChanged();
	}

	private void onSubjectSelectionChanged(int subjectID, boolean selected) {
		changeSelection(selectedSubjectIds, "subjects", subjectID, selected);
		// Each stored subject is copied into the existing Subject object rather than replacing it,
		// because the SubjectItems keep references to those objects.
		Map<Integer, Subject> stored = mainActivity.getDBHelper().getDBSelect().getSubjects();
		for (Subject subject : mainActivity.getSubjects().values()) {
			subject.set(stored.get(subject.getSubjectID()));
		}
		onSelectionChanged();
	}

	private void changeSelection(Set<Integer> selection, String table, int id, boolean selected) {
		if (selected) {
			selection.add(id);
		} else {
			selection.remove(id);
		}
		// The table name and id pick the database row, so the set and the stored selection change
		// in the same call.
		mainActivity.getDBHelper().getDBSelect().setSelected(table, id, selected);
	}

	/** The day's words are taken again from the new selection. */
	private void onSelectionChanged() {
		mainActivity.setUpdateWords(true);
		updateItems();
	}

	private void updateItems() {
		// Brings every checkbox back in line with the set, including ones changed by
		// deselectOthers.
		for (Map.Entry<Integer, Checkbox> entry : levelCheckboxes.entrySet()) {
			entry.getValue().setChecked(selectedLevelIds.contains(entry.getKey()));
		}
		for (SubjectItem item : subjectItems.values()) {
			item.update();
		}
	}

	public void updateBuyButtonVisibility(boolean visible) {
		buyButton.setVisible(visible);
	}

	@Override
	public void onOpen(boolean immediate) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Rebuilds the counts before the menu is attached, so a reopened menu shows the
				// learnt totals as they are now.
				updateItems();
				gameScene.attachChild(SetsMenu.this);
				menuActivity.menuOpened(SetsMenu.this);
			}
		});
	}

	@Override
	public void onClose(boolean immediate) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Removal from the scene runs on the update thread, like the attach in onOpen.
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
		return MenuActivity.MenuTag.SETS;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		title.setText(mainActivity.getString("tutorial_menu_sets"));
		for (Level level : mainActivity.getLevels().values()) {
			levelTexts.get(level.getLevelID()).setText(level.getLocalizedName(mainActivity.getCurrentLanguage()));
		}
		// Re-runs the rows so the subject names are read again in the new language.
		updateItems();
	}
}

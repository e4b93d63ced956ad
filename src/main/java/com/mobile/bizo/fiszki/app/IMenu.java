/*
 * The contract between MenuActivity and each menu screen. The activity opens, closes and returns
 * to menus, reads each menu's touch areas, and identifies each menu by its tag.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.Localizable;

import java.util.List;

import org.andengine.entity.scene.ITouchArea;

/**
 * One screen of the menu stack kept by MenuActivity. A menu tells the activity when it has
 * finished opening (menuOpened) or closing (menuClosed), so the right touch areas are registered.
 */
public interface IMenu extends Localizable {
	public void onOpen(boolean immediate);

	public void onClose(boolean immediate);

	/** This menu is on top again after closedMenu was popped. */
	public void onReturn(IMenu closedMenu);

	public List<ITouchArea> getMenuTouchAreas();

	public MenuActivity.MenuTag getMenuTag();
}

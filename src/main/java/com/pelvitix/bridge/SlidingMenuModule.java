/*
 * Connects a SlidingMenu view to script: registerMethods adds the shared view properties and
 * leftVisible to MENU_COMMANDS. dispatch reads or toggles the menu's open state and passes every
 * other id to ViewElement.
 */
package com.pelvitix.bridge;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.SlidingMenu;

/**
 * 边栏菜单
 * 
 */
public final class SlidingMenuModule extends ViewElement {
	static final ScriptObject MENU_COMMANDS = new ScriptObject(PROTOTYPE);

	/**
	 * Must run before script calls leftVisible, since MENU_COMMANDS starts empty.
	 */
	public static void registerMethods() {
		ScriptObject commands = MENU_COMMANDS;
		declareProperties(commands);
		commands.defineMethod("leftVisible",new EventTarget(1000, -1));
	}

	@Override
	public final void dispatch(int uniqueId, JsonArray params,int paramBeg, int paramLen) {
		switch (uniqueId) {
		case 1000: {
			// The cast relies on the view passed to the constructor being a SlidingMenu.
			SlidingMenu menu = (SlidingMenu) view;
			params.set(paramBeg, menu.isMenuOpen());
			break;
		}
		case 1001: {
			SlidingMenu menu = (SlidingMenu) view;
			// The boolean at paramBeg is passed to toggleMenu.
			menu.toggleMenu(params.getBoolean(paramBeg));
			break;
		}
		default:
			super.dispatch(uniqueId, params, paramBeg, paramLen);
		}
	}

	public SlidingMenuModule(ScriptObject parent, SlidingMenu view) {
		super(MENU_COMMANDS, parent, view);
	}
}

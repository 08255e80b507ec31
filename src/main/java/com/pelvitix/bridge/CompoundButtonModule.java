/*
 * Exposes a CompoundButton's checked state to script as the "checked" property. Selector 2000
 * reads it and selector 2001 sets it, and all other selectors go to TextElement.
 */
package com.pelvitix.bridge;

import android.widget.CompoundButton;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class CompoundButtonModule extends TextElement
{
	static final ScriptObject methodTable = (new ScriptObject(PROTOTYPE));

	public CompoundButtonModule(ScriptObject owner, CompoundButton button)
	{
		super(methodTable, owner, button);
	}

	public static void registerMethods()
	{
		// Only the ViewElement members are added here, followed by "checked".
		ViewElement.declareProperties(methodTable);

		//事件名、参数个数(-1表示作为读属性)
		methodTable
		.defineMethod("checked", new EventTarget(2000, -1));	//Boolean
	}

	@Override
	public final void dispatch(int sel, JsonArray array, int boxStart, int count)
	{
		switch(sel)
		{
			case 2000: 
				{
					array.set(boxStart, ((CompoundButton)view).isChecked());
					return; 
				}
			case 2001: 
				{
					((CompoundButton)view).setChecked(array.getBoolean(boxStart));
					return; 
				}
			default: super.dispatch(sel, array, boxStart, count);
		}
	}
}

/*
 * Binds a ScribbleImageView drawing canvas to script code. registerMethods fills the shared
 * methodTable with names mapped to selector ids and argument counts, and dispatch switches on the
 * selector to act on the view held by the ViewElement base. Readable properties write their value
 * into the call array at boxStart, setter selectors read their value from boxStart, and methods
 * take their arguments from boxStart+2 onward. Selectors not handled here fall through to
 * ViewElement.dispatch.
 */
package com.pelvitix.bridge;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelvitix.PluginManager;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.ScribbleImageView;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

public final class CanvasModule extends ViewElement
{
	/**
	 * Shared by every canvas instance; it holds no canvas members until registerMethods runs, so
	 * that must happen before script code looks any of them up.
	 */
	static final ScriptObject methodTable = (new ScriptObject(PROTOTYPE));

	public CanvasModule(ScriptObject owner, ScribbleImageView canvas)
	{
		super(methodTable, owner, canvas);
	}
	
	public static void registerMethods()
	{
		// Adds the base view members declared by ViewElement before the canvas-specific ones
		// below.
		declareProperties(methodTable);

		//事件名、参数个数(-1表示作为读属性)
		methodTable
		.defineMethod("img", new EventTarget(1000, -1))										//读属性
		.defineMethod("clear", new EventTarget(1002, 0))
		.defineMethod("refresh", new EventTarget(1011, 0))
		.defineMethod("isDrawed", new EventTarget(1003, -1))								//读属性 
		.defineMethod("drawEnable", new EventTarget(1005, -1))								//读属性
		.defineMethod("scaleable", new EventTarget(1007, -1))								//读属性
		.defineMethod("foreColor", new EventTarget(1009, -1))								//读属性
		.defineMethod("saveToFile", new EventTarget(1012, 1))								//(filePath)
		.defineMethod("setCanvasSize", new EventTarget(1013, 2));							//(Width,Height)
	}
	
	@Override
	public final void dispatch(int sel, JsonArray array, int boxStart, int count)
	{
		switch(sel)
		{
			case 1000: 
				{
					// The canvas contents are returned as a Drawable, so a script can pass them to
					// anything that takes an image, including selector 1001 below.
					array.set(boxStart, ((ScribbleImageView)view).toDrawable());
					break;
				}
			case 1001:
				{
					// A Drawable is used as is. For a string such as "@IMG:pics/a.png", the
					// lowercased copy matches "@img:" and substring(5) of the original gives
					// "pics/a.png". Any other value, including an unprefixed string, clears the
					// source with null.
					Object param = array.getObject(boxStart);
					if(param instanceof Drawable)
						 ((ScribbleImageView)view).setSourceDrawable((Drawable)param);
					else if(param instanceof String)
					{
						// Only the prefix is matched case-insensitively; the path after it
						// keeps its case.
						String image = ((String)param).toLowerCase();
						if(image.startsWith("@img:"))
						{
							String path = ((String)param).substring(5);
							((ScribbleImageView)view).setSourceDrawable(
								PluginManager.loadImage(path));
						}
						else if(image.startsWith("@file:"))
						{
							// substring(6) skips the six characters of "@file:", leaving the file
							// path to load.
							String filePath = ((String)param).substring(6);
							BitmapDrawable drawable = PluginManager.loadImageFile(filePath);
							((ScribbleImageView)view).setSourceDrawable(drawable);
						}
						else ((ScribbleImageView)view).setSourceDrawable(null);
					}
					else ((ScribbleImageView)view).setSourceDrawable(null);
					break;
				}
			case 1002: 
				{
					((ScribbleImageView)view).clear();
					return;
				}
			case 1003: 
				{
					array.set(boxStart, ((ScribbleImageView)view).isDrawn());
					return;
				}
			case 1004:
				{
					return;
				}
			case 1005:
				{
					array.set(boxStart, ((ScribbleImageView)view).isScribbleMode());
					return;
				}
			case 1006: 
				{
					((ScribbleImageView)view).setScribbleMode(array.getBoolean(boxStart)); 
					return;
				}
			case 1007:
				{
					array.set(boxStart, ((ScribbleImageView)view).isFitMode()); 
					return;
				}
			case 1008: 
				{
					((ScribbleImageView)view).setFitMode(array.getBoolean(boxStart)); 
					return;
				}
			case 1009:
				{
					return;
				}
			case 1010:
				{
					// A "@css:" value is first resolved to another string, which must then begin
					// with "@color:"; the seven characters of that prefix are cut off before
					// parsing.
					String arg = array.getString(boxStart);
					try
					{
						if(arg.startsWith("@css:"))
							arg = AmoUtils.resolveCssStyle(arg);
						if (arg.startsWith("@color:"))
						{
							int colorValue = AmoUtils.parseColor(arg.substring(7));
							// A parsed value of 0 leaves the stroke color unchanged.
							if(colorValue != 0) 
								((ScribbleImageView)view).setStrokeColor(colorValue);
						}
						else
						{
							AmoLog.error("aMo", "foreColor数据格式不正确:" + arg);
						}
				    }
				    catch(NumberFormatException ex0)
				    {
					    // Parse failures reach the caller as IllegalArgumentException, while a
					    // string without the "@color:" prefix is only logged.
					    throw new IllegalArgumentException("foreColor argument Number Format err ");
				    }
					return;
				}
			case 1011:
				{
					((ScribbleImageView)view).refresh();
					return;
				}
			case 1012:
				{
					// The path is the first method argument, at boxStart+2; the save result is
					// written to boxStart as the return value.
					array.set(boxStart, ((ScribbleImageView)view).saveToFile(array.getString(boxStart+2)));
					return;
				}
			case 1013:
				{
					((ScribbleImageView)view).setCanvasSize(array.getInt(boxStart+2),array.getInt(boxStart+3));
					return;
				}
			default: super.dispatch(sel, array, boxStart, count);
		}
	}
}

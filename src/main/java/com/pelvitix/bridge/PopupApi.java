/*
 * Lets scripts resize, move, show and hide a PopupWindow supplied by setPopup. setPopup has to run
 * before any script call reaches the handled cases, since each of them uses the popup field. show
 * reuses the gravity and offsets it stores.
 */
package com.pelvitix.bridge;

import android.widget.PopupWindow;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class PopupApi extends ScriptObject{
	/**
	 * Width and height are declared with -1 and read as properties. dispatch treats the id one
	 * above each (302, 304) as the assignment, with the new value at paramsIndex.
	 */
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE)
		.defineMethod("width", new EventTarget(301, -1))
		.defineMethod("height", new EventTarget(303, -1))
		.defineMethod("setLocation", new EventTarget(305, 2))
		.defineMethod("show", new EventTarget(1000, 0))
		.defineMethod("hide", new EventTarget(1001, 0));
	public PopupApi(ActivityCreator creator) {
		super(methodTable);
		this.creator = creator;
	}

	@Override
	public final void dispatch(int eventId, JsonArray params, int paramsIndex, int argc){
		switch(eventId){
		case 1000:{ // show, where the popup was last placed
			popup.showAtLocation(creator.getWindow().getDecorView(), gravity, x, y);
			break;
		}
		case 1001:{ // hide
			popup.dismiss();
			break;
		}
		case 301:{ // get width
			params.set(paramsIndex, popup.getWidth());
			break;
		}
		case 302:{ // set width
			popup.setWidth(params.getInt(paramsIndex));
			break;
		}
		case 303:{ // get height
			params.set(paramsIndex, popup.getHeight());
			break;
		}
		case 304:{ // set height
			popup.setHeight(params.getInt(paramsIndex));
			break;
		}
		case 305:{ // setLocation
			x = params.getInt(paramsIndex + 2);
			y = params.getInt(paramsIndex + 3);
			// The popup keeps its current size while it moves.
			popup.update(x, y, popup.getWidth(), popup.getHeight()); 
			break;
		}
		default:
			super.dispatch(eventId, params, paramsIndex, argc);
		}
	}
	
	public final void setPopup(PopupWindow p, int gravity, int x, int y) {
		popup = p;
		this.gravity = gravity;
		this.x = x;
		this.y = y;
	}
	
	PopupWindow popup;
	/**
	 * Values passed to showAtLocation. setLocation overwrites x and y but keeps gravity, so a
	 * later show appears where the popup was last placed.
	 */
	int gravity, x, y;
	ActivityCreator creator;
}

/*
 * Wraps a ProgressBar as a script element with value and max properties, on top of those added by
 * declareProperties. The shared method table starts empty, and registerMethods must fill it before
 * instances are used.
 */
package com.pelvitix.bridge;

import android.widget.ProgressBar;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class ProgressApi extends ViewElement{
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE);
	
	public ProgressApi(ScriptObject parentInstance, ProgressBar view) {
		super(methodTable, parentInstance, view);
	}

	public static void registerMethods(){
		ScriptObject methods = methodTable;
		declareProperties(methods);
		// The getter ids are 1000 and 1002. dispatch handles 1001 and 1003 as the matching
		// setters, which take the new value from paramsIndex.
		methods.defineMethod("value", new EventTarget(1000, -1))
			.defineMethod("max", new EventTarget(1002, -1));
	}

	@Override
	public final void dispatch(int eventId, JsonArray params, int paramsIndex, int argc){
		switch(eventId){
		case 1000:{ // get value
			params.set(paramsIndex, ((ProgressBar)view).getProgress());
			break;
		}
		case 1001:{ // set value
			((ProgressBar)view).setProgress(params.getInt(paramsIndex));
			break;
		}
		case 1002:{ // get max
			params.set(paramsIndex, ((ProgressBar)view).getMax());
			break;
		}
		case 1003:{ // set max
			((ProgressBar)view).setMax(params.getInt(paramsIndex));
			break;
		}
		default:
			super.dispatch(eventId, params, paramsIndex, argc);
		}
	}
}

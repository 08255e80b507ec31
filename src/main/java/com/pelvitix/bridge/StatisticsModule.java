/*
 * Forwards script analytics calls to EventTracker with the stored context, one tracker call per
 * selector. Every call is ignored on devices below Android 2.2.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.os.Build;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.analytics.agent.core.stat.EventTracker;

public final class StatisticsModule extends ScriptObject
{
	static final ScriptObject methodTable =
		new ScriptObject(PROTOTYPE)
		.defineMethod("onEventBegin", new EventTarget(300, 1))				//(pageName)
		.defineMethod("onEventEnd", new EventTarget(301, 1))				//(pageName)
		.defineMethod("onEvent", new EventTarget(302, 2))					//(eventId, duration)	
		.defineMethod("onExit", new EventTarget(303, 0))
		.defineMethod("onError", new EventTarget(304, 1));					//(error)

	Context context;

	public StatisticsModule(Context ctx)
	{
		super(methodTable);
		
		context = ctx;
	}

	@Override
	public final void dispatch(int sel, JsonArray array, int boxStart, int count)
	{
		//检查SDK版本
		try
		{
			// Build.VERSION.SDK is a string; if it fails to parse, the exception is swallowed and
			// the call goes ahead as if the version were supported.
			int version = Integer.parseInt(Build.VERSION.SDK);
			if(version < Build.VERSION_CODES.FROYO) return;		//android 2.2
		}
		catch(Exception err0) { }
		
		switch(sel)
		{
			case 300:
				{
					// Method arguments start at boxStart+2.
					String pageName = array.getString(boxStart + 2);
					EventTracker.trackEventBegin(context, pageName);
					break;
				}
			case 301:
				{
					String pageName = array.getString(boxStart + 2);
					EventTracker.trackEventEnd(context, pageName);
					break;
				}
			case 302:
				{
					String eventId = array.getString(boxStart + 2);
					int duration = array.getInt(boxStart + 3);
					// A zero or negative duration is raised to 1, so -5 becomes 1.
					if(duration <= 0) duration = 1;
					EventTracker.trackEvent(context, eventId, duration);
					break;
				}
			case 303:
				{
					EventTracker.trackExit(context);
					break;
				}
			case 304:
				{
					// The error is passed to the tracker as a string.
					String error = array.getString(boxStart + 2); 
					EventTracker.trackError(context, error);
					break;
				}
			default: super.dispatch(sel, array, boxStart, count);
		}
	}
}

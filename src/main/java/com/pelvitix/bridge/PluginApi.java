/*
 * Exposes two script methods, loadFromFile and clearCache, by mapping each name to a numeric event
 * id in a shared method table. dispatch switches on that id and passes any other id to the base
 * class.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.PluginLoader;
import com.pelvitix.PluginManager;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class PluginApi extends ScriptObject{
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE)
		.defineMethod("loadFromFile", new EventTarget(1000, 1))
		.defineMethod("clearCache", new EventTarget(1001, 0));
	public PluginApi(Context context) {
		super(methodTable);
		this.context = context;
	}

	@Override
	public final void dispatch(int eventId, JsonArray params, int paramsIndex, int argc){
		switch(eventId){
		case 1000:{ // loadFromFile
			// When the context is not a PluginLoader the call does nothing and writes no result.
			if(context instanceof PluginLoader){
				String filePath = params.getString(paramsIndex + 2);
				((PluginLoader)context).loadFromFile(filePath);
			}
			break;
		}
		case 1001:{ // clearCache
			// 清除插件缓存
			PluginManager.resetPluginState(context);
			break;
		}
		default:
			super.dispatch(eventId, params, paramsIndex, argc);
		}
	}
	
	Context context;
}

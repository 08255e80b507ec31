/*
 * Turns map touches into script events: click, double-click and long-click each go through
 * emitEvent. That method builds a ScriptObject with the sender, the action name and the touch
 * coordinates in degrees, then passes it to the creator's callback.
 */
package com.pelvitix;

import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

final class MapTouchListener implements MKMapTouchListener{


    final LayoutBuilder owner;
    ActivityCreator creator;
    ViewElement sender;
    EventTarget callback;
    public MapTouchListener(LayoutBuilder owner, ViewElement sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }

    private void emitEvent(String action, GeoPoint g){
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", action);
        // GeoPoint holds microdegrees, so dividing by 1E6 gives degrees, e.g. 116397000 becomes
        // 116.397.
        data.put("longitude", g.getLongitudeE6() / 1E6);
        data.put("latitude", g.getLatitudeE6() / 1E6);
        creator.invokeCallback(callback, new Object[]{data});
    }

    public final void onMapClick(GeoPoint g){
        emitEvent("click", g);
    }

    public final void onMapDoubleClick(GeoPoint g){
        emitEvent("doubleClick", g);
    }

    public final void onMapLongClick(GeoPoint g){
        emitEvent("longClick", g);
    }
}

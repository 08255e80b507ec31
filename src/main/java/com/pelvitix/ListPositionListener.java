/*
 * Forwards list position notifications to a script: each onPosition call builds a ScriptObject
 * holding the sender view element and the position, then hands it to the creator's invokeCallback.
 */
package com.pelvitix;

import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.PLA.OnListPositionListener;

final class ListPositionListener implements OnListPositionListener{
    final LayoutBuilder owner;
    ActivityCreator creator;
    ViewElement sender;
    EventTarget callback;
    public ListPositionListener(LayoutBuilder owner, ViewElement sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public void onPosition(int position) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("position", position);
        // Unlike ListPositionHandler, the callback's return value is ignored here, so the script
        // cannot affect the list.
        creator.invokeCallback(callback, new Object[]{data});
    }
    
}

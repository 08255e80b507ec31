/*
 * Bridges a list position query to a script: handlePosition wraps the sender view element and the
 * position in a new ScriptObject and passes it to the creator's invokeCallback.
 */
package com.pelvitix;

import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.PLA.OnListPositionHandler;

final class ListPositionHandler implements OnListPositionHandler{
    final LayoutBuilder owner;
    ActivityCreator creator;
    ViewElement sender;
    EventTarget callback;
    public ListPositionHandler(LayoutBuilder owner, ViewElement sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public boolean handlePosition(int position) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("position", position);
        // The boolean the list receives is whatever invokeCallback returns, so the script callback
        // decides the outcome.
        return creator.invokeCallback(callback, new Object[]{data});
    }
    
}

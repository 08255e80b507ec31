/*
 * Reports list state changes to a script: onStateChange builds a ScriptObject with the sender view
 * element, the action stateChange and the new state, then calls the callback through the creator.
 */
package com.pelvitix;

import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.PLA.OnListStateListener;

final class ListStateListener implements OnListStateListener{
    final LayoutBuilder owner;
    ActivityCreator creator;
    ViewElement sender;
    EventTarget callback;
    public ListStateListener(LayoutBuilder owner, ViewElement sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public void onStateChange(int state) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "stateChange");
        // The state integer is passed through unchanged, so scripts see the list's own state
        // codes.
        data.put("state", state);
        creator.invokeCallback(callback, new Object[]{data});
    }
    
}

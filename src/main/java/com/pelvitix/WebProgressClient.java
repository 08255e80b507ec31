/*
 * Chrome client that forwards each loading progress change of a web view to a script callback, as
 * a ScriptObject holding the sender bridge, the action progress and the new value.
 */
package com.pelvitix;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvitix.bridge.WebViewBridge;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

final class WebProgressClient extends WebChromeClient {
    final LayoutBuilder owner;
    ActivityCreator creator;
    WebViewBridge sender;
    EventTarget callback;
    public WebProgressClient(LayoutBuilder owner, WebViewBridge sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "progress");
        // The value is WebView's progress percentage, which runs from 0 to 100.
        data.put("progress", newProgress);
        creator.invokeCallback(callback, new Object[]{data});
    }
}

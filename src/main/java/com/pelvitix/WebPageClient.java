/*
 * Web view client that reports page loads to a script callback and keeps navigation inside the web
 * view. The start and finish of each page send a ScriptObject with the sender bridge, an action of
 * pageStarted or pageFinish, and the URL.
 */
package com.pelvitix;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvitix.bridge.WebViewBridge;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

final class WebPageClient extends WebViewClient {
    final LayoutBuilder owner;
    ActivityCreator creator;
    WebViewBridge sender;
    EventTarget callback;
    public WebPageClient(LayoutBuilder owner, WebViewBridge sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }
    @Override
    public void onPageFinished(WebView webView, String url) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "pageFinish");
        data.put("url", url);
        creator.invokeCallback(callback, new Object[]{data});
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "pageStarted");
        data.put("url", url);
        creator.invokeCallback(callback, new Object[]{data});
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Each link loads in this same web view, and returning true tells WebView the URL has been
        // handled, so no other app is asked to open it.
        view.loadUrl(url);
        return true;
    }
}

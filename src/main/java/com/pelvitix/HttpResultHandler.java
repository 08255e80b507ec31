/*
 * Main-thread handler that finishes HTTP requests. Each message carries a result code, a message,
 * a URL and the request's ScriptObject under httpInfo, and that object is also the key into the
 * creator's httpTasks map. Results for requests that are no longer registered or no longer running
 * are dropped. Codes 2, -1 and -100 end a request, and on code 2 a JSON body is parsed into
 * responseObj. Requests bound to an ImageView set its image and cache the bytes; other requests
 * are reported to their script callback.
 */
package com.pelvitix;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelvitix.script.ByteContent;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

final class HttpResultHandler extends Handler {

    final ActivityCreator creator;

    HttpResultHandler(ActivityCreator creator){
        this.creator = creator;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle b = msg.getData();
        int action = b.getInt("result");
        String s = b.getString("message");
        String url = b.getString("url");
        ScriptObject data = (ScriptObject) b.getSerializable("httpInfo");
        // Without the task map or the request object there is nothing to match the message
        // against, so it is ignored.
        if (creator.httpTasks == null || data==null) {
            return;
        }
        
        // A request whose thread is missing or has stopped running counts as cancelled, and its
        // late results are dropped.
        HttpRequestThread th = (HttpRequestThread) creator.httpTasks.get(data);
        if (th == null || th.running == false) {
            return;
        }
        // Codes 2, -1 and -100 are final, so the request is unregistered here; -100 stops at this
        // point, while 2 and -1 still reach the image or callback code below.
        if (action == 2 || action == -1 || action == -100) {
            if(creator.httpTasks==null)
                return;
            creator.httpTasks.remove(data);
            if(action == -100)
                return;
        }
        // On success with a non-empty body, a content type containing application/json in any case
        // is decoded as UTF-8 and parsed; a parse failure is logged and leaves responseObj null.
        if (action == 2 && data.getInt("downloadLength") > 0) {
            byte[] bytes = ((ByteContent) data.get("responseBytes")).getBytes();
            if (data.getString("contentType").toLowerCase()
                    .indexOf("application/json") >= 0) {
                try {
                    data.put("responseObj",
                            AmoUtils.parseJson(new String(bytes, 0,
                                    bytes.length, "utf-8")));
                } catch (Exception e) {
                    AmoLog.error("aMo", "application/json 内容解析出错:"
                            + e.getMessage());
                    data.put("responseObj", null);
                }
            }
        }
        // Code 0 is ignored for image requests, and any other code that reaches this branch
        // empties the request object at the end.
        if (data.get("_setViewImg_") instanceof ImageView) {
            if (action == 0) {
                return;
            }
            ImageView img = (ImageView) data.get("_setViewImg_");
            Drawable d = null;
            if (action == -1) {
                // failed download: the error image is used below
            } else {
                // Bytes that decode to a drawable are cached under the AMO01 prefix plus the MD5
                // of the trimmed URL.
                if (data.get("responseBytes") != null) {
                    ByteContent bt = ((ByteContent) data.get("responseBytes"));
                    d = bt.getDrawable();
                    if (d != null) {
                        PluginManager.saveCache("AMO01"
                                + AmoUtils.md5String(url.trim()), bt
                                .getBytes());
                    }
                }
            }
            // Falls back to the error drawable when no bytes arrived or they did not decode.
            if (d == null) {
                d = PluginManager.errorDrawable;
            }
            // Only code 2 shows the decoded image; code -1 shows the error image and logs the
            // message together with the request URL.
            if (action == 2) {
                img.setImageDrawable(d);
            } else if (action == -1) {
                img.setImageDrawable(PluginManager.errorDrawable);
                AmoLog.error("aMo", s + " " + data.getString("url"));
            }
            data.clear();
            System.gc();
        } else {
            // Non-image requests get an event object holding the sender, the action code and the
            // message.
            ScriptObject result = new ScriptObject(ScriptObject.PROTOTYPE);
            result.put("sender", data);
            result.put("action", action);
            result.put("message", s);
            EventTarget callback = (EventTarget) data
                    .get("callback");
            if (callback != null) {
                // The callback runs only if its __parent_js_activity value equals the hash code of
                // the current script scope, so callbacks from another scope are dropped.
                if(creator.scriptScope!=null && callback.getInt("__parent_js_activity")==creator.scriptScope.hashCode())
                    creator.invokeCallback(callback,new Object[] {result });
            }
        }
    }
}

/*
 * Handler for the outcome of an online test request. A negative result shows the message as a
 * toast and enables the test button again, so the user can retry. Otherwise, on SDK versions above
 * 7, the trimmed app code is passed to b.a with 1L, and the plugin is loaded from the activity's
 * pluginStream.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.a.a.a.a.b;
import com.pelvitix.util.AmoUtils;

final class TesterResultHandler extends Handler{
    final tester activity;

    TesterResultHandler(tester activity){
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        int action = bundle.getInt("result");
        String s = bundle.getString("message");
        if(action<0){
            AmoUtils.showToast(activity, s, false);
            activity.onlineTestButton.setEnabled(true);
            return;
        }
        if(PluginManager.sdkVersion>7){
            b.a(activity, activity.appCodeInput.getText().toString().trim(), 1L);
        }
        activity.loadPlugin(activity.pluginStream);
    }
}

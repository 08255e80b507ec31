/*
 * Handler that turns result codes into activity feedback: negative codes show the message through
 * onResult, code 1 reports a passing version check, and code 2 opens dialog 1. Any other code is
 * only logged.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class TesterMessageHandler extends Handler{
    final tester activity;
    TesterMessageHandler(tester activity){
        this.activity = activity;
    }
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.i("aMo", "handleMessage");
        Bundle b = msg.getData();
        int action = b.getInt("result");
        String s = b.getString("message");
        if(action<0){
            activity.onResult(s);
        }else if(action==1){
            activity.onResult("测试工具版本检查OK");
        }else if(action==2){
            activity.showDialog(1);
        }
    }
}

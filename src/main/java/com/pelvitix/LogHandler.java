/*
 * Main-thread handler that stamps each logged message with the current time and prepends it to the
 * activity's output view. It does the same for tester's static log view when that view exists, so
 * the newest line is always at the top.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;

final class LogHandler extends Handler{
    final tester activity;

    LogHandler(tester activity){
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle b = msg.getData();
        String s = b.getString("message");
        Calendar cl = Calendar.getInstance();
        Date dt = cl.getTime();
        long tm = dt.getTime();
        // The stamp reads hours:minutes:seconds-milliseconds without zero padding, e.g.
        // 09:05:07.042 becomes 9:5:7-42.
        String time = (new StringBuilder("")).append(dt.getHours()).append(":").append(dt.getMinutes()).append(":").append(dt.getSeconds()).append("-").append(tm%1000).toString();
        activity.outputView.setText((new StringBuilder(String.valueOf(time))).append(" ").append(s).append("\r\n").append(activity.outputView.getText()).toString());
        if(tester.logView!=null)
            tester.logView.setText((new StringBuilder(String.valueOf(time))).append(" ").append(s).append("\r\n").append(tester.logView.getText()).toString());
    }


}

/*
 * Reads "result" and "message" from each download status message's Bundle and logs the message as
 * an error when result is -1.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitix.util.AmoLog;

final class DownloadMessageHandler extends Handler {
    final DownloadService service;

    DownloadMessageHandler(DownloadService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        Bundle data = msg.getData();
        // Bundle.getInt returns 0 when "result" is absent, so such a message is not logged.
        int result = data.getInt("result");
        String message = data.getString("message");
        if (result == -1) {
            // 下载错误
            AmoLog.error("aMo", message);
        }
    }
}

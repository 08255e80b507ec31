package com.garsadex.vpn.auth;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 在创建它的主线程中将vpn结果转发给监听器
 */
final class VpnResultHandler 
        extends Handler {

    final GarsadexNbAuth nbAuth;

    VpnResultHandler(final GarsadexNbAuth instance) {
        nbAuth = instance;
    }

    /**
     * Runs on the main looper. arg1 holds the result and arg2 the auth type, as set by
     * GarsadexNbAuth.vpnCallback.
     */
    @Override
    public final void handleMessage(Message msg) {

        Log.d(GarsadexNbAuth.logTag, "msg vpn result is " + msg.arg1 
                + ", authType is " + msg.arg2);

        // quit may have cleared the listener while the message was queued.
        if (GarsadexNbAuth.listener != null) {
        	GarsadexNbAuth.listener.onResult(msg.arg1, msg.arg2);
        }
    }
}

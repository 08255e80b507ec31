package com.garsadex.vpn.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garsadex.vpn.VpnException;
import com.garsadex.vpn.VpnResultListener;

/**
 * sangfor认证
 */
public class GarsadexNbAuth extends GarsadexAuth {

    static final String logTag = GarsadexNbAuth.class.getName();
    
    private static Handler handler = null;
    
    private GarsadexNbAuth() {
    	
    }
    
    /**
     * The class lock makes concurrent first calls create only one object, kept in the instance
     * field inherited from GarsadexAuth.
     */
    public static GarsadexNbAuth getInstance() {
        synchronized (GarsadexNbAuth.class) {
        	
        	if (instance == null) {
        		instance = new GarsadexNbAuth();
        	}
        	return (GarsadexNbAuth) instance;
        }
    }
    
    /**
     * Hides GarsadexAuth.vpnCallback. It posts the result to the handler, so the listener runs on
     * the handler's thread rather than the caller's.
     */
    public static void vpnCallback(int result, int authType) {
        Log.d(logTag, "vpn result is " + result 
                + ", authType is " + authType);
        
        // There is no handler before init or after quit, so the result is dropped after the
        // warning. It is read once, as quit may clear it meanwhile.
        Handler h = handler;
        if (h == null) {
        	Log.w(logTag, "my handler is null.");
        } else {
	        // The handler treats every message alike, so no what code is set.
	        Message msg = Message.obtain();
	        
	        msg.arg1 = result;
	        msg.arg2 = authType;
	        
	        h.sendMessage(msg);
        }
    }
    
    @Override
    public final void init(Context context, VpnResultListener resultListener) 
            throws VpnException {
        
        super.init(context, resultListener);
        
        // Created after super.init has confirmed the main thread, so the handler binds to the main
        // looper.
        handler = new VpnResultHandler(this);
    }
    
    @Override
    public final boolean logout() {
    	
    	// Unlike the base class, these methods return false off the main thread without calling
    	// native code.
    	if (Looper.myLooper() != Looper.getMainLooper()) {
    		Log.i(logTag, "vpnLogout, current thread is not main thread.");
    		return false;
    	}

    	return (nVpnLogout(true) == 0);
    }

    @Override
    public final boolean login(int loginMode) {
    	
    	if (Looper.myLooper() != Looper.getMainLooper()) {
    		Log.i(logTag, "vpnLogin, current thread is not main thread.");
    		return false;
    	}
    	
    	return (nVpnLogin(loginMode, true) == 0);
    }

    @Override
    public final boolean initVpn(long address, int port) {
    	
    	if (Looper.myLooper() != Looper.getMainLooper()) {
    		Log.i(logTag, "vpnInit, current thread is not main thread.");
    		return false;
    	}
    	
    	return (nVpnInit(address, port, true) == 0);     	
        
    }

    @Override
    public final boolean setLoginParam(String key, String value) {
    	
    	if (Looper.myLooper() != Looper.getMainLooper()) {
    		Log.i(logTag, "setLoginParam, current thread is not main thread.");
    		return false;
    	}
    	
		return (this.nSetLoginParam(key, value, true) == 0);
    }

    @Override
    public final boolean quit() {

    	context = null;
    	
    	listener = null;
    	
    	// With the handler cleared, later callbacks log a warning and drop the result.
    	handler = null;
    	
    	return (this.nVpnQuit(true) == 0);
    }
    
    @Override
    public final int queryStatus() {
    	
    	return this.nVpnQueryStatus(true);
    }

    @Override
    public final String getError() {
    	
    	return this.nVpnGeterr(true);
    }
}

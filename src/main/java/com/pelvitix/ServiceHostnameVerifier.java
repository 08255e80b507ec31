/*
 * Hostname verifier installed by PushNoticeService for HTTPS polling. It prints each host name and
 * returns the result of the default verifier HttpsURLConnection had when this object was created.
 */
package com.pelvitix;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**主机名验证*/
final class ServiceHostnameVerifier implements HostnameVerifier {
	
	ServiceHostnameVerifier(PushNoticeService service) {
	    
        this.service = service;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        
        System.out.println("hostname: " + hostname);
        // PushNoticeService installs this object as the default, so delegating to the current
        // default instead of the captured one would call back into this method.
        return systemVerifier.verify(hostname, session);
    }
    
    private final PushNoticeService service;
    
    /**创建时的默认主机名验证*/
    private final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
}

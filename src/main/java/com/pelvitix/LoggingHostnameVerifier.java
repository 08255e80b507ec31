/*
 * Hostname verifier for HttpRequestThread that prints each host name and returns the verdict of
 * the default verifier captured when this object was built.
 */
package com.pelvitix;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class LoggingHostnameVerifier implements HostnameVerifier {
	
	LoggingHostnameVerifier(HttpRequestThread requestThread) {
	    
        owner = requestThread;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        
        System.out.println("hostname: " + hostname);
        // The delegate was captured at construction, so later calls to
        // HttpsURLConnection.setDefaultHostnameVerifier do not change what this instance uses.
        return systemVerifier.verify(hostname, session);
    }
    
    private final HttpRequestThread owner;
    
    /**创建时的默认主机名验证*/
    private final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
}

/*
 * Trust manager used by PushNoticeService's HTTPS requests. It prints the first certificate of the
 * server chain and the auth type, then hands the accept-or-reject decision to the platform's
 * default X509 trust manager.
 */
package com.pelvitix;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**证书认证*/
final class ServiceTrustManager implements X509TrustManager {
    
    ServiceTrustManager(PushNoticeService service) {
       
        this.service = service;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType)  {        
    }
    
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // chain[0] is read before validation, so an empty chain throws
        // ArrayIndexOutOfBoundsException here.
        System.out.println("cert: " + chain[0].toString() + ", authType: " + authType);
        systemTrustManager().checkServerTrusted(chain, authType);
    }
    
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
    
    /**系统默认的证书校验*/
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            // A new factory is built on every check; init with a null KeyStore loads the system's
            // default trust anchors.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509TrustManager found is used; a factory error or no such manager fails
            // the check with CertificateException, rejecting the handshake.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No system X509TrustManager");
    }
    
    private final PushNoticeService service;

}

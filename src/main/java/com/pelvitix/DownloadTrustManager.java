/*
 * Trust manager for downloads: the server check prints the leaf certificate and auth type, then
 * passes the chain to the platform's default X509 trust manager, which throws CertificateException
 * if it rejects the chain.
 */
package com.pelvitix;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class DownloadTrustManager implements X509TrustManager {
	final DownloadService service;

	DownloadTrustManager(DownloadService service) {
		this.service = service;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {

	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// chain[0] is the server's own certificate, the first entry in the chain.
		System.out.println("cert: " + chain[0].toString() + ", authType: "
				+ authType);
		// verify the chain against the system trust store
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Builds a fresh factory on each call, and init with a null KeyStore uses the platform default
	 * trust store. The first X509TrustManager found is returned; a lookup failure and a missing
	 * manager both become CertificateException, the one type checkServerTrusted declares.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

}

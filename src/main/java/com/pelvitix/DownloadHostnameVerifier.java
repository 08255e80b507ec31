/*
 * Hostname check for HTTPS downloads: it logs each host to standard output, then leaves the
 * verdict entirely to the platform's default HttpsURLConnection verifier.
 */
package com.pelvitix;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class DownloadHostnameVerifier implements HostnameVerifier{
	final DownloadService service;
	DownloadHostnameVerifier(DownloadService service)
	{
		this.service=service;
	}
	@Override
	public final boolean verify(String host, SSLSession session)
	{
		System.out.println("hostname: "+host);
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}

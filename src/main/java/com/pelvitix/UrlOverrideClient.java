/*
 * Loads each clicked URL into the same WebView; returning true tells the WebView the URL has been
 * handled here.
 */
package com.pelvitix;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**重写OverrideUrl方法*/
final class UrlOverrideClient extends WebViewClient {
	
	UrlOverrideClient(LayoutBuilder host) {
		
		this.host = host;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);			
		return true;
	}

	final LayoutBuilder host;
	
}

// Stand-in for the mapbar SDK's OverlayItem (obfuscated `ao`): a marked point with a title and a
// snippet.
package com.mapbar.android.maps;

public class ao {
	final s point;
	private final String title;
	private final String snippet;

	public ao(s point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	/** The title. */
	public String a() {
		return title;
	}

	/** The snippet. */
	public String b() {
		return snippet;
	}
}

// Stand-in for the mapbar SDK's MapController (obfuscated `w`): it sets the centre and zoom its
// MapView keeps.
package com.mapbar.android.maps;

public class w {
	private final MapView view;

	w(MapView view) {
		this.view = view;
	}

	/** setCenter. */
	public void a(s center) {
		view.center = center;
		view.invalidate();
	}

	/** setZoom. */
	public void a(int zoom) {
		view.zoom = zoom;
		view.invalidate();
	}
}

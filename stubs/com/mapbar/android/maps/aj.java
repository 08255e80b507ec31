// Stand-in for the mapbar SDK's Overlay (obfuscated `aj`): something MapView keeps in its overlay
// list, draws and offers taps to.
package com.mapbar.android.maps;

import android.graphics.Canvas;

public abstract class aj {
	/** Draws the overlay. */
	public void a(Canvas canvas, MapView view, boolean shadow) {
	}

	boolean tap(float x, float y, MapView view) {
		return false;
	}
}

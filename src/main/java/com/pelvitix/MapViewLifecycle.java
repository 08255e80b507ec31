/*
 * Forwards Lifecycle events to a Baidu MapView: onStart resumes it, onStop pauses it and onFinish
 * destroys it.
 */
package com.pelvitix;

import com.baidu.mapapi.map.MapView;

final class MapViewLifecycle implements Lifecycle {
	
	public MapViewLifecycle(LayoutBuilder owner, MapView view) {
		this.owner = owner;
		this.view = view;		
	}
	

	@Override
	public final void onStart() {
		this.view.onResume();
	}

	@Override
	public final void onStop() {
		this.view.onPause();
	}

	@Override
	public final void onFinish() {
		this.view.destroy();
	}

	final LayoutBuilder owner;
	
	MapView view;
}

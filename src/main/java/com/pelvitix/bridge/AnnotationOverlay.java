/*
 * Holds map markers that share one default image on a MapView. Tapping a marker shows its title as
 * a short toast, using the context of the owning bridge's map view.
 */
package com.pelvitix.bridge;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.pelvitix.util.AmoUtils;

public final class AnnotationOverlay extends ItemizedOverlay
{
	final BaiduMapBridge bridge;
	public AnnotationOverlay(BaiduMapBridge bridge, Drawable marker, MapView mapView) {
		super(marker, mapView);
		this.bridge = bridge;
	}
	@Override
    public final boolean onTap(int index) {
        OverlayItem item = getItem(index);
        // An index with no item is reported as not handled.
        if(item == null)
        	return false;
        AmoUtils.showToast(bridge.mapView.getContext(), item.getTitle(), false);
        return true;
    }

}

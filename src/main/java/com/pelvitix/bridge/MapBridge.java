/*
 * Lets scripts move and zoom a MapView and add, remove or clear marker overlays on it.
 * registerMethods must run before any instance is used, because every MapBridge shares the static
 * table it fills with view properties and ids 1001 to 1007. Each dispatch calls mapview.b() once
 * and then switches on the id, sending unknown ids to ViewElement. Adding an annotation builds one
 * MarkerOverlay per marker and appends it to mapview.e(), so removal positions follow the order of
 * insertion.
 */
package com.pelvitix.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;
import com.mapbar.android.maps.MapView;

import java.io.InputStream;

/**
 * Bridges a MapView to scripts. methodTable stays empty until registerMethods runs.
 */
public final class MapBridge extends ViewElement {
	static final ScriptObject methodTable;

	public MapBridge(ScriptObject owner, View view) {
		super(methodTable, owner, view);
	}

	/**
	 * Registers the map methods after the common view properties.
	 */
	public static void registerMethods() {
		ViewElement.declareProperties(methodTable);
		methodTable.defineMethod("getCenter", new EventTarget(1001, 0)).defineMethod(
				"setCenter", new EventTarget(1002, 3)).defineMethod("setZoom", new EventTarget(1003, 1)).defineMethod(
				"showsUserLocation", new EventTarget(1004, 1)).defineMethod("addAnnotation", new EventTarget(1005, 1))
				.defineMethod("delAnnotation", new EventTarget(1006, 1)).defineMethod("clearAnnotation",
						new EventTarget(1007, 1));
	}

	@Override
	public final void dispatch(int id, JsonArray stack, int sp, int argc) {
		MapView mapview;
		com.mapbar.android.maps.w controller;
		mapview = (MapView) view;
		controller = mapview.b();

		switch (id) {
		// Both ids are accepted but do nothing, and no value is written at sp.
		case 1001:
		case 1004:
			break;
		case 1002: {
			// Latitude and longitude are read from sp + 2 and sp + 3; the third declared argument
			// is not read.
			double latitude = stack.getNumber(sp + 2);
			double longitude = stack.getNumber(sp + 3);
			// Degrees are scaled by 1e6 and truncated toward zero, e.g. 39.5 becomes 39500000 and
			// -0.25 becomes -250000.
			controller.a(new com.mapbar.android.maps.s((int) (latitude * 1E+06D), (int) (longitude * 1E+06D)));
			break;
		}
		case 1003:
			// The zoom argument is passed on as an int without range checks.
			controller.a(stack.getInt(sp + 2));
			break;
		case 1005: {
			Object arg = stack.getAt(sp + 2);
			if (!(arg instanceof ScriptObject)) {
				AmoUtils.showToast(view.getContext(), "addAnnotation\u53C2\u6570\u5FC5\u987B\u662F\u5BF9\u8C61", false);
				break;
			}
			ScriptObject scriptobject = (ScriptObject) arg;
			double latitude = scriptobject.getNumber("latitude");
			double longitude = scriptobject.getNumber("longitude");
			String title = scriptobject.getString("title");
			// When subTitle is absent it equals title, which makes MarkerOverlay show a single
			// line.
			String subTitle = title;
			if (scriptobject.get("subTitle") != null)
				subTitle = scriptobject.getString("subTitle");
			Drawable drawable = null;
			// A script image string goes through parseDrawable; without one, the bundled asset
			// images/map_marker.png is used.
			if (scriptobject.get("image") != null) {
				drawable = AmoUtils.parseDrawable(scriptobject.getString("image"), false);
			} else {
				// try-with-resources closes the asset stream, and any failure leaves drawable
				// null.
				try (InputStream is = view.getContext().getAssets().open("images/map_marker.png")) {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					drawable = new BitmapDrawable(bitmap);
				} catch (Exception exception) {
					// a missing marker is reported by the null check below
				}
			}
			// A missing image gets a toast and adds no overlay.
			if (drawable == null) {
				AmoUtils.showToast(view.getContext(), "\u6807\u6CE8\u56FE\u50CF\u4E0D\u80FD\u4E3A\u7A7A", false);
				break;
			}
			MarkerOverlay markeroverlay = new MarkerOverlay(this, view.getContext(), drawable, latitude, longitude, title, subTitle);
			mapview.e().add(markeroverlay);
			break;
		}
		case 1006:
			// The argument is read as an int position into mapview.e().
			mapview.e().remove(stack.getInt(sp + 2));
			break;
		case 1007:
			mapview.e().clear();
			break;
		default:
			super.dispatch(id, stack, sp, argc);
			break;
		}
	}

	static {
		// Created empty here and filled later by registerMethods.
		methodTable = new ScriptObject(PROTOTYPE);
	}
}

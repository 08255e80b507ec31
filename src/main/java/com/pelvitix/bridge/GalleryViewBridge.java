/*
 * Lets scripts drive an image gallery view: item count, per-item image paths, thumbnail size,
 * current selection and fling flags. Calls are routed by numeric code through a static method
 * table that registerMethods fills after declareProperties adds the base view members. Item data
 * goes through the public adapter field, which must be assigned before any adapter-backed call.
 * Selection and fling calls check whether the wrapped view is a GalleryFlow or a CarouselLayout
 * and act on that type.
 */
package com.pelvitix.bridge;

import android.view.View;

import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.CarouselLayout;
import com.pelvitix.ui.GalleryAdapter;
import com.pelvitix.ui.GalleryFlow;
import com.pelvitix.util.AmoLog;

public final class GalleryViewBridge extends ViewElement {
  public GalleryAdapter adapter;

  public GalleryViewBridge(ScriptObject context, View view) {
    super(methodTable, context, view);
  }

  /**
   * Each getter code has its setter at the next number (1001/1002, 1009/1010, 1011/1012). Only the
   * getter codes are registered, each with an argument count of -1.
   */
  private final static int
    SET_ITEM_COUNT  = 1002,

    GET_ITEM_COUNT  = 1001,
    GET_ITEM_IMAGE  = 1003,
    SET_ITEM_IMAGE  = 1004,
    GET_SELECTION   = 1005,
    SET_SELECTION   = 1006,

    DO_RELOAD       = 1007,
    DO_SET_ITEM_SIZE= 1008,
    FLING_ENABLE    = 1009,
    SET_FLING_ENABLE= 1010,
    ENABLE_FLING    = 1011,
    SET_ENABLE_FLING= 1012
  ;

  static final ScriptObject methodTable = new ScriptObject(PROTOTYPE);

  public static void registerMethods() {
    declareProperties(methodTable);
    methodTable
      .defineMethod("itemCount", new EventTarget(GET_ITEM_COUNT, -1))
      .defineMethod("getItemImage", new EventTarget(GET_ITEM_IMAGE, 1))
      .defineMethod("setItemImage", new EventTarget(SET_ITEM_IMAGE, 2))
      .defineMethod("getSelection", new EventTarget(GET_SELECTION, 0))
      .defineMethod("setSelection", new EventTarget(SET_SELECTION, 2))

      .defineMethod("reload", new EventTarget(DO_RELOAD, 0))
      .defineMethod("setItemSize", new EventTarget(DO_SET_ITEM_SIZE, 2))
      .defineMethod("flingEnable", new EventTarget(FLING_ENABLE, -1))
      .defineMethod("scrollEnabled", new EventTarget(ENABLE_FLING, -1))
    ;
  }

  @Override
  public final void dispatch(int methodNo, JsonArray params, int tip, int argc) {
    switch(methodNo) {
      case GET_ITEM_COUNT: {
        params.set(tip, adapter.getCount());
        return;
      }
      // The new count is read at tip itself. Negatives become 0, so the check below always passes
      // and every count change moves the selection back to item 0.
      case SET_ITEM_COUNT: {
        int nCount = params.getInt(tip);
        nCount = nCount >= 0 ? nCount: 0;
        adapter.setItemCount(nCount);
        if (nCount >= 0) {
          if (view instanceof GalleryFlow) {
            ((GalleryFlow)view).setSelection(0, true);
          } else if (view instanceof CarouselLayout) {
            ((CarouselLayout)view).setCurrentIndex(0);
          }
        }
        return;
      }
      case GET_ITEM_IMAGE: {
        int i = params.getInt(tip+2);
        String path = adapter.getImagePath(i);
        params.set(tip, path);
        return;
      }
      // An array argument sets paths from index 0 and grows the count when the array is longer,
      // never shrinking it. For example, 3 paths on a 5-item adapter replace items 0-2 and leave
      // items 3-4. The two-argument form sets one index, and a non-string path clears that image
      // and logs an error.
      case SET_ITEM_IMAGE: {
        Object ovalPath = params.getAt(tip+2);
        if (ovalPath instanceof JsonArray) {
          JsonArray paths = (JsonArray)ovalPath;
          if (paths.size() > adapter.getCount()) {
            adapter.setItemCount(paths.size());
          }
          for (int i=0; i<paths.size(); ++i) {
            adapter.setImagePath(i, paths.getString(i));
          }
          adapter.notifyDataSetChanged();
        } else {
          int i = params.getInt(tip+2);
          Object path = params.getAt(tip+3);
          if (path instanceof String) {
            adapter.setImagePath(i, BridgeValues.asString(path));
          } else {
            adapter.setImagePath(i, null);
            AmoLog.error("aMo", "setItemImage\u4ec5\u652f\u6301\u56fe\u7247\u6587\u4ef6\u540d\u79f0");
          }
        }
        return;
      }
      // Views of any other type leave the return slot untouched.
      case GET_SELECTION: {
        if (view instanceof GalleryFlow) {
          params.set(tip, ((GalleryFlow)view).getSelectedItemPosition());
        } else if (view instanceof CarouselLayout) {
          CarouselLayout gallery = (CarouselLayout)view;
          params.set(tip, gallery.getCurrentSlot());
        }
        return;
      }
      case SET_SELECTION: {
        if (view instanceof GalleryFlow) {
          GalleryFlow gallery = (GalleryFlow)view;
          gallery.setSelection(params.getInt(tip+2), params.getBoolean(tip+3));
        } else if (view instanceof CarouselLayout) {
          CarouselLayout gallery = (CarouselLayout)view;
          int i = params.getInt(tip+2);
          boolean animate = params.getBoolean(tip+3);
          gallery.setCurrentIndex(i);
        }
        return;
      }
      case DO_RELOAD: {
        adapter.notifyDataSetChanged();
        if (view instanceof CarouselLayout) {
          CarouselLayout gallery = (CarouselLayout)view;
          gallery.updatePages();
        }
        return;
      }
      // Width and height come from the two arguments, and then the adapter is told its data
      // changed.
      case DO_SET_ITEM_SIZE: {
        adapter.thumbWidth = params.getInt(tip+2);
        adapter.thumbHeight = params.getInt(tip+3);
        adapter.notifyDataSetChanged();
        return;
      }
      // The two flag pairs report different values for views that are not a GalleryFlow:
      // flingEnable reads false and scrollEnabled reads true. Setters on such views do nothing.
      case FLING_ENABLE: {
        if (view instanceof GalleryFlow) {
          GalleryFlow gallery = (GalleryFlow)view;
          params.set(tip, gallery.useDefaultFling);
        } else {
          params.set(tip, false);
        }
        return;
      }
      case SET_FLING_ENABLE: {
        if (view instanceof GalleryFlow) {
          GalleryFlow gallery = (GalleryFlow)view;
          gallery.useDefaultFling = params.getBoolean(tip);
        }
        return;
      }
      case ENABLE_FLING: {
        if (view instanceof GalleryFlow) {
          GalleryFlow gallery = (GalleryFlow)view;
          params.set(tip, gallery.flingEnabled);
        } else {
          params.set(tip, true);
        }
        return;
      }
      case SET_ENABLE_FLING: {
        if (view instanceof GalleryFlow) {
          GalleryFlow gallery = (GalleryFlow)view;
          gallery.flingEnabled = params.getBoolean(tip);
        }
        return;
      }
    }
    super.dispatch(methodNo, params, tip, argc);
  }
}

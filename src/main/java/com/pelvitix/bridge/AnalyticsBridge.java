/*
 * Exposes five session and tracking methods to scripts, each mapped to a numeric code through a
 * shared method table. Every one of them ends in the same branch, which shows a fixed short toast
 * and returns, so no analytics call is made. Unknown codes go to the superclass dispatcher.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;

public final class AnalyticsBridge extends ScriptObject {
  Context context;

  public AnalyticsBridge(Context ctx) {
    super(methodTable);
    context = ctx;
  }

  private final static int
    START_NEW_SESSION = 300,
    STOP_SESSION      = 301,
    TRACK_PAGE_VIEW   = 302,
    TRACK_EVENT       = 303,
    DISPATCH          = 304
  ;

  static final ScriptObject methodTable = new ScriptObject(PROTOTYPE)
    .defineMethod("startNewSession", new EventTarget(START_NEW_SESSION, 2))
    .defineMethod("stopSession", new EventTarget(STOP_SESSION, 0))
    .defineMethod("trackPageView", new EventTarget(TRACK_PAGE_VIEW, 1))
    .defineMethod("trackEvent", new EventTarget(TRACK_EVENT, 4))
    .defineMethod("dispatch", new EventTarget(DISPATCH, 0));

  static boolean sessionStarted = false;

  @Override
  public final void dispatch(int methodNo, JsonArray params, int tip, int argc) {
    switch(methodNo) {
      // Every case from here down has an empty body and no return, so execution continues into the
      // toast branch below.
      case START_NEW_SESSION: {
      }
      case STOP_SESSION: {
      }
      case TRACK_PAGE_VIEW: {
      }
      case TRACK_EVENT: {
      }
      case DISPATCH: {
        AmoUtils.showToast(context, "\u5f53\u524d\u57fa\u5ea7\u7248\u672c\u4e0d\u652f\u6301GoogleAnalytics", false);
        return;
      }
    }
    super.dispatch(methodNo, params, tip, argc);
  }
}

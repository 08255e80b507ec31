/*
 * Lets a marquee-ellipsized text view keep scrolling without real focus. With ellipsize set to
 * MARQUEE, it reports itself focused and ignores loss of view or window focus. Other ellipsize
 * modes behave as a plain TextView.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewEx extends TextView {

  public TextViewEx(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextViewEx(Context context) {
    super(context);
  }

  @Override
  public boolean isFocused() {
    return getEllipsize() == TextUtils.TruncateAt.MARQUEE ? true : super.isFocused();
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Gaining focus always passes through; losing it is ignored only in marquee mode.
    if (focused || getEllipsize() != TextUtils.TruncateAt.MARQUEE) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    if (hasWindowFocus || getEllipsize() != TextUtils.TruncateAt.MARQUEE) {
      super.onWindowFocusChanged(hasWindowFocus);
    }
  }

}

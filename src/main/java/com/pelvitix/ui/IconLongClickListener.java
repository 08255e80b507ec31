/*
 * Reports a long press on an icon button to its grid as a "longClick" press.
 */
package com.pelvitix.ui;

import android.view.View;

/**
 * For long-clicking the icon
 */
final class IconLongClickListener implements View.OnLongClickListener {
    final AppIconItem owner;

    IconLongClickListener(AppIconItem item) {
        owner = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        owner.handler.handleItemPress(owner, "longClick");
        // Returning true consumes the press, so no click follows it.
        return true;
    }
}

/*
 * Reports a long press on an item's root layout to its grid as "longClick", the same action the
 * icon button sends.
 */
package com.pelvitix.ui;

import android.view.View;

/**
 * For long-clicking the item layout
 */
final class LayoutLongClickListener implements View.OnLongClickListener {
    final AppIconItem owner;

    LayoutLongClickListener(AppIconItem item) {
        this.owner = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        owner.handler.handleItemPress(owner, "longClick");
        return true;
    }
}

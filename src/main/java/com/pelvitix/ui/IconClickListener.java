/*
 * Routes icon taps to the grid as "click" outside edit mode; in edit mode a deletable item reports
 * "delete" and any other item ignores the tap.
 */
package com.pelvitix.ui;

import android.view.View;

/**
 * For clicking the icon
 */
final class IconClickListener implements View.OnClickListener {
    final AppIconItem owner;

    IconClickListener(AppIconItem item) {
        owner=item;
    }

    @Override
    public final void onClick(View view) {
        if (!owner.editing) {
            owner.handler.handleItemClick(owner, "click");
        } else if (owner.deletable) {
            // Act as delete
            owner.handler.handleItemClick(owner, "delete");
        }
    }
}

/*
 * Forwards a tap on an icon item's delete button to its grid as a "delete" action for that item.
 */
package com.pelvitix.ui;

import android.view.View;

/**
 * For deleting the item
 */
final class DeleteClickListener implements View.OnClickListener {
    final AppIconItem owner;

    DeleteClickListener(AppIconItem owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.handler.handleItemClick(owner, "delete");
    }
}

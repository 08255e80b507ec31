/*
 * When an icon item's move animation ends, places its root at the target in the AbsoluteLayout and
 * restarts the wobble if the item is still editing.
 */
package com.pelvitix.ui;

import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

/**
 * For when an icon item is animated to a new position
 */
final class RepositionAnimationListener implements Animation.AnimationListener {
    final AppIconItem owner;

    RepositionAnimationListener(AppIconItem item) {
        owner = item;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) owner.root.getLayoutParams();
        // Setting the params keeps the view at the target on later layout passes, which place
        // children from params.x and params.y.
        params.x = owner.targetX;
        params.y = owner.targetY;
        owner.root.layout(owner.targetX, owner.targetY,
                owner.targetX + owner.root.getWidth(),
                owner.targetY + owner.root.getHeight());
        if (owner.editing) {
            owner.startWobble();
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}

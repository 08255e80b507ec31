package com.pelvitix.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitix.util.AmoUtils;

import java.util.Random;

/*
 * UI helper class for an individual icon (and label) inside a PagedGridLayout
 */
public final class AppIconItem {
    /**
     * The PagedGridLayout that this item lives in
     */
    final PagedGridLayout handler;

    /**
     * True if this item can be deleted by the user
     */
    public boolean deletable;

    public String label;
    public int badgeCount;
    public String iconName;
    public Drawable background;

    /**
     * The text shown in the title view
     */
    public String caption;

    public int index;
    int lastX;
    int lastY;
    int targetX;
    int targetY;
    RelativeLayout root;
    Button iconButton;
    Button deleteButton;
    TextView titleView;
    TextView badgeView;

    // Wiggle state
    boolean editing;
    boolean wobbling;
    TranslateAnimation moveAnimation;
    RotateAnimation wobbleAnimation;

    /**
     * The view fields start null here. They must be assigned before setupViews or any setter that
     * touches root, the buttons or the text views.
     */
    public AppIconItem(PagedGridLayout grid) {
        this.handler = grid;
        deletable = true;
        label = "";
        badgeCount = 0;
        iconName = "";
        background = null;
        caption = "";
        index = 0;
        lastX = -1;
        lastY = -1;
        // The target stays -1 until moveTo records one. RepositionAnimationListener reads it when
        // an animated move ends.
        targetX = -1;
        targetY = -1;
        iconButton = null;
        deleteButton = null;
        titleView = null;
        badgeView = null;

        // Edit state
        editing = false;
        wobbling = false;
        moveAnimation = null;
        wobbleAnimation = null;
    }

    /**
     * (Implementation) Hook up event handlers and set up the wobble animation
     */
    public final void setupViews() {
        // Hook up click events
        iconButton.setOnClickListener(new IconClickListener(this));
        iconButton.setOnLongClickListener(new IconLongClickListener(this));

        // Hook up long clicks on the layout too
        this.root.setLongClickable(true);
        root.setOnLongClickListener(new LayoutLongClickListener(this));

        // Delete button click
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new DeleteClickListener(this));
        }

        // Setup wobble animation
        float angLeft = -1;
        float angRight = 1;
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        wobbleAnimation = new RotateAnimation(
                angLeft, angRight,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        // 800 cycles over 200000 ms give one swing every 250 ms, between -1 and +1 degrees about
        // the center.
        wobbleAnimation.setDuration(200000);
        wobbleAnimation.setInterpolator(new CycleInterpolator(800));
        // The rotation runs until stopWobble or startWobble clears it.
        wobbleAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Set this item's badge number. Set to zero to clear it
     *
     * @param count how many items this badge represents.
     *              The UI values 100+ will be shown as "*"
     */
    public final void setBadgeCount(int count) {
        // Without a badge view the count is not stored either.
        if (badgeView != null) {
            badgeCount = count;
            if (badgeCount > 0) {
                String badgeText;
                badgeView.setVisibility(View.VISIBLE);
                // Only two digits are shown: 99 shows "99", 100 shows "*". Zero or less hides the
                // badge.
                if (badgeCount > 99) {
                    badgeText = "*";
                } else {
                    badgeText = badgeCount + "";
                }
                badgeView.setText(badgeText);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * (Implementation) Move this view to the given position
     *
     * @param x        x-position
     * @param y        y-position
     * @param animated True if this move should be animated
     */
    final void moveTo(int x, int y, boolean animated) {
        // An item already in place does not move, but in edit mode it resumes a stopped wobble.
        if (root.getLeft() == x && root.getTop() == y) {
            // Already moved
            if (editing && !wobbling) {
                startWobble();
            }
            return;
        }
        targetX = x;
        targetY = y;
        // Both the LayoutParams and layout() are set, so the view moves at once and keeps the
        // position on the next layout pass.
        if (!animated) {
            // Quick reposition
            AbsoluteLayout.LayoutParams params =
                    (AbsoluteLayout.LayoutParams) root.getLayoutParams();
            params.x = targetX;
            params.y = targetY;
            root.layout(targetX, targetY,
                    targetX + root.getWidth(),
                    targetY + root.getHeight());
        } else {
            // Animated repositioning using a view animation
            stopWobble();
            // Offsets are relative to the current spot: left 100 to target 180 slides 80 px. The
            // real position changes only when the animation ends.
            TranslateAnimation animation = new TranslateAnimation(
                    0, targetX - root.getLeft(),
                    0, targetY - root.getTop()
            );
            animation.setDuration(200);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new RepositionAnimationListener(
                    this));
            root.startAnimation(animation);
        }
    }

    /**
     * Update the item view's background
     *
     * @param drawable The drawable to use
     */
    public final void setBackground(Drawable drawable) {
        background = drawable;
        root.setBackgroundDrawable(drawable);
    }

    /**
     * Update the label's title
     *
     * @param title New title
     */
    public final void setTitle(String title) {
        caption = title;
        titleView.setText(caption);
    }

    /**
     * (Implementation) Enter or leave edit mode
     *
     * @param edit True to start editing, false to stop
     */
    final void setEditing(boolean edit) {
        editing = edit;

        // Start/stop the wiggle
        if (editing) {
            startWobble();
        } else {
            stopWobble();
        }
    }

    /**
     * (Implementation) Stops the wobble animation
     */
    final void stopWobble() {
        wobbling = false;
        root.clearAnimation();
    }

    /**
     * Update the icon view's drawable
     *
     * @param drawable The name of the icon drawable to use
     */
    public final void setIcon(String drawable) {
        this.iconName = drawable;
        Drawable imgIcon = AmoUtils.parseDrawable(iconName, false);
        iconButton.setBackgroundDrawable(imgIcon);
    }

    /**
     * (Implementation) Show/hide the delete button
     *
     * @param visible True if the delete button should be visible
     */
    final void setDeleteVisible(boolean visible) {
        if (deleteButton == null) {
            return;
        }
        if (visible) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * (Implementation) Wobbles this item
     */
    final void startWobble() {
        wobbling = true;
        // Clearing first restarts the rotation from its start even if it was already running.
        root.clearAnimation();

        // Randomize the wobble start offset
        long startOffset = (long) (new Random().nextFloat() * 100);
        wobbleAnimation.setStartOffset(startOffset);
        root.startAnimation(wobbleAnimation);
    }

    /**
     * Set whether this button can be deleted
     *
     * @param canDelete True if this button should be deletable
     */
    public final void setDeletable(boolean canDelete) {
        deletable = canDelete;
        if (wobbling) {
            // The delete button follows the flag only while wobbling; otherwise its visibility is
            // left as is.
            setDeleteVisible(deletable);
        }
    }


}

/*
 * Animates a sliding menu's content view horizontally with a Scroller, posting itself on the menu.
 * toggleMenu starts a 300 ms scroll, run moves the content through slideTo each frame until the
 * scroll ends, then settle snaps it open or closed and records menuShown.
 */
package com.pelvitix.ui;

import android.widget.Scroller;

final class MenuScroller implements Runnable {
    final SlidingMenu menu;
    Scroller scroller;

    MenuScroller(SlidingMenu menu) {
        this.menu = menu;
        this.scroller = new Scroller(menu.getContext());
    }

    final void settle() {
        // Drops any pending post so a scroll still queued cannot move the content after it snaps.
        menu.removeCallbacks(this);
        int left = menu.contentView.getLeft();
        int top = menu.contentView.getTop();
        int bottom = menu.contentView.getBottom();
        int menuWidth = menu.menuView.getWidth();
        // A left edge up to half the menu width snaps closed to 0; past half but short of the full
        // width snaps open at menuWidth. With width 200, left 100 closes and left 101 opens; 0 or
        // below and 200 or above stay put.
        if (left > 0 && left <= menu.menuView.getWidth() / 2) {
            menu.contentView.layout(0, top,
                    menu.contentView.getWidth(), bottom);
        } else if (left > menu.menuView.getWidth() / 2 &&
                left < menu.menuView.getWidth()) {
            menu.contentView.layout(menuWidth, top,
                    menu.contentView.getWidth() + menuWidth, bottom);
        }
        menu.menuShown = menu.contentView.getLeft()
                > 0;
    }

    /**
     * Start scrolling the content view to the menu's left edge (closing)
     * or to its right edge (opening)
     */
    final void toggleMenu(boolean close) {
        menu.offsetX = menu.contentView.getLeft();
        int distance = close
                ? menu.menuView.getLeft() - menu.contentView.getLeft()
                : menu.menuView.getRight() - menu.contentView.getLeft();
        scroller.startScroll(menu.contentView.getLeft(), 0,
                distance, 0, 300);
        menu.post(this);
    }

    @Override
    public final void run() {
        boolean notFinished = scroller.computeScrollOffset();
        int offset = scroller.getCurrX();
        if (notFinished) {
            this.menu.slideTo(offset);
            this.menu.post(this);
        } else {
            settle();
        }
    }
}

/*
 * Lays out a menu view and a content view at the left edge and lets horizontal drags slide the
 * content to reveal the menu. onInterceptTouchEvent takes a gesture once a move is more horizontal
 * than vertical. onTouchEvent then moves the content through slideTo and, on release, gives a
 * direction to a MenuScroller. menuShown decides in onLayout whether the content sits shifted by
 * the menu width. Touch handling uses both views, so setMenuView and setContentView need to be
 * called first.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滑动菜单
 */
public class SlidingMenu extends ViewGroup {
  public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SlidingMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SlidingMenu(Context context) {
    super(context);
  }

  View menuView = null;
  View contentView = null;
  int offsetX;
  private MenuScroller animator;
  boolean menuShown = false;

  public final void setMenuView(View menu) {
    menuView = menu;
    // Children are added in call order; a view added later is drawn above earlier ones.
    addView(menuView);
  }

  public final void setContentView(View mainView) {
    contentView = mainView;
    addView(contentView);
  }

  private int interceptX = 0;
  private int interceptY = 0;

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    boolean intercept = false;
    int action;
    float x, y;
    action = event.getAction();
    x = event.getX();
    y = event.getY();

    switch (action) {
    case MotionEvent.ACTION_DOWN:
      // Records the start point here as well, so slideTo and the release test have one even when a
      // child received the down event.
      interceptX = (int) x;
      interceptY = (int) y;
      offsetX = (int) x;
      downX = (int) x;
      break;
    case MotionEvent.ACTION_MOVE:
      // Compares deltas between consecutive events, e.g. 6 px across and 2 px down intercepts,
      // while 2 across and 6 down does not.
      int absX = (int) Math.abs(interceptX - x);
      int absY = (int) Math.abs(interceptY - y);
      interceptX = (int) x;
      interceptY = (int) y;
      intercept = absX > absY;
      break;
    default:
      break;
    }
    return intercept;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);
      int width = view.getMeasuredWidth();
      int height = view.getMeasuredHeight();
      int left = 0;
      view.layout(left, 0, left + width, height);
      // 菜单处于显示状态且当前子View为contentView时，
      // 把内容视图向右移动菜单视图的宽度，使菜单露出
      if (menuShown && contentView == view && menuView != null) {
        int menuWidth = menuView.getMeasuredWidth();
        left += menuWidth;
        view.layout(left, 0, left + width, height);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    int x = (int) ev.getX();
    switch (ev.getAction()) {
    case MotionEvent.ACTION_DOWN:
      offsetX = x;
      downX = x;
      if (animator != null) {
        animator.settle();
        animator = null;
      }
      break;
    case MotionEvent.ACTION_MOVE:
      slideTo(x);
      break;
    case MotionEvent.ACTION_UP:
      boolean willHide = false;
      animator = new MenuScroller(this);
      // The final state depends on drag length against half the menu width. With a 200 px menu, a
      // rightward 30 px drag sets willHide true, and a rightward 150 px drag sets it false.
      int dx = x - downX;
      boolean backSlide = dx <= 0;
      int absDx = Math.abs(dx);
      if (absDx < menuView.getWidth() / 2)
        willHide = !backSlide;
      else
        willHide = backSlide;
      animator.toggleMenu(willHide);
      break;
    }
    return true;
  }

  private int downX;

  void slideTo(int x) {
    // Moves the content by the change since the last event, clamped to the menu's span. Example:
    // menu at 0..200, content left 190 and dx +30 give 220, clamped to 200.
    int dx = x - offsetX;
    if (x != offsetX) {
      int l = contentView.getLeft();
      int t = contentView.getTop();
      int b = contentView.getBottom();
      l = Math.max(menuView.getLeft(), l + dx);
      l = Math.min(menuView.getRight(), l);
      contentView.layout(l, t, l + contentView.getWidth(), b);
    }
    offsetX = x;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    // Takes the full size from the specs whatever their mode.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  public final void toggleMenu(boolean show) {
    // Any running animation is settled first so it cannot override the new state; menuShown is set
    // before the new animation starts.
    if (animator != null) {
      animator.settle();
      animator = null;
    }
    menuShown = show;
    animator = new MenuScroller(this);
    animator.toggleMenu(!show);
  }

  public final boolean isMenuOpen() {
    // The menu counts as open whenever the content's left edge is right of zero.
    return contentView.getLeft() > 0 ? true : false;
  }
}

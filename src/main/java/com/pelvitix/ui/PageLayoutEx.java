/*
 * Stacks child views as full-size pages and lets the user swipe between them: the page on top is
 * drawn shifted by the drag offset over its neighbour. onInterceptTouchEvent and onTouchEvent
 * record the down point and finger position, and start a drag once horizontal movement beats the
 * slop. On release the target page comes from fling speed or from which half of the view the
 * gesture crossed. settlePage and setCurrentPage set fromPage/toPage and call animateToPage, whose
 * Scroller is polled by computeScroll to update dragOffset, which dispatchDraw reads each frame.
 * Page changes and touches go to a script callback through fireEvent.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.pelvitix.ActivityCreator;
import com.pelvitix.ActivityUtils;
import com.pelvitix.bridge.SubFormBridge;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

import java.util.ArrayList;

public class PageLayoutEx extends ViewGroup {
	/**
	 * Index into pages of the page shown when idle; the clamps in settlePage, animateToPage and
	 * setCurrentPage keep it within 0..pages.size()-1.
	 */
	private int currentPage = 0;
	/**
	 * fromPage is drawn underneath and toPage on top, shifted by dragOffset.x; when the two are
	 * equal only toPage is drawn during a drag.
	 */
	private int fromPage = 0;
	private int toPage = 0;
	private int startPage = 0;
	/**
	 * 0 means idle and 1 means a horizontal drag is under way; dispatchDraw shows only the current
	 * page when this is 0 and the scroller has finished.
	 */
	private int touchMode = 0;
	private int lastX;
	private int lastY;
	private int touchSlop;
	/**
	 * Start of the gesture; its x decides in computePageTarget and settlePage which neighbour
	 * takes part.
	 */
	private Point downPoint = new Point(0, 0);
	/**
	 * Offset at which toPage is drawn, written by finger moves and by computeScroll while
	 * animating.
	 */
	private Point dragOffset = new Point(0, 0);
	private Scroller scroller;
	public ActivityCreator owner = null;
	public EventTarget eventTarget = null;
	/**
	 * Set by the first onLayout; before that setCurrentPage switches pages without animating.
	 */
	boolean laidOut = false;
	View leftEdgeView = null;
	View rightEdgeView = null;
	/**
	 * Child that holds no page; dispatchDraw draws it between fromPage and the top page, and only
	 * while an edge view is showing.
	 */
	RelativeLayout container;
	ArrayList pages = new ArrayList();
	/**
	 * True when this view received ACTION_DOWN in onTouchEvent, so later moves must first pass
	 * checkHorizontalDrag; false when the gesture was taken over in onInterceptTouchEvent.
	 */
	boolean touchDownFlag = false;
	boolean intercepted = false;
	private VelocityTracker velocityTracker;

	public PageLayoutEx(Context context) {
		super(context);
		init(context);
	}

	public PageLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		if (context instanceof ActivityCreator) {
			owner = (ActivityCreator) context;
		}
		AccelerateInterpolator interpolator = new AccelerateInterpolator(1.2F);
		scroller = new Scroller(context, interpolator);
		currentPage = startPage;
		// Half the platform slop, so a drag starts after a shorter movement than the system
		// default.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2;
		// container
		container = new RelativeLayout(context);
		ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(0, 0);
			container.setLayoutParams(layoutParams);
		}
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		addView(container);
	}

	/**
	 * A down point in the left half pairs the previous page underneath with the current one on
	 * top; the right half pairs the current one with the next on top, e.g. width 1000 and page 2
	 * of 5 give 1/2 for x 300 and 2/3 for x 700, and at either end both stay equal.
	 */
	private void computePageTarget(Point point, int currentPage) {
		fromPage = currentPage;
		toPage = currentPage;
		int width = getWidth();
		if (point.x < width / 2) {
			if (currentPage > 0) {
				fromPage = currentPage - 1;
			}
		} else {
			if (currentPage < pages.size() - 1) {
				fromPage = currentPage;
				toPage = currentPage + 1;
			}
		}
	}

	/**
	 * Does nothing unless both owner and eventTarget are set; e1 carries the gesture start and e2
	 * the latest finger or scroller position.
	 */
	private void fireEvent(String action, int pageIndex) {
		if (owner != null && eventTarget != null) {
			ScriptObject e = new ScriptObject(ScriptObject.PROTOTYPE);
			e.put("sender", ActivityCreator.getComponent(this));
			e.put("action", action);
			e.put("pageIndex0", pageIndex);
			ScriptObject start = new ScriptObject(ScriptObject.PROTOTYPE);
			start.put("x", downPoint.x);
			start.put("y", downPoint.y);
			ScriptObject move = new ScriptObject(ScriptObject.PROTOTYPE);
			move.put("x", lastX);
			move.put("y", lastY);
			e.put("e1", start);
			e.put("e2", move);
			owner.invokeCallback(eventTarget, new Object[] { e });
		}
	}

	/**
	 * Finds the nearest HorizontalScrollView or SlidingMenu ancestor and passes it the inverse of
	 * the argument, so true lets that ancestor intercept and false stops it; ancestors above the
	 * first match are untouched.
	 */
	private void requestParentDisallowIntercept(boolean disallowIntercept) {
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof HorizontalScrollView
					|| parent instanceof SlidingMenu) {
				parent.requestDisallowInterceptTouchEvent(!disallowIntercept);
				break;
			}
			parent = parent.getParent();
		}
	}

	/**
	 * More than one pointer never starts a drag. lastX/lastY still hold the down point here, so
	 * the check compares total movement since ACTION_DOWN, which has to pass touchSlop. Once
	 * touchMode is 1 it stays there until UP or CANCEL.
	 */
	private boolean checkHorizontalDrag(MotionEvent event) {
		if (event.getPointerCount() > 1)
			return false;
		float nowX = event.getX();
		float nowY = event.getY();
		int deltaX = (int) Math.abs(lastX - nowX);
		int deltaY = (int) Math.abs(lastY - nowY);
		Log.e("aMo", "initTouchDown:" + deltaX + "," + deltaY);
		if (deltaX > touchSlop && deltaX > deltaY) {
			touchMode = 1;
		}
		if (touchMode == 1) {
			fireEvent("touchDown", currentPage);
		}
		return touchMode == 1;
	}

	private void animateToPage(int index) {
		int page = Math.max(0, Math.min(index, pages.size() - 1));
		int width = getWidth();
		int height = getHeight();
		ActivityUtils.hideSoftKeyboard(owner);
		currentPage = page;
		((View) pages.get(currentPage)).bringToFront();
		AccelerateInterpolator interpolator = new AccelerateInterpolator(1.2F);
		scroller = new Scroller(getContext(), interpolator);
		// With pageSpeed 1 the duration in milliseconds equals the pixels to travel, e.g. an
		// offset of 400 sliding back to 0 takes 400 ms.
		int pageSpeed = 1;
		// When the top page is the new current page it slides back to x 0 and covers fromPage;
		// otherwise it slides out to the right edge and uncovers the new current page.
		if (toPage == currentPage) {
			// back
			int dx = dragOffset.x;
			scroller.startScroll(dragOffset.x, dragOffset.y, -dragOffset.x,
					-dragOffset.y, Math.abs(dx) * pageSpeed);
		} else {
			// next
			int dx = width - dragOffset.x;
			scroller.startScroll(dragOffset.x, dragOffset.y, width
					- dragOffset.x, height - dragOffset.y, Math.abs(dx)
					* pageSpeed);
		}
		invalidate();
	}

	private void settlePage(int index) {
		if (pages.size() == 0)
			return;
		if (index < 0) {
			// auto compute
			computePageTarget(downPoint, currentPage);
			int width = getWidth();
			int oldCurrentPage = currentPage;
			// Index -1 settles by halves: with width 1000, a drag from x 800 to 300 on page 2
			// moves to page 3, the reverse moves to page 1, and a drag that stays in one half
			// keeps the page.
			if (downPoint.x < width / 2 && lastX > width / 2) {
				if (currentPage > 0) {
					currentPage--;
				}
			} else {
				if (downPoint.x > width / 2 && lastX < width / 2
						&& currentPage < pages.size() - 1) {
					currentPage++;
				}
			}
			((View) pages.get(currentPage)).bringToFront();
			postInvalidate();
			// pageChange reports the index being left, not the new one.
			if (oldCurrentPage != currentPage) {
				fireEvent("pageChange", oldCurrentPage);
			} else {
				// At the first or last page, a drag toward the missing neighbour fires toBegin or
				// toEnd instead.
				if (currentPage == 0 && lastX > downPoint.x) {
					fireEvent("toBegin", currentPage);
				} else if (currentPage == pages.size() - 1
						&& lastX < downPoint.x) {
					fireEvent("toEnd", currentPage);
				}
			}
			animateToPage(currentPage);
			((View) pages.get(currentPage)).requestFocus();
		} else {
			// An explicit index is clamped and fromPage/toPage are ordered so the higher page is
			// on top, as in computePageTarget; nothing happens if the page is unchanged.
			int oldCurrentPage = currentPage;
			int page = Math.max(0, Math.min(index, pages.size() - 1));
			if (page != currentPage) {
				if (page > currentPage) {
					fromPage = currentPage;
					toPage = page;
				} else {
					fromPage = page;
					toPage = currentPage;
				}
				animateToPage(page);
				fireEvent("pageChange", oldCurrentPage);
				((View) pages.get(currentPage)).requestFocus();
			}
		}
	}

	public final int getCurrentPage() {
		return currentPage;
	}

	public final void setCurrentPage(int index) {
		// Negative indexes are ignored, and unlike settlePage no pageChange event is fired.
		if (index >= 0) {
			int width = getWidth();
			int height = getHeight();
			int page = Math.max(0, Math.min(index, pages.size() - 1));
			if (page != currentPage) {
				// Before layout the size is not known, so the page is switched at once.
				if (!laidOut) {
					currentPage = page;
				} else {
					if (!scroller.isFinished())
						scroller.abortAnimation();
					// Forward: the target starts a full width to the right and animateToPage
					// slides it back to 0. Backward: the old page starts at 0 and slides out to
					// the right.
					if (page > currentPage) {
						downPoint.x = width;
						downPoint.y = height;
						dragOffset.x = width;
						dragOffset.y = height;
						fromPage = currentPage;
						toPage = page;
					} else {
						downPoint.x = 0;
						downPoint.y = 0;
						dragOffset.x = 0;
						dragOffset.y = 0;
						fromPage = page;
						toPage = currentPage;
					}
					animateToPage(page);
				}
			}
		}
	}

	@Override
	public void addView(View view) {
		// Only this overload records pages, and a page's index is the order in which it was added
		// here.
		super.addView(view);
		if (!container.equals(view)) {
			pages.add(view);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			lastX = scroller.getCurrX();
			lastY = scroller.getCurrY();
			dragOffset.x = lastX;
			dragOffset.y = lastY;
			postInvalidate();
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		final long drawingTime = getDrawingTime();
		if (pages.size() == 0)
			return;
		// computeScrollOffset also advances the scroller. When idle, every other page is set GONE
		// and only the current page is drawn.
		if (touchMode == 0 && !scroller.computeScrollOffset()) {
			View currentDrawView = (View) pages.get(currentPage);
			for (int i = 0; i < pages.size(); i++) {
				if (i != currentPage) {
					((View) pages.get(i)).setVisibility(View.GONE);
				}
			}
			currentDrawView.bringToFront();
			drawChild(canvas, currentDrawView, drawingTime);
		} else {
			// During a drag or animation fromPage is drawn unshifted underneath.
			if (toPage != fromPage) {
				drawChild(canvas, (View) pages.get(fromPage), drawingTime);
			}
			// left or right
			int width = getWidth();
			int height = getHeight();
			int page = toPage;
			int dragX = dragOffset.x;
			int dragY = dragOffset.y;
			boolean showEdgeView = false;
			// Both edge views are hidden, then the left one is shown when the top page is page 0
			// and the right one when it is the last page with a negative offset.
			if (leftEdgeView != null) {
				leftEdgeView.setVisibility(View.GONE);
			}
			if (rightEdgeView != null) {
				rightEdgeView.setVisibility(View.GONE);
			}
			if (page == 0 && leftEdgeView != null) {
				showEdgeView = true;
				leftEdgeView.setVisibility(View.VISIBLE);
			}

			if (page == pages.size() - 1 && (dragX < 0 || dragY < 0)
					&& rightEdgeView != null) {
				showEdgeView = true;
				rightEdgeView.setVisibility(View.VISIBLE);
			}

			if (showEdgeView) {
				drawChild(canvas, container, drawingTime);
			}
			final GradientDrawable shadow;
			// A 20 px gradient strip marks the top page's moving edge: right of its right edge
			// when the last page is pulled left, otherwise just left of its left edge, e.g. dragX
			// 300 gives a strip from 280 to 300.
			if (page == pages.size() - 1 && dragX < 0) {
				shadow = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
								0x80333333, 0x00111111 });
            shadow.setBounds(dragOffset.x + width, 0, width+dragOffset.x+20, height);
			} else {
				shadow = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
								0x00111111, 0x80333333 });
				shadow.setBounds(dragOffset.x - 20, 0, dragOffset.x, height);
			}
         shadow.draw(canvas);
         // The top page is translated by dragX only; dragY is not applied.
         final Matrix matrix = new Matrix();
			canvas.save();
			matrix.preTranslate(dragX, 0.0f);
			canvas.concat(matrix);
			drawChild(canvas, (View) pages.get(page), drawingTime);
			canvas.restore();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child,
			long drawingTime) {
		// Every drawn child is made visible again, undoing the GONE set in dispatchDraw, and the
		// first draw of a sub-form that has not loaded triggers its delayed load.
		child.setVisibility(View.VISIBLE);
		if (child instanceof ViewGroup) {
			if (child.getTag() instanceof SubFormBridge) {
				SubFormBridge subForm = (SubFormBridge)child.getTag();
				if (!subForm.loaded) {
					if (child.getVisibility() == View.GONE) {
						child.setVisibility(View.VISIBLE);
					}
					subForm.delayLoad();
				}
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.e("aMo", "onInterceptTouchEvent " + event.getAction());
		// On every event, ancestors may take the gesture while on the first page with the touch in
		// the left half, and are blocked otherwise.
		requestParentDisallowIntercept(currentPage == 0
				&& event.getX() < getWidth() / 2);
		int action = event.getAction();
		// Once a drag has started, all further moves are taken from the children.
		if (action == MotionEvent.ACTION_MOVE && touchMode != 0) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_UP:
		{
			Log.e("aMo", "onInterceptTouchEvent up:" + event.getPointerCount());
			touchMode = 0;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			intercepted = checkHorizontalDrag(event);
			return intercepted;
		}
		case MotionEvent.ACTION_CANCEL: {
			Log.e("aMo", "onInterceptTouchEvent: cancel");
			touchMode = 0;
			break;
		}
		case MotionEvent.ACTION_DOWN:
			// save the start place
			touchDownFlag = false;
			intercepted = false;
			// click somewhere to stop scrolling
			if (!scroller.isFinished())
				scroller.abortAnimation();
			downPoint = new Point((int) x, (int) y);
			lastX = (int) x;
			lastY = (int) y;

			// After the abort above the scroller reports finished, so this leaves touchMode at 0.
			touchMode = scroller.isFinished() ? 0 : 1;

			break;
		default:
			break;
		}
		// DOWN, UP and CANCEL all return false here, so children still receive taps.
		return touchMode != 0;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		// All pages are placed at the origin with their measured size, so they overlap and
		// dispatchDraw decides which shows and where.
		laidOut = true;
		int childCount = pages.size();
		container.layout(0, 0, container.getMeasuredWidth(),
				container.getMeasuredHeight());
		for (int i = 0; i < childCount; i++) {
			View child = (View) pages.get(i);
			child.layout(0, 0, child.getMeasuredWidth(),
					child.getMeasuredHeight());
		}
		if (childCount > 0) {
			((View) pages.get(currentPage)).bringToFront();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child, container included, is measured with this view's own specs, so each page
		// can fill the same area.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events with more than one pointer are skipped and return false.
		boolean run = !(event.getPointerCount() > 1);
		Log.e("aMo", "onTouchEvent " + event.getAction());
		if (run) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// save the start place
				if (!scroller.isFinished())
					scroller.abortAnimation();
				lastX = (int) x;
				lastY = (int) y;
				downPoint = new Point((int) x, (int) y);
				intercepted = false;
				touchDownFlag = true;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// On the first page with no left edge view, a rightward move or a gesture begun in
				// the left half is consumed without paging and left to the ancestor; the last page
				// mirrors this to the right.
				if (currentPage == 0 && leftEdgeView == null
						&& (downPoint.x < x || downPoint.x < getWidth() / 2)) {
					requestParentDisallowIntercept(true);
					return true;
				}
				if (currentPage == pages.size() - 1 && rightEdgeView == null
						&& (downPoint.x > x || downPoint.x > getWidth() / 2)) {
					requestParentDisallowIntercept(true);
					return true;
				}
				requestParentDisallowIntercept(false);
				// Taken before lastX is updated, so it is the movement since the previous event.
				int deltaX = (int) (lastX - x);
				// Gestures that began in this view must beat the slop first; those taken over in
				// onInterceptTouchEvent already did.
				if (touchDownFlag) {
					if (!intercepted) {
						intercepted = checkHorizontalDrag(event);
					}
					if (!intercepted)
						return false;
				}

				lastX = (int) x;
				lastY = (int) y;
				if (deltaX != 0) {
					computePageTarget(downPoint, currentPage);
					// The top page's left edge follows the finger; when dragging from the right
					// half of the last page the offset is shifted by a width, e.g. width 1000 and
					// finger at 600 give -400, sliding the page left to reveal the right edge
					// view.
					dragOffset.x = lastX;
					dragOffset.y = lastY;
					int width = getWidth();
					if (downPoint.x > width / 2 && currentPage >= pages.size() - 1) {
						dragOffset.x = lastX - width;
					}
					postInvalidate();
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				lastX = (int) x;
				lastY = (int) y;
				// Velocity is in px per second. Only a release more than twice the slop from the
				// down point changes page: over 500 rightward goes back, over 500 leftward goes
				// forward, otherwise settlePage(-1) decides by halves.
				velocityTracker.computeCurrentVelocity(1000);
				int initialVelocityX = (int) velocityTracker.getXVelocity();
				if (Math.abs(lastX - this.downPoint.x) > this.touchSlop * 2) {
					if (initialVelocityX > 500 && currentPage > 0) {
						settlePage(currentPage - 1);
					} else {
						if (initialVelocityX < -500
								&& currentPage < pages.size() - 1) {
							settlePage(currentPage + 1);
						} else {
							settlePage(-1);
						}
					}
				}
				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
				// touchUp carries the page after settling, and ancestors are allowed to intercept
				// again.
				fireEvent("touchUp", currentPage);
				touchMode = 0;
				requestParentDisallowIntercept(true);
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				Log.e("aMo", "onTouchEvent : cancel");
				touchMode = 0;
				requestParentDisallowIntercept(true);
				break;
			}
			default:
			}
			run = true;
		}
		return run;
	}

}

/*
 * Shows a list of child views as pages and switches between them with touch drags or code, in one
 * of three modes. Mode 0 lays the pages side by side, scrolls the view itself and rotates each
 * visible page around the Y axis. Mode 1 stacks the pages and slides one page over its neighbour.
 * Mode 2 draws halves of two page bitmaps to imitate a turning page. A gesture flows from
 * onInterceptTouchEvent or onTouchEvent through checkDragStart into per-mode tracking; on release,
 * selectPage picks a page and scrollToPage starts a Scroller, whose positions computeScroll copies
 * back into the shared fields (currentPage, leftPage, rightPage, targetPage, dragOffset) that
 * dispatchDraw renders from. Page events are sent to a script callback through notifyPageEvent.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.pelvitix.ActivityCreator;
import com.pelvitix.ActivityUtils;
import com.pelvitix.bridge.SubFormBridge;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

import java.util.ArrayList;

/**
 * onMeasure throws unless both measure specs are EXACTLY, so this view must get a fixed or
 * match-parent size from its parent.
 */
public class PageLayout extends ViewGroup {
	/**
	 * Used only in mode 0; computeScroll applies its position to the view with scrollTo.
	 */
	private Scroller pageScroller;
	private VelocityTracker velocityTracker;
	/**
	 * Used in modes 1 and 2, where computeScroll copies its x/y into touchX/touchY and dragOffset.
	 * While it is running, dispatchDraw keeps drawing the transition instead of only the current
	 * page.
	 */
	private Scroller animScroller;
	private int touchSlop;
	private int currentPage = 0;
	/**
	 * The two pages involved in a transition. In mode 2, -1 means there is no page on that side,
	 * and the matching edge view from the container is shown instead.
	 */
	private int leftPage = 0, rightPage = 0;
	/**
	 * The page that moves, or in mode 2 the page whose half is folding over the fixed halves.
	 */
	private int targetPage = 0;
	private int pendingPage = 0;
	/**
	 * 0 while idle and 1 once a drag is recognised. It is reset on UP and CANCEL.
	 */
	private int touchState = 0;
	/**
	 * Last touch position. In modes 1 and 2, computeScroll also overwrites it with the animation
	 * position, so the e2 point in later events follows the animation.
	 */
	private int touchX, touchY;
	/**
	 * Where the gesture began. Which side of the centre it lies on decides whether the drag goes
	 * toward the previous page or the next one.
	 */
	private Point downPoint = new Point(0, 0);
	/**
	 * Position of the moving edge. In mode 1 it is the translation of the target page; in mode 2
	 * it is the fold line.
	 */
	private Point dragOffset = new Point(0, 0);
	private Camera camera;
	private Matrix matrix;
	/**
	 * Degrees of Y rotation per page width of scroll in mode 0. Pages whose angle goes beyond ±90
	 * are not drawn.
	 */
	private float pageAngle = 100f;
	private int scrollMode = 0;// 0-翻页，1-切换，2-翻页动画
	private int orientation = 0;// 0-横向，1-纵向
	private int lockMode = 0;// 0-横向，1-纵向，2-自由方向
	public ActivityCreator host = null;
	public EventTarget eventTarget = null;// 页面事件回调
	/**
	 * Until the first layout, setCurrentPage only stores the index and does not animate.
	 */
	boolean laidOut = false;
	/**
	 * Holds leftView and rightView. It is drawn only while a transition reaches past the first or
	 * last page, and addView keeps it out of pages.
	 */
	RelativeLayout container;
	View leftView = null, rightView = null;
	/**
	 * Page views in the order they were added; the list index is the page number.
	 */
	ArrayList pages = new ArrayList();
	/**
	 * pendingTap is set only when onTouchEvent itself received ACTION_DOWN, meaning no child took
	 * the gesture, so a MOVE must still pass checkDragStart. intercepting records whether that
	 * check has already recognised a drag.
	 */
	boolean pendingTap = false, intercepting = false;

	public PageLayout(Context context) {
		super(context);
		init(context);
	}

	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * host stays null when the context is not an ActivityCreator, and in that case notifyPageEvent
	 * sends nothing.
	 */
	private void init(Context context) {
		if (context instanceof ActivityCreator) {
			host = (ActivityCreator) context;
		}

		AccelerateInterpolator interpolator = new AccelerateInterpolator(1.2f);
		pageScroller = new Scroller(context);
		animScroller = new Scroller(context, interpolator);

		currentPage = pendingPage;

		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		container = new RelativeLayout(context);
		LayoutParams containerParams = container.getLayoutParams();
		if (containerParams == null) {
			containerParams = new LayoutParams(0, 0);
			container.setLayoutParams(containerParams);
		}
		containerParams.width = LayoutParams.FILL_PARENT;
		containerParams.height = LayoutParams.FILL_PARENT;
		// This call goes through the overridden addView, which keeps the container out of pages
		// because the container is compared with itself.
		addView(container);

		camera = new Camera();
		matrix = new Matrix();
		// scrollMode is still 0 here, so the view starts horizontal; setScrollMode and setLockMode
		// can change this later.
		if (scrollMode == 0)
			orientation = 0;
	}

	/**
	 * Draws mode 2. For horizontal layout it draws the left half of leftPage and the right half of
	 * rightPage, each from its own RGB_565 bitmap, then the folding half of targetPage squeezed
	 * between the centre and the fold, with a 40 px shadow at the fold. Example with w=800 and
	 * target==left at dx=600: the left page's right half (400..800) is drawn into 400..600 and the
	 * shadow covers 600..640. With target==right at dx=200, the right page's left half goes into
	 * 200..400 and the shadow covers 160..200.
	 */
	private void drawFlipPages(Canvas canvas, long drawingTime) {
		// The computeScrollOffset call also advances animScroller. When there is no drag and no
		// animation, every other page is hidden and only the current page is drawn.
		if (touchState == 0 && animScroller.computeScrollOffset() == false) {
			View currentView = (View) pages.get(currentPage);
			for (int i = 0; i < pages.size(); i++)
				if (i != currentPage)
					((View) pages.get(i)).setVisibility(GONE);
			currentView.bringToFront();
			drawChild(canvas, currentView, drawingTime);
			return;
		}

		int w = getWidth(), h = getHeight();
		int dx = dragOffset.x, dy = dragOffset.y;
		int left = leftPage, right = rightPage, target = targetPage;
		Bitmap lbm = null;
		Bitmap rbm = null;
		if (left >= 0) {
			lbm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			drawChild(new Canvas(lbm), (View) pages.get(left), drawingTime);
		}
		if (right >= 0) {
			rbm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			drawChild(new Canvas(rbm), (View) pages.get(right), drawingTime);
		}
		boolean draw = false;
		if (leftView != null)
			leftView.setVisibility(GONE);
		if (rightView != null)
			rightView.setVisibility(GONE);
		// A side of -1 has no bitmap, so that half stays empty and the container's edge view shows
		// through.
		if (left == -1 && leftView != null) {
			leftView.setVisibility(VISIBLE);
			draw = true;
		}
		if (right == -1 && rightView != null) {
			rightView.setVisibility(VISIBLE);
			draw = true;
		}
		if (draw)
			drawChild(canvas, container, drawingTime);
		Paint paint = new Paint();
		if (lbm != null) {
			Rect sr, dr;
			if (orientation == 0) {
				sr = new Rect(0, 0, w / 2, h);
				dr = new Rect(0, 0, w / 2, h);
			} else {
				sr = new Rect(0, 0, w, h / 2);
				dr = new Rect(0, 0, w, h / 2);
			}
			canvas.drawBitmap(lbm, sr, dr, paint);
		}
		if (rbm != null) {
			Rect sr, dr;
			if (orientation == 0) {
				sr = new Rect(w / 2, 0, w, h);
				dr = new Rect(w / 2, 0, w, h);
			} else {
				sr = new Rect(0, h / 2, w, h);
				dr = new Rect(0, h / 2, w, h);
			}
			canvas.drawBitmap(rbm, sr, dr, paint);
		}
		if (target == left) {
			int[] sc = new int[] { 0x80333333, 0x00222222, 0x00111111 };
			GradientDrawable gradientDrawable;
			if (orientation == 0) {
				gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT, sc);
				gradientDrawable.setBounds(dx, 0, dx + 40, h);
			} else {
				gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, sc);
				gradientDrawable.setBounds(0, dy, w, dy + 40);
			}
			gradientDrawable.draw(canvas);
			Rect sr, dr;
			if (orientation == 0) {
				sr = new Rect(w / 2, 0, w, h);
				dr = new Rect(w / 2, 0, dx, h);
			} else {
				sr = new Rect(0, h / 2, w, h);
				dr = new Rect(0, h / 2, w, dy);
			}
			if (lbm != null)
				canvas.drawBitmap(lbm, sr, dr, paint);
		} else if (target == right) {
			int[] sc = new int[] { 0x00111111, 0x00222222, 0x80333333 };
			GradientDrawable gradientDrawable;
			if (orientation == 0) {
				gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT, sc);
				gradientDrawable.setBounds(dx - 40, 0, dx, h);
			} else {
				gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, sc);
				gradientDrawable.setBounds(0, dy - 40, w, dy);
			}
			gradientDrawable.draw(canvas);
			Rect sr, dr;
			if (orientation == 0) {
				sr = new Rect(0, 0, w / 2, h);
				dr = new Rect(dx, 0, w / 2, h);
			} else {
				sr = new Rect(0, 0, w, h / 2);
				dr = new Rect(0, dy, w, h / 2);
			}
			if (rbm != null)
				canvas.drawBitmap(rbm, sr, dr, paint);
		}
		if (lbm != null)
			lbm.recycle();
		if (right != left && rbm != null)
			rbm.recycle();
	}

	/**
	 * Picks the pages for a mode 1 drag. A touch on the first half makes the current page the
	 * mover over the previous page, which it uncovers; a touch on the second half slides the next
	 * page in over the current one. At the first or last page both fields stay on the current
	 * page, and dispatchDraw then draws only that page, shifted.
	 */
	private void chooseNeighbors(Point p, int page) {
		leftPage = page;
		targetPage = page;
		int w = getWidth(), h = getHeight();
		if (orientation == 0) {
			if (p.x < w / 2) {
				if (page > 0)
					leftPage = page - 1;
			} else {// (p.x > w / 2)
				if (page < pages.size() - 1) {
					leftPage = page;
					targetPage = page + 1;
				}
			}
		} else {
			if (p.y < h / 2) {
				if (page > 0)
					leftPage = page - 1;
			} else {// (p.y > h / 2)
				if (page < pages.size() - 1) {
					leftPage = page;
					targetPage = page + 1;
				}
			}
		}
	}

	/**
	 * Builds the callback argument: the sender component, the action name, the orientation name,
	 * pageIndex0 (the page before any change), e1 (the gesture start) and e2 (the latest touch).
	 */
	private void notifyPageEvent(String eventName, int index0) {
		if (host != null && eventTarget != null) {
			ScriptObject vars = new ScriptObject(ScriptObject.PROTOTYPE);
			vars.put("sender", ActivityCreator.getComponent(this));
			vars.put("action", eventName);
			vars.put("orient", orientation == 0 ? "horizontal" : "vertical");
			vars.put("pageIndex0", index0);
			ScriptObject e1 = new ScriptObject(ScriptObject.PROTOTYPE);
			e1.put("x", downPoint.x);
			e1.put("y", downPoint.y);
			ScriptObject e2 = new ScriptObject(ScriptObject.PROTOTYPE);
			e2.put("x", touchX);
			e2.put("y", touchY);
			vars.put("e1", e1);
			vars.put("e2", e2);
			host.invokeCallback(eventTarget, new Object[] { vars });
		}
	}

	/**
	 * Decides whether the move since DOWN is a drag. touchX/touchY still hold the DOWN position
	 * here, because both callers run this check before updating them.
	 */
	private boolean checkDragStart(MotionEvent event) {
		if (event.getPointerCount() > 1)
			return false;

		float x = event.getX();
		float y = event.getY();
		int offsetX = (int) Math.abs(touchX - x);
		int offsetY = (int) Math.abs(touchY - y);

		// With lockMode 2, a move past the slop on either axis starts the drag, and the larger
		// axis sets the orientation. Example with slop 16: a move of (30, 10) starts a horizontal
		// drag.
		if (lockMode == 2 && (offsetX > touchSlop || offsetY > touchSlop)) {
			touchState = 1;
			if (offsetX > offsetY)
				orientation = 0;
			else
				orientation = 1;
		} else if (lockMode == 0) {
			orientation = 0;// 独占单一方向
			if (offsetX > touchSlop && offsetY < touchSlop) {
				touchState = 1;
			}
		} else if (lockMode == 1) {
			orientation = 1;
			if (offsetY > touchSlop && offsetX < touchSlop) {
				touchState = 1;
			}
		}

		if (touchState == 1) {// 开始拖动时触发
			int index0 = currentPage, index1 = currentPage;
			notifyPageEvent("touchDown", index0);// index0=index1
		}

		return touchState == 1;
	}

	/**
	 * Sets up mode 2 from the current touch. A start on the first half pairs the previous page
	 * with the current one; a start on the second half pairs the current page with the next. A
	 * missing page becomes -1, and the fold is then held 40 px away from the centre on that side.
	 * Example: w=800 on page 0, down at x=100 and dragged to 500, gives dragOffset.x = min(500,
	 * 360) = 360, left=-1, right=0 and target=right. The side of the centre the fold is on picks
	 * the page that is turning.
	 */
	private void prepareFlip() {
		dragOffset.x = touchX;
		dragOffset.y = touchY;
		int w = getWidth(), h = getHeight();
		targetPage = -1;
		int left = -1, right = -1;
		if (orientation == 0) {
			if (downPoint.x < w / 2) {
				if (currentPage > 0)
					left = currentPage - 1;
				else
					dragOffset.x = Math.min(dragOffset.x, w / 2 - 40);
				right = currentPage;
			} else {// (downPoint.x >= w / 2)
				left = currentPage;
				if (currentPage < pages.size() - 1)
					right = currentPage + 1;
				else
					dragOffset.x = Math.max(dragOffset.x, w / 2 + 40);
			}
			if (dragOffset.x < w / 2)
				targetPage = right;
			else
				targetPage = left;
		} else {
			if (downPoint.y < h / 2) {
				if (currentPage > 0)
					left = currentPage - 1;
				else
					dragOffset.y = Math.min(dragOffset.y, h / 2 - 40);
				right = currentPage;
			} else {// (downPoint.y >= h / 2)
				left = currentPage;
				if (currentPage < pages.size() - 1)
					right = currentPage + 1;
				else
					dragOffset.y = Math.max(dragOffset.y, h / 2 + 40);
			}
			if (dragOffset.y < h / 2)
				targetPage = right;
			else
				targetPage = left;
		}
		leftPage = left;
		rightPage = right;
	}

	/**
	 * Changes the page only if the release crossed the centre from the side the gesture began on.
	 * Starting on the first half and releasing on the second goes back one page; the reverse goes
	 * forward. The result is clamped to the valid range.
	 */
	private void settleAfterDrag() {
		int w = getWidth(), h = getHeight();
		int index0 = currentPage, index1 = currentPage;
		if ((orientation == 0 && downPoint.x < w / 2 && touchX > w / 2)
				|| (orientation == 1 && downPoint.y < h / 2 && touchY > h / 2)) {
			if (currentPage > 0)
				currentPage--;
		} else if ((orientation == 0 && downPoint.x > w / 2 && touchX < w / 2)
				|| (orientation == 1 && downPoint.y > h / 2 && touchY < h / 2)) {
			if (currentPage < pages.size() - 1)
				currentPage++;
		}
		((View) pages.get(currentPage)).bringToFront();
		postInvalidate();
		// index1 still holds the page from before the drag. If the page did not change, a pull
		// past the first page is reported as toBegin and a pull past the last page as toEnd.
		if (index1 != currentPage) {
			notifyPageEvent("pageChange", index0);
		} else {
			if (currentPage == 0
					&& ((orientation == 0 && touchX > downPoint.x) || (orientation == 1 && touchY > downPoint.y))) {
				notifyPageEvent("toBegin", index0);
			} else if (currentPage == pages.size() - 1
					&& ((orientation == 0 && touchX < downPoint.x) || (orientation == 1 && touchY < downPoint.y))) {
				notifyPageEvent("toEnd", index0);
			}
		}
	}

	/**
	 * Clamps the index and starts the move to that page. currentPage is updated right away in
	 * modes 1 and 2, so the animation runs toward a page that is already current.
	 */
	private void scrollToPage(int index) {
		int maxDuration = 1500;
		int page = Math.max(0, Math.min(index, pages.size() - 1));// 输入更规范
		int w = getWidth(), h = getHeight();
		ActivityUtils.hideSoftKeyboard(host);
		if (scrollMode == 1) {
			currentPage = page;
			((View) pages.get(currentPage)).bringToFront();
			int m = (scrollMode == 2 ? 2 : 1);
			AccelerateInterpolator interpolator = new AccelerateInterpolator(
					1.2f);
			animScroller = new Scroller(getContext(), interpolator);
			// If the mover is now the current page, it slides to offset 0 and covers the view.
			// Otherwise it slides out to (w, h), which uncovers the page underneath. The duration
			// in ms equals the distance in px; for example, dx=300 gives 300 ms.
			if (targetPage == currentPage) {
				int duration = orientation == 0 ? dragOffset.x : dragOffset.y;
				animScroller.startScroll(dragOffset.x, dragOffset.y,
						-dragOffset.x, -dragOffset.y, m * Math.abs(duration));
			} else {
				int duration = orientation == 0 ? (w - dragOffset.x)
						: (h - dragOffset.y);
				animScroller.startScroll(dragOffset.x, dragOffset.y, w
						- dragOffset.x, h - dragOffset.y, m
						* Math.abs(duration));
			}
			invalidate();
		} else if (scrollMode == 2) {
			boolean turn = page != currentPage;
			currentPage = page;
			((View) pages.get(currentPage)).bringToFront();
			// An offset still equal to downPoint means no drag took place, as with setCurrentPage.
			// Then the fold sweeps the whole view in 400 ms. After a real drag it runs to 0 or to
			// (w, h) at 2 ms per px; for example, a fold at 300 moving to 0 takes 600 ms.
			if (dragOffset.x == downPoint.x && dragOffset.y == downPoint.y
					&& turn) {
				if (targetPage == rightPage)
					animScroller.startScroll(0, 0, w, h, 400);
				else
					animScroller.startScroll(w, h, -w, -h, 400);
			} else {
				if (targetPage == rightPage) {
					int duration = orientation == 0 ? dragOffset.x : dragOffset.y;
					animScroller.startScroll(dragOffset.x, dragOffset.y,
							-dragOffset.x, -dragOffset.y, Math.abs(duration) * 2);
				} else {
					int duration = orientation == 0 ? (w - dragOffset.x)
							: (h - dragOffset.y);
					animScroller.startScroll(dragOffset.x, dragOffset.y, w
							- dragOffset.x, h - dragOffset.y, Math.abs(duration) * 2);
				}
			}
			invalidate();
		} else if (scrollMode == 0 && getScrollX() != (getWidth() * page)) {
			int scrollX = getWidth() * page;
			int distance = scrollX - getScrollX();
			int duration = Math.abs(distance) * 3;
			if (duration > maxDuration)
				duration = maxDuration;
			pageScroller.startScroll(getScrollX(), 0, distance, 0, duration);
			currentPage = page;
			invalidate();
		}
	}

	/**
	 * A negative index settles from the current drag position; any other index moves to that page,
	 * clamped to the valid range. Both paths move focus to the resulting page.
	 */
	private void selectPage(int index) {
		if (pages.size() == 0)
			return;
		if (index < 0) {
			if (scrollMode == 1) {
				// The order matters. The neighbours are chosen relative to the page at drag start,
				// then settleAfterDrag may change currentPage, and then scrollToPage compares
				// targetPage with the new current page to pick the direction.
				chooseNeighbors(downPoint, currentPage);
				settleAfterDrag();
				scrollToPage(currentPage);
			} else if (scrollMode == 2) {
				prepareFlip();
				settleAfterDrag();
				scrollToPage(currentPage);
			} else if (scrollMode == 0) {
				// The nearest page comes from rounding scrollX/w. Example: w=800 and scrollX=1300
				// give (1300+400)/800 = 2.
				int w = getWidth();
				int page = Math
						.max(0,
								Math.min((getScrollX() + w / 2) / w,
										pages.size() - 1));
				int index1 = currentPage;
				scrollToPage(page);
				if (index1 != currentPage) {
					notifyPageEvent("pageChange", index1);
				}
			}
			((View) pages.get(currentPage)).requestFocus();
		} else {
			int page = Math.max(0, Math.min(index, pages.size() - 1));
			if (page != currentPage) {
				// Sets the pair so that the lower page is underneath and the higher page moves. In
				// mode 2 targetPage is not set here, because computeScroll recomputes it on every
				// frame from the fold position.
				if (scrollMode == 1) {
					if (page > currentPage) {
						leftPage = currentPage;
						targetPage = page;
					} else {
						leftPage = page;
						targetPage = currentPage;
					}
				} else if (scrollMode == 2) {
					if (page > currentPage) {
						leftPage = currentPage;
						rightPage = page;
					} else {
						leftPage = page;
						rightPage = currentPage;
					}
				}
				int index1 = currentPage;
				scrollToPage(page);
				notifyPageEvent("pageChange", index1);
				((View) pages.get(currentPage)).requestFocus();
			} // if (page != currentPage)
		}
	}

	/** 当前页号 */
	public final int getCurrentPage() {
		return currentPage;
	}
	/** 当前页号 */
	public final void setCurrentPage(int page) {
		// Negative input is ignored and larger input is clamped to the last page. The running
		// scrollers are aborted, then a drag is faked from (w, h) when moving forward or from (0,
		// 0) when moving back, so that scrollToPage animates the full distance. A jump over
		// several pages draws only the current page and the requested page.
		if (page < 0)
			return;
		int w = getWidth(), h = getHeight();
		int newPage = Math.max(0, Math.min(page, pages.size() - 1));
		if (newPage == currentPage)
			return;
		if (!laidOut) {
			currentPage = newPage;
			return;
		}
		if (pageScroller.isFinished() == false)
			pageScroller.abortAnimation();
		if (animScroller.isFinished() == false)
			animScroller.abortAnimation();
		if (scrollMode == 1) {
			if (newPage > currentPage) {
				downPoint.x = w;
				downPoint.y = h;
				dragOffset.x = w;
				dragOffset.y = h;
				leftPage = currentPage;
				targetPage = newPage;
			} else {
				downPoint.x = 0;
				downPoint.y = 0;
				dragOffset.x = 0;
				dragOffset.y = 0;
				leftPage = newPage;
				targetPage = currentPage;
			}
		} else if (scrollMode == 2) {
			if (newPage > currentPage) {
				downPoint.x = w;
				downPoint.y = h;
				dragOffset.x = w;
				dragOffset.y = h;
				leftPage = currentPage;
				rightPage = newPage;
				targetPage = currentPage;
			} else {
				downPoint.x = 0;
				downPoint.y = 0;
				dragOffset.x = 0;
				dragOffset.y = 0;
				leftPage = newPage;
				rightPage = currentPage;
				targetPage = currentPage;
			}
		}
		scrollToPage(newPage);
	}
	/** 滑动方向，"horizontal"-水平，"vertical"-纵向 */
	public final String getOrientation() {
		return orientation == 0 ? "horizontal" : "vertical";
	}
	/** 翻页模式，0-滑动翻页，1-拖动切换，2-翻页动画 */
	public final void setScrollMode(int mode) {
		// onLayout and dispatchDraw read scrollMode on each pass, so pages are rearranged at the
		// next layout.
		scrollMode = mode;
		if (scrollMode == 0)// setScrollMode后锁定方向
			orientation = 0;// 翻页为水平模式
	}
	/** 滑动约束，0-只允许水平，1-只允许纵向，2-自由方向 */
	public final void setLockMode(int mode) {
		// A vertical orientation is used only outside mode 0 with lockMode 1. With lockMode 2 the
		// orientation starts horizontal, and checkDragStart picks it again for each gesture.
		lockMode = mode;
		if (scrollMode != 0 && lockMode == 1) {// 只允许纵向
			orientation = 1;// 面板为纵向模式
		} else {
			orientation = 0;// 面板为水平模式
		}
	}
	/** 左侧视图，固定于容器左上角 */
	public final void setLeftView(View view) {
		// Replaces any earlier left view. The alignment rules are added after the view is
		// attached, so they apply at the container's next layout.
		if (leftView != null)
			container.removeView(leftView);
		leftView = view;
		container.addView(leftView);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) leftView
				.getLayoutParams();
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	}
	/** 右侧视图，固定于容器右下角 */
	public final void setRightView(View view) {
		if (rightView != null)
			container.removeView(rightView);
		rightView = view;
		container.addView(rightView);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rightView
				.getLayoutParams();
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}
	@Override
	public void addView(View child) {
		super.addView(child);
		if (!container.equals(child))
			pages.add(child);
	}

	@Override
	public void computeScroll() {
		// In mode 0 this moves the view's own scroll. In modes 1 and 2 it feeds the animation
		// position into touchX/touchY and dragOffset. Returning without an invalidate once the
		// scroller is finished ends the frame loop.
		if (scrollMode == 0) {// 翻页
			if (pageScroller.computeScrollOffset() == true) {
				scrollTo(pageScroller.getCurrX(), pageScroller.getCurrY());
			} else {
				return;
			}
		} else {// 翻页或切换动画
			if (animScroller.computeScrollOffset() == true) {
				touchX = animScroller.getCurrX();
				touchY = animScroller.getCurrY();
				dragOffset.x = touchX;
				dragOffset.y = touchY;
				// Like prepareFlip, this picks the turning page by the side of the centre the fold
				// is on. If one neighbour is -1, the page that exists is used.
				if (scrollMode == 2) {
					dragOffset.x = touchX;
					dragOffset.y = touchY;
					int w = getWidth(), h = getHeight();
					if (orientation == 0) {
						if (dragOffset.x < w / 2)
							targetPage = rightPage;
						else
							targetPage = leftPage;
					} else {
						if (dragOffset.y < h / 2)
							targetPage = rightPage;
						else
							targetPage = leftPage;
					}
					if (leftPage == -1)
						targetPage = rightPage;
					if (rightPage == -1)
						targetPage = leftPage;
				}
			} else {
				return;
			}
		}
		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long drawingTime = getDrawingTime();
		int count = pages.size();
		if (count == 0)
			return;

		if (scrollMode == 1) {
			if (touchState == 0 && animScroller.computeScrollOffset() == false) {
				View currentView = (View) pages.get(currentPage);
				for (int i = 0; i < pages.size(); i++)
					if (i != currentPage)
						((View) pages.get(i)).setVisibility(GONE);
				currentView.bringToFront();
				drawChild(canvas, currentView, drawingTime);
				return;
			}
			// The lower page is drawn first unless it is itself the mover, which is the case at
			// the first or last page.
			if (targetPage != leftPage)
				drawChild(canvas, (View) pages.get(leftPage), drawingTime);
			int w = getWidth(), h = getHeight();
			int target = targetPage;
			int dx = dragOffset.x, dy = dragOffset.y;
			boolean draw = false;// 支持leftView与rightView
			if (leftView != null) {
				leftView.setVisibility(GONE);
			}
			if (rightView != null) {
				rightView.setVisibility(GONE);
			}
			if (target == 0 && leftView != null) {
				leftView.setVisibility(VISIBLE);
				draw = true;
			}
			// A negative offset on the last page means it was pulled past the end. The right view
			// then shows in the gap, and the shadow moves to the page's trailing edge at dx+w
			// instead of its leading edge at dx.
			if (target == pages.size() - 1 && (dx < 0 || dy < 0)
					&& rightView != null) {
				rightView.setVisibility(VISIBLE);
				draw = true;
			}
			if (draw) {
				drawChild(canvas, container, drawingTime);
			}

			GradientDrawable gradientDrawable;
			if (orientation == 0) {
				if (target == pages.size() - 1 && dx < 0) {
					int[] sc = new int[] { 0x80333333, 0x00111111 };
					gradientDrawable = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT, sc);
					gradientDrawable.setBounds(dragOffset.x + w, 0,
							dragOffset.x + w + 20, h);
				} else {
					int[] sc = new int[] { 0x00111111, 0x80333333 };
					gradientDrawable = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT, sc);
					gradientDrawable.setBounds(dragOffset.x - 20, 0,
							dragOffset.x, h);
				}
			} else {
				if (target == pages.size() - 1 && dy < 0) {
					int[] sc = new int[] { 0x80333333, 0x00111111 };
					gradientDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM, sc);
					gradientDrawable.setBounds(0, dragOffset.y + h, w,
							dragOffset.y + h + 20);
				} else {
					int[] sc = new int[] { 0x00111111, 0x80333333 };
					gradientDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM, sc);
					gradientDrawable.setBounds(0, dragOffset.y - 20, w,
							dragOffset.y);
				}
			}
			gradientDrawable.draw(canvas);

			// 只沿当前滑动方向平移
			Matrix m = new Matrix();
			canvas.save();
			m.preTranslate(orientation == 0 ? dx : 0, orientation == 0 ? 0 : dy);
			canvas.concat(m);
			drawChild(canvas, (View) pages.get(target), drawingTime);
			canvas.restore();
		} else if (scrollMode == 2) {// 翻页动画
			drawFlipPages(canvas, drawingTime);
		} else {
			for (int i = 0; i < count; i++) {
				if (scrollMode == 0) {
					int w = getWidth();
					int left = i * w;
					int right = left + w;
					int sx = getScrollX();
					// Only pages overlapping the visible range [scrollX, scrollX+w] are drawn.
					// Example with angle 100, w=800 and scrollX=400: page 0 gets 50 and page 1
					// gets -50.
					if (left <= sx + w && right >= sx) {
						View v = (View) pages.get(i);
						float degree = getScrollX()
								* (pageAngle / getMeasuredWidth()) - i
								* pageAngle;
						if (degree > 90 || degree < -90)
							continue;
						// 中心点位置校准，中心点在越界时位置处于两边，达到平滑效果
						left = left < sx ? left + w : left;
						float px = left;
						float py = getHeight() / 2;
						canvas.save();
						camera.save();
						camera.rotateY(-degree);
						camera.getMatrix(matrix);
						camera.restore();
						matrix.preTranslate(-px, -py);
						matrix.postTranslate(px, py);
						canvas.concat(matrix);
						drawChild(canvas, v, drawingTime);
						canvas.restore();
					}
				}
			}
		}
	}
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		child.setVisibility(VISIBLE);
		if (child instanceof ViewGroup && child.getTag() instanceof SubFormBridge) {
			SubFormBridge subFormBridge = (SubFormBridge) child.getTag();
			if (!subFormBridge.loaded) {
				if (child.getVisibility() == GONE)
					child.setVisibility(VISIBLE);
				subFormBridge.delayLoad();
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Once a drag is under way, this view takes every MOVE, so the children stop receiving the
		// gesture.
		if (action == MotionEvent.ACTION_MOVE && (touchState != 0)) {
			// 已开始拖动，直接拦截
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			intercepting = checkDragStart(event);
			return intercepting;
		// Stops any running animation, so a new touch starts from where the animation stopped.
		case MotionEvent.ACTION_DOWN:
			pendingTap = false;
			intercepting = false;
			if (pageScroller.isFinished() == false)
				pageScroller.abortAnimation();
			if (animScroller.isFinished() == false)
				animScroller.abortAnimation();
			downPoint = new Point((int) x, (int) y);
			touchX = (int) x;
			touchY = (int) y;
			if (scrollMode == 0) {
				touchState = pageScroller.isFinished() ? 0 : 1;
			} else {
				touchState = animScroller.isFinished() ? 0 : 1;
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.e("PageLayout", "onInterceptTouchEvent up:"
					+ event.getPointerCount());
			touchState = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.e("PageLayout", "onInterceptTouchEvent: cancel");
			touchState = 0;
			break;
		default:
			break;
		}
		return touchState != 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		laidOut = true;
		int count = pages.size();
		if (scrollMode == 1 || scrollMode == 2) {// 切换或动画
			container.layout(0, 0, container.getMeasuredWidth(),
					container.getMeasuredHeight());
			for (int i = 0; i < count; i++) {
				View childView = (View) pages.get(i);
				childView.layout(0, 0, childView.getMeasuredWidth(),
						childView.getMeasuredHeight());
			}
			if (count > 0)
				((View) pages.get(currentPage)).bringToFront();
		} else if (scrollMode == 0) {// 翻页
			int childLeft = 0;
			for (int i = 0; i < count; i++) {
				View childView = (View) pages.get(i);
				int childWidth = childView.getMeasuredWidth();
				childView.layout(childLeft, 0,
						childLeft + childWidth, childView.getMeasuredHeight());
				childLeft += childWidth;
			}
			scrollTo(currentPage * getWidth(), 0);// measure时也要重新滚动
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}
		final int count = getChildCount();
		// Every child, the container included, gets this view's own specs, so each one fills the
		// view.
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		if (scrollMode == 0)
			scrollTo(currentPage * getWidth(), 0);// layout不被调用也要重新滚动
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (pageScroller.isFinished() == false)
				pageScroller.abortAnimation();
			if (animScroller.isFinished() == false)
				animScroller.abortAnimation();
			touchX = (int) x;
			touchY = (int) y;
			downPoint = new Point((int) x, (int) y);
			intercepting = false;
			pendingTap = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Both deltas come from the previous touch, before it is updated. A positive value
			// means the finger moved left or up, so scrollBy moves the content forward in mode 0.
			final int deltaX = (int) (touchX - x);
			final int deltaY = (int) (touchY - y);
			if (pendingTap) {
				if (!intercepting) {
					intercepting =  checkDragStart(event);
				}
				if (!intercepting) {
					break;
				}
			}
			touchX = (int) x;
			touchY = (int) y;
			if (scrollMode == 1) {
				if (orientation == 0 && deltaX != 0 || orientation == 1
						&& deltaY != 0) {
					chooseNeighbors(downPoint, currentPage);
					dragOffset.x = touchX;
					dragOffset.y = touchY;
					int w = getWidth(), h = getHeight();
					if (orientation == 0) {
						// On the last page with a start on the second half, the offset becomes
						// negative so the page slides back. Example: w=800 and touchX=600 give
						// -200.
						if ((downPoint.x > w / 2 && currentPage >= pages.size() - 1)) {
							dragOffset.x = touchX - w;
						}
					} else {
						if ((downPoint.y > h / 2 && currentPage >= pages.size() - 1)) {
							dragOffset.y = touchY - h;
						}
					}
					postInvalidate();
				}
			} else if (scrollMode == 2) {
				if (orientation == 0 && deltaX != 0 || orientation == 1
						&& deltaY != 0) {
					prepareFlip();
					postInvalidate();
				}
			} else {
				if (orientation == 0) {
					if (deltaX != 0) {
						scrollBy(deltaX, 0);
					}
				} else {
					if (orientation == 1 && deltaY != 0) {
						scrollBy(0, deltaY);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			touchX = (int) x;
			touchY = (int) y;
			// With units of 1000, the velocities are in px per second, the same units as the 500
			// thresholds below.
			velocityTracker.computeCurrentVelocity(1000);
			int xVelocity = (int) velocityTracker.getXVelocity();
			int yVelocity = (int) velocityTracker.getYVelocity();
			int offsetX = Math.abs(touchX - downPoint.x);
			int offsetY = Math.abs(touchY - downPoint.y);

			// A release needs more than twice the slop along the current axis. Past that, a fling
			// faster than 500 px/s moves one page, with positive velocity (toward right or down)
			// going to the previous page. Slower releases settle from the position, and so does a
			// shorter drag in mode 0, which has scrolled the pages.
			if (orientation == 0 && offsetX > touchSlop * 2) {
				if (xVelocity > 500 && currentPage > 0) {
					selectPage(currentPage - 1);
				} else if (xVelocity < -500 && currentPage < pages.size() - 1) {
					selectPage(currentPage + 1);
				} else {
					selectPage(-1);
				}
			} else if (orientation == 1 && offsetY > touchSlop * 2) {
				if (yVelocity > 500 && currentPage > 0) {
					selectPage(currentPage - 1);
				} else if (yVelocity < -500 && currentPage < pages.size() - 1) {
					selectPage(currentPage + 1);
				} else {
					selectPage(-1);
				}
			} else if (scrollMode == 0 && touchState != 0) {
				selectPage(-1);
			}

			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			// touchUp reports the page after any change. touchState is cleared after selectPage so
			// that, in modes 1 and 2, dispatchDraw keeps drawing the transition while animScroller
			// runs.
			int index0 = currentPage, index1;
			index1 = currentPage;
			notifyPageEvent("touchUp", index0);
			touchState = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.e("PageLayout", "onTouchEvent : cancel");
			// In mode 0 a cancelled drag snaps to the nearest page.
			if (scrollMode == 0 && touchState != 0)
				selectPage(-1);
			touchState = 0;
			break;
		}
		return true;
	}

}

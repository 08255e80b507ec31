package com.pelvitix.ui.PLA;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Multi-column list. Header rows take the full width on top, then each adapter row goes under the
 * shortest of the columns, then the footer rows; the whole scrolls vertically. Every adapter row is
 * built, none is recycled. Positions given to the listeners count the header rows, as in ListView.
 */
public class PLA_ListView extends PLA_AbsListView implements Runnable {

	final ArrayList<View> headers = new ArrayList<View>();
	final ArrayList<View> footers = new ArrayList<View>();
	ArrayList<View> items = new ArrayList<View>();
	private final ListDataObserver observer = new ListDataObserver(this);
	private final Scroller scroller;
	private final int touchSlop;
	private final int columns;
	private ListAdapter adapter;
	private Drawable divider;
	private int dividerHeight;
	private OnListPositionListener clickListener;
	private OnListPositionHandler longClickListener;
	private VelocityTracker velocityTracker;
	private int contentHeight;
	private int touchDownY;
	private int lastY;
	private boolean moved;
	/**
	 * Index in items of the row under the finger, -1 for none.
	 */
	private int pressedItem = -1;

	public PLA_ListView(Context context, int columns) {
		super(context);
		this.columns = columns;
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		refresh();
	}

	public void addHeaderView(View view) {
		headers.add(view);
		refresh();
	}

	public void removeHeaderView(View view) {
		headers.remove(view);
		refresh();
	}

	public void addFooterView(View view) {
		footers.add(view);
		refresh();
	}

	public void removeFooterView(View view) {
		footers.remove(view);
		refresh();
	}

	public int getHeaderCount() {
		return headers.size();
	}

	public int getFooterCount() {
		return footers.size();
	}

	public void setDivider(Drawable divider) {
		this.divider = divider;
		dividerHeight = divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 0);
	}

	/**
	 * The space left under each adapter row, where the divider is drawn.
	 */
	public void setDividerHeight(int height) {
		dividerHeight = height;
		requestLayout();
	}

	public void setCacheColorHint(int color) {
		setDrawingCacheBackgroundColor(color);
	}

	public void setOnItemClickListener(OnListPositionListener listener) {
		clickListener = listener;
	}

	public void setOnItemLongClickListener(OnListPositionHandler listener) {
		longClickListener = listener;
	}

	/**
	 * Scrolls back to the top.
	 */
	public void resetSelection() {
		scroller.forceFinished(true);
		scrollTo(0, 0);
	}

	/**
	 * Drops the pressed row, so the touch going on gives no click or long click.
	 */
	public void clearSelection() {
		removeCallbacks(this);
		pressedItem = -1;
	}

	/**
	 * Binds every adapter row again, handing the rows already built back to the adapter, and puts
	 * the rows in order: headers, adapter rows, footers.
	 */
	final void refresh() {
		int count = adapter == null ? 0 : adapter.getCount();
		ArrayList<View> rows = new ArrayList<View>();
		for (int i = 0; i < count; i++)
			rows.add(adapter.getView(i, i < items.size() ? items.get(i) : null, this));
		items = rows;
		removeAllViews();
		for (View row : headers)
			addView(row);
		for (View row : items)
			addView(row);
		for (View row : footers)
			addView(row);
	}

	private static void measureRow(View row, int width) {
		int height = row.getLayoutParams().height;
		// A fixed height is kept; any other row takes the height it needs.
		row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int inner = width - getPaddingLeft() - getPaddingRight();
		for (View row : headers)
			measureRow(row, inner);
		for (View row : items)
			measureRow(row, inner / columns);
		for (View row : footers)
			measureRow(row, inner);
		setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
	}

	private static int layoutRows(ArrayList<View> rows, int left, int top) {
		for (View row : rows) {
			row.layout(left, top, left + row.getMeasuredWidth(), top + row.getMeasuredHeight());
			top += row.getMeasuredHeight();
		}
		return top;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = layoutRows(headers, left, getPaddingTop());
		int columnWidth = (r - l - left - getPaddingRight()) / columns;
		int[] columnTops = new int[columns];
		Arrays.fill(columnTops, top);
		for (View item : items) {
			// The shortest column takes the row; of equal ones, the leftmost.
			int column = 0;
			for (int i = 1; i < columns; i++)
				if (columnTops[i] < columnTops[column])
					column = i;
			int x = left + column * columnWidth;
			item.layout(x, columnTops[column], x + item.getMeasuredWidth(),
					columnTops[column] + item.getMeasuredHeight());
			columnTops[column] += item.getMeasuredHeight() + dividerHeight;
			top = Math.max(top, columnTops[column]);
		}
		contentHeight = layoutRows(footers, left, top) + getPaddingBottom();
		if (getScrollY() > maxScroll())
			scrollTo(0, maxScroll());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (divider == null || dividerHeight <= 0)
			return;
		for (View item : items) {
			divider.setBounds(item.getLeft(), item.getBottom(), item.getRight(),
					item.getBottom() + dividerHeight);
			divider.draw(canvas);
		}
	}

	private int maxScroll() {
		return Math.max(0, contentHeight - getHeight());
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}

	private int itemAt(float x, float y) {
		Rect frame = new Rect();
		for (int i = 0; i < items.size(); i++) {
			items.get(i).getHitRect(frame);
			if (frame.contains((int) x + getScrollX(), (int) y + getScrollY()))
				return i;
		}
		return -1;
	}

	/**
	 * Touches go to the rows until the finger moves past the touch slop; then the list scrolls.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = lastY = (int) event.getY();
			moved = false;
			clearSelection();
		}
		return event.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getY() - touchDownY) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			touchDownY = lastY = y;
			moved = false;
			pressedItem = itemAt(event.getX(), y);
			if (pressedItem >= 0 && longClickListener != null)
				postDelayed(this, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(y - touchDownY) > touchSlop) {
				moved = true;
				clearSelection();
			}
			if (moved)
				scrollTo(0, Math.max(0, Math.min(getScrollY() + lastY - y, maxScroll())));
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (pressedItem >= 0 && clickListener != null) {
				playSoundEffect(SoundEffectConstants.CLICK);
				clickListener.onPosition(headers.size() + pressedItem);
			}
			velocityTracker.computeCurrentVelocity(1000);
			scroller.fling(0, getScrollY(), 0, -(int) velocityTracker.getYVelocity(), 0, 0, 0,
					maxScroll());
			invalidate();
			// fall through: the touch is over
		case MotionEvent.ACTION_CANCEL:
			clearSelection();
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	/**
	 * The long press: a handler returning true takes the press, so no click follows.
	 */
	@Override
	public void run() {
		if (pressedItem >= 0 && longClickListener.handlePosition(headers.size() + pressedItem))
			pressedItem = -1;
	}
}

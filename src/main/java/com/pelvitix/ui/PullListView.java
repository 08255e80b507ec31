/*
 * Adds a pull-to-refresh header above a list. initHeader builds the header (arrow, spinner and a
 * layout rendered from markup) and hides it with a negative top padding of headerHeight.
 * onTouchEvent tracks a downward pull that starts while the first item is visible and moves the
 * header through numbered states that updateHeaderState applies. State 3 is hidden, 1 is pulling
 * below the threshold, 0 is pulled past it and 2 is refreshing with the header fully shown. The
 * refresh listener hears of each state change, and resetHeader and startRefreshing set states
 * directly.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelvitix.ActivityCreator;
import com.pelvitix.LayoutBuilder;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.util.AmoUtils;

import java.io.InputStream;

import org.w3c.dom.Element;

public class PullListView extends CornerListView implements AbsListView.OnScrollListener {

	/**
	 * pullDownAnimation flips the arrow when the pull passes the threshold; pullUpAnimation turns
	 * it back when the pull drops below again.
	 */
	private RotateAnimation pullDownAnimation;
	private RotateAnimation pullUpAnimation;

	private LinearLayout headerLayout;
	private ImageView arrowImage;
	private ProgressBar progressBar;

	private SelectionListener refreshListener;

	/**
	 * Starts at -1 so the first updateHeaderState call always notifies the listener.
	 */
	private int previousState = -1;
	/**
	 * Header height in pixels, and also the pull distance, after dividing by 3, needed to reach
	 * state 0.
	 */
	private int headerHeight;
	/**
	 * Kept current by onScroll; a pull only starts while it is 0.
	 */
	private int firstVisibleItem;
	private boolean dragging;
	private int touchStartY;
	private int headerState;

	/**
	 * Set on the change from state 1 to 0 so that dropping back to 1 plays pullUpAnimation once;
	 * cleared on ACTION_UP.
	 */
	private boolean flipPending;
	/**
	 * Stays false until initHeader finishes, and until then every touch goes straight to the list.
	 */
	private boolean headerReady;

	public PullListView(Context context) {
		super(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates LinearLayout params if the view has none, then sets the size in place; gravity is
	 * applied only to LinearLayout params.
	 */
	private static void setLayoutSize(View view, int w, int h) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(0, 0);
			view.setLayoutParams(layoutParams);
		}
		layoutParams.width = w;
		layoutParams.height = h;

		if (layoutParams instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.LEFT
					| Gravity.CENTER_VERTICAL;
		}
	}

	/**
	 * Returns null if the asset cannot be opened or decoded, since every exception is swallowed.
	 */
	public static Drawable loadArrowDrawable(Context context) {
		Drawable drawable = null;
		try {
			AssetManager assets = context.getAssets();
			InputStream arrowStream = assets
					.open("images/tableRefreshArrow.png");
			if (arrowStream != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(arrowStream);
				arrowStream.close();
				drawable = new BitmapDrawable(bitmap);
			}
		} catch (Exception ignored) {
		}
		return drawable;
	}

	private void updateHeaderState() {
		switch (headerState) {
		case 0:
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(pullDownAnimation);
			break;
		case 1:
			progressBar.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);
			if (flipPending) {
				flipPending = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(pullUpAnimation);
			}
			break;
		case 2:
			// Zero padding shows the whole header while refreshing; state 3 pushes it fully above
			// the list again.
			headerLayout.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			break;
		case 3:
			headerLayout.setPadding(0, - 1 * headerHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			break;
		}
		// The listener gets the new state only when it differs from the one before.
		if (refreshListener != null && previousState != headerState) {
			refreshListener.onSelected(headerState);
		}
		previousState = headerState;
	}

	public final void resetHeader() {
		headerState = 3;
		updateHeaderState();
	}

	public final void initHeader(ActivityCreator owner,
			ViewElement parentWrapper, Element uiElement, Element eventBinder) {
		float scale = owner.scale;
		// Default height is 65 scaled; a positive numeric height attribute, also scaled, replaces
		// it and a non-numeric one keeps the default, e.g. scale 2 and height 40 give 80.
		int headerHeight = (int)(65 * scale);
		this.headerHeight = headerHeight;
		// height
		String value = uiElement.getAttribute("height");
		try {
			headerHeight = (int)(scale * Integer.parseInt(value));
			if (headerHeight <= 0)
				headerHeight = this.headerHeight;
			this.headerHeight = headerHeight;
		} catch (Exception e) {
			headerHeight = this.headerHeight;
		}
		setCacheColorHint(0);

		headerLayout = new LinearLayout(owner);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		if (headerLayout.getLayoutParams() == null) {
			AbsListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			headerLayout.setLayoutParams(headerLayoutParams);
		}
		if (uiElement.hasAttribute("bg")) {
			headerLayout.setBackgroundDrawable(AmoUtils.parseDrawable(uiElement.getAttribute("bg"), false));
		}

		arrowImage = new ImageView(owner);
		headerLayout.addView(arrowImage);

		setLayoutSize(arrowImage, headerHeight, headerHeight);

		if (uiElement.hasAttribute("arrowImg")) {
			arrowImage.setImageDrawable(owner.loadImage(null, uiElement.getAttribute("arrowImg")));
		} else {
			arrowImage.setImageDrawable(loadArrowDrawable(getContext()));
		}
		progressBar = new ProgressBar(owner);
		headerLayout.addView(progressBar);
		progressBar.setVisibility(View.GONE);
		int progressBarSize = (int)(20 * scale);
		setLayoutSize(progressBar, progressBarSize, progressBarSize);
		ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams progressBarParams = ((ViewGroup.MarginLayoutParams) layoutParams);
			// Equal side margins centre the spinner in a slot as wide as the arrow, e.g. header
			// 130 and spinner 40 leave 45 on each side.
			progressBarParams.leftMargin = (headerHeight - progressBarSize) / 2;
			progressBarParams.rightMargin = (headerHeight - progressBarSize) / 2;
		}

		RelativeLayout uiLayout = new RelativeLayout(owner);
		headerLayout.addView(uiLayout);
		setLayoutSize(uiLayout, ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		uiLayout.setBackgroundColor(0);
		// Nothing inside the rendered header can take focus.
		uiLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		LayoutBuilder builder = new LayoutBuilder(owner);
		builder.scale = scale;
		builder.pendingLoad = true;
		ViewElement wrapper = LayoutBuilder.createWrapper(parentWrapper,
				uiLayout);
		uiLayout.setTag(wrapper);
		builder.renderLayout(wrapper, uiLayout, eventBinder);
		// Exposes the rendered header to scripts under refreshHeader.
		parentWrapper.put("refreshHeader", wrapper);
		ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
		if (headerParams == null) {
			headerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The header is measured before it is added so it has a measured size; its WRAP_CONTENT
		// height is measured unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0,
				headerParams.width);
		int childHeightSpec;
		int lpHeight = headerParams.height;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		headerLayout.measure(childWidthSpec, childHeightSpec);
		// pad the top border
		this.headerLayout.setPadding(0, - 1 * headerHeight, 0, 0);
		this.headerLayout.invalidate();

		// Added as a non-selectable header with no data.
		addHeaderView(this.headerLayout, null, false);

		// Listening to its own scrolling serves only to track firstVisibleItem.
		setOnScrollListener(this);

		pullDownAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pullDownAnimation.setInterpolator(new LinearInterpolator());
		pullDownAnimation.setDuration(250);
		// fillAfter keeps the arrow rotated after the animation ends.
		pullDownAnimation.setFillAfter(true);

		pullUpAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pullUpAnimation.setInterpolator(new LinearInterpolator());
		pullUpAnimation.setDuration(200);
		pullUpAnimation.setFillAfter(true);

		headerState = 3;
		headerReady = true;
	}

	public final void setRefreshListener(SelectionListener listener) {
		this.refreshListener = listener;
	}

	public final void startRefreshing() {
		headerState = 2;
		updateHeaderState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!headerReady) {
			return super.onTouchEvent(event);
		}
		// While refreshing, gestures scroll the list normally.
		if (headerState == 2) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only if it starts with the first item visible; a move can also
			// start one later, once the list reaches the top.
			if (firstVisibleItem == 0 && !dragging) {
				dragging = true;
				touchStartY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
			// On release, a pull below the threshold hides the header and one past it starts
			// refreshing.
			if (headerState != 2) {
				if (headerState == 1) {
					headerState = 3;
					updateHeaderState();
				}
				if (headerState == 0) {
					headerState = 2;
					updateHeaderState();
				}
			}
			dragging = false;
			flipPending = false;
			break;

		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			if (!dragging && firstVisibleItem == 0) {
				dragging = true;
				touchStartY = y;
			}
			if (headerState != 2 && dragging) {
				// Pull distance is finger travel divided by 3; state 0 falls back to 1 below
				// headerHeight and to 3 once the finger is back at or above the start.
				if (headerState == 0) {
					setSelection(0);
					if ((y - touchStartY) / 3 < headerHeight
							&& y - touchStartY > 0) {
						headerState = 1;
						updateHeaderState();
					} else if (y - touchStartY <= 0) {
						headerState = 3;
						updateHeaderState();
					}
				}
				// Reaching headerHeight moves to state 0 and marks the arrow to flip back if the
				// pull later shrinks.
				if (headerState == 1) {
					setSelection(0);
					if ((y - touchStartY) / 3 >= headerHeight) {
						headerState = 0;
						flipPending = true;
						updateHeaderState();
					} else if (y - touchStartY <= 0) {
						headerState = 3;
						updateHeaderState();
					}
				}
				// Several blocks can run on one event, so a state set above gets its padding in
				// the same move.
				if (headerState == 3) {
					if (y - touchStartY > 0) {
						headerState = 1;
						updateHeaderState();
					}
				}
				// Padding grows with the pull, e.g. headerHeight 130 and a 180 px drag give -130 +
				// 60 = -70, showing 60 px of header.
				if (headerState == 1) {
					headerLayout.setPadding(0, -1 * headerHeight
							+ (y - touchStartY) / 3, 0, 0);
				}
				if (headerState == 0) {
					headerLayout.setPadding(0, (y - touchStartY) / 3
							- headerHeight, 0, 0);
				}
			}
			break;
		}
		// Every event is still passed on to the list.
		return super.onTouchEvent(event);
	}

}

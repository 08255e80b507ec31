package com.pelvitix.ui.PLA;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelvitix.ActivityCreator;
import com.pelvitix.LayoutBuilder;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.ui.PullListView;
import com.pelvitix.util.AmoUtils;

import org.w3c.dom.Element;

/**
 * Pull-to-refresh multi-column list, with the header states of PullListView: 3 = header hidden,
 * 1 = pulled below the threshold, 0 = pulled past it (release refreshes), 2 = refreshing until
 * resetHeader is called.
 */
public class MultiColPullListView extends PLA_ListView {

	private LinearLayout headerLayout;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private OnListStateListener refreshListener;
	private int headerHeight;
	private int headerState = 3;
	private int touchStartY;

	public MultiColPullListView(ActivityCreator owner, int cols) {
		super(owner, cols);
	}

	/**
	 * Builds the refresh header from eventBinder, the refreshHeader component, and adds it as the
	 * first header row, hidden. uiElement's height (unscaled, default 65), bg and arrowImg apply.
	 */
	public final void initHeader(ActivityCreator owner,
			ViewElement parentWrapper, Element uiElement, Element eventBinder) {
		float scale = owner.scale;
		headerHeight = (int) (65 * scale);
		try {
			int height = (int) (scale * Integer.parseInt(uiElement.getAttribute("height")));
			if (height > 0)
				headerHeight = height;
		} catch (Exception ignored) {
		}
		setCacheColorHint(0);
		headerLayout = new LinearLayout(owner);
		headerLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		headerLayout.setLayoutParams(new PLA_AbsListView.LayoutParams());
		if (uiElement.hasAttribute("bg"))
			headerLayout.setBackgroundDrawable(AmoUtils.parseDrawable(uiElement.getAttribute("bg"), false));
		arrowImage = new ImageView(owner);
		arrowImage.setImageDrawable(uiElement.hasAttribute("arrowImg")
				? owner.loadImage(null, uiElement.getAttribute("arrowImg"))
				: PullListView.loadArrowDrawable(owner));
		headerLayout.addView(arrowImage, new LinearLayout.LayoutParams(headerHeight, headerHeight));
		progressBar = new ProgressBar(owner);
		progressBar.setVisibility(View.GONE);
		int progressBarSize = (int) (20 * scale);
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(progressBarSize, progressBarSize);
		// Centres the bar in a square as wide as the arrow.
		progressBarParams.leftMargin = progressBarParams.rightMargin = (headerHeight - progressBarSize) / 2;
		headerLayout.addView(progressBar, progressBarParams);
		RelativeLayout uiLayout = new RelativeLayout(owner);
		headerLayout.addView(uiLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		// Views inside the header cannot take focus away from the list.
		uiLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		LayoutBuilder builder = new LayoutBuilder(owner);
		builder.scale = scale;
		builder.pendingLoad = true;
		ViewElement wrapper = LayoutBuilder.createWrapper(parentWrapper, uiLayout);
		uiLayout.setTag(wrapper);
		builder.renderLayout(wrapper, uiLayout, eventBinder);
		parentWrapper.put("refreshHeader", wrapper);
		// A negative top padding equal to headerHeight hides the header above the list.
		headerLayout.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerLayout);
	}

	public final void setRefreshListener(OnListStateListener listener) {
		refreshListener = listener;
	}

	public final void resetHeader() {
		setHeaderState(3);
	}

	public final void startRefreshing() {
		setHeaderState(2);
	}

	private void setHeaderState(int state) {
		if (headerLayout == null || state == headerState)
			return;
		arrowImage.clearAnimation();
		// The arrow turns over on passing the threshold, and back on returning below it.
		if (state == 0 || headerState == 0 && state == 1) {
			RotateAnimation turn = new RotateAnimation(state == 0 ? 0 : -180, state == 0 ? -180 : 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			turn.setDuration(250);
			turn.setFillAfter(true);
			arrowImage.startAnimation(turn);
		}
		arrowImage.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		if (state >= 2)
			headerLayout.setPadding(0, state == 2 ? 0 : -headerHeight, 0, 0);
		headerState = state;
		if (refreshListener != null)
			refreshListener.onStateChange(state);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, touches only scroll the list.
		if (headerLayout != null && headerState != 2) {
			int y = (int) event.getY();
			int action = event.getAction();
			// A pull is measured from where the finger was when the list was last at its top.
			if (action == MotionEvent.ACTION_DOWN || getScrollY() > 0)
				touchStartY = y;
			// The header follows at one third of the finger distance.
			int pull = (y - touchStartY) / 3;
			if (action == MotionEvent.ACTION_MOVE && pull > 0) {
				headerLayout.setPadding(0, pull - headerHeight, 0, 0);
				setHeaderState(pull >= headerHeight ? 0 : 1);
			} else if (action == MotionEvent.ACTION_MOVE) {
				setHeaderState(3);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				setHeaderState(headerState == 0 ? 2 : 3);
			}
		}
		boolean handled = super.onTouchEvent(event);
		// Keeps the list at its top while the header is pulled.
		if (headerState < 2)
			scrollTo(0, 0);
		return handled;
	}
}

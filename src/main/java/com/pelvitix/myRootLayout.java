/*
 * Form root layout that, after positioning its children, calls the form's runOnLayout only when
 * its bounds changed.
 */
package com.pelvitix;

import android.widget.RelativeLayout;

/**
 * 模块根容器: 布局变化后触发模块的onLayout事件
 */
final class myRootLayout extends RelativeLayout {
	final ActivityCreator activity;

	myRootLayout(ActivityCreator activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed)
			activity.runOnLayout();
	}
}

package com.pelvitix.ui.PLA;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Base of the multi-column list, whose rows carry PLA_AbsListView.LayoutParams.
 */
public abstract class PLA_AbsListView extends ViewGroup {

	public PLA_AbsListView(Context context) {
		super(context);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams() {
			super(MATCH_PARENT, WRAP_CONTENT);
		}
	}
}

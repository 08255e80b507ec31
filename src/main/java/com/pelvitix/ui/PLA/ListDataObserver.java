package com.pelvitix.ui.PLA;

import android.database.DataSetObserver;

/**
 * Rebuilds the list's rows when its adapter's data changes.
 */
final class ListDataObserver extends DataSetObserver {
	final PLA_ListView list;

	ListDataObserver(PLA_ListView list) {
		this.list = list;
	}

	@Override
	public void onChanged() {
		list.refresh();
	}

	@Override
	public void onInvalidated() {
		list.refresh();
	}
}

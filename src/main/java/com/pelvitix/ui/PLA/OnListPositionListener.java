package com.pelvitix.ui.PLA;

public interface OnListPositionListener {
	/**
	 * Called with the clicked row's position, header rows counted.
	 */
	public void onPosition(int position);
}

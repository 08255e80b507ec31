package com.pelvitix.ui.PLA;

public interface OnListPositionHandler {
	/**
	 * Called with the long-pressed row's position, header rows counted; true consumes the press,
	 * so no click follows.
	 */
	public boolean handlePosition(int position);
}

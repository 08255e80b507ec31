/*
 * Closes the call memo overlay when its button is clicked.
 */
package com.pelvitix.appEx;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		CallMemoPopup.dismissPopup(v.getContext());
	}

}

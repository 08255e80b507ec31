/*
 * Click handler that hides the floating view by passing the clicked view's context to tester's
 * static hideFloat.
 */
package com.pelvitix;

import android.view.View;

final class ContextClickListener implements View.OnClickListener {
    final tester activity;

    ContextClickListener(tester activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        tester.hideFloat(v.getContext());
    }
}

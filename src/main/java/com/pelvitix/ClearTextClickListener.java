/*
 * Click handler that empties both text outputs: the static log view shared through tester and this
 * activity's output view.
 */
package com.pelvitix;

import android.view.View;

final class ClearTextClickListener implements View.OnClickListener{
    final tester activity;

    ClearTextClickListener(tester activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        tester.logView.setText("");
        activity.outputView.setText("");
    }
}

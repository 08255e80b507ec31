/*
 * Click handler that toggles the shared floating layout: a layout attached to a parent is hidden,
 * and a detached one is shown, both using the clicked view's context.
 */
package com.pelvitix;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener{
    final tester activity;

    ToggleClickListener(tester activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if(tester.floatLayout.getParent()!=null){
           tester.hideFloat(v.getContext());
        }else{
           tester.showFloat(v.getContext());
        }
    }

}

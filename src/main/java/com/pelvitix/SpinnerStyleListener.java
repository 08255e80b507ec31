/*
 * Restyles the selected spinner item's view with the public textSize and textColor fields, which
 * callers may change after construction.
 */
package com.pelvitix;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class SpinnerStyleListener implements AdapterView.OnItemSelectedListener{
    final LayoutBuilder owner;
    public int textSize;
    public int textColor;
    SpinnerStyleListener(LayoutBuilder owner){
        this.owner = owner;
        // A size of 0 leaves the text size alone; the color defaults to opaque black.
        this.textSize = 0;
        this.textColor = 0xff000000;
    }
    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        TextView txt = (TextView)view;
        if(textSize>0)
            txt.setTextSize(textSize);
        txt.setTextColor(textColor);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}

/*
 * Callback interface that receives the index of a selected item.
 */
package com.pelvitix.ui;

public interface SelectionListener {
    public void onSelected(int index);
}

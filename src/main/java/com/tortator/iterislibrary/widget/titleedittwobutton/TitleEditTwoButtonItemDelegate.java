/*
 * Callback interface that receives a TitleEditTwoButtonItem reported as changed.
 */
package com.tortator.iterislibrary.widget.titleedittwobutton;

public interface TitleEditTwoButtonItemDelegate {
    void itemChanged(TitleEditTwoButtonItem item);
}

/*
 * Callback a TitleSpinnerView calls when the user picks a different option for an item.
 */
package com.tortator.iterislibrary.widget.titlespinner;

public interface TitleSpinnerDelegate {
    void titleSpinnerItemChanged(TitleSpinnerItem item);
}

/*
 * Callback a TitleButtonItem invokes with itself when its row's button is clicked.
 */
package com.tortator.iterislibrary.widget.titlebutton;

public interface TitleButtonDelegate {
    void onTitleButtonPressed(TitleButtonItem object);
}

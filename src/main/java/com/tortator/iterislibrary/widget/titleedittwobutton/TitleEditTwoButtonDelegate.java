/*
 * Callbacks a TitleEditTwoButtonItem invokes with itself for a left or right button click.
 */
package com.tortator.iterislibrary.widget.titleedittwobutton;

public interface TitleEditTwoButtonDelegate {
    void leftButtonPressed(TitleEditTwoButtonItem item);
    void rightButtonPressed(TitleEditTwoButtonItem item);
}

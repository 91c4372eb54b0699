/*
 * Receives left and right button presses, each with its pressed item.
 */
package com.tortator.iterislibrary.widget.twobutton;

public interface TwoButtonDelegate {
    public void onLeftButtonPressed(TwoButtonItem item);
    public void onRightButtonPressed(TwoButtonItem item);
}

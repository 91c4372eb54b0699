package com.tortator.iterislibrary.widget.twobutton;

/**
 * Data item for 2 buttons presented side by side.
 * Used with TwoButton
 ***/

public class TwoButtonItem {

    public String leftButtonTitle;
    public String rightButtonTitle;

    /**
     * May be null, in which case presses are ignored.
     */
    private TwoButtonDelegate _delegate;

    /**
     * Free for the caller. This class never reads it.
     */
    public Object data;

    public TwoButtonItem(String leftButtonTitle, String rightButtonTitle, Object data, TwoButtonDelegate delegate) {
        this.leftButtonTitle = leftButtonTitle;
        this.rightButtonTitle = rightButtonTitle;
        this.data = data;

        _delegate = delegate;
    }

    /**
     * Tells the delegate when the left button is pressed
     ***/

    protected void leftButtonPressed(){
        // With no delegate, the press is dropped.
        if (_delegate != null) {
            _delegate.onLeftButtonPressed(this);
        }
    }

    /**
     * Tells the delegate when the right button is pressed
     ***/

    protected void rightButtonPressed(){
        if (_delegate != null) {
            _delegate.onRightButtonPressed(this);
        }
    }
}

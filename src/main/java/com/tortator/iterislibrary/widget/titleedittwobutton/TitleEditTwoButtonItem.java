/*
 * Public title, left and right button texts and a data payload for one TitleEditTwoButton row;
 * leftButtonPressed and rightButtonPressed pass the item to the delegate, if any.
 */
package com.tortator.iterislibrary.widget.titleedittwobutton;

public class TitleEditTwoButtonItem {
    private TitleEditTwoButtonDelegate _delegate;

    public String title;
    public String leftButtonText;
    public String rightButtonText;
    /**
     * Caller's payload, carried for the delegate to read; the row never shows it.
     */
    public Object data;

    public TitleEditTwoButtonItem(String inTitle, String inLeftButtonText,
                                  String inRightButtonText, TitleEditTwoButtonDelegate inDelegate,
                                  Object inData) {
        title = inTitle;
        leftButtonText = inLeftButtonText;
        rightButtonText = inRightButtonText;
        _delegate = inDelegate;
        data = inData;
    }

    protected void leftButtonPressed() {
        // Without a delegate, clicks on either button have no effect.
        if (_delegate != null) {
            _delegate.leftButtonPressed(this);
        }
    }

    protected void rightButtonPressed() {
        if (_delegate != null) {
            _delegate.rightButtonPressed(this);
        }
    }
}

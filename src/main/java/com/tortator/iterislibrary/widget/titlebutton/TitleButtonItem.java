/*
 * Public title, button text and a free data payload for one TitleButton row, plus an optional
 * delegate that buttonPressed notifies.
 */
package com.tortator.iterislibrary.widget.titlebutton;

public class TitleButtonItem {

    public String title;
    public String buttonTitle;
    public Object data;
    private TitleButtonDelegate _delegate;

    public TitleButtonItem(String title, String buttonTitle, Object data, TitleButtonDelegate delegate) {
        this.title = title;
        this.buttonTitle = buttonTitle;
        this.data = data;
        this._delegate = delegate;
    }

    protected void buttonPressed() {
        // With no delegate the click is ignored.
        if (_delegate != null) {
            _delegate.onTitleButtonPressed(this);
        }
    }
}

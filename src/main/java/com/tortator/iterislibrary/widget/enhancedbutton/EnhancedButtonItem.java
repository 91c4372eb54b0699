/*
 * Holds a button's title, an id and an optional delegate; itemClicked, called by EnhancedButton on
 * a click, passes the item to the delegate.
 */
package com.tortator.iterislibrary.widget.enhancedbutton;

public class EnhancedButtonItem {

    private String _title;
    public String getTitle() {
        return _title;
    }

    private String _id;
    public String getId() {
        return _id;
    }

    public EnhancedButtonItem(String title, String id, EnhancedButtonItemDelegate delegate) {
        _title = title;
        _id = id;
        _delegate = delegate;
    }

    private EnhancedButtonItemDelegate _delegate;

    protected void itemClicked() {
        // With a null delegate, clicks do nothing.
        if (_delegate != null) {
            _delegate.enhancedButtonItemPressed(this);
        }
    }
}

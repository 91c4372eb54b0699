/*
 * Holds a titled hour and minute with a caller object, and tells its delegate when the row view
 * changes the time. The setters and timeSwitched are protected, so outside this package's classes
 * and subclasses, they can't be called.
 */
package com.tortator.iterislibrary.widget.titletimepicker;

/**
 * Data model for the Time Picker items
 ***/

public class TitleTimePickerItem {
    private String _title;
    public Object data;
    /**
     * TitleTimePicker unboxes hour and minute, so they must not be null.
     */
    private Integer _hour;
    private Integer _minute;

    private TitleTimePickerDelegate _delegate;

    public String getTitle() {
        return _title;
    }

    public Integer getHour() {
        return _hour;
    }
    protected void setHour(Integer hour) { _hour = hour; }

    public Integer getMinute() {
        return _minute;
    }
    protected void setMinute(Integer minute) { _minute = minute; }

    public TitleTimePickerItem(String title, Object inData, Integer hour, Integer minute, TitleTimePickerDelegate delegate) {
        _title = title;
        _hour = hour;
        _minute = minute;
        this.data = inData;
        _delegate = delegate;

    }

    /**
     * Tells the delegate that the time has changed
     ***/

    protected void timeSwitched(){
        if (_delegate != null) {
            _delegate.titleTimePickerItemChanged(this);
        }
    }
}

package com.tortator.iterislibrary.widget.titletimepicker;

/**
 * Delegate method for the items on the Time Picker
 ***/
public interface TitleTimePickerDelegate {

    /**
     * Called on every picker change, after the item holds the new hour and minute.
     */
    public void titleTimePickerItemChanged(TitleTimePickerItem item);
}

package com.tortator.iterislibrary.widget.titleswitch;

/**
 * Data item for switch list items.
 * Used with TitleSwitchCell
 ***/

public class TitleSwitchItem {

    /**
     * Set only by the constructor and read through getId.
     */
    private String id;
    public String title;
    public boolean on;
    public Object data;

    public String getId() {
        return id;
    }

    public TitleSwitchItem(String inTitle, boolean isOn, String inId) {

        // Store params into properties
        this.title = inTitle;
        this.on = isOn;
        this.id = inId;
    }

    @Override
    public String toString() {
        // Format is on::id::title, for example "true::a1::Traffic".
        return this.on + "::" + this.id + "::" + this.title;
    }

}

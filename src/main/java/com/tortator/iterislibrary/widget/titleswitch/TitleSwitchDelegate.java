package com.tortator.iterislibrary.widget.titleswitch;

/**
 * Delegate method for the items on the switch list
 ***/

public interface TitleSwitchDelegate {

    /**
     * Called after item.on already holds the switch's new state.
     */
    public void titleSwitchItemChanged(TitleSwitchItem item);
}

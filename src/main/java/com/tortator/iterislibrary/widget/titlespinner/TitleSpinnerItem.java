/*
 * Holds a label, its option strings, an id and the index of the selected option; TitleSpinnerView
 * reads and updates selectedItem.
 */
package com.tortator.iterislibrary.widget.titlespinner;

import java.util.ArrayList;

public class TitleSpinnerItem {

    public String getTitle() {
        return _title;
    }

    public ArrayList<String> getOptions() {
        return _options;
    }

    public String getId() {
        return _id;
    }

    private String _title;
    private ArrayList<String> _options;
    private String _id;

    /**
     * Index into options; the view overwrites it on each selection.
     */
    public int selectedItem;

    public TitleSpinnerItem(String title, ArrayList<String> options, String id, int initialOptionIndex) {
        _title = title;
        _options = options;
        _id = id;
        selectedItem = initialOptionIndex;
    }
}

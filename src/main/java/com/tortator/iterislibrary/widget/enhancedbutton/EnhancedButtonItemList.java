/*
 * Adapter that shows each EnhancedButtonItem as an EnhancedButton row inflated from button_cell,
 * reusing a recycled row when given one and binding the item at that position.
 */
package com.tortator.iterislibrary.widget.enhancedbutton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

public class EnhancedButtonItemList extends ArrayAdapter<EnhancedButtonItem> {

    public EnhancedButtonItemList(Context context, ArrayList<EnhancedButtonItem> objects) {
        super(context, R.layout.button_cell, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast expects any recycled view to be an EnhancedButton row from this adapter.
        EnhancedButton cell = (EnhancedButton)convertView;
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (EnhancedButton)inflater.inflate(R.layout.button_cell, parent, false);
        }

        EnhancedButtonItem item = getItem(position);
        // Rebinding replaces both the title and the click target, so a reused row drops its old
        // item.
        cell.setItem(item);

        return cell;
    }
}

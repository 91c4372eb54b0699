/*
 * Adapter that shows each TitleEditTwoButtonItem as a TitleEditTwoButton row inflated from
 * title_edit_two_button, reusing a recycled view when one is passed in.
 */
package com.tortator.iterislibrary.widget.titleedittwobutton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

public class TitleEditTwoButtonList extends ArrayAdapter<TitleEditTwoButtonItem> {

    public TitleEditTwoButtonList(Context context, ArrayList<TitleEditTwoButtonItem> objects) {
        super(context, R.layout.title_edit_two_button, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast directly, so it has to be a row this adapter made.
        TitleEditTwoButton cell = (TitleEditTwoButton)convertView;
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (TitleEditTwoButton)inflater.inflate(R.layout.title_edit_two_button, parent, false);
        }

        // Rebinds texts and listeners each time, since a reused row carries the previous item.
        cell.setItem(getItem(position));
        return cell;
    }
}

/*
 * Adapter that renders each TitleButtonItem as a TitleButton inflated from title_button, reusing a
 * recycled view when given one and binding it to the item at that position.
 */
package com.tortator.iterislibrary.widget.titlebutton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

public class TitleButtonList extends ArrayAdapter<TitleButtonItem> {

    public TitleButtonList(Context context, ArrayList<TitleButtonItem> objects) {
        super(context, R.layout.title_button, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TitleButton cell = (TitleButton)convertView;
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (TitleButton)inflater.inflate(R.layout.title_button, parent, false);
        }

        // Binding on every call matters, because a reused row still shows and reports its previous
        // item until setItem runs.
        cell.setItem(getItem(position));

        return cell;
    }
}

/*
 * Adapter whose rows are blank spacer views: every row, whatever its object, gets the color and
 * height given at construction, so the list only sets how many rows appear.
 */
package com.tortator.iterislibrary.widget.spacer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

public class Spacer extends ArrayAdapter<Object> {

    /**
     * Color int handed to setBackgroundColor.
     */
    int _color;
    int _height;

    public Spacer(Context context, ArrayList<Object> objects, int color, int height) {
        super(context, R.layout.spacer, objects);

        _color = color;
        _height = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RelativeLayout cell = (RelativeLayout)convertView;
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (RelativeLayout)inflater.inflate(R.layout.spacer, parent, false);
        }

        cell.setBackgroundColor(_color);
        // Writes into the layout params made by inflating against parent, so the value is pixels
        // or a LayoutParams constant.
        cell.getLayoutParams().height = _height;

        return cell;
    }
}

package com.tortator.iterislibrary.widget.titletimepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

/**
 * Time picker items list view
 ***/

public class TitleTimePickerList extends ArrayAdapter<TitleTimePickerItem>{

    public TitleTimePickerList(Context context, ArrayList<TitleTimePickerItem> objects){
        // The root of the layout must be a TitleTimePicker, because getView casts the inflated
        // view to that type.
        super(context, R.layout.title_time_picker, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes this list only ever recycles its own rows.
        TitleTimePicker cell = (TitleTimePicker) convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflation runs onFinishInflate, which makes setItem able to find the child views.
            cell = (TitleTimePicker)inflater.inflate(R.layout.title_time_picker, parent, false);
        }

        // Get the data item for this position
        TitleTimePickerItem item = getItem(position);

        // Set the item data into the view
        cell.setItem(item);

        // Return the completed view to render on screen
        return cell;
    }
}

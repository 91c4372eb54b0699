package com.tortator.iterislibrary.widget.twobutton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

public class TwoButtonList extends ArrayAdapter<TwoButtonItem>{

    public TwoButtonList(Context context, ArrayList<TwoButtonItem> objects){
        // The root of the two_button layout must be a TwoButton, because getView casts to it.
        super(context, R.layout.two_button, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assumes every recycled view passed in came from this adapter.
        TwoButton cell = (TwoButton) convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (TwoButton)inflater.inflate(R.layout.two_button, parent, false);

        }

        // Rebinding replaces the click listeners, so a reused row reports presses for this
        // position's item.
        cell.setItem(getItem(position));

        // Return the completed view to render on screen
        return cell;
    }
}

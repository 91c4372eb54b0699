package com.tortator.iterislibrary.widget.titleswitch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

/**
 * List adapter for rows with a title and an on/off switch.
 * Tells the delegate when a switch changes state.
 ***/

public class TitleSwitchCell extends ArrayAdapter<TitleSwitchItem> {

    /**
     * Layout resource used for every row. It must contain a TextView with id title and a Switch
     * with id switch_item.
     */
    int resourceID;
    private TitleSwitchDelegate _delegate;

    public TitleSwitchCell(Context context, int resource, ArrayList<TitleSwitchItem> objects, TitleSwitchDelegate delegate) {
        super(context, resource, objects);

        _delegate = delegate;

        resourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false because the list view adds the row to its parent
            // itself.
            cell = inflater.inflate(resourceID, parent, false);
        }

        // Get the data item for this position
        TitleSwitchItem item = getItem(position);

        TextView titleView = (TextView)cell.findViewById(R.id.title);
        titleView.setText(item.title);

        Switch itemSwitch = (Switch)cell.findViewById(R.id.switch_item);
        // A reused row's listener still holds the item it showed before; showing this item's
        // state is no change.
        itemSwitch.setOnCheckedChangeListener(null);
        itemSwitch.setChecked(item.on);
        // The tag holds the current item, so the listener updates whichever item the row shows
        // now, not the item bound when the listener was created.
        itemSwitch.setTag(item);
        itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no delegate, item.on is not updated either.
                if (_delegate != null) {
                    TitleSwitchItem item = (TitleSwitchItem) buttonView.getTag();
                    item.on = isChecked;
                    _delegate.titleSwitchItemChanged(item);
                }
            }
        });

        // Return the completed view to render on screen
        return cell;
    }
}

/*
 * Shows one time item as a row: a title, the time as text, and a time picker whose panel the edit
 * button shows and hides. The list adapter inflates the row, and onFinishInflate then finds the
 * child views, so setItem works only after inflation. Edits in the picker are written back into
 * the bound item, shown in the text view and passed on through the item's timeSwitched.
 */
package com.tortator.iterislibrary.widget.titletimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tortator.iterislibrary.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Row with a title, the chosen time and an editable time picker
 ***/

public class TitleTimePicker extends RelativeLayout {

    private TextView _titleView;
    private TextView _timeStatic;
    private TimePicker _timePicker;
    private RelativeLayout _timePickerParent;
    private Button _editButton;

    /**
     * The listeners read this field, so a reused row changes only the item bound to it last.
     */
    private TitleTimePickerItem _item;

    public TitleTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        _titleView = (TextView) findViewById(R.id.title_view);

        _timeStatic = (TextView) findViewById(R.id.text_static);

        _timePicker = (TimePicker) findViewById(R.id.time_picker);

        _editButton = (Button) findViewById(R.id.edit_button);

        _timePickerParent = (RelativeLayout) findViewById(R.id.time_picker_parent);
    }

    /**
     * Toggles the picker panel. A hidden panel is shown and the button reads Done; otherwise the
     * panel is hidden and the button reads Edit.
     */
    private void editTimeVisibility() {
        if (_timePickerParent.getVisibility() == View.GONE) {
            _timePickerParent.setVisibility(View.VISIBLE);
            _editButton.setText("Done");
        } else {
            _timePickerParent.setVisibility(View.GONE);
            _editButton.setText("Edit");
        }
    }

    public void setItem(TitleTimePickerItem item) {
        _item = item;

        _titleView.setText(_item.getTitle());

        // Setting the time of a reused row is no change, so the old listener must not hear it.
        _timePicker.setOnTimeChangedListener(null);
        _timePicker.setCurrentHour(item.getHour());
        _timePicker.setCurrentMinute(item.getMinute());

        // Builds the time of day as milliseconds after the epoch. Formatting it in UTC keeps the
        // local zone from shifting it, so 13:05 gives (46800 + 300) * 1000 = 47,100,000 ms, shown
        // as 1:05 PM.
        Date d = new Date((item.getHour()*60*60 + item.getMinute()*60)*1000);
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        _timeStatic.setText(df.format(d));

        /**
         * OnClick listener for the edit button
         ***/

        _editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTimeVisibility();
            }
        });

        /**
         * Time picker listener when the time is edited
         **/

        _timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // Hour and minute go into the item before the delegate is told, so the delegate
                // reads the new time.
                _item.setHour(hourOfDay);
                _item.setMinute(minute);

                // Update the text view with the correct time
                Date d = new Date((hourOfDay*60*60 + minute*60)*1000);
                SimpleDateFormat df = new SimpleDateFormat("h:mm a");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                _timeStatic.setText(df.format(d));

                // Broadcast the updated time
                _item.timeSwitched();
            }
        });
    }
}

/*
 * Row view with a label and a Spinner of option strings; setItem shows the item's title, loads its
 * options into a new ArrayAdapter, selects the stored index and listens for changes. A selection
 * updates the item's selectedItem and, only when it differs from the stored index, calls the
 * delegate. onFinishInflate must have found the views before setItem runs.
 */
package com.tortator.iterislibrary.widget.titlespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortator.iterislibrary.R;

public class TitleSpinnerView extends RelativeLayout {

    private TitleSpinnerItem _item;

    /**
     * Package-private so TitleSpinnerList can assign it before binding; read on each selection.
     */
    TitleSpinnerDelegate _delegate;

    public TitleSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView _titleView;
    private Spinner _optionSpinner;

    @Override
    protected void onFinishInflate() {
        _titleView = (TextView)findViewById(R.id.title_view);
        _optionSpinner = (Spinner)findViewById(R.id.option_spinner);
    }

    public void setItem(TitleSpinnerItem item) {
        _item = item;

        _titleView.setText(_item.getTitle());

        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, item.getOptions());
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _optionSpinner.setAdapter(spinnerArrayAdapter);
        _optionSpinner.setSelection(_item.selectedItem);

        // The new listener replaces the one from any earlier bind, so a reused row stops updating
        // its old item.
        _optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The selection the row is bound with arrives here too; only a new choice is
                // reported.
                boolean changed = TitleSpinnerView.this._item.selectedItem != position;
                // Stored even when unchanged, so the item always holds the spinner's current
                // index.
                TitleSpinnerView.this._item.selectedItem = position;
                if (changed && _delegate != null) {
                    _delegate.titleSpinnerItemChanged(_item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}

/*
 * Adapter that shows each TitleSpinnerItem as a TitleSpinnerView row inflated from
 * title_spinner_view and hands every row the single delegate given to the constructor.
 */
package com.tortator.iterislibrary.widget.titlespinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortator.iterislibrary.R;

import java.util.ArrayList;

public class TitleSpinnerList extends ArrayAdapter<TitleSpinnerItem> {

    /**
     * May be null; rows then report no changes.
     */
    private TitleSpinnerDelegate _delegate;

    public TitleSpinnerList(Context context, ArrayList<TitleSpinnerItem> objects, TitleSpinnerDelegate delegate) {
        super(context, R.layout.title_spinner_view, objects);

        _delegate = delegate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleSpinnerView cell = (TitleSpinnerView)convertView;
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (TitleSpinnerView)inflater.inflate(R.layout.title_spinner_view, parent, false);
        }

        TitleSpinnerItem item = getItem(position);
        // Set on every bind, reused rows included, so each row's listener reports to this
        // adapter's delegate.
        cell._delegate = _delegate;
        cell.setItem(item);

        return cell;
    }

}

package com.tortator.iterislibrary.widget.mergeadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One list adapter made of pieces: the rows of each added adapter or view, in the order they were
 * added. Positions, view types and enabled rows run across the pieces, and each row's item is the
 * item of its piece. Pieces are added before the adapter is set on a list, since a list reads the
 * view type count only then.
 */
public class MergeAdapter extends BaseAdapter {

    private final ArrayList<ListAdapter> _pieces = new ArrayList<>();

    // A change in any piece is a change of the whole list.
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        _pieces.add(adapter);
        adapter.registerDataSetObserver(_observer);
    }

    /**
     * The view becomes one row that is not enabled, so it cannot be clicked. Its item is the view.
     */
    public void addView(final View view) {
        addAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
    }

    /**
     * Returns the index of the piece that holds the row at position, and the row's position
     * within that piece.
     */
    private int[] locate(int position) {
        int row = position;
        for (int i = 0; i < _pieces.size(); i++) {
            int count = _pieces.get(i).getCount();
            if (row < count) {
                return new int[] { i, row };
            }
            row -= count;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : _pieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return _pieces.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return _pieces.get(at[0]).getItemId(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return _pieces.get(at[0]).getView(at[1], convertView, parent);
    }

    /**
     * A list needs at least one view type, even with no pieces.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : _pieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    /**
     * Each piece's types follow those of the pieces before it. A negative type (a row the list
     * does not recycle) is passed on as it is.
     */
    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        int type = _pieces.get(at[0]).getItemViewType(at[1]);
        if (type < 0) {
            return type;
        }
        for (int i = 0; i < at[0]; i++) {
            type += _pieces.get(i).getViewTypeCount();
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter piece : _pieces) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        return _pieces.get(at[0]).isEnabled(at[1]);
    }
}

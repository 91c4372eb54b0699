/*
 * MergeAdapter joins an ArrayAdapter of two strings, Rows (three items) and one plain View into a
 * single list. Positions 0–1 map to the ArrayAdapter, 2–4 to Rows and 5 to the View. The test
 * checks that items, ids, views, view types and enabled state are taken from the piece that owns
 * each position. It also checks that a change in a piece reaches observers of the merged adapter.
 */
package com.tortator.iterislibrary.widget.mergeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergeAdapterTest {

	@Test
	public void positionsViewTypesAndEnabledRowsRunAcrossThePieces() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> first = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("a0", "a1")));
		View logos = new View(context);
		MergeAdapter merge = new MergeAdapter();
		merge.addAdapter(first);
		merge.addAdapter(new Rows());
		merge.addView(logos);
		int[] changes = new int[1];
		merge.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		// 2 + 3 + 1 = 6 rows.
		assertEquals(6, merge.getCount());
		assertEquals("a1", merge.getItem(1));
		assertEquals("b0", merge.getItem(2));
		// Position 4 is Rows position 2, so its id is 10 + 2 = 12.
		assertEquals(12, merge.getItemId(4));
		assertSame(logos, merge.getItem(5));
		assertSame(logos, merge.getView(5, null, null));
		assertEquals("b1", ((TextView) merge.getView(3, null, null)).getText());

		// The ArrayAdapter has 1 type, Rows 2 and the View 1, giving 4. Each piece's types are
		// shifted by the types before it: 0, then 1–2, then 3.
		assertEquals(4, merge.getViewTypeCount());
		assertEquals(0, merge.getItemViewType(1));
		assertEquals(1, merge.getItemViewType(2));
		assertEquals(2, merge.getItemViewType(3));
		// Rows position 2 returns IGNORE_ITEM_VIEW_TYPE, and that value passes through without a
		// shift.
		assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, merge.getItemViewType(4));
		assertEquals(3, merge.getItemViewType(5));

		assertTrue(merge.isEnabled(1));
		assertTrue(merge.isEnabled(2));
		// Position 3 is Rows position 1, which Rows disables. The added View at position 5 is not
		// enabled either.
		assertFalse(merge.isEnabled(3));
		assertFalse(merge.isEnabled(5));
		assertFalse(merge.areAllItemsEnabled());

		// One add to the first piece gives one merged notification. The count becomes 7, and Rows
		// moves down one, so b0 is now at position 3.
		first.add("a2");
		assertEquals(1, changes[0]);
		assertEquals(7, merge.getCount());
		assertEquals("b0", merge.getItem(3));
	}

	/** Three rows b0..b2 with ids 10..12 and two view types; b1 is not enabled, b2 is not recycled. */
	private static class Rows extends BaseAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return "b" + position;
		}

		@Override
		public long getItemId(int position) {
			return 10 + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on each call and convertView is ignored, which is also why b2 is
			// not recycled.
			TextView view = new TextView(RuntimeEnvironment.getApplication());
			view.setText("b" + position);
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < 2 ? position : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position != 1;
		}
	}
}

/*
 * Row layout that keeps its own checked flag and copies it to a child InertCheckBox, so the row is
 * checked as a whole and the box only shows the state.
 */
package com.tortator.sandag.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.tortator.sandag.R;

/**
 * Disabled Checkbox, parent container view is checkable instead
 *
 */
public class CheckableItem extends RelativeLayout implements Checkable {

	/**
	 * state
	 */
	private boolean checked = false;
	
	/**
	 * This is set in onFinishInflate, so setChecked and toggle need inflation to be finished and
	 * the layout to contain item_checkbox.
	 */
	private InertCheckBox box;

	/**
	 * Constructor
	 * @param context
	 */
	public CheckableItem(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public CheckableItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.box = (InertCheckBox) this.findViewById(R.id.item_checkbox);
	}
	
	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		this.box.setChecked(this.checked);
	}

	@Override
	public void toggle() {
		// The flag flips first and then goes to the box, which keeps both in step.
		this.checked = ! this.checked;
		this.box.setChecked(this.checked);
	}
}

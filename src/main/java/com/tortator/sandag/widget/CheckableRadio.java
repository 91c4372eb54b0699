/*
 * Row layout that keeps its own checked flag and copies it to a child InertRadioButton, so
 * selecting the row as a whole drives what the radio shows.
 */
package com.tortator.sandag.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.tortator.sandag.R;

/**
 * Disabled Radio Button, parent container view is checkable instead
 * 
 */
public class CheckableRadio extends RelativeLayout implements Checkable {
	
	/**
	 * state
	 */
	private boolean checked = false;
	
	/**
	 * This is looked up by item_radio once inflation ends, so both setChecked and toggle must wait
	 * until the layout is inflated and contains that id.
	 */
	private InertRadioButton box;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CheckableRadio(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CheckableRadio(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.box = (InertRadioButton) this.findViewById(R.id.item_radio);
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
		this.checked = !this.checked;
		// The box always gets the flag's new value, so the radio never holds a state of its own.
		this.box.setChecked(this.checked);
	}
}

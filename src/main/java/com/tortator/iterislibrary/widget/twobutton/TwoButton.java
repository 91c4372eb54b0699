/*
 * Shows a pair of side-by-side buttons for one item and turns each click into a call on that item,
 * which tells its delegate. After inflation, onFinishInflate finds both buttons; setItem then sets
 * their titles and listeners.
 */
package com.tortator.iterislibrary.widget.twobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tortator.iterislibrary.R;

/**
 * Presents 2 buttons, side by side
 ***/

public class TwoButton extends LinearLayout {

    private Button _leftButton;
    private Button _rightButton;

    /**
     * The listeners read this field, so a reused row reports clicks for the item bound last.
     */
    private TwoButtonItem _item;

    public TwoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        _leftButton = (Button) findViewById(R.id.button_left);
        _rightButton = (Button) findViewById(R.id.button_right);
    }

    /**
     * Each call replaces both click listeners, so rebinding a row never stacks them.
     */
    public void setItem(TwoButtonItem item) {
        _item = item;
        _leftButton.setText(item.leftButtonTitle);
        _rightButton.setText(item.rightButtonTitle);

        // Add click listener to left button
        _leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _item.leftButtonPressed();
            }
        });

        // Add click listener to right button
        _rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _item.rightButtonPressed();
            }
        });
    }
}

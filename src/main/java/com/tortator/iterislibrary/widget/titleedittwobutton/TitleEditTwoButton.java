/*
 * Row view with a title text and left and right buttons; setItem fills all three from a
 * TitleEditTwoButtonItem and wires each button to the matching item method, which relays to the
 * delegate. The views are found in onFinishInflate, so setItem works only once inflation has
 * finished.
 */
package com.tortator.iterislibrary.widget.titleedittwobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortator.iterislibrary.R;

public class TitleEditTwoButton extends RelativeLayout {

    private TitleEditTwoButtonItem _item;

    public TitleEditTwoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView _titleView;
    private Button _leftButton;
    private Button _rightButton;

    @Override
    protected void onFinishInflate() {
        _titleView = (TextView)findViewById(R.id.title_text);
        _leftButton = (Button)findViewById(R.id.button_left);
        _rightButton = (Button)findViewById(R.id.button_right);
    }

    public void setItem(TitleEditTwoButtonItem item) {
        _item = item;

        _titleView.setText(item.title);

        _leftButton.setText(item.leftButtonText);
        _leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is read from the field on each click, so after a row is rebound the
                // click goes to the new item.
                TitleEditTwoButton.this._item.leftButtonPressed();
            }
        });

        _rightButton.setText(item.rightButtonText);
        _rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TitleEditTwoButton.this._item.rightButtonPressed();
            }
        });
    }
}

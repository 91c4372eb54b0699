/*
 * Row view with a title label and a button; setItem writes the item's title and button text and
 * sends clicks to the item's buttonPressed, which tells its delegate. Both views are looked up in
 * onFinishInflate, which must come before setItem.
 */
package com.tortator.iterislibrary.widget.titlebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortator.iterislibrary.R;

public class TitleButton extends RelativeLayout {

    private TextView _titleView;
    private Button _button;

    private TitleButtonItem _item;

    public TitleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        _titleView = (TextView)findViewById(R.id.title);
        _button = (Button)findViewById(R.id.button);
    }

    public void setItem(TitleButtonItem item) {
        _item = item;

        _titleView.setText(item.title);
        _button.setText(item.buttonTitle);
        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when clicked, so a reused row reports its latest item.
                TitleButton.this._item.buttonPressed();
            }
        });
    }
}

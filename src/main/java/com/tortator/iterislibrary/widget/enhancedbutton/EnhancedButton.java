/*
 * Row view holding one Button; setItem shows an item's title on it and routes clicks to that item,
 * which tells its delegate. setItem needs onFinishInflate to have found the button first.
 */
package com.tortator.iterislibrary.widget.enhancedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tortator.iterislibrary.R;

public class EnhancedButton extends RelativeLayout {

    private Button _button;
    private EnhancedButtonItem _item;

    public EnhancedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        _button = (Button)findViewById(R.id.button);
    }

    public void setItem(EnhancedButtonItem item) {
        _item = item;
        _button.setText(_item.getTitle());
        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so a reused row reports the item it was bound to
                // last.
                EnhancedButton.this._item.itemClicked();
            }
        });
    }
}

/*
 * A row inflated from a layout whose inner button shows the title, with the action code stored as
 * the row's tag.
 */
package com.dalnono.prontoapp.android.view.customcontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;

/**
 * The button of one ActionItem in the ActionOverlay; its tag is the action code.
 */
public class ActionItemView extends LinearLayout implements View.OnClickListener {
    private View.OnClickListener delegate;

    public ActionItemView(Context context, int actionCode, String title) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.overlay_action_item, this, true);
        ((TextView) findViewById(R.id.action_item_button)).setText(title);
        setTag(Integer.valueOf(actionCode));
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is kept rather than set on the row. Clicks on the inner button reach
        // onClick, which passes this view instead of the button, so the listener can read the
        // action code from getTag.
        this.delegate = listener;
        findViewById(R.id.action_item_button).setOnClickListener(this);
    }

    public void onClick(View view) {
        if (delegate != null) {
            delegate.onClick(this);
        }
    }
}

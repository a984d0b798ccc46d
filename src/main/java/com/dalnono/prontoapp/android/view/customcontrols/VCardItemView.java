/*
 * Displays one contact detail from an XML element as a row with icon, title, value text and an
 * optional remove button. Row clicks and remove clicks both come to this class's onClick. That
 * method sends row clicks to the delegate listener set through setOnClickListener and remove
 * clicks to the deletion listener, passing this view in both cases.
 */
package com.dalnono.prontoapp.android.view.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;

import org.w3c.dom.Element;

/**
 * Class for showing some detail of contact in the form
 * 
 *
 */
public class VCardItemView extends LinearLayout implements View.OnClickListener {
    private Element xmlItem;
    private String value;
    private String title;
    private View removeButton;
    private OnDeleteActionListener deletionListener;
    private View.OnClickListener delegate;

    public VCardItemView(Context context) {
        super(context);
        initUI();
    }

    public VCardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    /**
     * The remove button is hidden, not just disabled, when removal is not allowed. The title may
     * be null, in which case updateUI falls back to the element's tag name.
     */
    public VCardItemView(Context context, Element item, String title, String value, int icon, boolean isRemoveAllowed) {
        this(context);
        this.xmlItem = item;
        this.title = title;
        this.value = value;
        this.removeButton.setVisibility(isRemoveAllowed ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.vcard_icon)).setImageResource(icon);
        updateUI();
    }

    public Element getXMLItem() {
        return this.xmlItem;
    }

    public void setXMLItem(Element item) {
        this.xmlItem = item;
        updateUI();
    }

    /**
     * Requires xmlItem to be set, since it is used for the value text and possibly the title.
     */
    public void updateUI() {
        ((TextView) findViewById(R.id.vcard_name)).setText(title != null ? title : this.xmlItem.getTagName());
        ((TextView) findViewById(R.id.vcard_value)).setText(CGPContact.getItemTextValue(this.xmlItem));
    }

    public void setOnDeletionListener(OnDeleteActionListener listener) {
        this.deletionListener = listener;
    }

    /**
     * Instead of making the whole layout clickable, the listener is stored and this view attaches
     * itself to the inner root view. This is what lets onClick tell a row click from a remove
     * click.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.delegate = listener;
        findViewById(R.id.vcard_view_root).setOnClickListener(this);
    }

    private void initUI() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.contact_vcard_item, this, true);
        this.removeButton = findViewById(R.id.vcard_remove_icon);
        // Registered in initUI, before any constructor sets the remove button's visibility.
        this.removeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Root clicks reach the delegate with this item view, not the inner root, as the argument.
        // Any other click falls through to the deletion listener.
        if (view.getId() == R.id.vcard_view_root && this.delegate != null) {
            delegate.onClick(this);
            return;
        }

        if (this.deletionListener != null) {
            deletionListener.deleteRequested(this);
        }
    }

    /**
     * Interface for listener which will be fired when close button will be pressed
     */
    public interface OnDeleteActionListener {
        void deleteRequested(VCardItemView view);
    }
}

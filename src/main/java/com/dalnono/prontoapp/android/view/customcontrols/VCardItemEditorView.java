/*
 * Shows one editable row for a single value of a vCard property, with a label and a text field.
 * The row is inflated into itself at construction; the three-argument constructor then stores the
 * owning element and the value and fills the label and text. The editor screen reads the typed
 * text back through getEditedValie and writes it into the value itself.
 */
package com.dalnono.prontoapp.android.view.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.view.contacts.VCardElement;
import com.dalnono.prontoapp.android.view.contacts.VCardElementValue;

/**
 * Class for showing some detail of contact in the form
 * 
 *
 */
public class VCardItemEditorView extends LinearLayout {
    private VCardElement card;
    private VCardElementValue element;

    public VCardItemEditorView(Context context) {
        super(context);
        initUI();
    }

    public VCardItemEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    /**
     * Both card and element must be non-null here, because updateUI reads from both.
     */
    public VCardItemEditorView(Context context, VCardElement card, VCardElementValue element) {
        this(context);
        this.card = card;
        this.element = element;
        updateUI();
    }

    public VCardElementValue getElement() {
        return element;
    }

    /**
     * Uses the card already stored, so a view built with a single-argument constructor must not
     * call this while card is null.
     */
    public void setElement(VCardElementValue item) {
        this.element = item;
        updateUI();
    }

    /**
     * Returns the text currently in the field, not the stored value, which changes only when the
     * caller writes it back.
     */
    public String getEditedValie() {
        return ((EditText) findViewById(R.id.vcard_value)).getText().toString();
    }


    private void updateUI()
    {
        // A generic VALUE entry has no useful label of its own, so when its display name comes
        // back as VALUE the property tag's display name is used. For example, a TEL element's
        // single VALUE entry is labelled with the TEL display name.
        String name = CGPContact.getVCardPropertyDisplayName(getContext(), this.element.getName());
        ((TextView) findViewById(R.id.vcard_name)).setText("VALUE".equals(name)? CGPContact.getVCardPropertyDisplayName(getContext(), this.card.getTag()): name);
        ((EditText) findViewById(R.id.vcard_value)).setText(this.element.getValue());
    }

    private void initUI() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.contact_vcard_item_editor, this, true);
    }
}

/*
 * Edits one vCard property passed in as a serialized VCardElement and returns the edited copy to
 * the caller. loadData builds a category spinner for the modifier and one editor row per value,
 * with each row holding a value object from the element's own list. save writes the rows' text
 * back into those same objects and returns the element with RESULT_OK.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.BaseActivity;
import com.dalnono.prontoapp.android.view.customcontrols.VCardItemEditorView;

public class VCardElementEditorActivity extends BaseActivity {

    public static final String EXTRA_VC_ELEMENT = "VC_ELEMENT";

    /**
     * Public request code under which the editor's result is delivered back.
     */
    public static final int REQUEST_CODE = 81521;

    private VCardElement element;
    private TextView title;
    private View categoryView;
    private Spinner categorySpinner;
    private VCardModifierSpinnerAdapter modifierAdapter;
    private LinearLayout fields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_vcard_editor);
        // Only the save button is registered here, and onClick saves on any click it receives.
        setOnClickListeners(new int[]{R.id.contact_edit_save_button});

        title = (TextView) findViewById(R.id.header_title);
        categoryView = findViewById(R.id.vcard_category);
        categorySpinner = (Spinner) findViewById(R.id.vcard_category_selector);
        fields = (LinearLayout) findViewById(R.id.vcard_fields);

        loadData();
        // Set after loadData so leaving without saving reports RESULT_CANCELED; save overrides
        // this with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    private void loadData() {
        if (getIntent().hasExtra(EXTRA_VC_ELEMENT)) {
            element = (VCardElement) getIntent().getSerializableExtra(EXTRA_VC_ELEMENT);
            title.setText(CGPContact.getVCardPropertyDisplayName(this, element.getTag()));
            modifierAdapter = new VCardModifierSpinnerAdapter(this, element.getTag());
            categorySpinner.setAdapter(modifierAdapter);
            // The current modifier is added to the adapter before selecting it, so a modifier
            // outside the fixed list still gets an index instead of -1. The category row is shown
            // only when the element already has a modifier.
            if (element.hasModifier()) {
                categoryView.setVisibility(View.VISIBLE);
                modifierAdapter.addModifier(element.getModifier());
                categorySpinner.setSelection(modifierAdapter.getItemIndex(element.getModifier()));
            } else {
                categoryView.setVisibility(View.GONE);
            }
            fields.removeAllViews();
            // Each row keeps a reference to the same VCardElementValue object that sits in the
            // element's list, so the edits in save change the element directly.
            for (VCardElementValue value : element.getValues()) {
                final VCardItemEditorView view = new VCardItemEditorView(this, element, value);
                view.setTag(value);
                fields.addView(view);
            }
        } else {
            // Without the extra there is nothing to edit, so the screen closes and keeps the
            // cancelled result.
            DebugLog.err("No vcard tag specified for editor.", null);
            finish();
        }
    }

    @Override
    public void onProntoServiceConnected() {
    }

    @Override
    public void onProntoBroadcast(Context ctx, Intent intent) {

    }

    @Override
    public void onClick(View view) {
        save();
    }

    /**
     * Assumes every child of the fields container is a VCardItemEditorView, as loadData adds them.
     * Reading the modifier only while the category row is visible leaves elements that had no
     * modifier unchanged.
     */
    private void save() {
        for (int i = 0; i < fields.getChildCount(); i++) {
            final VCardItemEditorView view = (VCardItemEditorView) fields.getChildAt(i);
            view.getElement().setValue(view.getEditedValie());
        }
        if (categoryView.getVisibility() == View.VISIBLE) {
            element.setModifier("" + categorySpinner.getSelectedItem());
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_VC_ELEMENT, element));
        finish();
    }
}

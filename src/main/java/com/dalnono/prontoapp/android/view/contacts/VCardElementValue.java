package com.dalnono.prontoapp.android.view.contacts;

import com.dalnono.prontoapp.android.model.CGPContactDetail;

/**
 * One value of a vCard item: the sub-element name (VALUE, STREET, ORGNAME, ...) and its text.
 */
public class VCardElementValue extends CGPContactDetail {
    public VCardElementValue(String name, String value) {
        setName(name);
        setValue(value);
    }
}

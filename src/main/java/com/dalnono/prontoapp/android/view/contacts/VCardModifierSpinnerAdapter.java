/*
 * Feeds a spinner with the category names (modifiers) allowed for a vCard property tag. The
 * constructor fills a fixed list chosen by the tag, addModifier can append an extra name, and
 * getItemIndex finds a name's position so the spinner can select it. Each row shows the name as
 * is.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class VCardModifierSpinnerAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater inflater;
    private List<String> data;

    public VCardModifierSpinnerAdapter(Context ctx, String type) {
        data = new ArrayList<String>();
        this.ctx = ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadData(type);
    }

    /**
     * Clears and refills the list. Any tag other than EMAIL, ADR or URL, including TEL and null,
     * gets HOME, WORK, CELL, OTHER, so for example EMAIL offers two choices and an unknown tag
     * offers four.
     */
    public void loadData(String value) {
        data.clear();
        if ("EMAIL".equals(value)) {
            data.add("HOME");
            data.add("WORK");
        } else if ("ADR".equals(value)) {
            data.add("HOME");
            data.add("WORK");
            data.add("OTHER");
        } else if ("TEL".equals(value)) {
            data.add("HOME");
            data.add("WORK");
            data.add("CELL");
            data.add("OTHER");
        } else if ("URL".equals(value)) {
            data.add("HOME");
            data.add("WORK");
            data.add("OTHER");
        } else {
            data.add("HOME");
            data.add("WORK");
            data.add("CELL");
            data.add("OTHER");
        }
    }

    /**
     * The spinner is notified only when something was actually appended, and repeated names are
     * ignored.
     */
    public void addModifier(String modifier) {
        if (!data.contains(modifier)) {
            data.add(modifier);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is offered, which assumes the row layout's root is a TextView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;

        if (convertView == null) {
            tv = (TextView) inflater.inflate(R.layout.vcard_item_modifier_selector_item, null);
        } else {
            tv = (TextView) convertView;
        }

        tv.setText(getModifierStringValue((String) getItem(position)));
        return tv;
    }

    public static String getModifierStringValue(String name) {
        return name;
    }

    /**
     * Returns -1 when the name is not in the list.
     */
    public int getItemIndex(String tag) {
        return data.indexOf(tag);
    }
}

package com.dalnono.prontoapp.android.view.tab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter that provide data and save methods.
 * 
 */
public class TabIndicatorAdapter {

    /** The m data. */
    private ArrayList<TabIndicator> mData;
    
    /** The m tab map. */
    private HashMap<String, TabIndicator> mTabMap;
    
    /** The m layout res id. */
    private int mLayoutResId;
    
    /** The m inflater. */
    private LayoutInflater mInflater = null;

    /**
     * Instantiates a new tab indicator adapter.
     * 
     * @param ctx
     *            the ctx
     * @param layoutId
     *            the layout id
     * @param data
     *            the data
     */
    public TabIndicatorAdapter(Context ctx, int layoutId, List<TabIndicator> data) {
        // A null list is rejected; null entries inside the list are accepted.
        if (data == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        
        mLayoutResId = layoutId;

        // Copied so that tab order by index is fixed at construction and later changes to the
        // caller's list have no effect.
        mData = new ArrayList<TabIndicator>();
        mData.addAll(data);

        mTabMap = new HashMap<String, TabIndicator>();

        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Null entries are skipped for the tag map but remain in mData. With duplicate tags the
        // later entry replaces the earlier one in the map.
        for (TabIndicator tab : data) {
            if (tab != null) {
                mTabMap.put(tab.getTag(), tab);
            }
        }
    }

    /**
     * Gets the view.
     * 
     * @param tag
     *            the tag
     * @return the view
     */
    public View getView(String tag) {
        View view = null;
        TabIndicator tab = mTabMap.get(tag);

        if (tab == null) {
            // An unknown tag yields no view.
            view = null;
        } else {
            view = tab.getView();

            if (view == null) {
                // Inflated once per tab and cached on the TabIndicator, so later calls return the
                // same view. The layout must contain indicator_image and indicator_text.
                view = mInflater.inflate(mLayoutResId, null);

                ImageView imageView = (ImageView) view.findViewById(R.id.indicator_image);
                imageView.setImageResource(tab.getImageResId());

                TextView textView = (TextView) view.findViewById(R.id.indicator_text);
                textView.setText(tab.getTextResId());

                tab.setView(view);
                tab.setImage(imageView);
                tab.setText(textView);
            }
        }

        return view;
    }

    /**
     * Gets the count.
     * 
     * @return the count
     */
    public int getCount() {
        // Counts distinct non-null tags in the map, which can be less than the number of entries
        // in mData.
        return mTabMap.size();
    }

    /**
     * Gets the tab indicator.
     * 
     * @param numTab
     *            the num tab
     * @return the tab indicator
     */
    public TabIndicator getTabIndicator(int numTab) {
        // Index into the original list order; throws IndexOutOfBoundsException when out of range.
        return mData.get(numTab);
    }

    /**
     * Gets the tab indicator.
     * 
     * @param tag
     *            the tag
     * @return the tab indicator
     */
    public TabIndicator getTabIndicator(String tag) {
        return mTabMap.get(tag);
    }

}

package com.dalnono.prontoapp.android.view.tab;

import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

/**
 * Base tab activity that provide set of auxiliary methods.
 * 
 */
public class TabWrapperActivity extends TabActivity {

    /** The m tab host. */
    private TabHost mTabHost;
    
    /** The m adapter. */
    private TabIndicatorAdapter mAdapter;

    /**
     * Sets the adapter.
     * 
     * @param adapter
     *            the new adapter
     */
    public void setAdapter(TabIndicatorAdapter adapter) {
        // Must be called before setCurrentTabByTag or getCurrentTabTag, which use mTabHost and
        // mAdapter.
        mAdapter = adapter;
        mTabHost = getTabHost();
        
        for (int i = 0; i < adapter.getCount(); ++i) {
            TabIndicator tab = adapter.getTabIndicator(i);
            
            // Each tab's indicator is the adapter's cached view, and its content launches the
            // tab's activity class.
            mTabHost.addTab(mTabHost.newTabSpec(tab.getTag()).setIndicator(mAdapter.getView(tab.getTag()))
                    .setContent(new Intent(this, tab.getActivityClass())));
        }
    }

    /**
     * Sets the current tab by tag.
     * 
     * @param tag
     *            the tag
     */
    public void setCurrentTabByTag(String tag) {
        mTabHost.setCurrentTabByTag(tag);
        // Also marks the indicator view as selected. The tag must be one the adapter knows, or
        // getTabIndicator returns null here.
        mAdapter.getTabIndicator(tag).getView().setSelected(true);
    }

    /**
     * Gets the current tab tag.
     * 
     * @return the current tab tag
     */
    public String getCurrentTabTag() {
        return mTabHost.getCurrentTabTag();
    }

    /**
     * Gets the tab item width.
     * 
     * @return the tab item width
     */
    private int getTabItemWidth() {
        // Splits the widget width evenly, dividing by 1 when there are no tabs. For example, 480
        // px over 4 tabs gives 120 px.
        return getTabWidget().getWidth() / ((getTabWidget().getTabCount() > 0) ? getTabWidget().getTabCount() : 1);
    }

    /**
     * Gets the tab item height.
     * 
     * @return the tab item height
     */
    private int getTabItemHeight() {
        return getTabWidget().getHeight();
    }
}

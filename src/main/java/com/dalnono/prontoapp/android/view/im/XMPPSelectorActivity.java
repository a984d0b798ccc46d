/*
 * Lists the external XMPP addresses that XMPPBrowser keeps and lets the user add, delete or open
 * one of them. Every add or delete goes through XMPPBrowser and then rebuilds both the list and a
 * new adapter from listExternalXMPP, so the screen keeps no edits of its own. Tapping a row opens
 * XMPPItemBrowserActivity at that address and finishes this screen, and a long press offers a
 * delete menu. The nested TreeAdapter adds a case-insensitive substring filter over the addresses.
 */
package com.dalnono.prontoapp.android.view.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPXMPPExternal;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.XMPPBrowser;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

import java.util.ArrayList;
import java.util.List;

public class XMPPSelectorActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener {
    ListView mList;
    TreeAdapter theAdapter;

    /**
     * Copy of the addresses last read from XMPPBrowser. Row clicks index into it by position.
     */
    List<CGPXMPPExternal> theTreeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xmpp_tree_selector);
        setOnClickListeners(new int[] { R.id.xmpp_add_tree_button });

        mList = (ListView) findViewById(R.id.xmpp_tree_selector_list);

        mList.setOnItemClickListener(this);
        mList.setCacheColorHint(0);
        // The long-press menu is built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(mList);

        getTreeList();
    }

    @Override
    protected void onProntoBroadcast(Context context, Intent intent) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.xmpp_tree_item, menu);
        // The menu info position indexes the adapter's filtered list, and the header shows that
        // row's address.
        CGPXMPPExternal treeItem = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(treeItem.getAddress());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        boolean retVal = false;
        switch (item.getItemId()) {

        case R.id.xmpp_tree_menu_delete:
            deleteTree(theAdapter.getItem(info.position));
            retVal = true;
            break;

        default:
            // Any other menu id is passed to the base class.
            retVal = super.onContextItemSelected(item);
            break;
        }
        return retVal;
    }

    private void getTreeList() {
        // A new list is made on each call and filled from listExternalXMPP.
        theTreeList = new ArrayList<CGPXMPPExternal>();
        for (CGPXMPPExternal xItem : XMPPBrowser.listExternalXMPP()) {
            theTreeList.add(xItem);
        }

        // The adapter is replaced on each rebuild rather than notified of changes.
        mList.setAdapter(theAdapter = new TreeAdapter(this, theTreeList));
    }

    private void deleteTree(CGPXMPPExternal x) {
        XMPPBrowser.removeExternalXMPP(x);
        getTreeList();
    }

    private void addTree(String name) {
        XMPPBrowser.addExternalXMPP(name);
        getTreeList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.xmpp_add_tree_button:
            onAddTreeButton();
            break;
        }
    }

    private void onAddTreeButton() {
        // A new dialog is built on each tap. Its fields are looked up on the dialog, because they
        // live in the dialog's layout and not in the activity's.
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.xmpp_tree_dialog);
        dialog.setTitle(R.string.titleAddXMPPTree);
        dialog.setCancelable(true);

        final EditText newTreeName = (EditText) dialog.findViewById(R.id.new_xmpp_tree_name);
        final Button saveButton = (Button) dialog.findViewById(R.id.btn_save);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                // An empty name only dismisses the dialog. A non-empty name is added exactly as
                // typed, with no trimming.
                if (!TextUtils.isEmpty(newTreeName.getText())) {
                    addTree(newTreeName.getText().toString());
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The position is read from theTreeList, which matches the adapter rows as long as the
        // filter has not narrowed them.
        String treeAddress = theTreeList.get(position).getAddress();

        startActivity(new Intent(this, XMPPItemBrowserActivity.class)
        .putExtra(Core.Extra.email, treeAddress));

        // Finishing removes the selector from the back stack once a tree has been opened.
        finish();
    }

    /**
     * Holds its own copy of the given list as the filter source (theTreeList) and theFilteredList
     * as the rows shown. Both start out as the same list, and getCount and getItem read the
     * filtered one.
     */
    static class TreeAdapter extends ArrayAdapter<CGPXMPPExternal> {
        private LayoutInflater      mInflater           = null;
        private ExternalTreeFilter  mFilter;
        private List<CGPXMPPExternal> theTreeList       = null;
        private List<CGPXMPPExternal> theFilteredList   = null;

        public TreeAdapter(Activity context, List<CGPXMPPExternal> treeList) {
            super(context, R.layout.xmpp_list_item, treeList);
            // The copy keeps the filter source separate from the list handed to ArrayAdapter,
            // which clear and add change in publishResults.
            theTreeList = new ArrayList<CGPXMPPExternal>(treeList);
            theFilteredList = theTreeList;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Filter getFilter() {
            // The single filter is created lazily on first request and reused afterwards.
            if (mFilter == null) {
                mFilter = new ExternalTreeFilter();
            }
            return mFilter;
        }

        @Override
        public int getCount() {
            return theFilteredList.size();
        }

        @Override
        public CGPXMPPExternal getItem(int position) {
            return theFilteredList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            ViewHolder holder;

            // A new row view and holder are made on every call.
            View theView = mInflater.inflate(R.layout.xmpp_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) theView.findViewById(R.id.room_name);

            theView.setTag(holder);

            // A position beyond the filtered list leaves the row with its layout's default text.
            if (position < theFilteredList.size()) {
                CGPXMPPExternal theExternal = theFilteredList.get(position);
                holder.name.setText(theExternal.getAddress());
            }
            return theView;
        }

        private static class ViewHolder {
            public TextView name;
        }

        @SuppressWarnings("unchecked")
        private class ExternalTreeFilter extends Filter {

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // results.values is always the ArrayList built in performFiltering, which is why
                // the unchecked cast holds.
                theFilteredList = (ArrayList<CGPXMPPExternal>) results.values;

                notifyDataSetChanged();
                // The ArrayAdapter's own items are cleared and then refilled from the filtered
                // list, so its storage stays in step with theFilteredList.
                clear();
                int count = results.count;
                for (int i = 0; i < count; i++) {
                    add(theFilteredList.get(i));
                }
                notifyDataSetInvalidated();
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                String prefixString = null;
                ArrayList<CGPXMPPExternal> filtered = new ArrayList<CGPXMPPExternal>();

                // A null or empty prefix keeps every address.
                if (TextUtils.isEmpty(prefix)) {
                    prefixString = null;
                } else {
                    // Compare lower case strings
                    prefixString = prefix.toString().toLowerCase();
                }

                // Filtering always starts from the full copy, so widening the query after
                // narrowing it brings entries back.
                for (CGPXMPPExternal xItem : theTreeList) {
                    // This is a substring match, not a prefix match: typing "CONF" becomes "conf"
                    // and matches "Chat.Conf.example" once that address is lowercased.
                    if (prefixString == null || xItem.getAddress().toLowerCase()
                    .contains(prefixString)) {
                        filtered.add(xItem);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();

                return results;
            }
        }
    }
}

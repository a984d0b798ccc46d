package com.dalnono.prontoapp.android.view.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class XMPPDiscoItemAdapter extends ArrayAdapter<Element>
{
	private Element xmlTree; // source XML document tree for disco#items
	/**
	 * getCount() and getItem() read only this list, not ArrayAdapter's own storage.
	 */
	private ArrayList<Element> xmlFiltered = new ArrayList<Element>(10); // filtered subset of the tree's item nodes
	private LayoutInflater mInflater = null;
	private ItemFilter mFilter;
	private static class ViewHolder {
		public TextView name;
	}
	public XMPPDiscoItemAdapter(Activity context) {

		super(context, R.layout.xmpp_list_item);
      	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void initialize(Element theTree) {
		xmlTree = theTree;
		// An empty filter selects every item. A null tree yields an empty list.
		xmlFiltered = buildFilteredView("");
		DebugLog.info("disco#items view init"+(theTree == null? "(empty)" : (", "+xmlFiltered.size()+" items")));
	}
	@Override
	public Filter getFilter() {
		if(mFilter == null) {
			mFilter = new ItemFilter();
		}
		return mFilter;
	}
	@Override
	public int getCount() {
		return xmlFiltered.size();
	}
	@Override
	public Element getItem(int position) {
		return xmlFiltered.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so they change whenever the filter changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// row 0 always gets a freshly inflated view, even if a view for re-use is offered
		if(vi == null || position == 0) {
            vi = mInflater.inflate(R.layout.xmpp_list_item, null);

            // Creates a ViewHolder and stores a reference to the child view
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.room_name);

            vi.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) vi.getTag();

		if(position < xmlFiltered.size()) {
			Element xmlItem = xmlFiltered.get(position);
			String text = xmlItem.getAttribute("name");
			// Without a name, the jid is shown up to its '@'. For example, lobby@host is shown as
			// lobby. A jid with no '@' or a leading '@' is shown whole.
			if(TextUtils.isEmpty(text)) {
				text = xmlItem.getAttribute("jid");
				int atIndex = text.indexOf('@');
				if(atIndex > 0) {
					text = text.substring(0, atIndex);
				}
			}
			holder.name.setText(text);
		}

        return vi;
	}
	private ArrayList<Element> buildFilteredView(final String filter) {
		ArrayList<Element> result = new ArrayList<Element>(10);

		if(xmlTree != null) {
			Element xmlItem;
			int index = 0;
			// Walks the "item" elements by index until none is returned. The filter must already
			// be lowercase, because it is compared against lowercased jid and name values. DOM
			// returns "" for a missing attribute.
			while((xmlItem = XMLUtils.getElementByTag(xmlTree, "item", null, index)) != null) {
				if(filter.length() == 0
					|| xmlItem.getAttribute("jid").toLowerCase().contains(filter)
					|| xmlItem.getAttribute("name").toLowerCase().contains(filter)) {
					result.add(xmlItem);
				}
				++index;
			}
		}

		return result;
	}
	private class ItemFilter extends android.widget.Filter
	{
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// ArrayAdapter's internal list is refilled to mirror xmlFiltered, although the
			// overridden getCount() and getItem() read only xmlFiltered.
			xmlFiltered = (ArrayList<Element>) results.values;
			XMPPDiscoItemAdapter.this.notifyDataSetChanged();
			XMPPDiscoItemAdapter.this.clear();
			final int count = results.count;
			for(int i=0; i < count; ++i) {
				XMPPDiscoItemAdapter.this.add(xmlFiltered.get(i));
			}
			XMPPDiscoItemAdapter.this.notifyDataSetInvalidated();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults fr = new FilterResults();
			// This runs on the filter's worker thread. A null constraint counts as empty, and
			// lowercasing here is what makes the match case-insensitive.
			ArrayList<Element> xmlFilteredNew = buildFilteredView(constraint == null? "" : constraint.toString().toLowerCase());
	        fr.values = xmlFilteredNew;
	        fr.count = xmlFilteredNew.size();
	        return fr;
		}
	}
}

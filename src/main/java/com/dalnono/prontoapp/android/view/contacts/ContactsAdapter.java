/*
 * Backs the contacts list. updateAll reloads every row for the current group and text filter
 * through CGPContact.listContacts, update replaces, removes or adds one contact by pk, and
 * updateAllPresences only re-sorts and redraws. The roster group is ordered by presence weight,
 * then by name. Other groups except most-contacted are re-sorted by name when an update may move a
 * row. Each batch turns off auto-notify, edits, sorts, then calls notifyDataSetChanged once, and
 * the owning activity is told through listViewChanged so it can show its empty panel.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.BaseActivity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsAdapter extends ArrayAdapter<CGPContact>
{
	/**
	 * Maps a real name's first character to the index of the first row with it, rebuilt by
	 * resection after each full reload.
	 */
	private Map<String, Integer> sections = new HashMap<String, Integer>();
	LayoutInflater mInflater = null;
	BaseActivity theActivity;
	ListView adapterView;
	CGPContact.GroupFilter groupFilter;
	String textFilter;

	public ContactsAdapter(BaseActivity context, ListView listView)
	{
		super(context, R.layout.contact_list_item);
		theActivity = context;
		adapterView = listView;
		mInflater =
		  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	PresenceComparator presenceComparator = new PresenceComparator();
	RealNameComparator realNameComparator = new RealNameComparator();

	public class PresenceComparator implements Comparator<CGPContact>
	{
		public int compare(CGPContact f1, CGPContact f2)
		{
			int result = 0;
			// Different contacts sort by lower presence weight first, so Online (1) comes before
			// Away (10); equal weights fall back to name and pk.
			if (!f1.equals(f2))
			{
				int weight2 = getPresenceWeight(f2.findPresence(false));
				int weight1 = getPresenceWeight(f1.findPresence(false));
				if (weight1 == weight2)
					result = CompareRealNames (f1, f2);
				else
					try
					{
						result = ((Integer)weight1).compareTo(weight2);
					}
					catch (Throwable thr)
					{}
			}

			return result;
		}
	}

	public class RealNameComparator implements Comparator<CGPContact>
	{
		public int compare(CGPContact f1, CGPContact f2)
		{
			// Same pk compares equal; otherwise name order decides.
			return f1.getPk() == f2.getPk() ? 0 : CompareRealNames (f1, f2);
		}
	}

	private static int CompareRealNames(CGPContact f1, CGPContact f2)
	{
		String name1 = f1.getNonNullRealName();
		String name2 = f2.getNonNullRealName();

		// Case-insensitive; equal names are ordered by ascending pk, so with "ann" pk 7 and "Ann"
		// pk 3, pk 3 comes first. Callers check for the same contact first, so distinct contacts
		// never compare equal.
		int result = name1.compareToIgnoreCase(name2);

		if (result == 0)
			if (f1.getPk() > f2.getPk())
				result = 1;
			else
				result = -1;

		return result;
	}

	// lower weight sorts first; unknown or missing presence gets 20
	private static int getPresenceWeight(String[] presenceInfo)
	{
		int weight = 20;
		if (presenceInfo != null)
		{
			String presence = presenceInfo[0];
			if (presence == Presence.Online)
			{
				weight = 1;
			}
			else if (presence == Presence.OnPhone)
			{
				weight = 2;
			}
			else if (presence == Presence.Busy)
			{
				weight = 3;
			}
			else if (presence == Presence.InMeeting)
			{
				weight = 4;
			}
			else if (presence == Presence.BeBack)
			{
				weight = 5;
			}
			else if (presence == Presence.OutLunch)
			{
				weight = 6;
			}
			else if (presence == Presence.Away)
			{
				weight = 10;
			}
		}
		return weight;
	}

	private void sortByGroup()
	{
		try
		{
			// Only the roster is sorted here; other groups keep the order listContacts or update
			// left them in.
			if (groupFilter == CGPContact.GroupFilter.ROSTER)
				sort(presenceComparator);
		}
		catch (Throwable err)
		{
			DebugLog.err(err.getMessage(), err);
		}
	}

	private void logIDs(String prefix)
	{
		StringBuffer buf = new StringBuffer();
		for (int x = 0;  x < getCount();  x++)
			buf.append(' ').append(getItem(x).getPk());

		DebugLog.info (prefix+buf);
	}

	public void updateAll()
	{
		groupFilter = AppSettings.getCurrentGroupFilter();
		// Most-contacted reads at most 100 contacts, every other group at most 1000.
		List<CGPContact> newList = CGPContact.listContacts(groupFilter, textFilter, null, groupFilter == CGPContact.GroupFilter.MOST_CONTACTED ? 100 : 1000);
		DebugLog.info ("ContactsAdapter: updateAll. "+newList.size() + " read");

		// ArrayAdapter's notifyDataSetChanged turns auto-notify back on, so it is turned off again
		// before each batch to avoid a redraw for every add.
		setNotifyOnChange(false);
		clear();
		for (CGPContact x : newList)
			add(x);
		sortByGroup();
		resection();
		// Called before the redraw; the activity reads getCount to choose between list and empty
		// panel.
		theActivity.listViewChanged();

		notifyDataSetChanged();
	}

	private void resection()
	{
		sections.clear();
		for (int i = 0; i < getCount(); i++)
		{
		    CGPContact contact = getItem(i);
		    if(contact == null)
		        continue;
		    if(TextUtils.isEmpty(contact.getRealName()))
		        continue;
			// The key is case-sensitive, so "anna" and "Anna" start separate sections.
			String key = contact.getRealName().substring(0, 1);
			if (!sections.containsKey(key))
				sections.put(key, i);
		}
	}

	public void update(long thePk, boolean changedPresence)
	{
		if (thePk > 0)
		{
			CGPContact newContact = CGPContact.getByPK(thePk);
			int x = getCount();
			// Searches backwards for the pk; x ends at -1 when the contact is not in the list.
			while (--x >= 0 && getItem(x).getPk() != thePk)
				continue;

			boolean changedPosition = false;
			setNotifyOnChange(false);
			if (x >= 0)
			{
				// A deleted contact or a changed name may need a new position.
				if (newContact == null || !getItem(x).getNonNullRealName().equals(newContact.getNonNullRealName()))
					changedPosition = true;
				if (changedPresence && groupFilter == CGPContact.GroupFilter.ROSTER)
					changedPosition = true;

				// Putting the new object at the same index keeps its place unless a sort follows.
				remove(getItem(x));
				if( newContact != null)
					insert(newContact, x);
			}
			else
			{
				if (newContact != null)
				{
					changedPosition = true;
					// A contact new to the list is appended; only the name re-sort below moves it,
					// and most-contacted keeps it at the end.
					add(newContact);
				}
			}
			DebugLog.info ("ContactsAdapter("+(groupFilter == CGPContact.GroupFilter.ROSTER ? "presence" : groupFilter)+"): update(" + thePk + ") x="+x + (changedPosition ? " (sort)" : ""));
			sortByGroup();
			// the lists other than the roster and the most contacted are in name order
			if (changedPosition && groupFilter != CGPContact.GroupFilter.ROSTER && groupFilter != CGPContact.GroupFilter.MOST_CONTACTED)
				sort(realNameComparator);
			notifyDataSetChanged();

			// A removal or an append may change the row count, so the activity checks its empty
			// state again.
			if (newContact == null  ||  x < 0)
				theActivity.listViewChanged();
		}
	}

	public void updateAllPresences()
	{
		sortByGroup();
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount()
	{
	    return 1;
	}

	@Override
	public int getItemViewType(int position)
	{
	    return 0;
	}

	public View getView(int i, View convertView, ViewGroup viewGroup)
	{
		View v = convertView;
		if (v == null)
            v = mInflater.inflate(R.layout.contact_list_item, null);

	    DebugLog.info("ContactsGetView: i=" + i + ", firstVis=" + adapterView.getFirstVisiblePosition() + ", lastVis=" + adapterView.getLastVisiblePosition());

		if (i < getCount())
	        {
	            CGPContact theContact = getItem(i);
	            // The tag holds the contact bound to a reused row; name and photo are rebound only
	            // for a different object, while presence is refreshed on every call.
	            if (v.getTag() != theContact)
	            {
	                v.setTag(theContact);
	                ((TextView)v.findViewById(R.id.contactName)).setText(theContact.getNonNullRealName());
	                theContact.loadPhoto((ImageView)v.findViewById(R.id.contactImage));
	            }

	            Presence.putIntoTextView(getContext(), (TextView)v.findViewById(R.id.contactPresence), theContact.findPresence(true), false);
	        }

	        return v;
	}

	public void filter(String filter)
	{
		// Kept for later reloads, such as those caused by broadcasts, then applied at once by a
		// full reload.
		textFilter = filter;
		updateAll();
	}
}

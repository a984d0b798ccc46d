/*
 * Shows the call log as a list split into day sections and acts on a tapped entry. The activity
 * keeps a filter chosen by one of two buttons, fetches the matching entries from CallHistory and
 * hands them to CallHistoryAdapter. The adapter sorts them latest first and puts a header row
 * before each day. Each update also toggles which empty-list message applies. Updates run on
 * create, on each button click and on each of the two subscribed broadcasts. Tapping an entry
 * opens its voice message or starts a call to its peer.
 */
package com.dalnono.prontoapp.android.view.recent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.CallHistory;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.collections.CollectionGroup;
import com.dalnono.prontoapp.android.util.collections.GroupResolver;
import com.dalnono.prontoapp.android.util.collections.GroupedCollection;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;
import com.dalnono.prontoapp.android.view.voicemails.VoiceMailActivity;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/* The "Recent" tab: the call log read from the server, with its voicemails, grouped by day */
public class CallHistoryActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds CallHistory.all or CallHistory.voicemail; the full log is shown until the voicemails
	 * button is pressed.
	 */
	private String filter = CallHistory.all;
	private CallHistoryAdapter theAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_history);
		setOnClickListeners(new int[] { R.id.all_history, R.id.voicemails });

		ListView mList = (ListView) findViewById(R.id.recent_calls_list);
		mList.setOnItemClickListener(this);
		theAdapter = new CallHistoryAdapter(this);
		mList.setAdapter(theAdapter);

		// Both events rebuild the list through onProntoBroadcast, so the view follows changes made
		// while it is open.
		subscribeToProntoEvent(Core.Broadcast.callHistoryUpdated);
		subscribeToProntoEvent(Core.Broadcast.voiceMailUpdated);
		// First fill with the initial filter; the adapter must exist before this, since update
		// reads its count.
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reads the calls logged since the last reading
		CallHistory.readMore();
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		update();
	}

	public void onClick(View v) {
		// Only the voicemails button selects the voicemail filter; any other clicked view, the
		// all_history button included, falls back to the full log.
		filter = v.getId() == R.id.voicemails ? CallHistory.voicemail : CallHistory.all;
		update();
	}

	private void update() {
		theAdapter.update(CallHistory.getRead(filter));
		// Both empty messages are set on every update, so the one that matches the current filter
		// is the one shown when the list is empty.
		findViewById(R.id.no_recent_calls).setVisibility(CallHistory.all.equals(filter) ? View.VISIBLE : View.GONE);
		findViewById(R.id.no_voicemails).setVisibility(CallHistory.all.equals(filter) ? View.GONE : View.VISIBLE);
		// The list is shown only when the adapter has rows, day headers included.
		setVisibleListView(R.id.recent_calls_list, R.id.no_recent_calls_stub, theAdapter.getCount() != 0);
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Headers are disabled in the adapter, so the list delivers clicks only for rows holding a
		// log entry and this cast holds.
		CallHistory.ILogEntry entry = (CallHistory.ILogEntry) theAdapter.getItem(position);
		if (entry.getVoiceMessage() != null) {
			startActivityForResult(new Intent(this, VoiceMailActivity.class).putExtra(VoiceMailActivity.VOICE_MESSAGE, entry.getVoiceMessage()),
					VoiceMailActivity.VOICE_MESSAGE_PLAYER);
		} else {
			// Any entry without a voice message, missed calls included, starts a call to the peer
			// it was logged with.
			CallLegActivity.startNewCall(this, entry.getPeer(), false);
		}
	}

	/**
	 * Feeds the list with entries and their day headers; as its own GroupResolver it decides which
	 * day each entry belongs to.
	 */
	private static class CallHistoryAdapter extends BaseAdapter implements GroupResolver<CallHistory.ILogEntry> {
		private Context theContext;
		private GroupedCollection<CallHistory.ILogEntry> entries;

		CallHistoryAdapter(Context ctx) {
			theContext = ctx;
			// the latest calls first
			entries = new GroupedCollection<CallHistory.ILogEntry>(this, new Comparator<CallHistory.ILogEntry>() {
				public int compare(CallHistory.ILogEntry e1, CallHistory.ILogEntry e2) {
					// Compares rather than subtracts, so the long times are never narrowed to int;
					// a later call returns -1 and sorts first.
					return e1.getCallTime() > e2.getCallTime() ? -1 : e1.getCallTime() < e2.getCallTime() ? 1 : 0;
				}
			});
		}

		void update(Collection<CallHistory.ILogEntry> theList) {
			// The whole set is replaced on each update, so nothing from the previous filter stays.
			entries.clear();
			entries.addAll(theList);
			notifyDataSetChanged();
		}

		// one group a day, the latest day first
		public Collection<CollectionGroup> resolveGroup(CallHistory.ILogEntry entry) {
			// The call's day is cut to local midnight in the default time zone, so a call at 23:40
			// and one at 00:10 the next morning fall into different groups.
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(entry.getCallTime());
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			Calendar today = Calendar.getInstance();
			String title;
			// Year and day of year are compared together so the same date a year ago is not taken
			// for today.
			if (today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
				title = theContext.getString(R.string.today);
			} else {
				// Stepping back one day through Calendar crosses month and year ends, so on 1
				// January a call from 31 December reads as yesterday.
				today.add(Calendar.DAY_OF_YEAR, -1);
				title = today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
						? theContext.getString(R.string.yesterday) : DateFormat.getDateFormat(theContext).format(day.getTime());
			}
			// Negating the midnight time gives a later day a smaller value: midnights 2000 and
			// 1000 become -2000 and -1000.
			return Collections.singletonList(new CollectionGroup(title, -day.getTimeInMillis()));
		}

		public int getCount() {
			// Counts header rows as well as entries, matching the positions of
			// getCompoundGroupedList.
			return entries.sizeWithGroups();
		}

		public Object getItem(int position) {
			return entries.getCompoundGroupedList().get(position);
		}

		public long getItemId(int position) {
			// The position doubles as id, so ids change whenever the list is rebuilt.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two row kinds, headers and entries, so the list recycles a view only into a row of
			// the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof CollectionGroup ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be selected or clicked.
			return getItemViewType(position) != 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			Object item = getItem(position);
			if (item instanceof CollectionGroup) {
				// A recycled view here is always a divider because of the view types above, so
				// inflating only when none is given is enough.
				if (view == null) view = View.inflate(theContext, R.layout.call_historyl_divider, null);
				((TextView) view.findViewById(R.id.divider_title)).setText(item.toString());
				return view;
			}
			if (view == null) view = View.inflate(theContext, R.layout.call_history_item, null);
			CallHistory.ILogEntry entry = (CallHistory.ILogEntry) item;
			int kind;
			// A voice message takes precedence over the call direction; otherwise a zero connect
			// time marks an outgoing call that failed or an incoming one that was missed.
			if (entry.getVoiceMessage() != null) {
				kind = R.drawable.call_icon_voicemail;
			} else if (entry.isOutgoing()) {
				kind = entry.getConnectTime() != 0 ? R.drawable.call_icon_outgoing : R.drawable.call_icon_outfailed;
			} else {
				kind = entry.getConnectTime() != 0 ? R.drawable.call_icon_incoming : R.drawable.call_icon_missed;
			}
			((ImageView) view.findViewById(R.id.recent_call_kind)).setImageResource(kind);
			CGPContact theContact = CGPContact.findContact(entry.getPeer());
			// A contact without a real name falls back to the peer string, as does a peer with no
			// contact at all.
			String name = theContact == null ? null : theContact.getRealName();
			((TextView) view.findViewById(R.id.recent_call_number)).setText(TextUtils.isEmpty(name) ? entry.getPeer() : name);
			((TextView) view.findViewById(R.id.recent_call_time)).setText(DateFormat.getTimeFormat(theContext).format(new Date(entry.getCallTime())));
			return view;
		}
	}
}

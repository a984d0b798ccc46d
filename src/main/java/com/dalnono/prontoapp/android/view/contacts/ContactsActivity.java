/*
 * Shows a searchable list of contacts and, when started with a mode extra, works as a picker that
 * returns the chosen address to the caller as the email extra of its result. onCreate sets up the
 * filter box and the list backed by a ContactsAdapter, then subscribes to contact, presence and
 * group broadcasts. onProntoBroadcast turns those broadcasts into Handler messages, and bursts are
 * merged by removing pending messages and posting again with a delay. Typing in the filter box
 * filters the adapter again and saves the filter for the current group. In pick mode a tap either
 * returns an address at once or opens a context menu built from the contact's address lists; the
 * chosen title, minus its label, becomes the result.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.Alerts;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;
import com.dalnono.prontoapp.android.view.telephony.DialActivity;

public class ContactsActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener, TextWatcher
{
	/**
	 * Message codes handled by mHandler; for the specific-contact update, the contact pk travels
	 * in the message's data bundle under Core.Extra.contactPK.
	 */
	static final int MESSAGE_UPDATE_ALL_CONTACTS = 1;
	static final int MESSAGE_UPDATE_SPECIFIC_CONTACT = 2;
	static final int MESSAGE_UPDATE_PRESENCES = 3;

	EditText mFilterText;
	/**
	 * Taken from the intent's mode extra; null means plain browsing, and any other value makes
	 * taps pick an address instead of opening the contact.
	 */
	String selectMode;

	ContactsAdapter theAdapter;

	/**
	 * Set by onItemClick and read by onCreateContextMenu, which gets no list item of its own, so
	 * the menu is built for the contact that was tapped.
	 */
	private CGPContact selectedContact = null;
	/**
	 * Request code for the DialActivity pick; onActivityResult forwards its email extra only for
	 * this code.
	 */
	static final int DIAL_SELECT_RESULT = 100;

	/**
	 * Created without a Looper, so it runs on the thread that built the activity; adapter updates
	 * from broadcasts happen there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case ContactsActivity.MESSAGE_UPDATE_ALL_CONTACTS:
					DebugLog.debug ("ContactsActivity: executing UI actions on actual update all contacts message");
					theAdapter.updateAll();
					break;

				case ContactsActivity.MESSAGE_UPDATE_SPECIFIC_CONTACT:
					DebugLog.debug ("ContactsActivity: executing UI actions on actual update specific contact message: " + msg.getData().getLong(Core.Extra.contactPK, 0));
					// A missing pk reads as 0, which update ignores because it only acts on pk >
					// 0.
					theAdapter.update(msg.getData().getLong(Core.Extra.contactPK, 0), false);
					break;

				case ContactsActivity.MESSAGE_UPDATE_PRESENCES:
					DebugLog.debug ("ContactsActivity: executing UI actions on presence changed message");
					theAdapter.updateAllPresences();
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		selectMode = getIntent().getStringExtra(Core.Extra.mode);

		setOnClickListeners(new int[] { R.id.goContactGroupsButton, R.id.addContactButton, R.id.contactNumericButton });

		mFilterText = (EditText)findViewById(R.id.contactsSearchText);
		mFilterText.addTextChangedListener(this);
		mFilterText.setOnTouchListener( new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumedEvent = false;
				mFilterText.requestFocus();
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// a touch on the clear icon at the right edge empties the filter
					if (event.getX() > mFilterText.getMeasuredWidth() - mFilterText.getPaddingRight() - 32)
					{
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
						// Setting the text fires onTextChanged, which filters the list again with
						// "" and drops the clear icon.
						mFilterText.setText("");
						consumedEvent = true;
					}
				}
				// Other touches return false so the EditText still handles cursor placement and
				// typing itself.
				return consumedEvent;
			}
		});
		// The adapter does not exist yet, so updateFilter's null check skips it; only the icon
		// call has an effect here.
		updateFilter(null);
		updateFilterInputTextUI(null);

		ListView mList = (ListView) findViewById(R.id.contacts_list);
		theAdapter = new ContactsAdapter(this, mList);
		mList.setOnItemClickListener(this);
		mList.setAdapter(theAdapter);
		mList.setFastScrollEnabled(true);

		// The first load runs with the adapter's text filter still null.
		theAdapter.updateAll();

		// Picking mode hides contact creation, and the numeric entry button shows only for
		// telephone-number picks.
		if (selectMode != null)
		{
			findViewById(R.id.addContactButton).setVisibility (View.GONE);
			findViewById(R.id.contactNumericButton).setVisibility ("telnum".equals(selectMode) ? View.VISIBLE : View.GONE);
		}

		setContactsTitle();
		subscribeToProntoEvent(Core.Broadcast.contactUpdated);
        subscribeToProntoEvent(Core.Broadcast.contactsAdded);
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
		subscribeToProntoEvent(Core.Broadcast.contactsGroupChanged);

		CGPContact.checkDalnonoServerContact(this);
	}

	@Override
	public void listViewChanged()
	{
		// Shows the empty panel in place of the list when there is no adapter or it has no rows;
		// the adapter calls this after reloads and after an update that may change the row count.
		setVisibleListView(R.id.contacts_list, R.id.contactsEmptyPanel, theAdapter != null && theAdapter.getCount() != 0);
		return;
	}

	@Override
	public void onProntoBroadcast(Context ctx, Intent intent)
	{
		String theAction = intent.getAction();
		DebugLog.debug("Contacts activity msg received: " + theAction);
		// While the phone contacts group is shown, contactUpdated matches none of the branches and
		// is ignored.
		if (theAction.equals(Core.Broadcast.contactUpdated) && AppSettings.getCurrentGroupFilter() != CGPContact.GroupFilter.PHONE_CONTACTS)
		{
			Message msg = new Message();
			msg.what = ContactsActivity.MESSAGE_UPDATE_SPECIFIC_CONTACT;
			Bundle data = new Bundle();
			data.putLong(Core.Extra.contactPK, intent.getLongExtra(Core.Extra.contactPK, 0L));
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
		else if (theAction.equals(Core.Broadcast.contactsAdded))
		{
			// Removing the pending message before posting again means a burst of contactsAdded
			// broadcasts leads to one full reload, 2000 ms after the last one.
			mHandler.removeMessages(MESSAGE_UPDATE_ALL_CONTACTS);
			mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_ALL_CONTACTS, 2000);
		}
		else if (theAction.equals(Core.Broadcast.presenceChanged))
		{
			// Presence changes are merged the same way, with one re-sort 1000 ms after the last
			// broadcast.
			mHandler.removeMessages(MESSAGE_UPDATE_PRESENCES);
			mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PRESENCES, 1000);
		}
		else if (theAction.equals(Core.Broadcast.contactsGroupChanged))
		{
			onGroupFilterChanged();
		}
    }

	private void onGroupFilterChanged()
	{
		// Restores the filter saved for the newly current group; setText fires onTextChanged,
		// which filters the adapter and saves it again.
		mFilterText.setText(AppSettings.getContactsUserFilter(AppSettings.getCurrentGroupFilter()));
		setContactsTitle();
	}

	private void setContactsTitle()
	{
		// 0 means no title string, so the title is left unchanged for a group not listed below.
		int textStringId = 0;
		if (selectMode != null)
			textStringId = R.string.titleSelectContact;
		else
			switch (AppSettings.getCurrentGroupFilter())
			{
				case ALL_CONTACTS: // All
					textStringId = R.string.contactGroupAll;
					break;
				case MOST_CONTACTED:
					textStringId = R.string.contactGroupLast;
					break;
				case ROSTER:
					textStringId = R.string.contactGroupRoster;
					break;
				case PHONE_CONTACTS:
					textStringId = R.string.contactGroupLocal;
					break;
				case SERVER_CONTACTS:
					textStringId = R.string.contactGroupServer;
					break;
				default:
					break;
			}

		if (textStringId != 0)
			((TextView) findViewById(R.id.contactsTitle)).setText(textStringId);
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.goContactGroupsButton:
				startActivity(new Intent(this, ContactGroupsActivity.class));
				break;

			case R.id.addContactButton:
				if (selectMode == null)
					addContact();
				break;

			case R.id.contactNumericButton:
			{
				// When the dialer asked for a contact, this button returns RESULT_OK with no data,
				// handing control back to the dialer.
				if (getIntent().getBooleanExtra(DialActivity.REQUEST_GET_CONTACT, false))
				{
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					setResult(RESULT_OK);
					finish();
				}
				else if ("telnum".equals(selectMode))
					startActivityForResult ( new Intent(this, DialActivity.class)
						.putExtra(Core.Extra.mode, selectMode), DIAL_SELECT_RESULT);
			}
			break;

			default:
				break;
		}
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id)
	{
		selectedContact = (CGPContact) a.getAdapter().getItem(pos);

		if (selectedContact != null)
		{
			if (selectMode == null)
			{
				Intent theIntent = new Intent(this, ContactActivity.class).
						putExtra(Core.Extra.contactPK, selectedContact.getPk());
				if (selectedContact.isFromPhone())
					theIntent.putExtra(Core.Extra.contactPhonePK, true);
				startActivity(theIntent);
			}
			else if (selectMode.equals("email") && selectedContact.singleEmail() != null)
			{
				setResult (RESULT_OK,
						new Intent(this, ContactActivity.class).
								putExtra(Core.Extra.email, selectedContact.singleEmail()));
				finish();
			}
			else if (TextUtils.isEmpty(selectedContact.getEmails())  &&  TextUtils.isEmpty(selectedContact.getTelnums()))
			{
				if (selectedContact.isFromPhone())
				{
					selectedContact = PhoneContactUtils.getPhoneContact(this, "" + selectedContact.getPk());
					if (!TextUtils.isEmpty(selectedContact.getEmails()))
					{
						setResult (RESULT_OK,
								new Intent(this, DialActivity.class).
										putExtra(Core.Extra.email, selectedContact.getEmails()));
						finish();
						return;
					}
				}
				Alerts.showToast(this, R.string.errorNoEMailOrTelnum);
			}
			else
			{
				// Registering only around showContextMenu gives the list a context menu for this
				// tap, not for long presses.
				registerForContextMenu(a);
				a.showContextMenu();
				unregisterForContextMenu(a);
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		updateFilter(s.toString());
		updateFilterInputTextUI(s.toString());
	}

	public void afterTextChanged(Editable s)
	{

	}

	/**
	 * The clear icon on the right appears only while the filter is non-empty.
	 */
	private void updateFilterInputTextUI(String filter)
	{
		mFilterText.setCompoundDrawablesWithIntrinsicBounds(
		  R.drawable.contacts_search_edit_image, 0,
		  TextUtils.isEmpty(filter)?0:R.drawable.filter_clear_icon, 0);
	}

	/**
	 * Saves the filter under the current group, so onGroupFilterChanged can restore it when that
	 * group is chosen again.
	 */
	private void updateFilter(String filter)
	{
		if (theAdapter != null)
		{
			theAdapter.filter(filter);
			AppSettings.setContactsUserFilter(this, AppSettings.getCurrentGroupFilter(this), filter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		CommonMenu.onCreateOptionsMenu(menu, this);
		getMenuInflater().inflate(R.menu.contacts_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.contactsMenuRefresh:
				// Starts a sync and reloads the list at once from the data available now.
				Core.startContactsSync();
                theAdapter.updateAll();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void addContact()
	{
		if (AppSettings.getCurrentGroupFilter() == CGPContact.GroupFilter.PHONE_CONTACTS)
		{
			PhoneContactUtils.createNewPhoneContact(this, 999);
		}
		else
		{
			startActivityForResult(new Intent(this, EditContactActivity.class),
					EditContactActivity.REQUEST_CODE);
		}
	}

	// Adds a menu item for every <address> in the list, prefixed by its [label] if one precedes it
	private static int buildCallMenuGroup( ContextMenu theMenu, String theList, int groupId )
	{
		int iScan = 0;
		int iOpen;
		int iClose;
		int result = 0;
		for(;;)
		{
			iOpen	= theList.indexOf('<', iScan);
			iClose	= theList.indexOf('>', iScan);
			// When the first '>' begins ">>", the end moves one place so the item keeps a '>':
			// "<a>>" gives "a>".
			if (theList.indexOf(">>", iScan) == iClose)
				iClose++;
			// Stops when no '<' is left or no '>' follows the next '<'.
			if (iOpen < 0  ||  iClose <= iOpen)
				break;

			String theItem =  (iOpen > iScan ? "["+theList.substring(iScan,iOpen)+"] " : "") + theList.substring(iOpen + 1, iClose);
			theMenu.add(groupId, 0, 0, theItem);
			result++;
			iScan = iClose+1;
		}
		DebugLog.info("buildCallMenuGroup("+result+"): "+ theList);
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu theMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(theMenu, view, menuInfo);
		if (selectedContact != null)
		{
			int nItems;
			// Only reached in pick mode; email picks list emails in group 1 first, other modes
			// list numbers first. All items share id 0, so selection goes by title alone.
			if (selectMode.equalsIgnoreCase("email"))
			{
				nItems =  buildCallMenuGroup(theMenu, selectedContact.getEmails(), 1);
				nItems += buildCallMenuGroup(theMenu, selectedContact.getTelnums(), 2);
			}
			else
			{
				nItems = buildCallMenuGroup(theMenu, selectedContact.getTelnums(), 1);
				nItems += buildCallMenuGroup(theMenu, selectedContact.getEmails(), 2);
			}
			if (nItems==0)
				Alerts.showToast(this, getString(R.string.errorNoEMailOrTelnum));
			else if (!TextUtils.isEmpty(selectedContact.getRealName()))
				theMenu.setHeaderTitle(selectedContact.getRealName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem theItem)
	{
		String theText = theItem.getTitle().toString();
		// Strips a leading "[label] " added by buildCallMenuGroup: "[Work] a@b" gives p=5 and
		// "a@b", and "[ ] c@d" gives p=2 and "c@d". Titles under 5 characters or not starting with
		// '[' are used whole.
		int p = theText.length()<5  ||  theText.charAt(0) != '[' ? -1 : theText.indexOf("] ");
		if (p > 0)
			theText = theText.substring(p + 2);

		if (!TextUtils.isEmpty(theText))
		{
			// The chosen address goes back under the email extra even when it is a telephone
			// number.
			setResult (RESULT_OK,
					new Intent(this, ContactsActivity.class).
							putExtra(Core.Extra.email, theText));
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful dialer pick is forwarded; results from other requests, such as contact
		// creation, are ignored.
		if(resultCode == RESULT_OK)
		{
			if (requestCode == DIAL_SELECT_RESULT)
			{
				setResult(RESULT_OK,
						new Intent(this, ContactsActivity.class).
								putExtra(Core.Extra.email, data.getStringExtra(Core.Extra.email)));
				finish();
			}

		}
	}
}

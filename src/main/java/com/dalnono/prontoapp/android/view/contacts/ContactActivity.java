/*
 * Shows one contact and acts on its vCard fields. onCreate loads the contact, either from the
 * phone's address book or by primary key from the intent. fillVCard then builds xmlVCard and turns
 * each visible item into a row, with known email, phone, address and title kinds placed first.
 * Clicks on the buttons, the rows or the context menus all read that shared xmlVCard, plus
 * contextMenuItem and defaultPhoneViewId. From these they start a PSTN, VoIP or callback call, a
 * chat, an email or a file send. Because of that, fillVCard must have run before the default call
 * or chat actions are used. Contact and presence broadcasts refresh the header.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.HTTPCaller;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.util.ContactsUtil;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.ProntoApplication;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;
import com.dalnono.prontoapp.android.view.customcontrols.VCardItemView;
import com.dalnono.prontoapp.android.view.files.FileCategoriesActivity;
import com.dalnono.prontoapp.android.view.im.ChatActivity;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ContactActivity extends BaseCallAwareActivity {
	/**
	 * Null when the intent's key matched nothing; onResume then closes the activity.
	 */
	CGPContact theContact;
	/**
	 * The vCard built by fillVCard; the default call and chat lookups search it rather than the
	 * contact.
	 */
	Element xmlVCard;
	/**
	 * The row whose menu is open. It is set before openContextMenu or in onCreateContextMenu, and
	 * onContextItemSelected reads its value.
	 */
	private VCardItemView contextMenuItem = null;
	/**
	 * Request codes that let onActivityResult tell a file pick from a phone-contact edit.
	 */
	private final static int fileSelectorReqId = 1000;
	private final static int phoneContactEditId = 999;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		setOnClickListeners(new int[]{
				R.id.back_button,				
				R.id.contactChatButton,
				R.id.contactCallButton,
				R.id.contactSendFileButton,
				R.id.edit_button
		});
		findViewById(R.id.contactSendFileButton).setVisibility(AppSettings.isSendFileFromChat() ? View.VISIBLE : View.GONE);
		findViewById(R.id.contactChatButton).setVisibility(!AppSettings.isSendFileFromChat() ? View.GONE : View.VISIBLE);
		subscribeToProntoEvent(Core.Broadcast.contactUpdated);
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
		theContact = null;
		if (getIntent().hasExtra(Core.Extra.contactPhonePK)) {
			theContact = PhoneContactUtils.getPhoneContact(ProntoApplication.getInstance(), "" + getIntent().getLongExtra(Core.Extra.contactPK, 0));
		} else {
			theContact = CGPContact.getByPK(getIntent().getLongExtra(Core.Extra.contactPK, 0));
		}
		updateUIStatus();
		if (theContact != null) {
			showPresence();
			fillVCard();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate, so a contact that failed to load closes the screen before it is
		// used.
		if (theContact == null) finish();
	}

	@Override
	public void onProntoServiceConnected() {
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
		if (intent.getAction().equals(Core.Broadcast.contactUpdated) && 
			theContact != null && intent.getLongExtra(Core.Extra.contactPK, 0) == theContact.getPk()
		) {
			// Reloads by the same key. A null result means the contact is gone. Only the name,
			// photo and presence are refreshed here, not the vCard rows.
			if ((theContact = CGPContact.getByPK(theContact.getPk())) == null) {
				finish();
			} else {
				updateUIStatus();
				showPresence();
			}
		} else if (Core.Broadcast.presenceChanged.equals(intent.getAction()) && 
			theContact != null && intent.getLongExtra(Core.Extra.contactPK, 0) == theContact.getPk()
		) {
			showPresence();
		}
	}
	
	private void updateUIStatus() {
		if (theContact != null) {
			((TextView)findViewById(R.id.contactName)).setText(theContact.getNonNullRealName());
			theContact.loadPhoto((ImageView)findViewById(R.id.contactImage));
		}
	}

	private void showPresence() {
		if (theContact != null) {
			Presence.putIntoTextView(this, (TextView)findViewById(R.id.contactPresence), theContact.findPresence(true), false);
		}		
	}
	
	// Triples: vCard tag, required sub-element (or null), display label
	final static String[] fixedFields = new String[]{
	    "EMAIL", "WORK", "Work Email",
	    "EMAIL", "HOME", "Home Email",
	    "EMAIL", null, "Email",
	    "TEL",   "CELL", "Mobile Phone",
	    "TEL",   "WORK", "Work Phone",
	    "TEL",   "HOME", "Home Phone",
	    "TEL",   "ASSISTANT", "Assistant",
	    "TEL",   null, "Phone",
	    "ADR",  "HOME", "Home Address",
	    "ADR",  "WORK", "Work Address",
	    "ADR",  null, "Address",
	    "TITLE", null, "Title",
	};
	/**
	 * fixedFields is read in steps of 3 (tag, sub-element, label). A slot is an entry index
	 * divided by 3, so 36 entries give 12 slots. Slots 3 to 7 are the five TEL kinds, which the
	 * default-phone choice looks at.
	 */
	final static int fixedFieldsStep = 3;
	final static int fixedFieldsPhoneStartIndex = 3;
	final static int fixedFieldsPhoneEndIndex = 7;
	/**
	 * Row view ids start here. Fixed slot k gets 10000+k (10000 to 10011), and extra rows get
	 * 10012 and up, so onClick can spot vCard rows by range.
	 */
	final static int minVCardItemId = 10000;
	final static String[] hiddenFields = new String[]{
		"FN",
		"UID",
		"PHOTO"		
	};
	/**
	 * Static, so it keeps the id chosen by the most recent fillVCard that found a phone.
	 */
	static int defaultPhoneViewId;
	

	/**
	 * Returns the entry index of the first matching triple, or -1. Order matters: specific kinds
	 * come before the generic entry with a null sub-element. For example, a TEL with a CELL child
	 * matches at index 9 (slot 3) before the plain TEL at index 21.
	 */
	static int findFixedFieldIndex(Element xmlItem) {
		String theTag = xmlItem.getTagName();
		for (int i = 0; i < fixedFields.length; i += fixedFieldsStep)  
			if (fixedFields[i].equals(theTag) && (
				fixedFields[i + 1] == null || XMLUtils.getElementByTag(xmlItem, fixedFields[i + 1]) != null
			)) return i;  
		return -1;
	}
	
	/**
	 * Returns -1 for any tag other than TEL and EMAIL; callers test for a result above 0 to decide
	 * whether a row gets a menu.
	 */
	static int getContextMenuId(VCardItemView theView) {
		String theName = theView.getXMLItem().getTagName();
		return "TEL".equals(theName) ? R.menu.contact_phone_property :
			"EMAIL".equals(theName) ? R.menu.contact_email_property :
			 -1;		
	}
	
	private int maxVCardItemID;
	
	private void fillVCard() {
		xmlVCard = theContact.isFromPhone() ?
			PhoneContactUtils.getPhoneContactVCard(this, "" + theContact.getPk()) :
			CGPContact.mergeVCards(
				theContact.getBoxVCardXML(),
				theContact.getNetVCardXML(),
				theContact.getNetPeer()
			);
		DebugLog.info("merged: " + XMLUtils.getStringFromNode(xmlVCard, false));
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contact_vcard);
		if (mainLayout != null) {
			mainLayout.removeAllViews();
			// One slot per fixed kind; the first item of each kind claims its slot and later
			// duplicates go to otherViews.
			VCardItemView[] fixedViews = new VCardItemView[fixedFields.length / fixedFieldsStep];
			ArrayList<VCardItemView> otherViews = new ArrayList<VCardItemView>();
			// Lower slot means higher phone priority; 100 is above every slot, so the first phone
			// found always wins at first.
			int phoneViewPriority = 100;
			int x = 0;
			while (true) {
				// Walks every child element by position until the lookup returns null.
				Element xmlItem = XMLUtils.getElementByTag(xmlVCard, null, null, x);
				if (xmlItem == null) break;
				String theName = xmlItem.getTagName();
				for (String xHidden : hiddenFields) if (xHidden.equals(theName)) {
					theName = null;
					break;
				}
				// Hidden tags and X- extensions get a null name, which makes theValue null and
				// skips the item.
				if (theName != null && theName.startsWith("X-")) theName = null;
				String theValue = theName == null ? null : CGPContact.getItemTextValue(xmlItem);    								
				if (theValue != null) {
					// The organization goes into the header text, not into the row list.
					if (theName.equals("ORG")) {
						((TextView) findViewById(R.id.contact_organization)).setText(theValue);
					} else {
						int fixedIndex = findFixedFieldIndex(xmlItem);
						DebugLog.info("Contact view: field=" + xmlItem.getTagName() + 
							" value=" + theValue + " index=" + fixedIndex
						);
						VCardItemView theView = new VCardItemView(this, 
							xmlItem, 
							fixedIndex < 0 ? null : fixedFields[fixedIndex + 2],
							theValue,
							theName.equals("TEL") ? R.drawable.phone_number_grey : 0,
							false
						);
						theView.setOnClickListener(this);
						// For -1 this truncates to 0, but the fixedIndex < 0 test below runs
						// first, so an unknown item never claims slot 0.
						int index = fixedIndex / fixedFieldsStep;
						if (fixedIndex < 0 || fixedViews[index] != null) {
							theView.setId(minVCardItemId + fixedFields.length / fixedFieldsStep + otherViews.size());
							otherViews.add(theView);
						} else {
							theView.setId(index + minVCardItemId);							
							fixedViews[index] = theView;
							// Only phone slots compete. If a HOME phone (slot 5) is seen first and
							// a CELL phone (slot 3) later, the default becomes the CELL row, id
							// 10003.
							if (fixedFieldsPhoneStartIndex <= index && index <= fixedFieldsPhoneEndIndex && index < phoneViewPriority) {
								phoneViewPriority = index;
								defaultPhoneViewId = theView.getId();
							}
						}
					}
				}
				x++;
			}
			// Fixed rows are added in slot order, so emails show first, then phones, addresses and
			// title, whatever their order in the vCard.
			for (VCardItemView xView : fixedViews) 
				if (xView != null) {
					mainLayout.addView(xView);
					if (getContextMenuId(xView) > 0) {
						DebugLog.info("registerForContextMenu:" + xView.getXMLItem().getTagName());
						registerForContextMenu(xView);
					}
				}
			for (VCardItemView xView : otherViews) {
				mainLayout.addView(xView);
				if (xView != null && getContextMenuId(xView) > 0) {
					DebugLog.info("registerForContextMenu(otherViews):" + xView.getXMLItem().getTagName());
					registerForContextMenu(xView);
				}					
			}
			// Exclusive upper bound for row ids used by onClick.
			maxVCardItemID = minVCardItemId + fixedViews.length + otherViews.size();
		}
	}

	
	@Override
	public void onClick(View theView) {
		int theId = theView.getId();
		switch (theId) {
			case R.id.back_button:
				finish();
				break;
			case R.id.edit_button:
				editContact();
				break;
			case R.id.contactCallButton:
				callDefaultAddress();
				break;
			case R.id.contactChatButton:
				chatWithDefaultAddress(null);
				break;
			case R.id.contactSendFileButton:				
				sendFile();
				break;
			default:
				// Any id in the generated row range is a vCard row; other ids are ignored.
				if (theId >= minVCardItemId && theId < maxVCardItemID) 
					processClickOnVCardItem(theView);
		}
	}
	
	private void editContact() {
		// Every action here first checks the server connection and reports an error instead of
		// acting.
		if (!Core.isConnectedToServer()) 
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
		else if (theContact.isFromPhone()) 
			PhoneContactUtils.editSystemContactCard(this, phoneContactEditId, theContact);
		else 
			startActivityForResult(new Intent(this, EditContactActivity.class).putExtra(EditContactActivity.EXTRA_CONTACT, theContact), EditContactActivity.REQUEST_CODE);				
	}
	private void sendFile() {
		if (!Core.isConnectedToServer()) 
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
		else 
			startActivityForResult(new Intent(this, FileCategoriesActivity.class),fileSelectorReqId);
	}
	private static String addHTTP(String x) {
		return x.indexOf("://") < 0 ? "http://" + x : x;
	}
	private void processClickOnVCardItem(View theView) {
		if (!Core.isConnectedToServer()) 
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
		else {
			VCardItemView clickedView = (VCardItemView)theView;
			Element xmlItem = clickedView.getXMLItem();
			if (xmlItem != null) {
				// URL items open in a viewer; phone and email rows open their menu; other rows do
				// nothing.
				if (xmlItem.getTagName().equals("URL")) {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(addHTTP(CGPContact.getItemTextValue(xmlItem)))));
				} else if (getContextMenuId(clickedView) > 0) {
					contextMenuItem = clickedView;
					openContextMenu(clickedView);
				}
			}
		}		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Long-pressed rows arrive here without going through processClickOnVCardItem, so the row
		// is recorded from v.
		if (v instanceof VCardItemView) contextMenuItem = (VCardItemView) v;
		// With forced calling on, no menu is built: a VoIP call to the stripped value starts at
		// once.
		if (AppSettings.isForceCall()) {
			String theValue = removeTelFormat(CGPContact.getItemTextValue(contextMenuItem.getXMLItem()));			
			CallLegActivity.startNewCall(this, theValue, true);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
			int menuId = getContextMenuId(contextMenuItem);
			if (menuId > 0) {
				getMenuInflater().inflate(menuId, menu);
				menu.setHeaderTitle(CGPContact.getItemTextValue(contextMenuItem.getXMLItem()));
				// Hides the callback item when callback calls are unavailable.
				if(!Core.canCallbackCall) {
					MenuItem contactMenuCallbackCall = menu.findItem(R.id.contactMenuCallbackCall);
					if(contactMenuCallbackCall != null)
						contactMenuCallbackCall.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Strips formatting from phone numbers, keeping only digits, '*', '#' and '+'. For example,
	 * "+1 (555) 123-4567" becomes "+15551234567". Values containing '@' and null are returned
	 * unchanged.
	 */
	public static String removeTelFormat(String x) {
		if (x != null && x.indexOf('@') < 0) {
			StringBuffer exposed = new StringBuffer();
			for (int i = 0; i < x.length(); i++) {
				char c = x.charAt(i);
				if ((c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+')
					exposed.append(c);
			}
			x = exposed.toString();			
		} 
		return x;
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every action works on the stripped value, so an email address passes through as is.
		String theValue = removeTelFormat(CGPContact.getItemTextValue(contextMenuItem.getXMLItem()));
		switch (item.getItemId()) {
			case R.id.contactMenuPSTNCall :
				startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + theValue)).putExtra(Core.Extra.mode, "pstn"));
				break;
			case R.id.contactMenuVoIPCall :
				CallLegActivity.startNewCall(this, theValue, true);
				break;
			case R.id.contactMenuCallbackCall :
				// Remembered for callbackCall. If the user's own number is unknown, it is asked
				// for first, and textAddressEntered completes the call.
				callbackCallFrom = theValue;
				if (TextUtils.isEmpty(Core.getMyGSMNumber()))
					enterTextAddress(null);
				else callbackCall();
				break;
			case R.id.contactMenuChat :
				// A bare number becomes a chat peer such as "15551234567@telnum".
				if (theValue.indexOf('@') < 0) theValue += "@telnum";
				Chat chat = Chat.findOrCreateChat(theValue);
	            startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, chat.getPeer()));
				break;
			case R.id.contactMenuEmail:
				try {
					startActivity(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[]{theValue})
						.setType("message/rfc822"));
				} catch (ActivityNotFoundException err) {
					Toast.makeText(this, "No default Email application is specified.\n Please configure your device", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Returns the first item of the given tag that has a PREF child, or else the first item of
	 * that tag, or null when there is none or the vCard is null.
	 */
	static Element findPrefXMLItem(Element xmlVCard, String property) {
		if (xmlVCard != null) {
			Element xmlTarget = null;
			int x = 0;
			while (true) {
				Element xmlItem = XMLUtils.getElementByTag(xmlVCard, property, null, x);
				if (xmlItem == null) break;
				if (xmlTarget == null) xmlTarget = xmlItem;
				if (XMLUtils.getElementByTag(xmlItem, "PREF") != null) return xmlItem;
				x++;
			}
			return xmlTarget;
		}
		return null;		
	}
	
	private void callDefaultAddress() {
		if (!Core.isConnectedToServer()) 
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
		else {
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contact_vcard);
			// Prefers the highest-priority phone row that fillVCard recorded, letting the user
			// pick PSTN, VoIP or callback from its menu.
			VCardItemView theView = (VCardItemView)mainLayout.findViewById(defaultPhoneViewId);		
			if (theView != null) {
				contextMenuItem = theView;
				openContextMenu(theView);		
			} else {
				Element xmlTarget = findPrefXMLItem(xmlVCard, "TEL");
				// With no TEL item, the contact's network peer is called directly. Otherwise the
				// preferred email is tried; since it contains '@', removeTelFormat leaves it
				// unchanged.
				if (xmlTarget == null && !TextUtils.isEmpty(theContact.getNetPeer())) {
					CallLegActivity.startNewCall(this, theContact.getNetPeer(), true);
				} else {
					String target = removeTelFormat(CGPContact.getItemTextValue(findPrefXMLItem(xmlVCard, "EMAIL")));
					if (target != null) 
						CallLegActivity.startNewCall(this, target, true);
				}
			}
		} 
	}

	
	private void chatWithDefaultAddress(String IMtoSend) {
		if (!Core.isConnectedToServer()) 
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
		else {
			// Tries IM, then EMAIL, then TEL. IMtoSend carries the URL of a picked file when
			// called from onActivityResult.
			Element xmlTarget = findPrefXMLItem(xmlVCard, "IM");
			if (xmlTarget == null) xmlTarget = findPrefXMLItem(xmlVCard, "EMAIL");
			if (xmlTarget == null) xmlTarget = findPrefXMLItem(xmlVCard, "TEL");
			if (xmlTarget != null) 
				ChatActivity.startChat(this, CGPContact.getItemTextValue(xmlTarget), IMtoSend);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case EditContactActivity.REQUEST_CODE :
					// Edits by the two editors reload the contact from its own store and rebuild
					// all views, vCard rows included.
					theContact = CGPContact.getByPK(theContact.getPk());
					updateUIStatus();
					showPresence();
					fillVCard();
					break;
				case phoneContactEditId: 
					theContact = PhoneContactUtils.getPhoneContact(ProntoApplication.getInstance(), "" + theContact.getPk());
					updateUIStatus();
					showPresence();
					fillVCard();
					break;
				case fileSelectorReqId :  					
					chatWithDefaultAddress(data.getStringExtra(Core.Extra.URL));
					break;
							
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_menu, menu);
		CommonMenu.onCreateOptionsMenu(menu, this);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance at the item; true is returned either way.
		if (!super.onOptionsItemSelected(item))
			switch (item.getItemId()) {
				case R.id.contactMenuDelete:
					deleteContact();
					break;
			}
		return true;			
	}

	private void deleteContact() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menuDeleteContact);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(R.string.delete_contact_confirm);
		// Deletion only happens after the user confirms.
		builder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				doDeleteContact();
			}
		});
		builder.setNegativeButton(R.string.buttonCancel, null);
		builder.show();
	}
	
	private void doDeleteContact() {
		theContact.delete();
		// Notifies listeners that the contact list changed before closing this screen.
		Core.broadcastContactsAdded();
		finish();
	}

	private String callbackCallFrom;
	private void callbackCall() {
		Toast toast = Toast.makeText(this, R.string.callViaCallback, 2500);
		toast.show();
		HTTPCaller.callbackCall(ContactsUtil.getPeer(callbackCallFrom));
	}
	@Override							
	protected void enterTextAddress(String currentValue) {
		// The current value is always dropped, so the prompt starts empty, with a title asking for
		// the user's phone.
		super.enterTextAddress(null);
		activeAlert.setTitle(R.string.addYourPhone);
	}
	@Override
	protected void textAddressEntered(String phone) {
		// Stores the entered number, then places the callback call that was put off.
		AppSettings.setMyPseudoPSTNNumber(phone);
		callbackCall();
	}
}

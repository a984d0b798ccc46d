/*
 * Edits an existing contact or creates a new one by changing a DOM vCard element (xmlVCard) and
 * saving it back into a CGPContact. loadContact chooses the mode from the EXTRA_CONTACT intent
 * extra and gets the card through extractXmlVCardFromContact. updateUIFields rebuilds the item
 * list and the header from the card's children. Each field edit goes through
 * VCardElementEditorActivity: tagBeingEdited or tagBeingAdded records which element the result
 * belongs to, and onActivityResult writes the result into that element or drops a just-added one.
 * save copies the header texts and the card into the contact, persists it locally, and for new
 * contacts sends XIMSS requests.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.dalnono.prontoapp.android.view.Alerts;
import com.dalnono.prontoapp.android.view.BaseActivity;
import com.dalnono.prontoapp.android.view.customcontrols.VCardItemView;
import com.quaranex.orm.EntityManagerFactory;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class EditContactActivity extends BaseActivity implements VCardItemView.OnDeleteActionListener {

	public static final int REQUEST_CODE=81771;
	/**
	 * Whether the intent carries this extra decides edit mode versus new-contact mode in
	 * loadContact, updateUIFields and save alike.
	 */
	public static final String EXTRA_CONTACT="pronto.editor.CONTACT";
	
	/**
	 * Lets onActivityResult tell the photo picker's result apart from the vCard element editor's
	 * result.
	 */
	private static final int REQUEST_CODE_SELECT_PHOTO=123;
	
	private ImageView contactPhoto;
	private TextView contactName, contactOccupationAndCompany;
	
	private Button chkMerge;
	private CheckBox chkSendPresenceRequest;
	private LinearLayout vcardItemsList;
	private TextView title;
	private CGPContact contact;
	/**
	 * xmlVCard is the working card that every edit changes in place; nameTag and workTag point at
	 * its FN/N and ORG children and are looked up again on each updateUIFields.
	 */
	private Element xmlVCard, nameTag, workTag;
	/**
	 * Set by a merge, a photo pick, an accepted edit or a deletion; save writes back an existing
	 * contact only when this is true.
	 */
	private boolean edited=false;
	private Bitmap selectedPhoto;
	private View addPhotoStub;
	/**
	 * Records which element the editor result belongs to: the add methods set tagBeingAdded and
	 * clear tagBeingEdited; doAcceptEditedValue clears both.
	 */
	private Element tagBeingEdited, tagBeingAdded;
	private boolean newContact=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);
		
		// All these views report to onClick, which dispatches on the view id.
		setOnClickListeners(new int[]{R.id.contact_edit_cancel_button, R.id.merge_vcard,
				R.id.contact_edit_save_button, R.id.add_new_url, R.id.add_new_email, R.id.add_new_phone,
				R.id.add_new_address, R.id.add_new_ringtone, R.id.contactImage, R.id.contact_image_stub});
		
		title=(TextView)findViewById(R.id.header_title);
		
		chkMerge=(Button)findViewById(R.id.merge_vcard);
		chkSendPresenceRequest=(CheckBox)findViewById(R.id.request_presence_option);
		
		vcardItemsList=(LinearLayout)findViewById(R.id.vcard_items);
		addPhotoStub=findViewById(R.id.contact_image_stub);
		
		contactName=(TextView)findViewById(R.id.contactName);
		contactName.setOnClickListener(this);
		contactOccupationAndCompany=(TextView)findViewById(R.id.contact_occupation_and_company);
		contactOccupationAndCompany.setOnClickListener(this);
		
		contactPhoto=(ImageView)findViewById(R.id.contactImage);
		contactPhoto.setOnClickListener(this);
		
		loadContact();
	}
	
	
	private void loadContact() {
		
		// With no contact passed in, an empty CGPContact is edited, the merge button is hidden and
		// the presence-request option is offered.
		if (!getIntent().hasExtra(EXTRA_CONTACT)) {
			contact=new CGPContact();
			chkMerge.setVisibility(View.GONE);
			chkSendPresenceRequest.setVisibility(View.VISIBLE);
			newContact=true;
		} else {
			contact=(CGPContact)getIntent().getSerializableExtra(EXTRA_CONTACT);
			chkMerge.setVisibility(View.VISIBLE);
			chkSendPresenceRequest.setVisibility(View.GONE);
		}
		
		// At first only the box vCard is used; the net vCard is combined in only when the merge
		// button is pressed.
		extractXmlVCardFromContact(false); // don't merge with Pronto info
		updateUIFields();
	}
	
	
	private void extractXmlVCardFromContact(boolean merge) {
		
		// The references are cleared so that updateUIFields finds them again in the new card or
		// creates blank ones; stale references would point into the card being replaced.
		contact.resetXmlCaches();
		// the name and company items are found again in the new card
		nameTag=null;
		workTag=null;
		// Merging combines the box and net vCards using the net peer, and marks the contact edited
		// so save persists the result.
		xmlVCard=merge? CGPContact.mergeVCards(contact.getBoxVCardXML(),
				contact.getNetVCardXML(), contact.getNetPeer()) : contact.getBoxVCardXML();
		if (merge) edited=true;
		
		// A contact with no box vCard gets a fresh one, so every later method can rely on xmlVCard
		// being non-null.
		if (xmlVCard==null) {
			xmlVCard=contact.createBoxVCardXML();
		}
	}

	
	/**
	 * Clears and refills the item list from the children of xmlVCard. It also sets the name and
	 * company header texts and makes sure FN and ORG elements exist for the header editors.
	 */
	private void updateUIFields() {
		
		boolean hasMail=false;
		
		if (contact!=null) {
			if (!TextUtils.isEmpty(contact.getRealName())) {
				contactName.setText(contact.getRealName());
			}
			if (getIntent().hasExtra(EXTRA_CONTACT)) {
				contact.loadPhoto(contactPhoto); // Box Photo, if any
				contactPhoto.setVisibility(View.VISIBLE);
				addPhotoStub.setVisibility(View.GONE);
				title.setText(R.string.contactEditContactHeaderText);
			} else {
				title.setText(R.string.contactNewContactHeaderText);
			}
		}
		
		// xmlVCard is guaranteed not null

		vcardItemsList.removeAllViews();
		
		// only one item of each type is allowed for fixed fields
		VCardItemView pots[]=new VCardItemView[ContactActivity.fixedFields.length/ContactActivity.fixedFieldsStep];
		// Items that match no fixed field, or whose fixed slot is already taken, are collected
		// here in card order.
		ArrayList<VCardItemView> custom=new ArrayList<VCardItemView>();
		
		// Walks the card's child elements by position until getElementByTag returns null.
		for (int i=0;;i++) {
			Element xmlItem=XMLUtils.getElementByTag(xmlVCard, null, null, i);
			if (xmlItem==null) {
				break;
			}
			String theName=xmlItem.getTagName();
			// Hidden fields never get a list row; an FN or N element instead becomes nameTag and
			// sets the header name text.
			for (String hf:ContactActivity.hiddenFields) {
				if (!hf.equals(theName)) continue;

				if (theName.equals("FN") || theName.equals("N")) {
					nameTag=xmlItem; // TODO support N split
					String nameFromFNorN=CGPContact.getItemTextValue(xmlItem);
					// TODO move to CGPContact or PeopleStore
					if (!TextUtils.isEmpty(nameFromFNorN)) {
						contactName.setText(nameFromFNorN);
					}
				}
				
				// A null name marks the item as skipped by the checks below.
				theName=null;
				break;
			}
			
			// Any names starting with X- are never shown
			if (theName!=null && theName.startsWith("X-")) theName=null;
			
			String theValue=null;
			if (theName==null) continue;
			theValue=CGPContact.getItemTextValue(xmlItem);
			// Items with no text value get no row.
			if (theValue==null) continue;

			// ORG feeds the header line rather than the list, and becomes the element the company
			// editor works on.
			if (theName.equals("ORG")) {
				workTag=xmlItem;
				contactOccupationAndCompany.setText(theValue);
				
			} else {
			
				// TODO Some nice ordering ?
				if (theName.equals("EMAIL") && !TextUtils.isEmpty(theValue)) {
					hasMail=true;
				}
				
				int index=ContactActivity.findFixedFieldIndex(xmlItem);
				
				DebugLog.info("Contact view: field="+xmlItem.getTagName()+" value="+theValue+" index="+index);
				
				// The label comes from the fixed-field table only when a match was found; TEL
				// items also get a phone icon.
				VCardItemView theView = new VCardItemView(this, xmlItem, index<0? null : ContactActivity.fixedFields[index+2], theValue,
						theName.equals("TEL")? R.drawable.phone_number_grey : 0, true);
				theView.setOnDeletionListener(this);
				theView.setOnClickListener(this);
				
				// This can be negative, but the index<0 test below runs first, so a negative
				// catIdx never indexes pots.
				int catIdx=index/ContactActivity.fixedFieldsStep;
				
				if (index<0 || (pots[catIdx]!=null)) {
					// Ids of custom rows start after all fixed-slot ids, so the two never collide;
					// with 4 fixed slots, the third custom row gets minVCardItemId+4+2.
					theView.setId(ContactActivity.minVCardItemId+ContactActivity.fixedFields.length/ContactActivity.fixedFieldsStep+custom.size());
					custom.add(theView);
				} else {
					// With a step of 3, a match at index 6 takes slot 2 and gets id
					// minVCardItemId+2.
					theView.setId(ContactActivity.minVCardItemId+(index/ContactActivity.fixedFieldsStep));
					pots[index/ContactActivity.fixedFieldsStep]=theView;
				}
			}
		}
		
		// set other displayed fields
		for (VCardItemView view:pots) {
			// Fixed-field rows are shown in category order first, then custom rows in card order.
			if (view!=null) vcardItemsList.addView(view);
		}
		for (VCardItemView view:custom) {
			vcardItemsList.addView(view);
		}

		// if not present in VCard at all, create blank elements
		if (nameTag==null) {
			// TODO display Name option only if one of these items is not empty
			nameTag=xmlVCard.getOwnerDocument().createElement("FN");
			// The blank FN starts with the contact's current real name, so editFullName always has
			// an element to edit.
			Element nameTagValue=xmlVCard.getOwnerDocument().createElement("VALUE");
			nameTagValue.setTextContent(contact.getRealName());
			
			nameTag.appendChild(nameTagValue);
			
			xmlVCard.appendChild(nameTag);
		}
		if (workTag==null) {
			// A blank ORG holds empty ORGNAME and ORGUNIT children for the company editor to fill.
			workTag=xmlVCard.getOwnerDocument().createElement("ORG");
			Element workOrgName=xmlVCard.getOwnerDocument().createElement("ORGNAME");
			Element workOrgUnit=xmlVCard.getOwnerDocument().createElement("ORGUNIT");
			
			workTag.appendChild(workOrgName);
			workTag.appendChild(workOrgUnit);
			xmlVCard.appendChild(workTag);
		}
		
		// The presence-request option stays visible only for a new contact whose card has a
		// non-empty EMAIL.
		chkSendPresenceRequest.setVisibility((hasMail && newContact)? View.VISIBLE : View.GONE);
	}
	
	
	@Override
	public void onProntoServiceConnected() {
	}

	
	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// Cancel finishes without setting a result.
		case R.id.contact_edit_cancel_button: finish(); break;
		case R.id.merge_vcard:
			extractXmlVCardFromContact(true);
			updateUIFields();
			// The merge button is hidden after use, so the net card can be merged only once per
			// session.
			chkMerge.setVisibility(View.GONE);
			break;
		case R.id.contact_edit_save_button: save(); break;
		case R.id.add_new_email: addNewEmail(); break;
		case R.id.add_new_phone: addNewPhone(); break;
		// The ringtone button does nothing.
		case R.id.add_new_ringtone: break;
		case R.id.add_new_url: addNewUrl(); break;
		case R.id.add_new_address: addNewAddress(); break;
		
		case R.id.contactImage: // edit the photo
		case R.id.contact_image_panel:
		case R.id.contact_image_stub:
			selectPhoto();
			break;
		
		case R.id.contactName: // edit Full Name
			editFullName();
			break;
			
		case R.id.contact_occupation_and_company: // edit company entry
			editCompanyAndPosition();
			break;
			
		default:
			// vCard rows have generated ids that no case above matches, so they are recognised by
			// type.
			if (v instanceof VCardItemView) {
				processVCardItem((VCardItemView)v);
			}
		}
	}
	
	
	/**
	 * An existing contact is written back only if something was edited; a new contact is always
	 * created. Both paths end with RESULT_OK.
	 */
	private void save() {
		
		if (getIntent().hasExtra(EXTRA_CONTACT)) { // editing existing box contact
		
			if (edited) {
			
				// The header texts may have been changed by the name or company editors, so they
				// are copied into the contact before the card is stored.
				contact.setRealName(contactName.getText().toString());
				contact.setOccupation(contactOccupationAndCompany.getText().toString());
				// we can always set because we create non-null xmlVCard in loadContact(), and may update it later
				// if it's the same, just assignment will be done
				// TODO !!! define something like setBoxVCardXMLIfDifferent() in CGPContact
				contact.setBoxVCardXML(xmlVCard);
				
				if (selectedPhoto != null) {
					contact.setPhotoData(selectedPhoto);
				}
				
				// Failures while building and logging this request are caught, so the local save
				// below still runs.
				try {
					// See if we need to create <deleteUIDs> for now - currently there seem not to be VCard items
					// with server-side UIDs, so in future a careful difference can be done with xmlVCard
					
					Element req = Core.createXIMSSXML("contactAppend");
					req.setAttribute("targetMailbox", "$Contacts$");
					req.setAttribute("copyOrigUID", "yes");
					req.setAttribute("replacesUID", "" + contact.getMailboxUID());
					XMLUtils.setTextContentAsNode(req, contact.getBoxVCardText());
					
					DebugLog.info(CGPContact.convertXMLToText(req));
					
				} catch (Throwable err) {
					err.printStackTrace();
				}
				
				// The contact is persisted through the ORM entity manager, then other screens are
				// notified by broadcast.
				EntityManagerFactory.getEntityManager(this).save(contact);
				Core.broadcastContactUpdated(contact);
			}

		} else if (newContact) { // creating a new contact in the box
			
			contact.setRealName(contactName.getText().toString());
			contact.setOccupation(contactOccupationAndCompany.getText().toString());
			contact.setBoxVCardXML(xmlVCard);
			
			// The first non-empty EMAIL becomes the net peer only if the contact has none yet.
			String newNetPeer=findEmailAddressForPresense(xmlVCard);
			if (contact.getNetPeer()==null && newNetPeer!=null) {
				contact.setNetPeer(newNetPeer);
			}
			
			if (selectedPhoto != null) {
				contact.setPhotoData(selectedPhoto);
			}
			
			// New contacts are appended to the server's $Contacts$ mailbox, then created locally.
			Element creq=Core.createXIMSSXML("contactAppend");
			creq.setAttribute("targetMailbox", "$Contacts$");
			XMLUtils.setTextContentAsNode(creq, contact.getBoxVCardText());
			Core.sendXIMSSRequest(creq);

			EntityManagerFactory.getEntityManager(this).create(contact);
			Core.broadcastContactsAdded();
			
			if (chkSendPresenceRequest.isChecked()) {
				
				// The subscription is requested only when the card has a usable email address; the
				// user gets a toast confirming it.
				String mail=findEmailAddressForPresense(xmlVCard);
				if (!TextUtils.isEmpty(mail)) {
					Element req=Core.createXIMSSXML("rosterSet");
					req.setAttribute("peer", mail);
					req.setAttribute("subscription", "subscribe");
					Core.sendXIMSSRequest(req);
					
					Alerts.showToast(this, getString(R.string.presence_request_sent, mail));
				}
			}
		}
		
		// TODO Should we check that there is something to save -
		// probably just check that VCard changed at all?
		setResult(RESULT_OK);
		finish();
	}


	public void onFolderOpenData(Element xmlData, Element xmlRequest) {
		// Ignored... TODO actually, do we need to open $Reference$ every time to create new contacts ?
	}


	public void onFolderOpenCompleted(String errorCode, Element xmlRequest) {
	}

	
	/**
	 * Returns the text of the first EMAIL child with a non-empty value, or null when the card has
	 * none.
	 */
	private String findEmailAddressForPresense(Element xmlVCard) {
		for (int i=0;;i++) {
			Element xmlItem=XMLUtils.getElementByTag(xmlVCard, null, null, i);
			if (xmlItem==null) {
				// no email present for presence purposes
				return null;
			}
			String theName=xmlItem.getTagName();
			String theValue;
			
			if (theName==null) continue;
			theValue=CGPContact.getItemTextValue(xmlItem);
			
			if (theName.equals("EMAIL") && !TextUtils.isEmpty(theValue)) {
				return theValue;
			}
		}
	}


	private void addNewEmail() {
		// The skeleton element is appended to the card before the editor opens; if the editor is
		// cancelled, onActivityResult removes it again. The other add methods follow the same
		// pattern with their own child elements.
		Element xml=xmlVCard.getOwnerDocument().createElement("EMAIL");
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("WORK"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("VALUE"));
		tagBeingAdded=(Element)xmlVCard.appendChild(xml);
		tagBeingEdited=null;
		
		// The element is handed over as a serializable VCardElement copy; the result comes back
		// through onActivityResult.
		VCardElement vce=VCardElement.fromXml(tagBeingAdded);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class).putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}

	private void addNewPhone() {
		Element xml=xmlVCard.getOwnerDocument().createElement("TEL");
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("WORK"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("VALUE"));
		tagBeingAdded=(Element)xmlVCard.appendChild(xml);
		tagBeingEdited=null;
		
		VCardElement vce=VCardElement.fromXml(tagBeingAdded);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class).putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}
	
	
	private void addNewUrl() {
		Element xml=xmlVCard.getOwnerDocument().createElement("URL");
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("VALUE"));
		tagBeingAdded=(Element)xmlVCard.appendChild(xml);
		tagBeingEdited=null;
		
		VCardElement vce=VCardElement.fromXml(tagBeingAdded);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class).putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}

	private void addNewAddress() {
		Element xml=xmlVCard.getOwnerDocument().createElement("ADR");
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("WORK"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("POBOX"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("EXTADD"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("STREET"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("LOCALITY"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("REGION"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("PCODE"));
		xml.appendChild(xmlVCard.getOwnerDocument().createElement("CTRY"));
		tagBeingAdded=(Element)xmlVCard.appendChild(xml);
		tagBeingEdited=null;
		
		VCardElement vce=VCardElement.fromXml(tagBeingAdded);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class).putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}
	
	
	private void processVCardItem(VCardItemView v) {
		// Editing an existing row works on that row's own element in the card.
		tagBeingEdited=v.getXMLItem();

		VCardElement vce=VCardElement.fromXml(tagBeingEdited);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class)
			.putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}
	
	
	private void selectPhoto() {
		
		// Asks a content picker for an image cropped to a 200 by 200 square and returned in the
		// result intent.
		Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		
		startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
	}
	
	
	private void doAcceptCroppedPhoto(Intent data) {
		
		// The cropped bitmap is taken from the "data" extra; with no bitmap the photo is hidden
		// and the add-photo stub is shown instead.
		selectedPhoto = data.getParcelableExtra("data");
		if (selectedPhoto != null) {
			contactPhoto.setImageBitmap(selectedPhoto);
			contactPhoto.setVisibility(View.VISIBLE);
			addPhotoStub.setVisibility(View.GONE);
			edited=true;
			
		} else {
			contactPhoto.setVisibility(View.GONE);
			addPhotoStub.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void editFullName() {
		// nameTag is never null here, because updateUIFields creates an FN element when the card
		// lacks one.
		tagBeingEdited=nameTag;

		VCardElement vce=VCardElement.fromXml(tagBeingEdited);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class)
				.putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}
	
	
	private void editCompanyAndPosition() {
		tagBeingEdited=workTag;
		VCardElement vce=VCardElement.fromXml(tagBeingEdited);
		startActivityForResult(new Intent(this, VCardElementEditorActivity.class)
				.putExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT, vce), VCardElementEditorActivity.REQUEST_CODE);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only OK results are applied; a non-OK photo result is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			case REQUEST_CODE_SELECT_PHOTO:
				doAcceptCroppedPhoto(data);
				break;
				
			// if we come from after edit or addition, return value and update XML
			case VCardElementEditorActivity.REQUEST_CODE:
				doAcceptEditedValue((VCardElement)data.getSerializableExtra(VCardElementEditorActivity.EXTRA_VC_ELEMENT));
				break;
			}
		} else if (requestCode == VCardElementEditorActivity.REQUEST_CODE) {
			// A cancelled add removes the skeleton element so that no empty item stays in the
			// card.
			if (tagBeingAdded!=null) {
				xmlVCard.removeChild(tagBeingAdded);
				tagBeingAdded=null;
			}
		}
	}


	/**
	 * Rebuilds the target element's children from the editor result: all old children are removed,
	 * then the optional modifier element is added, then one child per value with its text.
	 */
	private void doAcceptEditedValue(VCardElement item) {
		
		if (tagBeingEdited != null) {
			
			XMLUtils.removeAllChilds(tagBeingEdited, null);
			if (item.hasModifier()) {
				Element modifier = tagBeingEdited.getOwnerDocument().createElement(item.getModifier());
				tagBeingEdited.appendChild(modifier);
			}
			for (VCardElementValue vl : item.getValues()) {
				Element value = tagBeingEdited.getOwnerDocument().createElement(vl.getName());
				value.setTextContent(vl.getValue());
				tagBeingEdited.appendChild(value);
			}
			
			// Editing the name element also updates the contact's real name, which updateUIFields
			// shows when the card has no name text.
			if (tagBeingEdited==nameTag) {
				contact.setRealName(CGPContact.getItemTextValue(tagBeingEdited));
			}

			edited=true;
			updateUIFields();
			
			
		} else  if (tagBeingAdded != null) {
			
			XMLUtils.removeAllChilds(tagBeingAdded, null);
			if (item.hasModifier()) {
				Element modifier = tagBeingAdded.getOwnerDocument().createElement(item.getModifier());
				tagBeingAdded.appendChild(modifier);
			}
			for (VCardElementValue vl : item.getValues()) {
				Element value = tagBeingAdded.getOwnerDocument().createElement(vl.getName());
				value.setTextContent(vl.getValue());
				tagBeingAdded.appendChild(value);
			}
			edited=true;
			updateUIFields();
		}
		
		// Clearing both references ensures a later result cannot be applied to a stale element.
		tagBeingEdited=null;
		tagBeingAdded=null;
	}


	@Override
	public void deleteRequested(VCardItemView item) {
		// Deleting a row removes its element from the card, and the list is rebuilt from the card.
		xmlVCard.removeChild(item.getXMLItem());
		edited=true;
		updateUIFields();
	}
}

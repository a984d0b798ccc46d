/*
 * Reads the device contacts provider and turns its rows into CGPContact objects, per-kind detail
 * lists and a vCard-style XML element, and launches the system contact screens. getPhoneContacts
 * keeps one static list cached for the last filter it ran. findContacts filters that list in
 * memory, while delete and createNewPhoneContact drop the cache so the next read re-queries. Both
 * detail queries end in scanCursorAndClose, which turns a cursor into value/type pairs and closes
 * it. getPhoneContactVCard calls them once per kind to build its element tree.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.ProntoApplication;
import com.dalnono.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class PhoneContactUtils {
	/**
	 * Shared result of the last getPhoneContacts query; null means it must be re-read. It is
	 * static, so every caller sees the same list object.
	 */
	private static List<CGPContact> cachedPhoneContacts;
	/**
	 * Filter that produced cachedPhoneContacts, stored as "" when the filter was null.
	 */
	private static String lastFilter = "";
	
	/**
	 * Matches case-insensitively against emails, net peer and non-null real name, keeping provider
	 * order; pattern must not be null. It asks getPhoneContacts with a null filter, so it searches
	 * every contact that has a phone number. Example: pattern "ann" keeps a contact whose real
	 * name is "Joanna".
	 */
	public static List<CGPContact> findContacts(Context ctx,String pattern) {
		List<CGPContact> contacts = new ArrayList<CGPContact>();
		List<CGPContact> all = getPhoneContacts(ctx,null);
		for (CGPContact cc:all) {
			if (
				cc.getEmails().toLowerCase().contains(pattern.toLowerCase())
			||
				cc.getNetPeer().toLowerCase().contains(pattern.toLowerCase())
			||
				cc.getNonNullRealName().toLowerCase().contains(pattern.toLowerCase()))
				contacts.add(cc);
		};
		return contacts;
	}

	public static List<CGPContact> getPhoneContacts(Context ctx, String filter) {
	  // Re-queries when nothing is cached or the filter differs ignoring case. A null filter never
	  // equals lastFilter, so each call with a null filter re-reads the provider.
	  if (cachedPhoneContacts == null || !lastFilter.equalsIgnoreCase(filter)) {
		ContentResolver cr = ctx.getContentResolver();
		// An empty or null filter selects every contact; otherwise the display name must contain
		// the filter, e.g. filter "an" is bound as "%an%". Rows come sorted by display name.
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null,
				TextUtils.isEmpty(filter) ? null : (Contacts.DISPLAY_NAME + " LIKE ?"),
				TextUtils.isEmpty(filter) ? null : new String[] { "%" + filter + "%" },
				Contacts.DISPLAY_NAME);
		// The field is given a new list before reading, so callers still holding the previous list
		// keep it unchanged.
		cachedPhoneContacts = new ArrayList<CGPContact>();
		lastFilter = filter == null ? "" : filter;
		if (cursor.moveToFirst()) {
			do {
				// Only contacts whose has-phone-number value parses above zero are kept; the id
				// text is parsed to a long for setPhoneContactId.
				if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(PhoneLookup.HAS_PHONE_NUMBER))) > 0) {
					String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
					CGPContact c = new CGPContact();
					c.setRealName(name);
					c.setPhoneContactId(Long.parseLong(id));
					cachedPhoneContacts.add(c);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	  }
		// Callers get the cached list itself, so changes they make to it are seen by every later
		// caller until the cache is reset.
		return cachedPhoneContacts;
	}

	/**
	 * Finds the contact's lookup key by id, then deletes through the lookup URI. The cache is
	 * dropped only when a matching row existed; with no match nothing is deleted and the cache is
	 * kept.
	 */
	public static void delete(CGPContact contact) {
		ContentResolver contentResolver = ProntoApplication.getInstance()
				.getContentResolver();
		Cursor cursor = contentResolver
				.query(Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID
						+ " = ?", new String[] { contact.getPhoneContactId()+"" }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String lookupKey = cursor.getString(cursor
					.getColumnIndex(Contacts.LOOKUP_KEY));
			Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
					lookupKey);
			contentResolver.delete(uri, null, null);
			cachedPhoneContacts = null;
		}
		cursor.close();
	}

	/**
	 * Returns null when no contact has this id. The id is joined into the selection text unquoted,
	 * so it is expected to be a numeric string.
	 */
	public static CGPContact getPhoneContact(Context ctx, String id) {
		CGPContact contact = null;
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, Contacts._ID
				+ "=" + id, null, Contacts.DISPLAY_NAME);
		if (cursor.moveToFirst()) {
			String name = cursor.getString(cursor
					.getColumnIndex(Contacts.DISPLAY_NAME));
			String iid = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			CGPContact c = new CGPContact();
			c.setRealName(name);
			c.setPhoneContactId(Long.parseLong(iid));
			// loadContactDetails looks up phone rows by getPk, not by the phone contact id set
			// just above.
			contact = loadContactDetails(ctx, c);
		}
		cursor.close();
		return contact;
	}

	/**
	 * Uses only the first photo data row of the contact. A missing row, a null blob (its length
	 * lookup throws inside the try) or an image that fails to decode all fall back to the stub
	 * drawable.
	 */
	public static Bitmap getPhoneContactPhoto(Context ctx, String id) {
		Bitmap bitmap = null;
		ContentResolver cr = ctx.getContentResolver();
		String where = ContactsContract.Data.CONTACT_ID
				+ " = ? AND "
				+ ContactsContract.Data.MIMETYPE
				+ " = ?";
		String[] whereParams = new String[] { id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
				where, whereParams, null);
		if (cursor.moveToFirst()) {
			byte[] b = cursor
					.getBlob(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
			try {
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			} catch (Exception e) {
			}
		}
		cursor.close();
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.contact_stub_image);
		return bitmap;
	}

	/**
	 * Only acts on a contact with no emails yet: each non-empty phone number of the contact with
	 * id getPk is passed to setSingleEmail in turn, in provider order. The same object is
	 * returned.
	 */
	public static CGPContact loadContactDetails(Context ctx, CGPContact contact) {
		if (TextUtils.isEmpty(contact.getEmails())) {
			List<PhoneContactDetail> details = getPhoneContactDetailsOfType(
					ctx,
					CommonDataKinds.Phone.CONTENT_URI,
					CommonDataKinds.Phone.CONTACT_ID,
					CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, contact.getPk()+"");
			for (PhoneContactDetail detail : details) {
				if (!TextUtils.isEmpty(detail.getValue())) {
					contact.setSingleEmail(detail.getValue());
				}
			}
		}
		return contact;
	}

	/**
	 * Collects every phone number of the contact without filtering, but only when the contact is
	 * non-null and its mailbox UID is -1; otherwise the list is empty.
	 */
	public static List<String> getContactRussianMobileNumbers(Context ctx,
			CGPContact contact) {
		List<String> phones = new ArrayList<String>();
		if (contact!=null && contact.getMailboxUID() == -1) {
			List<PhoneContactDetail> details = getPhoneContactDetailsOfType(
					ctx,
					CommonDataKinds.Phone.CONTENT_URI,
					CommonDataKinds.Phone.CONTACT_ID,
					CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, contact.getPk()+"");
			for (PhoneContactDetail detail : details) {
				phones.add(detail.getValue());
			}
		}
		return phones;
	}

	/**
	 * One detail value with its provider type code, which getPhoneContactVCard uses to choose
	 * HOME, CELL or WORK markers.
	 */
	public static class PhoneContactDetail {
		private String value;
		private int modifier;

		public PhoneContactDetail(String val, int mod) {
			// The concatenation stores a null argument as the text "null", so value is never null
			// after construction.
			value = "" + val;
			modifier = mod;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public int getModifier() {
			return modifier;
		}

		public void setModifier(int modifier) {
			this.modifier = modifier;
		}
	}

	/**
	 * Starts from the cursor's initial position before the first row, so moveToNext visits every
	 * row. Empty or null values are skipped, and the type is 0 when no type column is given. The
	 * cursor is closed before returning, so callers must not reuse it.
	 */
	private static List<PhoneContactDetail> scanCursorAndClose(Cursor cursor,
			String valueColumn, String typeColumn) {
		List<PhoneContactDetail> ls = new ArrayList<PhoneContactDetail>();
		while (cursor.moveToNext()) {
			String s = cursor.getString(cursor.getColumnIndex(valueColumn));
			if (!TextUtils.isEmpty(s))
				ls.add(new PhoneContactDetail(s,
						typeColumn == null ? 0 : cursor.getInt(cursor
								.getColumnIndex(typeColumn))));
		}
		cursor.close();
		return ls;
	}

	/**
	 * Selects rows whose detailId column equals contactId by building the clause text, e.g.
	 * CONTACT_ID + " = 42"; contactId is not bound as an argument.
	 */
	private static List<PhoneContactDetail> getPhoneContactDetailsOfType(
			Context ctx, Uri theURI,
			String detailId, String valueColumn, String typeColumn,
			String contactId) {
		Cursor cursor = ctx.getContentResolver().query(theURI, null,
				detailId + " = " + contactId, null, null);
		return scanCursorAndClose(cursor, valueColumn, typeColumn);
	}

	/**
	 * Reads generic data rows for one contact and one MIME type, with both values bound as
	 * arguments.
	 */
	private static List<PhoneContactDetail> getPhoneContactDetailsOfMimeType(
			Context ctx, String mimeType, String valueColumn, String typeColumn,
			String contactId) {
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		Cursor cursor = ctx.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, null, where,
				new String[] { contactId, mimeType}, null);
		return scanCursorAndClose(cursor, valueColumn, typeColumn);
	}

	/**
	 * Builds a vCard element for contact id with one query per kind, in this fixed order: name,
	 * phones, emails, postal labels, nicknames, URLs, organization name, title, notes and photo.
	 * Each matching row adds one child element, and kinds with no rows add nothing.
	 */
	public static Element getPhoneContactVCard(Context ctx, String id) {
		Element xmlVCard = Core.createXIMSSXML("vCard");
		Iterator<PhoneContactDetail> detailIterator;

		// Queries the Contacts table itself, so FN comes from the display name of the row whose
		// _ID is id, with no type column.
		detailIterator = getPhoneContactDetailsOfType(ctx,
				ContactsContract.Contacts.CONTENT_URI, Contacts._ID,
				Contacts.DISPLAY_NAME, null, id).iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlFN = Core.createXIMSSXML("FN", null, xmlVCard);
			xmlFN.appendChild(Core.createXMLTextElement("VALUE", d.value));
		}

		detailIterator = getPhoneContactDetailsOfType(ctx,
				CommonDataKinds.Phone.CONTENT_URI,
				CommonDataKinds.Phone.CONTACT_ID,
				CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, id).iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlTEL = Core.createXIMSSXML("TEL", null, xmlVCard);
			// Phone types other than home, mobile and work get no marker child, only VALUE.
			switch (d.modifier) {
				case CommonDataKinds.Phone.TYPE_HOME:
					xmlTEL.appendChild(Core.createXIMSSXML("HOME"));
					break;
				case CommonDataKinds.Phone.TYPE_MOBILE:
			    xmlTEL.appendChild(Core.createXIMSSXML("CELL"));
			    break;
				case CommonDataKinds.Phone.TYPE_WORK:
					xmlTEL.appendChild(Core.createXIMSSXML("WORK"));
					break;
			}
			xmlTEL.appendChild(Core.createXMLTextElement("VALUE", d.value));
		}

		detailIterator = getPhoneContactDetailsOfType(ctx,
				CommonDataKinds.Email.CONTENT_URI,
				CommonDataKinds.Email.CONTACT_ID,
				CommonDataKinds.Email.DATA,  CommonDataKinds.Email.TYPE, id).iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlEMAIL = Core.createXIMSSXML("EMAIL", null, xmlVCard);
			switch (d.modifier) {
				case CommonDataKinds.Email.TYPE_HOME:
			    xmlEMAIL.appendChild(Core.createXIMSSXML("HOME"));
			    break;
				case CommonDataKinds.Email.TYPE_WORK:
			    xmlEMAIL.appendChild(Core.createXIMSSXML("WORK"));
			    break;
			}
			xmlEMAIL.appendChild(Core.createXMLTextElement("VALUE", d.value+""));
		}

		// Postal addresses are emitted as LABEL using the formatted address text.
		detailIterator = getPhoneContactDetailsOfMimeType(ctx,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE, id)
				.iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlLABEL = Core.createXIMSSXML("LABEL", null, xmlVCard);
			switch (d.modifier) {
				case CommonDataKinds.StructuredPostal.TYPE_HOME:
			    xmlLABEL.appendChild(Core.createXIMSSXML("HOME"));
			    break;
				case CommonDataKinds.StructuredPostal.TYPE_WORK:
			    xmlLABEL.appendChild(Core.createXIMSSXML("WORK"));
			    break;
			}
			xmlLABEL.appendChild(Core.createXMLTextElement("VALUE", d.value+""));
		}

		detailIterator = getPhoneContactDetailsOfMimeType(ctx,
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Nickname.NAME,
				ContactsContract.CommonDataKinds.Nickname.TYPE, id)
				.iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlNICKNAME = Core.createXIMSSXML("NICKNAME", null, xmlVCard);
			xmlNICKNAME.appendChild(Core.createXMLTextElement("VALUE", d.value+""));
		}

		detailIterator = getPhoneContactDetailsOfMimeType(ctx,
				ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Website.URL,
				ContactsContract.CommonDataKinds.Website.TYPE, id)
				.iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlURL = Core.createXIMSSXML("URL", null, xmlVCard);
			xmlURL.appendChild(Core.createXMLTextElement("VALUE", d.value+""));
		}

		// Organization rows are read twice, once for the company and once for the title, so one
		// organization row can produce both ORG and TITLE.
		detailIterator = getPhoneContactDetailsOfMimeType(ctx,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Organization.COMPANY,
				null, id)
				.iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlURL = Core.createXIMSSXML("ORG", null, xmlVCard);
			xmlURL.appendChild(Core.createXMLTextElement("ORGNAME", d.value+""));
		}

		detailIterator = getPhoneContactDetailsOfMimeType(ctx,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Organization.TITLE,
				null, id)
				.iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlTITLE = Core.createXIMSSXML("TITLE", null, xmlVCard);
			xmlTITLE.appendChild(Core.createXMLTextElement("VALUE", d.value+""));
		}

		detailIterator = getPhoneContactDetailsOfMimeType(ctx,
				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Note.NOTE,
				null, id)
				.iterator();
		while (detailIterator.hasNext()) {
			PhoneContactDetail d = detailIterator.next();
			Element xmlNOTE = Core.createXIMSSXML("NOTE", null, xmlVCard);
			xmlNOTE.appendChild(Core.createXMLTextElement("VALUE", d.value+""));
		}
		
		ContentResolver cr = ctx.getContentResolver();
		String where = ContactsContract.Data.CONTACT_ID
				+ " = ? AND "
				+ ContactsContract.Data.MIMETYPE
				+ " = ?";
		String[] whereParams = new String[] { id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
				where, whereParams, null);
		// Only the first photo row is used. If encoding throws anything, the PHOTO element is
		// still added, with an empty VALUE.
		if (cursor.moveToFirst()) {
			byte[] b = cursor
					.getBlob(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
			Element xmlPHOTO = Core.createXIMSSXML("PHOTO", null, xmlVCard);
			try {
				xmlPHOTO.appendChild(Core.createXMLTextElement("VALUE", Base64.encode(b).toString()));
			} catch (Throwable e) {
				xmlPHOTO.appendChild(Core.createXMLTextElement("VALUE", ""));
			}				
		}
		cursor.close();
		
		return xmlVCard;
	}

	/**
	 * Opens the system editor for a new contact; the result is delivered with the given request code.
	 */
	public static void createNewPhoneContact(Activity ctx, int custom_code){
		Intent intent = new Intent(Intents.Insert.ACTION);
		intent.setType(Contacts.CONTENT_TYPE);
		ctx.startActivityForResult(intent, custom_code);

		// The cache is cleared as soon as the editor is launched, not when it returns, so the next
		// getPhoneContacts call re-queries.
		cachedPhoneContacts = null;
	}

	/**
	 * Opens the system editor on the Contacts URI plus getPk; the result returns to ctx under
	 * custom_code. The cache is not cleared here.
	 */
	public static void editSystemContactCard(Activity ctx,int custom_code,CGPContact contact) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "" + contact.getPk());
		intent.setData(uri);
		ctx.startActivityForResult(intent,custom_code);
	}

	/**
	 * Uses the same URI as editSystemContactCard but launches it with VIEW and expects no result.
	 */
	public static void openSystemContactCard(Context ctx, CGPContact contact) {
		Intent intent = new Intent("android.intent.action.VIEW");
		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "" + contact.getPk());
		intent.setData(uri);
		ctx.startActivity(intent);
	}

}

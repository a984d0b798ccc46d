/*
 * Reads the device address book through ContentResolver and renders one contact as a vCard XML
 * element built with Core's XIMSS helpers; it also extracts an address from angle brackets.
 * getPhoneContactVCard runs one query per kind of detail. Each query matches either a contact-id
 * column on a kind-specific URI or the Data table filtered by contact id and mime type. Both paths
 * end in scanCursorAndClose, which turns rows into value and type pairs and closes the cursor.
 * Each pair becomes a child of the vCard, with known types mapped to HOME, CELL or WORK tags. The
 * photo is read separately and Base64 encoded.
 */
package com.dalnono.prontoapp.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ContactsUtil {

    private static Pattern anglePattern = Pattern.compile("<([^>]+)>");
    
    /**
     * Only the first bracketed part is used: "A <peer1>" gives "peer1", and "<a><b>" gives "a".
     * Text without brackets comes back unchanged. So does "<>", since the pattern needs at least
     * one character between the brackets.
     */
    public static String getPeer(String s) {
        Matcher m = anglePattern.matcher(s);
        if (m.find()) {
            return m.group(1);
        } else {
            return s;
        }
    }

    public static List<CGPContact> getPhoneContacts(Context ctx, String filter) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null,
                TextUtils.isEmpty(filter) ? null : ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
                TextUtils.isEmpty(filter) ? null : new String[]{"%" + filter + "%"},
                ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static CGPContact getPhoneContact(Context ctx, String id) {
        return null;
    }
    
    /**
     * Pairs a detail's text with its type code. The type code is 0 when the query has no type
     * column.
     */
    public static class PhoneContactDetail {
        String value;
        int modifier;
        public PhoneContactDetail(String val, int mod) {
            // Concatenating with "" turns a null argument into the text "null" instead of storing
            // null.
            this.value = "" + val;
            this.modifier = mod;
        }
    }

    /**
     * Reads from the cursor's current position to the end and always closes it before returning.
     * The caller must pass a non-null cursor. Rows with a null or empty value are skipped, so no
     * detail built here holds the text "null". With a null typeColumn, every modifier is 0.
     */
    private static List<PhoneContactDetail> scanCursorAndClose(Cursor cursor, String valueColumn, String typeColumn) {
        List<PhoneContactDetail> ls = new ArrayList<PhoneContactDetail>();
        while (cursor.moveToNext()) {
            String s = cursor.getString(cursor.getColumnIndex(valueColumn));
            if (!TextUtils.isEmpty(s)) {
                ls.add(new PhoneContactDetail(s, 
                        typeColumn == null ? 0 : cursor.getInt(cursor.getColumnIndex(typeColumn))));
            }
        }
        cursor.close();
        return ls;
    }
    
    private static List<PhoneContactDetail> getPhoneContactDetailsOfType(Context ctx, 
            Uri theURI, String detailId,
            String valueColumn, String typeColumn, String contactId) {
        ContentResolver cr = ctx.getContentResolver();
        // Selects rows of theURI whose detailId column equals contactId, then hands the cursor
        // over to be read and closed.
        Cursor cursor = cr.query(theURI, null, detailId+" = "+contactId, null, null);
        return scanCursorAndClose(cursor, valueColumn, typeColumn);
    }
    
    private static List<PhoneContactDetail> getPhoneContactDetailsOfMimeType(Context ctx, 
            String mimeType, String valueColumn, String typeColumn, String contactId) {
        ContentResolver cr = ctx.getContentResolver();
        // Detail rows are read from the Data table keyed by contact id and mime type; both values
        // are bound as selection arguments.
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String [] whereParameters = new String[]{contactId, mimeType};
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
        return scanCursorAndClose(cursor, valueColumn, typeColumn);
    }

    /**
     * Builds children in a fixed order: FN, TEL, EMAIL, LABEL, NICKNAME, URL, ORG, TITLE, NOTE,
     * then PHOTO. Each non-empty row yields one element. A contact with no matching rows yields an
     * empty vCard element rather than null.
     */
    public static Element getPhoneContactVCard(Context ctx, String id) {
        PhoneContactDetail d;

        Element xmlVCard = Core.createXIMSSXML("vCard");
        Iterator<PhoneContactDetail> iterator;

        // The display name comes from the Contacts table matched on _ID. There is no type column,
        // so each row becomes a plain FN with a VALUE child.
        iterator = getPhoneContactDetailsOfType(ctx, ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts._ID, 
                ContactsContract.Contacts.DISPLAY_NAME,
                null,
                id).iterator();
        while(iterator.hasNext()) {
            d = iterator.next();
            Element xmlFN = Core.createXIMSSXML("FN", null, xmlVCard);
            xmlFN.appendChild(Core.createXMLTextElement("VALUE", d.value));
        }

        iterator = getPhoneContactDetailsOfType(ctx, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlTEL = Core.createXIMSSXML("TEL", null, xmlVCard);
            // Maps phone types to tags: home to HOME, mobile to CELL, work to WORK. Any other type
            // adds no tag, and the TEL element holds only its VALUE.
            switch (d.modifier) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                xmlTEL.appendChild(Core.createXIMSSXML("HOME"));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                xmlTEL.appendChild(Core.createXIMSSXML("CELL"));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                xmlTEL.appendChild(Core.createXIMSSXML("WORK"));
                break;
            }
            xmlTEL.appendChild(Core.createXMLTextElement("VALUE", d.value));
        }

        // Email addresses come from the DATA column of the email kind; only the home and work
        // types get a tag.
        iterator = getPhoneContactDetailsOfType(ctx, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, 
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlEMAIL = Core.createXIMSSXML("EMAIL", null, xmlVCard);
            switch (d.modifier) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                xmlEMAIL.appendChild(Core.createXIMSSXML("HOME"));
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                xmlEMAIL.appendChild(Core.createXIMSSXML("WORK"));
                break;
            }
            xmlEMAIL.appendChild(Core.createXMLTextElement("VALUE", ""+d.value));
        }

        // Postal addresses use the formatted address column and become LABEL elements, tagged HOME
        // or WORK when the type matches.
        iterator = getPhoneContactDetailsOfMimeType(ctx, 
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlLABEL = Core.createXIMSSXML("LABEL", null, xmlVCard);
            switch (d.modifier) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                xmlLABEL.appendChild(Core.createXIMSSXML("HOME"));
                break;
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                xmlLABEL.appendChild(Core.createXIMSSXML("WORK"));
                break;
            }
            xmlLABEL.appendChild(Core.createXMLTextElement("VALUE", ""+d.value));
        }

        // From here on, no type tag is added: each row becomes an element with only a VALUE child,
        // or an ORGNAME child for ORG.
        iterator = getPhoneContactDetailsOfMimeType(ctx, 
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Nickname.NAME,
                ContactsContract.CommonDataKinds.Nickname.TYPE,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlNICKNAME = Core.createXIMSSXML("NICKNAME", null, xmlVCard);
            xmlNICKNAME.appendChild(Core.createXMLTextElement("VALUE", ""+d.value));
        }

        iterator = getPhoneContactDetailsOfMimeType(ctx, 
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.URL,
                ContactsContract.CommonDataKinds.Website.TYPE,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlURL = Core.createXIMSSXML("URL", null, xmlVCard);
            xmlURL.appendChild(Core.createXMLTextElement("VALUE", ""+d.value));
        }

        // Organization rows are read twice, once for the company and once for the title. A row
        // with both yields an ORG and a TITLE element; an empty company or title drops only that
        // element.
        iterator = getPhoneContactDetailsOfMimeType(ctx, 
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                null,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlURL = Core.createXIMSSXML("ORG", null, xmlVCard);
            xmlURL.appendChild(Core.createXMLTextElement("ORGNAME", ""+d.value));
        }

        iterator = getPhoneContactDetailsOfMimeType(ctx, 
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                null,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlTITLE = Core.createXIMSSXML("TITLE", null, xmlVCard);
            xmlTITLE.appendChild(Core.createXMLTextElement("VALUE", ""+d.value));
        }

        iterator = getPhoneContactDetailsOfMimeType(ctx, 
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.NOTE,
                null,
                id).iterator();
        while (iterator.hasNext()) {
            d = iterator.next();
            Element xmlNOTE = Core.createXIMSSXML("NOTE", null, xmlVCard);
            xmlNOTE.appendChild(Core.createXMLTextElement("VALUE", ""+d.value));
        }

        // The photo is queried directly instead of through scanCursorAndClose because it is a
        // blob, not a string. Only the first photo row is used, and its raw bytes go into VALUE as
        // Base64 text.
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String [] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
        if (cursor.moveToFirst()) {
            byte[] b = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
            Element xmlPHOTO = Core.createXIMSSXML("PHOTO", null, xmlVCard);
            xmlPHOTO.appendChild(Core.createXMLTextElement("VALUE", Base64.encode(b)));
        }
        // Closed after the photo check whether or not a row was found.
        cursor.close();

        return xmlVCard;
    }

}

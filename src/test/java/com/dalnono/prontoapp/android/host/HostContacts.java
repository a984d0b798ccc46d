package com.dalnono.prontoapp.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider (authority com.android.contacts), which a device has and
 * Robolectric does not: the contacts and their data rows in an in-memory SQLite database,
 * under the provider's own column names. It answers the queries the app makes: on
 * Contacts.CONTENT_URI, Data.CONTENT_URI, Phone.CONTENT_URI and Email.CONTENT_URI (those two
 * are the data rows of their kind) with the app's selections, and the delete by lookup key.
 * A test puts contacts on the phone with add().
 */
public class HostContacts extends ContentProvider {
    /**
     * The provider created last. add() writes into its database.
     */
    private static HostContacts current;
    private SQLiteDatabase db;

    /** Registers a new, empty provider for the app's content resolver. */
    public static void register() {
        // Releases the previous in-memory database. setupContentProvider creates a new provider,
        // whose onCreate replaces current.
        if (current != null) {
            current.db.close();
        }
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** A contact on the phone with a number and, if not null, an e-mail address; returns its id. */
    public static long add(String name, String number, String email) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", 1);
        // The lookup key can only be set once the row id is known. For example, id 3 gets the
        // lookup key "key3".
        long id = current.db.insert("contacts", null, contact);
        current.db.execSQL("UPDATE contacts SET lookup = 'key' || _id WHERE _id = " + id);
        // The number goes into data1 as a mobile phone row; data2 holds the type.
        current.db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2) VALUES (?, ?, ?, ?)",
                new Object[] {id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE});
        if (email != null) {
            current.db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2) VALUES (?, ?, ?, ?)",
                    new Object[] {id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME});
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        // An in-memory database, emptied when it is closed.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, lookup TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data15 BLOB)");
        current = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // Any path under /contacts is answered from the contacts table.
        if (path.startsWith("/contacts")) {
            return db.query("contacts", projection, selection, args, null, null, sortOrder);
        }
        // /data/phones and /data/emails are narrowed to their mimetype. Any other data path gets
        // every data row.
        String kind = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
        if (kind != null) {
            // The app's selection is wrapped in parentheses so an OR inside it cannot bypass the
            // mimetype filter.
            selection = "mimetype = " + DatabaseUtils.sqlEscapeString(kind) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query("data", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String key = uri.getLastPathSegment();
        // Data rows go first, because the subquery finds them through the contact rows that the
        // next line deletes.
        db.execSQL("DELETE FROM data WHERE contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)", new Object[] {key});
        // The last path segment is the lookup key and the selection is ignored. Returns how many
        // contacts were removed.
        return db.delete("contacts", "lookup = ?", new String[] {key});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app inserts through the system's contact editor");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the app edits through the system's contact editor");
    }
}

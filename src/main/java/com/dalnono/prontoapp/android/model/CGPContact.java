/*
 * Keeps a local ORM table of contacts in step with two vCard sources: a roster entry from the
 * network (netPeer plus the net vCard) and a vCard message in a mailbox folder (mailboxUID plus
 * the box vCard). incomingFromNet and incomingFromBook find or create the row and store the vCard
 * text, then call update, which derives realName and the searchable emails and telnums strings
 * (runs of "TYPE<value>" items) and creates or saves the row. init must run before any query or
 * XML work, because it sets the shared entity manager, the photo loader and the XML transformer
 * and builder. vCard XML is parsed lazily from the stored text and cached in transient fields.
 * Phone-book contacts are marked by a positive phoneContactId and are routed to PhoneContactUtils
 * instead of the table.
 */
package com.dalnono.prontoapp.android.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.dalnono.prontoapp.android.view.ProntoApplication;
import com.dalnono.prontoapp.android.view.contacts.PhoneContactUtils;
import com.dalnono.prontoapp.android.view.contacts.PhotoLoader;
import com.dalnono.util.Base64;
import com.dalnono.ximss.Session;
import com.quaranex.orm.EntityManager;
import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.Id;
import com.quaranex.orm.annotations.Index;
import com.quaranex.orm.core.query.Query;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

import static com.dalnono.prontoapp.android.util.DebugLog.err;
import static com.dalnono.prontoapp.android.util.DebugLog.info;

@Entity(table = "CGP_CONTACTS")
public class CGPContact implements Serializable {
    /**
     * Chooses the subset that listContacts returns; each toString gives the same text as name().
     */
    public enum GroupFilter {
        ALL_CONTACTS {
            @Override
            public String toString() {
                return "ALL_CONTACTS";
            }
        },
        /**
         * listContacts narrows this group to rows whose netPeer contains '@'.
         */
        ROSTER {
            @Override
            public String toString() {
                return "ROSTER";
            }
        },                // netPeer!=null
        /**
         * listContacts orders this group by lastUsed, newest first, ignoring any realName order.
         */
        MOST_CONTACTED {
            @Override
            public String toString() {
                return "MOST_CONTACTED";
            }
        },
        /**
         * listContacts serves this group from the phone book through PhoneContactUtils, not from
         * the table.
         */
        PHONE_CONTACTS {
            @Override
            public String toString() {
                return "PHONE_CONTACTS";
            }
        },        // pk > 0
        SERVER_CONTACTS {
            @Override
            public String toString() {
                return "SERVER_CONTACTS";
            }
        }
    }

    /**
     * Tag names of vCard XML elements, used with XMLUtils lookups to find properties and their
     * VALUE children.
     */
    public static class VCard {
        public static final String WORK = "WORK";
        public static final String CELL = "CELL";
        public static final String HOME = "HOME";
        public static final String AGENT = "AGENT";
        public static final String FAX = "FAX";
        public static final String PAGER = "PAGER";
        public static final String EMAIL = "EMAIL";
        public static final String TEL = "TEL";
        public static final String VALUE = "VALUE";
        public static final String ADR = "ADR";
        public static final String URL = "URL";
        public static final String XFILEAS = "X-FILE-AS";
        public static final String FN = "FN";
        public static final String TITLE = "TITLE";
        public static final String IM = "IM";
        public static final String NICKNAME = "NICKNAME";
        public static final String LABEL = "LABEL";
        public static final String PHOTO = "PHOTO";
        public static final String NOTE = "NOTE";
        public static final String ORG = "ORG";
        public static final String ORGNAME = "ORGNAME";
        public static final String ORGUNIT = "ORGUNIT";
        public static final String EXTADD = "EXTADD";
        public static final String EXTADDR = "EXTADDR";
        public static final String POBOX = "POBOX";
        public static final String STREET = "STREET";
        public static final String LOCALITY = "LOCALITY";
        public static final String REGION = "REGION";
        public static final String PCODE = "PCODE";
        public static final String CTRY = "CTRY";
        public static final String PREF = "PREF";
        /**
         * findEMailTelType checks these in this order and the first one present wins, so an
         * element with both WORK and CELL children is typed WORK.
         */
        public static final String[] emailTelTypes = {WORK, CELL, HOME, AGENT, FAX, PAGER};
    }

    public static final int ImageSize = 60;

    /**
     * Created by init and shared by all instances; convertXMLToText locks on it because a javax
     * Transformer must not be used by two threads at once.
     */
    private static Transformer xmlTransformer = null;
    /**
     * Shared parser for vCard text, namespace-aware, created by init; it stays null if init
     * failed.
     */
    private static DocumentBuilder xmlBuilder = null;
    /**
     * Phone numbers read by checkDalnonoServerContact; null means not known yet, which makes that
     * check retry later.
     */
    public static String[] dalnonoServerNumbers;
    /**
     * Stored row key; it is 0 until the row is stored, and getByPK and updateContactUsage ignore
     * values of 0 or less.
     */
    @Id
    @Column(name = "ID")
    private long pk;
    /**
     * Search string rebuilt by update as "TYPE<address>" items with preferred items first;
     * findContact and incomingFromNet match it with LIKE "%<address>%".
     */
    @Column(name = "CGP_EMAILS")
    @Index(name = "IDX_EMAILS")
    private String emails = "";
    /**
     * Same layout as emails but for phone numbers, canonised to digits with an optional leading
     * '+'.
     */
    @Column(name = "CGP_TELNUMS")
    @Index(name = "IDX_TELNUMS")
    private String telnums = "";
    @Column(name = "CGP_NAME")
    private String realName = null;
    @Column(name = "CGP_LAST_UPDATED")
    @Index(name = "IDX_CONTACTS_LUPD")
    private long lastUpdated;
    @Column(name = "CGP_LAST_USED")
    @Index(name = "IDX_CONTACTS_USED")
    private long lastUsed;
    /**
     * UID of this contact's vCard message in the book folder; 0 means no book entry, and
     * findPresence treats -1 as always offline.
     */
    @Column(name = "BOX_UID")
    @Index(name = "IDX_BOX__UID")
    private int mailboxUID = 0;
    @Column(name = "BOX_VCARD")
    private String boxVCardText;
    /**
     * Parsed form of boxVCardText; it is not persisted and is dropped whenever the text is
     * replaced.
     */
    private transient Element boxXMLVCard = null;
    /**
     * Roster address; null means the contact has no roster entry, and removeBoxByID deletes the
     * row only in that case.
     */
    @Column(name = "PEER_ID")
    @Index(name = "IDX_PEER__UID")
    private String netPeer = null;
    @Column(name = "NET_VCARD")
    private String netVCardText;
    /**
     * Parsed form of netVCardText; it is not persisted and is dropped whenever the text is
     * replaced.
     */
    private transient Element netXMLVCard = null;
    @Column(name = "CGP_VC_HASH")
    private String vcardHash;
    @Column(name = "CGP_PH_HASH")
    private String photoHash;
    /**
     * UID that delete() sends in messageRemove for the "contactsSync" folder; 0 makes delete()
     * send a roster removal instead.
     */
    @Column(name = "ACTUAL_UID")
    private int actualUID = 0;
    /**
     * Positive only for contacts built from the phone book; it is not stored, and it switches
     * getPk, delete and getPhoto to the phone-book path.
     */
    private transient long phoneContactId;
    private static EntityManager theEntityManager;
    private static PhotoLoader thePhotoLoader;

    /**
     * Counts decodes shared by both bitmap decoders; when the count reaches 10 it is reset to 0
     * and System.gc() is called, so the collector runs on every tenth decode.
     */
    private static AtomicInteger garbageCollectorCounter = new AtomicInteger(0);
    private static final int bitmapsPerGarbageCollectorCall = 10;


    /**
     * Serialises an element with the shared transformer; init must have run, because synchronizing
     * on a null transformer throws.
     */
    public static String convertXMLToText(Element x) {
        synchronized (xmlTransformer) {
            return XMLUtils.convertToText(x, xmlTransformer);
        }
    }

    public void setPk(long x) {
        pk = x;
    }

    public void setPhoneContactId(long x) {
        phoneContactId = x;
    }

    public long getPhoneContactId() {
        return phoneContactId;
    }

    public boolean isFromPhone() {
        return (phoneContactId > 0);
    }

    /**
     * For a phone contact this returns the phone-book id, so the value is then not a key of this
     * table.
     */
    public long getPk() {
        return isFromPhone() ? phoneContactId : pk;
    }

    public String getEmails() {
        return emails;
    }

    public void setEmails(String x) {
        emails = x;
    }

    /**
     * Wraps the address in angle brackets without a type prefix, so firstEmail, singleEmail and
     * LIKE "%<x>%" searches all find it.
     */
    public void setSingleEmail(String x) {
        emails = "<" + x + ">";
    }

    public String getTelnums() {
        return telnums;
    }

    public void setTelnums(String x) {
        telnums = x;
    }

    public String getRealName() {
        return realName;
    }

    /**
     * Gives "" rather than null so callers can concatenate or compare without a null check.
     */
    public String getNonNullRealName() {
        return realName == null ? "" : realName;
    }

    public void setRealName(String x) {
        realName = x;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long x) {
        lastUpdated = x;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long x) {
        lastUsed = x;
    }

    public int getMailboxUID() {
        return mailboxUID;
    }

    public void setMailboxUID(int x) {
        mailboxUID = x;
    }

    public String getBoxVCardText() {
        return boxVCardText;
    }

    /**
     * Clearing the cached element makes the next getBoxVCardXML parse the new text instead of
     * returning the old tree.
     */
    public void setBoxVCardText(String x) {
        boxXMLVCard = null;
        boxVCardText = x;
    }

    /**
     * Keeps the element and its text in step; later edits to the same element reach the stored
     * text only through another call, as setPhotoData does.
     */
    public void setBoxVCardXML(Element x) {
        boxXMLVCard = x;
        boxVCardText = convertXMLToText(x);
    }

    /**
     * Parses the stored text on first use and caches the tree; with no text it returns the cache,
     * which is null unless an element was set directly.
     */
    public Element getBoxVCardXML() {
        if (boxXMLVCard == null && boxVCardText != null) {
            DebugLog.info("CONTACT[" + getPk() + "] boxXML(" + boxVCardText.length() + ")<-" + boxVCardText);
        }
        return boxXMLVCard =
                (boxXMLVCard == null && boxVCardText != null) ?
                        XMLUtils.convertFromText(boxVCardText, xmlBuilder) :
                        boxXMLVCard;
    }

    /**
     * Builds a minimal vCard whose PHOTO holds empty JPEG and BINVAL children, so setPhotoData has
     * a PHOTO element to fill; the new tree becomes the box vCard.
     */
    public Element createBoxVCardXML() {
        String infoVCardStub = "<vCard><PHOTO><JPEG/><BINVAL/></PHOTO></vCard>";
        Element xml =  XMLUtils.convertFromText(infoVCardStub, xmlBuilder);
        setBoxVCardXML(xml);
        return xml;
    }

    public String getNetPeer() {
        return netPeer;
    }

    public void setNetPeer(String x) {
        netPeer = x;
    }

    public String getNetVCardText() {
        return netVCardText;
    }

    /**
     * Clearing the cache forces getNetVCardXML to reparse; passing null leaves the contact with no
     * net vCard.
     */
    public void setNetVCardText(String x) {
        netXMLVCard = null;
        netVCardText = x;
    }

    /**
     * Stores the tree and re-serialises it, so netVCardText always reflects the element passed in.
     */
    public void setNetVCardXML(Element x) {
        netXMLVCard = x;
        netVCardText = convertXMLToText(x);
    }

    /**
     * Lazy parse and cache, the same as getBoxVCardXML but for the roster vCard.
     */
    public Element getNetVCardXML() {
        if (netXMLVCard == null && netVCardText != null) {
            DebugLog.info("CONTACT[" + getPk() + "] netXML(" + netVCardText.length() + ")<-" + netVCardText);
        }
        return netXMLVCard =
                (netXMLVCard == null && netVCardText != null) ?
                        XMLUtils.convertFromText(netVCardText, xmlBuilder) :
                        netXMLVCard;
    }

    public String getVcardHash() {
        return vcardHash;
    }

    public void setVcardHash(String x) {
        vcardHash = x;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String x) {
        photoHash = x;
    }

    public int getActualUID() {
        return actualUID;
    }

    public void setActualUID(int x) {
        actualUID = x;
    }

    /**
     * Builds an unsaved contact with pk 0 and one untyped email item, for use where a contact
     * object is needed without a stored row.
     */
    public static CGPContact createDummy(String singleEmail, String xRealName){
        CGPContact theContact = new CGPContact();
        theContact.setRealName(xRealName);
        theContact.setEmails("<" + singleEmail + ">");
        return theContact;
    }


    /**
     * Equality rests only on pk, so every unsaved contact (pk 0) equals every other one, and phone
     * contacts compare by pk rather than by phoneContactId.
     */
    @Override
    public boolean equals(Object x) {
        return this == x || !(x == null || getClass() != x.getClass()) && pk == ((CGPContact) x).pk;

    }

    @Override
    public int hashCode() {
        // equal contacts share their key, and so their hash
        return (int) (pk ^ (pk >>> 32));
    }

    /**
     * Replaces the entity manager and XML converters on each call but creates the photo loader
     * only once; an exception is logged and not thrown, so the converters may stay null.
     */
    public static void init(EntityManager eManager) {
        theEntityManager = eManager;
        if (thePhotoLoader == null) {
            thePhotoLoader = new PhotoLoader(Core.getService());
        }
        try {
            xmlTransformer = Session.createXMLTransformer();
            DocumentBuilderFactory xFactory = DocumentBuilderFactory.newInstance();
            xFactory.setNamespaceAware(true);
            xmlBuilder = xFactory.newDocumentBuilder();
        } catch (Exception err) {
            err("failed to create XML converters", err);
        }
    }

    public void setOccupation(String s) {}

    /**
     * Maps a known vCard tag to its localized label; EXTADD and EXTADDR share one label, and any
     * other tag is returned unchanged.
     */
    public static String getVCardPropertyDisplayName(Context context, String tag) {
        if (VCard.ADR.equals(tag)) {
            tag = context.getString(R.string.vc_adr);
        } else if (VCard.EMAIL.equals(tag)) {
            tag = context.getString(R.string.vc_email);
        } else if (VCard.FN.equals(tag)) {
            tag = context.getString(R.string.vc_fn);
        } else if (VCard.TEL.equals(tag)) {
            tag = context.getString(R.string.vc_tel);
        } else if (VCard.URL.equals(tag)) {
            tag = context.getString(R.string.vc_url);
        } else if (VCard.ORG.equals(tag)) {
            tag = context.getString(R.string.vc_org);
        } else if (VCard.ORGNAME.equals(tag)) {
            tag = context.getString(R.string.vc_orgname);
        } else if (VCard.ORGUNIT.equals(tag)) {
            tag = context.getString(R.string.vc_orgunit);
        } else if (VCard.CTRY.equals(tag)) {
            tag = context.getString(R.string.vc_ctry);
        } else if (VCard.EXTADD.equals(tag)) {
            tag = context.getString(R.string.vc_extadd);
        } else if (VCard.EXTADDR.equals(tag)) {
            tag = context.getString(R.string.vc_extadd);
        } else if (VCard.POBOX.equals(tag)) {
            tag = context.getString(R.string.vc_pobox);
        } else if (VCard.STREET.equals(tag)) {
            tag = context.getString(R.string.vc_street);
        } else if (VCard.LOCALITY.equals(tag)) {
            tag = context.getString(R.string.vc_locality);
        } else if (VCard.REGION.equals(tag)) {
            tag = context.getString(R.string.vc_region);
        } else if (VCard.PCODE.equals(tag)) {
            tag = context.getString(R.string.vc_pcode);
        }
        return tag;
    }

    /**
     * Phone contacts are removed from the phone book only. Stored contacts lose their local row
     * first, and the server is told only when a connection exists; nothing is queued for later
     * when offline.
     */
    public void delete() {
        if (isFromPhone()) {
            PhoneContactUtils.delete(this);
        } else {
            theEntityManager.delete(this);
            int uid = getActualUID();
            String peer = getNetPeer();
            if (Core.isConnectedToServer()) {
                try {
                    // With no message UID, the roster entry for netPeer is removed; otherwise the
                    // book message with that UID is removed from "contactsSync".
                    if (uid == 0) {
                        Element xmlRequest = Core.getWSession().createXMLNode("rosterSet");
                        xmlRequest.setAttribute("peer", peer);
                        xmlRequest.setAttribute("subscription", "remove");
                        Core.getWSession().sendRequest(xmlRequest, null, null, null, true);
                    } else {
                        Element xmlRequest = Core.getWSession().createXMLNode("messageRemove");
                        xmlRequest.setAttribute("folder", "contactsSync");
                        xmlRequest.appendChild(Core.createXMLTextElement("UID", Integer.toString(uid, 10)));
                        Core.getWSession().sendRequest(xmlRequest, null, null, null, true);
                    }
                } catch (Exception err) {
                    // A failed request is logged, and the local row stays deleted.
                    err("failed messageRemove", err);
                }
            }
        }
    }


    /**
     * Deletes local rows chosen by the chained netPeer and mailboxUID conditions; no server
     * request is sent and nothing is broadcast.
     */
    public static void deleteAllBook() {
        theEntityManager
                .createQuery(CGPContact.class)
                .where("netPeer").notLike("%@%").or("netPeer").isEqualTo(null).and("mailboxUID").isNotEqualTo(0).delete();
    }


    /**
     * Strips one international prefix, tried as "+", then "00", then "011", only from strings of
     * five or more characters: "+4915112345" becomes "4915112345", "0033123456" becomes
     * "33123456", "01144123456" becomes "44123456", and "+123" stays as it is.
     */
    private static String removeTelNumPrefix(String x) {
        if (x.length() >= 5) {
            if (x.substring(0, 1).equals("+")) {
                x = x.substring(1);
            } else if (x.substring(0, 2).equals("00")) {
                x = x.substring(2);
            } else if (x.substring(0, 3).equals("011")) {
                x = x.substring(3);
            }
        }
        return x;
    }

    public static String addressToTelnum(String address) {
        if (address == null) {
            return null;
        }
        int atIndex = address.lastIndexOf('@');
        if (atIndex >= 0) {
            if (address.substring(atIndex).equals("@telnum"))
                address = address.substring(0, atIndex);
            else if (atIndex < 7 && !address.substring(atIndex+1).equalsIgnoreCase(Core.getMyDomain()))
                return null;
            else {
                int i = 0;
                // Allows one leading '+' before the digit check on the local part.
                if (address.charAt(0) == '+') i++;
                for (; i < atIndex; i++)
                    if (address.charAt(i) < '0' || address.charAt(i) > '9') return null;
                address = address.substring(0, atIndex);
            }
        }
        return address;
    }


    public static CGPContact findContact(String address) {
        String telnum = addressToTelnum(address);
        String searchString = "%" + (telnum == null ?
                '<' + address :
                (telnum.length() < 7 ? '<' + telnum : removeTelNumPrefix(telnum))
        ) + ">%";

        info("findContact(" + (telnum == null ? "emails" : "telnums") + ") like " + searchString);
        return theEntityManager
                .createQuery(CGPContact.class)
                .where((telnum == null) ? "emails" : "telnums")
                .like(searchString).loadSingle();
    }


    /**
     * Values of 0 or less, such as an unsaved or phone-book id, return null without a query.
     */
    public static CGPContact getByPK(long thePK) {
        return thePK <= 0 ? null :
                theEntityManager
                        .createQuery(CGPContact.class)
                        .where("pk").isEqualTo(thePK).loadSingle();
    }

    public static CGPContact getByNetPeer(String thePeer) {
        return thePeer == null ? null :
                theEntityManager
                        .createQuery(CGPContact.class)
                        .where("netPeer").isEqualTo(thePeer).loadSingle();
    }


    /**
     * Writes lastUsed straight through an update query, without loading the row, changing
     * lastUpdated or broadcasting; MOST_CONTACTED lists sort on this value.
     */
    public static void updateContactUsage(long thePK) {
        if (thePK > 0) {
            theEntityManager
                    .createQuery(CGPContact.class)
                    .where("pk").isEqualTo(thePK).update("lastUsed", System.currentTimeMillis());
        }
    }

    public void updateContactUsage() {
        // a phone-book contact has no stored record (its getPk() is the phone's id)
        updateContactUsage(pk);
    }



    /**
     * Tries each PHOTO element in order and returns the first that decodes with positive
     * dimensions; a decode error is logged and the next element is tried, and null results when
     * none works.
     */
    private static Bitmap getPhoto(Element xmlVCard, int requiredSize, String realName) {
        if (xmlVCard != null)
            for (int x = 0; true; x++) {
                Element xmlPhoto = XMLUtils.getElementByTag(xmlVCard, VCard.PHOTO, null, x);
                if (xmlPhoto == null)
                    break;
                try {
                    byte[] photoData = Base64.decode(XMLUtils.getTextContent(xmlPhoto));
                    if (photoData != null) {
                        if( garbageCollectorCounter.incrementAndGet() >= bitmapsPerGarbageCollectorCall) {
                            garbageCollectorCounter.set(0);
                            System.gc();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first pass only reads the image size without building pixels;
                        // outWidth and outHeight stay non-positive for bytes that are not an
                        // image.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
                        if (options.outHeight > 0 && options.outWidth > 0) {
                            int scale = 1;
                            // Raises scale while both sides halved scale times stay at least
                            // requiredSize. For 480x320 and a size of 60: scale 2 gives 120x80,
                            // scale 3 gives 60x40, and 40 is below 60, so inSampleSize 3 is used.
                            while ((options.outWidth >> scale) >= requiredSize &&
                                    (options.outHeight >> scale) >= requiredSize)
                                scale++;
                            BitmapFactory.Options options1 = new BitmapFactory.Options();
                            options1.inSampleSize = scale;
                            return BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options1);
                        }
                    }
                } catch (Exception err) {
                    err("failed to decode vCard Photo (" + realName + ")", err);
                }
            }
        return null;
    }

    /**
     * Decodes stored photo bytes with the same two-pass sizing as getPhoto; each call with
     * non-null data counts toward the periodic System.gc() even if decoding then fails.
     */
    static Bitmap buildBitmap(byte[] photoData, int requiredSize) {
        if (photoData != null) {
            if( garbageCollectorCounter.incrementAndGet() >= bitmapsPerGarbageCollectorCall) {
                garbageCollectorCounter.set(0);
                info("calling GC"); System.gc();
            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
                if (options.outHeight > 0 && options.outWidth > 0) {
                    int scale = 1;
                    while ((options.outWidth >> scale) >= requiredSize &&
                            (options.outHeight >> scale) >= requiredSize)
                        scale++;
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inSampleSize = scale;
                    return BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options1);
                }
            } catch (Exception err) {
                err("failed to build PHOTO bitmap", err);
            }
        }
        return null;
    }


    /**
     * Prefers X-FILE-AS over FN and reads its VALUE child; an empty result becomes null, so update
     * moves on to the next vCard.
     */
    private static String getRealName(Element xmlVCard) {
        String result = null;
        if (xmlVCard != null) {
            Element xmlName = XMLUtils.getElementByTag(xmlVCard, VCard.XFILEAS);
            if (xmlName == null)
                xmlName = XMLUtils.getElementByTag(xmlVCard, VCard.FN);
            if (xmlName != null)
                result = XMLUtils.getTextContentByTag(xmlName, VCard.VALUE);
        }
        if (TextUtils.isEmpty(result))
            result = null;
        return result;
    }


    /**
     * Looks in the net vCard first, then the box vCard, and returns the first PHOTO payload of at
     * least 80 bytes; shorter payloads and decode errors fall through to the next element or
     * source.
     */
    public byte[] getPhotoData() {
        for (int v = 0; v < 2; v++) {
            Element xmlVCard;
            if (v == 0)
                xmlVCard = getNetVCardXML();
            else
                xmlVCard = getBoxVCardXML();
            if (xmlVCard != null)
                for (int x = 0; true; x++) {
                    Element xmlPhoto = XMLUtils.getElementByTag(xmlVCard, VCard.PHOTO, null, x);
                    if (xmlPhoto == null)
                        break;
                    try {
                        byte[] bs = Base64.decode(XMLUtils.getTextContent(xmlPhoto));
                        if (bs.length >= 80)
                            return bs;
                    } catch (Exception err) {
                        err("failed to decode PHOTO data", err);
                    }
                }
        }
        return null;
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into every PHOTO element of both vCards and re-sets
     * each tree so its text follows. The row is saved only by a later update, and a contact with
     * no PHOTO element gets no photo.
     */
    public void setPhotoData(Bitmap data){
        for (int v = 0; v < 2; v++) {
            Element xmlVCard;
            if (v == 0)
                xmlVCard = getNetVCardXML();
            else
                xmlVCard = getBoxVCardXML();
            if (xmlVCard != null)
                for (int x = 0; true; x++) {
                    Element xmlPhoto = XMLUtils.getElementByTag(xmlVCard, VCard.PHOTO, null, x);
                    if (xmlPhoto == null)
                        break;
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        data.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                        XMLUtils.replaceTextContent(xmlPhoto, Base64.encode(bos.toByteArray()));
                        if (v == 0) setNetVCardXML(xmlVCard); else setBoxVCardXML(xmlVCard);
                    } catch (Exception err) {
                        err(err.getMessage(), err);
                    }
               }
        }
        // Drops the loader's cached image so views show the new photo on their next load.
        if( thePhotoLoader != null ){
            thePhotoLoader.unCache(this);
        }
    }

    /**
     * A phone contact's photo comes from the phone book by its id, and requiredSize is not used on
     * that path; otherwise the stored bytes are scaled through buildBitmap.
     */
    public Bitmap getPhoto(int requiredSize) {
        if (isFromPhone()) {
            return PhoneContactUtils.getPhoneContactPhoto(ProntoApplication.getInstance(), "" + getPk());
        }
        byte[] photoData = getPhotoData();
        return photoData == null ? null : buildBitmap(photoData, requiredSize);
    }


    /**
     * With redoSearchFields, realName and the emails and telnums strings are rebuilt from netPeer
     * and both vCards before saving. lastUpdated is always set to now; new rows are created, while
     * existing rows are saved and broadcast.
     */
    public void update(boolean redoSearchFields, boolean isNew) {
        if (redoSearchFields) {
            // realName is filled only when empty, first from the box vCard and then from the net
            // vCard, so a name set by hand or taken from the roster is kept.
            if (TextUtils.isEmpty(realName))
                realName = getRealName(getBoxVCardXML());
            if (TextUtils.isEmpty(realName))
                realName = getRealName(getNetVCardXML());

            List<String> seenElements;
            StringBuffer searchSet;
            seenElements = new ArrayList<>();
            searchSet = new StringBuffer();
            // netPeer goes first with no type prefix, and it is recorded as seen so the same
            // address in a vCard is not added twice; PREF items inserted later still go in front
            // of it.
            if (!TextUtils.isEmpty(netPeer)) {
                searchSet.append('<').append(netPeer).append('>');
                seenElements.add(netPeer);
            }
            composeEMailTelSet(getBoxVCardXML(), searchSet, seenElements, false);
            composeEMailTelSet(getNetVCardXML(), searchSet, seenElements, false);
            emails = searchSet.toString();
            // Clearing the list here means phone numbers are not deduplicated against email
            // addresses.
            seenElements.clear();
            searchSet.setLength(0);
            composeEMailTelSet(getBoxVCardXML(), searchSet, seenElements, true);
            composeEMailTelSet(getNetVCardXML(), searchSet, seenElements, true);
            telnums = searchSet.toString();
        }
        setLastUpdated(System.currentTimeMillis());
        String logString = "peer=" + netPeer + ", UID=" + mailboxUID + ", emails=" + emails + ", telnums=" + telnums;
        if (isNew) {
            theEntityManager.create(this);
            info("CONTACT[" + getPk() + "] created: " + logString);
        } else {
            theEntityManager.save(this);
            info("CONTACT[" + getPk() + "] updated:" + logString);
            Core.broadcastContactUpdated(this);
        }
    }



    /**
     * Order in which address parts are joined by composeStructuredName.
     */
    private static String[] addrSubNames = {VCard.POBOX, VCard.EXTADD, VCard.STREET, VCard.LOCALITY, VCard.REGION, VCard.PCODE, VCard.CTRY};

    /**
     * Joins the sub-values that are present, in subNames order, with a comma before LOCALITY or
     * REGION and a space otherwise. STREET "1 Main St", LOCALITY "Springfield", REGION "IL", PCODE
     * "62701" give "1 Main St,Springfield,IL 62701"; missing parts add no separator.
     */
    private static String composeStructuredName(Element xmlItem, String[] subNames) {
        StringBuffer buffer = new StringBuffer();
        for (String subName : subNames) {
            String subValue = XMLUtils.getTextContentByTag(xmlItem, subName);
            if (subValue != null) {
                if (buffer.length() != 0) {
                    if (subName.equals(VCard.LOCALITY) || subName.equals(VCard.REGION))
                        buffer.append(',');
                    else
                        buffer.append(' ');
                }
                buffer.append(subValue);
            }
        }
        return buffer.toString();
    }

    /**
     * Gives the display text of a vCard property: ADR is joined from its parts, ORG gives ORGNAME
     * followed by ",unit" for each ORGUNIT (for example "Acme,Sales,East", or ",Sales" with no
     * ORGNAME), and any other tag gives its VALUE text; a null item gives null.
     */
    public static String getItemTextValue(Element xmlItem) {
        String result;
        if (xmlItem == null) {
            result = null;
        } else {
            String theTag = xmlItem.getTagName();
            String x;
            if (theTag.equals(VCard.ADR)) {
                result = composeStructuredName(xmlItem, addrSubNames);
            } else if (theTag.equals(VCard.ORG)) {
                StringBuffer buffer = new StringBuffer();
                if ((x = XMLUtils.getTextContentByTag(xmlItem, VCard.ORGNAME)) != null)
                    buffer.append(x);
                for (int i = 0; (x = XMLUtils.getTextContentByTag(xmlItem, VCard.ORGUNIT, null, i)) != null; i++)
                    buffer.append(',').append(x);
                result = buffer.toString();
            } else {
                result = XMLUtils.getTextContentByTag(xmlItem, VCard.VALUE);
            }
            info("ContactItem(" + theTag + ") value=" + result);
        }
        return result;
    }


    //-----------------------------------------------------------------------------------
    //  PHOTO LOADER
    //-----------------------------------------------------------------------------------

    public void loadPhoto(ImageView view) {
        // Does nothing until init has created the loader, so the view keeps whatever image it
        // already had.
        if ( thePhotoLoader != null ) {
            thePhotoLoader.load(this, view);
        }
    }

    public static void loadPhoto(CGPContact xContact, ImageView view){
        if ( thePhotoLoader != null) {
            thePhotoLoader.load(xContact, view);
        }
    }

    /**
     * Asks the loader for the shared group image, if init has created the loader.
     */
    public static void loadGroupPhoto(ImageView view) {
        if ( thePhotoLoader != null) {
            thePhotoLoader.loadGroup(view);
        }
    }

    /**
     * PHONE_CONTACTS reads the phone book with textFilter, and order and maxSize are not applied
     * to it. A null entity manager gives an empty list. Otherwise the table is queried, and
     * ALL_CONTACTS and SERVER_CONTACTS add no condition of their own.
     */
    public static List<CGPContact> listContacts( GroupFilter groupFilter, String textFilter, OrderModifier realNameOrder, int maxSize) {
        List<CGPContact> phoneContacts = null;
        if (  groupFilter == GroupFilter.PHONE_CONTACTS ) {
            phoneContacts = PhoneContactUtils.getPhoneContacts(ProntoApplication.getInstance(), textFilter);
        }else if ( theEntityManager == null ) {
            phoneContacts = new ArrayList<>();
        }else{
            Query<CGPContact> query = theEntityManager.createQuery(CGPContact.class);
            boolean hasTextFilter = !TextUtils.isEmpty(textFilter);
            // The filter text goes into LIKE patterns as given, so a substring of name, emails or
            // telnums matches, and any '%' or '_' it contains acts as a wildcard.
            if (hasTextFilter) {
                query.where("realName").like("%" + textFilter + "%").
                        or("emails").like("%" + textFilter + "%").
                        or("telnums").like("%" + textFilter + "%");
            }


            if (groupFilter == GroupFilter.ROSTER) {
                query.and("netPeer").like("%@%");
            }

            // A null order defaults to ascending realName except for ROSTER, which then stays
            // unordered, and MOST_CONTACTED, which has its own order.
            if ((realNameOrder == null)
                    && (groupFilter != GroupFilter.ROSTER)
                    && (groupFilter != GroupFilter.MOST_CONTACTED)) {
                realNameOrder = OrderModifier.ASC;
            }
            info("Contact filter: " + ((groupFilter == null) ? null : groupFilter.name()));

            if (groupFilter == GroupFilter.MOST_CONTACTED) {
                query.orderBy("lastUsed", "DESC");
            } else if (realNameOrder == OrderModifier.ASC) {
                query.orderBy("realName", "ASC");
            } else if (realNameOrder == OrderModifier.DESC) {
                query.orderBy("realName", "DESC");
            }
            // A maxSize of 0 means no limit.
            if (maxSize != 0) {
                query.limit(maxSize);
            }
            phoneContacts = query.load();
        }
        return phoneContacts;
    }


    /**
     * Keeps only digits, plus a '+' only at index 0: "+1 (555) 123-4567" gives "+15551234567",
     * while " +1" gives "1" because its '+' is at index 1.
     */
    static String canoniseTel(String rawTel) {
        StringBuffer result = new StringBuffer();
        for (int x = 0; x < rawTel.length(); x++) {
            char sym = rawTel.charAt(x);
            if ((sym >= '0' && sym <= '9') || (sym == '+' && x == 0))
                result.append(sym);
        }
        return result.toString();
    }

    static String findEMailTelType(Element xmlElem) {
        for (String s : VCard.emailTelTypes) {
            if (XMLUtils.getElementByTag(xmlElem, s) != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * Appends one "TYPE<value>" item for each EMAIL or TEL element of the vCard, skipping empty
     * values and any value already in existing. That list is shared across calls, so an address in
     * both vCards appears once. A null vCard adds nothing.
     */
    private static void composeEMailTelSet(Element xmlVCard, StringBuffer theSet, List<String> existing, boolean isTel) {
        if (xmlVCard != null)
            for (int x = 0; true; x++) {
                Element xmlElem =
                        XMLUtils.getElementByTag(
                                xmlVCard,
                                isTel ? VCard.TEL : VCard.EMAIL,
                                null,
                                x);
                if (xmlElem == null)
                    break;
                String data = XMLUtils.getTextContentByTag(xmlElem, VCard.VALUE);
                // Only "mailto:" is stripped from emails. A TEL value that contains '@' is kept as
                // an address, and any other TEL value is canonised before the duplicate check.
                if (data != null) {
                    if (data.startsWith("mailto:"))
                        data = data.substring(7);
                    else if (isTel && data.indexOf('@') < 0)
                        data = canoniseTel(data);
                }
                if ((!TextUtils.isEmpty(data)) && (!existing.contains(data))) {
                    StringBuffer textElem = new StringBuffer();
                    String xType = findEMailTelType(xmlElem);
                    if (xType != null) textElem.append(xType);
                    textElem.append('<').append(data).append('>');
                    // PREF items go to the front of both the set and the list, so the last
                    // preferred item ends up first. For example, TEL WORK "555-1234" followed by
                    // TEL CELL PREF "+1 555 9876" gives "CELL<+15559876>WORK<5551234>".
                    if (XMLUtils.getElementByTag(xmlElem, VCard.PREF) != null) {
                        theSet.insert(0, textElem);
                        existing.add(0, data);
                    } else {
                        theSet.append(textElem);
                        existing.add(data);
                    }
                }
            }
    }

    //-----------------------------------------------------------------------------------
    //  INCOMING ROSTERS
    //-----------------------------------------------------------------------------------
    public static void incomingFromNet(String thePeer, String rosterRealName, Element xmlVCard) {
        // A roster event without a peer address is ignored.
        if (thePeer == null) {
            return;
        }
        CGPContact theContact = theEntityManager
                .createQuery(CGPContact.class)
                .where("netPeer").isEqualTo(thePeer).loadSingle();
        // Falling back to an email match joins the roster entry to an existing book contact with
        // that address instead of making a second row.
        if (theContact == null) {
            theContact = theEntityManager
                    .createQuery(CGPContact.class)
                    .where("emails").like("%<" + thePeer + ">%").loadSingle();
        }
        boolean isNew = false;
        boolean requireUpdate = false;
        if (theContact == null) {
            isNew = true;
            theContact = new CGPContact();
            theContact.setNetPeer(thePeer);
            // A new roster contact is named from the roster, or by its peer address when the
            // roster gives no name.
            theContact.setRealName(TextUtils.isEmpty(rosterRealName) ? thePeer : rosterRealName);
        }
        // Reached when the row was found by email, so the peer is attached to it and the row must
        // be saved.
        if (!isNew && !thePeer.equals(theContact.getNetPeer())) {
            info("Contact[NET]");
            theContact.setNetPeer(thePeer);
            requireUpdate = true;
        }
        if (xmlVCard != null) {
            String newVCard = convertXMLToText(xmlVCard);
            // The vCard is replaced only when its text differs, ignoring case; an equal vCard
            // keeps the cached photo and does not trigger a save.
            if (!newVCard.equalsIgnoreCase(theContact.getNetVCardText())) {
                theContact.setNetVCardXML(xmlVCard);
                requireUpdate = true;
                info("CONTACT[" + theContact.getPk() + "] netXML(" + theContact.netVCardText.length() + ")->" + theContact.netVCardText);
                if (thePhotoLoader != null) {
                    thePhotoLoader.unCache(theContact);
                }
            }
        }
        // A roster name fills an empty realName only and never overwrites an existing one.
        if (!TextUtils.isEmpty(rosterRealName)) {
            if (TextUtils.isEmpty(theContact.realName)) {
                theContact.setRealName(rosterRealName);
                requireUpdate = true;
            }
        }
        // An existing contact with no change is not saved, so its lastUpdated and broadcast are
        // skipped.
        if (isNew) {
            theContact.update(true, true);
        } else if (requireUpdate) {
            theContact.update(true, false);
        }
    }

    /**
     * A contact with no book entry is deleted. Otherwise only the roster part is dropped and the
     * search fields are rebuilt from the box vCard before saving.
     */
    public static void removeNetForPeer(String thePeer) {
        CGPContact xContact = theEntityManager
                .createQuery(CGPContact.class)
                .where("netPeer").isEqualTo(thePeer).loadSingle();
        if (xContact != null) {
            if (xContact.mailboxUID == 0) {
                theEntityManager.delete(xContact);
                info("CONTACT[" + xContact.getPk() + "] deleted");
                Core.broadcastContactUpdated(xContact);
            } else {
                xContact.netPeer = null;
                xContact.setNetVCardText(null);
                xContact.update(true, false);
                Core.broadcastContactUpdated(xContact);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    //  INCOMING BOOK MESSAGES
    //-----------------------------------------------------------------------------------
    public static void incomingFromBook(int origMsgUID, int actualMsgUID, Element xmlHeaders, boolean isNew, Element xmlVCard) {
        // Logs the incoming vCard and headers before any matching.
        info("incomingFromBook" + (isNew ? "new" : "") + ": vCard=" + XMLUtils.getStringFromNode(xmlVCard, false) + " xmlEmail=" + XMLUtils.getStringFromNode(xmlHeaders, false));
        // An event with a message UID of 0 is ignored entirely.
        if (origMsgUID != 0) {
            CGPContact theContact = theEntityManager
                    .createQuery(CGPContact.class)
                    .where("mailboxUID").isEqualTo(origMsgUID).loadSingle();
            // With no row for this UID, the vCard's email addresses are tried as the netPeer of a
            // contact with no book entry, so a roster-only contact is taken over. Phone numbers
            // are tried only when the vCard has no email at all.
            if (theContact == null && xmlVCard != null) {
                List<String> seenElements = new ArrayList<>();
                StringBuffer searchSet = new StringBuffer();
                composeEMailTelSet(xmlVCard, searchSet, seenElements, false);
                if (seenElements.size() != 0) {
                    theContact = theEntityManager
                            .createQuery(CGPContact.class).where("netPeer").in(seenElements.toArray()).
                                    where("mailboxUID").isEqualTo(0).loadSingle();
                } else {
                    composeEMailTelSet(xmlVCard, searchSet, seenElements, true);
                    if (seenElements.size() != 0) {
                        // look for a contact without a book entry whose vCard has one of these phone numbers
                        Query<CGPContact> q0 = theEntityManager.createQuery(CGPContact.class).where("mailboxUID").isEqualTo(0);
                        List<CGPContact> contacts0 = q0.load();
                        for ( int n = 0; n < seenElements.size(); n++ ) {
                            String searchTelnum = seenElements.get(n);
                            for (int i = 0; i < contacts0.size(); i++) {
                                CGPContact c0 = contacts0.get(i);
                                // Only contacts with an empty telnums string are examined, and
                                // each box TEL VALUE is checked for containing the canonised
                                // number. The break exits only the TEL loop, so later contacts can
                                // still replace the match, and the outer loop stops after the
                                // first number that found one.
                                if( c0.telnums.equals("") ) {
                                    Element c0XML = c0.getBoxVCardXML();
                                    for (int x = 0; true; x++) {
                                        Element xmlElem =
                                                XMLUtils.getElementByTag(
                                                        c0XML,
                                                        VCard.TEL,
                                                        null,
                                                        x);
                                        if (xmlElem == null) break;
                                        String data = XMLUtils.getTextContentByTag(xmlElem, VCard.VALUE);
                                        if( data.indexOf(searchTelnum) >= 0 ){
                                            theContact = c0;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(theContact != null)
                                break;
                        }
                    }
                }
            }
            boolean createdNew;
            if (theContact == null) {
                createdNew = true;
                theContact = new CGPContact();
            } else {
                createdNew = false;
            }
            // Both UIDs are written even on a matched contact, which ties the row to this book
            // message from now on.
            theContact.setMailboxUID(origMsgUID);
            theContact.setActualUID(actualMsgUID);
            // A null vCard keeps the previous box vCard text.
            if (xmlVCard != null) {
                theContact.setBoxVCardXML(xmlVCard);
                info("CONTACT[" + theContact.getPk() + "] boxXML(" + theContact.boxVCardText.length() + ")->" + theContact.boxVCardText);
                if (thePhotoLoader != null) {
                    thePhotoLoader.unCache(theContact);
                }
            }
            // The row is always created or saved here, so lastUpdated changes even when the vCard
            // text is unchanged.
            theContact.update(true, createdNew);
        }
    }

    /**
     * Mirrors removeNetForPeer: a contact without a roster peer is deleted; otherwise only its
     * book part is cleared and the search fields are rebuilt from the net vCard.
     */
    public static void removeBoxByID(int origUID) {
        CGPContact xContact = theEntityManager
                .createQuery(CGPContact.class)
                .where("mailboxUID").isEqualTo(origUID).loadSingle();
        if (xContact != null) {
            if (xContact.netPeer == null) {
                theEntityManager.delete(xContact);
                info("CONTACT[" + xContact.getPk() + "] deleted");
                Core.broadcastContactUpdated(xContact);
            } else {
                xContact.mailboxUID = 0;
                xContact.setBoxVCardText(null);
                xContact.update(true, false);
                Core.broadcastContactUpdated(xContact);
            }
        }
    }


    /**
     * The first and last '>' are equal only with one item, or with none, in which case firstEmail
     * gives null: "<a@x>" gives "a@x", and "WORK<a@x>HOME<b@y>" gives null.
     */
    public String singleEmail() {
        int iFirstClose = emails.indexOf('>');
        int iLastClose = emails.lastIndexOf('>');
        return (iFirstClose == iLastClose) ? firstEmail() : null;
    }

    /**
     * Returns the text inside the first brackets, skipping any type prefix; because update puts
     * PREF items first, this is the preferred address when one exists.
     */
    public String firstEmail() {
        int iOpen = emails.indexOf('<');
        int iClose = emails.indexOf('>');
        return (iOpen >= 0 && iClose > iOpen) ? emails.substring(iOpen + 1, iClose) : null;
    }

    public String firstTelnum() {
        int iOpen = telnums.indexOf('<');
        int iClose = telnums.indexOf('>');
        return (iOpen >= 0 && iClose > iOpen) ? telnums.substring(iOpen + 1, iClose) : null;
    }

    /**
     * A phone number is preferred, and an email is used only when telnums holds no bracketed item.
     */
    public String firstTelnumOrEmail(){
        String x = firstTelnum();
        if( x == null ) {
            x = firstEmail();
        }
        return x;
    }

    /**
     * Returns the type prefix of the item matching theAddress: the text between the end of the
     * previous item and its '<', "" for an untyped item, and null if none matches. Phone matching
     * strips the prefix and uses endsWith. In "WORK<5551234>CELL<+4915112345>", the address
     * "+4915112345" becomes "4915112345", skips the first item, and gives substring(13, 17),
     * "CELL".
     */
    private static String findTypeInSet(String theSet, String theAddress, boolean isTel) {
        if (isTel) {
            theAddress = removeTelNumPrefix(theAddress);
        }
        int fromIndex = 0;
        int iOpen;
        while (true) {
            iOpen = theSet.indexOf('<', fromIndex);
            int iClose = theSet.indexOf('>', fromIndex);
            if (iOpen >= 0 && iClose > iOpen) {
                String theEmailOrTel = theSet.substring(iOpen + 1, iClose);
                if ((isTel) ? theEmailOrTel.endsWith(theAddress) : theEmailOrTel.equals(theAddress)) {
                    break;
                }
                fromIndex = iClose + 1;
            } else {
                return null;
            }
        }
        return theSet.substring(fromIndex, iOpen);
    }

    /**
     * Looks in emails first, then telnums; an unknown address and an untyped one both give "".
     */
    public String getAddressType(String theAddress) {
        String result = findTypeInSet(emails, theAddress, false);
        if (result == null) {
            result = findTypeInSet(telnums, theAddress, true);
        }
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Returns the cached presence pair of the roster peer, or else of the first email that has
     * one, in emails order. When nothing is cached, it returns an Offline pair or null depending
     * on nullIsOffline. A mailboxUID of -1 always gives Offline.
     */
    public String[] findPresence(boolean nullIsOffline) {
        String theEmail;
        String[] result;
        if (mailboxUID == -1) {
            result = new String[]{Presence.Offline, ""};

        }else {
            if (!TextUtils.isEmpty(netPeer)) {
                result = Presence.getCached(netPeer);
                if (result != null) {
                    return result;
                }
            }

            int fromIndex = 0;
            while (true) {
                int iOpen = emails.indexOf('<', fromIndex);
                int iClose = emails.indexOf('>', fromIndex);
                if (iOpen >= 0 && iClose > iOpen) {
                    theEmail = emails.substring(iOpen + 1, iClose);
                    result = Presence.getCached(theEmail);
                    if (result != null) {
                        break;
                    }
                    fromIndex = iClose + 1;
                } else {
                    result = nullIsOffline ? new String[]{Presence.Offline, ""} : null;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * With a null theValue, any element with the tag counts; otherwise its VALUE text must equal
     * theValue, ignoring case, and an element without VALUE never matches.
     */
    private static boolean hasVCardProperty(Element xmlVCard, String propName, String theValue) {
        boolean found;
        int x = 0;
        while (true) {
            Element xmlProperty = XMLUtils.getElementByTag(xmlVCard, propName, null, x);
            if (xmlProperty == null) {
                found = false;
                break;
            } else if (theValue == null) {
                found = true;
                break;
            } else if (theValue.equalsIgnoreCase(XMLUtils.getTextContentByTag(xmlProperty, VCard.VALUE))) {
                found = true;
                break;
            }
            x++;
        }

        return found;
    }

    /**
     * Returns a new tree and never edits the inputs in place: a deep clone of xmlBase plus each
     * element of xmlSuppl not already present by tag and VALUE, or a clone of xmlSuppl alone, or a
     * new empty vCard from Core. supplEMail is then added as an EMAIL with a VALUE child unless
     * one already holds it.
     */
    public static Element mergeVCards(Element xmlBase, Element xmlSuppl, String supplEMail) {
        Element xmlResult;
        if (xmlBase != null) {
            xmlResult = (Element) xmlBase.cloneNode(true);
            if (xmlSuppl != null) {
                for (int x = 0; ; x++) {
                    Element xmlProperty = XMLUtils.getElementByTag(xmlSuppl, null, null, x);
                    if (xmlProperty == null)
                        break;
                    String theTag = xmlProperty.getLocalName();
                    if (theTag == null)
                        theTag = xmlProperty.getTagName();
                    // An element without VALUE is checked with a null value, so it is skipped
                    // whenever the result already has any element with that tag; a supplementary
                    // PHOTO is dropped if the base has one.
                    if (!hasVCardProperty(xmlResult, theTag, XMLUtils.getTextContentByTag(xmlProperty, VCard.VALUE)))
                        xmlResult.appendChild(xmlResult.getOwnerDocument().importNode(xmlProperty, true));
                }
            }
        } else if (xmlSuppl != null) {
            xmlResult = (Element) xmlSuppl.cloneNode(true);
        } else {
            xmlResult = Core.createXIMSSXML("vCard");
        }
        if ((!TextUtils.isEmpty(supplEMail)) && (!hasVCardProperty(xmlResult, VCard.EMAIL, supplEMail))) {
            Element xmlValue = xmlResult.getOwnerDocument().createElementNS(null, VCard.VALUE);
            XMLUtils.setTextContent(xmlValue, supplEMail);
            Element xmlEMail = xmlResult.getOwnerDocument().createElementNS(null, VCard.EMAIL);
            xmlEMail.appendChild(xmlValue);
            xmlResult.appendChild(xmlEMail);
            info("xmlValue=" + XMLUtils.getTextContent(xmlValue) + " xmlEmail=" + XMLUtils.getTextContentByTag(xmlEMail, VCard.EMAIL));
        }
        return xmlResult;
    }

    /**
     * Forces both vCards to be reparsed from their stored text on next access; the text itself is
     * not changed.
     */
    public void resetXmlCaches() {
        boxXMLVCard = null;
        netXMLVCard = null;
    }


    /**
     * Resetting the flag lets the next checkDalnonoServerContact run again with the new list;
     * waitPeriod is not reset.
     */
    public static void setDalnonoServerNumbers(String[] numbers){
        isServerNumbersChecked = false;
        dalnonoServerNumbers = numbers;
    }
    /**
     * True once the numbers were handled or the retries gave up; it stops every later check until
     * the list is set again.
     */
    private static  boolean isServerNumbersChecked = false;
    private static int waitPeriod = 0;
    /**
     * True while a delayed retry is pending, so a second call does not schedule another one.
     */
    private static boolean isCheckingDalnonoServer = false;

    /**
     * Makes sure each configured server number exists in the phone book and adds a named contact
     * with an avatar for each missing one. While the list is null it retries every 3 seconds on
     * the calling thread's Handler, which needs a Looper.
     */
    public static void checkDalnonoServerContact(final Context ctx) {
        if( !isServerNumbersChecked && !isCheckingDalnonoServer) {
            if (dalnonoServerNumbers == null) {
                // Server numbers not known yet: check again later
                isCheckingDalnonoServer = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The retry calls the check again, which may schedule the next run, and
                        // only then decides whether to stop. It stops once disconnected or after
                        // waitPeriod passes 10, which is about twelve runs, or 36 seconds, while
                        // connected.
                        isCheckingDalnonoServer = false;
                        checkDalnonoServerContact(ctx);
                        if (waitPeriod > 10 || !Core.isConnectedToServer()) {
                            isServerNumbersChecked = true;
                        }else{
                            waitPeriod++;
                        }
                    }
                }, 3000);
                return;
            }else {
                // Marked as handled before the lookups, so the batch is never attempted twice for
                // the same list.
                isServerNumbersChecked = true;
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                int rawContactInsertIndex = ops.size();
                for ( int n = 0; n < dalnonoServerNumbers.length;  n++ ) {
                    if ( !TextUtils.isEmpty(dalnonoServerNumbers[n])) {
                        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(dalnonoServerNumbers[n]));
                        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
                        // A phone-book lookup by number; the cursor is closed in finally whether
                        // or not a match was found.
                        Cursor cur = ctx.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
                        try {
                            if (cur.moveToFirst()) {
                            } else {
                                // Add to contacts
                                rawContactInsertIndex = ops.size();
                                // The index taken just before this insert is what the three data
                                // rows below refer back to, so each missing number gets its own
                                // raw contact with a null account.
                                ops.add(ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build());

                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                                rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, ctx.getString(R.string.dalnoNoServer))
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ctx.getString(R.string.dalnoNoServer))
                                        .build());

                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                                rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, dalnonoServerNumbers[n])
                                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                        .build());
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                                // The avatar is decoded and PNG-encoded again for each missing
                                // number.
                                Bitmap photo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dalnono_avatar);
                                photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                                rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bos.toByteArray())
                                        .build());


                            }
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                    }
                }
                // All inserts go in one batch. Remote and operation errors are caught with no
                // action, and because the flag is already set they are not retried.
                if (ops.size() > 0) {
                    try {
                        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (RemoteException e) {
                    } catch (OperationApplicationException e) {
                    }
                }
                return;
            }
        }
    }

}

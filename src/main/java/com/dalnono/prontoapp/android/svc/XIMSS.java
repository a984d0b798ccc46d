/*
 * Collects the XIMSS tag, attribute and iq id strings so that request builders and async reply
 * processors in this package spell them the same way.
 */
package com.dalnono.prontoapp.android.svc;

class XIMSS {

    static final String iqSend = "iqSend";
    static final String iqRead = "iqRead";
    static final String type = "type";
    /**
     * These values tag iq requests and route their replies. The wire value is what counts, so
     * serverItems goes out as "discoItems".
     */
    public class IQID {
        static final String uniqueRoom = "uniqueName";
        static final String serverItems = "discoItems";
        static final String itemInfo = "itemInfo";
        static final String getVCard = "rosterInfo";
    }

    static final String sendIM = "sendIM";
    static final String readIM = "readIM";
    static final String errorIM = "errorIM";
    static final String clientID = "clientID";
    static final String peer = "peer";
    static final String subject = "subject";
    static final String fileName = "fileName";
    static final String directory = "directory";
    static final String error = "error";
    static final String iqid = "iqid";

}

/*
 * Keeps an in-memory call log that is fetched from the server in pages over XIMSS, and reconciles
 * its voicemail entries with VoiceMail. readMore sends one "balance" request at a time, starting
 * from latestRead. Each reply goes to onCallHistoryData, which parses the records, moves
 * latestRead forward and stores the records it accepts. onCallHistoryCompleted clears the pending
 * flag and broadcasts an update. getRead builds filtered views for display, and confirmed and
 * removeVoiceMessage drop voicemail entries.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Intent;

import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.TimeUtils;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class CallHistory {
  /**
   * Doubles as the lock object for getRead, onCallHistoryData, confirmed and removeVoiceMessage.
   */
  private static final List<LogEntry> readHistory = new ArrayList<>();

  /**
   * One second past the newest call time seen, in milliseconds; 0 means nothing has been read yet,
   * which also picks the first-page limit in readMore.
   */
  private static long latestRead = 0L;
  /**
   * Set while a request is outstanding so readMore ignores repeat calls until the completion
   * callback.
   */
  private static boolean isPending = false;

  public static final String all = "all";
  public static final String voicemail = "voicemail";

  static void init() {
    readHistory.clear();
    isPending = false;
    latestRead = 0L;
  }

  /**
   * With "all", returns every entry except voicemail entries that have no attached message. Any
   * other filter returns only voicemail entries that have a message, plus VoiceMail's messages not
   * flagged as in the recent list. The filter must not be null.
   */
  public static List<ILogEntry> getRead(final String filter) {
    final List<ILogEntry> theResult = new ArrayList<>();
    synchronized (readHistory) {
      if (filter.equals(all)) {
        for (final LogEntry entry: readHistory) {
          if (entry.getDialogApp().equalsIgnoreCase("voicemail")) {
            if (entry.getVoiceMessage() != null)
              theResult.add(entry);
          }
          else
            theResult.add(entry);
        }
      }
      else {
        // readHistory
        for (final LogEntry entry: readHistory) {
          if (entry.getDialogApp().equalsIgnoreCase("voicemail"))
            if (entry.getVoiceMessage() != null)
              theResult.add(entry);
        }
        // VoiceMail
        for (final VoiceMessage vm: VoiceMail.getVoiceMessages())
          if (!vm.getInRecentList())
            theResult.add(vm);
      }
      return theResult;
    }
  }

  ////////////////////// xIMSS Operations

  private static final String keyKey = "key";
  private static final String keySubKey = "subKey";

  /**
   * Writes the string directly as the subKey text; the overloads below wrap ints in a number
   * element and dates in a date element.
   */
  private static void addSubKey(final Element xmlParent, final String theKey, final String theValue) {
    final Element subKey = Core.createXIMSSXML(keySubKey, null, xmlParent);
    subKey.setAttribute(keyKey, theKey);
    XMLUtils.setTextContent(subKey, theValue);
  }

  private static void addSubKey(final Element xmlParent, final String theKey, final int theValue) {
    final Element subKey = Core.createXIMSSXML(keySubKey, null, xmlParent);
    subKey.setAttribute(keyKey, theKey);
    final Element number =Core.createXIMSSXML("number", null, subKey);
    XMLUtils.setTextContent(number, ""+theValue);
  }

  private static void addSubKey(final Element xmlParent, final String theKey, final Date theValue) {
    final Element subKey = Core.createXIMSSXML(keySubKey, null, xmlParent);
    subKey.setAttribute(keyKey, theKey);
    final Element date=Core.createXIMSSXML("date", null, subKey);
    XMLUtils.setTextContent(date, TimeUtils.composeCalendarTimeZ(theValue));
  }

  private static Date readDateSubKey(final Element xmlData) {
    Date date=null;
    final Element xmlDate=XMLUtils.getElementByTag(xmlData, "date");
    if (xmlDate!=null) date=TimeUtils.parseCalendarTime(XMLUtils.getTextContent(xmlDate));
    // A missing date element or a null parse result becomes epoch 0, which onCallHistoryData
    // treats as bad data for the call and disconnect times.
    return date==null ? new Date(0L) : date;
  }

  public static void readMore() {
    if (!isPending && Core.getWSession() != null) {
      final Element xmlRequest = Core.createXIMSSXML("balance");
      xmlRequest.setAttribute("localTime", "no");
      addSubKey(xmlRequest, "op", "calllog");
      // Sends 100 on the first read and -100 on later reads.
      addSubKey(xmlRequest, "limit",latestRead==0?100:-100);
      addSubKey(xmlRequest, "timeFrom", new Date(latestRead));
      // The upper bound is now, plus the server time delta, plus one day (24*3600000 = 86,400,000
      // ms).
      addSubKey(xmlRequest, "timeTill", new Date((new Date()).getTime() + Core.getServerTimeDelta() + 24*3600000));
      isPending = true;
      // The callbacks are passed by name as strings, so the two public methods below must keep
      // these names.
      Core.sendXIMSSRequest(xmlRequest, CallHistory.class, "onCallHistoryData", "onCallHistoryCompleted", true);
    }
  }

  public static void onCallHistoryData(final Element xmlData, final Element xmlRequest) {
    Element xmlList;
    // Stops at the first subKey whose key attribute is "calllog", or at null when there is none.
    for (int elemIndex = 0;;++elemIndex) {
      xmlList = XMLUtils.getElementByTag(xmlData, keySubKey, null, elemIndex);
      if (xmlList == null || xmlList.getAttribute(keyKey).equals("calllog"))
        break;
    }
    if (xmlList != null) {
      // Each subValue is one call record. Its subKey children carry fields keyed
      // case-insensitively, and unknown keys are ignored.
      for (int recordIndex = 0; ; ++recordIndex) {
        final Element xmlRecord = XMLUtils.getElementByTag(xmlList, "subValue", null, recordIndex);
        if (xmlRecord == null)
          break;
        final LogEntry theRecord = new LogEntry();
        for (int keyIndex = 0;; ++keyIndex) {
          final Element xmlKey = XMLUtils.getElementByTag(xmlRecord, keySubKey, null, keyIndex);
          if (xmlKey == null)
            break;
          final String theKey = xmlKey.getAttribute(keyKey);
          if ("Date".equalsIgnoreCase(theKey))
            theRecord.setCallTime(readDateSubKey(xmlKey).getTime());
          else
          if ("connected".equalsIgnoreCase(theKey))
            theRecord.setConnectTime(readDateSubKey(xmlKey).getTime());
          else
          if ("disconnected".equalsIgnoreCase(theKey))
            theRecord.setDisconnectTime(readDateSubKey(xmlKey).getTime());
          else
          if ("to".equalsIgnoreCase(theKey)) {
            final String thePeer = XMLUtils.getTextContent(xmlKey);
            // Stores a phone number when the address converts to one, otherwise the raw address.
            final String theTelnum = CGPContact.addressToTelnum(thePeer);
            theRecord.setPeer(theTelnum != null ? theTelnum : thePeer);
          } else
          if ("direction".equalsIgnoreCase(theKey))
            theRecord.setOutgoing("out".equals(XMLUtils.getTextContent(xmlKey)));
          else
          if ("dialogApp".equalsIgnoreCase(theKey))
            theRecord.setDialogApp(XMLUtils.getTextContent(xmlKey));
        }
        // Runs before the validity checks, so skipped records also advance the window. Example: a
        // call time of 5,000 with latestRead at 0 sets latestRead to 6,000, and the next request
        // starts there.
        if (theRecord.getCallTime() >= latestRead)
          latestRead = theRecord.getCallTime() + 1000;
        // Drops records that lack a call time or a disconnect time.
        if (theRecord.getCallTime() == 0 || theRecord.getDisconnectTime() == 0) {
          DebugLog.info("callHistory(" + theRecord.getPeer() + ") skipped (bad data)");
        }
        else if (theRecord.isOutgoing() && theRecord.getDialogApp().indexOf("gatewaycaller") == 0) {
          // Outgoing records whose dialogApp starts with "gatewaycaller" are not kept.
          DebugLog.info("callHistory(" + theRecord.getPeer() + ") skipped (gatewaycaller)");
        }
        else {
          synchronized (readHistory) {
            readHistory.add(theRecord);
          }
          // A voicemail record is stored before VoiceMail.confirm sees it, so confirmed can later
          // find and remove it.
          if (theRecord.getDialogApp().startsWith("voicemail"))
            VoiceMail.confirm(theRecord);
        }
      }
    }
  }

  public static void onCallHistoryCompleted(final String errorCode, final Element xmlRequest) {
    // isPending is cleared before the broadcast, so a receiver can call readMore again.
    Core.onXIMSSCompleted(errorCode, xmlRequest);
    isPending = false;
    Core.getService().sendBroadcast(new Intent(Core.Broadcast.callHistoryUpdated));
  }

  /**
   * Removes the record only when it is not confirmed. LogEntry does not override equals, so
   * removal matches the same object.
   */
  public static void confirmed(final LogEntry record, final boolean isConfirmed) {
    if (!isConfirmed)
      synchronized (readHistory) {
        readHistory.remove(record);
      }
  }

  /**
   * Common view of call records. getRead also returns VoiceMessage objects through it.
   */
  public interface ILogEntry {
    boolean isOutgoing();
    String getPeer();
    long getCallTime();
    long getConnectTime();
    String getDialogApp();
    VoiceMessage getVoiceMessage();
  }

  public static class LogEntry implements Serializable, ILogEntry {
    private boolean outgoing;
    private String peer = "";
    private long callTime = 0L;
    private long connectTime = 0L;
    private long disconnectTime = 0L;
    private String dialogApp = "";
    private VoiceMessage voiceMessage;

    public boolean isOutgoing() {return outgoing;}
    public void setOutgoing(final boolean x) {outgoing = x;}

    public String getPeer() {return peer;}
    public void setPeer(final String x) {peer = x;}

    public long getCallTime() {return callTime;}
    public void setCallTime(final long x) {callTime = x;}

    public long getConnectTime() {return connectTime;}
    public void setConnectTime(final long x) {connectTime = x;}

    public long getDisconnectTime() {return disconnectTime;}
    public void setDisconnectTime(final long x) {disconnectTime = x;}

    /**
     * Returns 0 when the call never connected. Example: connect at 10,000 and disconnect at 70,000
     * gives 60,000 ms.
     */
    public long getCallDuration() {return connectTime != 0 ? disconnectTime - connectTime : 0L;}

    public String getDialogApp() {return dialogApp;}
    public void setDialogApp(final String x) {dialogApp = x;}

    public VoiceMessage getVoiceMessage() {return voiceMessage;}
    public void setVoiceMessage(final VoiceMessage x) {voiceMessage = x;}
  }

  /**
   * Removes at most the first entry whose dialogApp is exactly "voicemail" (case-sensitive here)
   * and whose attached message has this uid.
   */
  public static void removeVoiceMessage(int uid) {
    synchronized (readHistory) {
      for (Iterator<LogEntry> le = readHistory.iterator(); le.hasNext();) {
        LogEntry record = le.next();
        if (record.getDialogApp().equals("voicemail") && record.getVoiceMessage() != null && record.getVoiceMessage().getUid()==uid) {
          le.remove();
          break;
        }
      }
    }
  }

}

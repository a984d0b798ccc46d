/*
 * Keeps the set of XMPP trees the user can browse: the user's own domain plus entries stored
 * through EntityManager. It also runs service discovery queries against them and caches the
 * results per address. On a cache hit, queryDiscoItems and queryDiscoInfo broadcast at once.
 * Otherwise they send an iq get, and the reply reaches onServerItemsResult or
 * onServerItemInfoResult, which store the reply's query element and then send the same broadcast.
 * Listeners read the data through the getCached methods. init must run first, because it sets the
 * entity manager and registers both reply handlers.
 */
package com.dalnono.prontoapp.android.svc;


import com.dalnono.prontoapp.android.model.CGPXMPPExternal;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.quaranex.orm.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class XMPPBrowser {
    /**
     * Set by init. The list, add and remove methods dereference it.
     */
    private static EntityManager theEntityManager;
    /**
     * Both caches map the peer address of a reply to that reply's query element. They are static
     * and shared by every caller. An items entry stays until clearDiscoItems removes it.
     */
    private static Map<String, Element> xmppDiscoItemsCache = new ConcurrentHashMap<String, Element>();
    private static Map<String, Element> xmppDiscoInfoCache = new ConcurrentHashMap<String, Element>();
    
    static void init(EntityManager xEntityManager) throws Exception {
        theEntityManager = xEntityManager;
        
        // Each handler is named by a string and matched on an iqid value. The method name must
        // stay in step with the public static method below, and the iqid must match the one used
        // in the corresponding request.
        Core.getWSession().setAsyncProcessor(XMPPBrowser.class, "onServerItemsResult", 
            XIMSS.iqRead, XIMSS.iqid, XIMSS.IQID.serverItems);
        Core.getWSession().setAsyncProcessor(XMPPBrowser.class, "onServerItemInfoResult", 
            XIMSS.iqRead, XIMSS.iqid, XIMSS.IQID.itemInfo);
    }
    
    /**
     * The own-domain entry is built fresh on every call and always comes first, ahead of the
     * stored entries.
     */
    public static List<CGPXMPPExternal> listExternalXMPP() {
        ArrayList<CGPXMPPExternal> result = new ArrayList<CGPXMPPExternal>();
        result.add(new CGPXMPPExternal(Core.getMyDomain()));
        result.addAll(theEntityManager.findAll(CGPXMPPExternal.class));
        return result;
    }
    
    /**
     * Matching ignores case and includes the own-domain entry. Adding the own domain or an
     * existing address therefore returns the present entry instead of storing a second one.
     */
    public static CGPXMPPExternal addExternalXMPP(String treeName) {
        List<CGPXMPPExternal> theList = listExternalXMPP();
        for (CGPXMPPExternal external : theList) {
            if (external.getAddress().equalsIgnoreCase(treeName)) {
                return external;
            }
        }
        return theEntityManager.create(new CGPXMPPExternal(treeName));
    }
    
    public static void removeExternalXMPP(CGPXMPPExternal theTree) {
        // Null entries and entries without a positive primary key are ignored, so only stored rows
        // are deleted.
        if (theTree != null && theTree.getPk() > 0) {
            theEntityManager.delete(theTree);
        }
    }

    public static Element getCachedDiscoItems(String treeAddress) {
        return xmppDiscoItemsCache.get(treeAddress);
    }
    
    public static void clearDiscoItems(String treeAddress) {
        xmppDiscoItemsCache.remove(treeAddress);
    }
    
    public static void queryDiscoItems(String treeAddress) {
        // A cache hit sends no request; the broadcast alone tells listeners to read the cached
        // element.
        if (getCachedDiscoItems(treeAddress) != null) {
            sendDiscoItemsBroadcast(treeAddress);
        } else {
            Core.sendXIMSSRequest(Core.createIQGetRequest(treeAddress, 
                    XIMSS.IQID.serverItems, "query", "http://jabber.org/protocol/disco#items"));
        }
    }
    
    /**
     * Replies whose type is not "result", or that carry no query element, leave the cache
     * untouched and broadcast nothing. The element is returned as received.
     */
    public static Object onServerItemsResult(Element xmlData) {
        String treeAddress = xmlData.getAttribute(XIMSS.peer);
        if (xmlData.getAttribute(XIMSS.type).equals("result")) {
            Element theResult = XMLUtils.getElementByTag(xmlData, "query");
            if (treeAddress != null && theResult != null) {
                DebugLog.info("disco#items cache for " + treeAddress + " set");
                xmppDiscoItemsCache.put(treeAddress, theResult);
                sendDiscoItemsBroadcast(treeAddress);
            }
        }
        return xmlData;
    }

    private static void sendDiscoItemsBroadcast(String treeAddress){
       // The address travels in the Core.Extra.email extra, so listeners can look up the matching
       // cache entry.
       Core.sendBroadcast(Core.Broadcast.discoItemsUpdated, Core.Extra.email, treeAddress);
    }
    
    public static Element getCachedDiscoInfo(String itemAddress) {
        return xmppDiscoInfoCache.get(itemAddress);
    }
    
    public static void queryDiscoInfo(String itemAddress) {
        if (getCachedDiscoInfo(itemAddress) != null) {
            sendDiscoInfoBroadcast(itemAddress);
        } else {
            Core.sendXIMSSRequest(Core.createIQGetRequest(itemAddress, 
                    XIMSS.IQID.itemInfo, "query", "http://jabber.org/protocol/disco#info"));
        }
    }

    /**
     * Follows the same flow as onServerItemsResult but fills the disco#info cache.
     */
    public static Object onServerItemInfoResult(Element xmlData) {
        String itemAddress = xmlData.getAttribute(XIMSS.peer);
        if (xmlData.getAttribute(XIMSS.type).equals("result")) {
            Element theResult = XMLUtils.getElementByTag(xmlData, "query");
            if (itemAddress != null && theResult != null) {
                DebugLog.info("disco#info cache for '" + itemAddress + "' set");
                xmppDiscoInfoCache.put(itemAddress, theResult);
                sendDiscoInfoBroadcast(itemAddress);
            }
        }
        return xmlData;
    }

    private static void sendDiscoInfoBroadcast(String itemAddress) {
       Core.sendBroadcast(Core.Broadcast.discoInfoUpdated, Core.Extra.email, itemAddress);
    }

}

/*
 * Browses the XMPP service discovery items under one address and lets the user open one of them.
 * The starting address comes from the launching intent, or else from the last address saved in
 * private preferences, or else from the server name, and it is saved again in onDestroy. Setting
 * an address shows a progress dialog and asks XMPPBrowser for disco items. The reply comes back as
 * a broadcast, and the list is filled from the cache only when the broadcast's JID matches.
 * Opening an item queries disco info in the same way, and the matching info broadcast decides
 * whether to open a nested browser or a multi-user chat.
 */
package com.dalnono.prontoapp.android.view.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.XMPPBrowser;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.XMLUtils;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;

import org.w3c.dom.Element;

public class XMPPItemBrowserActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener {
    /**
     * Address whose items are shown. It is compared case-insensitively with the JID in each items
     * broadcast, and it is reused by refresh and by manual entry.
     */
    private String                  currentTreeAddress;
    private ListView                itemList;
    private ProgressDialog          mProgressDialog;

    private static final int SELECT_EXTERNAL = 1;
    /**
     * Private preference key for the last browsed address. It is read in onCreate and written in
     * onDestroy.
     */
    static private final String keyLastXMPPTree = "lastXMPPTree";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xmpp_tree_browser);
        setOnClickListeners( new int[] { R.id.xmpp_enter_item_button, R.id.xmpp_selector_button });

        itemList = (ListView)findViewById(R.id.xmpp_items_list);
        itemList.setOnItemClickListener(this);
        // A zero cache colour hint stops the list from painting its default cache colour over the
        // layout background while it scrolls.
        itemList.setCacheColorHint(0);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.xmppOpProgress));

        // Both subscriptions are needed: items updates fill the list, and info updates complete a
        // request started by openItem.
        subscribeToProntoEvent(Core.Broadcast.discoItemsUpdated);
        subscribeToProntoEvent(Core.Broadcast.discoInfoUpdated);

        String treeAddress = getIntent().getStringExtra(Core.Extra.email);
        if (null == treeAddress)
            treeAddress = getPrivateStringPreference(keyLastXMPPTree, "");
        // An empty saved value falls through to this check, so the server name is used when
        // neither the intent nor the preferences give an address.
        if (0 == treeAddress.length())
            treeAddress = Core.getServerName();

        setCurrentTreeAddress(treeAddress);
    }

    @Override
    protected void onDestroy() {
        mProgressDialog.dismiss();
        // Saved so that a later launch without an email extra reopens this address.
        setPrivatePreference(keyLastXMPPTree, currentTreeAddress);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private void setCurrentTreeAddress(String newTreeAddress)
    {
        // Called with false here, and again in onProntoBroadcast with whether the new adapter has
        // rows once items for this address arrive.
        setVisibleListView(R.id.xmpp_items_list, R.id.chats_no_chats_panel, false);

        TextView treeTitle = (TextView)findViewById(R.id.xmpp_tree_title);
        currentTreeAddress = newTreeAddress;
        treeTitle.setText(newTreeAddress);

        // The dialog stays up until a discoItemsUpdated broadcast for this same address hides it.
        mProgressDialog.show();
        XMPPBrowser.queryDiscoItems(currentTreeAddress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.xmpp_selector_button:
            startActivity(new Intent(this, XMPPSelectorActivity.class));
            // Finishing means the selector replaces this browser instead of stacking on top of it.
            finish();
            break;

        case R.id.xmpp_enter_item_button:
            enterEditName();
            break;
        }
    } 

    private void enterEditName() {
        EditText itemName = (EditText) findViewById(R.id.xmpp_item_name_edit);
        String roomId = itemName.getText().toString();
        if (!TextUtils.isEmpty(roomId)) {

            if (roomId.indexOf("@") < 0) {
                roomId += "@" + currentTreeAddress;
            }
            openItem(roomId);
        }
    }

    @Override
    protected void onProntoServiceConnected() {
    }

    @Override
    protected void onProntoBroadcast(Context context, Intent intent) {

        // For both actions, the Core.Extra.email extra carries the JID that the update is about.
        String updatedJID = intent.getStringExtra(Core.Extra.email);

        if (Core.Broadcast.discoItemsUpdated.equals(intent.getAction())) {
            // Updates for other addresses are ignored, so a late reply for an earlier address does
            // not replace the list.
            if (currentTreeAddress.equalsIgnoreCase(updatedJID)) {
                XMPPDiscoItemAdapter mAdapter = new XMPPDiscoItemAdapter(this);
                mAdapter.initialize(XMPPBrowser.getCachedDiscoItems(currentTreeAddress));

                setVisibleListView(R.id.xmpp_items_list, R.id.chats_no_chats_panel, mAdapter.getCount() != 0);
                itemList.setAdapter(mAdapter);

                mProgressDialog.hide();
            }

        } else if (Core.Broadcast.discoInfoUpdated.equals(intent.getAction())) {

            // targetItemAddress starts as "", so info broadcasts that arrive before any openItem
            // call do not match a non-empty JID.
            if (targetItemAddress.equalsIgnoreCase(updatedJID)) {
                mProgressDialog.hide();
                processClickedJIDInfo();
            }
        }
    }

    /**
     * Address of the item opened last. It is matched against info broadcasts and read by
     * processClickedJIDInfo.
     */
    private String targetItemAddress = "";

    /**
     * Reached from a list click and from manual entry. The result arrives later through
     * discoInfoUpdated.
     */
    void openItem(String itemAddress){
        targetItemAddress = itemAddress;
        DebugLog.info("selected item=" + targetItemAddress);
        mProgressDialog.show();
        XMPPBrowser.queryDiscoInfo(targetItemAddress);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // With no server connection, no query is sent and an error broadcast is raised instead.
        if (!Core.isConnectedToServer())
            Core.broadcastError(R.string.serverOpFailed, "No connection to server");
        else
        openItem(((Element)adapter.getItemAtPosition(pos)).getAttribute("jid"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.xmpp_tree_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
        case R.id.menu_xmpp_tree_refresh:
            // The cached items for this address are dropped, and then the same address is set
            // again, which reruns the query.
            XMPPBrowser.clearDiscoItems(currentTreeAddress);

            setCurrentTreeAddress(currentTreeAddress);
            retVal = true;
            break;
        }
        return retVal;
    }

    private void processClickedJIDInfo()
    {
        Element xmlInfo = XMPPBrowser.getCachedDiscoInfo(targetItemAddress);
        // If there is no target or no cached info, nothing is opened.
        if (0 == targetItemAddress.length() || null == xmlInfo)
        {
            return;
        }

        boolean hasDiscoItems = false;
        boolean isDirectory = false;
        boolean isConference = false;
        Element curElement;

        int xIdentity = 0;
        // Walks the identity elements by index until the lookup returns null.
        while (null != (curElement = XMLUtils.getElementByTag(xmlInfo, "identity", null, xIdentity)))
        {
            String theCategory = curElement.getAttribute("category");

            // A "server" identity is treated the same as a directory.
            if (theCategory.equalsIgnoreCase("directory") || theCategory.equalsIgnoreCase("server"))
            {
                isDirectory = true;
            }
            else  if (theCategory.equalsIgnoreCase("conference"))
            {
                isConference = true;
            }
            xIdentity++;
        }

        xIdentity = 0;

        while (null != (curElement = XMLUtils.getElementByTag(xmlInfo, "feature", null, xIdentity)))
        {
            String theVar = curElement.getAttribute("var");
            if (theVar.equalsIgnoreCase("http://jabber.org/protocol/disco#items"))
                hasDiscoItems = true;
            xIdentity++;
        }
        // && binds tighter than ||, so a directory or server always opens a nested browser. An
        // item with the disco#items feature opens one only when its address has no '@'. For
        // example, "rooms@conf" with that feature and a conference identity goes to chat.
        if (isDirectory || hasDiscoItems && (targetItemAddress.indexOf('@') < 0))
        {
            startActivity(new Intent(this, XMPPItemBrowserActivity.class)
            .putExtra(Core.Extra.email, targetItemAddress));
            return;
        }
        else  if (isConference)
        {
            // The multi-user chat is set up before ChatActivity opens with the same address as its
            // chat id.
            Chat.findOrCreateMiltiuser(targetItemAddress, "selected");
            startActivity(new Intent(this, ChatActivity.class)
            .putExtra(Core.Extra.chatID, targetItemAddress));
        }
    }
}

/*
 * Shows the user's recent chats in a list backed by ChatsAdapter and keeps it current from service
 * broadcasts. onCreate wires the list, the context menu and three subscriptions. onProntoBroadcast
 * refreshes only the affected chat, while onProntoServiceConnected refreshes all chats once the
 * service is bound. Tapping a chat, or choosing Open from its context menu, starts ChatActivity
 * with the chat's peer as the chat ID. Server-bound actions first pass through isConnected, which
 * broadcasts an error when offline.
 */
package com.dalnono.prontoapp.android.view.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.IM;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;

/* Manages the list of user's recently-used chats */
public class ChatsActivity extends BaseCallAwareActivity
	implements AdapterView.OnItemClickListener
{
	/**
	 * Assigned in onCreate and used by every later callback, so they all assume onCreate has run.
	 */
	private ChatsAdapter theAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats);

		setOnClickListeners(new int[] { R.id.group_chat_add_button });

		ListView mList = (ListView) findViewById(R.id.chats_list);
		mList.setCacheColorHint(0);
		mList.setOnItemClickListener(this);
		theAdapter = new ChatsAdapter(this);
		mList.setAdapter(theAdapter);

		registerForContextMenu(mList);
		// Only these three actions reach onProntoBroadcast, so it tests for no others.
		subscribeToProntoEvent(Core.Broadcast.chatUpdated);
		subscribeToProntoEvent(Core.Broadcast.readIM);
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
	}
    @Override
    protected void onProntoServiceConnected() {
    	// make sure we've got the up-to-date information when user first enters the activity
    	theAdapter.updateAll();
    }
	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		String theAction = intent.getAction();
		if(theAction.equals(Core.Broadcast.chatUpdated) ||
			theAction.equals(Core.Broadcast.readIM))	{
			theAdapter.updateChat(intent.getStringExtra(Core.Extra.chatID));
		}
		else if(theAction.equals(Core.Broadcast.presenceChanged)) {
			// Presence broadcasts carry an e-mail, not a chat ID; it still works as the chat key
			// because chats are identified by peer address, as the chatID extras built from
			// getPeer() show.
			theAdapter.updateChat(intent.getStringExtra(Core.Extra.email));
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registers "*" as the open chat and clears notifications while this list is visible;
		// onPause resets it to null.
		IM.registerOpenChat("*");
		IM.clearNotifications();
	}
	@Override
	protected void onPause() {
		super.onPause();
		IM.registerOpenChat(null);
	}
	@Override
	public void listViewChanged() {
		// Shows the list when the adapter holds at least one chat, otherwise the empty panel; the
		// null check covers calls before onCreate assigns the adapter.
		setVisibleListView(R.id.chats_list, R.id.chats_no_chats_panel, theAdapter != null && theAdapter.getCount() != 0);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId() == R.id.chats_list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// A null chat at the long-pressed position means no menu is inflated.
			Chat theChat = theAdapter.getItem(info.position);
			if(theChat != null) {
				menu.setHeaderTitle(theChat.getUIName(this));
			    super.getMenuInflater().inflate(R.menu.chats_chat_options, menu);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Ids handled here return true; any other id takes the superclass result.
	    boolean result = true;

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    switch(item.getItemId()) {
	    case R.id.chatMenuClose:
	    {
	    	Chat theChat = theAdapter.getItem(info.position);
	    	if(theChat != null)
	    		theChat.close();
	    }
	    break;
	    case R.id.chatMenuOpen:
	    {
	    	Chat theChat = theAdapter.getItem(info.position);
	    	if(theChat != null)
	    		startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, theChat.getPeer()));
	    }
    	break;
	    default:
	    	result = super.onContextItemSelected(item);
	    }

	    return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.chats, menu);
	    CommonMenu.onCreateOptionsMenu(menu, this);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean result = true;

		// The superclass menu handling goes first; only when it declines is the connection
		// checked, and offline returns false after the error broadcast.
		if(!super.onOptionsItemSelected(item)) {
			if(!isConnected()) {
				result = false;
			}
			else {
				switch(item.getItemId()) {
				case R.id.allChatsMenuClose:
					theAdapter.closeAll();
					break;
				default:
			    	result = false;
				}
			}
		}

	    return result;
	}
	@Override
	public void onClick(View v) {
		// Offline clicks are dropped; isConnected has already reported the error.
		if(!isConnected())
			return; // prohibited 

		switch(v.getId()) {
		case R.id.group_chat_add_button:
		    this.startActivity(new Intent(this, XMPPItemBrowserActivity.class));
		    break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!isConnected())
			return; // prohibited 
		
		// open chat for selected user
		Chat chat = (Chat)parent.getAdapter().getItem(position);
		if(chat != null)
	    	startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, chat.getPeer()));
	}

	/* Obtain connection status and give warning if not connected */
	private boolean isConnected() {
		// Reporting the error here lets callers just return early on false.
		if(Core.isConnectedToServer())
			return true;
		else {
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
			return false;
		}
	}
}

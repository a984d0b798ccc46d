/*
 * Shows one chat's messages and an input box, sends typed text or a file URL through the Chat
 * object, and reacts to service broadcasts. onCreate looks up the Chat by the intent's id and
 * finishes at once when none exists, and every handler then works on the shared theChat. While the
 * screen is resumed, the chat is marked read and registered with IM as the open chat, and pausing
 * clears that registration. Adding a member to a one-to-one chat takes two steps: the picked
 * address waits in peerToAdd while a unique room name is requested, and the uniqueNameCreated
 * broadcast then creates the group, invites both people and opens it.
 */
package com.dalnono.prontoapp.android.view.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPMessage;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.IM;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.MainActivity;
import com.dalnono.prontoapp.android.view.contacts.ContactsActivity;
import com.dalnono.prontoapp.android.view.customcontrols.CommonMenu;
import com.dalnono.prontoapp.android.view.files.FileCategoriesActivity;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;

public class ChatActivity extends BaseCallAwareActivity implements ListView.OnItemClickListener {
	
	ListView mList;
	EditText mMessageEdit;
	MessagesAdapter theAdapter;
	
	Chat theChat;
	/**
	 * Holds the contact picked for a one-to-one chat until the uniqueNameCreated broadcast
	 * arrives, and is reset to null once that contact has been invited.
	 */
	String peerToAdd = null;
	
	static final int REQUEST_CONTACT_SELECTION = 100;
	static final int REQUEST_SHARE_FILE = 99;
	
	/**
	 * A peer without '@' is treated as a phone number, so "5551234" becomes "5551234@telnum",
	 * while "a@b" is used as it is. A non-null message is sent before the screen opens, and the
	 * screen is given the chat's own peer id.
	 */
	public static void startChat(Activity ctx, String thePeer, String IMtoSend) {
		Chat theChat = Chat.findOrCreateChat(thePeer.indexOf('@')<0?(thePeer+"@telnum"):thePeer);
		if(IMtoSend!=null) theChat.send(IMtoSend);
		ctx.startActivity(new Intent(ctx, ChatActivity.class)
			.putExtra(Core.Extra.chatID, theChat.getPeer()));		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		theChat = Chat.findChat(
		getIntent().getStringExtra(Core.Extra.chatID));
		
		// With no matching chat the screen closes before any layout is set, and theChat stays
		// null, so onResume and onPause skip their work.
		if(theChat==null) {
			finish();
			return;
		}
		
		setContentView(R.layout.chat);
		setOnClickListeners(new int[] {R.id.chatSendButton, R.id.chatGoChatsButton, R.id.chatAddMemberButton, R.id.chatSettingsButton});
		// The add-member button appears only in one-to-one chats and the settings button only in
		// group chats.
		findViewById(R.id.chatAddMemberButton).setVisibility(!theChat.isMultiuser()?View.VISIBLE:View.GONE);
		findViewById(R.id.chatSettingsButton).setVisibility(!theChat.isMultiuser()?View.GONE:View.VISIBLE);

		mMessageEdit = (EditText) findViewById(R.id.chatMessageEdit);		
		
		mList = (ListView) findViewById(R.id.chatMessageList); 
		mList.setOnItemClickListener(this);
		
		// before the messages are loaded, so that one coming in meanwhile is not missed
		subscribeToProntoEvent(Core.Broadcast.readIM);
		theAdapter = new MessagesAdapter(this);
		theAdapter.setDataSource(theChat);
		mList.setAdapter(theAdapter);
		// Scrolls to the last message, and an empty list keeps the default position.
		if(theAdapter.getCount()>0) mList.setSelection(theAdapter.getCount()-1);
		
		setUIName();
				
		subscribeToProntoEvent(Core.Broadcast.uniqueNameCreated);
		subscribeToProntoEvent(Core.Broadcast.contactUpdated);
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
		subscribeToProntoEvent(Core.Broadcast.chatUpdated);
	}

	protected void onProntoServiceConnected() {
	}

	protected void onResume() {
		super.onResume();
		if(theChat!=null) registerChatScreenForNotifications();
	}
	
	protected void onPause() {
		if(theChat!=null) unregisterChatScreenForNotifications();
		super.onPause();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatSendButton:
			// Sending needs a server connection; without one an error is broadcast and the typed
			// text stays in the box.
			if(!Core.isConnectedToServer()) {
				Core.broadcastError(R.string.serverOpFailed, "No connection to server");
			}else sendCurrentlyTypedMessage();
			break;
		case R.id.chatGoChatsButton:
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward on its chats tab
			// instead of stacking a new one, and this screen then finishes.
			startActivity(
				new Intent(this, MainActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(MainActivity.Extra.jumpTo, MainActivity.TAG.chats));		
			finish();
			break;
		case R.id.chatAddMemberButton:			
			if(!Core.isConnectedToServer()) {
				Core.broadcastError(R.string.serverOpFailed, "No connection to server");
			}else startActivityForResult(new Intent(this, ContactsActivity.class).putExtra(Core.Extra.mode, "email"), REQUEST_CONTACT_SELECTION);
			break;
		case R.id.chatSettingsButton:
			if(theChat.isMultiuser()) startActivity(new Intent(this, ChatSettingsActivity.class).putExtra(Core.Extra.chatID, theChat.getPeer()));
			break;
		}
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is chosen by the chat type at the time the menu is created.
		getMenuInflater().inflate(theChat.isMultiuser()?R.menu.chat_group:R.menu.chat_single, menu);
    	CommonMenu.onCreateOptionsMenu(menu, this);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.chatMenuSendFile);
		// The null check covers a menu resource that has no send-file item.
		if(mi != null) mi.setVisible(AppSettings.isSendFileFromChat());
		return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	// The base class gets the first chance at the item. After that, handled turns false when
    	// offline or when the id matches no case below.
    	boolean handled = true;
    	if (!super.onOptionsItemSelected(item)) {
			if(!Core.isConnectedToServer()) {
				Core.broadcastError(R.string.serverOpFailed, "No connection to server");
				handled = false;
			} else

	    	switch (item.getItemId()) {

    		case R.id.chatMenuSendFile:
    			startActivityForResult(new Intent(this, FileCategoriesActivity.class), REQUEST_SHARE_FILE);
    			break;
    			
    		case R.id.chatMenuClose:
    			closeChat();
    			break;
    			
    		case R.id.chatMenuCall:
    			// Calls are placed only for one-to-one chats; in a group the item is consumed with
    			// no action.
    			if(!theChat.isMultiuser()) CallLegActivity.startNewCall(this, theChat.getPeer(), true);
    			break;
    			
    		default: handled = false;
	    	}
    	}
    	return handled;
    }

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		CGPMessage msg = (CGPMessage)theAdapter.getItem(position);
		if(msg!=null && (msg.getMessage().startsWith("http://"))) 
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getMessage())));
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results return here, so the data intent is read only for RESULT_OK.
		if(resultCode!=Activity.RESULT_OK) return;
		if(requestCode == REQUEST_CONTACT_SELECTION) {
			peerToAdd = data.getStringExtra(Core.Extra.email);
			// Group chats invite the contact at once. One-to-one chats keep it in peerToAdd and
			// request a unique room name, and the rest happens in onProntoBroadcast.
			if(theChat.isMultiuser()) {
				theChat.inviteToGroupChat(peerToAdd);
				peerToAdd = null;
			}else IM.requestUniqueRoomName();
		}else if(requestCode == REQUEST_SHARE_FILE) {
			sendSelectedFile(data.getStringExtra(Core.Extra.URL));
		}
	}
		
	protected void onProntoBroadcast(Context context, Intent intent) {
		String theAction = intent.getAction();
		String chatId = intent.getStringExtra(Core.Extra.chatID);
		if(theAction.equals(Core.Broadcast.readIM)) {
			// The adapter is reloaded only when the broadcast names this chat.
			if(theChat.getPeer().equals(chatId)) theAdapter.setDataSource(theChat);
		} else if(theAction.equals(Core.Broadcast.chatUpdated)) {
			if(theChat.getPeer().equals(chatId)) {
				Chat updatedChat = Chat.findChat(theChat.getPeer());
				// If the chat is gone or has changed between single and group, the screen closes,
				// since its buttons and menu were set up for the old type.
				if(updatedChat==null || theChat.isMultiuser()!=updatedChat.isMultiuser()) {
					finish();
				}else {
					theChat = updatedChat;
					setUIName();
				}
			}
		} else if(theAction.equals(Core.Broadcast.uniqueNameCreated)) {

			// The new group is named by the broadcast's email extra. Both the current peer and
			// peerToAdd are invited before the new chat is opened.
			Chat chat = Chat.findOrCreateMiltiuser(intent.getStringExtra(Core.Extra.email), "unique created");
			chat.inviteToGroupChat(theChat.getPeer());
			chat.inviteToGroupChat(peerToAdd);
			startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, chat.getPeer()));
			peerToAdd = null;
		} else if(theAction.equals(Core.Broadcast.presenceChanged)) {
			String email = intent.getStringExtra(Core.Extra.email);
			if(theChat.getPeer().equals(email)) {
			}
		} else if(theAction.equals(Core.Broadcast.contactUpdated)) {
		}
	}

	/**
	 * Marks the messages read, records this peer as the open chat with IM, and clears IM
	 * notifications.
	 */
	private void registerChatScreenForNotifications() {
		if(theChat!=null) {
			theChat.markAsRead();
			IM.registerOpenChat(theChat.getPeer());
			IM.clearNotifications();
		}		
	}

	private void unregisterChatScreenForNotifications() {
		// Passing null clears the open-chat registration made on resume.
		IM.registerOpenChat(null);
	}

	private void closeChat() {
		if(theChat != null) theChat.close();
		finish();
	}

	private void sendCurrentlyTypedMessage() {
		String text = mMessageEdit.getText().toString();
		if(!TextUtils.isEmpty(text)) {
			// The box is cleared before sending, and empty text is never sent.
			mMessageEdit.setText("");
			theChat.send(text);
		}
	}

	private void sendSelectedFile(String fileUrl) {
		// A shared file is sent as its URL text in the chat.
		theChat.send(fileUrl);
	}

	private void setUIName() {
		((TextView)findViewById(R.id.chatName)).setText(theChat.getUIName(this));
	}

}

/*
 * Settings screen for a group chat: it shows the room id and display name, lists the members, and
 * lets the user rename the room, invite contacts and change member roles. onCreate finishes unless
 * the intent's id names a multiuser chat. The member list is rebuilt through
 * MembersAdapter.updateAll on every resume and on each chatUpdated broadcast for this chat.
 * Long-pressing a member opens a menu whose choices become sendMUCAdmin calls carrying that
 * member's client id.
 */
package com.dalnono.prontoapp.android.view.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.model.CGPGroupChatMember;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.view.BaseActivity;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.contacts.ContactsActivity;

import java.util.List;

public class ChatSettingsActivity extends BaseCallAwareActivity implements ListView.OnItemClickListener {

	LayoutInflater inflater;
	Chat theChat;
	MembersAdapter theAdapter;

	/**
	 * Request code that marks a contact-picker result in onActivityResult.
	 */
	static final int CONTACT_SELECTION_REQUEST = 107;
	static final int FILE_SELECTION_REQUEST = 108;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_settings);
		setOnClickListeners(new int[] {R.id.room_name, R.id.chatAddMemberButton});
		
		inflater = getLayoutInflater(); 
		
		theChat = Chat.findChat(
			getIntent().getStringExtra(Core.Extra.chatID));

		// Missing chats and one-to-one chats close the screen, since the member list and roles
		// exist only for groups.
		if(theChat==null || !theChat.isMultiuser()) {
			finish();
			return;
		}
				
		((TextView)findViewById(R.id.chatName)).setText(theChat.getPeer());
		displayName();
		
		ListView mList = (ListView) findViewById(R.id.chat_participants); 
		mList.setOnItemClickListener(this);
		// Lets a long press on a member row open the chat_member context menu.
		registerForContextMenu(mList);

		theAdapter = new MembersAdapter(this);
		mList.setAdapter(theAdapter);		

		subscribeToProntoEvent(Core.Broadcast.chatUpdated);
	}

	public void onProntoServiceConnected() {
    }
    
    protected void onResume() {
    	super.onResume();    	
		// Members are reloaded each time the screen comes back to the front, including after the
		// contact picker returns.
		updateUI();
    }
    
	public void onProntoBroadcast(Context context, Intent intent) {
		String theAction = intent.getAction();
		String chatId = intent.getStringExtra(Core.Extra.chatID);
		if(theAction.equals(Core.Broadcast.chatUpdated)) {
			if(theChat.getPeer().equals(chatId)) {
				Chat updatedChat = Chat.findChat(theChat.getPeer());
				// The screen closes when the chat disappears or stops being a group. Otherwise it
				// adopts the fresh Chat object and redraws.
				if(updatedChat==null || theChat.isMultiuser()!=updatedChat.isMultiuser()) {
					finish();
				}else {
					theChat = updatedChat;
					updateUI();
				}
			}
		}
	}
	
	
    public void onClick(View v) {
    	switch(v.getId()) {    		    		
    	case R.id.chatAddMemberButton:
    		startActivityForResult(new Intent(this, ContactsActivity.class).putExtra(Core.Extra.mode, "email"), CONTACT_SELECTION_REQUEST);
    		break;
    	case R.id.room_name:
    		editChatName();
    		break;
    	}
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode!=Activity.RESULT_OK) return;
		if (requestCode == CONTACT_SELECTION_REQUEST) {
			String selectedPeer = intent.getStringExtra(Core.Extra.email);
			// A picker result without an address is ignored.
			if(selectedPeer!=null) theChat.inviteToGroupChat(selectedPeer);
		}else if(requestCode == FILE_SELECTION_REQUEST) {
			// The file is sent as its URL text, and the settings screen then closes.
			theChat.send(intent.getStringExtra(Core.Extra.URL));
			finish();
		}
	}
    

    private void editChatName() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.chat_name_dialog);
        dialog.setTitle(R.string.chatNameTitle);
        dialog.setCancelable(true);
               
        final EditText roomName = (EditText) dialog.findViewById(R.id.chatName);
        roomName.setText(theChat.getName());

        dialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Empty text leaves the name unchanged, and the dialog closes either way. Because
            	// the dialog is cancelable, back also dismisses it without saving.
            	if(!TextUtils.isEmpty(roomName.getText())) theChat.submitNewChatName(roomName.getText().toString());
            	dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    private void displayName() {
    	String chatName = theChat.getUIName(this);
    	// An empty UI name keeps whatever text room_name already shows.
    	if(!TextUtils.isEmpty(chatName)) ((TextView) findViewById(R.id.room_name)).setText(chatName);
	}

    private void updateUI() {
    	theAdapter.updateAll(theChat.listGroupChatMembers());
    	displayName();
    }
    
    public void onItemClick(AdapterView<?> adapterView, View theView, int position, long id) {
    }
    
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	    getMenuInflater().inflate(R.menu.chat_member, menu);
	    // The header shows the client id of the long-pressed row.
	    menu.setHeaderTitle(theAdapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position).getClientId());
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		// The target is identified by the client id of the pressed row. Each menu item maps to a
		// role string, and only ban also passes a second value, "outcast". For example, mute sends
		// "visitor" and kick sends "none".
		String nickName = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position).getClientId();
	    switch (item.getItemId()) {
	    case R.id.menu_chat_member_moderator:
	    	theChat.sendMUCAdmin("moderator", null, nickName, null);
	    	break;
	    case R.id.menu_chat_member_regular:
	    	theChat.sendMUCAdmin("participant", null, nickName, null);
	    	break;
	    case R.id.menu_chat_member_mute:
	    	theChat.sendMUCAdmin("visitor", null, nickName, null);
	    	break;
	    case R.id.chatMenuMemberKick:
	    	theChat.sendMUCAdmin("none", null, nickName, null);
	    	break;
	    case R.id.menu_chat_member_ban:
	    	theChat.sendMUCAdmin("none", "outcast", nickName, null);
	    	break;
	    // Items not listed here go to the base class and may be reported as not handled.
	    default: return super.onContextItemSelected(item);
	    }
	    return true;
	}


	/**
	 * Array adapter of group members. Each row is built from chat_member_item and shows the
	 * nickname, the role, the member id when it differs, and a photo.
	 */
	public static class MembersAdapter extends ArrayAdapter<CGPGroupChatMember> {

		private LayoutInflater mInflater = null;
		private BaseActivity theActivity;
		
		public MembersAdapter(BaseActivity context) {
			super(context, R.layout.chat_member_item);
			theActivity = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void updateAll(List<CGPGroupChatMember> theList) {
			// Change notifications are switched off while clearing and adding, so the list redraws
			// once instead of on every add. ArrayAdapter's notifyDataSetChanged switches
			// notifications back on.
			setNotifyOnChange(false);
			clear();
			for(CGPGroupChatMember member : theList) add(member);
			theActivity.listViewChanged();
			notifyDataSetChanged();		
        }
			
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View theView = null;
			// A recycled row is reused instead of inflating a new one.
			if (convertView!=null) theView = convertView;
			else theView = mInflater.inflate(R.layout.chat_member_item, null);                       
        	if(position<getCount()) {
        		CGPGroupChatMember theMember = getItem(position);
        		String thePeer = theMember.getId();
        		// the member id is only shown when it differs from the nickname
        		if(thePeer!=null && thePeer.equalsIgnoreCase(theMember.getClientId())) thePeer = null;

        		((TextView)theView.findViewById(R.id.member_nickname)).setText(theMember.getClientId());
        		((TextView)theView.findViewById(R.id.member_role)).setText(theMember.getRole());
        		((TextView)theView.findViewById(R.id.member_email)).setText(thePeer==null?"":thePeer);
        		
        		// The photo source is null when no distinct id is shown, and the user's own
        		// profile when the id matches their email ignoring case. Otherwise it is the
        		// contact found for that id; for example, nickname "bob" with id "bob@x" looks up
        		// "bob@x".
        		CGPContact.loadPhoto(thePeer==null?null:thePeer.equalsIgnoreCase(Core.getMyEMail())?Core.getMyProfile():CGPContact.findContact(thePeer),
        				(ImageView) theView.findViewById(R.id.member_image));
        	}
        	return theView;
		}
	}
}

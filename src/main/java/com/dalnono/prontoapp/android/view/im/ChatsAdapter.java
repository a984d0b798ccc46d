package com.dalnono.prontoapp.android.view.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.BaseActivity;

public class ChatsAdapter extends ArrayAdapter<Chat>
{
	private LayoutInflater mInflater = null;
	private BaseActivity theActivity;

	public ChatsAdapter(BaseActivity context) {
		super(context, R.layout.chats_item);
		theActivity = context;
    	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void updateAll() {
		// Turning off per-change notification lets clear() and the adds run without redrawing each
		// time. The single notifyDataSetChanged() below redraws once and turns automatic
		// notification back on.
		setNotifyOnChange(false);
		clear();
		for(Chat x : Chat.listAllChats()) {
			add(x);
		}
		theActivity.listViewChanged();
		notifyDataSetChanged();
	}
	public void updateChat(String chatId) {
		/* Refresh the list entry of a chat in place, or append it if it is new */
		if(chatId != null) {
			Chat newChat = Chat.findChat(chatId);
			int index = getCount();
			// Searches from the end for a peer matching case-insensitively. The index ends at -1
			// when no entry matches.
			while(--index >= 0 && !getItem(index).getPeer().equalsIgnoreCase(chatId))
				;
			if(index >= 0) {
				// a chat with the same ID already exists in the adapter's list
				setNotifyOnChange(false);
				// Removing and re-inserting at the same index keeps the chat's position. For
				// example, an entry at index 2 is replaced at index 2.
				remove(getItem(index));
				if(newChat != null)
					insert(newChat, index); // update info in the Adapter
				else {
					// chat was closed or something
					if(getCount() == 0)
						theActivity.listViewChanged(); // list is now empty (still need to know for ListView visibility)
				}
			    notifyDataSetChanged();
			}
			else if(newChat != null){
				add(newChat);
				// A count of exactly 1 after add() means the list has just gone from empty to
				// non-empty.
				if(getCount() == 1) {
					theActivity.listViewChanged(); // list has become non-empty
				}
			}
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View theView;

		if(convertView != null) {
			theView = convertView;
		}
		else {
	        theView = mInflater.inflate(R.layout.chats_item, null);
		}

		if(position < getCount()) {
			Chat theChat = getItem(position);
			((TextView) theView.findViewById(R.id.chatName)).setText(theChat.getUIName(theActivity));
			if(theChat.isMultiuser())
				CGPContact.loadGroupPhoto((ImageView) theView.findViewById(R.id.chatAvatar));
			else {
				CGPContact theContact = theChat.getContact();
				DebugLog.info("ChatList["+position+"] Contact("+ (theContact == null? "null" : theContact.getPk())+")");
				// no contact: the stub, not the recycled row's photo
				CGPContact.loadPhoto(theContact, (ImageView) theView.findViewById(R.id.chatAvatar));
			}

			int unseenCount = theChat.getUnreadCount();
			TextView supplInfoView = (TextView) theView.findViewById(R.id.chatPresence);
			TextView unseenView = (TextView) theView.findViewById(R.id.chatNUnseen);
			if(unseenCount > 0) {
				unseenView.setVisibility(View.VISIBLE);
				unseenView.setText(""+unseenCount);
				supplInfoView.setTextColor(theActivity.getResources().getColor(R.color.chatLastMessage));
				supplInfoView.setText(theChat.getLastKnownMessage());
			}
			else {
				unseenView.setVisibility(View.GONE);
				if(theChat.isMultiuser()) {
					long nParties = theChat.countGroupChatMembers();
					supplInfoView.setTextColor(theActivity.getResources().getColor(R.color.chatLastMessage));
					// The participant count is shown only above one. A count of 1 gives an empty
					// string, and 3 gives "3 " followed by the label.
					supplInfoView.setText(""+(nParties > 1? (nParties+" "+theActivity.getString(R.string.chatNParticipants)) : ""));
				}
				else
					Presence.putIntoTextView(theActivity, supplInfoView, Presence.getCached(theChat.getPeer()), false);
			}
		}

		return theView;
	}
	/**
	 * This closes every chat returned by Chat.listAllChats(), not only the entries currently in
	 * this adapter.
	 */
	public void closeAll() {
		for(Chat chat : Chat.listAllChats()) {
			chat.close();
		}
	}
}

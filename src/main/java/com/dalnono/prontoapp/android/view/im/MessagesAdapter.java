/*
 * Turns one chat's messages into ListView rows. setDataSource stores the chat and copies its
 * messages into a private list, and getView needs that chat, since it reads its peer. Each row is
 * newly inflated as an incoming or outgoing layout and filled with the time, an author resolved to
 * a contact where possible, and either the text or a file link.
 */
package com.dalnono.prontoapp.android.view.im;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.model.CGPMessage;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessagesAdapter extends BaseAdapter
{
	/**
	 * Shared by all instances; gives strings such as "14:05, 3-March".
	 */
	private static SimpleDateFormat fmt = new SimpleDateFormat("HH:mm, d-MMMM");

	private LayoutInflater mInflater = null;
	private ArrayList<CGPMessage> mMessages = new ArrayList<CGPMessage>();
	private Chat theChat;

	private static class ViewHolder {
		public View listItem;
		public ImageView image;
		public TextView text;
		public TextView time;
		public TextView author;
	}
	public MessagesAdapter(Activity context) {

    	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return mMessages.size();
	}
	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}
	@Override
	public long getItemId(int position) {
		return mMessages.get(position).getPk();
	}
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// Out-of-range positions return a null view instead of throwing.
		if(i < mMessages.size()) {
			CGPMessage message = mMessages.get(i);
			holder = new ViewHolder();

	        // A message addressed to the user's own e-mail (case-insensitive) uses the incoming
	        // layout, all others outgoing; the passed-in view is never reused.
	        View vi = mInflater.inflate(
	        	message.getRecipient().equalsIgnoreCase(Core.getMyEMail())?
	        		R.layout.chat_item_incoming :
	        		R.layout.chat_item_outgoing,
	        	null);

	        holder.listItem = vi;
	        holder.image = (ImageView) vi.findViewById(R.id.chat_item_image);
	        holder.text = (TextView) vi.findViewById(R.id.chat_item_text);
	        holder.time = (TextView) vi.findViewById(R.id.chat_item_time);
	        holder.author = (TextView) vi.findViewById(R.id.chat_item_author);

	        holder.time.setText(fmt.format(new Date(message.getCreated())));

	        // Now fetch author information
	        CGPContact peerContact = null;
	        // Lookup order is own profile, then the contact of a one-to-one peer, then a search by
	        // sender address.
	        if(message.getSender().equalsIgnoreCase(Core.getMyEMail())) {
	        	peerContact = Core.getMyProfile();
	        }
	        else if(message.getSender().equalsIgnoreCase(theChat.getPeer())) {
	        	if(!theChat.isMultiuser())
	        		peerContact = theChat.getContact();
	        	// otherwise contact is left null for group chat
	        }
	        else {
	        	peerContact = CGPContact.findContact(message.getSender());
	        }

	        String senderUIName = null;
	        if(peerContact != null) {
	        	peerContact.loadPhoto(holder.image);
	        	senderUIName = peerContact.getRealName();
	        }
	        // An empty or missing real name falls back to the raw sender address.
	        if(TextUtils.isEmpty(senderUIName)) {
	        	senderUIName = message.getSender();
	        }
	        holder.author.setText(senderUIName);

	        if((message.getMessage() != null) && message.getMessage().startsWith("http://")) {
	        	holder.text.setText(Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(message.getMessage()) + "\">"+ TextUtils.htmlEncode(Uri.decode(message.getMessage().substring(message.getMessage().lastIndexOf("/") + 1)))+ "</a>"));
	        	holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edisc_filetype_file, 0, 0, 0);
	        } else {
	        	holder.text.setText(message.getMessage());
	        	holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	        }
		}
        return holder != null ? holder.listItem : null;
	}
	public void setDataSource(Chat chat) {
		theChat = chat;
		update();
	}
	private void update() {
		// Replaces the list with a fresh copy, so later chat changes appear only after another
		// update.
		mMessages.clear();
		mMessages.addAll(theChat.listMessages());
		notifyDataSetChanged();
	}
}

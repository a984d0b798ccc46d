/*
 * Shows an invitation to a group chat and lets the user accept it, accept and open it, or decline
 * it. The intent supplies the chat id, a mode string that is passed on as the reason, and the
 * inviter's address. The address is replaced by the contact's real name when a contact is found
 * and that name is not empty.
 */
package com.dalnono.prontoapp.android.view.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.Chat;
import com.dalnono.prontoapp.android.svc.Core;

public class ChatAccept extends Activity implements View.OnClickListener {
	private String peer;
	private String reason;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chat id must be present, because it is used below with startsWith and no null check.
		peer = getIntent().getStringExtra(Core.Extra.chatID);
		reason = getIntent().getStringExtra(Core.Extra.mode);
		String inviter = getIntent().getStringExtra(Core.Extra.email);
		CGPContact theContact = CGPContact.findContact(inviter);
		if (theContact != null) {
			String realName = theContact.getRealName();
			if (!TextUtils.isEmpty(realName)) {
				inviter = realName;
			}
		}
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.chat_accept);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.call_chat);	
	    // Ids starting with "uniqtask-" are shown with the localized group chat label. For example
	    // "uniqtask-7" shows that label, while any other id is shown as it is.
	    String roomLabel = peer.startsWith("uniqtask-")?getString(R.string.groupChat):peer;
	    ((TextView)findViewById(R.id.chat_accept_text)).setText(inviter + " " + getString(R.string.groupChatInvite) + " " + roomLabel);
	      findViewById(R.id.chat_accept).setOnClickListener(this);
	      findViewById(R.id.chat_accept_and_open).setOnClickListener(this);
	      findViewById(R.id.chat_decline).setOnClickListener(this);
	}

	/**
	 * Both accept buttons join through findOrCreateMiltiuser with the stored reason, and only
	 * accept-and-open then opens ChatActivity on the same id. Decline calls declineMultiuser
	 * instead.
	 */
	public void onClick(View view) {
	    switch (view.getId()) {
	    case R.id.chat_accept:
	    	Chat.findOrCreateMiltiuser(peer, reason);
	    break;
	    case R.id.chat_accept_and_open:
	    	Chat.findOrCreateMiltiuser(peer, reason);
	    	startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, peer));
		break;
	    case R.id.chat_decline:
	    	Chat.declineMultiuser(peer);
	    }
	    // This runs for every click, so the screen closes whichever button was pressed.
	    finish();
	}

}

/*
 * ORM entity mapped to table CGP_MESSAGES that stores one chat message. Each row holds the chat,
 * sender, recipient, text, a creation and a processing time, and read and pending flags. Every
 * column except the message text is indexed, and pk is the @Id key in column ID. The four-argument
 * constructor stamps both times with the current time and leaves the message unread and not
 * pending.
 */
package com.dalnono.prontoapp.android.model;

import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.Id;
import com.quaranex.orm.annotations.Index;

import java.io.Serializable;

@Entity (table = "CGP_MESSAGES")
public class CGPMessage  implements Serializable{

	@Column(name = "ID")
	@Id
	private long pk;

	@Column(name = "CGP_CHAT")
	@Index(name = "IDX_MESSAGES_CHAT")
	private String chat;

	@Column(name = "CGP_SENDER")
	@Index(name = "IDX_MESSAGES_SENDER")
	private String sender;

	@Column(name = "CGP_RECIPIENT")
	@Index(name = "IDX_MESSAGES_RCPT")
	private String recipient;

	@Column(name = "CGP_CHAT_MESSAGE")
	private String message;

	// Stored as a long; the four-argument constructor fills it with System.currentTimeMillis(),
	// milliseconds since the epoch.
	@Column(name = "CGP_PROCESS_DATE")
	@Index(name = "IDX_MESSAGES_PD")
	private long processed;

	@Column(name = "CGP_CREATION_DATE")
	@Index(name = "IDX_MESSAGES_CRD")
	private long created;

	@Column(name = "CGP_CHAT_READ")
	@Index(name = "IDX_MESSAGES_RD")
	private boolean read;


	@Column(name = "CGP_PENDING")
	@Index(name = "IDX_MESSAGES_PENDING")
	private boolean pending;

	public long getPk() {
		return pk;
	}

	public void setPk(long aPk) {
		this.pk = aPk;
	}

	public String getChat() {
		return chat;
	}

	public void setChat(String aChat) {
		this.chat = aChat;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String aSender) {
		this.sender = aSender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String aRecipient) {
		this.recipient = aRecipient;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean aPending) {
		this.pending = aPending;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long aCreated) {
		this.created = aCreated;
	}

	public long getProcessed() {
		return processed;
	}

	public void setProcessed(long aProcessed) {
		this.processed = aProcessed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String aMessage) {
		this.message = aMessage;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean aRead) {
		this.read = aRead;
	}

	// Leaves strings null, times 0 and both flags false.
	public CGPMessage(){

	}

	public CGPMessage(String aChat, String aSender, String aRecipient, String aMessageText) {
		this.chat = aChat;
		this.sender = aSender;
		this.recipient = aRecipient;
		this.message = aMessageText;
		// Both times come from one clock read, so a new message has created equal to processed; pk
		// stays 0 and read stays false.
		this.created = this.processed = System.currentTimeMillis();
		this.pending = false;
	}	
}

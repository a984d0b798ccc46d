/*
 * ORM entity mapped to table CGP_MUC_MEMBERS, one row per group chat member with chat, id, client
 * id and role, each in its own indexed column. pk is the @Id key stored in column ID.
 */
package com.dalnono.prontoapp.android.model;

import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.Id;
import com.quaranex.orm.annotations.Index;

import java.io.Serializable;

@Entity (table = "CGP_MUC_MEMBERS")
public class CGPGroupChatMember implements Serializable {

	// pk is the row key, column ID; the separate field id maps to column CGP_ID and is an ordinary
	// indexed value.
	@Column(name = "ID")
	@Id
	private long pk;

	@Column(name = "CGP_CHAT")
	@Index(name = "IDX_MUC_CHAT")
	private String chat;

	@Column(name = "CGP_ID")
	@Index(name = "IDX_MUC_ID")
	private String id;

	@Column(name = "CGP_CLIENT_ID")
	@Index(name = "IDX_MUC_CID")
	private String clientId;

	@Column(name = "CGP_ROLE")
	@Index(name = "IDX_MUC_ROLE")
	private String role; 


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

	public String getId() {
		return id;
	}

	public void setId(String aId) {
		this.id = aId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String aClientId) {
		this.clientId = aClientId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String aRole) {
		this.role = aRole;
	}
}

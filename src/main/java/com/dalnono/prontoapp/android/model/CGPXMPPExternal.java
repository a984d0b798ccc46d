/*
 * ORM entity mapped to table CGP_SERVERS that holds one address string under a long key. Equality
 * and hashing use only the address, ignoring case.
 */
package com.dalnono.prontoapp.android.model;

import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.Id;

import java.util.Locale;

@Entity (table = "CGP_SERVERS")
public class CGPXMPPExternal {
	
	@Column (name = "_ID")
	@Id
	private long pk;
	
	@Column (name = "CGP_ADDRESS")
	private String address = "";

	public long getPk() {
		return pk;
	}

	public void setPk( long aPk ) {
		this.pk = aPk;
	}

	public CGPXMPPExternal(){
	};
	
	// pk starts at -1 here, while the no-arg constructor leaves it 0.
	public CGPXMPPExternal(String aAddress){
		pk      =  -1;
		address = aAddress;
	};
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String aAddress) {
		this.address  = aAddress;
	}
	
	public boolean equals(Object aObj) {
		// Requires the exact same class; pk is ignored.
		return this == aObj || aObj != null && this.getClass() == aObj.getClass() && ((CGPXMPPExternal)aObj).address.equalsIgnoreCase(address);
	}
	
	// equals ignores case, so the hash must too
	public int hashCode(){
		return address.toLowerCase(Locale.ROOT).hashCode();
	}

}

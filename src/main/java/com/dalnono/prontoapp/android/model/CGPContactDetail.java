/*
 * Holds one contact detail as name, modifier and value strings. Two details are equal when all
 * three match, and hashCode combines the same three fields, so it agrees with equals.
 */
package com.dalnono.prontoapp.android.model;

import java.io.Serializable;

public class CGPContactDetail implements Serializable{
	/**
	 * equals and hashCode call methods on each field, so they rely on the fields being non-null;
	 * all three start as empty strings.
	 */
	private String   value    = "";
	private String   modifier = "";
	private String   name     = "";

	public String getName() {
		return name;
	}
	public void setName(String aName) {
		this.name = aName;
	}
	public String getModifier(){
		return modifier;
	}
	public void setModifier(String aModifier) {
		this.modifier  = aModifier;
	}
	public String getValue(){
		return value;
	}
	public void setValue(String aValue) {
		this.value  = aValue;
	}
	
	
	@Override
	public boolean equals(Object o){
		
		if (this == o)
			return true;

		if ((o == null) || (getClass() != o.getClass()))
			return false; 

		CGPContactDetail iCmp = (CGPContactDetail) o;
		return (modifier.equals(iCmp.modifier) && name.equals(iCmp.name) && value.equals(iCmp.value));
	}
	
	@Override	
	public int hashCode() {
        int result  = name.hashCode();
        result = 31 * result + modifier.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }
	
}

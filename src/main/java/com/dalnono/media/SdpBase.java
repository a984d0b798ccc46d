/*
 * Keeps attributes as an ordered list. putAttr appends without replacing, so getAttr returns the
 * first value for a name, while getAttrs(name) returns every value in insertion order.
 */
package com.dalnono.media;

import java.util.ArrayList;
import java.util.List;

public class SdpBase {

	protected final List<SdpAttribute> attrs = new ArrayList<SdpAttribute>();
	
	protected SdpBase() {
	}
	
	public void putAttr(SdpAttribute attr) {
		attrs.add(attr);
	}

	public String getAttr(String name) {
		String result = null;
		for(SdpAttribute a : attrs)
			if (a.getName().equals(name)) {
				result = a.getValue();
				break;
			}
		return result;
	}

	public List<String> getAttrs(String name) {
		List <String> result = new ArrayList<String>();
		for(SdpAttribute a : attrs)
			if (a.getName().equals(name))
				result.add(a.getValue());
		return result;
	}

	/**
	 * Live list; Sdp.parseSdp adds to it directly.
	 */
	public List<SdpAttribute> getAttrs() {
		return attrs;
	}
}

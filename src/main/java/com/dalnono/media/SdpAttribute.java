/*
 * Holds one SDP attribute as a name with an optional value, and converts it between ICE candidate
 * objects, the SDP text line "a=name:value" and an XML "attr" element. createCandidate formats a
 * local candidate into the RFC 5245 candidate value. parseCandidate reads such a value back into a
 * remote candidate and registers it on the stream's matching component. A null value stands for an
 * attribute with no value in both output forms. XML parsing turns empty text back into null, so
 * the round trip keeps that.
 */
package com.dalnono.media;

import java.io.IOException;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class SdpAttribute {

	static final String
		IcePwd = "ice-pwd",
		IceUfrag = "ice-ufrag",
		Candidate = "candidate";

	private final String name;
	private final String value;

	public SdpAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public static SdpAttribute createIcePwd(String pwd) {
		return new SdpAttribute(IcePwd, pwd);
	}

	public static SdpAttribute createIceUfrag(String ufrag) {
		return new SdpAttribute(IceUfrag, ufrag);
	}

	// RFC 5245: <foundation> <component> <transport> <priority> <ip> <port> typ <type> [raddr <ip> rport <port>]
	public static SdpAttribute createCandidate(LocalCandidate candidate) {
		TransportAddress addr = candidate.getTransportAddress();
		StringBuffer sb = new StringBuffer(String.format("%s %d %s %d %s %d typ %s",
				candidate.getFoundation(), candidate.getParentComponent().getComponentID(),
				candidate.getTransport(), candidate.getPriority(),
				addr.getHostAddress(), addr.getPort(), candidate.getType()));
		TransportAddress related = candidate.getRelatedAddress();
		// The raddr/rport suffix is written only when the candidate has a related address;
		// otherwise the value ends right after the type.
		if (related != null)
			sb.append(String.format(" raddr %s rport %d", related.getHostAddress(), related.getPort()));
		return new SdpAttribute(Candidate, sb.toString());
	}

	// adds the remote candidate to its component of the stream
	public static RemoteCandidate parseCandidate(String value, IceMediaStream stream) {
		RemoteCandidate result = null;
		// Tokens are read by fixed position: 0 foundation, 1 component, 2 transport, 3 priority, 4
		// address, 5 port, 7 type; any raddr/rport tokens after index 7 are ignored.
		String[] tokens = value.trim().split(" +");
		if (tokens.length >= 8 && tokens[6].equals("typ")) try {
			Component component = stream.getComponent(Integer.parseInt(tokens[1]));
			if (component != null) {
				TransportAddress addr = new TransportAddress(tokens[4], Integer.parseInt(tokens[5]),
						Transport.parse(tokens[2].toLowerCase()));
				result = new RemoteCandidate(addr, component, CandidateType.parse(tokens[7].toLowerCase()),
						tokens[0], Long.parseLong(tokens[3]), null);
				component.addRemoteCandidate(result);
			}
		} catch (IllegalArgumentException e) {
			result = null;
		}
		return result;
	}

	// XML

	public void serialize(XmlSerializer xml) throws IOException {
		xml.startTag("", "attr");
		xml.attribute("", "name", name);
		if (value != null)
			xml.text(value);
		xml.endTag("", "attr");
	}

	public void serialize(StringBuffer sdp) {
		if (value == null)
			sdp.append(String.format("a=%s\n", name));
		else
			sdp.append(String.format("a=%s:%s\n", name, value));
	}

	public static SdpAttribute parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String name = xpp.getAttributeValue(null, "name");
		if (name == null)
			throw new IOException("Unexpected format");
		String value = xpp.nextText();
		return new SdpAttribute(name, value.length() == 0 ? null : value);
	}
}

/*
 * Holds one session description: its address, origin, session id and version, optional subject,
 * the session attributes from SdpBase, and a list of SdpMedia kept unique by type. It converts
 * this to and from two forms. The XML form is an sdp element whose attributes carry the session
 * fields and whose children come from SdpAttribute and SdpMedia. The text form is SDP lines read
 * by parseSdp and written by toSdpString, and it neither reads nor writes origUser or subject.
 */
package com.dalnono.media;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class Sdp extends SdpBase {

	private static final String
		DefaultSessionId = "0",
		DefaultSessionVersion = "2";
	
	private String
		ip = null,
		origIP = null,
		origUser = null,
		sessionID = null,
		sessionVersion = null,
		subject = null;
	private final List<SdpMedia> medias = new ArrayList<SdpMedia>();

	/**
	 * Leaves every field null, so the parsers fill in only what their input provides.
	 */
	private Sdp() {
		super();
	}
	
	public Sdp(String ip) {
		this(ip, ip);
	}

	public Sdp(String ip, String origIP) {
		this();
		this.ip = ip;
		this.origIP = origIP;
		this.sessionID = DefaultSessionId;
		this.sessionVersion = DefaultSessionVersion;
	}

	public String getIp() {
		return ip;
	}

	public String getOrigIp() {
		return origIP;
	}

	public String getOrigUser() {
		return origUser;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getSessionVersion() {
		return sessionVersion;
	}

	public String getSubject() {
		return subject;
	}

	public SdpMedia getMedia(String type) {
		SdpMedia result = null;
		for(SdpMedia m : medias)
			if (m.getType().equals(type)) {
				result = m;
				break;
			}
		return result;
	}

	/**
	 * Removes any media of the same type and then appends, so a replaced type moves to the end of
	 * the list and of the serialized output.
	 */
	public void putMedia(SdpMedia m) {
		SdpMedia old = getMedia(m.getType());
		if (old != null) 
			medias.remove(old);
		medias.add(m);
	}
	
	public boolean hasMedia() {
		return !medias.isEmpty();
	}
	
	public boolean hasMedia(String type) {
		return getMedia(type) != null;
	}
	
	/**
	 * Returns the live list, so changes made by callers appear in later serialization.
	 */
	public List<SdpMedia> getMedias() {
		return medias;
	}

	// XML
	
	public String toXmlString() throws PluginException {
		String result = null;
		XmlSerializer xmlSerializer = android.util.Xml.newSerializer(); 
		StringWriter writer = new StringWriter(); 
		// An IOException from the serializer is swallowed and the method then returns null.
		try {
			xmlSerializer.setOutput(writer); 
			serialize(xmlSerializer);
			xmlSerializer.flush();
			result = writer.toString();
		} catch(IOException e) {			
		}
		return result;
	}

	public void serialize(XmlSerializer xml) throws IOException, PluginException {
		xml.startTag("", "sdp");
		// Addresses are written inside square brackets, and origIP falls back to ip when it is
		// null; parse strips the brackets again.
		String sip = String.format("[%s]", ip);
		String origip = String.format("[%s]", origIP == null
				? ip
						: origIP);
		xml.attribute("", "ip", sip);
		xml.attribute("", "origIP", origip);
		if (origUser != null)
			xml.attribute("", "origUser", origUser);
		xml.attribute("", "sessionID", sessionID);
		xml.attribute("", "sessionVersion", sessionVersion);
		if (subject != null)
			xml.attribute("", "subject", subject);
		for(SdpAttribute att : attrs)
			att.serialize(xml);
		for(SdpMedia m : medias)
			m.serialize(xml);
		xml.endTag("", "sdp");
	}

	/**
	 * Writes the text form with "\n" line endings. The origin and connection lines both use ip,
	 * followed by fixed version, session name and timing lines. Session attributes and then media
	 * follow in list order.
	 */
	private void serialize(StringBuffer sdp) { 
		sdp.append("v=0\n");
		sdp.append(String.format("o=- %s %s IN IP4 %s\n", sessionID, sessionVersion, ip));
		sdp.append("s=-\n");
		sdp.append(String.format("c=IN IP4 %s\n", ip));
		sdp.append("t=0 0\n");
		for (SdpAttribute att : attrs)
			att.serialize(sdp);
		for (SdpMedia m : medias)
			m.serialize(sdp);
	}

	/**
	 * The first start tag must be sdp or IOException is thrown; parse then consumes events through
	 * the matching end tag. Returns null when the document holds no element.
	 */
	public static Sdp parseXml(String doc) throws XmlPullParserException, IOException, PluginException {
		Sdp result = null;

		XmlPullParser xpp = android.util.Xml.newPullParser();

		xpp.setInput(new StringReader(doc));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tag = xpp.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (!"sdp".equals(tag))
					throw new IOException("Unexpected format");
				result = parse(xpp);
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (!"sdp".equals(tag))
					throw new IOException("Unexpected format");
				break;
			}
			eventType = xpp.next();
		}
		return result;
	}

	public static Sdp parse(XmlPullParser xpp) throws XmlPullParserException, IOException, PluginException {
		Sdp result = new Sdp();
		// Only digits and dots inside brackets match, so an address in any other form leaves ip or
		// origIP null.
		Pattern pips = Pattern.compile("^\\[([\\.0-9]+)\\]$");
		String s = xpp.getAttributeValue(null, "ip");
		if (s != null) {
			Matcher m = pips.matcher(s);
			if (m.find()) 
				result.ip = m.group(1);
		}
		s = xpp.getAttributeValue(null, "origIP");
		if (s != null) { 
			Matcher m = pips.matcher(s);
			if (m.find()) 
				result.origIP = m.group(1);
		}
		result.origUser = xpp.getAttributeValue(null, "origUser");
		result.sessionID = xpp.getAttributeValue(null, "sessionID");
		result.sessionVersion = xpp.getAttributeValue(null, "sessionVersion");
		result.subject = xpp.getAttributeValue(null, "subject");

		// Child media and attr elements go to their own parsers, other tags are passed over, and
		// the loop stops at the closing sdp tag.
		int event;
		while((event = xpp.next()) != XmlPullParser.END_DOCUMENT) {
			String name=xpp.getName();
			if(event == XmlPullParser.START_TAG) { 
				if(name.equals("media")) 
					result.putMedia(SdpMedia.parse(xpp));
				if(name.equals("attr")) 
					result.putAttr(SdpAttribute.parse(xpp));
			}
			else if(event == XmlPullParser.END_TAG) {
				if (name.equals("sdp"))
					break;
			}
		}
		return result;
	}

	// SDP
	
	public static Sdp parseSdp(String sdp) throws PluginException {
		Sdp result = new Sdp();
		SdpMedia media = null;
		SdpCodec codec = null;
		// Splits on LF or CRLF and skips lines without "="; fields other than o, c, m and a are
		// ignored. media and codec track the latest m= and rtpmap lines, so later a= lines attach
		// to them.
		for (String line : sdp.split("\r?\n")) {
			final String sep = "=";
			int ii = line.indexOf(sep.charAt(0));
			if (ii == -1)
				continue;
			String field = line.substring(0, ii);
			String value = line.substring(ii + sep.length());
			String[] tokens = value.split(" ");
			// Example: "o=- 42 7 IN IP4 addr" splits into six tokens, giving sessionID 42,
			// sessionVersion 7 and the sixth token as ip.
			if (field.equals("o")) {
				if (tokens.length < 6)
					throw new PluginException("Bad SDP format");
				result.sessionID = tokens[1];
				result.sessionVersion = tokens[2];
				result.ip = tokens[5];
			} else if (field.equals("c")) {
				if (tokens.length < 3)
					throw new PluginException("Bad SDP format");
				// The connection line's address is stored as origIP, while ip comes from the
				// origin line.
				result.origIP = tokens[2];
			} else if (field.equals("m")) {
				if (tokens.length < 4)
					throw new PluginException("Bad SDP format");
				// The media takes ip as it stands at this line, so the origin line must come first
				// for media to carry the session address. E.g. "m=audio 50000 RTP/AVP 0" gives
				// type audio and port 50000.
				media = new SdpMedia(tokens[0], result.ip, Integer.parseInt(tokens[1]), null);
				codec = null;
				result.putMedia(media);
			} else if (field.equals("a")) {
				String s = "rtpmap:";
				if (tokens[0].startsWith(s)) {
					if (media == null)
						throw new PluginException("Bad SDP format");
					// "a=rtpmap:0 PCMU/8000" yields payload id 0 and name PCMU/8000; the SdpCodec
					// constructor rejects a name without a rate.
					codec = new SdpCodec(Integer.parseInt(tokens[0].substring(s.length())), tokens[1], null);
					media.getCodecs().add(codec);
				} else {
					s = "fmtp:";
					if (tokens[0].startsWith(s)) {
						if (codec == null)
							throw new PluginException("Bad SDP format");
						// The format goes to the most recent rtpmap codec, whatever payload id the
						// fmtp line names, and only its first space-separated token is kept.
						codec.setFormat(tokens[1]);
					} else {
						s = "rtcpping:";
						if (tokens[0].startsWith(s)) {
							if (media == null)
								throw new PluginException("Bad SDP format");
							media.setRtcpping(tokens[0].substring(s.length()));
						} else {
							if (tokens[0].equals(SdpMedia.Direction_Inactive)) {
								if (media == null)
									throw new PluginException("Bad SDP format");
								media.setDirection(SdpMedia.Direction_Inactive);
							} else if (tokens[0].equals(SdpMedia.Direction_RecvOnly)) {
								if (media == null)
									throw new PluginException("Bad SDP format");
								media.setDirection(SdpMedia.Direction_RecvOnly);
							} else if (tokens[0].equals(SdpMedia.Direction_SendOnly)) {
								if (media == null)
									throw new PluginException("Bad SDP format");
								media.setDirection(SdpMedia.Direction_SendOnly);
							} else if (tokens[0].equals(SdpMedia.Direction_SendRecv)) {
								if (media == null)
									throw new PluginException("Bad SDP format");
								media.setDirection(SdpMedia.Direction_SendRecv);
							} else {
								// Any other attribute splits at its first colon, e.g. "ptime:20"
								// gives name ptime and value 20, while a bare name gets a null
								// value. It belongs to the session before the first m= line and to
								// the current media after it.
								int idxs = value.indexOf(':');
								String attrName;
								String attrValue = null; 
								if (idxs == -1)
									attrName = value;
								else {
									attrName = value.substring(0, idxs);
									attrValue = value.substring(idxs + 1);
								}
								SdpAttribute att = new SdpAttribute(attrName, attrValue);
								if (media == null)
									result.getAttrs().add(att);
								else
									media.getAttrs().add(att);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	public String toSdpString()
	{
		StringBuffer sdp = new StringBuffer();
		serialize(sdp);
		return sdp.toString();
	}
}

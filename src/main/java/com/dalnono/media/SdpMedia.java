/*
 * Models one media section of a session description: media type, address and port, transport
 * protocol, direction, an rtcpping value and an ordered codec list. The public constructor builds
 * the codec list from GIPSWrapper.getCodecs(). Without a pattern it takes every codec, repairs the
 * ids, then sorts by the plugin's codec order. With a pattern it keeps only the pattern's codecs
 * that the wrapper also offers. parse builds the same object from an XML "media" element, and
 * serialize writes it back either as XML that parse can read or as SDP text lines. getCodecs
 * returns the live list, so changes made through it appear in both outputs.
 */
package com.dalnono.media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class SdpMedia extends SdpBase{
	public static final String Type_Audio = "audio";
	public static final String Type_Video = "video";
	
	public static final String Direction_SendRecv = "sendrecv";
	public static final String Direction_SendOnly = "sendonly";
	public static final String Direction_RecvOnly = "recvonly";
	public static final String Direction_Inactive = "inactive";
	
	public static final String Protocol_RTP_AVP = "RTP/AVP";
	
	private String type;
	private String direction;
	private String protocol;
	private String ip;
	private int port;
	
	private String rtcpping;
	
	/**
	 * The list object is never replaced; initCodecs clears and refills it in place.
	 */
	private final List<SdpCodec> codecs;
	
	/**
	 * Leaves every field null or 0 so that parse sets only what the XML supplies; direction and
	 * protocol stay null when their attributes are absent.
	 */
	private SdpMedia() {
		type = null;
		direction = null;
		setRtcpping(null);
		protocol = null;
		ip = null;
		port = 0;
		
		codecs = new ArrayList<SdpCodec>();
	}
	
	/**
	 * Defaults direction to sendrecv and protocol to RTP/AVP; a null pattern means take all codecs
	 * from the wrapper.
	 */
	public SdpMedia(String aType, String aIp, int aPort, SdpMedia aPattern) throws PluginException {
		this();
		type = aType;
		direction = Direction_SendRecv;
		protocol = Protocol_RTP_AVP;
		ip = aIp;
		port = aPort;
		initCodecs(aPattern == null? null : aPattern.getCodecs());
	}

	public String getType() {
		return type;
	}

	public String getDirection() {
		return direction;
	}

	public String getRtcpping() {
		return rtcpping;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public List<SdpCodec> getCodecs() {
		return codecs;
	}
	
	void setRtcpping(String rtcpping) {
		this.rtcpping = rtcpping;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	private void initCodecs(List<SdpCodec> pattern) throws PluginException {
		codecs.clear();
		SdpCodec[] protoCodecs = GIPSWrapper.getCodecs();
		// Only this branch repairs ids and sorts; the pattern branch keeps the pattern's ids and
		// order as given.
		if (pattern == null) {
			codecs.addAll(Arrays.asList(protoCodecs));
			
			// Repair runs before sorting, so the sort sees the final ids.
			repairCodecs();
			long order = 0;
			// If the lookup throws, order stays 0; any value matching none of the three constants
			// leaves the wrapper's order unchanged.
			try {
				order = Plugin.getCodecOrder();
			}
			catch (PluginException e) {}//do nothing
			String[] sortOrder = null; 
			if (order == Plugin.CodecOrder_High) {
				sortOrder = SdpCodec.QualityOrderHigh;
			}
			else if (order == Plugin.CodecOrder_Normal) {
				sortOrder = SdpCodec.QualityOrderNormal;
			}
			else if (order == Plugin.CodecOrder_Low) {
				sortOrder = SdpCodec.QualityOrderLow;
			}
			if (sortOrder != null) {
				Collections.sort(codecs, new SdpCodec.OrderComparator(sortOrder));
			}
		}
		else {
			// Adds the pattern's own codec objects in pattern order, keeping each one that equals
			// some wrapper codec; a duplicate in the pattern is added twice.
			for (SdpCodec rc : pattern) {
				for (SdpCodec pc : protoCodecs) {
					if (rc.equals(pc)) {
						codecs.add(rc);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Moves the telephone event to SdpCodec.TelephoneEventId by swapping ids with whatever codec
	 * holds that id. For example, if the event has id X and codec C has TelephoneEventId, C gets
	 * X. It then moves any id above CustomIdRange_Max to the highest free id in the custom range
	 * and throws PluginException when none is free.
	 */
	private void repairCodecs() throws PluginException {
		final SdpCodec telephoneEvent = getTelephoneEvent();
		if (telephoneEvent != null && telephoneEvent.getId() != SdpCodec.TelephoneEventId) {
			final SdpCodec occupant = getCodec(SdpCodec.TelephoneEventId);
			if (occupant != null) {
				occupant.setId(telephoneEvent.getId());
			}
			telephoneEvent.setId(SdpCodec.TelephoneEventId);
		}
		for (SdpCodec codec: codecs) {
			if (codec.getId() > SdpCodec.CustomIdRange_Max) {
				boolean found = false;
				// Scans downward and checks against current ids, including ones just reassigned,
				// so two out-of-range codecs get Max and then Max-1 if both are free.
				for (int i = SdpCodec.CustomIdRange_Max; i >= SdpCodec.CustomIdRange_Min && !found; i--) {
					if (!hasCodec(i)) {
						codec.setId(i);
						found = true;
					}
				}
				if (!found) {
					throw new PluginException("Failed to repair codec id: " + codec.toString());
				}
			}
		}
	}
	
	/**
	 * Linear scan that returns the first codec with this id, or null.
	 */
	private SdpCodec getCodec(int id) {
		for (SdpCodec codec: codecs) {
			if (codec.getId() == id) {
				return codec;
			}
		}
		return null;
	}
	
	private boolean hasCodec(int id) {
		return getCodec(id) != null;
	}
	
	/**
	 * Matches on clear name rather than id, so it finds the event even before repairCodecs moves
	 * its id.
	 */
	public SdpCodec getTelephoneEvent() {
		for (SdpCodec codec: codecs) {
			if (codec.getClearName().equals(SdpCodec.TelephoneEvent)) {
				return codec;
			}
		}
		return null;
	}
	
	public void serialize(XmlSerializer serializer) throws IOException, PluginException {
		serializer.startTag("", "media");
		serializer.attribute("", "media", type);
		// Written as "[ip]:port", the form parse expects.
		serializer.attribute("", "ip", String.format("[%s]:%d", ip, port));
		if (protocol != null) {
			serializer.attribute("", "protocol", protocol);
		}
		if (direction != null) {
			serializer.attribute("", "direction", direction);
		}
		if (getRtcpping() != null) {
			serializer.attribute("", "rtcpping", getRtcpping());
		}
		for (SdpAttribute attr: attrs) {
			attr.serialize(serializer);
		}
		for (SdpCodec codec: codecs) {
			codec.serialize(serializer);
		}
		serializer.endTag("", "media");
	}
	
	/**
	 * Writes SDP lines ending in "\n": m= with the codec ids, c= with the address, then
	 * attributes, codec lines, rtcpping and direction.
	 */
	public void serialize(StringBuffer sb) {
		StringBuffer fmtlist = new StringBuffer();
		for (SdpCodec codec: codecs) {
			fmtlist.append(String.format("%d ", codec.getId()));
		}
		// Drops the trailing space, so ids 0, 8, 101 give "0 8 101". With no codecs the m= line
		// ends in a space after the protocol.
		if (fmtlist.length() > 0) {
			fmtlist.deleteCharAt(fmtlist.length() - 1);
		}
		sb.append(String.format("m=%s %d %s %s\n", type, port, protocol, fmtlist.toString()));
		sb.append(String.format("c=IN IP4 %s\n", ip));
		for (SdpAttribute attr: attrs) {
			attr.serialize(sb);
		}
		for (SdpCodec codec: codecs) {
			codec.serialize(sb);
		}
		if (getRtcpping() != null) {
			sb.append(String.format("a=rtcpping:%s\n", getRtcpping()));
		}
		if (direction != null) {
			sb.append(String.format("a=%s\n", direction));
		}
	}
	
	public static SdpMedia parse(XmlPullParser parser) throws XmlPullParserException, IOException, PluginException {
		SdpMedia result = new SdpMedia();
		result.type = parser.getAttributeValue(null, "media");
		// Only digits and dots inside the brackets match; otherwise ip stays null and port stays
		// 0.
		Pattern ipPattern = Pattern.compile("^\\[([\\.0-9]+)\\]:([0-9]+)$");
		String ipS = parser.getAttributeValue(null, "ip");
		if (ipS != null) {
			Matcher ipM = ipPattern.matcher(ipS);
			if (ipM.find()) {
				result.ip = ipM.group(1);
				result.port = Integer.parseInt(ipM.group(2));
			}
		}
		
		result.protocol = parser.getAttributeValue(null, "protocol");
		result.direction = parser.getAttributeValue(null, "direction");
		result.setRtcpping(parser.getAttributeValue(null, "rtcpping"));
		
		int eventType;
		boolean done = false;
		
		// Reads child events until the closing "media" tag or end of document; codec and attr
		// children are delegated, other tags are skipped.
		while (!done && (eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equals("codec")) {
					SdpCodec codec = SdpCodec.parse(parser);
					result.codecs.add(codec);
				}
				else if (name.equals("attr")) {
					SdpAttribute attr = SdpAttribute.parse(parser);
					result.attrs.add(attr);
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equals("media")) {
					done = true;
				}
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("[SdpMedia: %s %s:%d/%s %s \"%s\"]", 
				type, ip, port, protocol, direction, rtcpping);
	}
}

/*
 * Describes one RTP payload mapping: payload id, a name made of clear name, slash and sampling
 * rate, an optional fmtp format and the parsed rate. Every constructor and parse run repair, which
 * normalizes G722 and telephone-event entries. Codecs are written as an XML codec element or as
 * a=rtpmap and a=fmtp lines. OrderComparator ranks them by a quality list, and equals decides
 * whether two entries describe the same codec.
 */
package com.dalnono.media;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class SdpCodec {

	static final String
		TelephoneEvent = "telephone-event",
		G722 = "G722",
		TelephoneEventFormat = "0-16,32-49,64-89";
	static final int
		TelephoneEventId = 101,
		CustomIdRange_Min = 96,
		CustomIdRange_Max = 127;

	/**
	 * Preference lists for OrderComparator, best first, matched case-sensitively against
	 * getClearName.
	 */
	static final String[] 
			QualityOrderHigh = { "ISAC", "AMRWB", "IPCMWB", "ISACLC", G722, "EG711U", "EG711A", "PCMU", "PCMA", "iLBC", "G729", "red" },
			QualityOrderNormal = { "ISAC", "AMRWB", "ISACLC", G722, "EG711U", "EG711A", "PCMU", "PCMA", "iLBC", "G729", "IPCMWB", "red" },
			QualityOrderLow = { "ISAC", "AMRWB", "G729", "iLBC", "ISACLC", G722, "PCMU", "PCMA", "EG711U", "EG711A", "IPCMWB", "red" };

	/**
	 * Sorts nulls last, listed names by list position, and unlisted names after all listed ones.
	 * On equal position, including two unlisted names, telephone-event goes last and otherwise
	 * full names are compared. With QualityOrderNormal, PCMU at index 6 sorts before G729 at index
	 * 9.
	 */
	static class OrderComparator implements Comparator<SdpCodec>
	{
		private List<String> order;
		
		public OrderComparator(String[] order) {
			this.order = Arrays.asList(order); 
		}

		@Override
		public int compare(SdpCodec object1, SdpCodec object2) {
			int result = 1;
			if (object1 == null && object2 == null)
				result = 0;
			else if (object1 != null) {
				if (object2 == null)
					result = -1;
				else {
					int ix1 = order == null ? -1 : order.indexOf(object1.getClearName());
					int ix2 = order == null ? -1 : order.indexOf(object2.getClearName());
					if (ix1 == ix2) {
						boolean d1 = object1.getClearName().equals(TelephoneEvent);
						boolean d2 = object2.getClearName().equals(TelephoneEvent);
						if (d1 != d2)
							result = d1?result:-1;
						else
							result = object1.getName().compareTo(object2.getName());
					} else if (ix1 < 0)
						result = 1;
					else if (ix2 < 0)
						result = -1;
					else
					    result = new Integer(ix1).compareTo(ix2);
				}
			}
			return result;
		}
	}

	/**
	 * Reads the number between the first slash and an optional second one. "PCMU/8000" gives 8000,
	 * a trailing channel part after the rate is ignored, and "PCMU" gives 0. A non-numeric rate
	 * throws NumberFormatException.
	 */
	private static int getSampleRate(String name)
	{
		int ixs = name.indexOf('/');
		int ixe;
		return ixs == -1
				? 0
						: (ixe = name.indexOf('/', ixs + 1)) == -1
						? Integer.parseInt(name.substring(ixs + 1)) 
								: Integer.parseInt(name.substring(ixs + 1, ixe));
	}
	
	/**
	 * A rate of 0 leaves the name as is; otherwise "/rate" is appended, so "PCMU" with 8000 gives
	 * "PCMU/8000".
	 */
	private static String setSampleRate(String name, int sampleRate)
	{
		return sampleRate == 0
				? name
						: new StringBuilder(String.valueOf(name)).append("/").append(Integer.toString(sampleRate)).toString();
	}
	 
	private int
		id = 0;
	private String
		name = null,
		format = null;
	private int
		samplingRate;

	/**
	 * A G722 entry at 16000 becomes rate 8000 with name "G722/8000"; a telephone-event entry
	 * without a format gets TelephoneEventFormat.
	 */
	private void repair() {
		String clr = getClearName();
		if (clr.equals(G722) && samplingRate == 16000) {
			samplingRate = 8000;
			name = setSampleRate(clr, samplingRate);
		}
		if (clr.equals(TelephoneEvent) && format == null)
			format = TelephoneEventFormat;
	}
	
	private SdpCodec() {
		setFormat(null);
		samplingRate = 0;
	}
	
	/**
	 * Requires at least two characters and a nonzero rate after a slash, so "PCMU" alone is
	 * rejected.
	 */
	public SdpCodec(int id, String name, String format) throws PluginException {
		if (name == null || name.length() < 2)
			throw new PluginException("Bad SDP format: wrong codec name");
		this.id = id;
		this.name = name;
		setFormat(format);
		samplingRate = getSampleRate(name);
		if (samplingRate == 0)
			throw new PluginException("Bad SDP format: wrong sampling rate");
		repair();
	}

	public SdpCodec(int id, String name, int samplingRate) {
		this.id = id;
		this.name = setSampleRate(name, samplingRate);
		setFormat(null);
		this.samplingRate = samplingRate; 
		repair();
	}
	
	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getClearName() {
		int ii = name.indexOf('/');
		return ii == -1? name: name.substring(0, ii);
	}

	public String getFormat() {
		return format;
	}
	
	void setFormat(String format) {
		this.format = format;
	}
	
	public int getSamplingRate() {
		return samplingRate;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[Codec: ");
		sb.append(getClearName());
		sb.append(" (");
		sb.append(Integer.toString(id));
		sb.append(")]");
		return sb.toString();
	}

	// XML

	public void serialize(XmlSerializer xml) throws IOException {
		xml.startTag("", "codec");
		xml.attribute("", "id", Integer.toString(id));
		xml.attribute("", "name", name);
		if (getFormat() != null)
			xml.attribute("", "format", getFormat());
		xml.endTag("", "codec");
	}

	/**
	 * Id 0 with name PCMU/8000 produces "a=rtpmap:0 PCMU/8000", followed by an a=fmtp line only
	 * when a format is set.
	 */
	public void serialize(StringBuffer sdp) {
		sdp.append(String.format("a=rtpmap:%d %s\n", id, name));
		if (getFormat() != null)
			sdp.append(String.format("a=fmtp:%d %s\n", id, getFormat()));
	}

	/**
	 * Uses the private constructor, so no name checks apply. After the attributes are read, a
	 * nested start tag or an end tag other than codec throws IOException. On return the parser
	 * sits on the closing codec tag.
	 */
	public static SdpCodec parse(XmlPullParser xpp) throws XmlPullParserException, IOException, PluginException {
		SdpCodec result = new SdpCodec();
		result.id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
		result.name = xpp.getAttributeValue(null, "name");
		result.setFormat(xpp.getAttributeValue(null, "format"));
		result.samplingRate = getSampleRate(result.name);
		result.repair();
		int event = xpp.next();
		for(;event != XmlPullParser.END_DOCUMENT;) {
			String name = xpp.getName();
			if(event == XmlPullParser.START_TAG) 
				throw new IOException("Unexpected format");
			else if(event == XmlPullParser.END_TAG) {
				if (name.equals("codec"))
					break;
				else
					throw new IOException("Unexpected format");
			}
			event = xpp.next();
		}
		return result;
	}

	/**
	 * Payload ids below CustomIdRange_Min match on id alone, so two ids 0 are equal whatever their
	 * names. Otherwise clear names must match ignoring case, and rates must be equal unless this
	 * clear name is exactly G722 or telephone-event.
	 */
	public boolean equals(SdpCodec c) {
		boolean result = false;
		if (c != null) {
			if (getId() == c.getId() && getId() < CustomIdRange_Min)
					result = true;
			else {
				String clr = getClearName();
				if (clr.equalsIgnoreCase(c.getClearName())) {
					int sr = getSamplingRate(), csr = c.getSamplingRate();
					result = sr == csr || clr.equals(G722) || clr.equals(TelephoneEvent);
				}
			}
		}
		return result;
	}
}

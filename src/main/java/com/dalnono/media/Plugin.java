/*
 * Static entry point of an Android media plugin that keeps a map from call-leg id strings to
 * MediaLeg objects and routes per-call requests to them. Most public methods log the call through
 * CallLog, call license.checkAllowed, look up the leg under the map's lock with getLeg, and then
 * delegate to MediaLeg, GIPSWrapper or PortManager. Process-wide settings live here as static
 * fields: the codec order, the volume amplification that is pushed to every leg, and the STUN
 * settings guarded by syncStun, from which updateIce rebuilds the shared Ice object. NAT discovery
 * runs ice4j's STUN discovery for each listed server, ranks the NAT types found, and returns the
 * worst one together with the servers that failed.
 */
package com.dalnono.media;

import android.content.Context;
import android.util.Log;

import com.dalnono.ice.Ice;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ice4j.StunException;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.stack.StunStack;
import org.ice4j.stunclient.NetworkConfigurationDiscoveryProcess;
import org.ice4j.stunclient.StunDiscoveryReport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has only static members and a private constructor, so all callers use it through class-level
 * calls.
 */
public final class Plugin {

    //
    // Device names
    static final String InputDevice_Microphone = "Microphone";
    /**
     * setAudioDevicesBody turns the loudspeaker on only when the output name equals
     * OutputDevice_LoudSpeaker, so Speaker or any other string selects the normal output.
     */
    static final String OutputDevice_LoudSpeaker = "LoudSpeaker";
    static final String OutputDevice_Speaker = "Speaker";
	/**
	 * Tag for every Log call in this class, including the CallLog trace lines.
	 */
	static final String Log_Tag = "DalnoNoPlugin";

    //
    // Error messages
    private static final String AlreadyExistsError = "CallLeg already exists";
    /**
     * Thrown by checkCallLeg: an empty id gives InvalidParameterError, and a wrong presence gives
     * one of the first two.
     */
    private static final String DoesNotExistsError = "CallLeg doesn't exists";
    private static final String InvalidParameterError = "Invalid parametr";
    private static final String NotSupportedError = "Not supported";
    
	//
	// devices type
	public static final String DevicesType_Input = "audioInp";
	/**
	 * The only deviceType values listDevices accepts; any other string makes it throw.
	 */
	public static final String DevicesType_Output = "audioOut";

    //
    // Log levels
    public static final int LogLevel_Disabled = -1;
    /**
     * Passed unchanged by setLogLevel to GIPSWrapper.setTraceFilter; this class doesn't check the
     * range.
     */
    public static final int LogLevel_Crashes = 0;
    public static final int LogLevel_Failures = 1;
    public static final int LogLevel_MajorEvents = 2;
    public static final int LogLevel_Problems = 3;
    public static final int LogLevel_Info = 4;
    public static final int LogLevel_All = 5;

    // constants for Echo Control Mobile mode
    public static final int AECM_QuietEarpieceOfHeadset = 0;
    /**
     * Passed unchanged by setAECMMode to GIPSWrapper; this class doesn't check them.
     */
    public static final int AECM_Earpiece = 1;
    public static final int AECM_LoudEarpiece = 2;
    public static final int AECM_Speakerphone = 3;
    public static final int AECM_LoudSpeakerphone = 4;
    
    //
    // Amplification level
    public static final double VolumeAmplification_Default = 6;
    public static final double VolumeAmplification_Min = 1;
    public static final double VolumeAmplification_Max = 10;

    //
    // Volume level
    public static final int VolumeLevel_Min = 1;
    /**
     * Inclusive bounds checked by setOutputVolume: 1 and 100 pass, 0 and 101 throw before the leg
     * is looked up.
     */
    public static final int VolumeLevel_Max = 100;
    
    // Codecs order
    public final static int CodecOrder_Undefined = 0;
    /**
     * setCodecOrder stores whatever int it gets, so codecOrder may also hold values outside these
     * four.
     */
    public final static int CodecOrder_High = 1;
    public final static int CodecOrder_Normal = 2;
    public final static int CodecOrder_Low = 3;

    
    // CSRCs mode
    public final static int CSRC_Default = 0;
    /**
     * attachToMixerCSRC maps Default and Include to true and every other value, NotInclude
     * included, to false.
     */
    public final static int CSRC_Include = 1;
    public final static int CSRC_NotInclude = 2;
    
	//
	// SDP format
	public static final String SdpFormat_Sdp = "sdp";
	/**
	 * Only an exact "sdp" selects plain SDP text; getLocalSDP and setRemoteSDP treat any other
	 * string, "xml" or not, as XML.
	 */
	public static final String SdpFormat_Xml = "xml";

	/**
	 * Process-wide value returned by getCodecOrder and replaced by setCodecOrder; it isn't tied to
	 * any leg.
	 */
	private static int codecOrder = CodecOrder_Normal;

	/**
	 * Read and written only inside methods synchronized on the Plugin class;
	 * SetVolumeAmplification also pushes each new value to all existing legs.
	 */
	private static double m_volAmplification = VolumeAmplification_Default;

    /**
     * Filled by getVersionBody in order: VersionNumber, the native version, then the version
     * number parsed out of the GIPS version text.
     */
    private static final String VersionTemplate = "DalnoNo Media Plugin (GIPS) for Android v%s (native %s; VE %s)";
    private static final String VersionNumber = "2.0.12.0";


/** STUN and NAT */
    private static final Object syncStun = new Object(); 
    private static boolean useStun = false; 
    private static String   stunHost = null; 
    /**
     * Starts at Ice.DefaultStunPort, and every setter maps a port of 0 back to that default.
     */
    private static int      stunPort = Ice.DefaultStunPort; 
    /**
     * Non-null only while STUN is enabled and a host is known; updateIce replaces it after every
     * STUN setting change.
     */
    private static Ice      ice = null;     

/////////////////////////////////////////////////////////////////////////////
	static PortManager getPortManager() {
		// Hands the single shared PortManager to other classes in the package, the same instance
		// used by setLocalIP, setLocalPorts and NAT discovery.
		return portManager;
	}

/////////////////////////////////////////////////////////////////////////////

    // Proxy class for logging information
    private static class CallLog {

        /**
         * Every call overload reaches this method through the same number of frames, which keeps
         * the fixed stack index pointing at the same caller level.
         */
        private static void _call(String params) {
            // index 4 is the public Plugin method that logged the call
            final String name = Thread.currentThread().getStackTrace()[4].getMethodName();
            final StringBuffer buf = new StringBuffer();
            buf.append(name);
			buf.append('(').append(params).append(')');

			Log.d(Log_Tag, buf.toString());
        }

        public static void call() {
            _call("");
        }

        public static void call(String first) {
            _call(first);
        }

        public static void call(String first, String second) {
            final StringBuffer buf = new StringBuffer();
            buf.append(first).append(',').append(second);
            _call(buf.toString());
        }

        public static void call(String first, String second, String third) {
            final StringBuffer buf = new StringBuffer();
            buf.append(first).append(',').append(second).append(',').append(third);
            _call(buf.toString());
        }

        /**
         * Logs only the length, so a payload of 1200 characters appears as [string:1200] and its
         * content never reaches the log.
         */
        public static String data(String data) {
            return data == null ? null : String.format("[string:%d]", data.length());
        }

        public static String data(byte[] data) {
            return data == null ? null : String.format("[bytearr:%d]", data.length);
        }
    }

/////////////////////////////////////////////////////////////////////////////

	static Ice getIce() {
		synchronized (syncStun) {
			return ice;
		} 
	}    

    /**
     * Splits at the first colon only: "host:3478" sets both host and port, "host" keeps the
     * previous port, and "host:0" restores the default port; null or empty clears the host but
     * keeps the port. A non-numeric port, including the empty text in "host:", makes parseInt
     * throw NumberFormatException after stunHost has already been changed.
     */
    private static void setStunHostBody(String aHost) {
    	if(aHost == null || aHost.length() == 0) {
			stunHost = null;
			return;
    	} 
    	String[] strs = aHost.split(":",2); 
    	if(strs.length < 2) {
    		stunHost = aHost;
    	} else {
    		stunHost = strs[0];
    		stunPort = Integer.parseInt(strs[1]);
    		if(stunPort == 0) {
        		stunPort = Ice.DefaultStunPort;
    		}
    	}
    } 
    
	/////////////////////////////////////////////////////////////////////////////

    private static void checkCallLeg(String callLeg, boolean mustExists) throws PluginException {
        if (callLeg == null || callLeg.length() == 0) {
            throw new PluginException(InvalidParameterError);
        }

        boolean exist;

        synchronized (legs) {
            exist = legs.containsKey(callLeg);
        }

        if (mustExists ? !exist : exist) {
            throw new PluginException(mustExists ? DoesNotExistsError : AlreadyExistsError);
        }
    }
	    
    /**
     * Checks and reads under one lock, so the returned leg is non-null; a null, empty or unknown
     * id throws PluginException.
     */
    private static MediaLeg getLeg(String callLeg) throws PluginException {
        synchronized (legs) {
            checkCallLeg(callLeg, true);
            return legs.get(callLeg);
        }
    }

		/////////////////////////////////////////////////////////////////////////////

    private static void updateIce() {
    	if(useStun && stunHost != null) {
    		ice = new Ice(stunHost, stunPort);
    	} else {
    		ice = null;
    	}	 
    } 
    
    private static final License license = new License();

    private static final PortManager portManager = new PortManager();

    /**
     * Keyed by call-leg id; every read and write in this class synchronizes on the map object
     * itself.
     */
    private static final Map<String, MediaLeg> legs = new HashMap<String, MediaLeg>();
    
	private Plugin() {
	}

	/////////////////////////////////////////////////////////////////////////////

    public static void initialize(Context context) throws PluginException {
        CallLog.call(context == null ? null : context.toString());
        GIPSWrapper.initialize(context);
        try {
            Log.i(Log_Tag, getVersionBody());
        }catch(PluginException e) {
            Log.w(Log_Tag, e);
        }

        try {
            GIPSWrapper.setAEC(true);
        }catch(PluginException e) {
            Log.w(Log_Tag, e);
        }

        try {
            GIPSWrapper.setAGC(true);
        }catch(PluginException e) {
            Log.w(Log_Tag, e);
        }

        try {
            GIPSWrapper.setNoiseSuppresion(true);
        }catch(PluginException e) {
            Log.w(Log_Tag, e);
        }
        
    }

    /**
     * Logs the call and shuts down the native side; the legs map is not touched here.
     */
    public static void terminate() throws PluginException {
        CallLog.call();
        GIPSWrapper.terminate();
    }

	  /////////////////////////////////////////////////////////////////////////////  
    
    public static void createLeg(String callLeg, String inpName, String outName) throws PluginException {
        CallLog.call(callLeg, inpName, outName);
        license.checkAllowed();
        

        synchronized (legs) {
            // Checking and putting inside one lock stops two threads from both creating the same
            // id.
            checkCallLeg(callLeg, false);
            legs.put(callLeg, new MediaLeg(callLeg));
        }

        setAudioDevicesBody(inpName, outName);
    }
    
    public static void setAudioDevices(String inpName, String outName) throws PluginException {
        CallLog.call(inpName, outName);
        license.checkAllowed();
    	setAudioDevicesBody(inpName, outName);
    }
    
    private static void setAudioDevicesBody(String inpName, String outName) throws PluginException {
        // inpName is not used: only the output device can be switched

        GIPSWrapper.setLoudspeakerStatus(OutputDevice_LoudSpeaker.equals(outName));
    }

    /**
     * Removes the leg under the lock but calls destroy after releasing it, so other threads can
     * reach the map while the leg shuts down.
     */
    public static void destroyLeg(String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();

        final MediaLeg mediaLeg;

        synchronized (legs) {
            checkCallLeg(callLeg, true);
            mediaLeg = legs.remove(callLeg);
        }

        mediaLeg.destroy();
    }

    /////////////////////////////////////////////////////////////////////////////
    
    public static void activate(String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();


        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.activate();
    }

    public static void deactivate(String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.deactivate();
    }
    
    /////////////////////////////////////////////////////////////////////////////

    public static String getLocalSDP(String callLeg, String format) throws PluginException {
        CallLog.call(callLeg, format);
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);

        final Sdp sdp = mediaLeg.getLocalSdp();

        // Any format other than exactly "sdp" returns the XML form.
        return format.equals(SdpFormat_Sdp) ? sdp.toSdpString() : sdp.toXmlString();
    }

    /**
     * The SDP text is parsed before the leg is looked up, so malformed XML is reported as "Bad SDP
     * format" even when the leg id is unknown. Unlike the playTo methods, the full SDP text goes
     * to the debug log.
     */
    public static void setRemoteSDP(String callLeg, String sdpData, String format) throws PluginException {
    	
        CallLog.call(callLeg, sdpData, format);
        license.checkAllowed();        
        
        final Sdp sdp;
        if(format.equals(SdpFormat_Sdp)) {
        	sdp = Sdp.parseSdp(sdpData);
        } else {
            try {
				// The XML parser's exceptions are replaced by one generic PluginException, and the
				// original cause is not kept.
				sdp = Sdp.parseXml(sdpData);
			} catch (XmlPullParserException e) {
				throw new PluginException("Bad SDP format");
			} catch (IOException e) {
				throw new PluginException("Bad SDP format");
			}
        }

        final MediaLeg mediaLeg = getLeg(callLeg);
        
        mediaLeg.setRemoteSdp(sdp);
    }

    /////////////////////////////////////////////////////////////////////////////    
    
    public static void setOutputVolume(String callLeg, int level) throws PluginException {
        CallLog.call(callLeg, Integer.toString(level));
        license.checkAllowed();

        // Checked before getLeg, so a bad level throws even for an unknown leg.
        if (level < VolumeLevel_Min || level > VolumeLevel_Max)
            throw new PluginException("Invalid volume range - should be in range "
                    + VolumeLevel_Min + " (max) - " + VolumeLevel_Max + " (min)");

        final MediaLeg mediaLeg = getLeg(callLeg);
        
        mediaLeg.setOutputVolume(level);
    }

    /**
     * After logging, it throws NotSupportedError every time, and it makes no license check.
     */
    public static void setInputVolume(String callLeg, int level) throws PluginException {
        CallLog.call(callLeg, Integer.toString(level));
        throw new PluginException(NotSupportedError);
    }

    public static void sendDTMF(String callLeg, String symbol) throws PluginException {
        CallLog.call(callLeg, symbol);
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.sendDTMF(symbol);    	
    }

    /**
     * The audio data is logged only by length through CallLog.data; loopMsec is passed to the leg
     * unchanged.
     */
    public static void playToLocal(String callLeg, String audioData, int loopMsec) throws PluginException {
        CallLog.call(callLeg, CallLog.data(audioData), Integer.toString(loopMsec));
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.playToLocal(audioData, loopMsec);
    }

    public static void playToLocal(String callLeg, byte[] audioData, int loopMsec) throws PluginException {
        CallLog.call(callLeg, CallLog.data(audioData), Integer.toString(loopMsec));
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.playToLocal(audioData, loopMsec);
    }

    public static void playToRemote(String callLeg, String audioData, int loopMsec) throws PluginException {
        CallLog.call(callLeg, CallLog.data(audioData), Integer.toString(loopMsec));
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.playToRemote(audioData, loopMsec);
    }

    public static void playToRemote(String callLeg, byte[] audioData, int loopMsec) throws PluginException {
        CallLog.call(callLeg, CallLog.data(audioData), Integer.toString(loopMsec));
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.playToRemote(audioData, loopMsec);
    }

    public static void setHold(String callLeg, boolean hold) throws PluginException {
        CallLog.call(callLeg, Boolean.toString(hold));
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.setHold(hold);
    }

    /**
     * After logging, it throws NotSupportedError every time, and it makes no license check.
     */
    public static int getInputLevel(String callLeg) throws PluginException {
        CallLog.call(callLeg);
        throw new PluginException(NotSupportedError);
    }

	/////////////////////////////////////////////////////////////////////////////
	
	
    public static void setLocalIP(String ipText) throws PluginException {
        CallLog.call(ipText);
        license.checkAllowed();
        // The IP stored here is the local address that GetNATType binds its STUN discovery to.
        portManager.setLocalIp(ipText);
    }

    public static void setLocalPorts(int from, int till, boolean roundRobin) throws PluginException {
        CallLog.call(Integer.toString(from), Integer.toString(till), Boolean.toString(roundRobin));
        license.checkAllowed();
        portManager.setInterval(from, till, roundRobin);
    }

    /**
     * Returns each device name in double quotes followed by a semicolon; for audioOut the result
     * is "Speaker";"LoudSpeaker"; and for audioInp it is "Microphone";.
     */
    public static String listDevices(String deviceType) throws PluginException {
        CallLog.call(deviceType);
        license.checkAllowed();
    	
		if (!deviceType.equals(DevicesType_Input) && !deviceType.equals(DevicesType_Output)) {
			throw new PluginException(
					"Device type should be audioInp or audioOut");
		}

		final String[] devices;

		if (deviceType.equals(DevicesType_Input)) {
			devices = new String[] { InputDevice_Microphone, };
		} else { // may be DevicesType_Output only at this point
			devices = new String[] { OutputDevice_Speaker,
					OutputDevice_LoudSpeaker, };
		}

		if (devices == null || devices.length == 0) {
			return "";
		}
		final StringBuffer res = new StringBuffer();
		for (String device : devices) {
			res.append("\"").append(device).append("\";");
		}
		return res.toString();
    }

    public static void setLogLevel(int level) throws PluginException {
        CallLog.call(Integer.toString(level));
        license.checkAllowed();
        GIPSWrapper.setTraceFilter(level);
    }

	/////////////////////////////////////////////////////////////////////////////
    
    public static String getVersion() throws PluginException {
        CallLog.call();
        return getVersionBody();
    }

    /**
     * Takes the text between the first space and the first newline of the GIPS version string: "X
     * 1.2\nrest" yields "1.2". If either character is missing, the template gets the text null. If
     * the newline comes before the space, substring throws StringIndexOutOfBoundsException.
     */
    private static String getVersionBody() throws PluginException {
        final String nativeVersion = GIPSWrapper.getNativeVersion();
        final String gipsVersion = GIPSWrapper.getVersion();

        String gipsVersionNumber = null;
        final int firstSpace =  gipsVersion.indexOf(' ');
        final int firstFeed = gipsVersion.indexOf('\n');

        if (firstSpace != -1 && firstFeed != -1) {
            gipsVersionNumber = gipsVersion.substring(firstSpace + 1, firstFeed);
        }

        return String.format(VersionTemplate, VersionNumber, nativeVersion, gipsVersionNumber);
    }

    public static boolean getAEC() throws PluginException {
        CallLog.call();
        license.checkAllowed();
        return GIPSWrapper.getAEC();
    }
    
    public static void setAEC(boolean val) throws PluginException {
        CallLog.call(Boolean.toString(val));
        license.checkAllowed();

        GIPSWrapper.setAEC(val);
    }

    public static void setAECMMode(int mode) throws PluginException {
        CallLog.call(Integer.toString(mode));
        license.checkAllowed();

        // The mode goes to GIPSWrapper unchanged; the AECM_ constants above are the values this
        // class defines for it.
        GIPSWrapper.setAECMMode(mode);
        
    }

    public static boolean getNoiseSuppresion() throws PluginException {
        CallLog.call();
        license.checkAllowed();
        return GIPSWrapper.getNoiseSuppresion();
    }

    public static void setNoiseSuppresion(boolean val) throws PluginException {
        CallLog.call(Boolean.toString(val));
        license.checkAllowed();

        GIPSWrapper.setNoiseSuppresion(val);
    }

    public static boolean getAGC() throws PluginException {
        CallLog.call();
        license.checkAllowed();
        return GIPSWrapper.getAGC();
    }    
    
    public static void setAGC(boolean val) throws PluginException {
        CallLog.call(Boolean.toString(val));
        license.checkAllowed();

        GIPSWrapper.setAGC(val);
    }    

	/////////////////////////////////////////////////////////////////////////////    
    
    /**
     * Gets challenge for the license server.
     * @return String representation of the challenge
     */
    public static String getLicenseChallenge() throws PluginException {
        CallLog.call();
        try {
            return license.getLicenseChallenge();
        } catch (IOException e) {
            throw new PluginException("Input/output error");
        } catch (GeneralSecurityException e) {
            throw new PluginException("Security error");
        }
    }

    /** 
     * Processes the response from the license server.
     * @param response license server response
     */
    public static void processLicenseResponse(String response) throws PluginException {
        CallLog.call(CallLog.data(response));

        final boolean processed;
        try {
            processed = license.processLicenseResponse(response);
        } catch (IOException e) {
            throw new PluginException("Input/output error");
        } catch (GeneralSecurityException e) {
            throw new PluginException("Security error");
        }

        if (!processed) {
            throw new PluginException("Invalid license response");
        }
    }

	/////////////////////////////////////////////////////////////////////////////
    // Mixer handling
    
	/**
	 * Attach stream to mixer with CSRC list
	 * 
	 */
    public static void attachToMixer(String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();
        // Always asks for the CSRC list, the same as attachToMixerCSRC with CSRC_Include.
        getLeg(callLeg).attachToMixer(true);
    }

	/**
	 * Attach stream to mixer 
	 * @param callLeg 
	 * @param csrcMode - a mode for CSRC list creation 
	 */
    public static void attachToMixerCSRC(String callLeg, int csrcMode) throws PluginException {
        // Logs only the leg id; csrcMode does not appear in the trace.
        CallLog.call(callLeg);
        license.checkAllowed();
        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.attachToMixer(csrcMode == CSRC_Default || csrcMode == CSRC_Include);
    }
    
    public static void detachFromMixer(String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();
		final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.detachFromMixer();        	
    }

    /**
     * Makes no license check and no CallLog entry. It holds the class monitor and then the legs
     * lock, in that order, so every existing leg gets the new scaling before another amplification
     * change can start.
     */
    public static synchronized void SetVolumeAmplification(double val) throws PluginException { 
         if(val < VolumeAmplification_Min || val > VolumeAmplification_Max) 
                throw new PluginException("Invalid amplification value" + val + "; should be in range " +
                        VolumeAmplification_Min + " - " + VolumeAmplification_Max);

         m_volAmplification = val;
         
         synchronized (legs) {
             for (MediaLeg leg : legs.values()) {
            	 leg.updateVolumeScaling(m_volAmplification);
             }
         }
    }
    
    public static synchronized double GetVolumeAmplification() throws PluginException {
        return m_volAmplification;
    } 
	
    public static void setMute(final String callLeg, final boolean mute) throws PluginException {
        CallLog.call(callLeg, Boolean.toString(mute));
        license.checkAllowed();

        MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.setMute(mute);
    }

    public static boolean getMute(final String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        return mediaLeg.getMute();
    }

    public static void setMuteRemote(final String callLeg, final boolean mute) throws PluginException {
        CallLog.call(callLeg, Boolean.toString(mute));
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        mediaLeg.setMuteRemote(mute);
    }

    public static boolean getMuteRemote(final String callLeg) throws PluginException {
        CallLog.call(callLeg);
        license.checkAllowed();

        final MediaLeg mediaLeg = getLeg(callLeg);
        return mediaLeg.getMuteRemote();
    }

	/////////////////////////////////////////////////////////////////////////////    
    
    public static int getCodecOrder() throws PluginException {
        CallLog.call();
        license.checkAllowed();
        
        return codecOrder;
    }    

    
    public static void setCodecOrder(int val) throws PluginException {
        CallLog.call(Integer.toString(val));
        license.checkAllowed();
        codecOrder = val;
    }    
	/////////////////////////////////////////////////////////////////////////////
	// STUN and NAT discovery

    /** 
     * Enables or disables STUN
     * @param useStun A  flag whether to enable
     * @param host current STUN host 
     */
    public static void setUseStun(boolean useStun, final String host) throws PluginException {
        CallLog.call(Boolean.toString(useStun), host);
        license.checkAllowed();

        synchronized (syncStun) {
        	Plugin.useStun = useStun;
        	if(host != null && host.length() > 0) {
        		setStunHostBody(host);
        	} 
        	updateIce();
        }	
    } 	
    
    /** 
     * Tells whether STUN is enabled
     * @return true if STUN is enabled
     */
    public static boolean getUseStun() throws PluginException {
        CallLog.call();
        license.checkAllowed();
        return useStun;
    } 
    
    /** 
     * Sets host name for STUN generation
     * @param host host name for STUN requests 
     */
    public static void setStunServer(final String host) throws PluginException {
        CallLog.call(host);
        license.checkAllowed();
        synchronized (syncStun) {
    		setStunHostBody(host);
        	updateIce();
        } 
    } 
    
    /** 
     * Gets current used STUN server 
     * @return STUN server address 
     */
    public static String getStunServer() throws PluginException {
    	CallLog.call();
        license.checkAllowed();
		return stunHost;
    } 
    

    /** 
     * Sets current used STUN server port
     */
    public static void setStunPort(int port) throws PluginException {
        CallLog.call(Integer.toString(port));
        license.checkAllowed();
        synchronized (syncStun) {
        	// A port of 0 becomes the default; other values are stored as given and Ice is rebuilt
        	// with them.
        	stunPort = port;
    		if(stunPort == 0) {
        		stunPort = Ice.DefaultStunPort;
    		}
        	updateIce();
        } 
    }
    
    /** 
     * Gets current used STUN server port 
     */
    public static int getStunPort() throws PluginException {
    	CallLog.call();
        license.checkAllowed();
		return stunPort;
    } 
	
    /**
     * With no address given, it falls back to the configured host plus port, but only while STUN
     * is enabled; each getter it calls also logs and checks the license. It returns null, after
     * logging the reason, when no server can be worked out. On the discovery path, the finally
     * block releases the local port and shuts the stack down whether the discovery succeeded or
     * threw.
     */
    private static StunDiscoveryReport GetNATType(String aSrvAddress) throws PluginException {
    	
    	StunDiscoveryReport res = null;

    	String lServer = aSrvAddress;
    	
    	if( lServer == null ||
    		(lServer != null && lServer.length() == 0)) {
        	if(getUseStun()) {
        		lServer = getStunServer();
        		if(lServer != null) {
        			lServer += ":" + getStunPort();
        		}
        	}	
    	}	
    	
		if(lServer != null && lServer.length() > 0) {
			final StunStack lStack = new StunStack();
			if(lStack != null) {
				
				String lAddress = new String(); 
				int lPort = Ice.DefaultStunPort;
				int pos = lServer.indexOf(":");
				if(pos < 0) {
					lAddress = lServer;
			    } else {
			    	lAddress = lServer.substring(0, pos);
			    	// A port that is not numeric throws NumberFormatException here, and this
			    	// method does not catch it.
			    	lPort = Integer.valueOf(lServer.substring(pos + 1, lServer.length()));
					if(lPort == 0) {
			    		lPort = Ice.DefaultStunPort;
					}
			    }
			    TransportAddress lSrvAddr = new TransportAddress(lAddress, lPort, Transport.UDP);
			    if(lSrvAddr != null) {
			    	// lAddress and lPort are reused for the local side here, so the port released
			    	// in the finally block below is the local port taken from PortManager, not the
			    	// server's port.
			    	lAddress = portManager.getLocalIp(); 
			    	lPort = portManager.getPort();
				    TransportAddress lLocalAddr = new TransportAddress(lAddress, lPort, Transport.UDP);
				    if (lLocalAddr != null) {
				    	final NetworkConfigurationDiscoveryProcess discoveryProcess =
				    			new NetworkConfigurationDiscoveryProcess(lStack, lLocalAddr, lSrvAddr);
				    	if (discoveryProcess != null) {
					        try {
								discoveryProcess.start();
								try {
									// shutDown runs even when determineAddress throws, before the
									// outer catch turns IO and STUN errors into PluginException.
									res = discoveryProcess.determineAddress();
								} finally {
									discoveryProcess.shutDown();
								}
							} catch (IOException e) {
								throw new PluginException("Discovery process error");
							} catch (StunException e) {
								throw new PluginException("Discovery process error");
							} finally {
								// the local port and the STUN stack go on an error too
								portManager.releasePort(lPort);
								lStack.shutDown();
							}
				    	} else {
				    		CallLog.call("Can't create discovering process");
				    	}	
				    } else {
						CallLog.call("Can't create local address for NAT discovering");
					}
			    } else {
			    	CallLog.call("Can't create STUN server address");
			    }
			} else {
				CallLog.call("Can't create STUN stack");
			}
		} else {
			CallLog.call("Unknown STUN server address");
		}
    	
    	return res;
    }
    
    private static long ipV4ToLong(final String ip) {
    	String[] octets = ip.split("\\."); 
    	return (Long.parseLong(octets[0]) << 24) + 
    		   (Integer.parseInt(octets[1]) << 16) +
    		   (Integer.parseInt(octets[2]) << 8) + 
    		    Integer.parseInt(octets[3]);
    }
    
    private static boolean isPrivateNetwork(final String aAddr) {
    	final long ipLo = ipV4ToLong(aAddr);
    	
    	return	(ipLo >= ipV4ToLong("10.0.0.0") && ipLo <= ipV4ToLong("10.255.255.255")) ||
    			(ipLo >= ipV4ToLong("172.16.0.0") && ipLo <= ipV4ToLong("172.31.255.255")) ||
    			(ipLo >= ipV4ToLong("192.168.0.0") && ipLo <= ipV4ToLong("192.168.255.255"));
    }    
    


    /**
     * Ranks NAT type names for getWorstType, where a higher rank counts as worse. Names not listed
     * give 0, and ProcessNATServers treats 0 as an internal error and 1 (UDP blocking) as a
     * firewall.
     */
    private static int getWeight(final String aType) {
    	int res = 0;
    	if(aType == "Open Internet Configuration") {
    		res = 2;
    	} else if( aType == "UDP Blocking Firewall"){
    		res = 1;
    	} else if( aType == "Full Cone NAT"){
    		res = 3;
    	} else if( aType == "Symmetric UDP Firewall"){
    		res = 4;
    	} else if( aType == "Port Restricted Cone NAT"){
    		res = 5;
    	} else if( aType == "Restricted Cone NAT"){
    		res = 6;
    	} else if( aType == "Symmetric NAT"){
    		res = 7;
    	}
    	return res;
    }
    
    /**
     * Returns the name with the higher weight and keeps aType2 on a tie. For ("Symmetric NAT",
     * "Full Cone NAT") the weights are 7 against 3, so "Symmetric NAT" is returned. The empty
     * starting value weighs 0, so the first real type replaces it.
     */
    private static String getWorstType(final String aType1, final String aType2) {
    	String res = aType2;
    	int cV1 = getWeight(aType1);
    	int cV2 = getWeight(aType2);
    	if(cV1 > cV2) {
    		res = aType1;
    	}
    	return res;
    }    
    
	/**
	 * Splits the list at semicolons, ignoring surrounding whitespace, and queries each server in
	 * turn. A server goes to the failure map if it gives no report, reports a private public
	 * address, or reports a type ranked 0 or 1; the others are folded into the worst type. For
	 * "a;b", where a reports Full Cone NAT and b gives no report, the result is "Full Cone
	 * NAT|b:Internal error;". Failure entries follow HashMap order, a repeated server name keeps
	 * only its last reason, and an exception from any server aborts the whole loop.
	 */
	private static String ProcessNATServers(String aSrvAddress) throws PluginException  {
        Map<String, String> lWrongSrvsMap = new HashMap<String, String>();
        final List<String> lSrvList = Arrays.asList(aSrvAddress.split("\\s*;\\s*"));
    	String lWorstNATType = "";
		for(String server: lSrvList) {
			StunDiscoveryReport report = GetNATType(server);
			if(report != null) {
				TransportAddress lclAddr = 
						report.getPublicAddress();
				if(lclAddr != null) {
					String lclIp = lclAddr.getAddress().getHostAddress();
					boolean isInternal = isPrivateNetwork(lclIp);
					if(isInternal) {
						lWrongSrvsMap.put(server, "Server is local");
						CallLog.call("Server is local");
						continue;
					}
				}	
				int lCurrentSrvWeight = getWeight(report.getNatType());
				// Weights 0 and 1 both skip the worst-type update, so a run made only of failures
				// returns an empty type before the "|" separator.
				if(lCurrentSrvWeight < 2) {
					if(lCurrentSrvWeight == 0) {
						lWrongSrvsMap.put(server, "Internal error");
						CallLog.call("Internal error");
						continue;
					} else if ( lCurrentSrvWeight == 1 ) {
						lWrongSrvsMap.put(server, "Firewall");
						CallLog.call("Firewall");
						continue;
					}	
				} else {
					// The current report goes first and the running result second, so on a tie the
					// earlier type is kept.
					lWorstNATType = getWorstType(report.getNatType(), lWorstNATType);
				}
			} else {
				lWrongSrvsMap.put(server, "Internal error");
				CallLog.call("Internal error");
				continue;
			}
		}
		String res = new String();
		res += lWorstNATType;
		if(lWrongSrvsMap.size() > 0) {
			res += "|";
		}
		for(Map.Entry<String, String> entry : lWrongSrvsMap.entrySet()) {
			res += entry.getKey();
			res += ":";
			res += entry.getValue();
			res += ";";
		}
		return res;
	}
	
    /** 
     * Request NAT type
     * @param aSrvAddress the current used STUN server (or servers set) 
     * @return the worst cases NAT type for configured servers
     */
    public static String getNATType(String aSrvAddress) throws PluginException { 
    	CallLog.call();
	    String res;
		// Only when both the argument and the configured host are empty is no lookup made. An
		// empty argument with a host configured but STUN disabled still reaches GetNATType with
		// "", which finds no server; the result is then "|:Internal error;".
		if ((aSrvAddress == null || aSrvAddress.length() == 0)
				&& (getStunServer() == null
				|| getStunServer().length() == 0)) {
			res = "STUN not using";
		} else {
			// none given: the configured one
			res = ProcessNATServers(aSrvAddress == null ? "" : aSrvAddress);
		}
		return res;
    }
}

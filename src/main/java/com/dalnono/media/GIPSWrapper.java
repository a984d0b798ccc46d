/*
 * Declares the JNI bridge into the native audio engine as static native methods, loading the
 * shared library once when the class is first initialised. Engine-wide calls cover versions,
 * startup, licensing, devices and audio processing. Per-channel calls take the int handle returned
 * by createChannel. AudioChannel calls into it for channel setup, codecs, sending, receiving and
 * tones, and License calls it for the challenge and response exchange. Every method is declared to
 * throw PluginException.
 */
package com.dalnono.media;

import android.content.Context;

final class GIPSWrapper
{
	/**
	 * Base name given to System.loadLibrary, which maps it to the platform file name,
	 * libDalnoNoPlugin.so on Android.
	 */
	private static final String LibraryName = "DalnoNoPlugin";
	
	static
	{
		// Runs once, on first use of the class; if the library cannot be found,
		// UnsatisfiedLinkError is thrown and the class fails to initialise.
		System.loadLibrary(LibraryName);
	}
	
	///////////////////////////////////////////////////////////////////
	//////////////////////////// VERSION //////////////////////////////
	public static native String getVersion() throws PluginException;
	
	public static native String getNativeVersion() throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////// INITIALISE / TERMINATE /////////////////////
	public static native void initialize(Context context) throws PluginException;
	
	public static native void terminate() throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	//////////////////////////// LICENSING ////////////////////////////
	
	public static native byte[] getLicenseKey() throws PluginException;
	
	/**
	 * Raw challenge bytes that License encrypts with the key from getLicenseKey.
	 */
	public static native byte[] getLicenseChallengeData() throws PluginException;
	
	/**
	 * A single byte that License mixes into the check byte of both the challenge and the response.
	 */
	public static native byte getLicenseKeyIndex() throws PluginException;
	
	/**
	 * Receives the decrypted response; its result is what processLicenseResponse returns.
	 */
	public static native boolean processLicenseResponseData(byte[] data) throws PluginException;
	
	/**
	 * Consulted by License.checkAllowed for methods that need a license.
	 */
	public static native boolean getLicenseStaus() throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////////// CHANNEL CREATION ///////////////////////
	public static native int createChannel() throws PluginException;
	
	/**
	 * Called by AudioChannel.destroy, which then sets its handle to -1.
	 */
	public static native void deleteChannel(int channel) throws PluginException;

	
	///////////////////////////////////////////////////////////////////
	///////////////////////////// ADDRESSING //////////////////////////
	
	public static native void setSendDestination(int channel, String remoteIP, int remotePort) throws PluginException;
	
	/**
	 * AudioChannel binds this to the IP chosen by the port manager and its allocated port.
	 */
	public static native void setLocalReceiver(int channel, String ip, int port) throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////////////// SEND TO REMOTE /////////////////////
	public static native void setSend(int channel, boolean start) throws PluginException;
	
	/**
	 * AudioChannel.getHold reads this directly rather than its own hold field.
	 */
	public static native boolean getHold(int channel) throws PluginException;
	
	public static native void setHold(int channel, boolean hold) throws PluginException;
	
	public static native void setMute(int channel, boolean muted) throws PluginException;
	
	public static native double getAmplification(int channel) throws PluginException;
	
	/**
	 * Driven by AudioChannel.updateVolumeScaling.
	 */
	public static native void setAmplification(int channel, double amplification) throws PluginException;

	
	///////////////////////////////////////////////////////////////////
	////////////////////////////// AUDIO CODECS ///////////////////////
	public static native SdpCodec[] getCodecs() throws PluginException;
	
	/**
	 * entry receives the RTP payload type chosen in AudioChannel.setCodec, while codecName and
	 * frequencyHz come from the matching local codec.
	 */
	public static native void setSendCodec(int channel, int entry, String codecName, int frequencyHz) throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////////////// PLAY TO REMOTE /////////////////////
	public static native void playToRemote(int channel, byte[] data, int lengthMs) throws PluginException;
	
	/**
	 * AudioChannel passes true for the last flag only when the remote offered a telephone-event
	 * codec; lengthMs is already clamped to 100..400.
	 */
	public static native void sendTelephoneEvent(int channel, int eventCode, int lengthMs, boolean rfc2833overridesMic) throws PluginException;
	
	/**
	 * entry is the payload type of the remote telephone-event codec.
	 */
	public static native void setSendTelephoneEventPayloadType(int channel, int entry) throws PluginException;
	////////////////////////////// MIXER /////////////////////////////
	
	public static native void setConferenceStatus(int channel, boolean conferenceEnabled, boolean includeCsrcs) throws PluginException;
	
	/**
	 * AudioChannel's mixer methods set and read this status.
	 */
	public static native boolean getConferenceStatus(int channel) throws PluginException;

	
	///////////////////////////////////////////////////////////////////
	///////////////////////////// RECEIVE FROM REMOTE /////////////////
	public static native void setReceive(int channel, boolean start) throws PluginException;
	
	/**
	 * AudioChannel turns playout on at construction and off before deleting the channel.
	 */
	public static native void setPlayout(int channel, boolean start) throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////////// AUDIO DEVICES //////////////////////////
	public static native String[] listDevices(boolean isInput) throws PluginException;
	
	public static native void setOutputVolume(int channel, int level) throws PluginException;
	
	/**
	 * AudioChannel.updateVolumeScaling reads this and treats 100 as the top of the range.
	 */
	public static native int getOutputVolume(int channel) throws PluginException;
	
	public static native void setInputVolume(int channel, int level) throws PluginException;
	
	public static native void setLoudspeakerStatus(boolean enabled) throws PluginException;
	
	/**
	 * data may be null when AudioChannel is given empty Base64 text.
	 */
	public static native void playToLocal(int channel, byte[] data, int lengthMs) throws PluginException;
	
	public static native int getInputLevel(int channel) throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	////////////////////////// AUDIO CHARACTERISTICS //////////////////
	public static native boolean getNoiseSuppresion() throws PluginException;
	
	public static native void setNoiseSuppresion(boolean enable) throws PluginException;
	
	public static native void setAECMMode(int entry) throws PluginException;
	
	public static native boolean getAEC() throws PluginException;
	
	public static native void setAEC(boolean enable) throws PluginException;
	
	public static native boolean getAGC() throws PluginException;
	
	public static native void setAGC(boolean enable) throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	//////////////////////// RTCP ENCRYPTION  //////////////////////////
	public static native void setRTCP_CNAME(int channel, String name) throws PluginException;
	
	/**
	 * key is the remote SDP's rtcpping value, and cname is the same android@ip string set through
	 * setRTCP_CNAME.
	 */
	public static native void sendRTCPKey(int channel, String cname, String key) throws PluginException;
	
	
	///////////////////////////////////////////////////////////////////
	//////////////////////////// TRACE ////////////////////////////////
	public static native void setTraceFilter(int filter) throws PluginException;
	
}

/*
 * STAND-IN, not the product: the native audio engine (the GIPS voice engine in
 * libDalnoNoPlugin.so) cannot be had off a device. This Robolectric shadow of
 * com.dalnono.media.GIPSWrapper skips its static initializer (no library is loaded)
 * and answers every native method from plain state: channels, send/receive/playout
 * flags, hold, mute, volumes, and three codecs (PCMU, PCMA, telephone-event).
 * No audio moves. The licence stays in force: the key is a freshly generated RSA
 * public key whose private key is thrown away, no response is ever accepted and
 * the licence status is always false.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.dalnono.stubs.media;

import android.content.Context;

import com.dalnono.media.PluginError;
import com.dalnono.media.PluginException;
import com.dalnono.media.SdpCodec;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalnono.media.GIPSWrapper", isInAndroidSdk = false)
public class ShadowGIPSWrapper {

    private static class Channel {
        boolean send, receive, playout, hold, mute, conference, csrcs;
        String localIp, remoteIp, codec, cname;
        int localPort, remotePort, payloadType, eventPayloadType = -1, outputVolume = 0, inputVolume = 50;
        double amplification = 1;
        byte[] playing;
    }

    private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    private static int nextChannel = 0;
    private static byte[] licenseKey = null;
    private static boolean aec, agc, noiseSuppression, loudspeaker;
    private static int aecmMode = 1, traceFilter = 0;

    /**
     * Robolectric runs this empty method in place of the class's static initializer, so nothing
     * that initializer does, such as loading a native library, happens under these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static Channel channel(int channel) throws PluginException {
        Channel ch = channels.get(channel);
        if (ch == null)
            throw new PluginException(PluginError.CHANNEL_NOT_VALID, "Channel not valid");
        return ch;
    }

    // version and lifetime

    @Implementation
    protected static String getVersion() {
        return "VoiceEngine stand-in\nno native code";
    }

    @Implementation
    protected static String getNativeVersion() {
        return "stand-in";
    }

    @Implementation
    protected static void initialize(Context context) {
    }

    @Implementation
    protected static synchronized void terminate() {
        channels.clear();
    }

    // licensing: a key nobody holds the private half of, and never a grant

    @Implementation
    protected static synchronized byte[] getLicenseKey() throws PluginException {
        if (licenseKey == null) try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            licenseKey = generator.generateKeyPair().getPublic().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new PluginException(PluginError.ENCRYPT_NOT_INITED, e.getMessage());
        }
        return licenseKey;
    }

    @Implementation
    protected static byte[] getLicenseChallengeData() {
        byte[] data = new byte[117]; // fits one RSA block with or without PKCS#1 padding
        new SecureRandom().nextBytes(data);
        return data;
    }

    @Implementation
    protected static byte getLicenseKeyIndex() {
        return 0;
    }

    @Implementation
    protected static boolean processLicenseResponseData(byte[] data) {
        return false;
    }

    @Implementation
    protected static boolean getLicenseStaus() {
        return false;
    }

    // channels

    @Implementation
    protected static synchronized int createChannel() {
        channels.put(nextChannel, new Channel());
        return nextChannel++;
    }

    @Implementation
    protected static synchronized void deleteChannel(int channel) throws PluginException {
        channel(channel);
        channels.remove(channel);
    }

    @Implementation
    protected static synchronized void setSendDestination(int channel, String remoteIP, int remotePort) throws PluginException {
        Channel ch = channel(channel);
        ch.remoteIp = remoteIP;
        ch.remotePort = remotePort;
    }

    @Implementation
    protected static synchronized void setLocalReceiver(int channel, String ip, int port) throws PluginException {
        Channel ch = channel(channel);
        ch.localIp = ip;
        ch.localPort = port;
    }

    @Implementation
    protected static synchronized void setSend(int channel, boolean start) throws PluginException {
        channel(channel).send = start;
    }

    @Implementation
    protected static synchronized boolean getHold(int channel) throws PluginException {
        return channel(channel).hold;
    }

    @Implementation
    protected static synchronized void setHold(int channel, boolean hold) throws PluginException {
        channel(channel).hold = hold;
    }

    @Implementation
    protected static synchronized void setMute(int channel, boolean muted) throws PluginException {
        channel(channel).mute = muted;
    }

    @Implementation
    protected static synchronized double getAmplification(int channel) throws PluginException {
        return channel(channel).amplification;
    }

    @Implementation
    protected static synchronized void setAmplification(int channel, double amplification) throws PluginException {
        channel(channel).amplification = amplification;
    }

    // codecs: fresh objects on every call, the caller renumbers them

    @Implementation
    protected static SdpCodec[] getCodecs() {
        return new SdpCodec[] { new SdpCodec(0, "PCMU", 8000), new SdpCodec(8, "PCMA", 8000),
                new SdpCodec(101, "telephone-event", 8000) };
    }

    @Implementation
    protected static synchronized void setSendCodec(int channel, int entry, String codecName, int frequencyHz) throws PluginException {
        Channel ch = channel(channel);
        ch.payloadType = entry;
        ch.codec = codecName + "/" + frequencyHz;
    }

    @Implementation
    protected static synchronized void playToRemote(int channel, byte[] data, int lengthMs) throws PluginException {
        channel(channel);
    }

    @Implementation
    protected static synchronized void sendTelephoneEvent(int channel, int eventCode, int lengthMs, boolean rfc2833overridesMic) throws PluginException {
        if (eventCode < 0 || eventCode > 15)
            throw new PluginException(PluginError.INVALID_ARGUMENT, "Invalid event");
        channel(channel);
    }

    @Implementation
    protected static synchronized void setSendTelephoneEventPayloadType(int channel, int entry) throws PluginException {
        channel(channel).eventPayloadType = entry;
    }

    @Implementation
    protected static synchronized void setConferenceStatus(int channel, boolean conferenceEnabled, boolean includeCsrcs) throws PluginException {
        Channel ch = channel(channel);
        ch.conference = conferenceEnabled;
        ch.csrcs = includeCsrcs;
    }

    @Implementation
    protected static synchronized boolean getConferenceStatus(int channel) throws PluginException {
        return channel(channel).conference;
    }

    @Implementation
    protected static synchronized void setReceive(int channel, boolean start) throws PluginException {
        channel(channel).receive = start;
    }

    @Implementation
    protected static synchronized void setPlayout(int channel, boolean start) throws PluginException {
        channel(channel).playout = start;
    }

    // devices

    @Implementation
    protected static String[] listDevices(boolean isInput) {
        return isInput ? new String[] { "Microphone" } : new String[] { "Speaker", "LoudSpeaker" };
    }

    @Implementation
    protected static synchronized void setOutputVolume(int channel, int level) throws PluginException {
        channel(channel).outputVolume = level;
    }

    @Implementation
    protected static synchronized int getOutputVolume(int channel) throws PluginException {
        return channel(channel).outputVolume;
    }

    @Implementation
    protected static synchronized void setInputVolume(int channel, int level) throws PluginException {
        channel(channel).inputVolume = level;
    }

    @Implementation
    protected static synchronized void setLoudspeakerStatus(boolean enabled) {
        loudspeaker = enabled;
    }

    // a null data stops playing
    @Implementation
    protected static synchronized void playToLocal(int channel, byte[] data, int lengthMs) throws PluginException {
        channel(channel).playing = data;
    }

    @Implementation
    protected static synchronized int getInputLevel(int channel) throws PluginException {
        channel(channel);
        return 0;
    }

    // audio processing

    @Implementation
    protected static synchronized boolean getNoiseSuppresion() {
        return noiseSuppression;
    }

    @Implementation
    protected static synchronized void setNoiseSuppresion(boolean enable) {
        noiseSuppression = enable;
    }

    @Implementation
    protected static synchronized void setAECMMode(int entry) {
        aecmMode = entry;
    }

    @Implementation
    protected static synchronized boolean getAEC() {
        return aec;
    }

    @Implementation
    protected static synchronized void setAEC(boolean enable) {
        aec = enable;
    }

    @Implementation
    protected static synchronized boolean getAGC() {
        return agc;
    }

    @Implementation
    protected static synchronized void setAGC(boolean enable) {
        agc = enable;
    }

    // RTCP and trace

    @Implementation
    protected static synchronized void setRTCP_CNAME(int channel, String name) throws PluginException {
        channel(channel).cname = name;
    }

    @Implementation
    protected static synchronized void sendRTCPKey(int channel, String cname, String key) throws PluginException {
        channel(channel);
    }

    @Implementation
    protected static synchronized void setTraceFilter(int filter) {
        traceFilter = filter;
    }
}

package com.dalnono.media;

import android.util.Log;

import com.dalnono.ice.Ice;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.DatagramSocket;
import java.util.List;

import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;

/**
 * One audio call leg: an AudioChannel plus optional ICE negotiation of its transport address. All
 * ICE state is read and written under the iceEvent monitor. Methods that send to the remote side
 * first wait for ICE to finish or give up.
 */
final class MediaLeg {

    /**
     * Longest time in milliseconds (10 s) that iceWait blocks for ICE to end. After that the leg
     * accepts remote media anyway.
     */
    private static final int IceWaitTimeout = 10000;

    private final String callLeg;

    private final AudioChannel audioChannel;

    /**
     * Used both as the lock for every ICE field and as the condition that iceDeinitialize signals
     * with notifyAll to wake threads in iceWait.
     */
    private final Object iceEvent = new Object();

    private Sdp remoteSdp;

    /**
     * Non-null only while ICE is set up and not yet accepted or torn down. Most code uses null to
     * mean "no ICE pending".
     */
    private Agent iceAgent; // ICE support

    /**
     * Set once and never cleared, so the agent is created at most once per leg. A failed setup or
     * a finished negotiation is never retried.
     */
    private boolean iceInitialized;

    /**
     * Records an activate() request made while ICE is still running. iceAccept carries it out
     * later, and deactivate() can cancel it.
     */
    private boolean iceActivate;

    private PropertyChangeListener iceListener;

    /**
     * Passed to createAgent, so it matters only if setRemoteSdp sets it before the first
     * iceInitialize. When getLocalSdp runs first, the default true is used.
     */
    private boolean bCompatibilityMode = true;

    /**
     * Instantiates a new MediaLeg.
     *
     * @param callLeg A string that identifies the call leg.
     * @throws PluginException the plugin exception
     */
    public MediaLeg(String callLeg) throws PluginException {
        this.callLeg = callLeg;
        audioChannel = new AudioChannel();
        remoteSdp = null;
        iceAgent = null;
        iceInitialized = false;
        iceActivate = false;
    }

    /**
     * Gets the call leg.
     *
     * @return the call leg
     */
    public String getCallLeg() {
        return callLeg;
    }

    /**
     * Logs the agent state and description only while an agent exists.
     */
    private void iceDebugLog() {
        if (iceAgent != null) {
            Log.d(Plugin.Log_Tag, String.format("%s: %s",
                    iceAgent.getState().toString(),
                    iceAgent.toString()));
        }
    }

    /**
     * Blocks until ICE ends or IceWaitTimeout passes. wait() releases the monitor, which lets the
     * listener thread reach iceDeinitialize and call notifyAll.
     */
    private void iceWait() {
        synchronized (iceEvent) {
            if (iceAgent != null) {
                try {
                    // An interrupt ends the wait early and is then handled like a timeout.
                    iceEvent.wait(IceWaitTimeout);
                } catch (InterruptedException ignored) {
                }
                // The agent is still set after a timeout, an interrupt or a spurious wakeup. Media
                // is then accepted without waiting longer for ICE.
                if (iceAgent != null) {
                    iceAccept();
                }
            }
        }
    }

    /**
     * controlling is true when this side offers (getLocalSdp) and false when it answers
     * (setRemoteSdp). Only the first call takes effect.
     */
    private void iceInitialize(boolean controlling) {
        synchronized (iceEvent) {
            if (!iceInitialized) {
                iceInitialized = true;
                final Ice ice = Plugin.getIce();
                // When no Ice service is available, the leg runs without ICE and uses the
                // addresses from the SDP.
                if (ice != null) {
                    try {
                        iceAgent = ice.createAgent(audioChannel.getMediaType(), audioChannel.getPort(), bCompatibilityMode);
                        iceAgent.setControlling(controlling);
                        iceListener = new PropertyChangeListener() {

                            @Override
                            public void propertyChange(PropertyChangeEvent event) {
                                final Object processingState = event.getNewValue();

                                Log.d(Plugin.Log_Tag, String.format("processingStates=%s", processingState.toString()));

                                // COMPLETED only sets the channel addresses from the selected
                                // pair. Media is accepted later, on TERMINATED or FAILED.
                                if (processingState == IceProcessingState.COMPLETED) {
                                    IceMediaStream stream = iceAgent.getStream(audioChannel.getMediaType());

                                    Component component = stream.getComponent(Component.RTP);

                                    CandidatePair pair = component.getSelectedPair();
                                    TransportAddress localAddress = pair.getLocalCandidate().getTransportAddress();
                                    TransportAddress remoteAddress = pair.getRemoteCandidate().getTransportAddress();

                                    Log.d(Plugin.Log_Tag, String.format("[ICE] localAddres=%s", localAddress.toString()));
                                    Log.d(Plugin.Log_Tag, String.format("[ICE] remoteAddres=%s", remoteAddress.toString()));

                                    audioChannel.setLocalAddress(localAddress.getHostAddress(), localAddress.getPort());
                                    audioChannel.setRemoteAddress(remoteAddress.getHostAddress(), remoteAddress.getPort());
                                } else if (processingState == IceProcessingState.TERMINATED || processingState == IceProcessingState.FAILED) {
                                    iceAccept();
                                }
                            }
                        };

                        iceAgent.addStateChangeListener(iceListener);

                        iceDebugLog();
                    } catch (Throwable e) {
                        Log.e(Plugin.Log_Tag, "Failed to initialize ICE", e);
                        iceDeinitialize();
                    }
                }
            }
        }
    }

    /**
     * Ends ICE for this leg: it frees the candidate ports, accepts the remote media, runs any
     * deferred activation, then drops the agent.
     */
    private void iceAccept() {
        synchronized (iceEvent) {
            Log.d(Plugin.Log_Tag, "[ICE] Accept: " + Boolean.toString(iceActivate));

            // The agent was created on the audio channel's port. Its candidate sockets are closed
            // before the channel takes over. The 500 ms pause runs only if a socket was actually
            // closed.
            if (iceCloseSockets()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }

            try {
                audioChannel.acceptRemoteMedia();
            } catch (PluginException e) {
                Log.e(Plugin.Log_Tag, "Failed to accept remote media", e);
            }

            if (iceActivate) {
                try {
                    // ignoreIce is true because the agent is still set here, and activate(false)
                    // would only defer the request again.
                    activate(true);
                } catch (PluginException e) {
                    Log.e(Plugin.Log_Tag, "Failed to activate", e);
                }
                iceActivate = false;
            }
        }

        iceDeinitialize();
    }

    /**
     * notifyAll runs even when there is no agent, so a waiter in iceWait always wakes.
     */
    private void iceDeinitialize() {
        Agent agent;
        synchronized (iceEvent) {
            iceEvent.notifyAll();
            if (iceAgent == null) {
                return;
            }

            // The listener is removed first, so events raised while the agent shuts down cannot
            // re-enter iceAccept.
            iceAgent.removeStateChangeListener(iceListener);

            iceCloseSockets();

            // The field is cleared under the lock so other threads see "no ICE" at once. free()
            // then runs outside the lock.
            agent = iceAgent;
            iceAgent = null;
            iceListener = null;
        }
        agent.free();
    }

    /**
     * Returns true if at least one candidate socket was closed. It runs twice on the accept path,
     * and closing an already closed DatagramSocket has no effect.
     */
    private boolean iceCloseSockets() {
        boolean res = false;
        synchronized (iceEvent) {
            if (iceAgent != null) {
                for (IceMediaStream stream : iceAgent.getStreams()) {
                    for (Component component : stream.getComponents()) {
                        for (LocalCandidate cand : component.getLocalCandidates()) {
                            DatagramSocket socket = cand.getDatagramSocket();
                            socket.close();
                            res = true;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Gets local ip.
     *
     * @return The local IP address. May return null if request cannot be satisfied by the current network routes.
     * @throws PluginException the plugin exception
     */
    private String getLocalIp() throws PluginException {
        // Picks the local address that routes toward the remote IP. Before a remote SDP is set,
        // the remote IP is null.
        return Plugin.getPortManager()
                .getLocalIp(getRemoteIp());
    }

    private String getRemoteIp() throws PluginException {
        return (remoteSdp == null) ?
                null : remoteSdp.getIp();
    }

    /**
     * Gets the Sdp object containing the local media information.
     *
     * @return The local Sdp object.
     * @throws PluginException the plugin exception
     */
    public Sdp getLocalSdp() throws PluginException {
        // A no-op if setRemoteSdp already created the agent as non-controlling.
        iceInitialize(true);

        String localIp = getLocalIp();
        Sdp localSdp = new Sdp(localIp);

        SdpMedia audioMedia = audioChannel.getLocalMedia();
        localSdp.putMedia(audioMedia);

        // ICE password and ufrag are written at session level and again at media level. Candidates
        // from every component go on the audio media only.
        synchronized (iceEvent) {
            if (iceAgent != null) {
                localSdp.putAttr(SdpAttribute.createIcePwd(iceAgent.getLocalPassword()));
                localSdp.putAttr(SdpAttribute.createIceUfrag(iceAgent.getLocalUfrag()));

                final IceMediaStream stream = iceAgent.getStream(audioChannel.getMediaType());
                for (Component component : stream.getComponents()) {
                    for (LocalCandidate cand : component.getLocalCandidates()) {
                        audioMedia.putAttr(SdpAttribute.createCandidate(cand));
                    }
                }
                audioMedia.putAttr(SdpAttribute.createIcePwd(iceAgent.getLocalPassword()));
                audioMedia.putAttr(SdpAttribute.createIceUfrag(iceAgent.getLocalUfrag()));

                iceDebugLog();
            }
        }

        return localSdp;
    }

    /**
     * Sets the Sdp object containing the remote media information.
     *
     * @param sdp The remote Sdp object.
     * @throws PluginException the plugin exception
     */
    public void setRemoteSdp(Sdp sdp) throws PluginException {
        remoteSdp = sdp;
        // A null sdp, or one without audio media, clears the channel's remote media.
        final SdpMedia remoteAudioMedia = remoteSdp == null ?
                null : remoteSdp.getMedia(audioChannel.getMediaType());

        audioChannel.setRemoteMedia(remoteAudioMedia, false);

        if (remoteSdp != null){
            String versionStr = remoteSdp.getSessionVersion();

            try {
                // Session version "1" or "0" gives true, and "2" gives false. A null version also
                // ends up false, because parseLong(null) throws NumberFormatException.
                bCompatibilityMode = Long.parseLong(versionStr) < 2;
            } catch (NumberFormatException e) {
                // a version that is not a number is not an old plugin's
                bCompatibilityMode = false;
            }
        }

        // Must come after the compatibility mode is set, because the agent is created with it.
        iceInitialize(false);

        synchronized (iceEvent) {
            if (remoteSdp != null &&
                    remoteAudioMedia != null &&
                    iceAgent != null) {

                // A later SDP leaves a running negotiation alone. It also skips acceptRemoteMedia,
                // which iceAccept will do.
                if (iceAgent.isStarted()) {
                    return;
                }

                final IceMediaStream stream = iceAgent.getStream(audioChannel.getMediaType());

                boolean hasRemoteCandidate = false;
                final List<String> candidates = remoteAudioMedia.getAttrs(SdpAttribute.Candidate);
                for (String candidate : candidates) {
                    RemoteCandidate remoteCandidate = SdpAttribute.parseCandidate(candidate, stream);
                    // ICE proceeds only if at least one candidate line parses.
                    if (remoteCandidate != null) {
                        hasRemoteCandidate = true;
                    }
                }
                if (hasRemoteCandidate) {
                    String ufrag = remoteAudioMedia.getAttr(SdpAttribute.IceUfrag);
                    String pwd = remoteAudioMedia.getAttr(SdpAttribute.IcePwd);

                    // Media-level credentials win. Session-level ones are the fallback for each
                    // value separately.
                    if (ufrag == null) {
                        ufrag = remoteSdp.getAttr(SdpAttribute.IceUfrag);
                    }
                    if (pwd == null) {
                        pwd = remoteSdp.getAttr(SdpAttribute.IcePwd);
                    }

                    if (ufrag != null && pwd != null) {
                        stream.setRemotePassword(pwd);
                        stream.setRemoteUfrag(ufrag);

                        iceAgent.startConnectivityEstablishment();
                        // Media is accepted later from the listener, not here.
                        return;
                    }
                }

                // No usable candidate, or a missing ufrag or password: ICE is dropped and the SDP
                // media is accepted directly below.
                iceDeinitialize();
            }
        }

        // Reached when there is no ICE, no remote SDP, no audio media, or ICE was just dropped.
        audioChannel.acceptRemoteMedia();
    }

    /**
     * Gets the remote Sdp object.
     *
     * @return The remote Sdp object.
     */
    public Sdp getRemoteSdp() {
        return remoteSdp;
    }

    /**
     * Destroy.
     *
     * @throws PluginException the plugin exception
     */
    public void destroy() throws PluginException {
        // ICE goes first so its candidate sockets are closed before the channel is destroyed.
        iceDeinitialize();
        audioChannel.destroy();
    }

    /**
     * Activate.
     *
     * @param ignoreIce the ignore ice
     * @throws PluginException the plugin exception
     */
    private void activate(boolean ignoreIce) throws PluginException {
        // While ICE runs, the request is only recorded. iceAccept activates later.
        if (!ignoreIce) {
            synchronized (iceEvent) {
                if (iceAgent != null) {
                    iceActivate = true;
                    return;
                }
            }
        }
        audioChannel.activate();
    }

    /**
     * Activates the media in both directions.
     *
     * @throws PluginException the plugin exception
     */
    public void activate() throws PluginException {
        activate(false);
    }

    /**
     * Deactivates the media in both directions.
     *
     * @throws PluginException the plugin exception
     */
    public void deactivate() throws PluginException {
        synchronized (iceEvent) {
            // Cancels an activation still waiting on ICE, so there is nothing to deactivate.
            if (iceActivate) {
                iceActivate = false;
                return;
            }
            // ICE is still running and the channel was never activated through this leg.
            if (iceAgent != null) {
                return;
            }
        }
        iceWait();
        audioChannel.deactivate();
    }

    /**
     * Sets the output volume scaling factor.
     *
     * @param level The scaling factor (0-100%).
     * @throws PluginException the plugin exception
     */
    public void setOutputVolume(int level) throws PluginException {
        audioChannel.setOutputVolume(level);
    }

    /**
     * Sets the input volume scaling factor.
     *
     * @param level The scaling factor (0-100%).
     * @throws PluginException the plugin exception
     */
    public void setInputVolume(int level) throws PluginException {
        audioChannel.setInputVolume(level);
    }

    /**
     * Sends a DMTF symbol to the remote party.
     *
     * @param symbol The symbol.
     * @throws PluginException the plugin exception
     */
    public void sendDTMF(String symbol) throws PluginException {
        // This and the other remote-bound calls first block for up to 10 s, so the media goes to
        // the address ICE settled on.
        iceWait();
        audioChannel.sendDTMF(symbol);
    }

    /**
     * Changes the audio hold status.
     *
     * @param hold Set to true to hold the call, and false to resume it.
     * @throws PluginException the plugin exception
     */
    public void setHold(boolean hold) throws PluginException {
        audioChannel.setHold(hold);
    }

    /**
     * Gets the current input audio energy level.
     *
     * @return The current input audio energy level.
     * @throws PluginException the plugin exception
     */
    public int getInputLevel() throws PluginException {
        return audioChannel.getInputLevel();
    }

    /**
     * Connects to the mixer.
     *
     * @param addCsrs Set to true to add this call leg to the list of the mixed media CSRs.
     * @throws PluginException the plugin exception
     */
    public void attachToMixer(boolean addCsrs) throws PluginException {
        audioChannel.attachToMixer(addCsrs);
    }

    /**
     * Disconnects from the mixer.
     *
     * @throws PluginException the plugin exception
     */
    public void detachFromMixer() throws PluginException {
        audioChannel.detachFromMixer();
    }

    /**
     * Changes the local mute status.
     *
     * @param mute Set to true to mute the media traveling from local.
     * @throws PluginException the plugin exception
     */
    public void setMute(boolean mute) throws PluginException {
        audioChannel.setMute(mute);
    }

    /**
     * Gets the local mute status.
     *
     * @return The local mute status.
     * @throws PluginException the plugin exception
     */
    public boolean getMute() throws PluginException {
        return audioChannel.getMute();
    }

    /**
     * Changes the remote mute status.
     *
     * @param mute Set to true to mute the media traveling from remote.
     * @throws PluginException the plugin exception
     */
    public void setMuteRemote(boolean mute) throws PluginException {
        iceWait();
        audioChannel.setMuteRemote(mute);
    }

    /**
     * Gets the remote mute status.
     *
     * @return The remote mute status.
     * @throws PluginException the plugin exception
     */
    public boolean getMuteRemote() throws PluginException {
        return audioChannel.getMuteRemote();
    }

    /**
     * Starts playing audio data to the local party.
     *
     * @param data       The Base64-encoded audio data.
     * @param durationMs Maximum number of milliseconds to play or 0 to disable.
     * @throws PluginException the plugin exception
     */
    public void playToLocal(String data, int durationMs) throws PluginException {
        audioChannel.playToLocal(data, durationMs);
    }

    /**
     * Starts playing a chunked file to the local party.
     *
     * @param chunkedData The chunked data.
     * @param durationMs  Maximum number of milliseconds to play or 0 to disable.
     * @throws PluginException the plugin exception
     */
    public void playToLocal(byte[] chunkedData, int durationMs) throws PluginException {
        audioChannel.playToLocal(chunkedData, durationMs);
    }

    /**
     * Starts playing audio data to the remote party.
     *
     * @param data       The Base64-encoded audio data.
     * @param durationMs Maximum number of milliseconds to play or 0 to disable.
     * @throws PluginException the plugin exception
     */
    public void playToRemote(String data, int durationMs) throws PluginException {
        iceWait();
        audioChannel.playToRemote(data, durationMs);
    }

    /**
     * Starts playing a chunked file to the remote party.
     *
     * @param chunkedData The chunked data.
     * @param durationMs  Maximum number of milliseconds to play or 0 to disable.
     * @throws PluginException the plugin exception
     */
    public void playToRemote(byte[] chunkedData, int durationMs) throws PluginException {
        iceWait();
        audioChannel.playToRemote(chunkedData, durationMs);
    }

    /**
     * Updates the volume scaling factor.
     *
     * @param amplification The default amplification, scaled down by the output volume.
     * @throws PluginException the plugin exception
     */
    public void updateVolumeScaling(double amplification) throws PluginException {
        audioChannel.updateVolumeScaling(amplification);
    }
}

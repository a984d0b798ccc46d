/*
 * Drives one native audio channel for a call leg: the channel handle is taken at construction, and
 * every operation forwards to GIPSWrapper with it. setRemoteMedia stores the remote SDP media and
 * acceptRemoteMedia applies it, binding the local receiver, choosing a send codec and setting the
 * destination. activate and deactivate then start and stop sending. Local ports come from the
 * plugin's port manager and are released on destroy. The sendStatus, receiveStatus and muteRemote
 * fields keep the requested state so that rebinding or unmuting can reapply it. Remote address
 * overrides apply only while the remote media still matches what was seen when they were set.
 */
package com.dalnono.media;

import android.util.Log;

import com.dalnono.util.Base64;

import java.util.List;

final class AudioChannel
{
	/**
	 * Native handle; destroy sets it to -1 after deleting the native channel.
	 */
	private int channel = GIPSWrapper.createChannel();
	private SdpMedia remoteMedia = null;
	/**
	 * Local record of hold, used only to mark the offered SDP as send-only; getHold asks the
	 * native layer instead.
	 */
	private boolean hold = false;
	private boolean mute = false;
	private boolean muteRemote = false;
	/**
	 * Requested receive and send states; the native call may still get false because of a remote
	 * mute or a send-only remote.
	 */
	private boolean receiveStatus = false;
	private boolean sendStatus = false;
	private int port = 0;
	private String localIp = null;
	private int localPort = 0;
	/**
	 * Override set through setRemoteAddress; the Orig fields hold the SDP address as it was at
	 * that moment.
	 */
	private String remoteIp = null;
	private String remoteOrigIp;
	private int remotePort = 0;
	private int remoteOrigPort;
	
	/**
	 * DTMF lengths passed to the native layer as lengthMs; a requested length is clamped to
	 * 100..400.
	 */
	private static final int DefaultDtmfLength = 160;
	private static final int MinDtmfLength = 100;
	private static final int MaxDtmfLength = 400;
	
	public AudioChannel() throws PluginException
	{
		// Playout starts as soon as the channel exists; remote audio still needs setReceive.
		setPlayout(true);
	}
	
	public void destroy() throws PluginException
	{
		setPlayout(false);
		GIPSWrapper.deleteChannel(channel);
		channel = -1;
		// Returns the port to the port manager; a later getPort would take a fresh one.
		releasePort();
	}
	
	public void setRemoteMedia(SdpMedia remoteMedia, boolean immediate) throws PluginException
	{
		this.remoteMedia = remoteMedia;
		
		if (immediate)
			acceptRemoteMedia();
	}
	
	public void acceptRemoteMedia() throws PluginException
	{		
		// Without remote media, only receiving stops; playout and sending are left as they are.
		if (remoteMedia == null)
		{
			setReceive(false);
		}
		else
		{
			// Playout and receiving stop while the local receiver and codec change, then restart
			// in reverse order; the send destination is set last.
			setPlayout(false);
			setReceive(false);
			setLocalReceiver();
			setCodec();
			setReceive(true);
			setPlayout(true);
			setSendDestination();
		}
	}

	public String getMediaType()
	{
		return SdpMedia.Type_Audio;
	}
	
	public SdpMedia getLocalMedia() throws PluginException
	{
		SdpMedia localMedia = new SdpMedia(getMediaType(), getLocalIp(), getLocalPort(), remoteMedia);
		// On hold, the offer is marked send-only; otherwise the direction is left to SdpMedia.
		if (hold) localMedia.setDirection(SdpMedia.Direction_SendOnly);
		return localMedia;
	}
	
	private void releasePort()
	{
		if (port != 0)
		{
			Plugin.getPortManager().releasePort(port);
			port = 0;
		}
	}
	
	private String getIp() throws PluginException
	{
		// The port manager picks the local address from the remote address, which is null before
		// any remote media is known.
		return Plugin.getPortManager().getLocalIp(getRemoteIp());
	}
	
	int getPort()
	{
		// A port is taken lazily on first use and kept until releasePort.
		if (port == 0)
		{
			port = Plugin.getPortManager().getPort();
		}
		return port;
	}
	
	private String getLocalIp() throws PluginException
	{
		return (localIp == null || localIp.length() == 0) ? getIp() : localIp;
	}
	
	private int getLocalPort()
	{
		return (localPort != 0) ? localPort : getPort();
	}
	
	private String getRemoteIp()
	{
		// The override is used only while it is non-empty and the SDP address is unchanged since
		// it was set; otherwise the SDP address is used, or null when there is none.
		return (useDataFromMedia() || remoteIp == null || remoteIp.length() == 0) ? (remoteMedia == null) ? null : remoteMedia.getIp() : remoteIp;
	}
	
	private int getRemotePort()
	{
		// Same rule as getRemoteIp: an override of 7000 with the SDP port still at 5004 gives
		// 7000; after new SDP with port 5006 it gives 5006.
		return (useDataFromMedia() || remotePort == 0) ? (remoteMedia == null) ? 0 : remoteMedia.getPort() : remotePort;
	}
	
	public void activate() throws PluginException
	{
		// Remote media must already be set, because setCodec and setSendDestination throw without
		// it.
		setCodec();
		setSendDestination();
		setSend(true);
	}
	
	public void deactivate() throws PluginException
	{
		setSend(false);
	}
	
	public void setOutputVolume(int volume) throws PluginException
	{
		GIPSWrapper.setOutputVolume(channel, volume);
	}

	public int getOutputVolume() throws PluginException
	{
		return GIPSWrapper.getOutputVolume(channel);
	}
	
	public void setInputVolume(int volume) throws PluginException
	{
		GIPSWrapper.setInputVolume(channel, volume);
	}
	
	private void setLocalReceiver() throws PluginException
	{
		// Sending pauses around the rebind and is restored by updateSend only if it had been
		// requested.
		if (sendStatus) GIPSWrapper.setSend(channel, false);
		Log.d(Plugin.Log_Tag, String.format("LocalReceiver: %s:%d", getIp(), getPort()));
		GIPSWrapper.setLocalReceiver(channel, getIp(), getPort());
		updateSend();
	}
	
	private void setSendDestination() throws PluginException
	{
		if (remoteMedia == null) throw new PluginException("No remote media");
		if (sendStatus) GIPSWrapper.setSend(channel, false); 
		Log.d(Plugin.Log_Tag, String.format("destination: %s:%d", getRemoteIp(), getRemotePort()));
		GIPSWrapper.setSendDestination(channel, getRemoteIp(), getRemotePort());
		updateSend();
	}
	
	private void setReceive(boolean receive) throws PluginException
	{
		receiveStatus = receive;
		// A muted remote keeps native receiving off, while receiveStatus still remembers the
		// request.
		GIPSWrapper.setReceive(channel, receive && !muteRemote);
	}
	
	private void setPlayout(boolean playout) throws PluginException
	{
		GIPSWrapper.setPlayout(channel, playout);
	}
	
	private void setSend(boolean send) throws PluginException
	{
		sendStatus = send;
		// When the remote is send-only, nothing is sent, but sendStatus stays true so a later
		// updateSend tries again.
		if (remoteMedia != null && SdpMedia.Direction_SendOnly.equals(remoteMedia.getDirection())) send = false;
		GIPSWrapper.setSend(channel, send);
		
		// RTCP setup failures are only logged, so they never undo starting the send.
		if (send) try
		{
			setRTCP_CNAME();
			sendRTCPKey();
		}
		catch (PluginException ex)
		{
			Log.w(Plugin.Log_Tag, "Failed to send RTCP key", ex);
		}
	}
	
	private void updateSend() throws PluginException
	{
		// Reapplies sending only when it was on, which also repeats the CNAME and RTCP key.
		if (sendStatus) setSend(sendStatus);
	}

	private void setCodec() throws PluginException
	{
		if (remoteMedia == null) throw new PluginException("No remote media");
		
		// The remote telephone-event payload type is registered before the audio codec is chosen.
		SdpCodec codec = remoteMedia.getTelephoneEvent();
		if (codec != null)
			GIPSWrapper.setSendTelephoneEventPayloadType(channel, codec.getId());
		
		SdpCodec[] localCodecs = GIPSWrapper.getCodecs();
		List<SdpCodec> remoteCodecs = remoteMedia.getCodecs();
		
		// Remote order sets preference: the first remote codec equal to any local one is used, and
		// the search ends.
		for (SdpCodec remoteCodec : remoteCodecs)
		{
			for (SdpCodec localCodec : localCodecs)
			{
				if (remoteCodec.equals(localCodec))
				{
					int codecId = localCodec.getId(); 
					// If the local id is at or above CustomIdRange_Min and differs from the remote
					// id, the remote id is used, so a dynamic payload number agreed in SDP wins; a
					// lower id keeps its local value.
					if (codecId != remoteCodec.getId() && codecId >= SdpCodec.CustomIdRange_Min)
						codecId = remoteCodec.getId();
					
					GIPSWrapper.setSendCodec(channel,
												codecId, 
												localCodec.getClearName(),
												localCodec.getSamplingRate());
					return;
				}
			}
		}
		
		// Reached when no remote codec matches, including when the remote list is empty.
		throw new PluginException("No available codecs");
	}
	
	private String getCname() throws PluginException
	{
		// The CNAME uses the same local IP that the receiver binds to.
		return "android@" + getIp();
	}
	
	private void setRTCP_CNAME() throws PluginException
	{
		GIPSWrapper.setRTCP_CNAME(channel, getCname());
	}
	
	private void sendRTCPKey() throws PluginException
	{
		// No key is sent when the remote media carries no rtcpping value.
		if (remoteMedia == null || remoteMedia.getRtcpping() == null) return;
		GIPSWrapper.sendRTCPKey(channel, getCname(), remoteMedia.getRtcpping());
	}
	
	public void sendDTMF(String dtmfString) throws PluginException
	{
		if (dtmfString == null || dtmfString.length() == 0) return;
		
		int telephoneEventId;
		
		// Only the first character picks the event: * and # give 10 and 11, A to D give 12 to 15,
		// and digits give 0 to 9; anything else makes digit return -1 and the call is ignored.
		switch (dtmfString.charAt(0))
		{
			case '*': telephoneEventId = 10; break;
			case '#': telephoneEventId = 11; break;
			case 'A': telephoneEventId = 12; break;
			case 'B': telephoneEventId = 13; break;
			case 'C': telephoneEventId = 14; break;
			case 'D': telephoneEventId = 15; break;
			default: telephoneEventId = Character.digit(dtmfString.charAt(0), 10); // -1: no digit
		}
		
		if (telephoneEventId < 0) return;
		
		int length = DefaultDtmfLength;
		
		// A suffix after a dash sets the length: "5-250" sends 250, "5-50" is raised to 100,
		// "5-900" is cut to 400 and "5-" keeps 160; a non-numeric suffix makes parseInt throw
		// NumberFormatException.
		int dashPos = dtmfString.indexOf('-');
		if (dashPos >= 0)
		{
			dtmfString = dtmfString.substring(dashPos + 1);
			if (dtmfString.length() > 0)
				length = Integer.parseInt(dtmfString);
			if (length < MinDtmfLength)
				length = MinDtmfLength;
			else if (length > MaxDtmfLength)
				length = MaxDtmfLength;
		}
		
		// Out-of-band events are used only when the remote offered a telephone-event codec.
		boolean outOfBand = remoteMedia != null && remoteMedia.getTelephoneEvent() != null;
		GIPSWrapper.sendTelephoneEvent(channel, telephoneEventId, length, outOfBand);
	}
	
	public void setHold(boolean hold) throws PluginException
	{
		GIPSWrapper.setHold(channel, hold);
		// The field is updated only after the native call succeeds.
		this.hold = hold;
	}
	
	public boolean getHold() throws PluginException
	{
		return GIPSWrapper.getHold(channel);
	}
	
	public int getInputLevel() throws PluginException
	{
		return GIPSWrapper.getInputLevel(channel);
	}
	
	public void attachToMixer(boolean includeCsrcs) throws PluginException
	{
		GIPSWrapper.setConferenceStatus(channel, true, includeCsrcs);
	}
	
	public void detachFromMixer() throws PluginException
	{
		GIPSWrapper.setConferenceStatus(channel, false, false);
	}
	
	public boolean isAttachedToMixer() throws PluginException
	{
		return GIPSWrapper.getConferenceStatus(channel);
	}
	
	public void setMute(boolean mute) throws PluginException
	{
		GIPSWrapper.setMute(channel, mute);
		this.mute = mute;
	}
	
	public boolean getMute() throws PluginException
	{
		return mute;
	}
	
	public void setMuteRemote(boolean mute) throws PluginException
	{
		muteRemote = mute;
		// Reapplies the last requested receive state so the new mute takes effect at once.
		setReceive(receiveStatus);
	}
	
	public boolean getMuteRemote() throws PluginException
	{
		return muteRemote;
	}
	
	public void playToLocal(String data, int micStopMsec) throws PluginException
	{
		byte[] dataRaw = null;
		// Null or empty text passes null bytes on to the native call.
		if (data != null && data.length() > 0)
			dataRaw = Base64.decodeLines(data);
		
		playToLocal(dataRaw, micStopMsec);
	}
	
	public void playToLocal(byte[] data, int micStopMsec) throws PluginException
	{
		GIPSWrapper.playToLocal(channel, data, micStopMsec);
	}
	
	public void playToRemote(String data, int micStopMsec) throws PluginException
	{
		byte[] dataRaw = null;
		if (data != null && data.length() > 0)
			dataRaw = Base64.decodeLines(data);
		
		playToRemote(dataRaw, micStopMsec);
	}
	
	public void playToRemote(byte[] data, int micStopMsec) throws PluginException
	{
		GIPSWrapper.playToRemote(channel, data, micStopMsec);
	}
	
	void setLocalAddress(String ip, int port)
	{
	}
	
	private boolean useDataFromMedia()
	{
		// True once the remote media differs in IP or port from what setRemoteAddress captured; it
		// stays false while no port was captured.
		return remoteMedia != null && remoteOrigIp != null && remoteOrigPort != 0 && (!remoteOrigIp.equals(remoteMedia.getIp()) || remoteOrigPort != remoteMedia.getPort());
	}
	
	void setRemoteAddress(String ip, int port)
	{
		// Snapshot of the SDP address at override time, which useDataFromMedia compares against
		// later SDP.
		remoteOrigIp = (remoteMedia == null) ? null : remoteMedia.getIp();
		remoteOrigPort = (remoteMedia == null) ? 0 : remoteMedia.getPort();
		remoteIp = ip;
		remotePort = port;
	}
	
	public void updateVolumeScaling(double defaultAmplification)
	{
		// A PluginException is swallowed, leaving the amplification unchanged.
		try {
			// Gain falls as output volume rises: volume 0 gives a factor of 1, volume 75 gives
			// sqrt(0.25) = 0.5 and volume 100 gives 0.
			double amp = defaultAmplification * Math.sqrt((100.0 - getOutputVolume()) / 100.0);
			GIPSWrapper.setAmplification(channel, amp);
		}
		catch (PluginException pex) {
		}
	}
	
}

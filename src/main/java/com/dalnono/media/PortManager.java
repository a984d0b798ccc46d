/*
 * Picks a usable non-loopback local address and hands out UDP port pairs for media streams. Each
 * allocation is a base port, stepped by 2 from portFrom, whose next port is also probed, so a
 * stream gets base and base+1. Allocated bases stay in portsInUse until releasePort. This matters
 * because isPortFree only binds briefly and cannot see ports that were handed out but not yet
 * bound. The instance methods are synchronized and share the interval, the round-robin cursor and
 * the pinned local address.
 */
package com.dalnono.media;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public final class PortManager {
	
	public static final int
		DefaultRTPPort = 50000,
		DefaultRTPPortInterval = 1000;
	
	private static final String DefaultRemoteIp = "8.8.8.8";
	
	private static final int
		DefaultTestPort = 80,
		PortStep = 2;

	private int
		portFrom = DefaultRTPPort,
		portTill = portFrom + DefaultRTPPortInterval,
		lastUsedPort = portFrom - PortStep;
	private boolean useRoundRobin = true;
	private final Set<Integer> portsInUse = new HashSet<Integer>();
	/**
	 * Address pinned by setLocalIp; while it is null, getLocalIp detects an address again on every
	 * call.
	 */
	private String mLocalIp = null;
	
	/**
	 * Accepts ip only if it resolves, is not loopback and belongs to a local network interface.
	 * Otherwise it clears any pinned address, so detection resumes, and throws.
	 */
	public synchronized void setLocalIp(String ip) throws PluginException {
		boolean ok = true;
		try {
			InetAddress addr = InetAddress.getByName(ip);
			ok = !addr.isLoopbackAddress();
			if (ok)
				ok = NetworkInterface.getByInetAddress(addr) != null;
		} catch(IOException e) {
			ok = false;
		}
		if (!ok) {
			mLocalIp = null;
			throw new PluginException("Bad local ip");
		} else {
			mLocalIp = ip;
			return;
		}
	}
	
	public synchronized String getLocalIp() throws PluginException
	{
		return getLocalIp(null);
	}
	
	/**
	 * Tries each source in turn while the result is still null or loopback. First the pinned
	 * address, then the local address the OS picks when a UDP socket is connected toward remoteIp
	 * (connecting sends nothing). Then InetAddress.getLocalHost, then the first non-loopback
	 * address of any interface. Failures fall through silently.
	 */
	public synchronized String getLocalIp(String remoteIp) throws PluginException {
		
		if (mLocalIp != null)
			return mLocalIp;

		if (remoteIp == null)
			remoteIp = DefaultRemoteIp;
		
		InetAddress localAddr = null;
		
		if (localAddr == null || localAddr.isLoopbackAddress())
			try {
				DatagramSocket s = new DatagramSocket();
				try {
					InetSocketAddress sa = new InetSocketAddress(remoteIp, DefaultTestPort);
					s.connect(sa);
					localAddr = s.getLocalAddress();
				} finally {
					s.close();
				}
			} catch (IOException e) {
			}

		if (localAddr == null || localAddr.isLoopbackAddress())
			try {
				localAddr = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
			}

		if (localAddr == null || localAddr.isLoopbackAddress()) {
			Enumeration<NetworkInterface> ifaces = null;
			try {
				ifaces = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e) {
				// do nothing
			}
			if (ifaces != null)
				for (; ifaces.hasMoreElements();) {
					Enumeration<InetAddress> addrs = ifaces.nextElement().getInetAddresses();
					for (; addrs.hasMoreElements();) {
						InetAddress addr = addrs.nextElement();
						if (!addr.isLoopbackAddress()) {
							localAddr = addr;
							break;
						}
					}
					if (localAddr != null && !localAddr.isLoopbackAddress())
						break;
				}
		}

		if (localAddr == null || localAddr.isLoopbackAddress())
			throw new PluginException("No local ip");

		return localAddr.getHostAddress();
	}
	
	public static boolean isLocalIp(String ip) {

		Enumeration<NetworkInterface> ifaces = null;
		try {
			ifaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			// do nothing
		}
		if (ifaces != null)
			for (; ifaces.hasMoreElements();) {
				Enumeration<InetAddress> addrs = ifaces.nextElement().getInetAddresses();
				for (; addrs.hasMoreElements();) {
					InetAddress addr = addrs.nextElement();
					// Matches on the exact text returned by getHostAddress, so ip must be written
					// in that same form.
					if (!addr.isLoopbackAddress() && addr.getHostAddress().equals(ip))
						return true;
				}
			}
		return false;
	}

	/**
	 * Sets the inclusive range scanned by getPort and restarts the round-robin cursor at portFrom;
	 * ports already allocated stay in portsInUse.
	 */
	public synchronized void setInterval(int portFrom, int portTill, boolean useRoundRobinIntervalAllocation) {
		this.portFrom = portFrom;
		this.portTill = portTill;
		this.lastUsedPort = portFrom - PortStep;
		this.useRoundRobin = useRoundRobinIntervalAllocation;
	}

	/**
	 * With the defaults and round robin, the first call checks 50000 and 50001 and returns 50000,
	 * and the next call starts at 50002. Past portTill the scan wraps from portFrom up to
	 * lastUsedPort. It returns -1 when no pair fits.
	 */
	public synchronized int getPort() {
		int result;
		boolean ok = false;
		result = useRoundRobin
				? (lastUsedPort + PortStep)
						: portFrom;
				for (; result <= portTill; result += PortStep)
					if (!portsInUse.contains(result) && isPortFree(result))
						if (isPortFree(result + 1)) {
							ok = true;
							break;
						}
				if (useRoundRobin && !ok)
					for (result = portFrom; result < lastUsedPort; result += PortStep) {
						if (!portsInUse.contains(result) && isPortFree(result))
							if (isPortFree(result + 1)) {
								ok = true;
								break;
							}
					}
				if (!ok)
					result = -1;
				else {
					portsInUse.add(result);
					lastUsedPort = result;
				}
				return result;
	}

	public synchronized void releasePort(int port)
	{
		portsInUse.remove(port);
	}
	
	public static boolean isPortFree(int port) {
		boolean result = true;

		try {
			DatagramSocket s = new DatagramSocket(port);
			s.close();
		} catch (IOException ioex) {
			result = false;
		}
		return result;
	}
}

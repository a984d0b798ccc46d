/*
 * Exercises the media plugin's call legs, SDP handling and ICE candidates under Robolectric.
 * Plugin is driven through static calls, so STUN settings and legs persist across tests; each test
 * therefore creates its own legs, agents and sockets and frees them in finally. The STUN tests
 * bind a local UDP socket on a system-chosen port, giving the plugin a live address with no
 * outside network. The parsing tests feed text and XML SDP through Sdp and check that both forms,
 * and a round trip between them, agree.
 */
package com.dalnono.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private static final String Remote =
            "<sdp ip=\"[127.0.0.1]\" origIP=\"[127.0.0.1]\" sessionID=\"7\" sessionVersion=\"2\">"
            + "<media media=\"audio\" ip=\"[127.0.0.1]:4000\" protocol=\"RTP/AVP\" direction=\"sendrecv\">"
            + "<codec id=\"18\" name=\"G729/8000\"/><codec id=\"8\" name=\"PCMA/8000\"/>"
            + "<codec id=\"97\" name=\"telephone-event/8000\"/></media></sdp>";

    // the local address the legs use, so that no test looks up a route to the code's fixed remote address
    @Before
    public void localIp() throws Exception {
        // Takes the first non-loopback IPv4 address of any interface; if there is none, setLocalIP
        // is not called.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    Plugin.setLocalIP(a.getHostAddress());
                    return;
                }
    }

    @Test
    public void localSdpParsesBack() throws Exception {
        // Port 0 lets the system pick a free port; the socket only gives the STUN setting a live
        // local address, and the test never answers on it.
        DatagramSocket stun = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Agent remote = new Agent();
        // STUN is switched on before the leg is created and switched off in finally, so later
        // tests start with it off.
        Plugin.setUseStun(true, "127.0.0.1:" + stun.getLocalPort());
        try {
            Plugin.createLeg("out", "", "");
            // The same leg's description is fetched in both formats so the XML and text forms can
            // be compared value by value.
            Sdp xml = Sdp.parseXml(Plugin.getLocalSDP("out", "xml"));
            Sdp text = Sdp.parseSdp(Plugin.getLocalSDP("out", "sdp"));
            Plugin.destroyLeg("out");

            SdpMedia audio = xml.getMedia("audio");
            assertEquals("2", xml.getSessionVersion());
            // The local offer is expected to list PCMU, PCMA and telephone-event with ids 0, 8 and
            // 101, in that order.
            assertEquals("[[Codec: PCMU (0)], [Codec: PCMA (8)], [Codec: telephone-event (101)]]", audio.getCodecs().toString());
            assertEquals("0-16,32-49,64-89", audio.getTelephoneEvent().getFormat());
            assertEquals(xml.getIp(), text.getIp());
            assertEquals(audio.getPort(), text.getMedia("audio").getPort());
            assertNotNull(xml.getAttr("ice-ufrag"));
            // ice-ufrag is read at session level from the XML form but at media level from the
            // text form, and both must carry the same value.
            assertEquals(xml.getAttr("ice-ufrag"), text.getMedia("audio").getAttr("ice-ufrag"));
            assertEquals(xml.getAttr("ice-pwd"), audio.getAttr("ice-pwd"));

            // every candidate goes to its component of the remote agent's stream
            List<String> candidates = audio.getAttrs("candidate");
            assertEquals(candidates, text.getMedia("audio").getAttrs("candidate"));
            IceMediaStream stream = remote.createMediaStream("audio");
            // Two components, 1 and 2, as ICE numbers RTP and RTCP, each with its own port range
            // so each can take remote candidates.
            remote.createComponent(stream, Transport.UDP, 40000, 40000, 40100);
            remote.createComponent(stream, Transport.UDP, 40001, 40001, 40101);
            // parseCandidate must give a non-null result for each line, with the candidate text as
            // the failure message.
            for (String c : candidates)
                assertNotNull(c, SdpAttribute.parseCandidate(c, stream));
            // Every candidate must land on component 1 or 2, and at least one on component 2, so
            // the offer advertises the second component too.
            assertEquals(candidates.size(), stream.getComponent(1).getRemoteCandidateCount()
                    + stream.getComponent(2).getRemoteCandidateCount());
            assertTrue(stream.getComponent(2).getRemoteCandidateCount() > 0);
        } finally {
            Plugin.setUseStun(false, null);
            remote.free();
            stun.close();
        }
    }

    @Test
    public void gatedCallsAreRefusedWhileUnlicensed() throws Exception {
        // The challenge fed back unchanged as its own response must be rejected with this exact
        // message.
        String challenge = Plugin.getLicenseChallenge();
        assertEquals(172, challenge.length());
        try {
            Plugin.processLicenseResponse(challenge);
            fail();
        } catch (PluginException e) {
            assertEquals("Invalid license response", e.getMessage());
        }

        // Each of the seven gated calls runs in its own try, so a call that succeeds fails the
        // test with its index; each must throw PluginException with Not allowed.
        Plugin.createLeg("in", "", "");
        try {
            for (int call = 0; call < 7; call++)
                try {
                    switch (call) {
                    case 0: Plugin.setRemoteSDP("in", Remote, "xml"); break;
                    case 1: Plugin.activate("in"); break;
                    case 2: Plugin.deactivate("in"); break;
                    case 3: Plugin.sendDTMF("in", "5"); break;
                    // playToRemote is tried with both a string and a byte array, covering both
                    // overloads.
                    case 4: Plugin.playToRemote("in", "UklGRg==", 0); break;
                    case 5: Plugin.playToRemote("in", new byte[4], 0); break;
                    case 6: Plugin.setHold("in", true); break;
                    }
                    fail("call " + call + " allowed");
                } catch (PluginException e) {
                    assertEquals("Not allowed", e.getMessage());
                }
            // the calls that are not gated
            Plugin.playToLocal("in", "UklGRg==", 600000);
            Plugin.attachToMixer("in");
            Plugin.setMuteRemote("in", true);
            assertNotNull(Plugin.getLocalSDP("in", "xml"));
        } finally {
            Plugin.destroyLeg("in");
        }
    }

    @Test
    public void answerKeepsRemoteCodecsThatMatchLocalOnes() throws Exception {
        SdpMedia offer = Sdp.parseXml(Remote).getMedia("audio");
        // The answer is built against the offer for a new address and port; only PCMA and
        // telephone-event remain, keeping the offer's ids 8 and 97, and G729 is absent from the
        // local list checked in localSdpParsesBack.
        SdpMedia answer = new SdpMedia("audio", "127.0.0.1", 5000, offer);
        assertEquals("[[Codec: PCMA (8)], [Codec: telephone-event (97)]]", answer.getCodecs().toString());
        assertEquals(97, answer.getTelephoneEvent().getId());
        // Codec equality ignores payload id and name case but not sampling rate, which lets PCMA
        // match across different ids.
        assertTrue(new SdpCodec(120, "pcma", 8000).equals(new SdpCodec(8, "PCMA", 8000)));
        assertTrue(!new SdpCodec(120, "PCMA", 16000).equals(new SdpCodec(8, "PCMA", 8000)));
    }

    @Test
    public void attributesRoundTrip() throws Exception {
        // Text SDP with a value-less session flag, a candidate and an attribute x repeated at
        // media level.
        Sdp text = Sdp.parseSdp("v=0\no=- 1 2 IN IP4 127.0.0.1\nc=IN IP4 127.0.0.1\na=ice-lite\n"
                + "m=audio 4000 RTP/AVP 0\na=candidate:1 1 udp 5 127.0.0.1 4000 typ host\na=x:1\na=x:2\n");
        assertEquals("ice-lite", text.getAttrs().get(0).getName());
        // A value-less attribute keeps a null value, and repeated attributes keep their order.
        assertNull(text.getAttrs().get(0).getValue());
        assertEquals("[1, 2]", text.getMedia("audio").getAttrs("x").toString());
        assertTrue(text.toSdpString().contains("a=ice-lite\nm=audio"));

        Sdp xml = Sdp.parseXml(text.toXmlString());
        // After the XML round trip getAttr gives null for the value-less flag, while the attribute
        // list still names it first.
        assertNull(xml.getAttr("ice-lite"));
        assertEquals("ice-lite", xml.getAttrs().get(0).getName());
        assertEquals("1 1 udp 5 127.0.0.1 4000 typ host", xml.getMedia("audio").getAttr("candidate"));
        // getAttr gives the first of the repeated values, yet the XML output still holds the
        // second.
        assertEquals("1", xml.getMedia("audio").getAttr("x"));
        assertTrue(xml.toXmlString().contains("<attr name=\"x\">2</attr>"));
    }

    @Test
    public void linesEndedByCarriageReturnAndLineFeed() throws Exception {
        // CRLF endings must be stripped, so the rtpmap rate parses as 8000 and the direction reads
        // sendonly without a trailing carriage return.
        SdpMedia audio = Sdp.parseSdp("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\nc=IN IP4 127.0.0.1\r\n"
                + "m=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendonly\r\n").getMedia("audio");
        assertEquals(8000, audio.getCodecs().get(audio.getCodecs().size() - 1).getSamplingRate());
        assertEquals("sendonly", audio.getDirection());
    }

    @Test
    public void natTypeAsksTheConfiguredStunServerOnItsPort() throws Exception {
        // With no STUN server set, both an empty and a null address give the fixed text STUN not
        // using.
        Plugin.setStunServer("");
        assertEquals("STUN not using", Plugin.getNATType(""));
        assertEquals("STUN not using", Plugin.getNATType(null));
        DatagramSocket stun = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            // no address given: the configured server, which answers nothing here
            Plugin.setUseStun(true, "127.0.0.1:" + stun.getLocalPort());
            // The local socket never replies, so the probe must report Firewall; the receive then
            // proves a request reached the configured port, throwing after 100 ms if none arrived.
            assertEquals("|:Firewall;", Plugin.getNATType(null));
            stun.setSoTimeout(100);
            stun.receive(new DatagramPacket(new byte[512], 512));
        } finally {
            Plugin.setUseStun(false, null);
            stun.close();
        }
    }

    @Test
    public void candidateLines() throws Exception {
        Agent agent = new Agent();
        try {
            IceMediaStream stream = agent.createMediaStream("audio");
            agent.createComponent(stream, Transport.UDP, 40200, 40200, 40300);
            // Uppercase UDP and HOST plus raddr and rport are accepted, and the priority 99 is
            // stored on the candidate found by its address.
            assertNotNull(SdpAttribute.parseCandidate("7 1 UDP 99 127.0.0.1 4002 typ HOST raddr 127.0.0.1 rport 9", stream));
            assertEquals(99, stream.findRemoteCandidate(new TransportAddress("127.0.0.1", 4002, Transport.UDP)).getPriority());
            // Each of these is rejected: component 2 does not exist on this one-component stream,
            // the typ keyword is missing, and bogus is no candidate type; none adds a candidate,
            // so the count stays 1.
            assertNull(SdpAttribute.parseCandidate("7 2 udp 99 127.0.0.1 4004 typ host", stream));
            assertNull(SdpAttribute.parseCandidate("7 1 udp 99 127.0.0.1 4004 host", stream));
            assertNull(SdpAttribute.parseCandidate("7 1 udp 99 127.0.0.1 4004 typ bogus", stream));
            assertEquals(1, stream.getComponent(1).getRemoteCandidateCount());
        } finally {
            agent.free();
        }
    }
}

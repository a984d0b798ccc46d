/*
 * Builds ice4j agents that gather candidates through one STUN server over UDP and take the
 * controlled role in ICE negotiation. Each named media stream gets two UDP components, one on its
 * RTP port and one on the next port up. The agent is returned without being started, for the
 * caller to drive.
 */
package com.dalnono.ice;

import java.util.HashMap;
import java.util.Map;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.NominationStrategy;
import org.ice4j.ice.harvest.StunCandidateHarvester;

public class Ice {
	public static final int DefaultStunPort = 3478;
	
	/**
	 * STUN server address, fixed at construction and shared by every agent this instance creates.
	 */
	private final TransportAddress serverAddress;
	
	public Ice(String server, int port) {
		serverAddress = new TransportAddress(server, port, Transport.UDP);
	}
	
	public Agent createAgent(Map<String,Integer> mediaPorts, boolean isMultiplexing) throws Throwable {
		// Create an Agent 
        Agent agent = new Agent();

        StunCandidateHarvester harvester = new StunCandidateHarvester(serverAddress);
        agent.addCandidateHarvester(harvester);
        
        // Streams are added in the map's iteration order, which a HashMap does not define.
        for (String streamName : mediaPorts.keySet()) {
        	int rtpPort = mediaPorts.get(streamName);
        	this.createStream(agent, streamName, rtpPort);
        }
        
        // Act as the controlled side
        agent.setControlling(false);
        agent.setNominationStrategy(NominationStrategy.NOMINATE_HIGHEST_PRIO);
        
        return agent;
	}

	/**
	 * Single-stream form: wraps one name and port into a map and delegates.
	 */
	public Agent createAgent(String mediaName, int rtpPort, boolean isMultiplexing) throws Throwable {
    	Map<String,Integer> mediaPorts = new HashMap<String,Integer>();
    	mediaPorts.put(mediaName, rtpPort);

        return this.createAgent(mediaPorts,isMultiplexing);
	}
	
	private IceMediaStream createStream(Agent iceAgent, String streamName, int rtpPort) throws Throwable {
        // Create an IceMediaStream
        IceMediaStream iceStream = iceAgent.createMediaStream(streamName);
        // Arguments are the preferred, minimum and maximum port, so the RTP component asks for
        // rtpPort and may fall back as far as rtpPort+100, e.g. 5000 within 5000..5100.
        iceAgent.createComponent(iceStream, Transport.UDP, rtpPort,     rtpPort,      rtpPort+100);
        // The second component follows at rtpPort+1 with the same 100-port window, e.g.
        // 5001..5101.
        iceAgent.createComponent(iceStream, Transport.UDP, rtpPort + 1, rtpPort + 1,  rtpPort+100+1);     
        
        return iceStream;
	}

}

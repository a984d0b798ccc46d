/*
 * STAND-IN, not the product: one session of the XIMSS server stand-in (see XimssServer):
 * its account, its urlID, the last signalBind request, the queue of async messages that
 * the client long-polls (kept until the client acknowledges them with ackSeq) and the
 * last reply, sent again when a reqSeq is repeated.
 */
package com.dalnono.stubs.ximss;

import java.util.LinkedList;

import org.w3c.dom.Element;

public class ServerSession {

    public final XimssServer server;
    public final Account account;
    public final String urlID;
    /** The last signalBind request of this session, or null. */
    public Element binding;

    private final LinkedList<String> queue = new LinkedList<>();
    private long firstSeq = 1;
    private boolean closed;
    private String lastReqSeq, lastReply;

    ServerSession(XimssServer server, Account account, String urlID) {
        this.server = server;
        this.account = account;
        this.urlID = urlID;
    }

    /** Queues an async message for this session. */
    public void push(String message) {
        synchronized (queue) {
            queue.add(message);
            queue.notifyAll();
        }
    }

    public void push(Element message) {
        push(XimssServer.toText(message));
    }

    /** Ends the session: its long-poll returns, its URLs answer 550. */
    public void close() {
        server.removeSession(this);
        synchronized (queue) {
            closed = true;
            queue.notifyAll();
        }
    }

    synchronized String sync(String reqSeq, String body) throws Exception {
        if (reqSeq == null || !reqSeq.equals(lastReqSeq)) {
            lastReply = server.process(this, body);
            lastReqSeq = reqSeq;
        }
        return lastReply;
    }

    /** The messages not yet acknowledged, waiting up to maxWait seconds for one; null once closed. */
    String poll(long ackSeq, int maxWait) throws InterruptedException {
        synchronized (queue) {
            while (!queue.isEmpty() && firstSeq <= ackSeq) {
                queue.removeFirst();
                firstSeq++;
            }
            long end = System.currentTimeMillis() + maxWait * 1000L;
            while (queue.isEmpty() && !closed && System.currentTimeMillis() < end) {
                queue.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            if (closed) {
                return null;
            }
            StringBuilder reply = new StringBuilder("<XIMSS respSeq=\"").append(firstSeq - 1 + queue.size()).append("\">");
            for (String message : queue) {
                reply.append(message);
            }
            return reply.append("</XIMSS>").toString();
        }
    }
}

/*
 * Runs a XIMSS client session on a sender thread that POSTs queued requests in batches, a reader
 * thread that long-polls for server messages, and a one-thread dispatcher that runs the session's
 * callbacks in order. create logs in on its own thread and passes the session to the login
 * callback. start must follow to replay the login messages and launch the I/O threads. Both I/O
 * threads pass replies to processMessages, which routes a message with an id to its pending
 * request and one without to the async processors. Network failures are retried and reported, and
 * die ends the session, failing what is still pending.
 */
package com.dalnono.ximss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.dalnono.prontoapp.android.util.DebugLog;

// a XIMSS session over the HTTP binding: requests are POSTed to <server>/Session/<urlID>/sync,
// async messages are read with long GETs of <server>/Session/<urlID>/get;
// all callbacks run one at a time on the session's dispatcher thread

public class Session {

	private static final String version = "1.0";
	/**
	 * Error text reported whenever the server gave no usable answer or the session could not take
	 * a request.
	 */
	private static final String commError = "communication error";
	/**
	 * Milliseconds exchange sleeps before repeating a request that threw.
	 */
	private static final int retryPause = 5000;
	private static final CallbackFactory theFactory = new CallbackFactory();

	// a request sent and not yet completed
	private static class Pending {
		/**
		 * Kept so the data and final callbacks receive the request they answer.
		 */
		Element request;
		Callback onData, onFinal;
	}

	// an async processor: the tag (null = any message) and an attribute filter
	private static class Processor {
		/**
		 * A null tag matches any message; a null attrName matches on the tag alone.
		 */
		String tag, attrName, attrValue;
		Callback theCallback;
	}

	/**
	 * Owner of every element made by createXMLNode, which locks on it so concurrent callers do not
	 * create elements at the same time.
	 */
	private final Document theDocument;
	/**
	 * Seconds the server may hold a get request, from the GETWait parameter.
	 */
	private final int getWait;
	/**
	 * Set by login from the session's urlID; the sync and get URLs are built on it.
	 */
	private String baseURL;
	/**
	 * At most one worker over an unbounded queue, so posted tasks run one at a time in posting
	 * order; an idle worker ends after 10 seconds and a new one starts with the next task.
	 */
	private final ThreadPoolExecutor dispatcher =
		new ThreadPoolExecutor( 0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>() );
	/**
	 * Non-response elements from the login reply, held until start dispatches them.
	 */
	private final List<Element> loginMessages = new ArrayList<Element>();
	private final List<Processor> processors = new ArrayList<Processor>();
	/**
	 * Requests not yet POSTed; each one is also in pending from the moment it is queued.
	 */
	private final List<Element> queued = new ArrayList<Element>();
	/**
	 * Keyed by the request id string; insertion order is the order die fails them in.
	 */
	private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>();
	/**
	 * Incremented before use, so the first request gets id 1.
	 */
	private int lastID = 0;
	/**
	 * flush asks the sender to POST now, closing is set by close, and dead is set by die and ends
	 * both loops.
	 */
	private boolean flush = false, closing = false, dead = false;

	private Object errorRef, okRef;
	private Method errorMethod, okMethod;
	/**
	 * Seconds between reports of non-fatal failures.
	 */
	private int timeLimit;
	/**
	 * failedSince is when the current outage began, 0 while the network works; lastReport is when
	 * a failure was last reported.
	 */
	private long failedSince = 0, lastReport = 0;

	private Session( Map<String, String> params ) throws Exception {
		theDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Integer.parseInt throws NumberFormatException when GETWait is missing or not a number,
		// so create fails before any thread starts.
		getWait = Integer.parseInt( params.get( "GETWait" ) );
	}

	public static String getVersion() {
		return version;
	}

	public static Element preCreateXMLNode( String tag ) throws Exception {
		// Each call makes a new document, for elements built before a session exists, such as
		// preSession's requests.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement( tag );
	}

	public static Transformer createXMLTransformer() throws Exception {
		Transformer theTransformer = TransformerFactory.newInstance().newTransformer();
		// Without a declaration each element can be written straight into the <XIMSS> wrapper.
		theTransformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
		return theTransformer;
	}

	// sends requests without a session and waits for them; returns the first errorText or null
	public static String preSession( Map<String, String> params, Element[] requests, Object ref, String[] dataMethods )
			throws Exception {
		for( int i = 0; i < requests.length; i++ ) {
			// Ids are the array indices, so a reply's id picks both its request and its data
			// method.
			requests[i].setAttribute( "id", String.valueOf( i ) );
		}
		Element xml = httpXML( serverURL( params ) + "ximsslogin/?errorAsXML=1", toText( requests, createXMLTransformer() ), 30 );
		if( xml == null ) {
			return commError;
		}
		String errorCode = null;
		for( Node node = xml.getFirstChild(); node != null; node = node.getNextSibling() ) {
			if( node.getNodeType() != Node.ELEMENT_NODE ) {
				continue;
			}
			Element message = (Element )node;
			if( message.getTagName().equals( "response" ) ) {
				// Only the first errorText among the responses is returned; responses without one
				// are passed over.
				if( errorCode == null && message.hasAttribute( "errorText" ) ) {
					errorCode = message.getAttribute( "errorText" );
				}
			} else {
				int i = Integer.parseInt( message.getAttribute( "id" ) );
				if( dataMethods[i] != null ) {
					// Runs on the calling thread, not a dispatcher, since no session exists; the
					// data callback gets the message and its request.
					theFactory.createSyncData( ref, dataMethods[i] ).invoke( null, message, requests[i], null, null );
				}
			}
		}
		return errorCode;
	}

	// logs in on a new thread, then calls back ref.method( session, errorCode )
	public static void create( final Map<String, String> params, Object ref, String method ) throws Exception {
		// Built before the thread starts, so an exception from it or from the constructor reaches
		// the caller.
		final Callback onLogin = theFactory.createLogin( ref, method );
		final Session theSession = new Session( params );
		new Thread( "XIMSS login" ) {
			public void run() {
				final String errorCode = theSession.login( params );
				// Posted so the login callback runs on the dispatcher like all later callbacks;
				// the session is handed over only when the login succeeded.
				theSession.post( new Runnable() {
					public void run() {
						invoke( onLogin, errorCode, null, null, null, errorCode == null ? theSession : null );
					}
				} );
			}
		}.start();
	}

	private String login( Map<String, String> params ) {
		try {
			String server = serverURL( params );
			Element xml = httpXML( server + "ximsslogin/?errorAsXML=1&userName="
				+ URLEncoder.encode( params.get( "userName" ), "UTF-8" ) + "&password="
				+ URLEncoder.encode( params.get( "password" ), "UTF-8" ), null, 30 );
			if( xml == null ) {
				return commError;
			}
			for( Node node = xml.getFirstChild(); node != null; node = node.getNextSibling() ) {
				if( node.getNodeType() != Node.ELEMENT_NODE ) {
					continue;
				}
				Element message = (Element )node;
				if( message.getTagName().equals( "response" ) ) {
					// A response element ends the login, and its errorText is the result.
					return message.getAttribute( "errorText" );
				}
				if( message.getTagName().equals( "session" ) ) {
					baseURL = server + "Session/" + message.getAttribute( "urlID" ) + '/';
				}
				// Every other element, the session one included, waits in loginMessages until
				// start.
				loginMessages.add( message );
			}
			// A reply without a session element leaves baseURL null and counts as a communication
			// failure.
			return baseURL == null ? commError : null;
		} catch( Exception err ) {
			DebugLog.err( "XIMSS login failed", err );
			return err.getMessage() == null ? commError : err.getMessage();
		}
	}

	// dispatches the messages that came with the login and starts the I/O
	public void start() {
		synchronized( this ) {
			for( Element message : loginMessages ) {
				// Processors are looked up when each posted task runs, so registering them before
				// start is what makes sure these messages find one.
				dispatchAsync( message );
			}
			loginMessages.clear();
		}
		new Thread( "XIMSS sender" ) {
			public void run() {
				sendLoop();
			}
		}.start();
		// The reader polls right away, while the sender waits until a request is flushed or the
		// session closes.
		new Thread( "XIMSS reader" ) {
			public void run() {
				readLoop();
			}
		}.start();
	}

	public Element createXMLNode( String tag ) {
		synchronized( theDocument ) {
			return theDocument.createElement( tag );
		}
	}

	public String getSessionURL() {
		return baseURL;
	}

	public void sendRequest( Element request, Object ref, String dataMethod, String finalMethod, boolean immediately )
			throws Exception {
		Pending thePending = new Pending();
		thePending.request = request;
		// Callbacks are built before the lock, so any exception from building them is thrown
		// before anything is queued.
		thePending.onData = dataMethod == null ? null : theFactory.createSyncData( ref, dataMethod );
		thePending.onFinal = finalMethod == null ? null : theFactory.createFinal( ref, finalMethod );
		synchronized( this ) {
			if( !closing && !dead ) {
				String id = String.valueOf( ++lastID );
				request.setAttribute( "id", id );
				pending.put( id, thePending );
				queued.add( request );
				// A request sent without immediately waits in queued until a later immediate
				// request or close wakes the sender, then goes in the same batch.
				if( immediately ) {
					flush = true;
					notifyAll();
				}
				return;
			}
		}
		// A closing or dead session still answers: the final callback gets commError through the
		// dispatcher.
		complete( thePending, commError );
	}

	// null method removes the processor registered for this tag and attribute
	public void setAsyncProcessor( Object ref, String method, String tag, String attrName, String attrValue )
			throws Exception {
		Callback theCallback = method == null ? null : theFactory.createAsyncData( ref, method );
		synchronized( processors ) {
			for( int i = 0; i < processors.size(); i++ ) {
				Processor p = processors.get( i );
				// A processor with the same tag and attribute is replaced, so each combination has
				// at most one callback.
				if( same( p.tag, tag ) && same( p.attrName, attrName ) && same( p.attrValue, attrValue ) ) {
					processors.remove( i );
					break;
				}
			}
			if( theCallback != null ) {
				Processor p = new Processor();
				p.tag = tag;
				p.attrName = attrName;
				p.attrValue = attrValue;
				p.theCallback = theCallback;
				processors.add( p );
			}
		}
	}

	// ref.method( Boolean isFatal, Integer secondsElapsed ) returns TRUE to give the session up
	public void setNetworkErrorProcessor( Object ref, String method, int timeLimit ) throws Exception {
		errorRef = ref;
		// ref may be a Class to look up a static method; the method must be public and take
		// (Boolean, Integer).
		errorMethod = findMethod( ref, method, Boolean.class, Integer.class );
		this.timeLimit = timeLimit;
	}

	public void setNetworkOKProcessor( Object ref, String method ) throws Exception {
		okRef = ref;
		okMethod = findMethod( ref, method );
	}

	// sends <bye/>; the session ends when it is answered
	public void close( Object ref, String finalMethod ) throws Exception {
		synchronized( this ) {
			// The bye is queued before closing is set, because sendRequest turns requests away
			// once closing is true; the monitor is reentrant, so the nested lock does not block.
			sendRequest( createXMLNode( "bye" ), ref, null, finalMethod, true );
			closing = true;
		}
	}

	private void sendLoop() {
		try {
			Transformer theTransformer = createXMLTransformer();
			for( long reqSeq = 1; ; reqSeq++ ) {
				Element[] batch;
				synchronized( this ) {
					// Waits until the session dies, closes with nothing left to send, or a flush
					// finds requests queued.
					while( !dead && !( closing && queued.isEmpty() ) && ( !flush || queued.isEmpty() ) ) {
						wait();
					}
					// The queue is empty here only when closing, so once the bye batch is answered
					// the loop ends and die follows.
					if( dead || queued.isEmpty() ) {
						break;
					}
					batch = queued.toArray( new Element[queued.size()] );
					queued.clear();
					flush = false;
				}
				// reqSeq counts POSTs from 1, and each one gets a 60-second read timeout.
				Element xml = exchange( baseURL + "sync?reqSeq=" + reqSeq, toText( batch, theTransformer ), 60 );
				if( xml == null ) {
					// Null means the session is gone or closing, which ends the sender and,
					// through die, the session.
					break;
				}
				processMessages( xml );
			}
		} catch( Exception err ) {
			DebugLog.err( "XIMSS sender failed", err );
		}
		die();
	}

	private void readLoop() {
		// Each get echoes the last respSeq the server sent, starting at 0.
		String ackSeq = "0";
		while( !closing && !dead ) {
			Element xml = exchange( baseURL + "get?ackSeq=" + ackSeq
				+ "&maxWait=" + getWait, null, getWait + 30 );
			if( xml == null ) {
				return;
			}
			if( xml.hasAttribute( "respSeq" ) ) {
				ackSeq = xml.getAttribute( "respSeq" );
			}
			processMessages( xml );
		}
	}

	// one HTTP exchange, repeated while the network fails; null when the session is over
	private Element exchange( String url, String body, int timeout ) {
		// Repeats the same URL and body until a reply comes, the session dies or the sleep is
		// interrupted.
		while( !dead ) {
			try {
				Element xml = httpXML( url, body, timeout );
				if( xml == null ) {
					// A 550 ends the session unless close has already begun.
					if( !closing ) {
						networkFailed( true );
					}
					return null;
				}
				// Any reply ends an outage.
				networkOK();
				return xml;
			} catch( Exception err ) {
				// Failures during close end the exchange without a report.
				if( closing ) {
					return null;
				}
				DebugLog.err( "XIMSS exchange failed", err );
				// Reported as non-fatal, then retried after retryPause.
				networkFailed( false );
				try {
					Thread.sleep( retryPause );
				} catch( InterruptedException err2 ) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Called from both the sender and the reader, so the pending map is only touched under the
	 * session lock.
	 */
	private void processMessages( Element xml ) {
		for( Node node = xml.getFirstChild(); node != null; node = node.getNextSibling() ) {
			if( node.getNodeType() != Node.ELEMENT_NODE ) {
				continue;
			}
			final Element message = (Element )node;
			// Messages without an id are unsolicited and go to the async processors.
			if( !message.hasAttribute( "id" ) ) {
				dispatchAsync( message );
				continue;
			}
			boolean isResponse = message.getTagName().equals( "response" );
			final Pending thePending;
			synchronized( this ) {
				// A response completes its request and removes it, while data messages leave it
				// pending for more.
				thePending = isResponse ? pending.remove( message.getAttribute( "id" ) ) : pending.get( message.getAttribute( "id" ) );
			}
			if( thePending == null ) {
				// Ids already answered, or failed by die, end up here.
				DebugLog.err( "XIMSS message for an unknown request: " + message.getTagName(), null );
			} else if( isResponse ) {
				complete( thePending, message.hasAttribute( "errorText" ) ? message.getAttribute( "errorText" ) : null );
			} else if( thePending.onData != null ) {
				// Data callbacks are posted in document order, so those ahead of the response in
				// the same reply run before its final callback.
				post( new Runnable() {
					public void run() {
						invoke( thePending.onData, null, message, thePending.request, null, null );
					}
				} );
			}
		}
	}

	// the processors matching tag and attribute go first, then those of the tag, then the catch-all ones
	private void dispatchAsync( final Element message ) {
		post( new Runnable() {
			public void run() {
				CallList theList = null;
				synchronized( processors ) {
					// Three passes build the call list in rank order; processors ranked -1 are
					// left out.
					for( int level = 0; level < 3; level++ ) {
						for( Processor p : processors ) {
							if( rank( p, message ) == level ) {
								theList = CallList.addToList( theList, p.theCallback );
							}
						}
					}
				}
				if( theList == null ) {
					DebugLog.err( "no processor for XIMSS message: " + message.getTagName(), null );
					return;
				}
				// Only the first callback is invoked; it receives the rest of the list as
				// asyncList.
				invoke( theList.theCallback, null, message, null, theList.next, null );
			}
		} );
	}

	// 0: the tag and the attribute match, 1: the tag matches, 2: a catch-all, -1: no match
	private static int rank( Processor p, Element message ) {
		if( p.tag == null ) {
			return 2;
		}
		if( !p.tag.equals( message.getTagName() ) ) {
			return -1;
		}
		if( p.attrName == null ) {
			return 1;
		}
		return p.attrValue.equals( message.getAttribute( p.attrName ) ) ? 0 : -1;
	}

	private void complete( final Pending thePending, final String errorCode ) {
		// A request with no final callback completes without any call.
		if( thePending.onFinal != null ) {
			post( new Runnable() {
				public void run() {
					invoke( thePending.onFinal, errorCode, null, thePending.request, null, null );
				}
			} );
		}
	}

	// stops the I/O and completes the requests still pending with an error
	private void die() {
		List<Pending> failed;
		synchronized( this ) {
			// Waking the sender makes it leave its wait and stop.
			dead = true;
			notifyAll();
			// Queued requests are in pending too, so every unanswered request gets commError once,
			// outside the lock.
			failed = new ArrayList<Pending>( pending.values() );
			pending.clear();
			queued.clear();
		}
		for( Pending thePending : failed ) {
			complete( thePending, commError );
		}
	}

	private void networkFailed( final boolean isFatal ) {
		final int elapsed;
		synchronized( this ) {
			long now = System.currentTimeMillis();
			// First failure of an outage; lastReport is cleared so this failure is always
			// reported.
			if( failedSince == 0 ) {
				failedSince = now;
				lastReport = 0;
			}
			// Non-fatal failures are reported at most once per timeLimit seconds: with 30, a
			// failure 25 seconds after the last report is dropped and one 30 seconds after is
			// reported.
			if( !isFatal && now - lastReport < timeLimit * 1000L ) {
				return;
			}
			lastReport = now;
			// Whole seconds since the outage began, so 65400 ms gives 65.
			elapsed = (int )( ( now - failedSince ) / 1000 );
		}
		if( isFatal ) {
			// A fatal failure ends the session before the handler hears of it.
			die();
		}
		if( errorMethod != null ) {
			post( new Runnable() {
				public void run() {
					try {
						if( Boolean.TRUE.equals( errorMethod.invoke( errorRef, Boolean.valueOf( isFatal ), Integer.valueOf( elapsed ) ) ) ) {
							die();
						}
					} catch( Exception err ) {
						DebugLog.err( "XIMSS network error processor failed", err );
					}
				}
			} );
		}
	}

	private void networkOK() {
		synchronized( this ) {
			// Only the first success after an outage reaches the OK processor.
			if( failedSince == 0 ) {
				return;
			}
			failedSince = 0;
		}
		if( okMethod != null ) {
			post( new Runnable() {
				public void run() {
					try {
						okMethod.invoke( okRef );
					} catch( Exception err ) {
						DebugLog.err( "XIMSS network OK processor failed", err );
					}
				}
			} );
		}
	}

	private void post( Runnable task ) {
		dispatcher.execute( task );
	}

	private static void invoke( Callback theCallback, String errorCode, Element response, Element request,
			CallList asyncList, Session newSession ) {
		try {
			// Exceptions are logged here so one failing callback does not stop the tasks queued
			// behind it.
			theCallback.invoke( errorCode, response, request, asyncList, newSession );
		} catch( Exception err ) {
			DebugLog.err( "XIMSS callback failed", err );
		}
	}

	private static Method findMethod( Object ref, String name, Class... args ) throws Exception {
		// A Class ref selects its own methods, which suits static ones; otherwise the object's
		// runtime class is searched.
		return ( ref instanceof Class ? (Class )ref : ref.getClass() ).getMethod( name, args );
	}

	private static boolean same( String a, String b ) {
		return a == null ? b == null : a.equals( b );
	}

	private static String serverURL( Map<String, String> params ) {
		// Only the exact value YES selects https.
		return ( "YES".equals( params.get( "secureMode" ) ) ? "https://" : "http://" )
			+ params.get( "serverName" ) + '/';
	}

	private static String toText( Element[] requests, Transformer theTransformer ) throws Exception {
		StringWriter body = new StringWriter();
		// Every batch, even one of a single request, is sent inside one <XIMSS> element.
		body.write( "<XIMSS>" );
		for( Element request : requests ) {
			theTransformer.transform( new DOMSource( request ), new StreamResult( body ) );
		}
		body.write( "</XIMSS>" );
		return body.toString();
	}

	// GET (body null) or POST one <XIMSS> document; null when the server says the session is gone (550)
	private static Element httpXML( String url, String body, int timeout ) throws Exception {
		HttpURLConnection connection = (HttpURLConnection )new URL( url ).openConnection();
		try {
			connection.setConnectTimeout( 30000 );
			// timeout is in seconds, while the connect timeout is fixed at 30 seconds.
			connection.setReadTimeout( timeout * 1000 );
			if( body != null ) {
				connection.setDoOutput( true );
				connection.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
				OutputStream out = connection.getOutputStream();
				out.write( body.getBytes( "UTF-8" ) );
				out.close();
			}
			int code = connection.getResponseCode();
			if( code == 550 ) {
				return null;
			}
			if( code != HttpURLConnection.HTTP_OK ) {
				// Any other status throws, which exchange treats as a failure to retry.
				throw new IOException( "HTTP error " + code );
			}
			InputStream in = connection.getInputStream();
			try {
				// The root element is returned, and its children are the messages.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ).getDocumentElement();
			} finally {
				in.close();
			}
		} finally {
			// The connection is released on every path, errors included.
			connection.disconnect();
		}
	}

}

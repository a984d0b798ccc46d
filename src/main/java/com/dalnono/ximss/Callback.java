/*
 * Wraps a public method found by reflection so that it can be called later with a fixed parameter
 * list chosen by callType. The constructor resolves the method once, and invoke passes only the
 * arguments that type needs.
 */
package com.dalnono.ximss;

import java.lang.reflect.Method;

import org.w3c.dom.Element;

public class Callback {

	protected Object theObject;
	protected callType theType;
	protected Method theMethod;
	
	public enum callType {
		tFinal, tSyncData, tAsyncData, tLogin
	}
	
	// create a callback object
	
	public Callback( Object xObject, String methodName, callType xType ) 
				throws NoSuchMethodException, Exception
		{
		theObject = xObject;
		theType = xType;
		Class theClass = theObject.getClass();
		// If the target is itself a Class, its own methods are searched, so a static method can be
		// named by passing the class.
		if( theClass == Class.class ) {
			theClass = (Class )theObject;
		}

		if( xType == callType.tFinal ) {
			theMethod = theClass.getMethod( methodName, String.class, Element.class );
		} else if( xType == callType.tSyncData ) {
			theMethod = theClass.getMethod( methodName, Element.class, Element.class );
		} else if( xType == callType.tAsyncData ) { 		
			theMethod = theClass.getMethod( methodName, Element.class );
		} else if( xType == callType.tLogin ) {
			theMethod = theClass.getMethod( methodName, Session.class, String.class );
		} else {
			// All four enum values are handled above.
			throw new Exception("unknown callback type");	
		}

	}
	
	// invoke the thing
		
	public void invoke( String errorCode, Element xmlResponse, Element xmlRequest,
                            CallList asyncList, Session newSession ) throws Exception {
		switch( theType ) {
		case tFinal:
			theMethod.invoke( theObject, errorCode, xmlRequest );
			break;

		case tSyncData:
			theMethod.invoke( theObject, xmlResponse, xmlRequest );
			break;

		case tAsyncData:
			// The async handler decides the chain: returning the same Element object (identity,
			// not equals) stops it, and any other return value passes the response to the next
			// callback in asyncList with the rest of the list.
			if((theMethod.invoke( theObject, xmlResponse ) != xmlResponse ) && (asyncList != null )) {
				asyncList.theCallback.invoke( errorCode, xmlResponse, xmlRequest, asyncList.next, newSession );
			}
			break;

		case tLogin:
			theMethod.invoke( theObject, newSession, errorCode );
			break;

		}
		return;
	}
	
}

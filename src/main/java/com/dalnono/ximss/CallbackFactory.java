package com.dalnono.ximss;

/**
 * Shorthand constructors for Callback, one for each callType; each throws NoSuchMethodException
 * when the target has no public method of that name with the parameter list the type requires.
 */
public class CallbackFactory {

	public Callback createLogin( Object xObject, String methodName ) 
			throws NoSuchMethodException, Exception {
		return new Callback( xObject, methodName, Callback.callType.tLogin );
	}
	
	public Callback createFinal( Object xObject, String methodName ) 
			throws NoSuchMethodException, Exception {
		return new Callback( xObject, methodName, Callback.callType.tFinal );
	}

	public Callback createSyncData( Object xObject, String methodName )
			throws NoSuchMethodException, Exception {
		return new Callback( xObject, methodName, Callback.callType.tSyncData );
	}

	public Callback createAsyncData( Object xObject, String methodName )
			throws NoSuchMethodException, Exception {
		return new Callback( xObject, methodName, Callback.callType.tAsyncData );
	}

}

/*
 * A singly linked list of Callback objects, built by appending at the tail and walked by
 * Callback.invoke for asynchronous chains.
 */
package com.dalnono.ximss;

public class CallList {

	CallList next;
	Callback theCallback;

	// create or add to a list
	
	static CallList addToList( CallList theList, Callback theCallback ) {
		CallList theNew;
		theNew = new CallList();
		theNew.next = null;
		theNew.theCallback = theCallback;
		if( theList != null ) {
			CallList scan;
			scan = theList;
			while( scan.next != null ) {
				scan = scan.next;
			}
			scan.next = theNew;
			return theList;
		} else {
			return theNew;
		}
	}

}

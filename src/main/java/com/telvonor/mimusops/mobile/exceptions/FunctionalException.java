/*
 * Checked exception whose tagged constructors log the message, and the cause when given, at error
 * level when created. Because each calls super() with no arguments, getMessage and getCause return
 * null.
 */
package com.telvonor.mimusops.mobile.exceptions;

import com.telvonor.mimusops.mobile.utils.Log;

public class FunctionalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FunctionalException() {
		super();
	}
	
	public FunctionalException(String tag,String message)
	{
		super();
		
		Log.e(tag,message);
	}
	
	public FunctionalException(String tag,String message, Throwable exc)
	{
		super();
		
		Log.e(tag,message,exc);
	}
}

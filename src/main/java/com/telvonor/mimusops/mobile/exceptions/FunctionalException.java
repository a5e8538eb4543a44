package com.telvonor.mimusops.mobile.exceptions;

import com.telvonor.mimusops.mobile.utils.Log;

public class FunctionalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FunctionalException() {
		super();
	}
	
	/**
	 * The message is only logged under tag and is not stored, so getMessage() returns null.
	 */
	public FunctionalException(String tag,String p_pMsg)
	{
		super();
		
		Log.e(tag,p_pMsg);
	}
	
	public FunctionalException(String tag,String p_pMsg, Throwable exc)
	{
		super();
		
		Log.e(tag,p_pMsg,exc);
	}
}

/*
 * Carries a Message from a source object to listeners. The message is fixed at construction, and a
 * fired flag starts false and can be set and read freely.
 */
package com.telvonor.mimusops.mobile.events;

import com.telvonor.mimusops.mobile.models.Message;

import java.util.EventObject;

public class MessageEvent extends EventObject {

	private static final long serialVersionUID = -1456442144974196475L;

	private Message _message = null;
	/**
	 * Changed only through setFired. Nothing here reads it, so its meaning is up to the code that
	 * sends and handles the event.
	 */
	private boolean isFired = false;

	// ----------------------------------------------------------
	// CONSTRUCTOR
	// -----------------------------------------------------------
	public MessageEvent(Object source, Message m) {
		super(source);
		_message = m;
	}
	
	public Message get_message() {
		return _message;
	}

 
	public boolean isFired() {
		return isFired;
	}

	public void setFired(boolean isFired) {
		this.isFired = isFired;
	}

}

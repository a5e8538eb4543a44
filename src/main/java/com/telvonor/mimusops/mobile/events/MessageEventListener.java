/*
 * Declares a listener that names the message types it wants and its activity, and receives
 * MessageEvent objects through onEvent.
 */
package com.telvonor.mimusops.mobile.events;

import com.telvonor.mimusops.mobile.enumerates.MessageType;

import java.util.EventListener;

public interface MessageEventListener extends EventListener {
	public MessageType[] getMessageTypeToListen();

	public void onEvent(MessageEvent e);
	
	public String getActivityName();
}

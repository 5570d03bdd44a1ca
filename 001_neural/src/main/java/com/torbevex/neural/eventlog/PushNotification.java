/*
 * Passes each notification string on to the registered observers; update marks the state changed
 * first so that notifyObservers delivers it.
 */
package com.torbevex.neural.eventlog;

import java.util.Observable;

public class PushNotification extends Observable
{
	
	public PushNotification()
	{
		super();
	}
	
	public void update(String sNotificationMessage)
	{
		try
		{
			setChanged();
			notifyObservers(sNotificationMessage);
		}
		catch (Exception e) {}
	}
}

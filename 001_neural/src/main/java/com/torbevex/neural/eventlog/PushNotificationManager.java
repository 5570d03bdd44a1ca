/*
 * Connects a JMS queue to local observers in both directions. The constructor binds a
 * high-priority datagram to the queue. init then creates the observable and starts a daemon thread
 * that polls the datagram and passes every received string to the observers on that thread. send
 * stamps outgoing messages with TIME, MESSAGEID and QUEUE and sends them on the same datagram.
 * Observers can only be registered after init, because the observable is created there.
 */
package com.torbevex.neural.eventlog;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.jms.JMSDatagram;
import com.torbevex.neural.jms.JMSDatalink;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.TextUtilities;
import com.torbevex.neural.utils.ThreadUtilities;

import java.util.Observer;

public class PushNotificationManager extends Agent
{
	// -- Constant
	private static final int 			m_iDEFAULT_SEND_NOTIFICATION_TIMEOUT		= 5000;		// msec.
	private static final int			m_iDEFAULT_RECEIVE_NOTIFICATION_TIMEOUT		= 1000;		// msec.
	
	// -- Variable	
	private short						m_iNotificationID;	
	private String 						m_sQueueName;
	private JMSDatalink					m_oDatalink;
	private JMSDatagram 				m_oDatagram;
	private NotificationControl			m_oNotificationControl;
	private PushNotification			m_oPushNotification;
	
	
	/**
	 * Receive loop. isEnable is checked between polls, and each poll waits up to 1000 ms, so the
	 * loop stops within about one poll of being disabled.
	 */
	private class NotificationControl extends MyThread
	{

		public NotificationControl(Agent Parent) 
		{
			super("NotificationControl", Parent);
		}

		@Override
		public void run() 
		{	
			setPriority(Thread.MAX_PRIORITY);
			startProcess();
			
			while (isEnable())
			{
				try
				{
					String sMessage = m_oDatagram.receive(m_iDEFAULT_RECEIVE_NOTIFICATION_TIMEOUT);
					if (sMessage != null)
					{
						// Observers run on this receiving thread, so a slow observer delays the
						// next receive.
						m_oPushNotification.update(sMessage);
					}
				}
				catch (Exception e) 
				{
					if (m_Logger != null) m_Logger.LogThrown(null, e);
					// After a failure the loop pauses 500 ms before polling again, so a datagram
					// that keeps failing is not retried at full speed.
					sleepTime(500);
				}
			}
			
			stopProcess();
		}
		
	}
	
	public PushNotificationManager(String sQueueName, Application oParent, Logger oLogParent)
	{
		super ("PushNotification_" + sQueueName, oParent, oLogParent);
	
		try
		{			
			m_sQueueName 				= sQueueName;
			m_oDatalink					= oParent.m_oJmsDatalink;
			m_oDatagram					= new JMSDatagram(m_sQueueName, JMSDatagram.PRIORITY_HIGH, oParent.m_oJmsDatalink);			
			m_iNotificationID			= 0;
			m_oNotificationControl      = null;
			m_oPushNotification         = null;
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void init() throws Exception
	{
		try
		{
			// The observable must exist before the thread starts, because the thread calls update
			// on it as soon as a message arrives.
			m_oPushNotification    = new PushNotification();
			m_oNotificationControl = new NotificationControl(this);
			ThreadUtilities.startDaemon(m_oNotificationControl);		
			
			// -- Set Ready
			setReady(true);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	@Override
	public void shutdown()
	{
		// -- Stop notification control
		if (m_oNotificationControl != null)  m_oNotificationControl.shutdown();
			
		// -- Delete all observer
		if (m_oPushNotification != null) m_oPushNotification.deleteObservers();
		
		m_sQueueName                = null;
		m_oDatalink                 = null;
		m_oDatagram                 = null;
		m_oNotificationControl      = null;
		m_oPushNotification         = null;
		
		//-- Shutdown superclass
		super.shutdown();
	}
	
	public synchronized boolean send(StringBuffer sbMessage)
	{
		long						lTime 		= -1;
		int							iTmp;
		
		try
		{
			// -- Nothing to dispatch if not connected or no message
			if (m_oDatalink.isConnected() && sbMessage != null)
			{					
				// -- Check if surely contains the end of property character
				iTmp = TextUtilities.indexOf(sbMessage, "}", 0);
				// A message counts as well formed only if a closing brace appears after its first
				// character; otherwise it is logged and not sent.
				if (iTmp > 0)
				{	
					// -- Assign a unique ID and current time stamp if not present
					lTime = Long.parseLong(TextUtilities.getProperty(sbMessage, "TIME", "-1"));
					// A missing TIME defaults to -1 and is replaced by the current time. A TIME
					// that is not a number makes parseLong throw, and the catch below turns that
					// into a false return.
					if (lTime < 0) TextUtilities.setProperty(sbMessage, "TIME", Long.toString(System.currentTimeMillis()));
					// The ID is a short, so after 32767 the post-increment wraps and the next
					// message gets -32768.
					TextUtilities.setProperty(sbMessage, "MESSAGEID", Integer.toString(m_iNotificationID++));
					TextUtilities.setProperty(sbMessage, "QUEUE", m_sQueueName);

					// -- Send message through datagram
					return m_oDatagram.send(sbMessage.toString(), m_iDEFAULT_SEND_NOTIFICATION_TIMEOUT);
				}
				else
				{
					m_Logger.LogWarning("Push format wrong : " + sbMessage.toString());
					return false;
				}
			}
			else return false;
		}
		catch (Exception e)
		{
			m_Logger.LogThrown(null, e);
			return false;
		}
	}
	
	public void addObserver(Observer oObsrvr)
	{
		try
		{
			// Before init the observable is null, so the resulting exception is swallowed and the
			// observer is not registered.
			m_oPushNotification.addObserver(oObsrvr);
		}
		catch (Exception e) {}
	}
	
	public void deleteObserver(Observer oObsrvr)
	{
		try
		{
			m_oPushNotification.deleteObserver(oObsrvr);
		}
		catch (Exception e) {}
	}
}

package com.torbevex.neural.eventlog;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.jms.JMSDatagram;
import com.torbevex.neural.jms.JMSDatalink;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.BlockingQueue;
import com.torbevex.neural.utils.TextUtilities;
import com.torbevex.neural.utils.ThreadUtilities;

import java.io.File;

/**
 * Sends logged events one at a time on a JMS datagram and waits for a reply carrying the same
 * MESSAGEID. Events that cannot be sent go to files in the store directory and are retried before
 * anything still queued in memory.
 */
public class EventLogManager extends Agent
{	
	 public static final String			TYPE_EVENT							= "EQ";
	 public static final String			TYPE_TOPIC							= "ET";
	
	
	// -- Constant
	private static final long			m_lDEFAULT_SEND_EVENT_TIMEOUT		= 5000;			// msec.
	private static final long			m_lDEFAULT_RECEIVE_EVENT_TIMEOUT	= 200000;		// msec.
	private static final long			m_lDEFAULT_RECEIVE_DATAGRAM_TIMEOUT= 1000;			// msec.
	private static final long			m_lDEFAULT_LOG_LIMIT				= 25000;
	private static final long			m_lMAX_NUM_FILE_CREATED				= 100;
	private static final int			m_iDEFAULT_EVENT_QUEUE_SIZE			= 30;
	
	// -- Variable	
	private boolean						m_bStoreEvent;
	private int							m_iEventID;
	private String 						m_sStorePath;
	private String 						m_sQueueName;
	private BlockingQueue				m_oEventQueue;
	private EventLogFile				m_oFileList;
	private JMSDatalink					m_oDatalink;
	private JMSDatagram 				m_oDatagram;
	private Sender						m_oSenderThread;
	
	private class Sender extends MyThread
	{

		public Sender(Agent oParent) 
		{
			super(m_sQueueName + "-Sender", oParent);				
		}

		@Override
		public void run() 
		{	
			// The loop polls every 100 ms.
			setPriority(Thread.MIN_PRIORITY);
			startProcess();
			
			while (isEnable())
			{
				// While disconnected, queued events are moved to files so they outlive the
				// in-memory queue.
				if (m_oDatalink.isConnected()) sendEvent();
				else flushQueues(null,false);
				
				sleepTime(100);
			}
			
			// -- Flush last event in queue
			flushQueues(null,false);
			
			stopProcess();
		}
		
	}
	
	/**
	 * Stored events always go before queued ones, so the oldest event is sent first. Because this
	 * method holds the lock for up to 200000 ms while waiting for a reply, logEvent and
	 * flushQueues block for that long.
	 */
	private synchronized void sendEvent()
	{
		boolean						bSent		= false;
		long						lTime		= -1;
		int							iTmp;
		long						lTimeout;
		String						sEventID;
		String						sReply		= null;
		String						sFileName	= null;
		String						sFileMessage;
		StringBuffer				sbMessage	= null;
	
		try
		{		
			// -- Get next oldest event from file if available
			sFileName	= m_oFileList.GetFirstlog();
			if (sFileName != null && sFileName.length() > 0)
			{
				sFileMessage = m_oFileList.LoadLog(sFileName);
				if (sFileMessage == null)
				{				
					// -- Unable to read from file destroy file
					m_oFileList.RemoveLog(sFileName);
					sFileName = null;
				}
				else sbMessage = new StringBuffer(sFileMessage);					
			}
			else sFileName = null;
			
			// -- Get next event in queue if no events on file
			if (sbMessage == null) sbMessage = (StringBuffer)m_oEventQueue.deQueue(0);
			
			if (sbMessage != null)
			{					
				// -- Check if surely contains the end of property character
				iTmp = TextUtilities.indexOf(sbMessage, "}", 0);
				// A message with no "}" after position 0 is dropped and never retried. If it came
				// from a file, the file is deleted.
				if (iTmp > 0)
				{
					
					// -- Assign a unique ID to the event
					// A TIME that is not a number is replaced like a missing one, so the event
					// is still sent and a stored one does not block the events after it.
					try
					{
						lTime = Long.parseLong(TextUtilities.getProperty(sbMessage, "TIME", "-1"));
					}
					catch (NumberFormatException e) {}
					if (lTime < 0) TextUtilities.setProperty(sbMessage, "TIME", Long.toString(System.currentTimeMillis()));
					// The reply must echo this ID. The ID advances after every attempt, whether or
					// not it was sent, so an event retried from a file gets a new ID.
					TextUtilities.setProperty(sbMessage, "MESSAGEID", Integer.toString(m_iEventID));
					TextUtilities.setProperty(sbMessage, "QUEUE", m_sQueueName);
					
					if (m_oDatagram.send(sbMessage.toString(), m_lDEFAULT_SEND_EVENT_TIMEOUT))
					{
						// -- Wait response for a max interval
						lTimeout = System.currentTimeMillis() + m_lDEFAULT_RECEIVE_EVENT_TIMEOUT;
						
						// Replies with another MESSAGEID are logged and skipped. The wait ends after
						// 200000 ms in total, whatever the replies. It also ends on disconnect or
						// when the sender is disabled.
						do
						{
							bSent = false;
							sReply = m_oDatagram.receive(m_lDEFAULT_RECEIVE_DATAGRAM_TIMEOUT);
							

							if (sReply != null)								
							{
								sEventID = TextUtilities.getProperty(sReply, "MESSAGEID");
								if (sEventID != null)
								{
									try
									{
										bSent = (m_iEventID == Integer.parseInt(sEventID));
									}
									catch (Exception e) {}
									finally
									{
										if (!bSent) m_Logger.LogWarning("Wrong MESSAGEID, " + sEventID + " instead of " + m_iEventID); 
									}
										
								}			        	
							}
							if (lTimeout < System.currentTimeMillis()) break;
						
						} while (!bSent && m_oDatalink.isConnected() && m_oSenderThread.isEnable());
						
						if (bSent) m_Logger.LogDebug("Event sent");
						else m_Logger.LogWarning("Event timeout : " + sbMessage.toString());
					}
					
					// A failed event that came from a file stays where it is. A failed queued
					// event is written ahead of the rest of the queue, which keeps the order.
					if (bSent)
					{
						//-- Remove event from file if it was stored
						if (sFileName != null) m_oFileList.RemoveLog(sFileName);
					}
					else
					{
						// -- Store event on file					
						if (sFileName == null) flushQueues(sbMessage, true);
					}
					
					//-- Increment ID
					m_iEventID++;
				}
				else
				{
					// -- Wrong message format
					m_Logger.LogWarning("Event format wrong : " + sbMessage.toString());
					if (sFileName != null) m_oFileList.RemoveLog(sFileName);
				}				
			}
		}
		catch (Exception e)
		{
			m_Logger.LogThrown(null, e);		
		}
		finally
		{
			sbMessage = null;
			sFileMessage = sReply = sFileName = null;
		}
	}

	/**
	 * Moves the whole in-memory queue to files. bHead decides whether sbMessageToStore is written
	 * before the queued events or after them. Returns false if storing is off or if any write
	 * fails.
	 */
	private synchronized boolean flushQueues(StringBuffer sbMessageToStore, boolean bHead)
	{
		boolean						bDone;
		StringBuffer				sbMessage;		
		
		try
		{
			if (m_bStoreEvent)
			{
				if (sbMessageToStore != null && bHead) bDone = m_oFileList.StoreLog(sbMessageToStore.toString());
				else bDone = true;
				
				while ((sbMessage = (StringBuffer)m_oEventQueue.deQueue(0)) != null)
				{
					//-- Store event on file
					if (!m_oFileList.StoreLog(sbMessage.toString())) bDone = false;
				}
				
				if (sbMessageToStore != null && !bHead && !m_oFileList.StoreLog(sbMessageToStore.toString())) bDone = false;				
			}
			else bDone = false;
		}
		catch (Exception e)
		{
			bDone		= false;
		}
		
		return bDone;
	}
	
	public EventLogManager(String sQueueName, String sQueueType, Application oParent, Logger oLogParent)
	{
		super (sQueueType + "_" + sQueueName, oParent, oLogParent);
		
		try
		{						
			m_sQueueName 		= sQueueName;
			m_sStorePath 		= oParent.m_sEventLogStoringDir;
			// Storing is enabled only when the application has a storing directory. Without one,
			// unsent events are lost.
			m_bStoreEvent		= (oParent.m_sEventLogStoringDir != null);
			m_oDatalink			= oParent.m_oJmsDatalink;
			m_oDatagram			= new JMSDatagram(m_sQueueName, JMSDatagram.PRIORITY_NORMAL, oParent.m_oJmsDatalink); 
			m_oFileList			= new EventLogFile(m_Logger);
			m_oEventQueue		= new BlockingQueue(m_iDEFAULT_EVENT_QUEUE_SIZE);
			m_iEventID			= 0;	
		}
		catch (Exception e)
		{
			m_Logger.LogThrown(null, e);
		}
	}
		
	@Override
	public void init() throws Exception 
	{
		try
		{
			// -- Initialize Persistence Storage
			m_oFileList.init(m_sStorePath + File.separator + m_sQueueName, m_lDEFAULT_LOG_LIMIT, m_lMAX_NUM_FILE_CREATED);
			
			// -- Launch Sender Thread
			m_oSenderThread = new Sender(this); 
			// Started only after the file store is initialised, because the first sendEvent reads
			// from it.
			ThreadUtilities.startDaemon(m_oSenderThread);
			
			//-- Set Ready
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
		try
		{
			if (m_oSenderThread != null) m_oSenderThread.shutdown();
		}
		catch (Exception e) {}
		finally
		{
			super.shutdown();
				
			m_sStorePath 		= null;
			m_sQueueName   		= null;	
			m_oEventQueue		= null;
			m_oFileList			= null;
			m_oDatalink			= null;
			m_oDatagram			= null;
			m_oSenderThread		= null;
		}
	}
	
	public synchronized boolean logEvent(StringBuffer sbMessage)
	{		
		boolean						bDone = false;
		
		try
		{
			// If the datalink is down or the queue (30 slots) refuses the message, the queue and
			// then this message are written to files, newest last.
			if (m_oDatalink.isConnected()) bDone = m_oEventQueue.enQueue(sbMessage, 0);
			if (!bDone) bDone = flushQueues(sbMessage,false);			
		}
		catch (Exception e)
		{
			m_Logger.LogThrown(null, e);
		}
		
		return bDone;
	}
	
	public boolean logEvent(String sMessage)
	{
		return logEvent(new StringBuffer(sMessage));
	}
}

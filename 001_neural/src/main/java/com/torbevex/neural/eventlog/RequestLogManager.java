/*
 * Sends a request on a JMS queue and waits synchronously for the reply that carries the same
 * MESSAGEID. logRequest first waits for the datalink to connect, then stamps TIME, MESSAGEID and
 * QUEUE and sends. It then reads replies until one matches or a receive returns null. The ID
 * counter is shared across calls and advanced after each send attempt. logRequest is synchronized,
 * so only one request is in flight at a time, which keeps replies and IDs paired.
 */
package com.torbevex.neural.eventlog;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.jms.JMSDatagram;
import com.torbevex.neural.jms.JMSDatalink;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.TextUtilities;

public class RequestLogManager extends Agent
{	
	// -- Constant
	 public static final String			TYPE_REQUEST						= "RQ";
	 public static final String			TYPE_TOPIC							= "RT";
	private static final int			m_iDEFAULT_SEND_REQUEST_TIMEOUT		= 5000;	// msec.

	// -- Variable	
	private short						m_iRequestID;
	private String 						m_sQueueName;
	private JMSDatalink					m_oDatalink;
	private JMSDatagram 				m_oDatagram;
	
	
	public RequestLogManager(String sQueueName, String sQueueType, Application oParent, Logger oLogParent)
	{
		super (sQueueType + "_" + sQueueName, oParent, oLogParent);
		
		try
		{						
			m_sQueueName 				= sQueueName;
			m_oDatalink					= oParent.m_oJmsDatalink;
			m_oDatagram					= new JMSDatagram(m_sQueueName, JMSDatagram.PRIORITY_HIGH, oParent.m_oJmsDatalink);			
			m_iRequestID				= 0;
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
		//-- Shutdown superclass
		super.shutdown();
		m_sQueueName   			= null;
		m_oDatalink				= null;
		m_oDatagram				= null;
	}
	
	public synchronized String []logRequest(StringBuffer sbMessage)
	{
		long						lTime 			= -1;
		boolean						bSent			= false;
		long						lTimeout		= -1;
		int							iTmp;
		String						sEventID;
		String						sReply			= null;
		String[]					sEventArray		= null;
		
		try
		{
			// The wait for a connection is bounded by the datalink's connection interval. While
			// disconnected, the loop sleeps 250 ms between checks and returns null once the
			// deadline passes.
			lTimeout		= System.currentTimeMillis() + m_oDatalink.getConnectionInterval();
			
			do
			{
				if (m_oDatalink.isConnected())
				{
					if (sbMessage != null)
					{					
						// -- Check if surely contains the end of property character
						iTmp = TextUtilities.indexOf(sbMessage, "}", 0);
						// Once connected, the method returns on this pass whatever happens; a null
						// or malformed message returns null without sending.
						if (iTmp > 0)
						{					
							// -- Assign a unique ID and current time stamp if not present
							lTime = Long.parseLong(TextUtilities.getProperty(sbMessage, "TIME", "-1"));
							// A missing TIME defaults to -1 and is replaced by the current time. A
							// TIME that is not a number throws, is logged by the catch below, and
							// the request returns null without being sent.
							if (lTime < 0) TextUtilities.setProperty(sbMessage, "TIME", Long.toString(System.currentTimeMillis()));
							// The ID is not incremented here, because the reply loop compares
							// against this same value; the increment comes after the wait.
							TextUtilities.setProperty(sbMessage, "MESSAGEID", Integer.toString(m_iRequestID));
							TextUtilities.setProperty(sbMessage, "QUEUE", m_sQueueName);
							
							if (m_oDatagram.send(sbMessage.toString(), m_iDEFAULT_SEND_REQUEST_TIMEOUT))
							{
								// -- Wait for the matching reply
								
								do
								{
									bSent = false;
									// Each receive waits up to 5000 ms. Replies with another
									// MESSAGEID are logged and skipped, so the loop ends only on a
									// match or when a receive returns null.
									sReply = m_oDatagram.receive(m_iDEFAULT_SEND_REQUEST_TIMEOUT);

									if (sReply != null)								
									{
										sEventID = TextUtilities.getProperty(sReply, "MESSAGEID");
										if (sEventID != null)
										{
											try
											{
												bSent = (m_iRequestID == Integer.parseInt(sEventID));
											}
											catch (Exception e) {}
											finally
											{
												if (!bSent) m_Logger.LogWarning("Wrong MESSAGEID, " + sEventID + " instead of " + m_iRequestID); 
											}
												
										}			        	
									}

								} while (sReply != null && !bSent);
								
								// -- Set return
								if (bSent)
								{
									// The result is a one-element array holding the raw matching
									// reply. A null result means no matching reply, a failed send
									// or an error.
									sEventArray = new String[1];
									sEventArray[0] = sReply;
									
									m_Logger.LogDebug("Request replied");
								}
								else m_Logger.LogWarning("Request timeout : " + sbMessage.toString());						
							}
							
							//-- Increment ID
							m_iRequestID++;
							// The ID was advanced just above even when the send failed, so the
							// next request gets a new ID; as a short it wraps from 32767 to
							// -32768.
							return sEventArray;
						}
						else m_Logger.LogWarning("Request format wrong : " + sbMessage.toString());
					}
					return sEventArray;
				}
				else Thread.sleep(250);

			} while (lTimeout >= System.currentTimeMillis());
			
			return sEventArray;
		}
		catch (Exception e)
		{
			m_Logger.LogThrown(null, e);
		}
	
		return sEventArray;
	}
}

package com.torbevex.neural;

import com.torbevex.neural.logger.Logger;

/**
 * Base of every agent of an Application: the managers, the datalink and the line agents. Each
 * agent logs through its own child logger.
 */
public class Agent
{
	public Application			m_Application;
	protected Logger			m_Logger;
	private boolean				m_bReady;

	public Agent(String sName, Application oParent, Logger oLogParent)
	{
		m_Application	= oParent;
		m_Logger		= new Logger(sName, oLogParent);
		m_bReady		= false;
	}

	/**
	 * Starts the agent; each agent sets itself ready when its start succeeded.
	 */
	public void init() throws Exception
	{
		setReady(true);
	}

	public void shutdown()
	{
		setReady(false);
	}

	public void setReady(boolean bReady)
	{
		m_bReady = bReady;
	}
}

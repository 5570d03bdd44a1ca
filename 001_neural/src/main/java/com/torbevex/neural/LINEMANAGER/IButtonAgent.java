package com.torbevex.neural.LINEMANAGER;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.eventlog.EventLogManager;
import com.torbevex.neural.ibuttonssupervisor.UserManager;
import com.torbevex.neural.logger.Logger;

/**
 * Line agent with the iButton only: an event queue for its machine and a UserManager on its
 * branch. Parameters: [type, machine id, branch].
 */
public class IButtonAgent extends Agent
{
	private String				m_sMachineId;
	private String				m_sBranch;
	private EventLogManager		m_oEventLogManager;
	private UserManager			m_oUserManager;

	public IButtonAgent(Application oParent, Logger oLogParent, String[] sParameters)
	{
		super(sParameters[1], oParent, oLogParent);
		m_sMachineId	= sParameters[1];
		m_sBranch		= sParameters[2];
	}

	@Override
	public void init() throws Exception
	{
		m_oEventLogManager = new EventLogManager(m_sMachineId, EventLogManager.TYPE_EVENT, m_Application, m_Logger);
		m_oEventLogManager.init();
		m_oUserManager = new UserManager(m_sMachineId, m_sBranch, m_Application, m_Logger);
		m_oUserManager.init();
		setReady(true);
	}

	@Override
	public void shutdown()
	{
		if (m_oUserManager != null) m_oUserManager.shutdown();
		if (m_oEventLogManager != null) m_oEventLogManager.shutdown();
		super.shutdown();
	}

	/**
	 * Logs an event whose body lacks its closing brace, adding the machine and the iButton.
	 */
	public boolean logEvent(String sEventBody)
	{
		return m_oEventLogManager.logEvent(sEventBody + ",MACHINE_ID=" + m_sMachineId + ",USER=" + m_oUserManager.iButtonGet() + "}");
	}

	/**
	 * @return true while an iButton is on the branch
	 */
	public boolean getAuthenticationStatus()
	{
		return m_oUserManager.iButtonGet().length() > 0;
	}
}

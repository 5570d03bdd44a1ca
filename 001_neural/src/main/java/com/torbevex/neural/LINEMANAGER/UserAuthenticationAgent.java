package com.torbevex.neural.LINEMANAGER;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.eventlog.EventLogManager;
import com.torbevex.neural.ibuttonssupervisor.UserAuthenticationManager;
import com.torbevex.neural.logger.Logger;

/**
 * Line agent with user authentication: an event queue for its machine and a
 * UserAuthenticationManager on its branch. Parameters: [type, machine id, branch].
 */
public class UserAuthenticationAgent extends Agent
{
	/**
	 * The mode LINEMANAGER reads; 0 is the only one.
	 */
	public static int m_iMode = 0;

	private String						m_sMachineId;
	private String						m_sBranch;
	private EventLogManager				m_oEventLogManager;
	private UserAuthenticationManager	m_oUserAuthenticationManager;

	public UserAuthenticationAgent(Application oParent, Logger oLogParent, String[] sParameters)
	{
		super(sParameters[1], oParent, oLogParent);
		m_sMachineId	= sParameters[1];
		m_sBranch		= (sParameters.length > 2) ? sParameters[2] : null;
	}

	@Override
	public void init() throws Exception
	{
		m_oEventLogManager = new EventLogManager(m_sMachineId, EventLogManager.TYPE_EVENT, m_Application, m_Logger);
		m_oEventLogManager.init();
		m_oUserAuthenticationManager = new UserAuthenticationManager(m_Application, m_Logger, m_oEventLogManager,
				m_Application.m_oAccessControlRequestLogManager, m_sMachineId, m_sBranch);
		m_oUserAuthenticationManager.init();
		setReady(true);
	}

	@Override
	public void shutdown()
	{
		if (m_oUserAuthenticationManager != null) m_oUserAuthenticationManager.shutdown();
		if (m_oEventLogManager != null) m_oEventLogManager.shutdown();
		super.shutdown();
	}

	/**
	 * Logs an event whose body lacks its closing brace, adding the machine and the current user.
	 */
	public boolean logEvent(String sEventBody)
	{
		return m_oEventLogManager.logEvent(sEventBody + ",MACHINE_ID=" + m_sMachineId + ",USER=" + m_oUserAuthenticationManager.UserGet() + "}");
	}

	/**
	 * @return the authentication status on the branch
	 */
	public boolean getAuthenticationStatus()
	{
		return m_oUserAuthenticationManager.getAuthenticationStatus();
	}
}

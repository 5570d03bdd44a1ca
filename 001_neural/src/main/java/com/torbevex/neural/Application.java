package com.torbevex.neural;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.torbevex.neural.eventlog.RequestLogManager;
import com.torbevex.neural.ibuttonssupervisor.IButtonsSupervisor;
import com.torbevex.neural.jms.JMSDatalink;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.FileUtilities;

import java.io.File;
import java.util.Properties;

/**
 * The engine a host program starts: the root logger, the configuration, the event store folder,
 * the message link to the line server and the iButton supervision its agents share.
 * 
 * Configuration keys: JMS_ADDRESS, JMS_PORT, JMS_ENCRYPTION (true/false), ONEWIRE_ADAPTER
 */
public class Application
{
	public Logger					m_oLogger;
	public Properties				m_oConfiguration;
	public String					m_sEventLogStoringDir;
	public JMSDatalink				m_oJmsDatalink;
	public DSPortAdapter			m_oUserOWAdapter;
	public IButtonsSupervisor		m_oIButtonsSupervisor;
	public RequestLogManager		m_oAccessControlRequestLogManager;

	private String					m_sName;
	private String					m_sLogFileName;
	private String					m_sConfigFileName;

	/**
	 * @param sName
	 * 		name of the root logger
	 * @param sLogFileName
	 * 		log file name, in the folder init is given
	 * @param sConfigFileName
	 * 		configuration file name, in the same folder
	 */
	public Application(String sName, String sLogFileName, String sConfigFileName)
	{
		m_sName				= sName;
		m_sLogFileName		= sLogFileName;
		m_sConfigFileName	= sConfigFileName;
	}

	/**
	 * @param sPCBSlot
	 * 		device id the datalink connects as
	 * @param sDevicesPath
	 * 		1-Wire port of the iButton adapter, or null for none
	 * @param sQueuesPath
	 * 		event store folder, made if missing
	 * @param sPCPath
	 * 		folder of the configuration file and of the log file
	 */
	public void init(String sPCBSlot, String sDevicesPath, String sQueuesPath, String sPCPath) throws Exception
	{
		try
		{
			m_oLogger = new Logger(m_sName, new File(sPCPath, m_sLogFileName).getPath(), null);
			m_oConfiguration = FileUtilities.readFileProperties(new File(sPCPath, m_sConfigFileName).getPath());
			if (m_oConfiguration == null)
			{
				m_oLogger.LogWarning("Configuration " + m_sConfigFileName + " not found in " + sPCPath);
				m_oConfiguration = new Properties();
			}

			// -- Event store
			m_sEventLogStoringDir = sQueuesPath;
			if (sQueuesPath != null) FileUtilities.makeDirectory(sQueuesPath);

			// -- Message link to the line server
			String sJmsAddress = m_oConfiguration.getProperty("JMS_ADDRESS");
			if (sJmsAddress != null)
			{
				m_oJmsDatalink = new JMSDatalink(sPCBSlot, sJmsAddress,
						Integer.parseInt(m_oConfiguration.getProperty("JMS_PORT")),
						Boolean.parseBoolean(m_oConfiguration.getProperty("JMS_ENCRYPTION", "false")), this, m_oLogger);
				m_oJmsDatalink.init();
			}

			// -- iButton adapter and supervision
			if (sDevicesPath != null)
			{
				m_oUserOWAdapter = OneWireAccessProvider.getAdapter(m_oConfiguration.getProperty("ONEWIRE_ADAPTER", "DS9490"), sDevicesPath);
				m_oIButtonsSupervisor = new IButtonsSupervisor(this, m_oLogger);
				m_oIButtonsSupervisor.init();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Shuts down, in reverse order, what init and the host started on the application.
	 */
	public void shutdown()
	{
		if (m_oAccessControlRequestLogManager != null) m_oAccessControlRequestLogManager.shutdown();
		if (m_oIButtonsSupervisor != null) m_oIButtonsSupervisor.shutdown();
		if (m_oJmsDatalink != null) m_oJmsDatalink.shutdown();

		m_oAccessControlRequestLogManager	= null;
		m_oIButtonsSupervisor				= null;
		m_oUserOWAdapter					= null;
		m_oJmsDatalink						= null;
	}
}

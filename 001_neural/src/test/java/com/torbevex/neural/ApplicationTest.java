/*
 * Checks that Application starts and stops its parts. With a link address and a 1-Wire port, init
 * writes the log, makes the queues folder and starts iButton supervision, an event reaches the
 * line server, and shutdown ends every engine thread. With neither a configuration nor a port,
 * init starts nothing.
 */
package com.torbevex.neural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.eventlog.EventLogManager;
import com.torbevex.neural.eventlog.RequestLogManager;

import java.io.File;

import org.junit.Test;

public class ApplicationTest extends EngineFixture {

	/**
	 * Engine threads are recognised only by name: a prefix, an exact name or a "-Sender" suffix,
	 * looked up among all threads of the JVM.
	 */
	private static boolean engineThreadsAlive() {
		for (Thread oThread : Thread.getAllStackTraces().keySet()) {
			String sName = oThread.getName();
			if (oThread.isAlive() && (sName.startsWith("JMS Datalink") || sName.equals("IButtonReader") || sName.endsWith("-Sender")))
				return true;
		}
		return false;
	}

	@Test
	public void hostStartsAgentsAndShutsEverythingDown() throws Exception {
		writeBus("device " + IBUTTON + "\n");
		startConnected("", "USB1");
		assertTrue(new File(m_oFolder.getRoot(), "pc/test.log").exists());
		assertTrue(m_oQueues.isDirectory());
		assertNotNull(m_oApplication.m_oIButtonsSupervisor.find("*"));

		m_oApplication.m_oAccessControlRequestLogManager = new RequestLogManager("ACCESS", RequestLogManager.TYPE_REQUEST, m_oApplication, m_oApplication.m_oLogger);
		m_oApplication.m_oAccessControlRequestLogManager.init();
		EventLogManager oEvents = new EventLogManager(BOARD, EventLogManager.TYPE_EVENT, m_oApplication, m_oApplication.m_oLogger);
		oEvents.init();
		oEvents.logEvent("{TYPE=START}");
		// Delivery is asynchronous, so the test polls the server's record file rather than
		// checking at once.
		waitFor(() -> recorded().size() == 1, 10000, "the event");
		// The server records the board id, a space and the message; the comma after START shows
		// that fields were added to the body.
		assertTrue(recorded().get(0).startsWith(BOARD + " {TYPE=START,"));

		oEvents.shutdown();
		m_oApplication.shutdown();
		// shutdown returns once each loop has stopped; the thread itself ends a moment later
		waitFor(() -> !engineThreadsAlive(), 5000, "the engine threads to end");
		// Set to null so that stopFixture does not shut the application down a second time.
		m_oApplication = null;
	}

	@Test
	public void withoutLinkOrPortNothingIsStarted() throws Exception {
		File oPC = m_oFolder.newFolder("bare");
		m_oApplication = new Application("Test", "test.log", "missing.properties");
		m_oApplication.init(BOARD, null, null, oPC.getPath());
		// The missing configuration file leaves an empty Properties, and with no JMS_ADDRESS no
		// datalink is made.
		assertEquals(0, m_oApplication.m_oConfiguration.size());
		assertEquals(null, m_oApplication.m_oJmsDatalink);
		assertEquals(null, m_oApplication.m_oIButtonsSupervisor);
		assertFalse(engineThreadsAlive());
	}
}

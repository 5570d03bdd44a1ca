/*
 * Runs both line agents on a simulated 1-Wire bus. Rewriting the bus file with or without the
 * iButton drives login and logout on branch "*". Each agent's logEvent must reach the line server
 * with the machine id and the user appended.
 */
package com.torbevex.neural.LINEMANAGER;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.EngineFixture;
import com.torbevex.neural.eventlog.RequestLogManager;

import org.junit.Test;

public class LineAgentsTest extends EngineFixture {

	/**
	 * Matches by prefix because the recorded line goes on past the fields checked, with a TIME
	 * field and more.
	 */
	private boolean recordedEvent(String sQueue, String sStart) {
		for (String sLine : recorded())
			if (sLine.startsWith(sQueue + " " + sStart)) return true;
		return false;
	}

	private void startLine() throws Exception {
		// Starting with an empty bus means no iButton is present when the agent starts.
		writeBus("");
		startConnected("OFF_DELAY=0\nPROBE_SIGNAL_CTRL=250\n", "USB1");
		// UserAuthenticationAgent passes this manager on in its init, so it must be set before any
		// agent is started.
		m_oApplication.m_oAccessControlRequestLogManager = new RequestLogManager("ACCESS", RequestLogManager.TYPE_REQUEST, m_oApplication, m_oApplication.m_oLogger);
		m_oApplication.m_oAccessControlRequestLogManager.init();
	}

	@Test
	public void userAuthenticationAgentFollowsTheLoginAndSendsEventsWithMachineAndUser() throws Exception {
		startLine();
		// Parameters are type, machine id and branch; PRESS1 becomes both the logger name and the
		// event queue.
		UserAuthenticationAgent oAgent = new UserAuthenticationAgent(m_oApplication, m_oApplication.m_oLogger, new String[] { "A", "PRESS1", "*" });
		try {
			oAgent.init();
			assertFalse(oAgent.getAuthenticationStatus());
			writeBus("device " + IBUTTON + "\n");
			waitFor(() -> oAgent.getAuthenticationStatus(), 10000, "the login");
			// The status is set just before the user is published; the server gets the login event later.
			waitFor(() -> recordedEvent("PRESS1", "{USER=" + IBUTTON + ",USER_TYPE=IBUTTON,MACHINE_ID=PRESS1,DURATION=0,TYPE=ACCESS_GRANTED"), 10000, "the login event");

			// The body has no closing brace because logEvent appends
			// ",MACHINE_ID=PRESS1,USER=<iButton>}".
			assertTrue(oAgent.logEvent("{TYPE=CYCLE,COUNT=3"));
			waitFor(() -> recordedEvent("PRESS1", "{TYPE=CYCLE,COUNT=3,MACHINE_ID=PRESS1,USER=" + IBUTTON + ",TIME="), 10000, "the event");
			writeBus("");
			waitFor(() -> !oAgent.getAuthenticationStatus(), 10000, "the logout");
		} finally {
			// In finally, so the agent's managers shut down even when a wait times out.
			oAgent.shutdown();
		}
	}

	@Test
	public void iButtonAgentFollowsTheIButtonOnItsBranch() throws Exception {
		startLine();
		IButtonAgent oAgent = new IButtonAgent(m_oApplication, m_oApplication.m_oLogger, new String[] { "B", "PRESS2", "*" });
		try {
			oAgent.init();
			writeBus("device " + IBUTTON + "\n");
			waitFor(() -> oAgent.getAuthenticationStatus(), 10000, "the iButton");

			// IButtonAgent fills USER from the iButton on its branch, so the same iButton id must
			// appear in the recorded event.
			assertTrue(oAgent.logEvent("{TYPE=CYCLE"));
			waitFor(() -> recordedEvent("PRESS2", "{TYPE=CYCLE,MACHINE_ID=PRESS2,USER=" + IBUTTON + ",TIME="), 10000, "the event");
			writeBus("");
			waitFor(() -> !oAgent.getAuthenticationStatus(), 10000, "the removal");
		} finally {
			oAgent.shutdown();
		}
	}
}

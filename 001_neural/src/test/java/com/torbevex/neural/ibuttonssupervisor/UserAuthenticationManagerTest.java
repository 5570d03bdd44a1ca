package com.torbevex.neural.ibuttonssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.EngineFixture;
import com.torbevex.neural.eventlog.EventLogManager;
import com.torbevex.neural.eventlog.RequestLogManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UserAuthenticationManagerTest extends EngineFixture {

	private EventLogManager m_oEvents;
	private UserAuthenticationManager m_oLogin;

	/**
	 * sBranch is the iButton branch to watch. A null devices path together with a null branch runs
	 * the manager with no probe at all.
	 */
	private UserAuthenticationManager startLogin(String sConfig, String sDevicesPath, String sBranch) throws Exception {
		startConnected(sConfig, sDevicesPath);
		RequestLogManager oRequests = new RequestLogManager("ACCESS", RequestLogManager.TYPE_REQUEST, m_oApplication, m_oApplication.m_oLogger);
		oRequests.init();
		m_oApplication.m_oAccessControlRequestLogManager = oRequests;
		m_oEvents = new EventLogManager(BOARD, EventLogManager.TYPE_EVENT, m_oApplication, m_oApplication.m_oLogger);
		m_oEvents.init();
		m_oLogin = new UserAuthenticationManager(m_oApplication, m_oApplication.m_oLogger, m_oEvents, oRequests, BOARD, sBranch);
		m_oLogin.init();
		return m_oLogin;
	}

	@After
	public void stopLogin() {
		// The null checks cover tests that failed before startLogin finished.
		if (m_oLogin != null) m_oLogin.shutdown();
		if (m_oEvents != null) m_oEvents.shutdown();
	}

	/**
	 * Returns "" for an index not yet recorded, so waitFor conditions can call contains on it
	 * before the event arrives, without an index error.
	 */
	private String event(int iIndex) {
		List<String> vRecorded = recorded();
		return (iIndex < vRecorded.size()) ? vRecorded.get(iIndex) : "";
	}

	@Test
	public void listedIButtonLogsInUnlistedIsDeniedAndRemovalLogsOut() throws Exception {
		writeBus("");
		UserAuthenticationManager oLogin = startLogin("OFF_DELAY=0\nPROBE_SIGNAL_CTRL=250\n", "USB1", "*");

		writeBus("device " + IBUTTON + "\n");
		waitFor(() -> IBUTTON.equals(oLogin.UserGet()), 10000, "the login");
		assertTrue(oLogin.getAuthenticationStatus());
		assertEquals("IBUTTON", oLogin.UserTypeGet());
		assertEquals("17", oLogin.UserIdGet());
		waitFor(() -> event(0).contains("TYPE=ACCESS_GRANTED"), 10000, "the grant event");
		// The grant carries DURATION=0. The logout below is expected to carry a positive DURATION.
		assertTrue(event(0).startsWith(BOARD + " {USER=" + IBUTTON + ",USER_TYPE=IBUTTON,MACHINE_ID=" + BOARD + ",DURATION=0,"));

		writeBus("");
		waitFor(() -> !oLogin.getAuthenticationStatus(), 10000, "the logout");
		assertEquals("", oLogin.UserGet());
		assertEquals("", oLogin.UserIdGet());
		waitFor(() -> event(1).contains("TYPE=LOGOUT"), 10000, "the logout event");
		assertTrue(event(1).matches(BOARD + " \\{USER=" + IBUTTON + ",USER_TYPE=IBUTTON,MACHINE_ID=" + BOARD + ",DURATION=[1-9]\\d*,.*"));
		assertTrue(oLogin.getLogOutTime() > 0);

		// This is the OTHER code from the supervisor test, and the server answers it with
		// ACCESS_DENIED.
		writeBus("device 0A00000065432101\n");
		waitFor(() -> "0A00000065432101".equals(oLogin.UserGet()), 10000, "the denied user");
		waitFor(() -> event(2).contains("TYPE=ACCESS_DENIED"), 10000, "the denial event");
		// UserGet still reports the denied user, but the status stays false.
		assertFalse(oLogin.getAuthenticationStatus());
	}

	@Test
	public void offDelayKeepsTheStatusAfterTheLogout() throws Exception {
		writeBus("device " + IBUTTON + "\n");
		UserAuthenticationManager oLogin = startLogin("OFF_DELAY=2000\nPROBE_SIGNAL_CTRL=250\n", "USB1", "*");
		waitFor(() -> IBUTTON.equals(oLogin.UserGet()), 10000, "the login");

		writeBus("");
		waitFor(() -> "".equals(oLogin.UserGet()), 10000, "the logout");
		// The time is taken once UserGet is empty. With OFF_DELAY=2000 the status must stay true
		// for a while, and the 1500 ms bound leaves room for the time waitFor took to notice the
		// empty user.
		long lLogout = System.currentTimeMillis();
		assertTrue(oLogin.getAuthenticationStatus());
		waitFor(() -> !oLogin.getAuthenticationStatus(), 10000, "the delayed reset");
		assertTrue(System.currentTimeMillis() - lLogout >= 1500);
	}

	@Test
	public void aDeniedLoginWithinTheOffDelayLeavesTheStatusFalse() throws Exception {
		writeBus("device " + IBUTTON + "\n");
		// OFF_DELAY is 60000 here, far longer than the 5000 ms wait for the reset below, so the
		// reset can only come from the denial.
		UserAuthenticationManager oLogin = startLogin("OFF_DELAY=60000\nPROBE_SIGNAL_CTRL=250\n", "USB1", "*");
		waitFor(() -> oLogin.getAuthenticationStatus(), 10000, "the login");

		writeBus("device 0A00000065432101\n");
		waitFor(() -> event(2).contains("TYPE=ACCESS_DENIED"), 10000, "the denial event");
		waitFor(() -> !oLogin.getAuthenticationStatus(), 5000, "the status reset");
	}

	@Test
	public void withoutProbeTheSystemUserLogsIn() throws Exception {
		// No devices path and no branch means no probe, so with SYSTEM_USER=true the login takes
		// the JVM's user.name instead of a bus code.
		UserAuthenticationManager oLogin = startLogin("SYSTEM_USER=true\n", null, null);
		waitFor(() -> System.getProperty("user.name").equals(oLogin.UserGet()), 10000, "the login");
		assertTrue(oLogin.getAuthenticationStatus());
		assertEquals("SYSTEM", oLogin.UserTypeGet());
		assertEquals("1", oLogin.UserIdGet());
	}

	@Test
	public void aLoginThatGotNoAnswerIsSentAgainForTheSameUser() throws Exception {
		UserAuthenticationManager oLogin = startLogin("SYSTEM_USER=false\n", null, null);
		// without a type the login is not asked for
		oLogin.UserSet("OPERATOR", "", true);
		waitFor(() -> "OPERATOR".equals(oLogin.UserGet()), 10000, "the user");
		assertFalse(oLogin.getAuthenticationStatus());
		// The user is unchanged, but the type is now given, and the test expects the login to be
		// requested this time.
		oLogin.UserSet("OPERATOR", "HMI", true);
		waitFor(() -> oLogin.getAuthenticationStatus(), 10000, "the login sent again");
		assertEquals("5", oLogin.UserIdGet());
	}

	@Test
	public void withoutProbeOrSystemUserTheHmiUserLogsInAndOut() throws Exception {
		UserAuthenticationManager oLogin = startLogin("SYSTEM_USER=false\n", null, null);
		// The third argument true logs the user in; false, further down, logs that same user out.
		oLogin.UserSet("OPERATOR", "HMI", true);
		waitFor(() -> "OPERATOR".equals(oLogin.UserGet()), 10000, "the login");
		assertTrue(oLogin.getAuthenticationStatus());
		assertEquals("5", oLogin.UserIdGet());
		assertEquals("HMI", oLogin.UserTypeGet());

		// the departing user's LOGOUT keeps its own type
		oLogin.UserSet(IBUTTON, "SUPERVISOR", true);
		// OPERATOR's grant is event 0, so its LOGOUT is the next one. The new user's login result
		// then takes index 2, which puts that user's LOGOUT at 3.
		waitFor(() -> event(1).contains("TYPE=LOGOUT"), 10000, "the logout event");
		assertTrue(event(1).startsWith(BOARD + " {USER=OPERATOR,USER_TYPE=HMI,"));

		oLogin.UserSet(IBUTTON, "SUPERVISOR", false);
		waitFor(() -> event(3).contains("TYPE=LOGOUT"), 10000, "the second logout event");
		assertTrue(event(3).startsWith(BOARD + " {USER=" + IBUTTON + ",USER_TYPE=SUPERVISOR,"));
		waitFor(() -> !oLogin.getAuthenticationStatus(), 10000, "the logout");
	}
}

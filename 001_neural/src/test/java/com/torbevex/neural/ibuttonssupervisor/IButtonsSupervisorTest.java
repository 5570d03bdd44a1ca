/*
 * Tests how IButtonsSupervisor resolves branch names on a simulated 1-Wire bus, and how
 * UserManager reports changes to its observers. writeBus rewrites the bus, and each rewrite
 * changes what later reads see. find turns a "coupler.LINE" name or a star form into an object, or
 * null, and readIbutton then polls that object. The tests expect readIbutton to return the code on
 * a new mount, "" after a removal, and null when nothing changes within the timeout.
 */
package com.torbevex.neural.ibuttonssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.EngineFixture;

import java.util.Vector;

import org.junit.Test;

public class IButtonsSupervisorTest extends EngineFixture {

	/**
	 * Coupler ids appear on the bus as devices and, with ".MAIN" or ".AUX", as the branch an
	 * iButton hangs on.
	 */
	static final String COUPLER = "820000001A2B3C1F";
	static final String COUPLER2 = "140000004D5E6F1F";
	static final String OTHER = "0A00000065432101";
	static final String THIRD = "C3000000ABCDEF01";

	@Test
	public void linesOfEachCouplerQueueMountsAndDebouncedRemovals() throws Exception {
		writeBus("device " + COUPLER + "\ndevice " + COUPLER2 + "\ndevice " + IBUTTON + " " + COUPLER + ".MAIN\n");
		startConnected("PROBE_SIGNAL_CTRL=1000\n", "USB1");
		IButtonsSupervisor oSupervisor = m_oApplication.m_oIButtonsSupervisor;
		Object oMain = oSupervisor.find(COUPLER + ".MAIN");
		// Branch names are matched without regard to case: a lowercase id with ".aux" still
		// resolves.
		Object oAux = oSupervisor.find(COUPLER.toLowerCase() + ".aux");
		assertNotNull(oMain);
		assertNotNull(oAux);
		assertNotNull(oSupervisor.find(COUPLER2 + ".MAIN"));
		assertTrue(oMain != oAux);
		// no bare probe beside couplers, and "*.line" needs a single coupler
		assertNull(oSupervisor.find("*"));
		assertNull(oSupervisor.find("*.AUX"));
		assertNull(oSupervisor.find("0000000000000000.MAIN"));

		assertEquals(IBUTTON, oSupervisor.readIbutton(oMain, 5000));
		writeBus("device " + COUPLER + "\ndevice " + COUPLER2 + "\ndevice " + IBUTTON + " " + COUPLER + ".MAIN\ndevice " + OTHER + " " + COUPLER + ".AUX\n");
		assertEquals(OTHER, oSupervisor.readIbutton(oAux, 5000));
		// MAIN's iButton was already reported, and nothing changed on that line within 500 ms, so
		// the read gives null.
		assertNull(oSupervisor.readIbutton(oMain, 500));

		long lRemoved = System.currentTimeMillis();
		writeBus("device " + COUPLER + "\ndevice " + COUPLER2 + "\ndevice " + OTHER + " " + COUPLER + ".AUX\n");
		assertEquals("", oSupervisor.readIbutton(oMain, 5000));
		// With PROBE_SIGNAL_CTRL=1000 the removal is reported no sooner than 700 ms after the bus
		// changes, so a brief absence is not taken for a removal.
		assertTrue(System.currentTimeMillis() - lRemoved >= 700);
		assertNull(oSupervisor.readIbutton(oAux, 500));
	}

	@Test
	public void starBranchesResolveOnTheSingleCouplerOrTheBareAdapter() throws Exception {
		writeBus("device " + COUPLER + "\ndevice " + IBUTTON + " " + COUPLER + ".AUX\n");
		startConnected("", "USB1");
		// With a single coupler, "*.AUX" resolves to the very object of that coupler's own AUX
		// branch.
		assertEquals(m_oApplication.m_oIButtonsSupervisor.find(COUPLER + ".AUX"), m_oApplication.m_oIButtonsSupervisor.find("*.AUX"));
		assertEquals(IBUTTON, m_oApplication.m_oIButtonsSupervisor.readIbutton(m_oApplication.m_oIButtonsSupervisor.find("*.AUX"), 5000));
		// Stops the first application and server so that the second start reads a bus holding a
		// bare iButton and no coupler.
		m_oApplication.shutdown();
		m_oServer.close();

		writeBus("device " + IBUTTON + "\n");
		startConnected("", "USB1");
		// Without a coupler no line form resolves; only the bare "*" reaches the adapter.
		assertNull(m_oApplication.m_oIButtonsSupervisor.find("*.MAIN"));
		assertEquals(IBUTTON, m_oApplication.m_oIButtonsSupervisor.readIbutton(m_oApplication.m_oIButtonsSupervisor.find("*"), 5000));
	}

	@Test
	public void userManagerTellsObserversOfEachChange() throws Exception {
		writeBus("");
		startConnected("PROBE_SIGNAL_CTRL=250\n", "USB1");
		// The "*" branch reads the bare adapter, as in the test above.
		UserManager oUsers = new UserManager(BOARD, "*", m_oApplication, m_oApplication.m_oLogger);
		oUsers.init();
		Vector<Object> vSeen = new Vector<Object>();
		oUsers.addObserver((oSource, oCode) -> vSeen.add(oCode));
		writeBus("device " + IBUTTON + "\n");
		waitFor(() -> vSeen.size() == 1, 5000, "the mount");
		assertEquals(IBUTTON, vSeen.get(0));
		assertEquals(IBUTTON, oUsers.iButtonGet());

		// swapped for another at once: observers see the removal, then the new one
		writeBus("device " + THIRD + "\n");
		waitFor(() -> vSeen.size() == 3, 5000, "the swap");
		// vSeen keeps the order of the notifications: the first code, "" for its removal, then the
		// new code. A fourth entry follows the last removal.
		assertEquals("", vSeen.get(1));
		assertEquals(THIRD, vSeen.get(2));
		assertEquals(THIRD, oUsers.iButtonGet());

		writeBus("");
		waitFor(() -> vSeen.size() == 4, 5000, "the removal");
		assertEquals("", oUsers.iButtonGet());
		oUsers.shutdown();
	}
}

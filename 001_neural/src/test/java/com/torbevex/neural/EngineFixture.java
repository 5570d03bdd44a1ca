package com.torbevex.neural;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.LineServer;

/**
 * Test fixture: a temporary folder, the line server stand-in on a loopback port and an
 * Application whose init connects to it; both are stopped after each test.
 */
public abstract class EngineFixture {

	protected static final String BOARD = "BOARD1";
	protected static final String IBUTTON = "0500000012345601";

	@Rule
	public TemporaryFolder m_oFolder = new TemporaryFolder();

	protected LineServer m_oServer;
	protected Application m_oApplication;
	protected File m_oRecord;
	protected File m_oQueues;

	/**
	 * Starts the line server on iPort (0 for any); IBUTTON, OPERATOR and the system user are its users.
	 */
	protected LineServer startServer(int iPort) throws IOException {
		File oUsers = new File(m_oFolder.getRoot(), "users.properties");
		write(oUsers, IBUTTON + "=17\nOPERATOR=5\n" + System.getProperty("user.name") + "=1\n");
		m_oRecord = new File(m_oFolder.getRoot(), "record.txt");
		m_oServer = new LineServer(iPort, oUsers, m_oRecord);
		return m_oServer;
	}

	/**
	 * Inits an Application whose configuration is sConfig plus the line server's address; with
	 * sDevicesPath it opens that port of the simulated bus.
	 */
	protected Application startApplication(int iPort, String sConfig, String sDevicesPath) throws Exception {
		File oPC = new File(m_oFolder.getRoot(), "pc");
		oPC.mkdirs();
		m_oQueues = new File(m_oFolder.getRoot(), "queues");
		write(new File(oPC, "test.properties"), "JMS_ADDRESS=127.0.0.1\nJMS_PORT=" + iPort + "\n" + sConfig);
		m_oApplication = new Application("Test", "test.log", "test.properties");
		m_oApplication.init(BOARD, sDevicesPath, m_oQueues.getPath(), oPC.getPath());
		return m_oApplication;
	}

	protected Application startConnected(String sConfig, String sDevicesPath) throws Exception {
		startApplication(startServer(0).getPort(), sConfig, sDevicesPath);
		waitFor(() -> m_oApplication.m_oJmsDatalink.isConnected(), 10000, "connection");
		return m_oApplication;
	}

	/**
	 * Writes the bus file of the simulated 1-Wire bus and points the stand-in at it.
	 */
	protected void writeBus(String sBus) throws IOException {
		File oBus = new File(m_oFolder.getRoot(), "bus.txt");
		write(oBus, "adapter DS9490 USB1\n" + sBus);
		System.setProperty("onewire.bus", oBus.getPath());
	}

	/**
	 * The messages the line server recorded, as "queue message" lines.
	 */
	protected List<String> recorded() {
		try {
			return Files.readAllLines(m_oRecord.toPath());
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	protected static int freeUdpPort() throws IOException {
		try (DatagramSocket oSocket = new DatagramSocket()) {
			return oSocket.getLocalPort();
		}
	}

	protected static void write(File oFile, String sText) throws IOException {
		try (FileWriter oOut = new FileWriter(oFile)) {
			oOut.write(sText);
		}
	}

	protected static void waitFor(BooleanSupplier oCondition, long lTimeout, String sWhat) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lTimeout;
		while (!oCondition.getAsBoolean() && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		assertTrue("timed out waiting for " + sWhat, oCondition.getAsBoolean());
	}

	@After
	public void stopFixture() throws Exception {
		if (m_oApplication != null) m_oApplication.shutdown();
		if (m_oServer != null) m_oServer.close();
	}
}

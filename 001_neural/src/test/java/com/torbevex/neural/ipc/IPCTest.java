/*
 * Tests IPCServer and IPCClient over a loopback TCP port. Clients PUT and GET named variables held
 * by the server, and a variable belongs to the session that created it and goes when that session
 * ends. The first test covers sharing, ownership, the address check, reset connections and server
 * shutdown. The second test plays the server itself with a ServerSocket, to see the raw lines a
 * client writes after it reconnects.
 */
package com.torbevex.neural.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class IPCTest {

	/**
	 * Polls every 50 ms for up to 5 s, then asserts once more, so a timeout fails showing the last
	 * value seen.
	 */
	private static void waitForValue(IPCClient oClient, String sName, String sValue) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 5000;
		while (!sValue.equals(oClient.getVariable(sName)) && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		assertEquals(sValue, oClient.getVariable(sName));
	}

	@Test
	public void clientsShareVariablesAndASessionsOwnGoWithIt() throws Exception {
		int iPort;
		// Binding port 0 gets a free port from the system. The socket is closed again so that
		// IPCServer can bind the same number.
		try (ServerSocket oFree = new ServerSocket(0)) {
			iPort = oFree.getLocalPort();
		}
		IPCServer oServer = new IPCServer(new Logger());
		assertTrue(oServer.init(iPort));
		IPCClient oFirst = new IPCClient("127.0.0.1", iPort, null);
		IPCClient oSecond = new IPCClient("127.0.0.1", iPort, null);
		try {
			// An unknown variable reads as "", whereas null is what the test expects once the
			// server is gone.
			assertEquals("", oSecond.getVariable("SPEED"));

			assertTrue(oFirst.setVariable("SPEED", "a=b"));
			// Names match without regard to case ("speed" reads SPEED), and a value may itself
			// contain '='.
			waitForValue(oSecond, "speed", "a=b");
			// a value another session changes stays the creator's own
			oSecond.setVariable("SPEED", "12");
			oSecond.setVariable("MODE", "AUTO");
			waitForValue(oFirst, "SPEED", "12");
			waitForValue(oFirst, "MODE", "AUTO");

			oFirst.shutdown();
			// SPEED goes with the first client's session even though the second client set it
			// last. MODE, created by the second client, stays.
			waitForValue(oSecond, "SPEED", "");
			assertEquals("AUTO", oSecond.getVariable("MODE"));

			// only 127.0.0.1 is served
			try (Socket oOther = new Socket(InetAddress.getLoopbackAddress(), iPort, InetAddress.getByName("127.0.0.2"), 0)) {
				new PrintWriter(oOther.getOutputStream(), true).println("GET MODE");
				assertNull(new BufferedReader(new InputStreamReader(oOther.getInputStream())).readLine());
			}

			// a client gone without CLOSE (the connection reset): its session ends, its variables go
			try (Socket oLost = new Socket("127.0.0.1", iPort)) {
				// Both commands go out in one println, separated by the embedded newline.
				new PrintWriter(oLost.getOutputStream(), true).println("PUT LOST=1\nGET LOST");
				waitForValue(oSecond, "LOST", "1");
				// SO_LINGER with 0 makes close send a reset instead of an orderly close, so the
				// server sees the connection reset with no CLOSE.
				oLost.setSoLinger(true, 0);
			}
			waitForValue(oSecond, "LOST", "");

			// the server's shutdown ends the sessions of idle clients too
			oServer.shutdown();
			assertNull(oSecond.getVariable("MODE"));
		} finally {
			oFirst.shutdown();
			oSecond.shutdown();
			oServer.shutdown();
		}
	}

	@Test
	public void aClientWhoseConnectionIsResetConnectsAgain() throws Exception {
		try (ServerSocket oServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			oServer.setSoTimeout(5000);
			IPCClient oClient = new IPCClient("127.0.0.1", oServer.getLocalPort(), null);
			Thread oReset = new Thread(() -> {
				try (Socket oSession = oServer.accept()) {
					new BufferedReader(new InputStreamReader(oSession.getInputStream())).readLine();
					oSession.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			});
			oReset.start();
			assertNull(oClient.getVariable("MODE"));
			oReset.join();

			// The set opens a new connection, which shows up as a second accept on the same
			// ServerSocket; its first line is the PUT.
			assertTrue(oClient.setVariable("MODE", "AUTO"));
			try (Socket oAgain = oServer.accept()) {
				assertEquals("PUT MODE=AUTO", new BufferedReader(new InputStreamReader(oAgain.getInputStream())).readLine());
			}
			oClient.shutdown();
		}
	}
}

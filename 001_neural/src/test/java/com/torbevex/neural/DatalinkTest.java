/*
 * Sends messages both ways through one JMSDatagram on queue Q1, over a plain link and an encrypted
 * one. Each sent message must come back as a reply holding only its MESSAGEID and be recorded by
 * the server as "Q1 message". Messages of over 3000 characters go both ways, and six sent back to
 * back must arrive and be recorded in order.
 */
package com.torbevex.neural;

import static org.junit.Assert.assertEquals;

import com.torbevex.neural.jms.JMSDatagram;

import org.junit.Test;

public class DatalinkTest extends EngineFixture {

	private static String longMessage(String sTag) {
		StringBuilder sbText = new StringBuilder("{TYPE=" + sTag + ",DATA=");
		// 3000 letters cycling a to z make the message longer than one packet.
		for (int i = 0; i < 3000; i++) sbText.append((char) ('a' + i % 26));
		return sbText.append(",MESSAGEID=7}").toString();
	}

	private void exchange(String sConfig) throws Exception {
		startConnected(sConfig, null);
		JMSDatagram oDatagram = new JMSDatagram("Q1", 1, m_oApplication.m_oJmsDatalink);

		// a short message each way
		oDatagram.send("{TYPE=HELLO,MESSAGEID=5}", 5000);
		assertEquals("{MESSAGEID=5}", oDatagram.receive(10000));
		assertEquals("Q1 {TYPE=HELLO,MESSAGEID=5}", recorded().get(0));

		// longer than one packet, each way
		oDatagram.send(longMessage("UP"), 5000);
		assertEquals("{MESSAGEID=7}", oDatagram.receive(10000));
		assertEquals("Q1 " + longMessage("UP"), recorded().get(1));
		m_oServer.push("Q1", longMessage("DOWN"));
		assertEquals(longMessage("DOWN"), oDatagram.receive(10000));

		// more frames than the window holds, in order
		for (int i = 0; i < 6; i++) oDatagram.send("{TYPE=N,MESSAGEID=" + i + "}", 5000);
		for (int i = 0; i < 6; i++) assertEquals("{MESSAGEID=" + i + "}", oDatagram.receive(10000));
		// The replies can arrive before the record file holds every line, so the test waits for
		// all eight recorded lines.
		waitFor(() -> recorded().size() == 8, 5000, "all messages");
		for (int i = 0; i < 6; i++) assertEquals("Q1 {TYPE=N,MESSAGEID=" + i + "}", recorded().get(2 + i));
	}

	@Test
	public void plainLinkExchangesMessagesBothWays() throws Exception {
		exchange("");
	}

	@Test
	public void encryptedLinkExchangesMessagesBothWays() throws Exception {
		exchange("JMS_ENCRYPTION=true\n");
	}
}

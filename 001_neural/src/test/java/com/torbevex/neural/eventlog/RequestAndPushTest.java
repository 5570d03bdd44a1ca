package com.torbevex.neural.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.EngineFixture;

import java.util.Vector;

import org.junit.Test;

public class RequestAndPushTest extends EngineFixture {

	@Test
	public void requestGetsTheReplyWithItsMessageIdOrNull() throws Exception {
		startConnected("", null);
		RequestLogManager oRequests = new RequestLogManager("ACCESS", RequestLogManager.TYPE_REQUEST, m_oApplication, m_oApplication.m_oLogger);
		oRequests.init();

		// a stale reply with another MESSAGEID is skipped
		m_oServer.push("ACCESS", "{MESSAGEID=41,ACCESS=DENIED}");
		// The pause lets the stale reply reach the queue before the request goes out, so the test
		// sees it skipped rather than never received.
		Thread.sleep(500);
		String[] sReply = oRequests.logRequest(new StringBuffer("{MACHINE_ID=M1,USER=" + IBUTTON + ",USER_TYPE=IBUTTON}"));
		// MESSAGEID=0 is the first id this queue hands out, so the reply tagged 41 does not match
		// the request and is passed over.
		assertEquals("{MESSAGEID=0,ACCESS=OK,USER_ID=17}", sReply[0]);

		// no answer: null after the reply timeout
		m_oServer.close();
		m_oServer = null;
		assertNull(oRequests.logRequest(new StringBuffer("{USER=" + IBUTTON + ",USER_TYPE=IBUTTON}")));
		oRequests.shutdown();
	}

	@Test
	public void pushedMessagesReachEveryObserverAndSendIsOneWay() throws Exception {
		// The property is present only while startConnected runs and is cleared right after, so
		// later tests never see it.
		System.setProperty("push.queues", "NOTIFY");
		startConnected("", null);
		System.clearProperty("push.queues");
		PushNotificationManager oPush = new PushNotificationManager("NOTIFY", m_oApplication, m_oApplication.m_oLogger);
		oPush.init();
		Vector<Object> vFirst = new Vector<Object>();
		Vector<Object> vSecond = new Vector<Object>();
		oPush.addObserver((oSource, oMessage) -> vFirst.add(oMessage));
		oPush.addObserver((oSource, oMessage) -> vSecond.add(oMessage));

		m_oServer.push("NOTIFY", "{TYPE=RECIPE,NAME=R1}");
		waitFor(() -> vFirst.size() == 1 && vSecond.size() == 1, 10000, "the notification");
		assertEquals("{TYPE=RECIPE,NAME=R1}", vFirst.get(0));
		assertEquals("{TYPE=RECIPE,NAME=R1}", vSecond.get(0));

		// send returns true at once, and its message reaches the server with the same TIME,
		// MESSAGEID and QUEUE fields an event gets.
		assertTrue(oPush.send(new StringBuffer("{TYPE=DONE}")));
		waitFor(() -> recorded().size() == 1, 10000, "the sent message");
		assertTrue(recorded().get(0).matches("NOTIFY \\{TYPE=DONE,TIME=\\d+,MESSAGEID=0,QUEUE=NOTIFY\\}"));
		// nothing answers the send: the observers get the server's pushes alone
		m_oServer.push("NOTIFY", "{TYPE=RECIPE,NAME=R2}");
		waitFor(() -> vFirst.size() == 2, 10000, "the second notification");
		assertEquals("{TYPE=RECIPE,NAME=R2}", vFirst.get(1));
		oPush.shutdown();
	}
}

package com.torbevex.neural.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbevex.neural.EngineFixture;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class EventLogManagerTest extends EngineFixture {

	private EventLogManager startEvents() throws Exception {
		EventLogManager oEvents = new EventLogManager(BOARD, EventLogManager.TYPE_EVENT, m_oApplication, m_oApplication.m_oLogger);
		oEvents.init();
		return oEvents;
	}

	@Test
	public void eventsReachTheServerInOrderWithTheirIds() throws Exception {
		startConnected("", null);
		EventLogManager oEvents = startEvents();
		assertTrue(oEvents.logEvent("{TYPE=A}"));
		// no closing brace: dropped, and the next events still go
		assertTrue(oEvents.logEvent("{TYPE=BROKEN"));
		assertTrue(oEvents.logEvent("{TYPE=B,TIME=123,MESSAGEID=99}"));
		assertTrue(oEvents.logEvent("{USER_TYPE=X,TYPE=C}"));
		waitFor(() -> recorded().size() == 3, 15000, "three events");
		oEvents.shutdown();

		List<String> vRecorded = recorded();
		assertTrue(vRecorded.get(0).matches(BOARD + " \\{TYPE=A,TIME=\\d+,MESSAGEID=0,QUEUE=" + BOARD + "\\}"));
		// a TIME given is kept, a MESSAGEID given is replaced by the queue's own
		assertEquals(BOARD + " {TYPE=B,TIME=123,MESSAGEID=1,QUEUE=" + BOARD + "}", vRecorded.get(1));
		assertTrue(vRecorded.get(2).matches(BOARD + " \\{USER_TYPE=X,TYPE=C,TIME=\\d+,MESSAGEID=2,QUEUE=" + BOARD + "\\}"));
	}

	@Test
	public void eventsLoggedWhileTheServerIsDownAreStoredAndSentOldestFirst() throws Exception {
		int iPort = freeUdpPort();
		startApplication(iPort, "", null);
		EventLogManager oEvents = startEvents();
		// a TIME that is not a number blocks nothing: it is replaced like a missing one
		assertTrue(oEvents.logEvent("{TYPE=STORED,N=1,TIME=noon}"));
		for (int i = 2; i <= 3; i++) assertTrue(oEvents.logEvent("{TYPE=STORED,N=" + i + "}"));
		File oStore = new File(m_oQueues, BOARD);
		assertEquals(3, oStore.list().length);

		startServer(iPort);
		waitFor(() -> recorded().size() == 3, 40000, "the stored events");
		for (int i = 1; i <= 3; i++) assertTrue(recorded().get(i - 1).startsWith(BOARD + " {TYPE=STORED,N=" + i + ",TIME="));
		assertTrue(recorded().get(0).matches(".*,TIME=\\d+,.*"));
		waitFor(() -> oStore.list().length == 0, 5000, "the store to empty");
		oEvents.shutdown();
	}

	@Test
	public void storedEventIdsNeverRepeat() {
		EventID oId = new EventID();
		long lLast = oId.Inc(5);
		// a thousand more within the same millisecond, then the clock steps back
		for (int i = 0; i <= 1000; i++) {
			long lNext = oId.Inc((i < 1000) ? 5 : 4);
			assertTrue(lNext > lLast);
			lLast = lNext;
		}
	}
}

/*
 * Runs a selective-repeat sliding-window data link over UDP between this device and a server, with
 * sequence numbers 0 to 7 and a window of four frames each way. A Sender thread retries a text
 * handshake until the server acknowledges it and names a data port, then loops runProtocol, which
 * waits for one event at a time and acts on it. A Receiver thread reads datagrams into pooled
 * frames and queues them. Outgoing packets come in through queuePacket, and packets received in
 * order go to the JMSDatagram registered under the packet's destination name. Both queues wake the
 * protocol through one shared semaphore, and frames and packets are drawn from and returned to a
 * shared JMSPool, so init must run before the queues, buffers or pool are used.
 */
package com.torbevex.neural.jms;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.BlockingQueue;
import com.torbevex.neural.utils.Semaphore;
import com.torbevex.neural.utils.TextUtilities;
import com.torbevex.neural.utils.ThreadUtilities;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;

//============================================================================
//                       JMS datalink protocol
//============================================================================
public class JMSDatalink extends Agent {
	private final int    CONNECTION_TIMEOUT       = 5000;	// 5 sec for connection timeout
	private final int    RECEIVER_TIMEOUT         = 1000;	// 1 sec for receiver socket timeout
	private final int    SHOW_STAT_INTERVAL       = 10000;	// 10 sec for update statistics
	private final int    MAX_QUEUE                = 64;	// queue size
	private final int    AUX                      = 2;
	/**
	 * Protocol timestamps are rounded to a multiple of this step, so every deadline compares on a
	 * 10 ms grid.
	 */
	private final int    DELTA                    = 10;	// default tick size (ms)
	private final byte   MAX_SEQ                  = 7;		// seq numbers are 0...MAX_SEQ
	/**
	 * Window size and buffer-slot count, 7 / 2 + 1 = 4. Sequence number n uses slot n % 4, so 1
	 * and 5 share a slot; this is why no more than four frames may be outstanding at once.
	 */
	private final byte   NR_BUFS                  = (MAX_SEQ / 2) + 1;
	/**
	 * Event codes returned by pickEvent and dispatched in runProtocol; EVENT_NONE means nothing
	 * was due after the wait.
	 */
	private final byte   EVENT_NONE               = 0;
	private final byte   EVENT_FRAME_ARRIVAL      = 1;
	private final byte   EVENT_CKSUM_ERR          = 2;
	private final byte   EVENT_TIMEOUT            = 3;
	private final byte   EVENT_NETWORK_LAYER_READY= 4;
	private final byte   EVENT_ACK_TIMEOUT        = 5;
	private final byte   EVENT_PING_TIMEOUT       = 6;
	private final byte   EVENT_ALIVE_TIMEOUT      = 7;
	/**
	 * Bit flags tested against m_iDebugFlags to turn on debug logging of sent frames, received
	 * frames, timeouts and periodic statistics; they combine, so 5 means sends plus timeouts.
	 */
	private final int    SENDS                    = 1;
	private final int    RECEIVES                 = 2;
	private final int    TIMEOUTS                 = 4;
	private final int    PERIODIC                 = 8;

	// statistics
	private	int					m_iDataSent               	= 0; 
	/**
	 * These counters only feed printStatistics; clear does not reset them, so they add up across
	 * reconnections.
	 */
	private	int					m_iDataRetransmitted      	= 0; 
	private	int					m_iDataLost               	= 0; 
	private	int					m_iDataNotLost            	= 0; 
	private	int					m_iGoodDataRecd           	= 0; 
	private	int					m_iBadDataRecd            	= 0; 
	private	int					m_iAcksSent               	= 0;
	private	int					m_iAcksLost               	= 0;
	private	int					m_iAcksNotLost            	= 0;
	private	int					m_iGoodAcksRecd           	= 0;
	private	int					m_iBadAcksRecd            	= 0;
	private	int					m_iPayloadsAccepted       	= 0;
	private	int					m_iTimeouts               	= 0;
	private	int					m_iAckTimeouts            	= 0;
	private	int					m_iPingTimeouts           	= 0;
	private	int					m_iAliveTimeouts          	= 0;
	/**
	 * Percent thresholds for simulated loss and corruption; at 0, which clear sets, every frame
	 * goes to the socket and only the CRC decides whether a received frame is bad.
	 */
	private	int					m_iPktLoss                	= 0;
	private	int					m_iGarbled                	= 0;
	private	int					m_iDebugFlags             	= 0;
	/**
	 * Retransmission timeout in ms; the standalone-ack deadline uses half of it, 1250 ms.
	 */
	private	long				m_lTimeoutInterval        	= 2500L;
	/**
	 * A ping goes out after this long with nothing sent; the alive deadline is three times as
	 * long, 90000 ms, without a good frame received, after which runProtocol disconnects.
	 */
	private	long				m_lPingInterval           	= 30000L;
	private	long				m_lAliveInterval          	= (m_lPingInterval * 3);
	private	long				m_lDebugTick              	= 0;
	private	boolean				m_bNetworkLayerStatus     	= false;
	/**
	 * True while no NAK is pending; sendFrame clears it when it sends a NAK and in-order delivery
	 * sets it again, so one NAK at a time is outstanding.
	 */
	private	boolean				m_bNoNak                  	= false;
	/**
	 * True only during a round that began with a retransmission timeout, so toPhysicalLayer counts
	 * that round's send as a retransmission.
	 */
	private	boolean				m_bRetransmitting         	= false;

	// globals
	private	byte				m_byOldestFrame           	= 0;
	private	int					m_iSeq                    	= 0;
	/**
	 * Added to each deadline armed within one pickEvent round, then incremented, so deadlines
	 * armed in the same 10 ms tick differ by 1 ms; pickEvent resets it to 0 every round.
	 */
	private	int					m_iOffset                 	= 0;
	/**
	 * Current time rounded to the nearest DELTA, read once or twice per round; every timer
	 * compares against it.
	 */
	private	long				m_lTick                   	= 0;
	/**
	 * Earliest non-zero deadline in m_lAckTimers, or 0 when none is armed; kept current by
	 * recalcTimers.
	 */
	private	long				m_lLowestTimer            	= 0;
	/**
	 * Deadline for sending a standalone ack, 0 when idle.
	 */
	private	long				m_lAuxTimer               	= 0;
	private	long				m_lPingTimer              	= 0;
	private	long				m_lAliveTimer             	= 0;

	/**
	 * Per slot, the sequence number last sent from it, so an expired slot timer can be mapped back
	 * to the frame to resend.
	 */
	private	byte[]				m_bySeqs                  	= null;
	/**
	 * Retransmission deadline per window slot, 0 when stopped.
	 */
	private	long[]				m_lAckTimers              	= null;

	// globals
	private	JMSFrame			m_oLastFrame              	= null;
	/**
	 * m_oLastFrame above holds the frame that frameType dequeued for the current round. This dummy
	 * frame is reused for every ACK, NACK and PING, and for a data slot holding no packet, with
	 * its fields overwritten on each send.
	 */
	private	JMSFrame			m_oDummyFrame             	= null;

	/**
	 * Frames from the Receiver thread and packets from queuePacket, each bounded by MAX_QUEUE;
	 * every successful enqueue releases m_oSemaphore once, which wakes pickEvent early.
	 */
	private BlockingQueue		m_oFramesQueue            	= null;
	private BlockingQueue		m_oPacketsQueue           	= null;
	private Semaphore			m_oSemaphore              	= null; 

	/**
	 * Send window runs from m_byAckExpected, the oldest unacknowledged number, up to
	 * m_byNextFrameToSend exclusive; receive window runs from m_byFrameExpected up to m_byTooFar
	 * exclusive, four numbers wide.
	 */
	private byte				m_byAckExpected           	= 0;
	private byte				m_byNextFrameToSend       	= 0;
	private byte				m_byFrameExpected         	= 0;
	private byte				m_byTooFar                	= 0;
	/**
	 * Number of sent but unacknowledged packets held in m_oOutBuf; runProtocol stops taking new
	 * packets when it reaches NR_BUFS.
	 */
	private int					m_iBuffered               	= 0;
	/**
	 * Per slot, whether m_oInBuf holds an out-of-order packet waiting for the gap before it to
	 * fill.
	 */
	private boolean[]			m_bArrived                	= null;
	private JMSPacket[]			m_oOutBuf                 	= null;
	private JMSPacket[]			m_oInBuf                  	= null;
	
	// connection properties
	private boolean				m_bConnected              	= false;
	/**
	 * Set on the first failed connect attempt so each failure message is logged once per outage;
	 * cleared by a successful connect, or by disconnect when it drops a live link.
	 */
	private boolean				m_bConnectionFault        	= false;
	private boolean				m_bUseEncryption;
	private int					m_iConnectionPort         	;
	private int					m_iEncryptionKey          	;
	private long				m_lConnectionInterval     	;
	/**
	 * 2104-byte buffers allocated in init and wrapped by the two datagram packets; every send
	 * reuses the one send buffer, and sends happen on the Sender thread.
	 */
	private byte[]				m_bySendBuffer            	;
	private byte[]				m_byReceiveBuffer         	;
	private String				m_sConnectionId           	;
	private String				m_sConnectionAddress      	;
	/**
	 * Destination name to JMSDatagram, filled by registerDatagram and searched by toNetworkLayer.
	 */
	private Hashtable			m_oJMSDatagrams           	;
	private JMSPool				m_oJMSPool                	;
	private DatagramSocket		m_oSocket                 	;
	private DatagramPacket		m_oTxDatagramPacket       	;
	private DatagramPacket		m_oRxDatagramPacket       	;
	private Receiver			m_oReceiverThread         	;
	private Sender              m_oSenderThread           	;

	//============================================================================
	//							Receiver class
	//============================================================================
	private class Receiver extends MyThread {
		public Receiver(Agent oParent) {
			super("JMS Datalink Receiver", oParent);
		}

		@Override
		public void run() {
			JMSFrame      oFrame;
			byte[]        byReplyData;
			int           iReplyLength;
			boolean       bFrameAppended;

			setPriority(Thread.MAX_PRIORITY);
			startProcess();
			
			// Runs until its thread is disabled; the 1 s socket timeout makes each pass return so
			// isEnable is checked again.
			while(isEnable()) {
				try {
					// A receive shrinks the packet length to the last datagram's size, so it is
					// reset to the full buffer before each read.
					m_oRxDatagramPacket.setLength(m_byReceiveBuffer.length);
					m_oSocket.setSoTimeout(RECEIVER_TIMEOUT);
					m_oSocket.receive(m_oRxDatagramPacket);
					iReplyLength = m_oRxDatagramPacket.getLength();
					byReplyData  = m_oRxDatagramPacket.getData();
					if ((iReplyLength > 0) && (iReplyLength <= byReplyData.length)) {
						// Pool acquire without waiting; when no frame is free the datagram is
						// dropped.
						oFrame = m_oJMSPool.acquireFrame(0L);
						if (oFrame != null) {
							bFrameAppended = false;
							// Decryption writes back over the received bytes in the receive
							// buffer.
							if (m_bUseEncryption)
								TorbevexCrypt.decrypt(byReplyData, 0, byReplyData, 0, iReplyLength, m_iEncryptionKey);
							if (oFrame.set(byReplyData, 0, iReplyLength)) 
								bFrameAppended = queueFrame(oFrame);
							// A frame that fails to parse or cannot be queued goes back to the
							// pool, so the Receiver keeps no pooled frame.
							if (!bFrameAppended)
								m_oJMSPool.release(oFrame);
						}
					}
				} catch(SocketTimeoutException e) {
				} catch(InterruptedIOException e) {
				} catch(Exception eLoop) {
					// Socket timeouts are the normal idle case and only loop back; other errors
					// are logged and the loop goes on.
					m_Logger.LogThrown("Error",eLoop);
				}
			}
			stopProcess();
		}

		public Receiver(String sName, Agent oParent) {
			super(sName, oParent);
		}
	}

	//============================================================================
	//							Sender class
	//============================================================================
	private class Sender extends MyThread {
		public Sender(Agent oParent) {
			super("JMS Datalink Sender", oParent);
		}

		@Override
		public void run() {
			long   lTimeElapsed;
			// Starting one interval in the past makes the first pass connect at once.
			long   lConnectionTime  = (System.currentTimeMillis() - m_lConnectionInterval);

			setPriority(Thread.MAX_PRIORITY);
			startProcess();

			while(isEnable()) {
				try {
					long lCurrentTime = System.currentTimeMillis();
					if (isConnected()) {
						// Data link protocol, if connected
						runProtocol();
						// Refreshed every connected pass, so after a disconnect the next attempt
						// waits a full interval measured from the last connected pass.
						lConnectionTime = lCurrentTime;
					} else {
						// connection timeout
						lTimeElapsed = (lCurrentTime - lConnectionTime);
						// Retries every m_lConnectionInterval: with 15000 ms, a drop at t=100000
						// leads to the next connect at t=115000 or later.
						if (lTimeElapsed >= m_lConnectionInterval) {
							connect();
							// if connection fails, wait 1 sec
							lConnectionTime = lCurrentTime;
							if (!isConnected()) sleepTime(1000);
						} else {
							// A negative gap means the system clock moved back; restarting the
							// wait keeps it from depending on the clock catching up.
							if (lTimeElapsed < 0)
								lConnectionTime = lCurrentTime;
							sleepTime(1000);
						}
					}
				} catch(Exception eLoop) {
					m_Logger.LogThrown("Error",eLoop);
				}
			}
			// Leaving the loop drops the connection and stops the Receiver thread.
			disconnect();
			stopProcess();
		}
	}

	//============================================================================
	//						clear network cache
	//============================================================================
	private void clear() {
		// Puts the protocol in its start state for a fresh connection: both windows at 0, all
		// timers stopped, queued frames and packets plus buffered packets returned to the pool,
		// and every registered datagram reset. connect calls it before the link is marked
		// connected and before the Receiver starts.
		try {
			JMSFrame		oFrame;
			JMSPacket		oPacket;
			JMSDatagram		oDatagram;
			Enumeration		oElements;

			oFrame		= null;
			oPacket		= null;
			oDatagram	= null;
			oElements	= null;

			m_iPktLoss = 0; m_iGarbled = 0; m_iDebugFlags = 0; m_lDebugTick = 0;
			// m_byOldestFrame = 8 lies outside 0..7 until a timer expiry stores a real sequence
			// number in it.
			m_iSeq     = -1; m_byOldestFrame = (byte)(MAX_SEQ + 1); m_bNoNak = true; m_iOffset = 0;
			// Rounds to the nearest 10 ms: 1234567 becomes (1234567 + 5) / 10 * 10 = 1234570.
			m_lTick = (((System.currentTimeMillis() + (DELTA / 2L)) / DELTA) * DELTA);
			m_lLowestTimer = 0; m_lAuxTimer = 0; m_lPingTimer = 0; m_lAliveTimer = 0;
			for (int i = 0; i < m_lAckTimers.length; i++) m_lAckTimers[i] = 0;
			// Drains with a zero timeout until the queue reports empty.
			do {
				oFrame = (JMSFrame)m_oFramesQueue.deQueue(0L);
				if (oFrame != null) m_oJMSPool.release(oFrame);
			} while (oFrame != null);
			do {
				oPacket = (JMSPacket)m_oPacketsQueue.deQueue(0L);
				if (oPacket != null) m_oJMSPool.release(oPacket);
			} while (oPacket != null);
			// Drops wake-ups left over from the discarded items.
			m_oSemaphore.reset();
			// m_byTooFar = NR_BUFS makes the receive window 0..3.
			m_byAckExpected = 0; m_byNextFrameToSend = 0; m_byFrameExpected = 0; m_byTooFar = NR_BUFS;
			m_iBuffered = 0;
			for (int i = 0; i < m_oOutBuf.length; i++) {
				if (m_oOutBuf[i] != null) m_oJMSPool.release(m_oOutBuf[i]);
				m_oOutBuf[i] = null;
			}
			for (int i = 0; i < m_oInBuf.length; i++) {
				if (m_oInBuf[i] != null) m_oJMSPool.release(m_oInBuf[i]);
				m_oInBuf[i] = null;
			}
			for (int i = 0; i < m_bArrived.length; i++) m_bArrived[i] = false;

			oElements = m_oJMSDatagrams.keys();
			while (oElements.hasMoreElements()) {
				oDatagram = (JMSDatagram)m_oJMSDatagrams.get(oElements.nextElement());
				if (oDatagram != null) oDatagram.reset();
			}
			// Arms the ping deadline 30 s and the alive deadline 90 s from the current tick.
			enableNetworkLayer(); clearPingTimer(); clearAliveTimer();
		} catch (InterruptedException ignore) {
		}
	}

	//============================================================================
	//							to_physical_layer
	//============================================================================
	private void toPhysicalLayer(JMSFrame oFrame) {
		// Counts one frame and sends it as a single UDP datagram to the address and port set by
		// connect; a send error is swallowed and the frame is counted as lost.
		boolean bFrameSent = false; int iPktLoss = 0; 
		switch (oFrame.m_byType) {
		case JMSFrame.TYPE_DATA:
			// Records which sequence number now occupies the slot, for checkTimers.
			m_bySeqs[oFrame.m_bySeq % NR_BUFS] = oFrame.m_bySeq;
			m_iDataSent++;
			break;
		case JMSFrame.TYPE_ACK:
			m_iAcksSent++;
			break;
		default:
			break;
		}
		if (m_bRetransmitting) {
			m_iDataRetransmitted++;
		}
		if (m_iPktLoss > 0) {
			iPktLoss = rand() % 100;
		}
		// With m_iPktLoss at 0 the send always goes ahead; otherwise the frame goes out only when
		// the draw exceeds the loss percent.
		if ((m_iPktLoss == 0) || (iPktLoss > m_iPktLoss)) {
			try {
				byte[] bySendBuffer = m_bySendBuffer;
				// get writes the frame into the send buffer and returns its length; encryption
				// then works in place over that length.
				int iFrameLen = oFrame.get(bySendBuffer, 0, bySendBuffer.length);
				if (m_bUseEncryption)
					TorbevexCrypt.encrypt(bySendBuffer, 0, bySendBuffer, 0, iFrameLen, m_iEncryptionKey);
				// m_oTxDatagramPacket already wraps m_bySendBuffer, so only the length needs
				// setting.
				m_oTxDatagramPacket.setLength(iFrameLen);
				m_oSocket.send(m_oTxDatagramPacket);
				bFrameSent = true;
			} catch (Exception ignore) {
			}
		}
		if (!bFrameSent) {
			if (oFrame.m_byType == JMSFrame.TYPE_DATA) {
				m_iDataLost++;
			} else if (oFrame.m_byType == JMSFrame.TYPE_ACK) {
				m_iAcksLost++;
			}
			if ((m_iDebugFlags & SENDS) != 0) {
				m_Logger.LogDebug("Sent frame that got lost: " + oFrame.toString());
			}
		} else {
			if (oFrame.m_byType == JMSFrame.TYPE_DATA) {
				m_iDataNotLost++;
			} else if (oFrame.m_byType == JMSFrame.TYPE_ACK) {
				m_iAcksNotLost++;
			}
			if ((m_iDebugFlags & SENDS) != 0) {
				m_Logger.LogDebug("Sent frame: " + oFrame.toString());
			}
		}
	}
	//============================================================================
	//							from_physical_layer
	//============================================================================
	private JMSFrame fromPhysicalLayer() {
		// Returns the frame frameType took in this round; pickEvent nulls it at the start of each
		// check, so it is set only for frame-arrival and checksum-error rounds.
		return m_oLastFrame;
	}

	//============================================================================
	//							to_network_layer
	//============================================================================
	private void toNetworkLayer(JMSPacket oPacket) {
		// Hands one in-order packet to the datagram registered under its destination, then returns
		// the packet to the pool even when no datagram matches or appendSnippet refuses it, so
		// nothing may hold the packet after this call.
		try {
			String			sDestination;
			JMSDatagram		oDatagram;

			sDestination	= oPacket.getDestination();
			oDatagram		= null;

			if (sDestination != null) {
				oDatagram = (JMSDatagram)m_oJMSDatagrams.get(sDestination);
				if (oDatagram != null) {
					if (oDatagram.appendSnippet(oPacket)) {
						m_iPayloadsAccepted++;
					} else {
						m_Logger.LogError("Datagram " + sDestination + " timeout");
					}
				} else {
					m_Logger.LogError("Datagram " + sDestination + " not found");
				}
			} else {
				m_Logger.LogError("Datagram name not found");
			}
			m_oJMSPool.release(oPacket);
		} catch (Exception e) {
			m_Logger.LogThrown("toNetworkLayer", e);
		}
    }

	//============================================================================
	//							from_network_layer
	//============================================================================
	private JMSPacket fromNetworkLayer() {
		// Takes a packet without waiting; null when the queue is empty or the call fails.
		try { return (JMSPacket)m_oPacketsQueue.deQueue(0L); } catch (Exception ignore) { return null; }
	}

	//============================================================================
	//						enable_network_layer
	//============================================================================
	private void enableNetworkLayer() {
		// Gate read by pickEvent: queued packets raise EVENT_NETWORK_LAYER_READY only while this
		// is true.
		m_bNetworkLayerStatus = true;
	}
	
	//============================================================================
	//						disable_network_layer
	//============================================================================
	private void disableNetworkLayer() {
		m_bNetworkLayerStatus = false;
	}

	//============================================================================
	//							start_ack_timer
	//============================================================================
	private void startAckTimer() {
		// Arms the standalone-ack deadline at tick + 1250 ms only when it is idle, so frames
		// arriving within that span share one ack; sendFrame stops it, since every frame sent
		// carries the ack.
		if (m_lAuxTimer <= 0L) {
			m_lAuxTimer = m_lTick + (m_lTimeoutInterval / 2L); m_iOffset++;
		}
	}

	//============================================================================
	//							stop_ack_timer
	//============================================================================
	private void stopAckTimer() {
		m_lAuxTimer = 0L;
	}

	//============================================================================
	//							check_ack_timer
	//============================================================================
	private boolean checkAckTimer() {
		// One-shot: firing clears the deadline.
		if ((m_lAuxTimer > 0L) && (m_lTick >= m_lAuxTimer)) {
			m_lAuxTimer = 0L;
			return true;
		}
		return false;
	}
	
	//============================================================================
	//							start_timer
	//============================================================================
	private void startTimer(int iTimer) {
		// Example: at tick 1000 with offset 0 the slot's deadline is 3500, and a second timer
		// armed in the same round gets 3501; checkTimers finds a slot by equality with
		// m_lLowestTimer, and distinct values keep that match to one slot.
		m_lAckTimers[iTimer] = (m_lTick + m_lTimeoutInterval + m_iOffset);
		m_iOffset++;
		recalcTimers();
	}

	//============================================================================
	//							stop_timer
	//============================================================================
	private void stopTimer(int iTimer) {
		m_lAckTimers[iTimer] = 0L;
		// Recomputing keeps m_lLowestTimer off the stopped slot.
		recalcTimers();
	}
	
	//============================================================================
	//							check_timers
	//============================================================================
	private boolean checkTimers() {
		// When the earliest deadline has passed, clears that one slot, records its sequence number
		// as the frame to resend and reports a timeout; a second expiry is picked up on a later
		// round.
		if ((m_lLowestTimer > 0) && (m_lTick >= m_lLowestTimer)) {
			for (int i = 0; i < m_lAckTimers.length; i++) {
				if (m_lAckTimers[i] == m_lLowestTimer) {
					m_lAckTimers[i] = 0; m_byOldestFrame = m_bySeqs[i]; recalcTimers();
					return true;
				}
			}
			m_Logger.LogFatal("Impossible. Check_timers failed at " + m_lLowestTimer);
		}
		return false;
	}

	//============================================================================
	//							recalc_timers
	//============================================================================
	private void recalcTimers() {
		// Zero marks a stopped slot, so only positive deadlines count; with none armed
		// m_lLowestTimer becomes 0, which pickEvent and checkTimers read as no timer.
		long lEarliest = Long.MAX_VALUE;
		for (int i = 0; i < m_lAckTimers.length; i++) {
			if ((m_lAckTimers[i] > 0) && (m_lAckTimers[i] < lEarliest)) {
				lEarliest = m_lAckTimers[i];
			}
		}
		if (lEarliest != Long.MAX_VALUE) {
			m_lLowestTimer = lEarliest;
		} else {
			m_lLowestTimer = 0L;
		}
	}
	
	//============================================================================
	//							start_ping_timer
	//============================================================================
	private void clearPingTimer() {
		// Re-arms the ping deadline 30 s plus the offset from the current tick; sendFrame calls
		// this on every send, so a ping goes out only after 30 s without sending.
		m_lPingTimer = (m_lTick + m_lPingInterval + m_iOffset);
		m_iOffset++;
	}

	//============================================================================
	//							check_ping_timer
	//============================================================================
	private boolean checkPingTimer() {
		// Firing re-arms the deadline, and the PING that sendFrame then sends re-arms it again.
		if ((m_lPingTimer > 0L) && (m_lTick >= m_lPingTimer)) {
			clearPingTimer();
			return true;
		}
		return false;
	}

	//============================================================================
	//							start_alive_timer
	//============================================================================
	private void clearAliveTimer() {
		// Re-arms the deadline 90 s from now; runProtocol calls this on every good frame received,
		// so it expires only after 90 s without a good frame from the peer.
		m_lAliveTimer = (m_lTick + m_lAliveInterval + m_iOffset);
		m_iOffset++;
	}

	//============================================================================
	//							check_alive_timer
	//============================================================================
	private boolean checkAliveTimer() {
		// Firing does not re-arm it; the disconnect that follows stops the rounds until clear
		// re-arms it on the next connect.
		if ((m_lAliveTimer > 0L) && (m_lTick >= m_lAliveTimer)) {
			return true;
		}
		return false;
	}
	
	//============================================================================
	//						queueFrame
	//============================================================================
	private boolean queueFrame(JMSFrame oFrame) {
		// Called from the Receiver thread. The enqueue does not wait, so a full queue of MAX_QUEUE
		// frames returns false and the caller returns the frame to the pool; each accepted frame
		// releases the semaphore once to wake pickEvent.
		boolean 		bFrameAppended;

		bFrameAppended	= false;
		try {
			if (oFrame != null) {
				bFrameAppended = m_oFramesQueue.enQueue(oFrame, 0L);
				if (!bFrameAppended) {
					m_Logger.LogFatal("Frames queue out of queue space. Increase MAX_QUEUE and re-make.");
				} else {
					m_oSemaphore.release();
				}
			}
		} catch (InterruptedException ignore) {
		}
		return bFrameAppended;
	}
	
	//============================================================================
	//						queuePacket
	//============================================================================
	public boolean queuePacket(JMSPacket oPacket, long lTimeout) {
		// Entry point for outgoing packets: waits up to lTimeout for queue space and returns false
		// for a null packet, a queue that stays full or an interrupted wait. The packet goes out
		// once the window has room and the link is connected, and clear discards any packet still
		// queued at connect.
		boolean			bPacketAppended;

		bPacketAppended	= false;
		try {
			if (oPacket != null) {
				bPacketAppended = m_oPacketsQueue.enQueue(oPacket, lTimeout);
				if (!bPacketAppended) {
					m_Logger.LogFatal("Packets queue out of queue space. Increase MAX_QUEUE and re-make.");
				} else {
					m_oSemaphore.release();
				}
			}
		} catch (InterruptedException ignore) {
		}
		return bPacketAppended;
	}

	//============================================================================
	//							frame_type
	//============================================================================
	private int frameType() {
		// Takes the next received frame into m_oLastFrame and classifies it: a failed CRC check
		// gives EVENT_CKSUM_ERR, a passed one EVENT_FRAME_ARRIVAL. If anything throws, EVENT_NONE
		// comes back and the round does nothing.
		int  iEvent	= EVENT_NONE;
		int  iGarbled	= 0;

		try {
			m_oLastFrame = (JMSFrame)m_oFramesQueue.deQueue(0L);
			if (m_iGarbled > 0) {
				iGarbled = rand() % 100;
			}	
			if (((m_iGarbled > 0) && (iGarbled <= m_iGarbled)) || 
			    (!m_oLastFrame.chkCrc())) {
				iEvent = EVENT_CKSUM_ERR;
				if (m_oLastFrame.m_byType == JMSFrame.TYPE_DATA) {
					m_iBadDataRecd++;
				} else if (m_oLastFrame.m_byType == JMSFrame.TYPE_ACK) {
					m_iBadAcksRecd++;
				}
				if ((m_iDebugFlags & RECEIVES) != 0) {
					m_Logger.LogDebug("Got BAD  frame: " + m_oLastFrame.toString());
				}
			} else {
				iEvent = EVENT_FRAME_ARRIVAL;
				if (m_oLastFrame.m_byType == JMSFrame.TYPE_DATA) {
					m_iGoodDataRecd++;
				} else if (m_oLastFrame.m_byType == JMSFrame.TYPE_ACK) {
					m_iGoodAcksRecd++;
				}
				if ((m_iDebugFlags & RECEIVES) != 0) {
					m_Logger.LogDebug("Got GOOD frame: " + m_oLastFrame.toString());
				}
			}
		} catch (Exception ignore) {
		}
		return iEvent;
	}

	//============================================================================
	//							pick event
	//============================================================================
	private int pickEvent() {
		// Decides one event per round. It waits on the semaphore until the nearer of the
		// retransmission and ack deadlines, or a full timeout interval when neither is armed,
		// unless a queued frame or packet wakes it first. Example: tick 10000, lowest timer 11200
		// and ack deadline 10800 give an 800 ms wait. Both deadlines lie at most about 2500 ms
		// ahead, so the ping and alive checks below run at least that often.
		long  lTimeout;

		// New round: deadlines armed from here on get offsets 0, 1, 2 and so on.
		m_iOffset = 0; 
		m_lTick = (((System.currentTimeMillis() + (DELTA / 2L)) / DELTA) * DELTA);
		lTimeout = -1L;
		if ((m_lLowestTimer > 0) && (m_lAuxTimer > 0)) {
			if (m_lLowestTimer <= m_lAuxTimer) {
				lTimeout = (m_lLowestTimer - m_lTick);
			} else {
				lTimeout = (m_lAuxTimer - m_lTick);
			}
		} else if (m_lLowestTimer > 0L) {
			lTimeout = (m_lLowestTimer - m_lTick);
		} else if (m_lAuxTimer > 0L) {
			lTimeout = (m_lAuxTimer - m_lTick);
		} else {
			lTimeout = m_lTimeoutInterval;
		}
		// A deadline already passed gives zero or less, and then no wait happens.
		if (lTimeout > 0) {
			try { m_oSemaphore.acquire(lTimeout); } catch (Exception ignore) {}
			// Re-reads the clock, since the wait may have lasted up to lTimeout.
			m_lTick = (((System.currentTimeMillis() + (DELTA / 2L)) / DELTA) * DELTA);
		}
		// Checks run in fixed priority: alive expiry, ping, standalone ack, a received frame, a
		// queued packet while the window has room, then retransmission. Only the first that holds
		// is returned; the others are seen on later rounds.
		if (checkAliveTimer()) return EVENT_ALIVE_TIMEOUT;
		if (checkPingTimer()) return EVENT_PING_TIMEOUT;
		if (checkAckTimer()) return EVENT_ACK_TIMEOUT;
		// Cleared so fromPhysicalLayer cannot return a frame from an earlier round.
		m_oLastFrame = null;
		if (m_oFramesQueue.getSize() > 0) return frameType();
		if (m_bNetworkLayerStatus && (m_oPacketsQueue.getSize() > 0)) return EVENT_NETWORK_LAYER_READY;
		if (checkTimers()) return EVENT_TIMEOUT;
		return EVENT_NONE;
	}
	
	//============================================================================
	//							wait_for_event
	//============================================================================
	private int waitForEvent() {
		// Wraps pickEvent with the per-round bookkeeping: counting timeouts, marking a
		// retransmission round for toPhysicalLayer, and debug output.
		int event;

		if (m_iSeq < 0) m_iSeq = m_byOldestFrame;
		m_bRetransmitting = false;
		event = pickEvent();
		// Statistics print at the next 10 s boundary: tick 123456 sets the next print for 120000 +
		// 10000 = 130000.
		if (((m_iDebugFlags & PERIODIC) != 0) && (m_lDebugTick <= m_lTick)) {
			m_lDebugTick = (((m_lTick / SHOW_STAT_INTERVAL) * SHOW_STAT_INTERVAL) + SHOW_STAT_INTERVAL); printStatistics();
		}
		if (event == EVENT_TIMEOUT) {
			m_iTimeouts++; m_bRetransmitting = true;
			if ((m_iDebugFlags & TIMEOUTS) != 0) {
				m_Logger.LogDebug("Got timeout for frame " + m_byOldestFrame);
			}
		} else if (event == EVENT_ACK_TIMEOUT) {
			m_iAckTimeouts++;
			if ((m_iDebugFlags & TIMEOUTS) != 0) {
				m_Logger.LogDebug("Got ack timeout");
			}
		} else if (event == EVENT_PING_TIMEOUT) {
			m_iPingTimeouts++;
			if ((m_iDebugFlags & TIMEOUTS) != 0) {
				m_Logger.LogDebug("Got ping timeout");
			}
		} else if (event == EVENT_ALIVE_TIMEOUT) {
			m_iAliveTimeouts++;
			if ((m_iDebugFlags & TIMEOUTS) != 0) {
				m_Logger.LogDebug("Got alive timeout");
			}
		}
		return event;
	}

	//============================================================================
	//							inc
	//============================================================================
	private byte inc(byte k) {
	    // Advances a sequence number modulo 8: 6 gives 7 and 7 gives 0; any value outside 0..7
	    // also gives 0.
	    if ((k >= 0) && (k < MAX_SEQ)) {
			k = (byte)(k + 1);
		} else {
			k = 0;
		}
		return k;
	}

	//============================================================================
	//							between
	//============================================================================
	private boolean between(byte a, byte b, byte c) {
		// True when b lies in the circular range from a up to, but not including, c on the 0..7
		// ring. Examples: (2, 3, 5) is true by the first term, (6, 7, 1) by the second and (6, 0,
		// 2) by the third, while (6, 2, 2) is false. Equal a and c give an empty range.
		return (((a <= b) && (b < c)) || 
				((c < a) && (a <= b)) ||
				((b < c) && (c < a)));
	}

	//============================================================================
	//							send_frame
	//============================================================================
	private void sendFrame(byte byFrameType, byte byFrameNum, byte byFrameExpected, JMSPacket[] oPacketBuffer) {
		// Builds and sends one frame. Data frames reuse the frame held by the packet in
		// byFrameNum's slot; ACK, NACK, PING and an empty data slot use the shared dummy frame.
		// Every frame carries an ack of the last frame received in order.
		JMSFrame oFrame;
		
		oFrame = null;
		if (byFrameType == JMSFrame.TYPE_DATA) {
			if (oPacketBuffer[byFrameNum % NR_BUFS] != null) {
				oFrame = oPacketBuffer[byFrameNum % NR_BUFS].getFrame();
			} else {
				oFrame = m_oDummyFrame;
			}
		} else {
			oFrame = m_oDummyFrame;
		}
		oFrame.m_byType = byFrameType;
		oFrame.m_bySeq  = byFrameNum;
		// The ack is one below the expected number, modulo 8: expecting 0 sends 7, expecting 3
		// sends 2.
		oFrame.m_byAck  = (byte)((byFrameExpected + MAX_SEQ) % (MAX_SEQ + 1));
		// Holds off further NAKs until an in-order delivery sets m_bNoNak again.
		if (byFrameType == JMSFrame.TYPE_NACK) m_bNoNak = false;
		oFrame.updateCrc();

		toPhysicalLayer(oFrame);

		// A data frame arms its slot's retransmission timer. Since every frame carries the ack,
		// the pending standalone ack is dropped and the ping deadline is pushed out.
		if (byFrameType == JMSFrame.TYPE_DATA) startTimer(byFrameNum % NR_BUFS);
		stopAckTimer(); clearPingTimer();
	}

	//============================================================================
	//							rand
	//============================================================================
	private int rand() {
		// Source of the loss and corruption draws compared against m_iPktLoss and m_iGarbled.
		return 0;
	}

	//============================================================================
	//						print_statistics
	//============================================================================
	private void printStatistics() {
		// Called from waitForEvent when the PERIODIC debug flag is set; the report goes to the
		// debug log.
		m_Logger.LogDebug("### S T A T I S T I C S   U P D A T E ###");
		m_Logger.LogDebug("Total data frames sent:  " + m_iDataSent);
		m_Logger.LogDebug("Data frames lost:        " + m_iDataLost);
		m_Logger.LogDebug("Data frames not lost:    " + m_iDataNotLost);
		m_Logger.LogDebug("Frames retransmitted:    " + m_iDataRetransmitted);
		m_Logger.LogDebug("Good ack frames rec'd:   " + m_iGoodAcksRecd);
		m_Logger.LogDebug("Bad ack frames rec'd:    " + m_iBadAcksRecd);
		m_Logger.LogDebug("");
		m_Logger.LogDebug("Good data frames rec'd:  " + m_iGoodDataRecd);
		m_Logger.LogDebug("Bad data frames rec'd:   " + m_iBadDataRecd);
		m_Logger.LogDebug("Payloads accepted:       " + m_iPayloadsAccepted);
		m_Logger.LogDebug("Total ack frames sent:   " + m_iAcksSent);
		m_Logger.LogDebug("Ack frames lost:         " + m_iAcksLost);
		m_Logger.LogDebug("Ack frames not lost:     " + m_iAcksNotLost);
		m_Logger.LogDebug("");
		m_Logger.LogDebug("Timeouts:                " + m_iTimeouts);
		m_Logger.LogDebug("Ack timeouts:            " + m_iAckTimeouts);
		m_Logger.LogDebug("Ping timeouts:           " + m_iPingTimeouts);
		m_Logger.LogDebug("Alive timeouts:          " + m_iAliveTimeouts);
		m_Logger.LogDebug("");
		m_Logger.LogDebug("Pool size:               " + m_oJMSPool.size());
		m_Logger.LogDebug("#########################################");
	}
	
	//============================================================================
	//                          run_protocol
	//============================================================================
	private void runProtocol() {
		// One protocol round on the Sender thread: waits for an event, acts on it, then opens or
		// closes the packet gate according to how many packets are outstanding.
		JMSFrame 	oFrame; byte byFrameAck;
		switch (waitForEvent()) {
		case EVENT_FRAME_ARRIVAL:
			oFrame = fromPhysicalLayer();
			byFrameAck = oFrame.m_byAck;
			boolean bReleaseFrame = true;
			// For a data frame, an out-of-order arrival triggers a NAK for the expected frame if
			// none is pending; otherwise an ack is scheduled.
			if (oFrame.m_byType == JMSFrame.TYPE_DATA) {
				if ((oFrame.m_bySeq != m_byFrameExpected) && m_bNoNak) {
					sendFrame(JMSFrame.TYPE_NACK, (byte)0, m_byFrameExpected, m_oOutBuf);
				} else {
					startAckTimer();
				}
				// A frame inside the receive window whose slot is still empty is kept: its packet
				// goes into the slot, and the frame is not returned to the pool here.
				if (between(m_byFrameExpected, oFrame.m_bySeq, m_byTooFar) && (!m_bArrived[oFrame.m_bySeq % NR_BUFS])) {
					bReleaseFrame = false;
					m_bArrived[oFrame.m_bySeq % NR_BUFS] = true;
					m_oInBuf[oFrame.m_bySeq % NR_BUFS] = oFrame.getPacket();
					// Delivers the longest in-order run: expecting 2 with 3 already buffered, the
					// arrival of 2 delivers 2 and 3 and moves the window to 4..7.
					while (m_bArrived[m_byFrameExpected % NR_BUFS]) {
						toNetworkLayer(m_oInBuf[m_byFrameExpected % NR_BUFS]);
						m_bNoNak = true; m_oInBuf[m_byFrameExpected % NR_BUFS] = null;
						m_bArrived[m_byFrameExpected % NR_BUFS] = false;
						m_byFrameExpected = inc(m_byFrameExpected); m_byTooFar = inc(m_byTooFar);
						startAckTimer();
					}
				}
			} else {
				// A NAK names the frame after its ack; that frame is resent only while it is still
				// inside the send window.
				if ((oFrame.m_byType == JMSFrame.TYPE_NACK) &&
				    between(m_byAckExpected, (byte)((byFrameAck + 1) % (MAX_SEQ + 1)), m_byNextFrameToSend)) {
					sendFrame(JMSFrame.TYPE_DATA, 
					          (byte)((byFrameAck + 1) % (MAX_SEQ + 1)), m_byFrameExpected, m_oOutBuf);
				}
			}
			// Cumulative ack for every frame type: frees each buffered packet from m_byAckExpected
			// up to and including byFrameAck. Example: with 5, 6 and 7 outstanding (ack expected
			// 5, next 0), ack 6 frees 5 and 6 and leaves 7.
			while (between(m_byAckExpected, byFrameAck, m_byNextFrameToSend)) {
				m_oJMSPool.release(m_oOutBuf[m_byAckExpected % NR_BUFS]); m_oOutBuf[m_byAckExpected % NR_BUFS] = null;
				m_iBuffered--;
				stopTimer(m_byAckExpected % NR_BUFS);
				m_byAckExpected = inc(m_byAckExpected);
			}
			if (bReleaseFrame) {
				m_oJMSPool.release(oFrame);
			}
			// Any good frame, data or control, re-arms the alive deadline.
			clearAliveTimer();
			break;
			
		case EVENT_CKSUM_ERR:
			// Only a NAK for the expected frame is sent, since none of the damaged frame's fields
			// are acted on.
			if (m_bNoNak) {
				sendFrame(JMSFrame.TYPE_NACK, (byte)0, m_byFrameExpected, m_oOutBuf);
			}
			oFrame = fromPhysicalLayer();
			m_oJMSPool.release(oFrame);
			break;
			
		case EVENT_TIMEOUT:
			// Resends the frame whose timer checkTimers found expired.
			sendFrame(JMSFrame.TYPE_DATA, m_byOldestFrame, m_byFrameExpected, m_oOutBuf);
			break;
			
		case EVENT_NETWORK_LAYER_READY:
			// Takes the next queued packet into the slot of the next sequence number and sends it.
			// pickEvent reports this event only while fewer than NR_BUFS packets are outstanding,
			// so that slot holds no unacknowledged packet.
			m_iBuffered++;
			m_oOutBuf[m_byNextFrameToSend % NR_BUFS] = fromNetworkLayer();
			sendFrame(JMSFrame.TYPE_DATA, m_byNextFrameToSend, m_byFrameExpected, m_oOutBuf);
			m_byNextFrameToSend = inc(m_byNextFrameToSend);
			break;
			
		case EVENT_ACK_TIMEOUT:
			sendFrame(JMSFrame.TYPE_ACK, (byte)0, m_byFrameExpected, m_oOutBuf);
			break;
			
		case EVENT_PING_TIMEOUT:
			sendFrame(JMSFrame.TYPE_PING, (byte)0, m_byFrameExpected, m_oOutBuf);
			break;
			
		case EVENT_ALIVE_TIMEOUT:
			// server not responding to ping messages
			disconnect();
			break;
		}
		// Capping outstanding packets at four keeps every in-flight sequence number in its own
		// slot of m_oOutBuf and within half the sequence space.
		if (m_iBuffered < NR_BUFS) {
			enableNetworkLayer();
		} else {
			disableNetworkLayer();
		}
	}

	//================================================================================
	//									disconnect
	//================================================================================
	private void disconnect() {
		// Stops the Receiver thread and closes the socket. With m_bConnected false the Sender loop
		// goes back to its reconnect timer, and the protocol state stays as it is until clear runs
		// on the next connect.
		try {
			if (m_oReceiverThread != null) {
				m_oReceiverThread.shutdown();
			}
			if (m_oSocket != null) 
				m_oSocket.close();
		} catch (Exception ignore) {
		}
		// Clearing the fault flag only when a live link drops lets the first failure of the next
		// outage be logged.
		if (m_bConnected)
			m_bConnectionFault = false;
		m_oReceiverThread   = null;
		m_oSocket           = null;
		m_oTxDatagramPacket = null;
		m_oRxDatagramPacket = null;
		m_bConnected        = false;
	}
		
	//============================================================================
	//			UDP connection and packets datagram management
	//============================================================================
	private void connect() {
		// Handshake on the Sender thread: sends a text CONNECT request to the configured address
		// and port and waits up to CONNECTION_TIMEOUT for the reply. On an ACK carrying a positive
		// PORT it moves all later sends to that port, resets the protocol, marks the link
		// connected and starts the Receiver. Any other outcome leaves m_bConnected false, and an
		// opened socket is reused by the next attempt.
		int              iRequestLength ;
		int              iReplyLength = 0;
		int              iUserPort = 0;
		byte[]           byReplyData  = null;
		String           sConnectionRequest = null;
		String           sConnectionReply = null;
		
        m_Logger.LogDebug("UDP Channel Connecting...");
		// now we may want to query the server
		try {
			m_bConnected = false;			
			if (m_oSocket == null) m_oSocket = new DatagramSocket();
			if (m_oSocket != null) { 
                // Get buffer size for the datagram socket
                int iReceiveBufferSize = m_oSocket.getReceiveBufferSize();
                int iSendBufferSize = m_oSocket.getSendBufferSize();
                // resize buffer size, if too small
                if (iReceiveBufferSize < m_byReceiveBuffer.length) 
                    m_oSocket.setReceiveBufferSize(m_byReceiveBuffer.length);
                if (iSendBufferSize < m_bySendBuffer.length) 
                    m_oSocket.setSendBufferSize(m_bySendBuffer.length);
				// set timeout
				m_oSocket.setSoTimeout(CONNECTION_TIMEOUT);
				if (m_oTxDatagramPacket == null) m_oTxDatagramPacket = new DatagramPacket(m_bySendBuffer, m_bySendBuffer.length);
				if (m_oRxDatagramPacket == null) m_oRxDatagramPacket = new DatagramPacket(m_byReceiveBuffer, m_byReceiveBuffer.length);
				if ((m_oTxDatagramPacket != null) && (m_oRxDatagramPacket != null)) {
					m_oTxDatagramPacket.setAddress(InetAddress.getByName(m_sConnectionAddress));
					m_oTxDatagramPacket.setPort(m_iConnectionPort);
			        m_Logger.LogDebug("UDP datagram socket Port ( " + Integer.toString(m_oSocket.getLocalPort()) + " )...");
					try {
						// first, request connection
						sConnectionRequest = "{COMMAND=CONNECT,DEVICE=" + m_sConnectionId + ",VERSION=2}";
						iRequestLength = sConnectionRequest.length();
						if (m_bUseEncryption) {
							// must encrypt
							TorbevexCrypt.crypt(
								(sConnectionRequest.getBytes()),
								0, m_bySendBuffer, 0, iRequestLength);
						} else {
							System.arraycopy(sConnectionRequest.getBytes(),
								0, m_bySendBuffer, 0, iRequestLength);
						}
						// send connection request
						m_oTxDatagramPacket.setLength(iRequestLength);
						m_oRxDatagramPacket.setLength(m_byReceiveBuffer.length);
						m_oSocket.send(m_oTxDatagramPacket);
						// now wait for reply
						m_oSocket.receive(m_oRxDatagramPacket);
						iReplyLength = m_oRxDatagramPacket.getLength();
						if (iReplyLength > 0) {
							byReplyData = m_oRxDatagramPacket.getData();
							if (m_bUseEncryption) {
								TorbevexCrypt.crypt(byReplyData, 0, byReplyData, 0, iReplyLength);
							}
							sConnectionReply = new String(byReplyData, 0, iReplyLength);
						}
					} catch (IOException ex) {
						if (!m_bConnectionFault) {
							m_bConnectionFault = true;
							m_Logger.LogWarning("Connection failed, no reply received in time");
						}
					}
				} else if (!m_bConnectionFault) {
					m_bConnectionFault = true;
					if (m_oTxDatagramPacket == null) 
                        m_Logger.LogError("Connection failed, invalid m_oTxDatagramPacket");
					if (m_oRxDatagramPacket == null) 
                        m_Logger.LogError("Connection failed, invalid m_oRxDatagramPacket");
                }
			} else if (!m_bConnectionFault) {
				m_bConnectionFault = true;
				m_Logger.LogError("Connection failed, socket not available");
			}
			// The reply must have COMMAND equal to ACK, case ignored, and a PORT above 0;
			// otherwise nothing changes and the Sender retries after its interval.
			if (sConnectionReply != null) {
				if (TextUtilities.getProperty(
					sConnectionReply,
					"COMMAND",
					"").equalsIgnoreCase(
					"ACK")) {
					iUserPort =
						Integer.parseInt(
							TextUtilities.getProperty(
								sConnectionReply,
								"PORT",
								"-1"));
					if (iUserPort > 0) {
						// The data key is derived from the assigned port.
						m_iEncryptionKey = TorbevexCrypt.genKey(iUserPort);
						m_oTxDatagramPacket.setPort(iUserPort);
						// clear runs before m_bConnected is set and before the Receiver starts, so
						// the first round begins from the start state.
						clear();
						m_bConnectionFault = false;
						m_bConnected = true;
						m_oReceiverThread = new Receiver(this);
						ThreadUtilities.startDaemon(m_oReceiverThread);
						m_Logger.LogInfo(
							"<<<<<<<<<< connection successful over UDP port " + Long.toString(iUserPort) + " >>>>>>>>>>");
					}
				}
			}
		} catch (SocketException s) {
            // Each handler logs once per outage, guarded by m_bConnectionFault.
            if (!m_bConnectionFault) {
                m_bConnectionFault = true;
				m_Logger.LogWarning("Connection failed, socket could not be opened");
            }
			return;		
		} catch (Exception e) {
            if (!m_bConnectionFault) {
                m_bConnectionFault = true;
				m_Logger.LogWarning("Connection failed, no reply received in time");
            }
			return;
		} finally {
			byReplyData	       = null;
			sConnectionRequest = null;
			sConnectionReply   = null;
		}
	}
	
	//============================================================================
	//			JMSDatalink constructor
	//============================================================================
    public JMSDatalink(String sMachineId, String sConnectionAddress, int iConnectionPort, boolean bUseEncryption, Application oParent, Logger oLogParent) {
        // Only records settings; buffers, queues, pool and the Sender thread are created in init.
        // The reconnect interval is fixed at 15 s.
        super("JMSDataLink", oParent, oLogParent);
		// constructor properties
		m_bUseEncryption        = bUseEncryption;
		m_iConnectionPort       = iConnectionPort;
		m_lConnectionInterval   = 15000L;		//15 sec for reconnection
		m_iEncryptionKey        = 0;
		m_bySendBuffer          = null;
		m_byReceiveBuffer       = null;
		m_sConnectionId         = sMachineId;
		m_sConnectionAddress    = sConnectionAddress;
		m_oJMSDatagrams         = null;
		m_oJMSPool              = null;
		// internal properties
		m_oSocket               = null;
		m_oTxDatagramPacket     = null;
		m_oRxDatagramPacket     = null;
		m_oReceiverThread       = null;
		m_oSenderThread         = null;
    }
	//============================================================================
	//			init
	//============================================================================
	@Override
	public void init() throws Exception {
		// Allocates all protocol state and only then starts the Sender thread, which uses it from
		// its first pass. The 2104-byte buffers bound the size of one frame on the wire.
		try {
            m_oJMSPool              = new JMSPool();
            m_oDummyFrame           = new JMSFrame();
            m_lAckTimers            = new long[NR_BUFS];
            m_bySeqs                = new byte[NR_BUFS];
            m_bArrived              = new boolean[NR_BUFS];
            m_oSemaphore            = new Semaphore();
            m_oJMSDatagrams         = new Hashtable();
            m_oFramesQueue          = new BlockingQueue(MAX_QUEUE);
            m_oPacketsQueue         = new BlockingQueue(MAX_QUEUE);
            m_oOutBuf               = new JMSPacket[NR_BUFS];
            m_oInBuf                = new JMSPacket[NR_BUFS];
            m_bySendBuffer          = new byte[2104];
            m_byReceiveBuffer       = new byte[2104];
    		// Sender thread
    		m_oSenderThread = new Sender(this);
    		ThreadUtilities.startDaemon(m_oSenderThread);
			setReady(true);
		} catch (Exception e) {
			throw e;
		}
	}

	//================================================================================
	//								shutdown
	//================================================================================
	@Override
	public void shutdown() {
		try {
    		// The Sender's run disconnects the link when its loop ends.
    		if (m_oSenderThread != null)  m_oSenderThread.shutdown();
		} catch (Exception e) {
		} finally {
			super.shutdown();
			m_bySeqs                = null;
			m_lAckTimers            = null;
			m_oLastFrame            = null;
			m_oDummyFrame           = null;
			m_oFramesQueue          = null;
			m_oPacketsQueue         = null;
			m_oSemaphore            = null; 
			m_bArrived              = null;
			m_oOutBuf               = null;
			m_oInBuf                = null;
			m_bySendBuffer          = null;
			m_byReceiveBuffer       = null;
			m_sConnectionId         = null;
			m_sConnectionAddress    = null;
			m_oJMSDatagrams         = null;
			m_oJMSPool              = null;
			m_oSocket               = null;
			m_oTxDatagramPacket     = null;
			m_oRxDatagramPacket     = null;
			m_oReceiverThread       = null;
			m_oSenderThread         = null;
		}
	}

    //============================================================================
    //          Connected
    //============================================================================
    public boolean isConnected() {
        // True from a successful handshake until disconnect; the Sender loop reads it to choose
        // between running the protocol and reconnecting.
        return m_bConnected;
    }

	//============================================================================
	//			getConnectionInterval
	//============================================================================
	public long getConnectionInterval() {
		return m_lConnectionInterval;
	}

	//============================================================================
	//			registerDatagram
	//============================================================================
	public boolean registerDatagram(String sName, JMSDatagram oJMSDatagram) {
		// Maps a destination name to the datagram that toNetworkLayer feeds; calling again with
		// the same name replaces the earlier one. Hashtable refuses a null name or datagram, and
		// the map exists only after init; either failure is logged and gives false.
		boolean bRegistration;

		bRegistration = false;
		try {
			m_oJMSDatagrams.put(sName, oJMSDatagram);
			bRegistration = true;
		} catch (Exception e) {
			m_Logger.LogError("Unable to register " + sName + " datagram");
		}
		return bRegistration;
	}

	//============================================================================
	//			getPool
	//============================================================================
	public JMSPool getPool() {
		// The same pool the Receiver draws frames from and the protocol returns delivered,
		// acknowledged and dropped items to.
		return m_oJMSPool;
	}
}

package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the line's message server, which commands the line's machines and can't be had
 * here. It speaks the peer side of the engine's UDP datalink on 127.0.0.1: the CONNECT handshake,
 * then one session port per client with CRC-checked frames, acks and naks, at most 4 of its own
 * DATA frames unacknowledged (sent again on NAK or timeout), and messages joined from their
 * FIRST/PART/LAST packets. A message with USER and USER_TYPE and no TYPE is an access-control
 * request, answered with ACCESS=OK and USER_ID when USER is in the users file (user=id lines),
 * else ACCESS=DENIED; any other message is recorded (appended to the record file, or printed) and
 * answered with its MESSAGEID, but on a push queue (named, comma-separated, by the system property
 * push.queues when the server starts), where a client's send is one-way. push() or a
 * "queue message" line on standard input sends a message to the clients.
 * 
 * Usage: [-Dpush.queues=queue,...] LineServer port users-file [record-file]
 */
public class LineServer {

	// frame: CRC (2 bytes, low first), type, seq, ack; packet: id (2 bytes, low first), packet type,
	// destination (20 bytes), data
	private static final int FRAME_HEADER = 5;
	private static final int PACKET_HEADER = 23;
	private static final int MAX_DATA = 1024;
	private static final int DATA = 1, ACK = 2, NAK = 3, PING = 4;
	private static final int SINGLE = 1, FIRST = 2, PART = 3, LAST = 4;
	private static final int SEQS = 8;
	private static final int WINDOW = 4;
	private static final long RETRANSMIT_MS = 3000;
	private static final long IDLE_MS = 120000;

	private final DatagramSocket m_oSocket;
	private final Properties m_oUsers = new Properties();
	private final File m_oRecordFile;
	private final List<String> m_vPushQueues = Arrays.asList(System.getProperty("push.queues", "").split(","));
	private final CopyOnWriteArrayList<Session> m_vSessions = new CopyOnWriteArrayList<Session>();
	private final Thread m_oHandshake;
	private volatile boolean m_bClosed = false;

	public LineServer(int iPort, File oUsersFile, File oRecordFile) throws IOException {
		try (FileInputStream oIn = new FileInputStream(oUsersFile)) {
			m_oUsers.load(oIn);
		}
		m_oRecordFile = oRecordFile;
		m_oSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort));
		m_oHandshake = new Thread(this::handshake, "LineServer");
		m_oHandshake.setDaemon(true);
		m_oHandshake.start();
	}

	public int getPort() {
		return m_oSocket.getLocalPort();
	}

	/**
	 * Sends the message to every connected client on the queue.
	 */
	public void push(String sQueue, String sMessage) {
		for (Session oSession : m_vSessions)
			oSession.send(sQueue, sMessage);
	}

	public void close() throws InterruptedException {
		m_bClosed = true;
		m_oSocket.close();
		m_oHandshake.join(5000);
		for (Session oSession : m_vSessions)
			oSession.join(5000);
	}

	private void handshake() {
		byte[] byBuffer = new byte[2104];
		while (!m_bClosed) {
			try {
				DatagramPacket oRequest = new DatagramPacket(byBuffer, byBuffer.length);
				m_oSocket.receive(oRequest);
				byte[] byRequest = Arrays.copyOf(oRequest.getData(), oRequest.getLength());
				// the handshake is plain, or passed through the client's fixed byte cipher
				boolean bEncrypted = byRequest.length > 0 && byRequest[0] != '{';
				String sRequest = new String(handshakeCipher(byRequest, bEncrypted));
				if (!"CONNECT".equals(property(sRequest, "COMMAND")))
					continue;
				for (Session oOld : m_vSessions)
					if (oOld.m_oClient.equals(oRequest.getSocketAddress())) oOld.m_bEnd = true;
				Session oSession = new Session(oRequest.getSocketAddress(), bEncrypted);
				m_vSessions.add(oSession);
				oSession.start();
				byte[] byReply = handshakeCipher(("{COMMAND=ACK,PORT=" + oSession.m_oSocket.getLocalPort() + "}").getBytes(), bEncrypted);
				m_oSocket.send(new DatagramPacket(byReply, byReply.length, oRequest.getSocketAddress()));
				System.out.println("LineServer: " + property(sRequest, "DEVICE") + " connected on port " + oSession.m_oSocket.getLocalPort());
			} catch (IOException e) {
				if (!m_bClosed) System.out.println("LineServer: " + e);
			}
		}
	}

	/**
	 * The handshake cipher XORs every byte with one key byte drawn from three shift registers.
	 */
	private static byte[] handshakeCipher(byte[] byData, boolean bEncrypted) {
		if (!bEncrypted) return byData;
		long lA = 324508639, lB = 610839776, lC = -38177487, lOutB = lB & 1, lOutC = lC & 1, lKey = 0;
		for (int i = 0; i < 8; i++) {
			if ((lA & 1) != 0) {
				lA = (lA ^ ((long) 0x80000062 >> 1)) | (long) 0x80000000;
				lOutB = lB & 1;
				lB = (lOutB != 0) ? (lB ^ (0x40000020L >> 1)) | (long) 0xc0000000 : (lB >> 1) & 0x3fffffffL;
			} else {
				lA = (lA >> 1) & 0x7fffffffL;
				lOutC = lC & 1;
				lC = (lOutC != 0) ? (lC ^ (0x10000002L >> 1)) | (long) 0xf0000000 : (lC >> 1) & 0x0fffffffL;
			}
			lKey = (lKey << 1) | (lOutB ^ lOutC);
		}
		byte[] byOut = new byte[byData.length];
		for (int i = 0; i < byData.length; i++)
			byOut[i] = (byte) (byData[i] ^ lKey);
		return byOut;
	}

	/**
	 * The value of a whole key in a "{KEY=VALUE,...}" message, or null.
	 */
	static String property(String sMessage, String sKey) {
		Matcher oMatcher = Pattern.compile("[{,]" + Pattern.quote(sKey) + "=([^,}]*)").matcher(sMessage);
		return oMatcher.find() ? oMatcher.group(1) : null;
	}

	/**
	 * CRC-16 (CCITT polynomial 0x1021, MSB first, no inversion) over the bytes, from iCrc.
	 */
	private static int crc(int iCrc, byte[] byData, int iOffset, int iLength) {
		for (int i = iOffset; i < iOffset + iLength; i++) {
			iCrc ^= (byData[i] & 0xff) << 8;
			for (int iBit = 0; iBit < 8; iBit++)
				iCrc = ((iCrc & 0x8000) != 0) ? (iCrc << 1) ^ 0x1021 : iCrc << 1;
			iCrc &= 0xffff;
		}
		return iCrc;
	}

	/**
	 * The frame's CRC: the packet's type, id and destination and data, then type, seq and ack.
	 */
	private static int frameCrc(byte[] byFrame, int iLength) {
		int iCrc = 0;
		if (iLength > FRAME_HEADER) {
			iCrc = crc(iCrc, byFrame, FRAME_HEADER + 2, 1);
			iCrc = crc(iCrc, byFrame, FRAME_HEADER, 2);
			iCrc = crc(iCrc, byFrame, FRAME_HEADER + 3, iLength - FRAME_HEADER - 3);
		}
		return crc(iCrc, byFrame, 2, 3);
	}

	private void handle(Session oSession, String sQueue, String sMessage) {
		String sId = property(sMessage, "MESSAGEID");
		String sUser = property(sMessage, "USER");
		String sReply = "{MESSAGEID=" + sId + "}";
		if (sUser != null && property(sMessage, "USER_TYPE") != null && property(sMessage, "TYPE") == null) {
			String sUserId = m_oUsers.getProperty(sUser);
			sReply = (sUserId != null) ? "{MESSAGEID=" + sId + ",ACCESS=OK,USER_ID=" + sUserId + "}" : "{MESSAGEID=" + sId + ",ACCESS=DENIED}";
		} else if (m_oRecordFile != null) {
			synchronized (m_oRecordFile) {
				try (FileWriter oOut = new FileWriter(m_oRecordFile, true)) {
					oOut.write(sQueue + " " + sMessage + "\n");
				} catch (IOException e) {
					System.out.println("LineServer: " + e);
				}
			}
		} else {
			System.out.println(sQueue + " " + sMessage);
		}
		if (!m_vPushQueues.contains(sQueue)) oSession.send(sQueue, sReply);
	}

	private static boolean between(int iA, int iB, int iC) {
		return ((iA <= iB) && (iB < iC)) || ((iC < iA) && (iA <= iB)) || ((iB < iC) && (iC < iA));
	}

	/**
	 * One client's datalink session on its own port.
	 */
	private class Session extends Thread {
		private final SocketAddress m_oClient;
		private final DatagramSocket m_oSocket;
		private final int m_iKey;
		private final boolean m_bEncrypted;
		private final Queue<byte[]> m_oOutgoing = new ConcurrentLinkedQueue<byte[]>();
		private final byte[][] m_byOutBuf = new byte[SEQS][];
		private final long[] m_lTimers = new long[SEQS];
		private final Map<String, ByteArrayOutputStream> m_oParts = new HashMap<String, ByteArrayOutputStream>();
		private int m_iFrameExpected = 0, m_iAckExpected = 0, m_iNextToSend = 0;
		private short m_iPacketId = 0;
		private long m_lLastHeard = System.currentTimeMillis();
		private volatile boolean m_bEnd = false;

		Session(SocketAddress oClient, boolean bEncrypted) throws IOException {
			super("LineServer session " + oClient);
			setDaemon(true);
			m_oClient = oClient;
			m_bEncrypted = bEncrypted;
			m_oSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			m_oSocket.setSoTimeout(50);
			int iPort = m_oSocket.getLocalPort();
			// the session key, from the session port as the client makes it
			m_iKey = ((iPort & 0xff) == 0 || (iPort & 0xff) == 0xff) ? (iPort >> 8) & 0xff : iPort & 0xff;
		}

		/**
		 * Queues the message as packets of at most MAX_DATA bytes for the destination queue.
		 */
		synchronized void send(String sQueue, String sMessage) {
			byte[] byData = sMessage.getBytes();
			short iId = m_iPacketId++;
			for (int iOffset = 0; iOffset < byData.length; iOffset += MAX_DATA) {
				int iLength = Math.min(MAX_DATA, byData.length - iOffset);
				boolean bLast = iOffset + iLength >= byData.length;
				byte[] byPacket = new byte[PACKET_HEADER + iLength];
				byPacket[0] = (byte) iId;
				byPacket[1] = (byte) (iId >> 8);
				byPacket[2] = (byte) ((iOffset == 0) ? (bLast ? SINGLE : FIRST) : (bLast ? LAST : PART));
				byte[] byQueue = sQueue.getBytes();
				System.arraycopy(byQueue, 0, byPacket, 3, Math.min(20, byQueue.length));
				System.arraycopy(byData, iOffset, byPacket, PACKET_HEADER, iLength);
				m_oOutgoing.add(byPacket);
			}
		}

		public void run() {
			byte[] byBuffer = new byte[2104];
			while (!m_bClosed && !m_bEnd && System.currentTimeMillis() - m_lLastHeard < IDLE_MS) {
				try {
					DatagramPacket oPacket = new DatagramPacket(byBuffer, byBuffer.length);
					m_oSocket.receive(oPacket);
					receive(oPacket.getData(), oPacket.getLength());
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					System.out.println("LineServer: " + e);
				}
				byte[] byPacket;
				while ((m_iNextToSend - m_iAckExpected + SEQS) % SEQS < WINDOW && (byPacket = m_oOutgoing.poll()) != null) {
					m_byOutBuf[m_iNextToSend] = byPacket;
					sendFrame(DATA, m_iNextToSend);
					m_iNextToSend = (m_iNextToSend + 1) % SEQS;
				}
				for (int iSeq = m_iAckExpected; iSeq != m_iNextToSend; iSeq = (iSeq + 1) % SEQS)
					if (System.currentTimeMillis() >= m_lTimers[iSeq]) sendFrame(DATA, iSeq);
			}
			m_oSocket.close();
			m_vSessions.remove(this);
		}

		private void receive(byte[] byFrame, int iLength) {
			if (m_bEncrypted) {
				for (int i = 0; i < iLength; i++) {
					int iByte = byFrame[i] & 0xff;
					byFrame[i] = (byte) ((((iByte << 5) | (iByte >> 3)) & 0xff) ^ m_iKey);
				}
			}
			if (iLength < FRAME_HEADER) return;
			if (((byFrame[0] & 0xff) | (byFrame[1] & 0xff) << 8) != frameCrc(byFrame, iLength)) {
				sendFrame(NAK, 0);
				return;
			}
			m_lLastHeard = System.currentTimeMillis();
			int iType = byFrame[2], iSeq = byFrame[3], iAck = byFrame[4];
			while (between(m_iAckExpected, iAck, m_iNextToSend)) {
				m_byOutBuf[m_iAckExpected] = null;
				m_iAckExpected = (m_iAckExpected + 1) % SEQS;
			}
			if (iType == DATA) {
				if (iSeq == m_iFrameExpected) {
					m_iFrameExpected = (m_iFrameExpected + 1) % SEQS;
					sendFrame(ACK, 0);
					deliver(Arrays.copyOfRange(byFrame, FRAME_HEADER, iLength));
				} else {
					// ahead of the expected frame: one was lost; behind it: a duplicate to ack again
					sendFrame(between(m_iFrameExpected, iSeq, (m_iFrameExpected + WINDOW) % SEQS) ? NAK : ACK, 0);
				}
			} else if (iType == NAK && between(m_iAckExpected, (iAck + 1) % SEQS, m_iNextToSend)) {
				sendFrame(DATA, (iAck + 1) % SEQS);
			} else if (iType == PING) {
				sendFrame(ACK, 0);
			}
		}

		private void deliver(byte[] byPacket) {
			if (byPacket.length < PACKET_HEADER) return;
			int iEnd = 3;
			while (iEnd < PACKET_HEADER && byPacket[iEnd] != 0) iEnd++;
			String sQueue = new String(byPacket, 3, iEnd - 3);
			ByteArrayOutputStream oMessage = (byPacket[2] == SINGLE || byPacket[2] == FIRST) ? new ByteArrayOutputStream() : m_oParts.get(sQueue);
			if (oMessage == null) return;
			oMessage.write(byPacket, PACKET_HEADER, byPacket.length - PACKET_HEADER);
			m_oParts.put(sQueue, oMessage);
			if (byPacket[2] == SINGLE || byPacket[2] == LAST) {
				m_oParts.remove(sQueue);
				handle(this, sQueue, oMessage.toString());
			}
		}

		/**
		 * Sends a DATA frame of the buffered packet iSeq, or a header-only ACK, NAK or PING; each
		 * frame acks the last frame received in order.
		 */
		private void sendFrame(int iType, int iSeq) {
			byte[] byPacket = (iType == DATA) ? m_byOutBuf[iSeq] : new byte[0];
			byte[] byFrame = new byte[FRAME_HEADER + byPacket.length];
			byFrame[2] = (byte) iType;
			byFrame[3] = (byte) iSeq;
			byFrame[4] = (byte) ((m_iFrameExpected + SEQS - 1) % SEQS);
			System.arraycopy(byPacket, 0, byFrame, FRAME_HEADER, byPacket.length);
			int iCrc = frameCrc(byFrame, byFrame.length);
			byFrame[0] = (byte) iCrc;
			byFrame[1] = (byte) (iCrc >> 8);
			if (m_bEncrypted) {
				for (int i = 0; i < byFrame.length; i++) {
					int iByte = (byFrame[i] ^ m_iKey) & 0xff;
					byFrame[i] = (byte) ((iByte << 3) | (iByte >> 5));
				}
			}
			if (iType == DATA) m_lTimers[iSeq] = System.currentTimeMillis() + RETRANSMIT_MS;
			try {
				m_oSocket.send(new DatagramPacket(byFrame, byFrame.length, m_oClient));
			} catch (IOException e) {
				System.out.println("LineServer: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		LineServer oServer = new LineServer(Integer.parseInt(args[0]), new File(args[1]), (args.length > 2) ? new File(args[2]) : null);
		System.out.println("LineServer: listening on 127.0.0.1:" + oServer.getPort());
		BufferedReader oInput = new BufferedReader(new InputStreamReader(System.in));
		String sLine;
		while ((sLine = oInput.readLine()) != null) {
			int iSpace = sLine.indexOf(' ');
			if (iSpace > 0) oServer.push(sLine.substring(0, iSpace), sLine.substring(iSpace + 1));
		}
		oServer.m_oHandshake.join();
	}
}

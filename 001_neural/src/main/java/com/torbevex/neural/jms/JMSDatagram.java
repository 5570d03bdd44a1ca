package com.torbevex.neural.jms;

import com.torbevex.neural.utils.BlockingQueue;

import java.io.ByteArrayOutputStream;

/**
 * Used to send string messages over datalink protocol
 * Use it by obtaining a link handler and starting it.
 */
public class JMSDatagram {
  /*****************************************************************************
  *                          Internal Declarations & Types
  *****************************************************************************/
  public static final int PRIORITY_LOW = -1;
  public static final int PRIORITY_NORMAL = 0;
  public static final int PRIORITY_HIGH = 1;

  private int m_iTxPriority;
  private short m_iTxId;
  private short m_iRxId;
  private String m_sName;
  private ByteArrayOutputStream m_oRxDataBuffer;
  private BlockingQueue m_oRxDataQueue;
  private JMSDatalink m_oDatalink;
  private JMSPool m_oFreePacketQueue;

  /*****************************************************************************
  *                              public interface
  *****************************************************************************/
  /** 
   * Instantiates the datagram link handler.
   * @param sName Name of datagram link.
   * @param iPriority Priority of this datagram.
   * @param oDatalink Reference to link handler.
   */
  public JMSDatagram(String sName, int iPriority, JMSDatalink oDatalink) {
    m_iTxPriority = iPriority;
    m_iTxId = 0;
    m_iRxId = -1;
    m_sName = sName;
    m_oRxDataBuffer = new ByteArrayOutputStream();
    m_oRxDataQueue = new BlockingQueue();
    m_oDatalink = oDatalink;
    m_oFreePacketQueue = oDatalink.getPool();
    m_oDatalink.registerDatagram(sName, this);
  }

  /**
   * Release current data datagram connection.
   */
  public void close() {
    // the receive queue m_oRxDataQueue is not closed
  }

  /** 
   * Enques message to send over datalink
   * Send data (byte array) over this link
   * @param sData Data to send.
   * @param lTimeout Maximum time to wait for a free packet and for a free slot on the transmit queue.
   * @return TRUE if the message is put into the send queue, FALSE otherwise.
   */
  public boolean send(String sData, long lTimeout) {
    int iLength;
    int iOffset;
    boolean bSent = false;

    try {
      byte[] byData = sData.getBytes();

      // check length of message. in case of long messages, need to be split among different packets
      for (iOffset = 0; iOffset < byData.length;) {
        byte byType;
        iLength = byData.length - iOffset;
        JMSPacket oPacket = m_oFreePacketQueue.acquirePacket(lTimeout);
        if (oPacket == null)
          return false;
        // message is bigger than one packet
        if (iLength > JMSPacket.MAX_DATA_LENGTH) {
          byType = (iOffset == 0) ? JMSPacket.TYPE_FIRST : JMSPacket.TYPE_PART;
          iLength = JMSPacket.MAX_DATA_LENGTH;
        } else {
          byType = (iOffset == 0) ? JMSPacket.TYPE_SINGLE : JMSPacket.TYPE_LAST;
        }
        oPacket.setType(byType);
        oPacket.setId(m_iTxId);
        oPacket.setDestination(m_sName);
        oPacket.setData(byData, iOffset, iLength);
        // enques packet
        if (m_oDatalink.queuePacket(oPacket, lTimeout) == false)
          return false;
        // send to next packet
        iOffset += iLength;
      }
      // an empty message queues no packet, so it is not sent
      bSent = (iOffset > 0);
    } catch (Exception _sys_e) {
      bSent = false;
    } finally {
      m_iTxId++;
    }
    return bSent;
  }

  /**
   * @return The incoming datagram string.
   */
  public String receive(long lTimeout) {
    // returns next available text messages
    try {
      return (String) m_oRxDataQueue.deQueue(lTimeout);
    } catch (Exception _sys_e) {
      return null;
    }
  }

  /** 
   * Appends datagram snippet to receive queue
   * Manages the packet by appending the snippet to the current data buffer associated to the same id.
   * The assembled string is queued for receive after the single/last packet arrives.
   * @param oPacket JMSPacket snippet associated to this datagram.
   * @return TRUE if the snippet is stored, FALSE otherwise (datagram is broken).
   */
  public boolean appendSnippet(JMSPacket oPacket) {
    boolean bAppended = false;

    try {
      byte byType = oPacket.getType();
      short iRxId = oPacket.getId();

      // if no complete message stored on this link was received, create a new one
      if (m_iRxId != iRxId) {
        m_iRxId = iRxId;
        m_oRxDataBuffer.reset();
      }
      // append new data stored on packet to that on current queued message
      m_oRxDataBuffer.write(oPacket.getData());

      // in case of a single or last packet type of link
      if (byType == JMSPacket.TYPE_SINGLE || byType == JMSPacket.TYPE_LAST) {
        bAppended = m_oRxDataQueue.enQueue(m_oRxDataBuffer.toString(), 0);
      } else {
        bAppended = true;
      }

    } catch (Exception _sys_e) {
      bAppended = false;
    }

    return bAppended;
  }

  /**
   * Resets buffer in case of broken packets.
   */
  public void reset() {
    // resets read packet counter
    m_iRxId = -1;
  }
}

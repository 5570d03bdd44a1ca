package com.torbevex.neural.jms;

import com.torbevex.neural.utils.Checksum;

/*
  File: JMSFrame.java

  Description:
  Manage JMS Frame
*/

public class JMSFrame {
  /*****************************************************************************
  *                          Internal Declarations & Types
  *****************************************************************************/
  // possible frame types
  public static final byte TYPE_NONE = 0x00;
  public static final byte TYPE_DATA = 0x01;
  public static final byte TYPE_ACK  = 0x02;
  public static final byte TYPE_NACK = 0x03;
  public static final byte TYPE_PING = 0x04;
  
  private static final String TYPE_TAG[] = {"None","DATA","ACK ","NACK","PING"};

  /*****************************************************************************
  *                          Implementation Declarations & Type
  *****************************************************************************/
  // header length
  private static final int MAX_HEADER_LENGTH = 5;
  private static final int MAX_DATA_LENGTH   = JMSPacket.MAX_PACKET_LENGTH;
  
  // max frame length
  public static final int MAX_FRAME_LENGTH   = MAX_HEADER_LENGTH + MAX_DATA_LENGTH;  

  // frame information
  public byte      m_byType;           // frame type
  public byte      m_bySeq;            // number of current frame
  public byte      m_byAck;            // number of last frame
  private int      m_iCrc;             // check sum

  // packet attached with this frame
  private JMSPacket m_oPacket;
  
  /*****************************************************************************
  *                           public interface
  *****************************************************************************/
  /**
   * JMS Frame Constructor
   * @param oPacket :  JMS Packet attached with this frame
   */  
  public JMSFrame(final JMSPacket oPacket){
    m_oPacket = oPacket;
    clear();
  }   
  
  // **************************************** JMSFrame
  /**
   * JMS Frame Constructor without attached packet
   */  
  public JMSFrame(){
    this(null);
  }   
  
  // **************************************** clear
  /**
   * clear frame
   */  
  public void clear(){
    m_byType = TYPE_NONE;
    m_bySeq   = 0;
    m_byAck   = 0;
    m_iCrc   = 0;
  }
  
  // **************************************** set
  /**
   * set frame from byte array
   * @param byBuffer : buffer to set frame with
   * @param iOffset  : offset of buffer
   * @param iLength  : length of data to set
   * @return set is successfully 
   */  
  public boolean set(final byte[] byBuffer, int iOffset, final int iLength){
    if (byBuffer != null && byBuffer.length - iOffset >= iLength && iLength >= MAX_HEADER_LENGTH && iLength <= MAX_FRAME_LENGTH ) {      
      m_iCrc   = byBuffer[iOffset++] & 0xff;
      m_iCrc  |= byBuffer[iOffset++] << 8 & 0xff00;
      
      m_byType = byBuffer[iOffset++];
      m_bySeq  = byBuffer[iOffset++];
      m_byAck  = byBuffer[iOffset++];
      
      if( iLength == MAX_HEADER_LENGTH )
        return true;
      
      if( m_oPacket != null )
        return m_oPacket.set(byBuffer, iOffset, iLength - MAX_HEADER_LENGTH);      
    }
    return false;
  }
  
  // **************************************** get
  /**
   * get data of frame
   * @param byBuffer : buffer to get frame in
   * @param iOffset  : offset of buffer
   * @param iLength  : length of data to get
   * @return number of byte get in buffer
   */  
  public int get(final byte[] byBuffer, int iOffset, final int iLength) {
    int iBaseOffset = iOffset;
    int iMaxLength = MAX_HEADER_LENGTH;
    if (byBuffer != null && byBuffer.length - iOffset >= iLength) {      
      if( m_oPacket != null )
        iMaxLength += m_oPacket.length();  
      
      if( iLength >= iMaxLength ){
        byBuffer[iOffset++] = (byte)(m_iCrc & 0xff);
        byBuffer[iOffset++] = (byte)(m_iCrc >>> 8 & 0xff);

        byBuffer[iOffset++] = m_byType;
        byBuffer[iOffset++] = m_bySeq;
        byBuffer[iOffset++] = m_byAck;
        
        if( m_oPacket != null )
          iOffset += m_oPacket.get(byBuffer, iOffset, iLength - MAX_HEADER_LENGTH);  
      }
      
    }
    return iOffset - iBaseOffset;
  }
  
  // **************************************** getPacket
  /**
   * @return JMS Packet attached with this frame
   */  
  public JMSPacket getPacket(){
    return m_oPacket;
  }
  
  // **************************************** calcCrc
  private int calcCrc(){
    int iCrc = 0;
    
    if( m_oPacket != null)
      iCrc = m_oPacket.calcCrc();
    
    iCrc    = Checksum.compute(m_byType, iCrc );
    iCrc    = Checksum.compute(m_bySeq , iCrc );
    iCrc    = Checksum.compute(m_byAck , iCrc );
    
    return iCrc;
  }
  // **************************************** updateCrc
  /**
   * update data of frame
   * set CRC of this frame
   */  
  public void updateCrc(){
    m_iCrc = calcCrc();
  }

  // **************************************** chkCrc
  /**
   * @return TRUE if CRC is correct, else FALSE
   */  
  public boolean chkCrc(){
    return (m_iCrc == calcCrc());
  }

  // **************************************** length
  /**
   * @return length of frame
   */  
  public int length(){
    int length = MAX_HEADER_LENGTH;
    
    if( m_oPacket != null )
      length  += m_oPacket.length();
    
    return length;
  }
  
   // **************************************** toString
   /**
    * @return string representation of this frame
    */  
   public String toString(){ 
     // A type outside the table, as a corrupt frame carries, is shown as its number.
     return "type=" + ((m_byType >= 0 && m_byType < TYPE_TAG.length) ? TYPE_TAG[m_byType] : Byte.toString(m_byType)) + 
            ", seq=" + m_bySeq           + 
            ", ack=" + m_byAck;
   }  
}

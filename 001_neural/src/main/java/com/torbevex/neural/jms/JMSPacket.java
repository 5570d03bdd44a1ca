package com.torbevex.neural.jms;

import com.torbevex.neural.utils.Checksum;

/*
  File: JMSPacket.java

  Description:
  Manage JMS Packet
*/

public class JMSPacket {
  /*****************************************************************************
  *                          Internal Declarations & Types
  *****************************************************************************/
  // possible packet types
  public static final byte TYPE_NONE    = 0x00;
  public static final byte TYPE_SINGLE  = 0x01;
  public static final byte TYPE_FIRST   = 0x02;
  public static final byte TYPE_PART    = 0x03;
  public static final byte TYPE_LAST    = 0x04;  
  
  private static final String TYPE_TAG[] = {"None  ","SINGLE","FIRST ","PART  ","LAST  "};

  /*****************************************************************************
  *                          Implementation Declarations & Type
  *****************************************************************************/
  // header length
  private static final int MAX_DESTINATION_LENGTH = 20;
  private static final int MAX_HEADER_LENGTH      = MAX_DESTINATION_LENGTH + 3;
  public static final int MAX_DATA_LENGTH        = 1024;

  // max packet length
  public static final int MAX_PACKET_LENGTH      = MAX_HEADER_LENGTH + MAX_DATA_LENGTH;
  
  // packet information
  private byte m_byType;
  private short m_iId;
  private int   m_iDataLength;  
  private byte  m_byDestination[];  
  private byte  m_byData[];
  
  // frame attached with this packet
  private JMSFrame m_oFrame;
  
  /*****************************************************************************
  *                          public interface
  *****************************************************************************/
  /**
   * JMS Packet Constructor
   */
  public JMSPacket(){
    m_byDestination = new byte[MAX_DESTINATION_LENGTH];
    m_byData = new byte[MAX_DATA_LENGTH];
    m_oFrame = new JMSFrame(this);
    clear();
  }
  
  // **************************************** clear
  /**
   * clear packet
   */  
  public void clear(){
    m_byType = TYPE_NONE;
    m_iId    = 0;
    m_iDataLength = 0;
    
    if( m_byDestination != null )
      for( int index = 0; index < m_byDestination.length; index++ )  
        m_byDestination[index] = 0;
        
    if( m_byData != null )  
      for( int index = 0; index < m_byData.length; index++ )  
        m_byData[index] = 0;        
  }
  
  // **************************************** setType
  /**
   * set type of packet
   * @param byType : packet type
   */  
  public void setType(final byte byType){
    m_byType = byType;
  }
  
  // **************************************** getType
  /**
   * @return type of packet
   */  
  public byte getType(){
    return m_byType;
  }
  
  // **************************************** setId
  /**
   * set id of packet
   * @param iId : packet ID
   */  
  public void setId(final short iId){
    m_iId = iId;
  }
  
  // **************************************** getId
  /**
   * @return id of packet
   */  
  public short getId(){
    return m_iId;
  }
  
  // **************************************** setDestination
  /**
   * Sets destination (network ID) of this packet 
   * @param sDestination : destination of packet
   */  
  public void setDestination(final String sDestination){
    if( m_byDestination != null ){
    byte[] byDestination = null;
    
      if( sDestination != null )
        byDestination = sDestination.getBytes();
      
      // copy all chars
      for( int index = 0; index < m_byDestination.length; index++ ) 
        if( byDestination != null && index < byDestination.length )
          m_byDestination[index] = byDestination[index];
        else  
          m_byDestination[index] = 0;              
    }
  }
  
  // **************************************** getDestination
  /**
   * @return destination (network ID) of this packet
   */  
  public String getDestination(){
    if( m_byDestination != null ){
      int index;
      
      for( index = 0; index < m_byDestination.length; index++ ) 
        if( m_byDestination[index] == 0 )
          break;
      if( index > 0 )
        return new String(m_byDestination,0,index);
    }
    return null;
  }
  
  // **************************************** setData
  /**
   * Sets data of packet
   * @param byData : byte array to fill data with
   * @param iOffset : offset of byte array
   * @param iLength : number of bytes to copy
   */  
  public void setData(final byte[] byData,final int iOffset,int iLength){
    m_iDataLength = 0;
    
    if( byData != null && iLength > 0 )
      if( byData.length - iOffset >= iLength && m_byData != null ){
        
        // too much data for buffer 
        if( iLength > m_byData.length ){
          iLength   = m_byData.length;        
        }
        
        System.arraycopy(byData, iOffset, m_byData, 0, iLength);
        m_iDataLength = iLength;
      }
  }
  
  // **************************************** getData
  /**
   * @return data of packet
   */  
  public byte[] getData(){
    byte[] byData = null;
    
    if( m_byData != null && m_iDataLength > 0 ){
      byData = new byte[m_iDataLength];
      System.arraycopy(m_byData, 0, byData, 0, byData.length);
    }
    return byData;
  }

  // **************************************** set
  /**
   * set packet from byte array
   * @param byBuffer : buffer to set packet with
   * @param iOffset  : offset of buffer
   * @param iLength  : length of data to set
   * @return set is successfully 
   */  
  public boolean set(final byte[] byBuffer, int iOffset, final int iLength) {
    if ( byBuffer != null && byBuffer.length - iOffset >= iLength && iLength >= MAX_HEADER_LENGTH && iLength <= MAX_PACKET_LENGTH 
         && m_byDestination != null && m_byData != null ){      
      m_iId  = (short)(byBuffer[iOffset++] & 0xff);
      m_iId |= byBuffer[iOffset++] << 8 & 0xff00;

      m_byType = byBuffer[iOffset++];  
      
      m_iDataLength = iLength - MAX_HEADER_LENGTH;
      System.arraycopy(byBuffer, iOffset, m_byDestination, 0, m_byDestination.length);
      System.arraycopy(byBuffer, iOffset + m_byDestination.length, m_byData, 0, m_iDataLength);
      return true;
    }
    return false;
  }
  
  // **************************************** get
  /**
   * get data of packet
   * @param byBuffer : buffer to get packet in
   * @param iOffset  : offset of buffer
   * @param iLength  : length of data to get
   * @return number of byte get in buffer
   */  
  public int get(final byte[] byBuffer, int iOffset, final int iLength) {
    int iBaseOffset = iOffset;
    int iMaxLength = MAX_HEADER_LENGTH;
    if (byBuffer != null && byBuffer.length - iOffset >= iLength) {
      iMaxLength += m_iDataLength;      
      if( iLength >= iMaxLength && m_byDestination != null && m_byData != null ){
        byBuffer[iOffset++] = (byte)(m_iId & 0xff);
        byBuffer[iOffset++] = (byte)(m_iId >>> 8 & 0xff);

        byBuffer[iOffset++] = m_byType;
        System.arraycopy(m_byDestination, 0, byBuffer, iOffset, m_byDestination.length);
        System.arraycopy(m_byData, 0, byBuffer, iOffset + m_byDestination.length, m_iDataLength);
        iOffset += m_byDestination.length + m_iDataLength;
      }
    }
    return iOffset - iBaseOffset;
  }
  
  // **************************************** getFrame
  /**
   * @return JMS Frame attach with this packet
   */  
  public JMSFrame getFrame(){
    return m_oFrame;
  }
  
  // **************************************** calcCrc
  /**
   * Calculates CRC of this packet
   * @return CRC of this packet
   */  
  public int calcCrc(){
    int iCrc = 0;
    
    if( m_byDestination != null && m_byData != null ){
      iCrc    = Checksum.compute(m_byType, iCrc );  
      iCrc    = Checksum.compute((byte)(m_iId & 0xff), iCrc );      
      iCrc    = Checksum.compute((byte)(m_iId >>> 8 & 0xff), iCrc );

      for( int index = 0; index < m_byDestination.length; index++ ) 
        iCrc = Checksum.compute(m_byDestination[index], iCrc);
      
      for( int index = 0; index < m_iDataLength; index++ ) 
        iCrc = Checksum.compute(m_byData[index], iCrc);
    }    
    return iCrc;
  }
  
  // **************************************** length
  /**
   * @return length of packet
   */  
  public int length(){
    return MAX_HEADER_LENGTH + m_iDataLength;
  }
  
  // **************************************** toString
  /**
   * @return string representation of this packet
   */  
  public String toString(){
    if( m_byDestination != null )
      return "id=" + m_iId + 
             ", type=" + ((m_byType >= 0 && m_byType < TYPE_TAG.length) ? TYPE_TAG[m_byType] : Byte.toString(m_byType)) +
             ", destination=" + new String(m_byDestination);
    else
      return null;
  }  
  
}

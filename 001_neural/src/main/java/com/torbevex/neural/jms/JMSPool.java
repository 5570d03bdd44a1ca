package com.torbevex.neural.jms;

import com.torbevex.neural.utils.BlockingQueue;

/*
  File: JMSPool.java

  Description:
  Manage pool jms packet
*/

public class JMSPool
{
  /*****************************************************************************
  *                          Internal Declarations & Types
  *****************************************************************************/
  private final int MAX_POOL_SIZE = 128;

  /*****************************************************************************
  *                          Implementation Declarations
  *****************************************************************************/
  private BlockingQueue packets_queue;

  /*****************************************************************************
  *                          Public Methods
  *****************************************************************************/
  // **************************************** Const
  public  JMSPool()
  {      
    try  
    {
      packets_queue  = new BlockingQueue( MAX_POOL_SIZE );
      for( int index = 0; index < MAX_POOL_SIZE; index++ ) {      
        JMSPacket packet = new JMSPacket();
        packets_queue.enQueue( packet );
      }        
    }
    catch( Exception _sys_e ){
    }    
  }
  
  // **************************************** acquirePacket
  /**
   * Acquire a jms packet
   * @param timeout:long : The maximum time to wait for a free packet.
   * @return a jms packet
   */
  public JMSPacket acquirePacket(final long timeout)
  {
    JMSPacket packet = null;
    try
    {
      packet = (JMSPacket)packets_queue.deQueue(timeout);
    }
    catch( Exception _sys_e ){
      packet = null;
    }
    return packet;
  }  

  // **************************************** acquireFrame
  /**
   * Acquire a jms frame
   * @param timeout:long : The maximum time to wait for a free packet.
   * @return a jms frame
   */
  public JMSFrame acquireFrame(final long timeout)
  {
    JMSFrame frame = null;
    try
    {
      final JMSPacket packet = (JMSPacket)packets_queue.deQueue(timeout);
      if( packet == null ) return null;
      frame = packet.getFrame();
    }
    catch( Exception _sys_e ){
      frame = null;
    }
    return frame;
    
  }  
  
  // **************************************** release
  /**
   * Release resource associate to a previus acquired jms packet
   * @param packet: The packet to reused (release)
   */
  public void release(final JMSPacket packet)
  {    
    try 
    {
      if( packet != null )
      {
        packet.clear();
        packet.getFrame().clear();
        packets_queue.enQueue( packet );
      }
    }
    catch( Exception _sys_e ){
    }
  }  

  // **************************************** release
  /**
   * Release resource associate to a previus acquired jms frame
   * @param frame: The frame to reused (release)
   */
  public void release(final JMSFrame frame)
  {    
    try 
    {
      release(frame.getPacket());
    }
    catch( Exception _sys_e ){
    }
  }  
  
  // **************************************** size
  /**
   * @return The number of free jms packet in pool
   */
  public int size()
  {
    int iSize = 0;
    try {
      iSize = packets_queue.getSize();
    }
    catch( Exception _sys_e ){
    }    
    return iSize;
  } 
}

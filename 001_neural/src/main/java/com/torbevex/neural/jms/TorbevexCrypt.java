package com.torbevex.neural.jms;

/*
  File: TorbevexCrypt.java

  Description:
  manage data crypting
*/

public class TorbevexCrypt {
  /*****************************************************************************
  *                          Internal Declarations & Types
  *****************************************************************************/
  // mask of shift registers
  private static final long m_Rot0_A        = 0x7fffffff;
  private static final long m_Rot0_B        = 0x3fffffff;
  private static final long m_Rot0_C        = 0x0fffffff;
  
  private static final long m_Rot1_A        = 0x80000000;
  private static final long m_Rot1_B        = 0xc0000000;
  private static final long m_Rot1_C        = 0xf0000000;
  
  private static final long m_Mask_A        = 0x80000062;
  private static final long m_Mask_B        = 0x40000020;
  private static final long m_Mask_C        = 0x10000002;

  /*****************************************************************************
  *                              public interface
  *****************************************************************************/
  // **************************************** encrypt
  public static void encrypt(final byte[] pSrc   ,final int src_offset,
                             final byte[] pDst   ,final int dst_offset,
                             final int iLength   ,final int key){
    try{
      if( pSrc != null && pDst != null && pSrc.length - src_offset >= iLength && pDst.length - dst_offset >= iLength ){        
        int v;
        for (int i = 0 ; i < iLength ; i++) {
          v  = (pSrc[i + src_offset]) ^ key;
          v  = (v << 3);
          pDst[i + dst_offset] = (byte) (v & 0xff | (v & 0x700) >> 8);
        }          
      }
    }catch( Exception _sys_e ){}    
  }

  // **************************************** decrypt byte
  public static void decrypt(final byte[] pSrc   ,final int src_offset,
                             final byte[] pDst   ,final int dst_offset,
                             final int iLength   ,final int key){
    try{
      if( pSrc != null && pDst != null && pSrc.length - src_offset >= iLength && pDst.length - dst_offset >= iLength ){        
        int v;
        for (int i = 0 ; i < iLength ; i++) {
          v  = pSrc[i + src_offset];
          v  = (v & 0x07) << 5 | (v & 0xf8) >> 3;
          pDst[i + dst_offset] = (byte) (v ^ key);
        }
      }
    }catch( Exception _sys_e ){}    
  }
  
  // **************************************** decrypt string
  public static String decrypt(final byte[] pSrc,final int src_offset,final int iLength,final int key){
    try{
      final byte[] pDst = new byte[iLength];
      decrypt(pSrc, src_offset, pDst, 0, iLength, key);
      return new String(pDst,"UTF-8");
    }catch( Exception _sys_e ){
      return null;
    }    
  }
  
  // **************************************** genKey
  public static int genKey(int iSrcPort){
    int iKey0 = iSrcPort & 0xff;
    int iKey1 = (iSrcPort & 0xff00) >> 8;
    
    if( iKey0 == 0xff || iKey0 == 0 )
     return iKey1;
    return iKey0;
  }

  
  /*****************************************************************************
  *                              private interface
  *****************************************************************************/
  // **************************************** crypt
  private static byte crypt(final byte cMessage){
    // Local variables
    int     iCounter  = 0;
    long    lOut_B = 0;
    long    lOut_C = 0;
    long    lCrypto   = 0;
    
    // Definition of the shift registers and their masks
    long lLFSR_A = 324508639;
    long lLFSR_B = 610839776;
    long lLFSR_C = -38177487;
    
    // search out and compute output bit
    lOut_B = (lLFSR_B & 0x00000001);
    lOut_C = (lLFSR_C & 0x00000001);

    for(iCounter=0; iCounter<8; iCounter++)
      {
      // rotate & compare shift register
      // (feedback taps are the register masks shifted right by one)
      if ((lLFSR_A & 0x00000001) > 0)
      {
        // rotate register A
        lLFSR_A = ((lLFSR_A ^ (m_Mask_A >> 1)) | m_Rot1_A);
        
        // search out and compute output bit
        if ((lLFSR_B & 0x00000001) > 0)
        {
          // rotate register B
          lLFSR_B = ((lLFSR_B ^ (m_Mask_B >> 1)) | m_Rot1_B);
          
          // output bit is one
          lOut_B = 0x00000001;
        }
        else
        {
          // rotate register B
          lLFSR_B = ((lLFSR_B >> 1) & m_Rot0_B);
          
          // output bit is zero
          lOut_B = 0x00000000;
        }
      }
      else
      {
        // rotate register A
        lLFSR_A = ((lLFSR_A >> 1) & m_Rot0_A);
        
        // search out and compute output bit
        if ((lLFSR_C & 0x00000001) > 0)
        {
          // rotate register C
          lLFSR_C = ((lLFSR_C ^ (m_Mask_C >> 1)) | m_Rot1_C);
          
          // output bit is one
          lOut_C = 0x00000001;
        }
        else
        {
          // rotate register C
          lLFSR_C = ((lLFSR_C >> 1) & m_Rot0_C);
          
          // output bit is zero
          lOut_C = 0x00000000;
        }
      }

      // put out decoded bit
      lCrypto = ((lCrypto << 1) | (lOut_B ^ lOut_C));
    }
    // compute result
    lCrypto = (cMessage ^ lCrypto);

    return (byte)lCrypto;
  }
  
  // **************************************** crypt
  public static void crypt(final byte[] pSrc   ,final int src_offset,
                           final byte[] pDst   ,final int dst_offset,
                           final int iLength){
    try{
      if( pSrc != null && pDst != null && pSrc.length - src_offset >= iLength && pDst.length - dst_offset >= iLength ){        
        for (int i = 0 ; i < iLength ; i++) pDst[i + dst_offset] = crypt(pSrc[i + src_offset]);
      }
    }catch( Exception _sys_e ){}    
  }
  
}

/*
 * Keeps a directory-backed FIFO of messages, one file per message, each named by a numeric id from
 * EventID that grows with the clock. StoreLog writes a length-prefixed file and appends its name
 * to an ordered list, tracking total bytes and file count against the limits set in init. Readers
 * call GetFirstlog for the path of the smallest id, LoadLog to read it, and then RemoveLog to drop
 * it from the list and delete it. init must run first: it sets the directory and limits and
 * rebuilds the list from numeric-named files already present. Public methods other than init lock
 * on the instance.
 */
package com.torbevex.neural.eventlog;

import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class EventLogFile
{
  /**
   * m_lFileNumber and m_lLogSize count listed files and their bytes; IsFull compares them with
   * m_lMaxFileNumber and m_lLogLimit.
   */
  private long         m_lFileNumber    = 0;
  private long         m_lMaxFileNumber = 0;
  private long         m_lLogSize       = 0;
  private long         m_lLogLimit      = 0; 
  private EventID      m_EventId        = new EventID();
  private String       m_sStoringDir    = null;
  /**
   * Names sorted by numeric value, oldest first; reset to null when found empty and recreated by
   * the next Insert.
   */
  private Vector       m_FileList       = null;
  private Logger       m_Logger         = null;


  // Writes a 4-byte little-endian length prefix followed by the string bytes
  private void writeString(String sFileName, String str) throws Exception
  {
    FileOutputStream fos = null;
    try
    {
      // getBytes uses the platform default charset, and readString decodes with the same default.
      byte[] data     = str.getBytes();
      int len         = data.length;
      File file       = new File(sFileName);
      fos  = new FileOutputStream(file);

      // Example: 300 bytes (0x12C) writes 0x2C, 0x01, 0x00, 0x00 before the data.
      fos.write(len&0x0ff);
      len>>=8;
      fos.write(len&0x0ff);
      len>>=8;
      fos.write(len&0x0ff);
      len>>=8;
      fos.write(len&0x0ff);
      fos.write(data);
      fos.flush();
      fos.close();
      fos  = null;
      file = null;
    }
    catch (Exception e)
    {
      // a failed write closes the file before the error goes on
      if (fos != null) fos.close();
      throw e;
    }
  }


  private String readString(String sFileName) throws Exception
  {
    String str=null;
    FileInputStream fis = null;

    try
    {
      int len     = 0;
      int tmp     = 0;
      byte[] bytes= null;

      fis = new FileInputStream(sFileName);

      // Rebuilds the length low byte first, reversing writeString; a length of 0 returns null
      // rather than an empty string.
      tmp  = fis.read()&0x0ff;
      len |= tmp;
      tmp  = fis.read()&0x0ff;
      tmp<<=8;
      len |= tmp;
      tmp  = fis.read()&0x0ff;
      tmp<<=16;
      len |= tmp;
      tmp  = fis.read()&0x0ff;
      tmp<<=24;
      len |= tmp;
 
      if (len>0)
      {
        bytes  = new byte[len];
        fis.read(bytes);
        str = new String(bytes);
      }
      fis.close();
      fis = null;
    }
    catch (Exception e)
    {
      if (fis != null) fis.close();
      throw e;
    }
    return str;
  }


  /**
   * Adds a numeric file name to the list and its on-disk size to m_lLogSize, refusing when IsFull.
   * With bOnTail false it goes before the first larger value, so "6000" into [5000, 7000] lands at
   * index 1. With bOnTail true it is appended. A non-numeric name is not added and false is
   * returned.
   */
  protected boolean Insert(String sFileName , boolean bOnTail)
  {
    boolean bDone = false;

    if (!IsFull())
    {
      try
      {
        if (m_FileList == null)
        {
          m_FileList = new Vector();
        }
  
        if (m_FileList != null)
        {
          try
          {
            long lFileNameLong = Long.parseLong(sFileName);
            if (!bOnTail)
            {
              for (int i=0, iMax = m_FileList.size(); i < iMax; i++ )
              {
                if (lFileNameLong < Long.parseLong((String)m_FileList.elementAt(i)))
                {
                  m_FileList.insertElementAt(sFileName, i);
                  bDone = true;
                  break;
                }
              }
            }
            if (!bDone)
            {
              m_FileList.addElement(sFileName);
              bDone = true;
            }
            if (bDone)
            {
              // The file's current length is what counts toward the limit, so StoreLog writes it
              // before calling here.
              File FileObj = new File(m_sStoringDir + File.separator + sFileName);
              if (FileObj != null)
              {
                m_lLogSize += FileObj.length();
                m_lFileNumber++;
              }
            }
          }
          catch (NumberFormatException nfe) { /* non-numeric names are ignored */ }
        }
      }
      catch (Exception e)
      {
        m_Logger.LogThrown(null,e);
      }      
    }
    return(bDone);
  }

  
  /**
   * Returns the full path of the first (smallest) name without removing it; an empty list is reset
   * to null with both counters zeroed, and null is returned.
   */
  protected String Enquiry()
  {
    String sFileName = null;
    String sFilePath = null;

    try
    {
      if (m_FileList != null)
      {
        if ((m_FileList.size() <= 0))
        {
          m_FileList = null;
          m_lLogSize = 0;
          m_lFileNumber = 0;
        }
        else
        {
          sFileName = (String)m_FileList.elementAt(0);
          sFilePath = m_sStoringDir + File.separator + sFileName;
        }
      }
    }
    catch (Exception e)
    {
      sFilePath = null;
      m_Logger.LogThrown(null,e);
    }
    return(sFilePath);
  }
 
 
  /**
   * Takes a full path, keeps the part after the last separator and removes that name from the
   * list. The file's length is subtracted, so it must still exist; RemoveLog therefore extracts
   * before deleting. A path with no separator after its first character changes nothing, and both
   * counters are clamped at zero.
   */
  protected void Extract(String sFilePath)
  {
    String sFileName = null;


    try {
      int iIndex = sFilePath.lastIndexOf(File.separator);
      if (iIndex > 0)
      {
        sFileName = sFilePath.substring(iIndex + 1);
        if (m_FileList != null && sFileName != null && sFileName.length() > 0)
        {
          if ((m_FileList.size() <= 0))
          {
            m_FileList      = null;
            m_lLogSize      = 0;
            m_lFileNumber   = 0;
          }
          else
          {
            m_FileList.removeElement(sFileName);
            File fFileObj = new File(sFilePath);

            if (fFileObj != null)
            {
              m_lLogSize -= fFileObj.length();
              if (m_lLogSize < 0)
                m_lLogSize = 0;
              m_lFileNumber--;
              if (m_lFileNumber < 0)
                m_lFileNumber = 0;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      m_Logger.LogThrown(null,e);
    }
  }
  
  
  public EventLogFile(Logger Parent)
  {
    m_sStoringDir = null;
    m_Logger = new Logger("EventLogFile",Parent);
  }

  
  public void init(String sWorkingDir, long lSize, long lNum)
  {
    try
    {
      m_sStoringDir = sWorkingDir;
      m_lLogLimit = lSize;
      m_lMaxFileNumber = lNum;
      m_FileList   = null;
      
      if (m_sStoringDir  != null && FileUtilities.makeDirectory(m_sStoringDir) )
      {
        int iFiles = FileUtilities.countFiles(m_sStoringDir, false);
        if ( iFiles > 0 )
        {
          File oDir = new File(m_sStoringDir);
          String[] sList = oDir.list();
          if ( sList != null )
          {
            // Each numeric name goes to its sorted position because directory order is arbitrary;
            // once the limits are reached Insert refuses, so further files stay on disk unlisted.
            for ( int i=0; i < sList.length; i++)
            {
              try
              {
                Long.parseLong(sList[i]);
                Insert(sList[i] , false);
              }
              catch (Exception e) { /* non-numeric names are ignored */ }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      m_Logger.LogThrown(null,e);
    }
  }
  
  
  public String GetPath()
  {
    return(m_sStoringDir);
  }
  
  
  /**
   * Full when either total reaches its limit; before init both limits are 0, so it reports full.
   * The check precedes a write, so with a 1000-byte limit and 999 stored, one more message of any
   * size is accepted.
   */
  synchronized public boolean IsFull()
  {
    if (m_lLogSize < m_lLogLimit && m_lFileNumber < m_lMaxFileNumber)
      return(false);
    else
      return(true);
  }
  

  synchronized public boolean StoreLog(String sMessage)
  {
    boolean bDone = false;

    try
    {
      if (!IsFull())
      {
        try
        {
          // Each id is larger than the last one returned, so appending on the tail keeps the list
          // in numeric order.
          String sMessageId =
            Long.toString(m_EventId.Inc(System.currentTimeMillis()));
          if (sMessageId != null)
          {
            writeString(GetPath() + File.separator + sMessageId, sMessage);
            bDone = Insert(sMessageId,true);
            m_Logger.LogDebug("Storing : " + sMessage);
          }
          else
          {
            if (m_Logger != null)
              m_Logger.LogError("EventID not found");
          }
        }
        catch (Exception ee)
        {
          // A failed write returns false, and no list entry or count is added.
          m_Logger.LogError("Storing error : " + sMessage);
        }
      }
      else
      {
        m_Logger.LogError("Maximum size reached! Event not stored");
      }
    }
    catch (Exception e)
    {
      m_Logger.LogThrown(null,e);
    }
    return (bDone);
  }
 
  
  synchronized public String GetFirstlog()
  {
    String sMessage;
    
    try
    {
      sMessage = Enquiry();
    }
    catch (Exception e)
    {
      sMessage=null;
      m_Logger.LogError("Failed List Enquiry");
    }
    return(sMessage);
  }

  
  /**
   * Expects the full path as returned by GetFirstlog.
   */
  synchronized public void RemoveLog(String sFileName)
  {
    try
    {
      Extract(sFileName);
      File file = new File(sFileName);
      if (file != null && file.exists())
      {
        file.delete();
      }
      file = null;
    }
    catch (Exception e)
    {
      m_Logger.LogError("Failed List Extract");
    }
  }

  
  synchronized public String LoadLog(String sFileName)
  {
    String sMessage=null;
    
    try
    {
      // Any read error returns null, the same as a file whose stored length is 0.
      sMessage = readString(sFileName);
    }
    catch (Exception e)
    {
      // unreadable file yields null
    }
    return(sMessage);
  }
  
}

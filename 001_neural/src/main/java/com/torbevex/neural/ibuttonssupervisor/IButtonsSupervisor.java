/*
 * Watches 1-Wire iButton readers and turns each key that appears or is removed into string events
 * on a per-line BlockingQueue. init() reads PROBE_SIGNAL_CTRL and builds an IButtonReader, which
 * searches the adapter for probes and starts as a daemon thread. Each poll cycle runs in this
 * order: the reader locks the adapter, each IButtonProbeManager switches its coupler lines and
 * captures the address found on each, and then each IButtonManager turns its captured address into
 * MOUNT or DISMOUNT events. Callers turn a branch name into a queue with find() and then pull key
 * strings from it with readIbutton().
 */
package com.torbevex.neural.ibuttonssupervisor;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.utils.Address;
import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.BlockingQueue;
import com.torbevex.neural.utils.OneWireCoupler;
import com.torbevex.neural.utils.TextUtilities;
import com.torbevex.neural.utils.ThreadUtilities;

import java.util.Vector;

/**
 * Agent that owns the reader thread; find() and readIbutton() are the only way callers reach the
 * queues that the reader fills.
 */
public class IButtonsSupervisor extends Agent
{

     //**********************************************************************************
     // IButtons manager class
     //**********************************************************************************
     private class IButtonManager
     {
          /**
           * Number of consecutive polls with nothing read before a key counts as removed; m_iCnt
           * counts those misses and is reset by any poll that reads an address.
           */
          private int m_iRetry;
          private int m_iCnt;
          /**
           * Label used only in log lines: the probe address followed by the line index, or the
           * value as passed when it is null or "*".
           */
          private String m_sAddress;
          /**
           * Address captured by enquire() for the current cycle only; update() always clears it,
           * so a line that is not enquired reads as empty.
           */
          private String m_sCurrent;
          /**
           * Key currently reported as mounted, or null when none; events are only queued when this
           * changes.
           */
          private String m_sLast;
          private Logger m_Logger;
          /**
           * Event channel read by callers: a key address on mount, and "" on removal or before a
           * different key is reported.
           */
          private BlockingQueue m_oIButtonEvents;


          public IButtonManager(String sAddress, int iLine, int iRetry, Logger oLogParent)
          {
               if(sAddress != null && !sAddress.equalsIgnoreCase("*"))
                    m_sAddress = sAddress + "." + iLine;
               else
                    m_sAddress = sAddress;
               m_iRetry = iRetry;
               m_iCnt = 0;
               m_sCurrent = null;
               m_sLast = null;
               m_Logger = oLogParent;
               m_oIButtonEvents = new BlockingQueue();
          }


          public BlockingQueue getQueue()
          {
               return m_oIButtonEvents;
          }


          /**
           * Reads the address of the device that the adapter's last search found; the caller must
           * have just run a successful findFirstDevice() on this line.
           */
          public void enquire(DSPortAdapter oOWAdapter) throws Exception
          {
               try
               {
                    m_sCurrent = oOWAdapter.getAddressAsString();
               }
               catch(Exception e)
               {
                    throw e;
               }
          }


          /**
           * Must run once per poll after any enquire() calls, because it consumes and clears
           * m_sCurrent.
           */
          public void update() throws Exception
          {
               try
               {
                    if(m_sCurrent != null)
                    {
                         if(Address.isValid(m_sCurrent))
                         {
                              // A new key, or a different key replacing the old one without an
                              // empty poll between them, gives "" followed by the new address, so
                              // readers always see a removal before a change of key.
                              if(m_sLast == null || !m_sLast.equals(m_sCurrent))
                              {
                                   if(m_sLast != null)
                                        m_oIButtonEvents.enQueue("", 0);
                                   m_oIButtonEvents.enQueue(m_sCurrent, 0);
                                   m_sLast = m_sCurrent; 
                                   if(m_Logger != null)
                                        m_Logger.LogDebug(m_sAddress + "    MOUNT : " + m_sLast);
                              }
                         }
                         else if(m_sLast != null)
                              if(m_Logger != null)
                                   m_Logger.LogDebug(m_sAddress + "     LOSE : " + m_sLast); 
                         // Any address read, valid or not, restarts the miss count, so the removal
                         // needs m_iRetry empty polls in a row.
                         m_iCnt = 0;
                    }
                    else if(m_sLast != null)
                    {
                         // Example: with m_iRetry 4, the key is reported removed on the fourth
                         // empty poll in a row; polls one to three only log LOSE.
                         if( ++m_iCnt >= m_iRetry)
                         {
                              m_oIButtonEvents.enQueue("", 0);
                              if(m_Logger != null)
                                   m_Logger.LogDebug(m_sAddress + " DISMOUNT : " + m_sLast);
                              m_sLast = null; 
                         }
                         else if(m_Logger != null)
                              m_Logger.LogDebug(m_sAddress + "     LOSE : " + m_sLast);
                    }
               }
               catch(Exception e)
               {
                    throw e;
               }
               finally
               {
                    // Clearing here means the next cycle starts empty even when update() throws.
                    m_sCurrent = null;
               }
          }


          /**
           * Drops queued events and releases the fields; the manager cannot be used after this.
           */
          public void shutdown()
          {
               try
               {
                    if(m_oIButtonEvents != null)
                         m_oIButtonEvents.cleanQueue(0);
                    m_sAddress = null;
                    m_sCurrent = null;
                    m_sLast = null;
                    m_Logger = null;
                    m_oIButtonEvents = null;
               }
               catch(Exception e)
               {
               }
          }

     } // IButtonsSupervisor.IButtonManager end.




     //**********************************************************************************
     // IButtons Probe class
     //**********************************************************************************
     private class IButtonProbeManager
     {
           /**
            * Number of lines switched by this probe; it stays 1 for the "*" probe or when the
            * coupler fails to start.
            */
           private int m_iMaxLine;
          private String m_sAddress;
          private Logger m_Logger;
          private OneWireCoupler m_oCoupler;
          private DSPortAdapter m_oOWAdapter;
          private IButtonManager[] m_oIButtonManagerArray;




          /**
           * For an address other than "*", the coupler must start for the line managers to be
           * built. When it does not start, the manager has no lines array and isOverCoupler() is
           * false, so IButtonReader.init() does not keep it.
           */
          public IButtonProbeManager(DSPortAdapter oOWAdapter, String sAddress, int iRetry, Logger oLogParent)
          {
         m_iMaxLine = 1;
               m_sAddress = sAddress;
               m_oOWAdapter = oOWAdapter;
               m_Logger = oLogParent;
               m_oCoupler = null;
               m_oIButtonManagerArray = null;

               try
               {
                    if(!m_sAddress.equalsIgnoreCase("*"))
                    {
                         m_oCoupler = new OneWireCoupler();
                         if( !m_oCoupler.init(m_oOWAdapter, m_sAddress))
                         {
                              m_oCoupler = null;
                              if(m_Logger != null)
                                   m_Logger.LogError("OneWire probe " + sAddress + " initialization error !");
                              return;
                         }
                         // One IButtonManager is created per coupler line, and line index i maps
                         // to m_oIButtonManagerArray[i].
                         m_iMaxLine = m_oCoupler.getNumberLines();
                    }

                    m_oIButtonManagerArray = new IButtonManager[m_iMaxLine];
                    for(int iCnt = 0; iCnt < m_iMaxLine; iCnt++)
                         m_oIButtonManagerArray[iCnt] = new IButtonManager(m_sAddress, iCnt, iRetry, m_Logger);

                    if(m_Logger != null)
                         m_Logger.LogInfo("OneWire probe " + sAddress + " ready!");
               }
               catch(Exception e)
               {
                    if(m_Logger != null)
                         m_Logger.LogThrown(null, e);
               }
          }


          /**
           * Must be called while the caller holds the adapter exclusively with the iButton family
           * targeted. Returns true when any line found a device.
           */
          public boolean enquire()
          {
               boolean bFound = false;
               try
               {
                    if(m_oCoupler != null)
                    {
                         for(int iCnt = 0; iCnt < m_iMaxLine; iCnt++)
                         {
                              // Each line is switched in turn before searching, so
                              // findFirstDevice() only sees devices on that line.
                              m_oCoupler.setLine(iCnt, true);
                              if(m_oOWAdapter.findFirstDevice())
                              {
                                   m_oIButtonManagerArray[iCnt].enquire(m_oOWAdapter);
                                   bFound = true;
                              }
                          }
                        // After the scan the last line index is switched with false.
                        m_oCoupler.setLine(m_iMaxLine - 1, false);
                     }
                    else
                    {
                         // The "*" probe searches the adapter directly and reports into its single
                         // line manager.
                         if(m_oOWAdapter.findFirstDevice())
                         {
                              m_oIButtonManagerArray[0].enquire(m_oOWAdapter);
                              bFound = true;
                         }
                    }
          }
          catch(OneWireException oe)
          {
               // A OneWireException keeps bFound as set by the lines scanned before it, while any
               // other exception returns false.
               if(m_Logger != null)
                    m_Logger.LogThrown(null, oe);
          }
               catch(Exception e)
               {
                    bFound = false;
                    if(m_Logger != null)
                         m_Logger.LogThrown(null, e);
               }
               return bFound;
          }


          /**
           * An exception from one line is logged and skips the remaining lines for this cycle;
           * their captured addresses stay until their next update().
           */
          public void update()
          {
               try
               {
                    for(int iCnt = 0; iCnt < m_iMaxLine; iCnt++)
                         m_oIButtonManagerArray[iCnt].update();
               }
               catch(Exception e)
               {
                    if(m_Logger != null)
                         m_Logger.LogThrown(null, e);
               }

          }


          public String getAddress()
          {
               return m_sAddress;
          }


          public int getNumberLines()
          {
               return m_iMaxLine;
          }


          public boolean isOverCoupler()
          {
               return (m_oCoupler != null);
          }


          /**
           * Returns the event queue for the line when the address matches this probe ignoring case
           * and the line index is within range, otherwise null.
           */
          public Object find(String sAddress, int iLine) throws Exception
          {
               try
               {
                    if(sAddress.equalsIgnoreCase(m_sAddress) && iLine < m_iMaxLine)
                         return m_oIButtonManagerArray[iLine].getQueue();
               }
               catch(Exception e)
               {
                    throw e;
               }
               return null;
          }




          /**
           * Shuts down every line manager and drops the references; enquire(), update() and find()
           * are not usable afterwards.
           */
          public void shutdown()
          {
               try
               {
                    if(m_oIButtonManagerArray != null)
                    {
                         for(int iCnt = 0; iCnt < m_iMaxLine; iCnt++)
                         {
                              m_oIButtonManagerArray[iCnt].shutdown();
                              m_oIButtonManagerArray[iCnt] = null;
                         }
                    }

                    m_sAddress = null;
                    m_Logger = null;
                    m_oCoupler = null;
                    m_oOWAdapter = null;
                    m_oIButtonManagerArray = null;
               }
               catch(Exception e)
               {
               }
          }

     } // IButtonsSupervisor.IButtonProbeManager end.




     //**********************************************************************************
     // IButtons Reader task class
     //**********************************************************************************
     private class IButtonReader extends MyThread
     {
          /**
           * Miss count passed to every IButtonManager; it stays 1 when the signal time is not
           * above the poll interval.
           */
          private int m_iIButtonRetry = 1;
          private DSPortAdapter m_oOWAdapter;
          private Vector m_vIButtonProbe;



          /**
           * The retry count turns the signal time into a number of polls, rounded to the nearest
           * poll. Example: a signal time of 1000 ms and a poll interval capped at 250 give (1000 +
           * 125) / 250 = 4 polls. With a 100 ms interval the count is (1000 + 50) / 100 = 10.
           */
          public IButtonReader(DSPortAdapter oOWAdapter, int iProbeSignalCtrl, Agent Parent)
          {
          super("IButtonReader", Parent);
          m_oOWAdapter = oOWAdapter;
          m_vIButtonProbe = new Vector();
          int iSleepValue = super.GetSleepTimeValue();
          if(iSleepValue > 250)
             iSleepValue = 250;               
          if(iProbeSignalCtrl > iSleepValue)
             m_iIButtonRetry = (iProbeSignalCtrl + (iSleepValue / 2)) / iSleepValue;
          }



          /**
           * Must run before the thread starts, because run() and find() use the probe vector that
           * it fills.
           */
          public void init() throws Exception
          {
               try
               {
                    if(m_Logger != null)
                         m_Logger.LogInfo("Looking for OneWire probes...");
                    // The search runs under an exclusive lock so that it does not interleave with
                    // other users of the same adapter.
                    m_oOWAdapter.beginExclusive(true);
                    try
                    {
                         m_oOWAdapter.setSearchAllDevices();
                         // Only family 0x1F devices are taken as probes; each one found is passed
                         // to a new IButtonProbeManager.
                         m_oOWAdapter.targetFamily(0x1F);
                         if(m_oOWAdapter.findFirstDevice())
                         {
                              String sAddress;
                              do
                              {
                                   sAddress = m_oOWAdapter.getAddressAsString();
                                   if(sAddress != null)
                                   {
                                        if(m_Logger != null)
                                             m_Logger.LogInfo("OneWire probe found at : " + sAddress);

                                        IButtonProbeManager oIButtonProbe = new IButtonProbeManager(m_oOWAdapter, sAddress, m_iIButtonRetry, m_Logger);
                                        // One manager per found probe whose coupler started, in
                                        // search order. find() returns the first match in this order.
                                        if(oIButtonProbe.isOverCoupler())
                                             m_vIButtonProbe.addElement(oIButtonProbe);
                                   }
                                   else
                                   {
                                        if(m_Logger != null)
                                             m_Logger.LogError("OneWire probe found but address not available !");
                                   }
                              }while(m_oOWAdapter.findNextDevice());
                         }
                         // Restores the adapter's search to all families for other users before
                         // the lock is released.
                         m_oOWAdapter.targetAllFamilies();
                    }
                    catch(Exception e)
                    {
                         if(m_Logger != null)
                              m_Logger.LogThrown(null, e);
                    }
                    finally
                    {
                         // When the search found no coupler that started, or failed, one probe
                         // with address "*" is added. It reads the adapter directly on a single line.
                         if(m_vIButtonProbe.size() <= 0) /* DEFAULT without MUX */
                         {
                              IButtonProbeManager oIButtonProbe = new IButtonProbeManager(m_oOWAdapter, "*", m_iIButtonRetry, m_Logger);
                              m_vIButtonProbe.addElement(oIButtonProbe);
                         }
                    }
                    m_oOWAdapter.endExclusive();
               }
               catch(Exception e)
               {
                    throw e;
               }
          }



          public Object find(String sBranch) throws Exception
          {
               try
               {
                    if(sBranch != null && sBranch.length() > 0)
                    {
                         int iLine = 0;
                         String sAddress = null;
                         Object oIButtonId = null;

                         if(!sBranch.equals("*"))
                         {
                              String[] sArray = TextUtilities.split(sBranch, ".");
                              sAddress = sArray[0];
                              String sToken = sArray[1].toUpperCase().trim();

                              if(sToken.equals("MAIN"))
                                   iLine = 0;
                              else
                                   iLine = 1;

                              // "*.X" resolves only when exactly one probe exists and it runs over
                              // a coupler; it then uses that probe's address. Otherwise the lookup
                              // returns null, even when the "*" probe is present.
                              if(sAddress.equalsIgnoreCase("*")) /* DEFAULT without MUX */
                              {
                                   sAddress = null;
                                   if(m_vIButtonProbe.size() == 1 && ((IButtonProbeManager)m_vIButtonProbe.elementAt(0)).isOverCoupler())
                                        sAddress = ((IButtonProbeManager)m_vIButtonProbe.elementAt(0)).getAddress();
                              }
                              sToken = null;
                              sArray = null;
                         }
                         else
                         {
                              sAddress = sBranch;
                         }

                         if(sAddress != null)
                         {
                              int iMax = m_vIButtonProbe.size();
                              // Probes are tried in vector order, and the first queue found wins.
                              for(int iCnt = 0; iCnt < iMax; iCnt++)
                              {
                                   oIButtonId = ((IButtonProbeManager)m_vIButtonProbe.elementAt(iCnt)).find(sAddress, iLine);
                                   if(oIButtonId != null)
                                        return oIButtonId;
                              }
                         }
                    }

               }
               catch(Exception e)
               {
                    throw e;
               }
               return null;
          }




          /**
           * Poll loop that runs until isEnable() turns false, then shuts down every probe and ends
           * with stopProcess().
           */
          public void run()
          {
                    setPriority(MIN_PRIORITY + 4);
                    startProcess();

                    int iCnt = 0;
                    // The interval is capped at 250 ms as in the constructor, so the retry count
                    // converts back to about the configured signal time.
                    int iSleepValue = super.GetSleepTimeValue();
                    if(iSleepValue > 250)
                       iSleepValue = 250;               
                    while(isEnable())
                    {
                       try
                       {
                          boolean bIButtonPresence = false;
                          if(m_oOWAdapter != null && m_vIButtonProbe != null)
                          {
                             int iMax = m_vIButtonProbe.size();
                             if(iMax > 0)
                             {
                                // Holding the adapter lock for the whole scan keeps the targeted
                                // family and the line switching from being changed by other users
                                // part way through.
                                m_oOWAdapter.beginExclusive(true);
                                try
                                {
                                   m_oOWAdapter.setSearchAllDevices();
                                   // Restricting the search to iButtons keeps probes and other
                                   // devices out of the captured addresses.
                                   m_oOWAdapter.targetFamily(0x01);/* iButtons */
                                   for(iCnt = 0; iCnt < iMax; iCnt++)
                                   {
                                      if(((IButtonProbeManager)m_vIButtonProbe.elementAt(iCnt)).enquire())
                                         bIButtonPresence = true;
                                   }
                                   m_oOWAdapter.targetAllFamilies();
                                }
                                catch(Exception e)
                                {
                                   if(m_Logger != null)
                                      m_Logger.LogThrown(null, e);
                                }
                                finally
                                {
                                   // The lock is released even when the scan throws, so other
                                   // users of the adapter are not blocked.
                                   m_oOWAdapter.endExclusive();
                                }

                                // The update pass runs after the lock is released because it only
                                // touches the managers' fields and queues.
                                for(iCnt = 0; iCnt < iMax; iCnt++)
                                   ((IButtonProbeManager)m_vIButtonProbe.elementAt(iCnt)).update();

                             }
                          }
                       }
                       catch(Exception ee)
                       {
                          if(m_Logger != null)
                             m_Logger.LogThrown(null, ee);
                       }
                       finally
                       {
                          // Sleeping in finally keeps the poll pace even when a cycle fails.
                          sleepTime(iSleepValue);
                       }
                    }


                    /* eliminate the reader resources...*/
                    try
                    {
                       // Teardown after the loop releases each probe's coupler reference, lines
                       // and queues.
                       if(m_vIButtonProbe !=null)
                       {
                          iCnt = 0;
                         int iMax = m_vIButtonProbe.size();
                          for(; iCnt < iMax; iCnt++)
                             ((IButtonProbeManager)m_vIButtonProbe.elementAt(iCnt)).shutdown();
                          m_vIButtonProbe.removeAllElements();
                       }
                       m_oOWAdapter = null;
                       m_vIButtonProbe = null;
                    }
                    catch(Exception e)
                    {
                       if(m_Logger != null)
                          m_Logger.LogThrown(null, e);
                    }
                    stopProcess();
              }

     } // IButtonsSupervisor.IButtonReader end.




     //**********************************************************************************
     // IButtons supervisor Attributes
     //**********************************************************************************
     private IButtonReader m_oReader = null;





     public IButtonsSupervisor(Application Parent, Logger oLogParent)
     {
          super("IButtonsSupervisor", Parent, oLogParent);
     }


     /**
      * Throws when PROBE_SIGNAL_CTRL is not an integer or when the reader's adapter search fails;
      * setReady(true) is then skipped.
      */
     public void init() throws Exception
     {
          try
          {
            // 1000 is the default number of milliseconds a key may go unseen before its removal is
            // reported.
            int iProbeSignalCtrl = Integer.parseInt(m_Application.m_oConfiguration.getProperty("PROBE_SIGNAL_CTRL", "1000"));
             m_oReader = new IButtonReader(m_Application.m_oUserOWAdapter, iProbeSignalCtrl, this);
               m_oReader.init();
               // After a normal return from init() the vector holds at least one probe, because
               // the default probe is added when the search kept none.
               if(m_oReader.m_vIButtonProbe.size() > 0)
                     ThreadUtilities.startDaemon(m_oReader);
               setReady(true);
          }
          catch(Exception e)
          {
               throw e;
          }
     }


     /**
      * Stops the reader, whose run() loop then releases the probes, before the base Agent shuts
      * down.
      */
     public void shutdown()
     {
          if(m_oReader != null)
               m_oReader.shutdown();
          m_oReader = null;
          super.shutdown();
     }


     /**
      * The returned object is an opaque handle (the line's BlockingQueue) to pass to
      * readIbutton(). Errors are logged and give null.
      */
     public synchronized Object find(String sBranch)
     {
          Object oIButtonId = null;

          try
          {
               if(m_oReader != null)
                    oIButtonId = m_oReader.find(sBranch);
          }
          catch(Exception e)
          {
               oIButtonId = null;
               if(m_Logger != null)
                    m_Logger.LogThrown(null, e);
          }
          finally
          {
               sBranch = null;
          }
          return oIButtonId;
     }


     /**
      * Returns the next event from the line's queue, waiting as BlockingQueue.deQueue does for
      * iTime. A key address means a mount, "" means a removal, and null means no handle or an
      * error.
      */
     public String readIbutton(Object oIButtonManagerID, int iTime)
     {
          String sIButton = null;
          try
          {
               if(oIButtonManagerID != null)
               {
                    sIButton = (String)((BlockingQueue)oIButtonManagerID).deQueue(iTime);
               }
          }
          catch(Exception e)
          {
               if(m_Logger != null)
                    m_Logger.LogThrown(null, e);
               sIButton = null;
          }
          return sIButton;
     }


} // IButtonsSupervisor end.

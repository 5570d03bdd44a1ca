/*
 * Watches one iButton probe and broadcasts each change of its code to java.util.Observer
 * listeners. init needs both the supervisor and the probe and throws if either is missing; it then
 * creates the Observable and starts the IButtonControl daemon. The thread reads the probe in a
 * loop. On each change it calls iButtonSet, first with "" when a code was present and then with
 * the new code. iButtonSet stores the code under m_IButtonSynch and notifies observers on the
 * control thread while still holding that lock. Registering observers before init does nothing.
 */
package com.torbevex.neural.ibuttonssupervisor;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.ThreadUtilities;

import java.util.Observable;
import java.util.Observer;

/**
 * User Manager
 */
public class UserManager extends Agent
{
	/**
	 * m_IButtonSynch guards the stored code and keeps the store and notification of one code
	 * together.
	 */
	private Object m_IButtonId=null, m_IButtonSynch;
	private String m_sMachineId;
	private String m_sBranch;
	private String m_sIButtonCode;
	private IButtonControl m_oIButtonControl;
	private IButtonObservable m_oIButtonObservable;
	
	/**
	 * ibutton container.
	 * 
	 */
	private class IButtonObservable extends Observable
	{
		/**
		 * Constructor Observable iButton
		 * 
 	 	 */
		public IButtonObservable()
		{
			super();
		}

	    /**
	     * Set a new IButton code and send a notify to all observers.
	     * 
	     * @param sIButtonCode
	     * 		new user iButton
	     */
	    public void update(String sIButtonCode) 
	    {
	    	try
	    	{
	    		// Observable.notifyObservers does nothing unless the changed flag is set, and it
	    		// clears the flag after notifying.
	    		setChanged();
		        notifyObservers(sIButtonCode);
	    	} catch (Exception e) {}  
	    }
	}
	
	/**
	 * IButton status control thread.
	 * 
 	 */
    private class IButtonControl extends MyThread
    {
        public IButtonControl(Agent Parent)
		{
        	super("IButtonControl", Parent);
		}
		
		public void run()
	    {
			boolean bLoggedIn=false;
			String sCurrent="", sLast="";
			
			setPriority(Thread.MAX_PRIORITY);
			startProcess();
			m_sIButtonCode="";
			while (isEnable())
			{
				try                    
		    	{
					// A null reading is ignored; an empty reading means the button was removed.
					sCurrent=m_Agent.m_Application.m_oIButtonsSupervisor.readIbutton(m_IButtonId, 1000);
	            	if (sCurrent!=null)
	            	{
	            		if (!sCurrent.equals(sLast))
	            		{
	            			if (m_Logger!=null) m_Logger.LogDebug("IButton changed : New( "+sCurrent+" ) - Last( "+sLast+" )");
	            			
	                		// Going straight from code A to code B gives observers "" and then
	                		// "B".
	                		if (bLoggedIn)
	                    	{
	                    		bLoggedIn=false;
	                    		iButtonSet(""); 
	                    	} 

	                		if (sCurrent.length()>0)
	                    	{
	                			bLoggedIn=true;
	                			iButtonSet(sCurrent);
	                    	}
	                    	sLast=sCurrent;	            			
	            		}
	            	}              		         		
		    	}
		    	catch (Exception e) 
		    	{
		    		if (m_Logger!=null) m_Logger.LogThrown(null, e);
		    	}         
			}
        
    		try
			{
        		// On exit, observers get a final "" if the last reading held a code.
        		if ((sLast!=null)&&(sLast.length()!=0))
        		{
        			iButtonSet("");  
        		}
			}
			catch (Exception e) 
	    	{
	    		if (m_Logger!=null) m_Logger.LogThrown(null, e);
	    	}
			finally 
			{
				sCurrent=null;
				sLast=null;			
			}
        
			stopProcess();
	    }
    }	
    
	
	/**
	 * User Manager.
	 *
	 * @param sMachineId
	 * 		Machine linked to this login manager
	 * @param sBranch
	 * 		IO memory branch key containing iButton value
	 * @param oParent
	 * 		Owner
	 * @param oLogParent
	 * 		Logger main service
	 */
    public UserManager(
    		   String sMachineId, 
    		   String sBranch,
 		   		Application oParent, 
				Logger oLogParent)
    {
       	super("UserManager", oParent, oLogParent);
       	
       	m_sBranch=sBranch;
       	m_sMachineId=sMachineId;
       	m_sIButtonCode="";
       	m_oIButtonControl=null;
       	m_oIButtonObservable=null;
    }
    
    /**
     * Service initialization
     * 
     */
    public void init() throws Exception
    {
    	try
    	{
    		// Unlike UserAuthenticationManager, a missing supervisor or probe makes init fail.
    		if (m_Application.m_oIButtonsSupervisor==null) throw new Exception("IButtonsSupervisor in "+m_sMachineId+" not running.");
    		m_IButtonSynch=new Object();
    		
   			m_IButtonId=m_Application.m_oIButtonsSupervisor.find(m_sBranch);
   			if (m_IButtonId==null) throw new Exception("IButton probe -"+m_sBranch+"- in "+m_sMachineId+", Not found into IO memory"); 
   			if (m_Logger!=null) m_Logger.LogInfo("IButton probe -"+m_sBranch+"- in "+m_sMachineId+", Found");

    		m_oIButtonObservable=new IButtonObservable();
    		
    		m_oIButtonControl=new IButtonControl(this);
    		ThreadUtilities.startDaemon(m_oIButtonControl);

    		setReady(true);
    	}
    	catch (Exception oException)
    	{
    		throw oException;
    	}    	
    }
	
	/**
	 * Service shutdown method
	 * 
	 */
	public void shutdown()
	{
		if (m_oIButtonControl!=null) m_oIButtonControl.shutdown();
		// Observers are detached so that no later notification reaches them.
		if (m_oIButtonObservable!=null) m_oIButtonObservable.deleteObservers();
		
		m_IButtonSynch=null;
		m_sBranch=null;
		m_sMachineId=null;
		m_sIButtonCode=null;
		
		m_oIButtonControl=null;
		m_oIButtonObservable=null;
		
		super.shutdown();
	}
	
	/**
	 * Set a new ibutton and send a notify to all observers.
	 * 
	 * @param sIButtonCode
	 * 		new iButton
	 */
	private void iButtonSet(String sIButtonCode)
	{
		// Null becomes "", so observers always receive a string.
		if (sIButtonCode==null) sIButtonCode="";
    	try
    	{
    		synchronized(m_IButtonSynch)
    		{
        		m_sIButtonCode=sIButtonCode; 
        		// Observers run while this lock is held, so other threads calling iButtonGet wait
        		// until every observer has returned.
        		m_oIButtonObservable.update(sIButtonCode);
    		}
    	}
		catch (Exception e)
		{
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
		}
			
	}
	
	/**
	 * Get the iButton code.
	 * 
	 */
	public String iButtonGet()
	{
		return iButtonGet(false);
	}
	
	/**
	 * Get the iButton code.
	 * 
	 * @param bClean
	 * 		true - clean buffer, false - not clean buffer.
	 */
	public String iButtonGet(boolean bClean)
	{
		String sIButton=null;
    	try
    	{
    		synchronized(m_IButtonSynch)
    		{
    			sIButton=m_sIButtonCode;
				// After a clean read, the value stays null until the next change from the thread.
				if (bClean) m_sIButtonCode=null;
    		}
    	}
    	catch(Exception e)
    	{
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
    	}  
    	
    	return sIButton;
	}	
	
	/**
	 * Add observer.
	 * 
	 * @param oObsrvr
	 * 		iButton manager observer
	 */
	public void addObserver(Observer oObsrvr) 
	{
		try
		{
			// Before init the Observable is null; the exception is swallowed and the observer is
			// not registered.
			m_oIButtonObservable.addObserver(oObsrvr);
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
	
	/**
	 * Delete observer.
	 * 
	 * @param oObsrvr
	 * 		iButton manager observer
	 */
	public void deleteObserver(Observer oObsrvr)
	{
		try
		{
			// Before init or after shutdown the Observable is null, and the call silently does
			// nothing.
			m_oIButtonObservable.deleteObserver(oObsrvr);
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
}

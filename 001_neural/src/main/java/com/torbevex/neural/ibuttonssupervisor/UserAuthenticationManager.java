/*
 * Tracks which user is present on one machine and whether that user is authorised. In a loop, it
 * reads the user from one of three sources: an iButton probe located at init, otherwise the
 * operating-system user name, otherwise a user pushed in through UserSet. The UserControl daemon
 * started by init compares each reading with the previous one. On a change it logs the old user
 * out, asks the access-control request logger about the new one, emits ACCESS_GRANTED,
 * ACCESS_DENIED and LOGOUT events, and publishes the user code and database id through UserChange
 * and UserIdChange. Getters read those values under the lock objects that init creates; before
 * init, or after shutdown, they log the exception and return null.
 */
package com.torbevex.neural.ibuttonssupervisor;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.eventlog.EventLogManager;
import com.torbevex.neural.eventlog.RequestLogManager;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.BlockingQueue;
import com.torbevex.neural.utils.TextUtilities;
import com.torbevex.neural.utils.ThreadUtilities;

import java.util.Properties;

/**
 * User's Authentication Manager
 * 
 * Configuration keys: OFF_DELAY (ms), SYSTEM_USER (true/false)
 */
public class UserAuthenticationManager extends Agent
{
	/**
	 * With no probe, true reads the operating-system user and false reads the HMI user given to
	 * UserSet. init overwrites it from SYSTEM_USER.
	 */
	private boolean m_bSystemUser=true;
	/**
	 * Volatile because the control thread writes it and getAuthenticationStatus reads it from
	 * other threads.
	 */
	private volatile boolean m_bAuthenticationStatus;
	/**
	 * Milliseconds between a logout and the clearing of the authentication status; zero or less
	 * clears it at once.
	 */
	private long m_lOffDelay;
	/**
	 * Time of the last logout that followed a granted or denied login, or -1 after a later login
	 * received an answer.
	 */
	private volatile long m_lLastLogout=-1;
	/**
	 * m_IButtonSynch guards the user code, its type and the HMI user pair; m_UserIdSynch guards
	 * the user id. A null m_IButtonId means no probe, so run falls back to the system or HMI user.
	 */
	private Object m_IButtonId, m_IButtonSynch, m_UserIdSynch;
	private String m_sMachineId;
	private String m_sBranch;
	private String m_sUser, m_sUserType, m_sUserId, m_sHMIUser, m_sHMIUserType;
	private UserControl m_oUserControl;
	private EventLogManager m_oEventLogManager;
	private RequestLogManager m_oAccessControlRequestLogManager;
	/**
	 * Receives each new user code from UserChange, including "" on logout; may be null.
	 */
	private BlockingQueue m_oIButtonEvents;	
	
	
	/**
	 * Set a new user code
	 * 
	 * @param sUser
	 * 		new user code
	 * @param sUserType
	 * 		new user code type
	 */
	private void UserChange(String sUser, String sUserType)
	{
		// Null becomes "", so readers and the queue see "" for "no user" rather than null.
		if (sUser==null) sUser="";
		if (sUserType==null) sUserType="";
		if (m_Logger!=null) m_Logger.LogDebug("New user code set : "+sUserType+" - "+sUser);
		
    	try
    	{
    		synchronized(m_IButtonSynch)
    		{
        		m_sUser=sUser; 
        		m_sUserType=sUserType;
        		// Enqueued inside the same lock as the field writes, so queue order follows the
        		// order in which the fields change.
        		if (m_oIButtonEvents!=null) m_oIButtonEvents.enQueue(sUser, 0);
    		}
    	}
		catch (Exception e)
		{
			// Logged and swallowed; before init the lock object is null and the synchronized block
			// throws here.
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
		}
			
	}
	
	/**
	 * Set a new user id
	 * 
	 * @param sUserId
	 * 		new user id
	 */
	private void UserIdChange(String sUserId)
	{
		// A reply with neither USER_ID nor USER arrives here as null and is stored as "".
		if (sUserId==null) sUserId="";
		if (m_Logger!=null) m_Logger.LogDebug("New user Id set : "+sUserId);
		
    	try
    	{
    		synchronized(m_UserIdSynch)
    		{
        		m_sUserId=sUserId; 
    		}
    	}
		catch (Exception e)
		{
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
		}			
	}
	
	/**
	 * User status control thread
	 * 
 	 */
    private class UserControl extends MyThread
    {
    	/**
    	 * Results of sendLogin: NULL means no request was made or it failed before an answer,
    	 * TIMEOUT means the request logger returned nothing usable.
    	 */
    	private final int m_iACCESS_CONTROL_NULL=0;
    	private final int m_iACCESS_CONTROL_GRANTED=1;
    	private final int m_iACCESS_CONTROL_DENIED=2;
    	private final int m_iACCESS_CONTROL_TIMEOUT=3;
    	
    	
    	/**
    	 * Sends "{MACHINE_ID=..,USER=..,USER_TYPE=..}" through logRequest and parses the first
    	 * reply element as properties. A reply with ACCESS=ok in any case, or STATUS=0, is a
    	 * grant. Any other reply, such as STATUS=1 with no ACCESS, is a denial. With no request
    	 * logger every non-empty user is granted without asking.
    	 */
    	private int sendLogin(String sUser, String sUserType)
    	{
    		int iStatus=m_iACCESS_CONTROL_NULL;
    		
	    	try
	    	{
	    		// An empty user or empty type makes no request and returns NULL, which run treats
	    		// as a login to retry.
	    		if ((sUser!=null)&&(sUser.length()>0)&&(sUserType!=null)&&(sUserType.length()>0))
	    		{
		    		if (m_oAccessControlRequestLogManager!=null)
		    		{
		    			if (m_Logger!=null) m_Logger.LogDebug("Verify access permission");
		    			StringBuffer sbMessage=new StringBuffer();	
						sbMessage.append("{MACHINE_ID=");
						sbMessage.append(m_sMachineId);
						sbMessage.append(",USER=");
						sbMessage.append(sUser);
						sbMessage.append(",USER_TYPE=");
						sbMessage.append(sUserType);
						sbMessage.append("}");
		    			String[] sEventArray=m_oAccessControlRequestLogManager.logRequest(sbMessage);
		    			sbMessage=null;
		    			
		    			// A null array or an empty first element counts as no answer and gives
		    			// TIMEOUT, leaving the stored user id untouched.
		    			if ((sEventArray!=null)&&(sEventArray[0]!=null)&&(sEventArray[0].length()!=0))
		    			{
		    				Properties oEvent=TextUtilities.stringToProperties(sEventArray[0]);
		    				if (oEvent.getProperty("ACCESS","").equalsIgnoreCase("OK")||oEvent.getProperty("STATUS","").equalsIgnoreCase("0")) iStatus=m_iACCESS_CONTROL_GRANTED;
		    				else iStatus=m_iACCESS_CONTROL_DENIED;
		    				
		    				if (m_oEventLogManager!=null)
		    				{
				    			if (m_Logger!=null) m_Logger.LogDebug("Send User LogIn Event");
				    			sbMessage=new StringBuffer();	
				    			sbMessage.append("{USER=");                            
				    			sbMessage.append(sUser);
				    			sbMessage.append(",USER_TYPE=");
				    			sbMessage.append(sUserType);
				    			sbMessage.append(",MACHINE_ID=");
				    			sbMessage.append(m_sMachineId);
				    			sbMessage.append(",DURATION=0");
				    			if (iStatus==m_iACCESS_CONTROL_GRANTED)	sbMessage.append(",TYPE=ACCESS_GRANTED}");
				    			else		                    		sbMessage.append(",TYPE=ACCESS_DENIED}");
				    			m_oEventLogManager.logEvent(sbMessage);      
				    			sbMessage=null;
		    				}
		    				
		    				// The id comes from USER_ID, otherwise from the first "|"-separated
		    				// field of USER; for example, USER=42|abc gives "42".
		    				String sUserId=oEvent.getProperty("USER_ID", null);
			    			if (sUserId==null)
			    			{
			    				sUserId=oEvent.getProperty("USER", null);
			    				if (sUserId!=null)
			    				{
			    					String[] sArray=TextUtilities.split(sUserId, "|");
			    					if ((sArray!=null)&&(sArray.length>0)) sUserId=sArray[0];
			    				}	    				
			    			}
			    			UserIdChange(sUserId);
		    			}
		    			else 
		    			{
		    				iStatus=m_iACCESS_CONTROL_TIMEOUT;	
		    				if (m_Logger!=null) m_Logger.LogDebug("User LogIn Event Timeout");
		    			}
		    		}
		    		else 
		    		{
		    			iStatus=m_iACCESS_CONTROL_GRANTED;
		    			if (m_oEventLogManager!=null)
		    			{
			    			if (m_Logger!=null) m_Logger.LogDebug("Send User LogIn Event");
			    			StringBuffer sbMessage=new StringBuffer();	
			    			sbMessage.append("{USER=");
			    			sbMessage.append(sUser);
			    			sbMessage.append(",USER_TYPE=");
			    			sbMessage.append(sUserType);
			    			sbMessage.append(",MACHINE_ID=");
			    			sbMessage.append(m_sMachineId);
			    			sbMessage.append(",DURATION=0");
			    			sbMessage.append(",TYPE=ACCESS_GRANTED}");
			    			m_oEventLogManager.logEvent(sbMessage);      
			    			sbMessage=null;
		    			}
		    		}
	    		}
	    	}
	    	catch (Exception e) 
	    	{
	    		// iStatus is assigned before the event is logged, so an exception while logging
	    		// after a grant still returns GRANTED.
	    		if (m_Logger!=null) m_Logger.LogThrown(null, e);
	    	}  
	    	
	    	return iStatus;
    	}
    	
        public UserControl(Agent Parent)
		{
        	super("UserControl", Parent);
		}
		
		public void run()
	    {
			boolean bLoggedIn=false;
			int iAccessStatus=m_iACCESS_CONTROL_NULL;
			long lDuration=0;
			long lCurrentTime;
			long lLoginTime;
			// Time the off-delay countdown started after a logout, or -1 when no countdown runs;
			// not the configured field of the same name.
			long lOffDelay=-1;
			String sType="";
			String sCurrent="", sLast="", sLastType="";
			StringBuffer sbMessage=null;
			
			setPriority(Thread.NORM_PRIORITY);
			startProcess();
			// Shared fields are cleared before the loop without taking the locks.
			m_sUser="";
			m_sUserType="";	
			m_sUserId="";
			lLoginTime=-1;
			while (isEnable())
			{
		    	try                    
		    	{
					sCurrent=null;			
					
					lCurrentTime=System.currentTimeMillis();
					
					// A probe takes precedence; only the two other sources sleep 1000 ms per pass.
					if (m_IButtonId!=null)
					{
						sType="IBUTTON";
						sCurrent=m_Agent.m_Application.m_oIButtonsSupervisor.readIbutton(m_IButtonId, 1000);
					}
					else
					{
						if (m_bSystemUser)
						{
							sType="SYSTEM";
							// The system user name does not change while running, so this source
							// produces one login on the first pass.
							sCurrent=System.getProperty("user.name");	
						}
						else
						{
							synchronized(m_IButtonSynch)
							{
								sType=m_sHMIUserType;
								// Stays null until UserSet is first called, and a null reading is
								// ignored below.
								sCurrent=m_sHMIUser;
							}
						}
						sleepTime(1000);
					}					
					
					// A reading that is missing, or the same user as before, lets a login that got
					// no answer be sent again.
					if ((sCurrent!=null)&&(!sCurrent.equals(sLast)))
					{
	            			if (m_Logger!=null) 
	            			{
	            				if (sLast!=null) m_Logger.LogDebug("User changed : New( "+sCurrent+" ) - Last( "+sLast+" )");
	            				else m_Logger.LogDebug("User changed : New( "+sCurrent+" ) - Last( null )");
	            			}
	            			
	                		// Any change logs the previous user out first, so going straight from
	                		// user A to user B emits A's logout before B's login.
	                		if (bLoggedIn)
	                    	{
				    			// For example, a login at 10,000 ms and a change at 25,000 ms give
				    			// DURATION=15000.
				    			if (lLoginTime>=0) lDuration=lCurrentTime-lLoginTime;
				    			else lDuration=0;
				    			
	                    		UserIdChange("");
	                    		UserChange("", sType); 
	                    		bLoggedIn=false; 
	                    		// Starts the off-delay countdown that the check after this branch
	                    		// evaluates.
	                    		lOffDelay=lCurrentTime;
	                    		
	        					if (m_lOffDelay<=0)
	        					{
	        						m_bAuthenticationStatus=false;
	        	        			if (m_Logger!=null) m_Logger.LogDebug("Reset authentication status");
	        					}
	                    		
	                    		// Only a login that got an answer produces a LOGOUT event and a
	                    		// logout time; NULL and TIMEOUT logins do not.
	                    		if ((iAccessStatus==m_iACCESS_CONTROL_GRANTED)||(iAccessStatus==m_iACCESS_CONTROL_DENIED))
	                    		{
	                    			m_lLastLogout=lCurrentTime;
	                    			if (m_oEventLogManager!=null)
	    			    			{
	    				    			if (m_Logger!=null) m_Logger.LogDebug("Send User LogOut Event");
	    				    			sbMessage=new StringBuffer();	
	    				    			sbMessage.append("{USER=");
	    				    			// sLast and sLastType still hold the departing user, because
	    				    			// they are only overwritten after the new login below.
	    				    			sbMessage.append(sLast);
	    				    			sbMessage.append(",USER_TYPE=");
	    				    			sbMessage.append(sLastType);
	    				    			sbMessage.append(",MACHINE_ID=");
	    				    			sbMessage.append(m_sMachineId);
	    				    			sbMessage.append(",DURATION=");
	    				    			sbMessage.append(lDuration);
	    				    			sbMessage.append(",TYPE=LOGOUT}");
	    				    			m_oEventLogManager.logEvent(sbMessage);	
	    				    			sbMessage=null;
	    			    			}	                    			
	                    		}
	                    	} 

	                		// An empty reading is a pure logout and sends no login request.
	                		if (sCurrent.length()>0)
	                    	{
	                			bLoggedIn=true;
	                			lOffDelay=-1;
	                			lLoginTime=lCurrentTime;
	                			
	                			iAccessStatus=sendLogin(sCurrent, sType);
		    	       			// Only a grant sets the status. A login that is not granted
		    	       			// leaves it false.
		    	       			if (iAccessStatus==m_iACCESS_CONTROL_GRANTED) 
		    	    			{
		    			            m_bAuthenticationStatus=true;
		    			            if (m_Logger!=null) m_Logger.LogDebug("Set authentication status");
		    	    			}
		    	       			else m_bAuthenticationStatus=false;
	                			
	                			// On TIMEOUT the published user stays "" and the last logout time
	                			// is kept.
	                			if (iAccessStatus!=m_iACCESS_CONTROL_TIMEOUT)
	                			{
		                			m_lLastLogout=-1;
		                			UserChange(sCurrent, sType);
	                			}
	                    	}
	                    	// Recorded even after a TIMEOUT, so the same reading does not re-enter
	                    	// the change branch on the next pass.
	                    	sLast=sCurrent;	            			
	                    	sLastType=sType;
					} 
					else if ((bLoggedIn)&&(iAccessStatus==m_iACCESS_CONTROL_NULL)&&(sLast!=null))
	                {
            			iAccessStatus=sendLogin(sLast, sType);		
	    				if (iAccessStatus==m_iACCESS_CONTROL_GRANTED) 
	    				{
	    					m_bAuthenticationStatus=true;
	    					if (m_Logger!=null) m_Logger.LogDebug("Set authentication status");
	    				}
	    			}		         		
		    	
     				// With OFF_DELAY 5000 and a logout at 100,000 ms, the status clears on the
     				// first pass after 105,000 ms. A new login sets lOffDelay to -1 and cancels
     				// the countdown.
     				if ((m_lOffDelay>0)&&(lOffDelay>0)&&(!bLoggedIn))
    				{
    					// If the clock has moved backwards, the countdown restarts from the
    					// current time.
    					if (lOffDelay>lCurrentTime) lOffDelay=lCurrentTime;
    					if (m_lOffDelay<(lCurrentTime-lOffDelay))
    					{
    						lOffDelay=-1;
    						m_bAuthenticationStatus=false;
    						if (m_Logger!=null) m_Logger.LogDebug("Delayed Reset authentication status");
    					}
    				}
     				
		    	}
		    	catch (Exception e) 
		    	{
		    		// The loop keeps polling after any exception.
		    		if (m_Logger!=null) m_Logger.LogThrown(null, e);
		    	}         
			}
        
    		try
			{
        		// On thread exit, a user still present is logged out and the status is cleared at
        		// once, regardless of OFF_DELAY.
        		if ((sLast!=null)&&(sLast.length()!=0))
        		{
            		UserIdChange("");
            		UserChange("", sType);  
        			m_bAuthenticationStatus=false;
        			if (m_Logger!=null) m_Logger.LogDebug("Reset authentication status");
        			
            		// As in the loop, a LOGOUT event is only sent when the last login got an
            		// answer.
            		if ((iAccessStatus==m_iACCESS_CONTROL_GRANTED)||(iAccessStatus==m_iACCESS_CONTROL_DENIED))
            		{
	        			lCurrentTime=System.currentTimeMillis();
		    			if (lLoginTime>=0) lDuration=lCurrentTime-lLoginTime;
		    			else lDuration=0;
            			if (m_oEventLogManager!=null)
    	    			{
    		    			if (m_Logger!=null) m_Logger.LogDebug("Send User LogOut Event");
    		    			m_lLastLogout=lCurrentTime;
    		    			sbMessage=new StringBuffer();	
    		    			sbMessage.append("{USER=");
    		    			sbMessage.append(sLast);
    		    			sbMessage.append(",USER_TYPE=");
    		    			sbMessage.append(sLastType);
    		    			sbMessage.append(",MACHINE_ID=");
    		    			sbMessage.append(m_sMachineId);
    		    			sbMessage.append(",DURATION=");
    		    			sbMessage.append(lDuration);
    		    			sbMessage.append(",TYPE=LOGOUT}");
    		    			m_oEventLogManager.logEvent(sbMessage);	
    		    			sbMessage=null;
    	    			}
            		}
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
				sbMessage=null;
			}
        
			stopProcess();
	    }
    }	
    
	
	/**
	 * User's Authentication Manager
	 * 
	 * @param Parent
	 * 		Owner
	 * @param oLogParent
	 * 		Logger main service
	 * @param oEventLogManager
	 * 		log manager
	 * @param oAccessControlRequestLogManager
	 * 		Access control request logger
	 * @param sMachineId
	 * 		Machine linked to this login manager
	 * @param sBranch
	 * 		IO memory branch key containing iButton value
	 */
    public UserAuthenticationManager(
 		   						Application Parent, 
								Logger oLogParent,
								EventLogManager oEventLogManager,
								RequestLogManager oAccessControlRequestLogManager,
    		   					String sMachineId, 
    		   					String sBranch)
    {
    	// Same as the full constructor, with no user event queue.
    	this(Parent, oLogParent, oEventLogManager, oAccessControlRequestLogManager, sMachineId, sBranch, null);
    }
	
	/**
	 * User's Authentication Manager
	 * 
	 * @param Parent
	 * 		Owner
	 * @param oLogParent
	 * 		Logger main service
	 * @param oEventLogManager
	 * 		log manager
	 * @param oAccessControlRequestLogManager
	 * 		Access control request logger
	 * @param sMachineId
	 * 		Machine linked to this login manager
	 * @param sBranch
	 * 		IO memory branch key containing iButton value
	 * @param oIButtonEvents
	 * 		iButton observable queue
	 */
    public UserAuthenticationManager(
 		   						Application Parent, 
								Logger oLogParent,
								EventLogManager oEventLogManager,
								RequestLogManager oAccessControlRequestLogManager,
    		   					String sMachineId, 
    		   					String sBranch,
    		   					BlockingQueue oIButtonEvents)
    {
       	// The lock objects are not created here but in init, so no getter or UserSet works until
       	// init has run.
       	super("UserAuthenticationManager", Parent, oLogParent);
       	
       	m_lOffDelay=0;
       	m_sMachineId=sMachineId;
       	m_sBranch=sBranch;
       	m_sUser="";
       	m_sUserType="";
       	m_sUserId="";
       	m_IButtonId=null;
       	m_oUserControl=null;
       	m_oEventLogManager=oEventLogManager;
       	m_oAccessControlRequestLogManager=oAccessControlRequestLogManager;
       	m_oIButtonEvents=oIButtonEvents;
    }
    
    /**
     * Service initialization
     * 
     */
    public void init() throws Exception
    {
    	try
    	{
    		m_bAuthenticationStatus=false;
    		
    		m_IButtonSynch=new Object();
    		m_UserIdSynch=new Object();

    		
    		// A non-numeric OFF_DELAY throws out of init before the thread starts. SYSTEM_USER is
    		// false for any value other than "true" in any case.
    		m_lOffDelay=Integer.parseInt(m_Application.m_oConfiguration.getProperty("OFF_DELAY","0"));
    		m_bSystemUser=Boolean.parseBoolean(m_Application.m_oConfiguration.getProperty("SYSTEM_USER","TRUE"));
    				
    		if (m_oEventLogManager==null)
    		{
    			if (m_Logger!=null) m_Logger.LogWarning("UserEventLogManager in "+m_sMachineId+" not running.");
    		}
    		
    		// A missing supervisor or branch only warns; the manager then uses the system or HMI
    		// user.
    		if ((m_Application.m_oIButtonsSupervisor==null)||(m_sBranch==null))
    		{
    			if (m_Logger!=null) m_Logger.LogWarning("IButtonsSupervisor in "+m_sMachineId+" running without IButtonsSupervisor."); 
    		}
    		else
    		{
    			// A null result from find leads to the same fallback as having no supervisor.
    			m_IButtonId=m_Application.m_oIButtonsSupervisor.find(m_sBranch);
    			if (m_Logger!=null)
    			{
    				if (m_IButtonId!=null) m_Logger.LogInfo("IButton probe -"+m_sBranch+"- in "+m_sMachineId+", Found");
    				else m_Logger.LogInfo("IButton probe -"+m_sBranch+"- in "+m_sMachineId+", Not found into IO memory"); 
    			}
    		}
    		
    		// The thread starts last, after the locks and configuration it uses are in place.
    		m_oUserControl=new UserControl(this);
    		ThreadUtilities.startDaemon(m_oUserControl);
    		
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
		// The thread is asked to stop before the shared fields are nulled; getters called
		// afterwards log the exception and return null.
		if (m_oUserControl!=null) m_oUserControl.shutdown();
		
		m_bAuthenticationStatus=false;
		m_IButtonSynch=null;
		m_UserIdSynch=null;
		
		m_sMachineId=null;
		m_sBranch=null;
		m_sUser=null;
		m_sUserType=null;
		m_sUserId=null;
		
		m_oUserControl=null;
		m_oEventLogManager=null;
		
		m_oIButtonEvents=null;
		
		super.shutdown();
	}
	
	/**
	 * Get the user code
	 * 
	 * @return
	 * 		the user code or null
	 */
	public String UserGet()
	{
		return UserGet(false);
	}
	
	/**
	 * Get the user code
	 * 
	 * @param bClean
	 * 		true - clean user buffer, false - not clean user buffer
	 * @return
	 * 		Get the user code or null
	 */
	public String UserGet(boolean bClean)
	{
		String sUser=null;
    	try
    	{
    		synchronized(m_IButtonSynch)
    		{
    			sUser=m_sUser;
				// After a clean read, the value stays null until the thread's next UserChange.
				if (bClean) m_sUser=null;
    		}
    	}
    	catch(Exception e)
    	{
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
    	}  
    	
    	return sUser;
	}	
	
	/**
	 * Get the user code type
	 * 
	 * @return
	 * 		Get the user code type
	 */
	public String UserTypeGet()
	{
		String sUserType=null;
    	try
    	{
    		synchronized(m_IButtonSynch)
    		{
				sUserType=m_sUserType;
    		}
    	}
    	catch(Exception e)
    	{
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
    	}  
    	
    	return sUserType;
	}
	
	/**
	 * Get the user id in the database
	 * 
	 * @return
	 * 		the user id in the database or null
	 */
	public String UserIdGet()
	{
		return UserIdGet(false);		
	}	
	
	/**
	 * Get the user id in the database
	 * 
	 * @param bClean
	 * 		true - clean user buffer, false - not clean user buffer
	 * @return
	 * 		Get the user id in the database or null
	 */
	public String UserIdGet(boolean bClean)
	{
		String sUserId=null;
    	try
    	{
    		synchronized(m_UserIdSynch)
    		{
    			sUserId=m_sUserId;
				// After a clean read, the id stays null until the thread's next UserIdChange.
				if (bClean) m_sUserId=null;
    		}
    	}
    	catch(Exception e)
    	{
			if (m_Logger!=null) m_Logger.LogThrown(null, e);
    	}  
    	
    	return sUserId;
	}
	
	/**
	 * Set the HMI user, used when no iButton probe is found and system user is disabled
	 * 
	 * @param sUser
	 * 		user code
	 * @param sUserType
	 * 		user code type
	 * @param bLogin
	 * 		true - login, false - logout
	 */
	public void UserSet(String sUser, String sUserType, boolean bLogin)
	{
		// There is no catch here, so a call before init or after shutdown throws to the caller.
		synchronized(m_IButtonSynch)
		{
			// A logout stores "", which run reads as a logout of the current HMI user; the type is
			// stored in both cases.
			m_sHMIUser=(bLogin)?sUser:"";
			m_sHMIUserType=sUserType;
		}
	}
	
	/**
	 * Get last logout
	 * 
	 * @return
	 * 		Last logout time (ms)
	 */
	public long getLogOutTime()
	{
		// -1 before any answered logout, and again after each answered login.
		return m_lLastLogout;
	}
	
	/**
	 * Get authentication status
	 * 
	 * @return
	 * 		true if system is released, false if system is locked
	 */
	public boolean getAuthenticationStatus()
	{
		// Set on a grant, cleared on a denial, and cleared on logout either at once or after
		// OFF_DELAY.
		return m_bAuthenticationStatus;
	}
}

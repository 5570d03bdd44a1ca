package com.torbevex.neural.ipc;

import com.torbevex.neural.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds a shared table of string variables for local clients; one IPCSession thread serves each
 * accepted connection.
 */
public class IPCServer extends Thread
{
	class IPCSession extends Thread
	{
		private volatile boolean m_bAlive;
		private volatile boolean m_bRunning;
		private Socket m_Socket;
		private PrintWriter m_SocketOut;
		private BufferedReader m_SocketIn;
		private Logger m_logger;
		/**
		 * Names this session created; they are removed from the shared table when the session
		 * ends.
		 */
		private Vector m_vLocalVarName;
		
		IPCSession(int iSession, Socket oSocket, Logger Parent)
		{
			m_Socket = oSocket;
			m_logger = new Logger("IPCSession", Parent);
			m_vLocalVarName = new Vector();
			m_bAlive = true;
			m_bRunning = false;
			setName("IPCSession_"+iSession);
			setPriority(Thread.NORM_PRIORITY);
			setDaemon(true);
		}
		
		public void run()
		{
			//declaration and initialization
			String msg = null;
			int i=0, index=0, length=0, error = 0;
			String name = null, value = null;
			
			//start session loop
			m_bRunning = true;
			try {
				if (m_logger != null)
					m_logger.LogInfo("Starting new IPC client session");
				
				//prepare socket to allow keep-alive
				m_Socket.setKeepAlive(true);
				
				//prepare input and output stream
				m_SocketOut = new PrintWriter(m_Socket.getOutputStream(), true);
				m_SocketIn = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
				
				//start session listening
				if (m_logger != null)
					m_logger.LogInfo("Waiting for messages");
				while (m_bAlive) {
					//wait for any message
					msg = null;
					try {
						//monitor communication
						msg = m_SocketIn.readLine();
						if (msg != null) {
							error = 0;
							
							//check for close session
							if (msg.startsWith("CLOSE")) {
								m_bAlive = false;
							}
							//check for variable set (alloc memory for variable if it doesn't exists)
							else if (msg.startsWith("PUT")) {
								// substring(4, ...) skips "PUT "; the value starts after the first
								// '=', so it may contain '='. Example: "PUT a=b=c" stores name "a"
								// with value "b=c".
								index = msg.indexOf('=');
								length = msg.length();
								name = msg.substring(4, index);
								value = msg.substring(index+1, length);
								
								// setVariable is true only for a new name, so overwriting a
								// variable another session created does not make this session
								// remove it later.
								if (setVariable(name, value))
									m_vLocalVarName.add(name);
							}
							//check for value get
							else if (msg.startsWith("GET")) {
								length = msg.length();
								// The name is everything after "GET "; the reply is always exactly
								// one line, "" for an unknown name.
								name = msg.substring(4, length);
								value = getVariable(name);
								m_SocketOut.println(value);
							}
						}
						else 
							error++;
						
						//check for exceptions of socket error
						if (error >= 3)
							m_bAlive = false;
					}
		
					//catch IOExceptions
					catch (IOException eIO) {
						// An IOException counts as an error too: a reset connection throws on every
						// read, so the third one ends the session.
						if (++error >= 3)
							m_bAlive = false;
						msg = null;
					}
					//catch all other exceptions
					catch (Throwable t) {
						m_logger.LogThrown(null, t);
						msg = null;
					}
					//destructor for garbage collector
					finally {
						msg = null;
					}
				}
			}
			
			//catch all exceptions
			catch (Throwable e) {
				if (m_logger != null)
					m_logger.LogThrown(null, e);
			}
			finally {
				if (m_logger != null)
					m_logger.LogInfo("Stopping IPC client session");
				
				//destructor and release resources
				if (m_vLocalVarName != null) {
					for (i=0; i<m_vLocalVarName.size(); i++) {
						// Same lock that getVariable and setVariable use; it guards both parallel
						// vectors.
						synchronized (m_vVarName) {
							removeVariable(m_vVarName, m_vVarValue, (String) m_vLocalVarName.elementAt(i));
						}
					}
					m_vLocalVarName.removeAllElements();
				}
		
				//close all socket connections and communication
				try {
					m_SocketOut.close();
					m_SocketOut = null;
				} catch (Throwable e) {}
				try {
					m_SocketIn.close();
					m_SocketIn = null;
				} catch (Throwable e) {}
				try {
					m_Socket.close();
					m_Socket = null;
				} catch (Throwable e) {}
				// The run flag drops before the list is locked: the server's shutdown holds that
				// lock while it waits for the flag.
				m_bRunning = false;
				try {
					synchronized (m_vSessionList) {
						m_vSessionList.removeElement(this);
					}
				} catch (Throwable e) {}
				
				//destructor
				m_vLocalVarName = null;
				m_logger = null;
			}
		}
		
		/**
		 * Closes the socket, so a read that waits for the client ends at once, then waits in
		 * 500 ms steps (lTimeout/4) for at most 2000 ms and returns even if run() is still going;
		 * a clock moving backwards ends the wait at once.
		 */
		public void shutdown()
		{
			//declare and initialize
			long lDisableTime = 0, lCurrentTime = 0, lTimeout = 2000;
			
			try {
				//stop the while cycle
				m_bAlive = false;
				m_Socket.close();
				lDisableTime = System.currentTimeMillis();
				
				//wait until the untread stop or the timeout expires
				while (m_bRunning) {
					lCurrentTime = System.currentTimeMillis();
					if (lDisableTime > lCurrentTime || (lCurrentTime - lDisableTime) >= lTimeout)
						return;
					else
						sleep((lTimeout/4));
				}
			} catch (Throwable e) {
			}
		}
	}
	
	private volatile boolean m_bAlive;
	private volatile boolean m_bRunning;
	private ServerSocket m_oServerSocket;
	/**
	 * m_vVarName and m_vVarValue are parallel: the same index holds the same variable, kept sorted
	 * by name ignoring case.
	 */
	private Vector m_vVarName;
	private Vector m_vVarValue;
	private Vector m_vSessionList = new Vector();
	private Logger m_logger;
	
	public IPCServer(Logger Parent)
	{
		m_vVarName = new Vector();
		m_vVarValue = new Vector();
		m_logger = new Logger("IPCServer", Parent);
		m_bAlive = true;
		m_bRunning = false;
		setName("IPCServer");
		setPriority(Thread.NORM_PRIORITY);
		setDaemon(true);			
	}
	
	/**
	 * Opens the listening port and starts the accept thread; returns false if the port cannot be
	 * opened.
	 */
	public boolean init(int iPort)
	{
		boolean done = false;
		
		try {
			m_logger.LogInfo("IPC server init procedure");
			
			//open socket for connection
			m_oServerSocket = new ServerSocket(iPort);
			
			//start the communication loop
			if (m_oServerSocket != null) {
				start();
				done = true;
			}
		}
		
		catch (Throwable eInit) {
			if (m_logger != null)
				m_logger.LogThrown("Error on IPC server initilization", eInit);
		}
		
		return done;	
	}
	
	public void run()
	{
		//declaration and initialization
		IPCSession session;
		int iSession = 0;
		
		//start client-server communication loop
		m_bRunning = true;
		if (m_logger != null)
			m_logger.LogInfo("Waiting for connections");
		while (m_bAlive) {
			Socket clientSocket = null;
			try {
				//check for a new incoming connection
				clientSocket = m_oServerSocket.accept();
			}
			
			//do nothing
			catch (Throwable e) {
				clientSocket = null;
			}
			
			//start a new client - server session
			if (clientSocket != null) {
				//accept connection for local address (127.0.0.1) only
				if (clientSocket.getInetAddress().getHostAddress().equals("127.0.0.1")) {
					// The session is named with the old count and logged with the new one: the
					// first is IPCSession_0, logged as 1.
					session = new IPCSession(iSession, clientSocket, m_logger);
					session.start();
					synchronized (m_vSessionList) {
						iSession++;
						m_vSessionList.addElement(session);
					}
					if (m_logger != null)
						m_logger.LogInfo("New IPC Session loaded : "+iSession);
				}
				//close connection on local error (not local address)
				else
				  try { clientSocket.close(); } catch (Throwable e) {}
				clientSocket = null;

				// accept() blocks, so the 500 ms sleep below is reached only after accept() threw.
				continue;
			}

			//wait for next check
			try { sleep(500); } catch (Throwable e) {}
		}

		m_bRunning = false;
	}

	public void shutdown()
	{
		//declare and initialize
		long lDisableTime = 0, lCurrentTime = 0, lTimeout = 2000;
		
		try {
			//stop the while cycle
			m_logger.LogInfo("Stopping IPC Server");
			m_bAlive = false;
			lDisableTime = System.currentTimeMillis();
			
			//wait until the untread stop or the timeout expires
			while (m_bRunning) {
				lCurrentTime = System.currentTimeMillis();
				if (lDisableTime > lCurrentTime || (lCurrentTime - lDisableTime) >= lTimeout)
					break;
				else
					sleep((lTimeout/4));
			}
			
			//close all the client sessions
			try {
				synchronized (m_vSessionList) {
					if (m_logger != null)
						m_logger.LogInfo("Shutting down IPC client sessions");
					Enumeration enumer = m_vSessionList.elements();
					while (enumer.hasMoreElements()) {
						IPCSession session = (IPCSession) enumer.nextElement();
						// Each call closes the session's socket and waits for it to end, at most
						// 2000 ms, while m_vSessionList stays locked.
						session.shutdown();
					}
				}
				m_oServerSocket.close();
				m_oServerSocket = null;
			}
			
			//catch all exceptions
			catch (Throwable e) {
				if (m_logger != null)
					m_logger.LogThrown(null, e);
			}
			
			//clean all things
			m_logger = null;
		}
		catch (Throwable e) {
		}
	}

	public String getVariable(String sName)
	{
		String sValue = null;
		
		synchronized (m_vVarName) {
			sValue = searchVariable(m_vVarName, m_vVarValue, sName);
			// Missing names read as "", never null.
			sValue = (sValue == null) ? "" : sValue;
		}
		
		return sValue;
	}
	
	public boolean setVariable(String sName, String sValue)
	{
		boolean bAddVariable = false;
		
		synchronized (m_vVarName) {
			//update the value or insert a new variable
			bAddVariable = insertVariable(m_vVarName, m_vVarValue, sName, sValue);
		}
		
		return bAddVariable;	
	}
	
	/**
	 * Returns true only when a new name was added; an existing name (ignoring case) gets its value
	 * replaced and the result is false, as it is for null arguments or an error.
	 */
	private boolean insertVariable(Vector oNameList, Vector oValueList, String sName, String sValue)
	{
		//declare and initialize
		boolean bInsert = false;
		
		try {
			int iCurr = -1, iStart = 0, iEnd = 0, iComp = 0;
			
			//insert variable name-value into the correct position
			if (oNameList == null || sName == null || oValueList == null || sValue == null)
				return bInsert;
			
			//roll back index
			iEnd = oNameList.size()-1;
			if (iEnd >= 0) {
				//check for first and last position
				if (sName.compareToIgnoreCase((String)oNameList.elementAt(iStart)) == 0) {
					oValueList.setElementAt(sValue, iStart);
					return bInsert;
				}
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iEnd)) == 0) {
					oValueList.setElementAt(sValue, iEnd);
					return bInsert;
				}
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iStart)) < 0) {
					iCurr = iStart;
				}
				//second search attempt for last possible position (dicothomic search)
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iEnd)) < 0) {
					//initialize
					iComp = +1;
					//search cycle with dicothome logic
					while (iStart <= iEnd) {
						iCurr = (iStart + iEnd) / 2;
						iComp = sName.compareToIgnoreCase((String)oNameList.elementAt(iCurr));
		
						if (iComp < 0) {
							iEnd = iCurr - 1;
						}
						else if (iComp > 0) {
							iStart = iCurr + 1;
						}
						else {
							oValueList.setElementAt(sValue, iCurr);
							return bInsert;
						}
					}
					
					//if variable name greater then the current compared
					//but there are successive in the list, add the name
					//to the correct position
					if (iComp > 0 && iCurr >= 0) {
						if (iCurr < oNameList.size()-1)
							iCurr++;
						else
							iCurr = -1;
					}
				}
			}
			
			//if no elements into the list add the variable into the
			//last available position
			if (iCurr < 0) {
				oNameList.add(sName);
				oValueList.add(sValue);
			}
			//otherwise insert it in the good position
			else {
				oNameList.insertElementAt(sName, iCurr);
				oValueList.insertElementAt(sValue, iCurr);
			}
			bInsert = true;
		}
		catch (Throwable eInsertVariable) {
			bInsert = false;
		}
		
		return bInsert;	
	}
	
	/**
	 * Returns null when the name is absent, an argument is null or the lookup fails; the binary
	 * search runs only when sName lies strictly between the first and last names.
	 */
	private String searchVariable(Vector oNameList, Vector oValueList, String sName)
	{
		//declare and initialize
		String sFound = null;
		
		try {
			int iCurr = -1, iStart = 0, iEnd = 0, iComp = 0;
			
			//search variable name and return its value
			if (oNameList == null || sName == null || oValueList == null)
				return sFound;
			
			//roll back index
			iEnd = oNameList.size()-1;
			if (iEnd >= 0) {
				//check for first and last position
				if (sName.compareToIgnoreCase((String)oNameList.elementAt(iStart)) == 0)
					sFound = (String)oValueList.elementAt(iStart);
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iEnd)) == 0)
					sFound = (String)oValueList.elementAt(iEnd);
				//second search attempt for last possible position (dicothomic search)
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iStart)) > 0 &&
							sName.compareToIgnoreCase((String)oNameList.elementAt(iEnd)) < 0) {
					//initialize
					iComp = +1;
					//search cycle with dicothome logic
					while (iStart <= iEnd) {
						iCurr = (iStart + iEnd) / 2;
						iComp = sName.compareToIgnoreCase((String)oNameList.elementAt(iCurr));
		
						if (iComp < 0) {
							iEnd = iCurr - 1;
						}
						else if (iComp > 0) {
							iStart = iCurr + 1;
						}
						else {
							sFound = (String)oValueList.elementAt(iCurr);
							return sFound;
						}
					}
				}
			}
		}		
		catch (Throwable eSearchVariable) {
			sFound = null;
		}
		
		return sFound;
	}
	
	/**
	 * Same lookup as searchVariable; removes the pair at the same index from both vectors.
	 */
	private boolean removeVariable(Vector oNameList, Vector oValueList, String sName)
	{
		//declare and initialize
		boolean bRemove = false;
		
		try {
			int iCurr = -1, iStart = 0, iEnd = 0, iComp = 0;
			
			//search variable name and remove it
			if (oNameList == null || sName == null || oValueList == null)
				return bRemove;
			
			//roll back index
			iEnd = oNameList.size()-1;
			if (iEnd >= 0) {
				//check for first and last position
				if (sName.compareToIgnoreCase((String)oNameList.elementAt(iStart)) == 0) {
					oNameList.removeElementAt(iStart);
					oValueList.removeElementAt(iStart);
					bRemove = true;
				}
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iEnd)) == 0) {
					oNameList.removeElementAt(iEnd);
					oValueList.removeElementAt(iEnd);
					bRemove = true;
				}
				//second search attempt for last possible position (dicothomic search)
				else if (sName.compareToIgnoreCase((String)oNameList.elementAt(iStart)) > 0 &&
							sName.compareToIgnoreCase((String)oNameList.elementAt(iEnd)) < 0) {
					//initialize
					iComp = +1;
					//search cycle with dicothome logic
					while (iStart <= iEnd) {
						iCurr = (iStart + iEnd) / 2;
						iComp = sName.compareToIgnoreCase((String)oNameList.elementAt(iCurr));
				
						if (iComp < 0) {
							iEnd = iCurr - 1;
						}
						else if (iComp > 0) {
							iStart = iCurr + 1;
						}
						else {
							oNameList.removeElementAt(iCurr);
							oValueList.removeElementAt(iCurr);
							bRemove = true;
							return bRemove;
						}
					}
				}
			}		
		}
		catch (Throwable eSearchVariable) {
			bRemove = false;
		}
		
		return bRemove;
	}	
}

/*
 * Keeps a line-based text connection to an IPC server and reads or writes named variables over it.
 * The constructor connects at once, and getVariable and setVariable reconnect first whenever the
 * connected flag is false. Each request is one line, GET name or PUT name=value, and only GET
 * reads a reply line. shutdown sends CLOSE while connected and then closes the streams. The
 * socket-using methods are synchronized on the instance, so a GET and its reply never interleave
 * with another request.
 */
package com.torbevex.neural.ipc;

import com.torbevex.neural.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class IPCClient
{
	private boolean 		m_bConnected;
	private int 			m_iPort;
	private String			m_sAddress;
	private Socket			m_Socket;
	private PrintWriter 	m_SocketOut;
	private BufferedReader	m_SocketIn;
	private Logger	m_Logger;
	
	public IPCClient(String sAddress, int iPort, Logger Parent)
	{
		//logic data
		m_bConnected = false;
		
		//connection parameters
		m_iPort = iPort;
		m_sAddress = sAddress;
		
		//logging
		m_Logger = null;
		if (Parent != null)
			m_Logger = new Logger("IPCClient", Parent);
			
		//connect with ipc server
		connect();
	}
	
	private synchronized boolean connect()
	{
		boolean bConnected = false;
		
		if (m_Logger != null)
			m_Logger.LogInfo("Connecting to IPC server...");
		try {
			//establish the connection
			m_Socket = new Socket(m_sAddress, m_iPort);
			// Autoflush makes each println go out at once, which getVariable needs because it then
			// blocks on readLine for the reply.
			m_SocketOut = new PrintWriter(m_Socket.getOutputStream(), true);
			m_SocketIn = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
			
			//check for the connection establishment
			if (m_Socket != null && m_SocketOut != null && m_SocketIn != null)
				bConnected = true;
			
		} catch (Throwable e) {
			if (m_Logger != null)
				m_Logger.LogThrown(null, e);
		}
		
		m_bConnected = bConnected;
		return bConnected;
	}
	
	public synchronized void shutdown()
	{
		if (m_Logger != null && m_bConnected)
			m_Logger.LogInfo("Disconnecting from IPC server...");
		
		if (m_bConnected) {
			m_bConnected = false;
			
			//send close message to ipc server
			try {
				m_SocketOut.println("CLOSE");
			} catch (Throwable e) {
				if (m_Logger != null)
					m_Logger.LogThrown(null, e);
			}
		}
		
		//close all socket connections and communication
		try {
			// If no connection was ever made these fields are null, and the empty catches absorb
			// the resulting exceptions, so shutdown can run in any state.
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
	}
	
	public synchronized String getVariable(String sVariable)
	{
		String sValue = null;
		
		try {
			if (!m_bConnected)
				connect();
			
			if (m_bConnected) {
				m_SocketOut.println("GET " + sVariable);
				// readLine returns null at end of stream, meaning the server closed; shutdown then
				// clears the flag so the next call reconnects.
				sValue = m_SocketIn.readLine();
				
				//check connection status
				if (sValue == null) {
					if (m_Logger != null)
						m_Logger.LogError("Connection to IPC server down");
					
					shutdown();
				}
			}
		} catch (Throwable e) {
			if (m_Logger != null)
				m_Logger.LogThrown(null, e);
			// a read that fails, as on a reset connection, ends the connection too
			shutdown();
		}
		
		return sValue;
	}
	
	public synchronized boolean setVariable(String sVariable, String sValue)
	{
		boolean bDone = false;
		
		try {
			if (!m_bConnected)
				connect();
			
			if (m_bConnected) {
				// PrintWriter reports no IOException, so true only means the line was handed to
				// the writer, not that the server received it.
				m_SocketOut.println("PUT "+sVariable+"="+sValue);
				bDone = true;
			}
		} catch (Throwable e) {
			if (m_Logger != null)
				m_Logger.LogThrown(null, e);
		}
		
		return bDone;
	}
}

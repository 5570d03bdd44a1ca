package com.torbevex.neural.example;

import com.torbevex.neural.Application;
import com.torbevex.neural.eventlog.EventLogManager;
import com.torbevex.neural.eventlog.RequestLogManager;
import com.torbevex.neural.ibuttonssupervisor.UserAuthenticationManager;
import com.torbevex.neural.utils.BlockingQueue;
import com.torbevex.neural.utils.ThreadUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Does a host program's part: starts an Application, the access-control requests, the board's
 * events and the user authentication on a branch, prints each change of user and of
 * authentication status, and shuts everything down at the end of its input.
 * 
 * Arguments: board id, 1-Wire port ("-" for none), queues folder, configuration folder, branch
 */
public class Host
{
	private static volatile boolean m_bRunning = true;

	public static void main(String[] args) throws Exception
	{
		final Application oApplication = new Application("Host", "neural.log", "neural.properties");
		oApplication.init(args[0], args[1].equals("-") ? null : args[1], args[2], args[3]);

		oApplication.m_oAccessControlRequestLogManager = new RequestLogManager("ACCESS_CONTROL", RequestLogManager.TYPE_REQUEST, oApplication, oApplication.m_oLogger);
		oApplication.m_oAccessControlRequestLogManager.init();
		EventLogManager oEventLogManager = new EventLogManager(args[0], EventLogManager.TYPE_EVENT, oApplication, oApplication.m_oLogger);
		oEventLogManager.init();
		final BlockingQueue oUsers = new BlockingQueue();
		final UserAuthenticationManager oAuthentication = new UserAuthenticationManager(oApplication, oApplication.m_oLogger,
				oEventLogManager, oApplication.m_oAccessControlRequestLogManager, args[0], args[4], oUsers);
		oAuthentication.init();

		Thread oPrinter = new Thread("HostPrinter")
		{
			public void run()
			{
				boolean bAuthenticated = false;
				while (m_bRunning)
				{
					try
					{
						String sUser = (String) oUsers.deQueue(250);
						if (sUser != null) System.out.println(">>> user: " + (sUser.length() > 0 ? sUser + ", id " + oAuthentication.UserIdGet() : "none"));
						if (bAuthenticated != oAuthentication.getAuthenticationStatus())
						{
							bAuthenticated = !bAuthenticated;
							System.out.println(">>> authenticated: " + bAuthenticated);
						}
					}
					catch (InterruptedException e) {}
				}
			}
		};
		ThreadUtilities.startDaemon(oPrinter);

		// -- Runs until the end of the input
		BufferedReader oInput = new BufferedReader(new InputStreamReader(System.in));
		while (oInput.readLine() != null) {}

		m_bRunning = false;
		oPrinter.join();
		oAuthentication.shutdown();
		oEventLogManager.shutdown();
		oApplication.shutdown();
	}
}

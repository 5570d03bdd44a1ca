package com.torbevex.neural;

/**
 * Worker thread of an agent. run() brackets its loop with startProcess() and stopProcess() and
 * loops while isEnable(); shutdown() ends the loop and waits a bounded time for run() to return.
 */
public class MyThread extends Thread
{
	private static final long	m_lSHUTDOWN_TIMEOUT		= 10000;	// msec.
	private static final int	m_iDEFAULT_SLEEP_TIME	= 1000;		// msec.

	protected Agent				m_Agent;
	private volatile boolean	m_bEnable;
	private volatile boolean	m_bRunning;
	private final Object		m_oSleepSynch			= new Object();

	public MyThread(String sName, Agent oParent)
	{
		super(sName);
		m_Agent		= oParent;
		m_bEnable	= true;
		m_bRunning	= false;
	}

	protected void startProcess()
	{
		m_bRunning = true;
	}

	protected void stopProcess()
	{
		synchronized (m_oSleepSynch)
		{
			m_bRunning = false;
			m_oSleepSynch.notifyAll();
		}
	}

	public boolean isEnable()
	{
		return m_bEnable;
	}

	/**
	 * Sleeps lTime msec., or less once the thread is shut down.
	 */
	protected void sleepTime(long lTime)
	{
		try
		{
			synchronized (m_oSleepSynch)
			{
				if (m_bEnable && lTime > 0) m_oSleepSynch.wait(lTime);
			}
		}
		catch (InterruptedException e) {}
	}

	/**
	 * @return the poll period of the loop, msec.
	 */
	protected int GetSleepTimeValue()
	{
		return m_iDEFAULT_SLEEP_TIME;
	}

	/**
	 * Ends the loop, then waits at most m_lSHUTDOWN_TIMEOUT for run() to reach stopProcess().
	 */
	public void shutdown()
	{
		long lEnd = System.currentTimeMillis() + m_lSHUTDOWN_TIMEOUT;
		try
		{
			synchronized (m_oSleepSynch)
			{
				m_bEnable = false;
				m_oSleepSynch.notifyAll();
				while (m_bRunning && Thread.currentThread() != this && System.currentTimeMillis() < lEnd)
					m_oSleepSynch.wait(Math.max(1, lEnd - System.currentTimeMillis()));
			}
		}
		catch (InterruptedException e) {}
	}
}

package com.torbevex.neural.utils;

/**
 * Thread helpers.
 */
public class ThreadUtilities {

	/**
	 * Starts the thread as a daemon, so it never keeps the JVM alive.
	 */
	public static void startDaemon(Thread oThread) {
		oThread.setDaemon(true);
		oThread.start();
	}
}

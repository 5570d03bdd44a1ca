package fr.weltanor.adele.service.onewireupnpdevice;

/**
 * Config and ConfigMBean follow the JMX standard MBean naming pattern, so these methods become the
 * attributes and operations a JMX agent sees. Any method added here needs a matching delegating
 * method in Config.
 */
public interface ConfigMBean {
    /**
     * Set the adapter.
     * @param adapter
     * @see getAdapter
     */
    void setAdapter (String adapter);

    /**
     * Get the adapter.
     * @return the adapter as a String
     * @see setAdapter
     */
    String getAdapter ();


	/**
	 * Set the port interface.
	 *
	 * @param port
	 * @see getPort
	 */
	void setPort(String port);

	/**
	 * Get the port used
	 *
	 * @return the port as a String
	 * @see setPort
	 */
	String getPort();

	/**
	 * Set the poll interval.
	 * @param seconds
	 * @see getPollInterval
	 */
	void setPollInterval(int seconds);

	/**
	 * Get the poll interval
	 * @return the poll interval
	 * @see setPollInterval
	 */
	int getPollInterval();

	/**
	 * Set the trace flag to ON or OFF
	 *
	 * @param flag
	 * @see isTrace
	 */
	void setTrace(boolean flag);

	/**
	 * Get the trace flag
	 *
	 * @return a boolean: true if trace, false if not
	 * @see setTrace
	 */
	boolean isTrace();

	// -------------------command part----------------------------------

    /**
     * Reset
     */
    void reset();


}

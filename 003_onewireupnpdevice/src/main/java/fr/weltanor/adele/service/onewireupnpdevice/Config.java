/*
 * Passes each configuration read, write and the reset command straight to another ConfigMBean
 * given at construction, so all values live in that wrapped object and this class holds none
 * itself.
 */
package fr.weltanor.adele.service.onewireupnpdevice;

/**
 * Decorator that implements our ConfigMBean by delegating every call to the
 * wrapped ConfigMBean.
 */
public class Config implements ConfigMBean {

    private ConfigMBean configMBean;
        
    /**
     * Null is not checked here, so a null argument only fails with NullPointerException at the
     * first delegated call.
     */
    public Config (ConfigMBean configMBean)
    {
    	this.configMBean=configMBean;
    }

	public void setAdapter(String adapter) {
		configMBean.setAdapter(adapter);		
	}

	public String getAdapter() {
		return configMBean.getAdapter();
	}
	
	public void setPort(String port) {
		configMBean.setPort(port);		
	}

	public String getPort() {
		return configMBean.getPort();		
	}

	public void setPollInterval(int seconds) {	
		configMBean.setPollInterval(seconds);		
	}

	public int getPollInterval() {	
		return configMBean.getPollInterval();		
	}

	public void setTrace(boolean trace) {
		configMBean.setTrace(trace);		
	}

	public boolean isTrace() {
		return configMBean.isTrace();
	}

	/**
	 * Whatever the reset does is decided entirely by the wrapped object.
	 */
	public void reset() {
		configMBean.reset();		
	}




}

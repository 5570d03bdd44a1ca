/*
 * Shows a caller wiring its own settings into Config and exposing it on the platform MBeanServer.
 * main registers a Config that wraps a Settings under one ObjectName. It then sets four
 * attributes, prints them, invokes reset and prints again, all through the server, and unregisters
 * the name at the end.
 */
package fr.weltanor.adele.service.onewireupnpdevice.example;

import fr.weltanor.adele.service.onewireupnpdevice.Config;
import fr.weltanor.adele.service.onewireupnpdevice.ConfigMBean;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Does the caller's part for Config: hands in a ConfigMBean, registers the Config with the
 * platform MBeanServer, then sets, reads and resets it through the server.
 */
public class ConfigExample {

	/**
	 * The caller's own settings that Config wraps; reset puts the defaults back.
	 */
	public static class Settings implements ConfigMBean {
		/**
		 * The initial values match those in reset, so a fresh Settings and a reset one read alike.
		 */
		private String adapter = "DS9490";
		private String port = "USB1";
		private int pollInterval = 10;
		private boolean trace = false;

		public void setAdapter(String adapter) {
			this.adapter = adapter;
		}

		public String getAdapter() {
			return adapter;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getPort() {
			return port;
		}

		public void setPollInterval(int seconds) {
			this.pollInterval = seconds;
		}

		public int getPollInterval() {
			return pollInterval;
		}

		public void setTrace(boolean trace) {
			this.trace = trace;
		}

		public boolean isTrace() {
			return trace;
		}

		public void reset() {
			adapter = "DS9490";
			port = "USB1";
			pollInterval = 10;
			trace = false;
		}
	}

	public static void main(String[] args) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("fr.weltanor.adele:type=Config");
		// registerMBean throws InstanceAlreadyExistsException if this name is already taken on the
		// platform server.
		server.registerMBean(new Config(new Settings()), name);

		server.setAttribute(name, new Attribute("Adapter", "DS2490"));
		server.setAttribute(name, new Attribute("Port", "USB2"));
		// The int 30 is autoboxed to an Integer, matching the int property.
		server.setAttribute(name, new Attribute("PollInterval", 30));
		server.setAttribute(name, new Attribute("Trace", true));
		print(server, name, "after set");

		// Null params and signature make this the call of an operation with no arguments.
		server.invoke(name, "reset", null, null);
		print(server, name, "after reset");

		// Unregistering frees the name, so a later registration in the same JVM does not clash.
		server.unregisterMBean(name);
	}

	/**
	 * Reads every value back through the server, not from Settings, so the output shows what the
	 * MBean reports.
	 */
	private static void print(MBeanServer server, ObjectName name, String when) throws Exception {
		System.out.println(when + ": Adapter=" + server.getAttribute(name, "Adapter")
				+ " Port=" + server.getAttribute(name, "Port")
				+ " PollInterval=" + server.getAttribute(name, "PollInterval")
				+ " Trace=" + server.getAttribute(name, "Trace"));
	}
}

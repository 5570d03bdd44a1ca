/*
 * Checks that a Config registered as an MBean is a live view of the ConfigExample.Settings it
 * wraps. Attribute writes through JMX land on the settings object, direct changes to the settings
 * show in JMX reads, and the reset operation brings values back.
 */
package fr.weltanor.adele.service.onewireupnpdevice;

import static org.junit.Assert.assertEquals;

import fr.weltanor.adele.service.onewireupnpdevice.example.ConfigExample;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void attributesAndResetReachTheWrappedConfig() throws Exception {
        // A fresh server, not the platform one, so the registered name cannot clash with other
        // tests.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=Config");
        ConfigExample.Settings settings = new ConfigExample.Settings();
        server.registerMBean(new Config(settings), name);

        server.setAttribute(name, new Attribute("Adapter", "DS2490"));
        server.setAttribute(name, new Attribute("Port", "USB2"));
        server.setAttribute(name, new Attribute("PollInterval", 30));
        server.setAttribute(name, new Attribute("Trace", true));
        assertEquals("DS2490", settings.getAdapter());
        assertEquals("USB2", settings.getPort());
        assertEquals(30, settings.getPollInterval());
        assertEquals(true, settings.isTrace());

        // Changed directly on the settings, so the next read shows that Config reads the value
        // through rather than keeping its own copy.
        settings.setPort("USB3");
        assertEquals("USB3", server.getAttribute(name, "Port"));
        assertEquals(30, server.getAttribute(name, "PollInterval"));

        // Null params and signature select the no-argument reset operation. The expected values
        // differ from the ones set above, so they can only come from reset.
        server.invoke(name, "reset", null, null);
        assertEquals("DS9490", server.getAttribute(name, "Adapter"));
        assertEquals(false, server.getAttribute(name, "Trace"));
    }
}

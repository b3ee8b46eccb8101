/*
 * Reads the server's management bean from the platform MBean server once the web app has started.
 * It also checks that the context listener removes the bean on shutdown, so a later start can
 * register it again under the same name.
 */
package com.brilabex.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class InstrumentationTest {
	@Test
	void serverBeanAnswersOnThePlatformMBeanServer() throws Exception {
		WebAppServer.start();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.brilabex.instrumentation.BrilaBexServerInstrumentation:type=BrilaBexServer");
		// Compared against fixed strings, and read through the platform server by attribute name.
		assertEquals("5.0.0.396", server.getAttribute(name, "SoftwareVersion"));
		assertEquals("701", server.getAttribute(name, "SchemaVersion"));
		assertTrue((Long) server.getAttribute(name, "SystemRunTimeSinceLastRestart") >= 0);
		assertTrue((Long) server.getAttribute(name, "MemoryInUse") > 0);
		// The literal 0 is boxed to Integer, so this also requires the attribute to come back as
		// an Integer rather than a Long.
		assertEquals(0, server.getAttribute(name, "EventQueueSize"));
	}

	@Test
	void aStoppedContextFreesTheBeanNameForTheNextStart() throws Exception {
		WebAppServer.start();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.brilabex.instrumentation.BrilaBexServerInstrumentation:type=BrilaBexServer");
		server.unregisterMBean(name); // the web app's bean: this test starts and stops contexts of its own
		BrilaBexServerMBeanContextListener stopped = new BrilaBexServerMBeanContextListener();
		// Passing null works only as long as the listener does not read the event.
		stopped.contextInitialized(null);
		stopped.contextDestroyed(null);
		assertFalse(server.isRegistered(name));
		new BrilaBexServerMBeanContextListener().contextInitialized(null);
		assertTrue(server.isRegistered(name));
	}
}

/*
 * Exercises the message store through REST and an edge client. Remote things get bindings with
 * push type NEVER, writes are made while no device is connected, and the tests check what the
 * store keeps and what a VirtualThing that connects later receives. A FOLD binding queues a write
 * and replaces an earlier queued one for the same property, while a NONE binding refuses it. One
 * server, started once, serves every test, and each test uses its own thing name so their queues
 * stay apart.
 */
package com.brilabex.system.subsystems.messagestore;

import static com.brilabex.communications.client.EdgeDevices.await;
import static com.brilabex.communications.client.EdgeDevices.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.EdgeDevices;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.testing.WebAppServer;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageStoreSubsystemTest {
	private static final String THING = "MessageStoreSubsystemTestDevice";

	@BeforeAll
	static void server() throws Exception {
		// Started once for the class; every test below goes through its REST services.
		WebAppServer.start();
	}

	@Test
	void writesToAFoldedBindingWaitForTheDeviceAndOnlyTheLastIsDelivered() throws Exception {
		// Setpoint folds and Mode does not, and no device is connected yet when the writes below
		// are made.
		call("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"RemoteThing\",\"thingShape\":{\"propertyDefinitions\":{"
				+ "\"Setpoint\":{\"name\":\"Setpoint\",\"baseType\":\"NUMBER\"},\"Mode\":{\"name\":\"Mode\",\"baseType\":\"NUMBER\"}}},"
				+ "\"remotePropertyBindings\":{\"Setpoint\":{\"name\":\"Setpoint\",\"pushType\":\"NEVER\",\"foldType\":\"FOLD\"},"
				+ "\"Mode\":{\"name\":\"Mode\",\"pushType\":\"NEVER\",\"foldType\":\"NONE\"}}}");
		for (String write : new String[] { "{\"Setpoint\":50}", "{\"Setpoint\":77}", "{\"Mode\":3}" }) {
			// The property name is cut from the body: in {"Setpoint":50} it starts at index 2,
			// after the brace and the quote, and ends at the next quote, giving Setpoint.
			var response = WebAppServer.admin("PUT", "/Things/" + THING + "/Properties/" + write.substring(2, write.indexOf('"', 2)), write);
			// A queued write and a refused write both answer 500, so only the body tells them
			// apart.
			assertEquals(500, response.statusCode());
			// Only the two Setpoint writes are queued, since the Mode binding does not fold.
			assertEquals(write.contains("Setpoint"), response.body().contains("will be queued"), response.body());
		}

		// A CopyOnWriteArrayList lets the client's callback add entries while the test thread
		// polls and compares the list.
		List<String> writes = new CopyOnWriteArrayList<>();
		// The device takes the thing's name so the queued writes reach it; each write is recorded
		// as name=value.
		VirtualThing device = new VirtualThing(THING, "") {
			@Override
			public void processPropertyWrite(PropertyDefinition property, IPrimitiveType value) {
				writes.add(property.getName() + "=" + value.getValue());
			}
		};
		device.defineProperty("Setpoint", "", BaseTypes.NUMBER, null);
		device.defineProperty("Mode", "", BaseTypes.NUMBER, null);
		var client = EdgeDevices.connect(EdgeDevices.appKey("MessageStoreSubsystemTestKey"), device);
		await(() -> !writes.isEmpty());
		// Exactly one write arrives, 77: the FOLD binding replaced 50 with 77, and the Mode write
		// was never stored. NUMBER values arrive as doubles, hence 77.0.
		assertEquals(List.of("Setpoint=77.0"), writes);
		// After delivery the thing's queue is empty.
		assertTrue(call("POST", "/Things/" + THING + "/Services/GetQueuedTasks", "{}").contains("\"rows\":[]"));
		client.shutdown();
	}

	@Test
	void aWriteRefusedWhileTheStoreIsStoppedIsKeptAndSentAfterTheStart() throws Exception {
		String thing = "MessageStoreSubsystemTestStopped", subsystem = "/Subsystems/MessageStoreSubsystem/Services/";
		call("PUT", "/Things", "{\"name\":\"" + thing + "\",\"thingTemplate\":\"RemoteThing\",\"thingShape\":{\"propertyDefinitions\":{"
				+ "\"Setpoint\":{\"name\":\"Setpoint\",\"baseType\":\"NUMBER\"}}},"
				+ "\"remotePropertyBindings\":{\"Setpoint\":{\"name\":\"Setpoint\",\"pushType\":\"NEVER\",\"foldType\":\"FOLD\"}}}");
		assertTrue(WebAppServer.admin("PUT", "/Things/" + thing + "/Properties/Setpoint", "{\"Setpoint\":9}").body().contains("will be queued"));
		// The finally block starts the store again, so a failed assertion cannot leave it stopped
		// for the connect step or for other tests.
		call("POST", subsystem + "Stop", "{}");
		try {
			// the stopped dispatcher refuses the send, and the write stays in the store
			call("POST", "/Things/" + thing + "/Services/SendQueuedTasks", "{}");
			// The refused send leaves exactly one stored message for the thing.
			assertTrue(call("POST", subsystem + "GetMessageCount", "{\"thingName\":\"" + thing + "\"}").contains("\"result\":1.0"));
		} finally {
			call("POST", subsystem + "Start", "{}");
		}

		List<String> writes = new CopyOnWriteArrayList<>();
		VirtualThing device = new VirtualThing(thing, "") {
			@Override
			public void processPropertyWrite(PropertyDefinition property, IPrimitiveType value) {
				writes.add(property.getName() + "=" + value.getValue());
			}
		};
		device.defineProperty("Setpoint", "", BaseTypes.NUMBER, null);
		var client = EdgeDevices.connect(EdgeDevices.appKey("MessageStoreSubsystemTestStoppedKey"), device);
		await(() -> !writes.isEmpty());
		// Once the store runs again, the connecting device gets the kept write.
		assertEquals(List.of("Setpoint=9.0"), writes);
		client.shutdown();
	}

	@Test
	void aReplacedWriteCountsOnce() throws Exception {
		String thing = "MessageStoreSubsystemTestFolded";
		call("PUT", "/Things", "{\"name\":\"" + thing + "\",\"thingTemplate\":\"RemoteThing\",\"thingShape\":{\"propertyDefinitions\":{"
				+ "\"Setpoint\":{\"name\":\"Setpoint\",\"baseType\":\"NUMBER\"}}},"
				+ "\"remotePropertyBindings\":{\"Setpoint\":{\"name\":\"Setpoint\",\"pushType\":\"NEVER\",\"foldType\":\"FOLD\"}}}");
		for (String write : new String[] { "{\"Setpoint\":1}", "{\"Setpoint\":2}" })
			assertTrue(WebAppServer.admin("PUT", "/Things/" + thing + "/Properties/Setpoint", write).body().contains("will be queued"));
		// Two writes but one stored message: the second replaced the first.
		assertTrue(call("POST", "/Subsystems/MessageStoreSubsystem/Services/GetMessageCount", "{\"thingName\":\"" + thing + "\"}").contains("\"result\":1.0"));
	}
}

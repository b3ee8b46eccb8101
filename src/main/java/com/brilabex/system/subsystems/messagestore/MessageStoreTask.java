/*
 * Delivers one drained batch of property writes and service calls to a connected thing after a
 * delay. run looks the thing up, sleeps, then sends the property writes before the service calls.
 * Each send has its own try block, so a failure in one still lets the other run. Errors are only
 * logged, and the batch is not returned to any store.
 */
package com.brilabex.system.subsystems.messagestore;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.things.connected.RemoteThing;

import java.util.HashMap;
import java.util.Queue;

import org.slf4j.Logger;

public class MessageStoreTask implements Runnable {
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MessageStoreTask.class);
	private HashMap<String, PropertyMessage> _properties;
	private Queue<ServiceMessage> _services;
	private String _thingName;
	private int _delay = 0;

	public MessageStoreTask(String thingName, HashMap<String, PropertyMessage> properties, Queue<ServiceMessage> services, int delay) {
		_delay = delay;
		_thingName = thingName;
		_properties = properties;
		_services = services;
	}

	@Override
	public void run() {
		
		// The thing is looked up before the delay, so the reference obtained here is the one used
		// after waking.
		RemoteThing ct = (RemoteThing) ThingManager.getInstance().getEntityDirect(_thingName);
		try {
			// An interrupt cuts the delay short and delivery goes ahead at once.
			Thread.sleep(_delay);
		} catch (InterruptedException e) {
		}
		if (ct != null) {
			try {
				ct.sendQueuedPropertyWrites(_properties);
			} catch (Exception x) {
				_logger.error("Unable to send queued property writes: " + x.getMessage());
			}
			try {
				ct.sendQueuedServiceCalls(_services);
			} catch (Exception x) {
				_logger.error("Unable to send queued service invocations writes: " + x.getMessage());
			}
		} else {
			// With no thing found, the whole batch is dropped after this log line.
			_logger.error("Unable to load connected thing [" + _thingName + "]");
		}
		
	}

}

package com.brilabex.things.connected;

import org.joda.time.DateTime;

/**
 * A thing standing for a device that connects to the platform.
 */
public interface IConnectedDevice {

	/**
	 * Last connection time as a Joda DateTime, separate from the current connected state.
	 */
	public DateTime getLastConnectionTime();

	public boolean isConnected();

}

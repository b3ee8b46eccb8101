package com.brilabex.communications.common.protocol;

/**
 * A packet that tracks a chunk of a much larger message
 */
public class Packet {
	protected byte[] _data = null;
	
	public byte[] getData() {
		return _data;
	}
	/**
	 * Keeps the given array itself, so later writes to it show here.
	 */
	public void setData(byte[] message) {
		_data = message;
	}
	
}

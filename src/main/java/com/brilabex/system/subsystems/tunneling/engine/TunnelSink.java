package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;

import java.io.IOException;

/**
 * One end of a tunnel: TunnelSession writes the data coming from the other end here and closes it
 * when the tunnel ends.
 */
public interface TunnelSink {
	public void write(String data) throws IOException;

	public void write(byte[] data) throws IOException;

	/**
	 * Unlike write, close declares no IOException, so it cannot report a failed close.
	 */
	public void close(StatusCode code, String reason);
}

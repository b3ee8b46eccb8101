/*
 * Opens connections identified by id to a server URI; the idle ping rate is an Integer and may be
 * null.
 */
package com.brilabex.communications.client.connection;

import java.net.URI;

/**
 * Opens client connections to a server.
 */
public interface IClientConnectionFactory {
	public IClientConnection createConnection(String id, URI serverUri, Integer idlePingRate, boolean ignoreSSLErrors) throws Exception;
	public void close() throws InterruptedException;
}

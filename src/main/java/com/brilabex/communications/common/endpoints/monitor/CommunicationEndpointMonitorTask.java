/*
 * Runs as a background loop that, on each pass, calls refillConnections on every endpoint in the
 * list it was given, logs whether an endpoint that started disconnected came back, and then sleeps
 * for the delay in seconds. Only an InterruptedException ends the loop, and other failures are
 * logged before the next pass begins.
 */
package com.brilabex.communications.common.endpoints.monitor;

import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointConnectException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationEndpointMonitorTask implements Runnable {
	protected static Logger _logger = LoggerFactory.getLogger(CommunicationEndpointMonitorTask.class);
	
	/**
	 * Seconds between passes, read again on every pass, so setDelay takes effect at the next
	 * sleep; the default 10 gives 10 * 1000 = 10000 ms.
	 */
	private int _delay = 10;
	/**
	 * Kept as given and iterated afresh on each pass.
	 */
	private List<ClientCommunicationEndpoint> _endpoints = null;

	public CommunicationEndpointMonitorTask(List<ClientCommunicationEndpoint> endpoints) {
		if(_logger.isDebugEnabled()) _logger.debug("Initializing CommunicationEndpoint Connection Monitor...");
		_endpoints = endpoints;
	}
	
	public CommunicationEndpointMonitorTask(List<ClientCommunicationEndpoint> endpoints, int delay) {
		if(_logger.isDebugEnabled()) _logger.debug("Initializing CommunicationEndpoint Connection Monitor...");
		_endpoints = endpoints;
		_delay = delay;
	}

	public List<ClientCommunicationEndpoint> getEndpoints() {
		return _endpoints;
	}

	public int getDelay() {
		return _delay;
	}

	public void setDelay(int delay) {
		_delay = delay;
	}

	@Override
	public void run() {
		boolean monitor = true;
		
		while(monitor) {
			try {
				// Monitor the endpoints
				if(_logger.isDebugEnabled()) _logger.debug("CommunicationEndpoint Monitor - checking for disconnected endpoints");
				for(ClientCommunicationEndpoint ep : getEndpoints()) {
					// Captured before the refill so the info logs fire only for endpoints that
					// began the pass disconnected; connected ones are refilled silently.
					boolean epOriginalConnectionState = ep.isConnected();
					try {
						if(_logger.isInfoEnabled() && !epOriginalConnectionState) _logger.info("Endpoint not connected [name: {}, id: {}]. Attempting [re]connect...", ep.getName(), ep.getId());
						ep.refillConnections();
						if(_logger.isInfoEnabled() && !epOriginalConnectionState) {
							if(ep.isConnected())
								_logger.info("Endpoint reconnected [name: {}, id: {}]", ep.getName(), ep.getId());
							else
								_logger.info("Endpoint reconnection was unsuccessful [name: {}, id: {}]", ep.getName(), ep.getId());
						}
					} catch (EndpointConnectException x) {
						// The array form lets the logger fill all four placeholders, including the
						// delay as the retry interval.
						Object logParams[] = {ep.getName(), ep.getId(), getDelay(), x.getMessage()};
						_logger.warn("Endpoint [name: {}, id: {}] reconnect failed [retry in: {} secs]: {}", logParams);
					} catch (RuntimeException x) {
						// Caught per endpoint so one failing endpoint does not skip the rest of
						// the list in this pass.
						_logger.error("Error occurred while refilling endpoint [name: " + ep.getName() + ", id: " + ep.getId() + "]", x);
					}
				}
			
				// Pause for the configured delay
				Thread.sleep(getDelay() * 1000);
			} catch (InterruptedException x) {
				// Clearing the flag ends the loop after this message, and then the exit message is
				// logged.
				monitor = false;
				if(_logger.isInfoEnabled()) _logger.info("CommunicationEndpoint Monitor was interrupted, system is probably shutting down");
			} catch (Exception x) {
				// Any other failure skips this pass's sleep, and the loop starts again at once.
				_logger.error("Error occurred while monitoring CommunicationEndpoint(s)", x);
			}
		}
		
		if(_logger.isInfoEnabled()) _logger.info("CommunicationEndpoint Monitor - exiting");
	}
}

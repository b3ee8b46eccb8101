/*
 * Holds one cached session: its session id, the server endpoint id it is bound to, the user id,
 * and a timestamp taken when the entry is constructed. Fields are set only in the constructor and
 * only read afterwards, and toString formats them for the cache's debug logging.
 */
package com.brilabex.communications.server.security;

import com.brilabex.communications.common.ObjectToString;

import org.joda.time.DateTime;

/**
 * A cached BrilaBex Session entry.
 */
public class BrilabexSessionCacheEntry {

	public BrilabexSessionCacheEntry(Integer sessionId, Integer endpointId, String userId) {
		_sessionId = sessionId;
		_endpointId = endpointId;
		_userId = userId;
		_lastUsed = DateTime.now();
	}

	private Integer _sessionId = null;
	public Integer getSessionId() {	return _sessionId; }

	private Integer _endpointId = null;
	public Integer getEndpointId() { return _endpointId; }

	private String _userId = null;
	public String getUserId() { return _userId; }

	private DateTime _lastUsed = null;
	public DateTime getLastUsedTime() { return _lastUsed; }

	@Override
	public String toString() {

		ObjectToString buf = new ObjectToString(this);

		buf.append("tworx session id", getSessionId());
		buf.append("server endpoint id", getEndpointId());
		buf.append("user id", getUserId());
		// The constructor always sets _lastUsed, so this toString call has a value to format.
		buf.append("last used", getLastUsedTime().toString());

		return buf.toString();
	}
}

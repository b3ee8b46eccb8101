package com.brilabex.communications.server.security;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.security.NotAuthorizedException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache of BrilaBex Sessions for the embedded communication server.
 * 
 * Each cached session maps a BrilaBex session id to a server endpoint and a user.
 * The cache is backed by a concurrent map.
 */
public class BrilabexSessionCache {
	
	/**
	 * Shared by all cache instances, like the id generator below.
	 */
	protected static Logger _logger = LoggerFactory.getLogger(BrilabexSessionCache.class);

	/**
	 * Each cache instance has its own map, but session ids come from a static counter, so ids are
	 * distinct across instances until the counter wraps.
	 */
	public BrilabexSessionCache() { _sessionCache = new SimplifiedConcurrentHashMap<Integer, BrilabexSessionCacheEntry>(); }
	
	private SimplifiedConcurrentHashMap<Integer, BrilabexSessionCacheEntry> _sessionCache = null;
	protected SimplifiedConcurrentHashMap<Integer, BrilabexSessionCacheEntry> getSessionCache() { 
		return _sessionCache; 
	}
	
	protected static AtomicInteger _idGenerator = new AtomicInteger();
	
	/**
	 * Synchronized so that the wrap check and the increment happen together. Ids start at 1. When
	 * the counter reaches Integer.MAX_VALUE it is reset to 1, so the next id is 2. Ids stay
	 * positive but can repeat after a wrap.
	 */
	public synchronized static int generateSessionId() {
		_idGenerator.compareAndSet(Integer.MAX_VALUE, 1);
		int generatedID = _idGenerator.incrementAndGet();
		if (_logger.isDebugEnabled()) { _logger.debug("Generating Brilabex Session ID [{}]", generatedID);}
		return generatedID;
	}
	
	public BrilabexSessionCacheEntry createNewSessionEntry(Integer endpointId, String userId) {
		BrilabexSessionCacheEntry entry = new BrilabexSessionCacheEntry(generateSessionId(), endpointId, userId);
		// The entry is in the cache before it is returned. If an id repeats, put replaces any
		// entry still stored under it.
		addSession(entry);
		if (_logger.isDebugEnabled()) { _logger.debug("Creating new Brilabex Session: {}", entry); }
		return entry;
	}
	
	public void addSession(BrilabexSessionCacheEntry entry) {
		getSessionCache().put(entry.getSessionId(), entry);
	}

	/**
	 * Returns false when no session with this id exists.
	 */
	public boolean removeSession(Integer sessionId) {
		boolean removed = false;
		if(getSessionCache().remove(sessionId)!=null) {
			if (_logger.isDebugEnabled()) { _logger.debug("Brilabex Session removed [id: {}]", sessionId); }
			removed=true;
		}
		return removed;
	}
	
	public boolean sessionIsValid(Integer sessionId, Integer endpointId) {
		boolean isValid = false;
		BrilabexSessionCacheEntry session = getSessionCache().get(sessionId);
		// A session is valid only for the endpoint it was created on. The same id presented on
		// another endpoint is rejected.
		if(session!=null && session.getEndpointId().equals(endpointId)) {
			isValid=true;
		}
		return isValid;
	}
	
	/**
	 * Lookup of a Brilabex Session for a given server endpoint.
	 * @param sessionId
	 * @param endpointId
	 * @return the session, or null if it is not valid for the endpoint
	 */
	public BrilabexSessionCacheEntry lookupSession(Integer sessionId, Integer endpointId) {
		BrilabexSessionCacheEntry session = null;
		if (sessionIsValid(sessionId, endpointId)) {
			session = getSessionCache().get(sessionId);
			if (_logger.isDebugEnabled()) { _logger.debug("Found Brilabex Session: {}", session); }
		} 
		return session;
	}
	
	/**
	 * Looks up the security context of the user owning the request's session.
	 * 
	 * @throws NotAuthorizedException if the session is not valid or the user no longer exists
	 * @param request
	 * @param endpointId
	 * @return the user's security context
	 */
	public SecurityContext lookupSecurityContext(RequestMessage request, Integer endpointId) throws NotAuthorizedException {
		SecurityContext securityContext = null;
		Integer sessionId = request.getContext().getSessionId();
		if (sessionIsValid(sessionId, endpointId)) {
			BrilabexSessionCacheEntry session = getSessionCache().get(sessionId);
			if (_logger.isDebugEnabled()) { _logger.debug("Resolving SecurityContext for Brilabex Session: {}", session); }
			String userId = session.getUserId();
			
			// The user is looked up at the time of session lookup
			User user = UserUtilities.findUserDirect(userId);
			// A user deleted after login makes the session fail with STATUS_INVALID_SESSION. The
			// entry itself stays in the cache.
			if (user!=null) {
				securityContext = user.getSecurityContext();
			} else {
				// The session is no good due to missing user
				String errorMsg = String.format("Unable to lookup security context for User [%s] because user no longer exists!", userId);
				throw new NotAuthorizedException(request, RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
			}
		} else {
			// An unknown id and an id from another endpoint get the same status and message.
			String errorMsg = String.format("Unable to lookup security context because BrilaBex Session ID [%s] is no longer valid!", sessionId);
			throw new NotAuthorizedException(request, RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION, errorMsg);
		}
		return securityContext;
	}

}

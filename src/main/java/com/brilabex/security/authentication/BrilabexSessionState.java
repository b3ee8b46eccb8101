/*
 * Three session lifecycle states: creation, renewal and timeout.
 */
package com.brilabex.security.authentication;

public enum BrilabexSessionState {
	SESSION_CREATE, SESSION_RENEW, SESSION_TIMEOUT
}

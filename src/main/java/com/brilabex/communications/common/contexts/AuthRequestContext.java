/*
 * Reads and writes an authentication request: the shared header, then a one-byte claim count
 * followed by each claim's name and value.
 */
package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.communications.common.SecurityClaims;

import java.util.Map;

/**
 * Authentication (and clear authentication) request. Body: the claim count (one byte), then each
 * claim as name and value. No claims reads back as null claims.
 */
public class AuthRequestContext extends RequestContext {
	protected SecurityClaims _securityClaims = null;

	public SecurityClaims getSecurityClaims() {
		return _securityClaims;
	}

	public void setSecurityClaims(SecurityClaims value) {
		_securityClaims = value;
	}

	@Override
	public void initializeFromBinary(byte[] message) throws Exception {
		EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(message));
		try {
			setMethod(Method.fromCode(readHeader(dis)));
			// The count is a signed byte. A count of 200, written as (byte)200, reads back as -56,
			// so more than 127 claims come back as null claims.
			byte claimCount = dis.readByte();
			SecurityClaims claims = null;
			if (claimCount > 0) {
				claims = new SecurityClaims();
				for (int claim = 0; claim < claimCount; claim++) {
					String name = dis.readUTF8();
					// The name precedes the value in the stream, so it is read first.
					claims.addClaim(name, dis.readUTF8());
				}
			}
			setSecurityClaims(claims);
		}
		finally {
			dis.close();
		}
	}

	@Override
	public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
		writeHeader(dos);
		// Null claims are written as count zero, and empty claims also write zero. Both read back
		// as null.
		if (getSecurityClaims() == null) {
			dos.writeByte((byte)0);
		}
		else {
			dos.writeByte((byte)getSecurityClaims().count());
			// Claims go out in the iteration order of the claims map.
			for (Map.Entry<String, String> claim : getSecurityClaims().getClaims().entrySet()) {
				dos.writeUTF8(claim.getKey());
				dos.writeUTF8(claim.getValue());
			}
		}
		dos.flush();
	}
}

package com.brilabex.communications.common;

import com.brilabex.common.utils.Base64Decoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the claims for security that can be made through the specification of various authentication
 * credentials. 
 */

public class SecurityClaims {
	
	private HashMap<String,String> _claims = new HashMap<String, String>();
	
	public SecurityClaims() {
		super();
	}
	
	/**
	 * The given map is kept, not copied, so later changes to it show up here. Null keeps the empty
	 * default map.
	 */
	public SecurityClaims(HashMap<String,String> claims) {
		super();
		if(claims != null)
			_claims = claims;
	}
	
	public static SecurityClaims fromBasicAuth(String header) {
		SecurityClaims claims = new SecurityClaims();
		
		// The header must begin with a six-character scheme prefix such as "Basic ". A shorter
		// header throws StringIndexOutOfBoundsException.
		String encodedCredentials = header.substring(6).trim();
		
		byte[] decodedBytes = new byte[0];

		Base64Decoder decoder = new Base64Decoder(encodedCredentials);
		// A decode failure leaves decodedBytes empty. The result is then an empty user id and
		// password, not an exception.
		try {
			decodedBytes = decoder.processBytes();
		} catch (Exception e) {}
		
		String uid = "";
		String pwd = "";
		
		// Bytes are decoded with the platform default charset.
		String decodedCredentials = new String(decodedBytes);
		// Only the first colon separates user id and password; the password may contain colons
		String[] authTokens = decodedCredentials.split(":", 2);
		
		// With no colon in the decoded text there is a single token, so the password stays empty.
		if(authTokens.length == 2) {
			uid = authTokens[0];
			pwd = authTokens[1];
		} else if(authTokens.length == 1) {
			uid = authTokens[0];
		}

		// Both claims are always added, even when empty.
		claims.addClaim("userid", uid);
		claims.addClaim("password", pwd);
		
		return claims;
	}
	
	public HashMap<String,String> getClaims() {
		return _claims;
	}
	
	/**
	 * Constructs security claims using an AppKey for authentication
	 * @param appkey The AppKey used to identify this connection
	 * @return Security Claims object populated with the AppKey credential
	 */
	public static SecurityClaims fromAppKey(String appkey) {
		SecurityClaims claims = new SecurityClaims();
		claims.addClaim("appKey", appkey);
		return claims;
	}
	
	/**
	 * Constructs Security Claims using the provided user ID and password
	 * @param uid The user/id name to be used in the credentials
	 * @param pwd The password to be used for authentication
	 * @return Security Claims object populated with the provided credentials
	 */
	public static SecurityClaims fromCredentials(String uid, String pwd) {
		SecurityClaims claims = new SecurityClaims();
		claims.addClaim("userid", uid);
		claims.addClaim("password", pwd);
		return claims;
	}
	
	/**
	 * Constructs Security Claims using headers submitted with an HTTP connection. The Security Claims
	 * object will first attempt to locate a user ID and password in the headers. If these are not
	 * located, it will look for an AppKey. If neither are found, an empty Security Claims object will
	 * be returned. 
	 * @param headers A map of headers associated with an HTTP request
	 * @return Security Claims populated with the first set of credentials located
	 */
	public static SecurityClaims fromHttpHeaders(Map<String, List<String>> headers) {
		SecurityClaims claims = new SecurityClaims();

		// User id and password take precedence over appKey. Only the first value of each header is
		// used, and an empty value list throws.
		if(headers.containsKey("userid") && headers.containsKey("password")) {
			List<String> uidValues = headers.get("userid");
			List<String> pwdValues = headers.get("password");
			String uid = uidValues.get(0);
			String pwd = pwdValues.get(0);
			claims.addClaim("userid", uid);
			claims.addClaim("password", pwd);
		} else if(headers.containsKey("appKey")) {
			List<String> values = headers.get("appKey");
			String appkey = values.get(0);
			claims.addClaim("appKey", appkey);
		}
		return claims;
	}

	/**
	 * Indicates if this object has any credentials held within.
	 * @return True if the object contains any credentials. False otherwise.
	 */
	public boolean hasClaims() {
		return _claims.size() > 0;
	}

	/**
	 * Returns the number of claims contained in this credentials object
	 * @return Total claims held in the object.
	 */
	public int count() {
		return _claims.size();
	}
	
	/**
	 * Adds a claim to the object. Note that you can hold multiple credentials in this object
	 * at the same time, so be sure to use different key names
	 * @param name The name to use to identify this credential
	 * @param value The value to be associated with the credential name
	 */
	public void addClaim(String name, String value) {
		_claims.put(name, value);
	}

	/**
	 * Returns a String representation of the credentials object
	 */
	@Override
	public String toString() {
		ObjectToString buf = new ObjectToString(getClass().getSimpleName());
		
		for (Map.Entry<String, String> claimEntry : _claims.entrySet()) {
			String claim = claimEntry.getKey();
			String value = claimEntry.getValue();
			
			buf.append(claim, value);
		}
		
		return buf.toString();
	}
}

package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This authenticator allows user name and password information to be
* supplied within the request (either as HTTP Headers or as request parameters).
* The two field names passed for authentication will be either HTTP Headers, or request parameters,
* and are <b>userid</b> and <b>password</b>.
*/
public class BrilabexBasicAuthenticator extends BaseAuthenticator {
	
	/**
	 * Holds one user/password pair read from the request. getCredentials builds one only when both
	 * values are non-empty.
	 */
	public static class BasicCredentials {
		public BasicCredentials(String user, String password) {
			_user = user; _password = password;
		}
		
		public String getUser() {
			return _user;
		}

		public String getPassword() {
			return _password;
		}

	    private String _user  = "";
	    private String _password = "";
		};
	
	/**
	* Default constructor
	* @param supportSession Indicates whether this authenticator persists credentials in the current session or not. The default is <b>false</b> (no session persistence)
	*/
	public BrilabexBasicAuthenticator(Boolean supportSession) {
		// A null argument means the choice was not specified, and this authenticator then does no
		// session persistence.
		if(supportSession == null)
			supportSession = false;
		setSupportsSession(supportSession);
		setAuthenticationType(AuthenticationTypes.AUTH_BRILABEX_BASIC);
	}
	
	@Override
	public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws InvalidRequestException {
		// The challenge never writes a response. It always throws, so the caller gets a 401 that
		// names this scheme.
		String exceptionMsg = _missingAuthenticationMessage + AuthenticationTypes.AUTH_BRILABEX_BASIC.name();
		throw new InvalidRequestException(exceptionMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);	
	}
	
	/**
	* Authenticate the incoming request using the supplied user name and password parameters.
	*/
	@Override
	public void authenticate(HttpServletRequest httpRequest) throws InvalidRequestException {
		Credentials credentials = null;				

		// Callers are expected to check matchesAuthRequest first, because getCredentials returns
		// null when either value is missing or empty.
		BasicCredentials basicCredentials = getCredentials(httpRequest);

		String user = basicCredentials.getUser();
		String password = basicCredentials.getPassword();

		try
		{
			validateCredentials(user,password,httpRequest);
		}
		catch(InvalidRequestException eValidate)
		{
			// Monitor failures are swallowed so that the validation error is what reaches the
			// caller.
			try { getSecurityMonitorThing().fireFailedLoginEvent(user, eValidate.getMessage());	} catch (Exception e) {	}
			throw eValidate;
		}
			
		credentials = new Credentials(user,password);
		// Credentials are stored only after validation has passed.
		_credentials = credentials;
		
		//If we got here, we are authenticated. Fire the successful login event
		try { getSecurityMonitorThing().fireSuccessfulLoginEvent(user, ""); } catch(Exception e) {} 
	}

	public static boolean matchesAuthRequest(HttpServletRequest httpRequest) {	
		boolean matches = false;
		BasicCredentials credentials = getCredentials(httpRequest);
		if (credentials != null)
			matches = true;
		return matches;	
	}

	public static BasicCredentials getCredentials(HttpServletRequest httpRequest)
	{
		BasicCredentials credentials = null;

		String userParam = httpRequest.getParameter("userid");
		String passwordParam = httpRequest.getParameter("password");
		// Parameters are used only when both are non-empty. A pair split across one parameter and
		// one header is never combined; for example, a userid parameter with a password header
		// yields null.
		if (userParam != null && !userParam.isEmpty() && passwordParam != null && !passwordParam.isEmpty())
		{
			credentials = new BasicCredentials(userParam, passwordParam);		
		}
		else
		{
			// look in the headers
			String userHeader = httpRequest.getHeader("userid");
			String passwordHeader = httpRequest.getHeader("password");
			if (userHeader != null && !userHeader.isEmpty() && passwordHeader != null && !passwordHeader.isEmpty())
				credentials = new BasicCredentials(userHeader, passwordHeader);		
		}
		return credentials;
	}
	
	private final String _missingAuthenticationMessage = "An invalid UserID and/or Password parameter has been specified for Authentication Scheme: ";
}

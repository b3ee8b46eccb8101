/*
 * Handles form-based login, where the user name and password come from the request parameters
 * brilabex-form-userid and brilabex-form-password rather than from headers. The static matchers
 * look at the request URL: action-login marks a login post and action-change-password marks a
 * password change. When authentication is needed, issueAuthenticationChallenge stores the original
 * URI in the session under redirectUri and sends the browser to the form login page for the
 * requested organization. authenticate checks organization membership when an organization is
 * given, then validates the credentials and stores them in _credentials. After that, redirect
 * picks the next page from the URL, either the main page or the password change handler.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.OrganizationManager;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* Authenticator that allows user name and password information to be supplied
* explicitly within a form via the fields specified in the request (HttpServletRequest parameters).
* <p>
* When authentication is challenged, the original request URI is saved on the session and the user
* is redirected to the form login page.
* </p>
*/
public class BrilabexFormAuthenticator extends BaseAuthenticator {
	
	/**
	* Default Constructor
	* @param supportSession Indicates whether this authenticator persists credentials in the current session or not. The default is <b>true</b>
	*/
	public BrilabexFormAuthenticator(Boolean supportSession) {
		// A null argument defaults to true, so form logins keep credentials in the session unless
		// false is passed explicitly.
		if(supportSession == null)
			supportSession = true;
		setSupportsSession(supportSession);
		setAuthenticationType(AuthenticationTypes.AUTH_BRILABEX_FORM);
	}

	public static boolean matchesChangePasswordRequest(HttpServletRequest httpRequest)
	{		
		boolean matches = false;
		// getRequestURL excludes the query string, so the marker must appear in the scheme, host
		// or path, after the first character.
		if (httpRequest.getRequestURL().indexOf("action-change-password") > 0)
			matches = true;
		return matches;
	}

	public static boolean matchesAuthRequest(HttpServletRequest httpRequest)
	{
		boolean matches = false;
		String request = httpRequest.getRequestURL().toString();
		// Both the URL marker and the two non-empty form fields are required, so a login URL
		// posted without credentials does not match.
		if ( request.contains("action-login") ) {
			BrilabexBasicAuthenticator.BasicCredentials creds = getCredentials(httpRequest);
			if (creds != null)
				matches = true;
		}
		return matches;
	}

	public static BrilabexBasicAuthenticator.BasicCredentials getCredentials(HttpServletRequest httpRequest)
	{
		BrilabexBasicAuthenticator.BasicCredentials credentials = null;

		String userParam = httpRequest.getParameter("brilabex-form-userid");
		String passwordParam = httpRequest.getParameter("brilabex-form-password");
		// If either field is missing or empty the result is null; request headers are not
		// consulted as a fallback.
		if (userParam != null && !userParam.isEmpty() && passwordParam != null && !passwordParam.isEmpty())
		{
			credentials = new BrilabexBasicAuthenticator.BasicCredentials(userParam, passwordParam);		
		}
		return credentials;
	}
	
	@Override
	/** This method is used to challenge the request when authentication is required. */
	public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws InvalidRequestException {
		// save off redirect on session for later handling.
		HttpSession session = httpRequest.getSession(true);
		
		// An existing target is kept, so a second challenge does not replace it; for example,
		// after /Brilabex/Home?x=1 has been saved, a later challenge on another URI leaves that
		// value as it is.
		String redirectUri = (String) session.getAttribute("redirectUri");
		if ( redirectUri == null || redirectUri.isEmpty() ) {
			redirectUri = httpRequest.getRequestURI();
			if ( httpRequest.getQueryString() != null )
				redirectUri += "?" + httpRequest.getQueryString();

			RESTAPIConstants.checkResponseString(redirectUri);
			session.setAttribute("redirectUri", redirectUri);
		}

		try
		{
			// A missing parameter passes through String.valueOf and becomes the text null in the
			// path.
			String orgName = httpRequest.getParameter("OrganizationName");
			StringBuilder sb = new StringBuilder();
			sb.append("/");
			sb.append("Brilabex");
			sb.append("/");
			sb.append("FormLogin");
			sb.append("/");
			// URLEncoder turns spaces into plus signs, which are changed to %20 for a path
			// segment; for example, My Org becomes My+Org and then My%20Org.
			sb.append(URLEncoder.encode(String.valueOf(orgName), "UTF-8").replace("+", "%20"));
			sb.append("?");
			sb.append("loginErrorMessage");
			sb.append("=");
			sb.append("Credentials do not match a valid username-password combination for this Organization, please try again");
			
			httpResponse.sendRedirect(sb.toString());
		}
		catch(Exception e)
		{
			// Any failure here, such as an IOException from sendRedirect, is reported as an
			// internal error instead of being propagated directly.
			throw new InvalidRequestException("ERROR redirecting to Brilabex Login page: " + e.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
	}
	
	/**
	* Authenticate the incoming request using the supplied user name and password parameters;
	* if an organization name is supplied, the user must also be a member of that organization.
	*/
	@Override
	public void authenticate(HttpServletRequest httpRequest) throws InvalidRequestException {
		// Cleared first so that a failed attempt leaves no credentials from an earlier call on
		// this instance.
		_credentials = null;
		// extract the user parameters
		String user = httpRequest.getParameter("brilabex-form-userid");
		String password = httpRequest.getParameter("brilabex-form-password");
		String orgName = httpRequest.getParameter("OrganizationName");
		
		// Check and see if the user also provided an organization, and make sure they are a member of it
		if(StringUtilities.isNonEmpty(orgName)) {
			OrganizationManager om = OrganizationManager.getInstance();
			// The organization is resolved before the user, so an unknown organization name gives
			// a not-found error whatever the credentials are.
			Organization org = om.getEntityDirect(orgName);
			if (org == null) {
				throw new InvalidRequestException("Invalid Organization Name [" + orgName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			User userInstance = getUser(user);
			
			if (userInstance == null) {
				throw new InvalidRequestException("Invalid User Name [" + user + "]", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
			}
			
			if (!userInstance.isEnabled()) {
				throw new InvalidRequestException("Account For User Name [" + user + "] is Disabled", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
			}
			
			// The context is built only to work out the user's organizations, which
			// createUserContext derives through the user's groups.
			SecurityContext temporarySecurityContext = SecurityContext.createUserContext(userInstance);  
			EntityReferenceCollection orgRefs =  temporarySecurityContext.getOrganizations();
			
			if(!orgRefs.containsMember(new EntityReference(org))) {
				InvalidRequestException eNotInOrg = new InvalidRequestException("You are not a member of the " + orgName + " organization", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
				try
				{
					// Failures while logging or firing the event are swallowed, so the caller
					// always receives the membership error.
					_securityLogger.warn("Error on login attempt - not in organization", eNotInOrg);
					getSecurityMonitorThing().fireFailedLoginEvent(user, eNotInOrg.getMessage());
				}
				catch(Exception eLog) {}
				throw eNotInOrg;
			}
		}
		
		try
		{
			// The password is checked only after the organization checks pass, so a non-member is
			// rejected without validating the password.
			validateCredentials(user,password,httpRequest);
		}
		catch(InvalidRequestException eValidate)
		{
			try 
			{
				_securityLogger.warn("Error on login attempt", eValidate);
				getSecurityMonitorThing().fireFailedLoginEvent(user, eValidate.getMessage());
			}
			catch(Exception eLog) {}
			throw eValidate;
		}
		
		// Set only after validation succeeds, so _credentials stays null on every failure path.
		_credentials = new Credentials(user,password);
		
		//If we got here, we are authenticated. Fire the successful login event
		try { getSecurityMonitorThing().fireSuccessfulLoginEvent(user, ""); } catch(Exception e) {} 
	}
	
	@Override
	public void redirect(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		StringBuffer requestUrl = httpRequest.getRequestURL();
		
		// A login URL takes priority over a change-password URL; a URL matching neither sends no
		// redirect.
		if ( requestUrl.indexOf("action-login") > 0 )
		{
			redirectToMain(httpResponse);
		}	
		else if (requestUrl.indexOf("action-change-password") >0 )
		{
			handleChangePassword(httpRequest, httpResponse);
		}
	}	
	
	public static void redirectToLogin(HttpServletResponse httpResponse) throws IOException
	{
		String loginUrl = "/Brilabex/BrilabexLogin.jsp";
		httpResponse.sendRedirect(loginUrl);
		
	}

	public static void handleChangePassword(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception
	{
		// The user name is read from the session attribute __userName, not from the request;
		// getSession() creates a session if none exists, in which case the attribute is null and
		// the request is rejected as unauthorized.
		String userName = (String) httpRequest.getSession().getAttribute("__userName");
		if (userName != null)
		{
			User user = UserUtilities.findUserDirect(userName);
			if (user != null)
			{
		   	 ITransactionState transaction = TransactionFactory.createTransactionState();
			 try
			 {
				 // The password change runs inside a transaction; success() is reached only if
				 // ChangePassword returns normally.
				 transaction.start();
		    	 String oldPassword = httpRequest.getParameter("brilabex-form-current-password");
		    	 String newPassword = httpRequest.getParameter("brilabex-form-new-password");
		    	 String newPasswordConfirm = httpRequest.getParameter("brilabex-form-new-password-confirm");
		    	 
		    	 user.ChangePassword(oldPassword, newPassword, newPasswordConfirm);
				 transaction.success();
			 }
			 catch(Exception x)
			 {
				 // Any exception from the change, including a password mismatch reported by
				 // ChangePassword, becomes an internal-error response carrying the original
				 // message.
				 String message = "ERROR trying to change password: " + x.getMessage();
				 throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			 }
			 finally
			 {
				// commit runs in finally, so it also executes when the change has thrown.
				transaction.commit(); 
			 }
			 
			 // The redirect happens only after the transaction has been committed and the change
			 // succeeded.
			 redirectToMain(httpResponse); 
			 return;
			}
			else
			{
				String message = "ERROR trying to change password: User [name = " + userName + "] was not found.";
				throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
		}
		String message = "ERROR trying to change password:  No valid SecurityContext";
		throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
	} 
}

/*
 * Abstract base for request authenticators, plus the static flow that drives them.
 * validateAuthenticationRequest picks a subclass by asking each one's matchesAuthRequest in a
 * fixed order and builds it through createAuthenticator with the session preference read from the
 * request. When a session is being created or renewed, it calls authenticate and turns a failure
 * into a challenge flag. Subclass authenticate methods call validateCredentials, which checks the
 * user record, then the enabled directory services, then a built-in BrilaBex directory service.
 * Login and logout outcomes are reported to the security monitor thing, and failures of that
 * reporting are swallowed.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.directoryservices.BrilabexDirectoryService;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.things.security.SecurityMonitorThing;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

public abstract class BaseAuthenticator {

    /**
     * The two loggers share message formats: a success goes to the security log at info and a
     * per-service failure at debug, and each line is mirrored to the application log at debug.
     */
    protected static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(BaseAuthenticator.class);
    protected static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(BaseAuthenticator.class);

    /**
     * The BasicAuthenticator and BrilabexAppKeyAuthenticator constructors set this to their own
     * scheme.
     */
    protected AuthenticationTypes _authenticationType = null; //needs to be set at creation time

    /**
     * Set by validateAuthenticationRequest when authentication fails or the session timed out;
     * callers read it through requiresChallenge().
     */
    protected boolean _requiresChallenge = false;
    protected boolean _requiresRedirect = false;

    /**
     * Constructors resolve a null session preference to a per-scheme default: true for HTTP basic,
     * false for app key.
     */
    protected boolean _supportsSession = false;

    /**
     * Null until a successful authenticate stores the validated identity.
     */
    protected Credentials _credentials = null;


    public abstract void authenticate(HttpServletRequest httpRequest) throws InvalidRequestException;
    public abstract void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, InvalidRequestException;

    
    public AuthenticationTypes getAuthenticationType() {
        return _authenticationType;
    }
    
    public void setAuthenticationType(AuthenticationTypes authenticationType) {
        this._authenticationType = authenticationType;
    }

    
    public boolean requiresChallenge() {
        return _requiresChallenge;
    }

    public void requiresChallenge(boolean value) {
        _requiresChallenge = value;
    }

    public boolean isSupportsSession() {
        return _supportsSession;
    }

    public void setSupportsSession(boolean value) {
        this._supportsSession = value;
    }

    public Credentials getCredentials() {
        return _credentials;
    }

    /**
     * Subclasses that need a redirect override this; the base does nothing.
     */
    public void redirect(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
        //NO-OP default implementation
    }

    public static SecurityMonitorThing _securityMonitorThing;

    /**
     * Looks the monitor up by name on every call rather than reading the static field. Every
     * caller wraps the event call in a catch-all, so a missing thing or a failed cast never breaks
     * login or logout.
     */
    public static SecurityMonitorThing getSecurityMonitorThing()
    {
        return ((SecurityMonitorThing) ThingUtilities.findThingDirect("SecurityMonitor"));
    }

    public static void handleLogout(HttpServletRequest httpRequest)
    {
        // Passing false avoids creating a session just to log out; without a session there is
        // nothing to do.
        HttpSession session = httpRequest.getSession(false);
        if (session != null) {
            // The logout event fires only when the session holds a user name under __userName, and
            // the session is invalidated either way.
            String user = (String) session.getAttribute("__userName");
            if (user != null)
            {
                try {
                    getSecurityMonitorThing().fireLogoutEvent(user, "");
                } catch (Exception e) {
                    //Ignore failures on this firing
                }
            }
            // Invalidating ends the server-side session even when the monitor event failed.
            session.invalidate();
            session = null;
        }
    }


    /**
     * Order: the user must exist and be enabled, then each enabled directory service is tried in
     * manager order until one accepts, then the built-in BrilaBex directory service. An exception
     * from a service counts as a rejection, not as a failure of this call.
     */
    public static void validateCredentials(String user, String password) throws InvalidRequestException {
        boolean validated = false;
        // Numbers each attempt across services for the log lines. With two enabled services that
        // both reject, they log #1 and #2, and the built-in check logs #3.
        int authAttempt = 0;

        User userInstance = getUser(user);

        // A missing user and a disabled account fail before any directory service is asked, each
        // with its own message.
        if (userInstance == null) {
            throw new InvalidRequestException("Invalid User Name [" + user + "]", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        } else if (!userInstance.isEnabled()) {
            throw new InvalidRequestException("Account For User Name [" + user + "] is Disabled", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        for (DirectoryService ds : DirectoryServiceManager.getInstance().getOrderedDirectoryServices()) {
            // Disabled services are skipped without using up an attempt number.
            if (!ds.isEnabled()) continue;

            try {
                authAttempt +=1;
                // Returning normally means the service accepted. Any exception, including a wrong
                // password, falls to the catch below, and the loop moves on to the next service.
                ds.ValidateCredentials(userInstance, password);
                validated = true;

                if (_securityLogger.isInfoEnabled() || _applicationLogger.isDebugEnabled()) {
                    String logFormat = "Authentication attempt #{} SUCCEEDED for [user = {}] using [directory service = {}]";
                    Object[] logParams = new Object[]{authAttempt, user, ds.getName()};
                    _securityLogger.info(logFormat, logParams);
                    _applicationLogger.debug(logFormat, logParams);
                }
                if (validated) {
                    break;
                }
            } catch (Exception x) {
                String logFormat = "Authentication attempt #{} FAILED for [user = {}]: {}";
                Object[] logParams = new Object[]{authAttempt, user, x.getMessage()};
                _securityLogger.debug(logFormat, logParams);
                _applicationLogger.debug(logFormat, logParams);
            }
        }

        // The built-in service runs only when no enabled service accepted, so a user accepted by
        // an external directory never reaches it.
        if (!validated) {
            authAttempt +=1;
            validated = validateCredentialsByTWDS(userInstance,password,authAttempt);
        }

        // Reached when every enabled service and the built-in check rejected, or when no service
        // is enabled and the built-in check rejected.
        if (!validated) {
            //Finally, reject the request
            String xMsg = "Authentication failed for [user = " + user + "], please make sure the credentials are correct";
            throw new InvalidRequestException(xMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }

    /**
     * Same order and logging as the static overload, but it passes the request to each service;
     * BasicAuthenticator.authenticate calls this one.
     */
    protected void validateCredentials(String user, String password, HttpServletRequest req) throws InvalidRequestException {
        boolean validated = false;
        int authAttempt = 0;

        User userInstance = getUser(user);

        if (userInstance == null) {
            throw new InvalidRequestException("Invalid User Name [" + user + "]", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        } else if (!userInstance.isEnabled()) {
            throw new InvalidRequestException("Account For User Name [" + user + "] is Disabled", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        for (DirectoryService ds : DirectoryServiceManager.getInstance().getOrderedDirectoryServices()) {
            if (!ds.isEnabled()) continue;

            try {
                authAttempt +=1;
                // A service may support a request-aware check. One that throws
                // NotImplementedException is retried with the plain user and password check, and a
                // rejection from either counts like any other failure.
                try {
                    ds.ValidateCredentials(userInstance, password, req);
                } catch (NotImplementedException exc) {
                    ds.ValidateCredentials(userInstance, password);
                }

                validated = true;

                if (_securityLogger.isInfoEnabled() || _applicationLogger.isDebugEnabled()) {
                    String logFormat = "Authentication attempt #{} SUCCEEDED for [user = {}] using [directory service = {}]";
                    Object[] logParams = new Object[]{authAttempt, user, ds.getName()};
                    _securityLogger.info(logFormat, logParams);
                    _applicationLogger.debug(logFormat, logParams);
                }
                if (validated) {
                    break;
                }
            } catch (Exception x) {
                String logFormat = "Authentication attempt #{} FAILED for [user = {}]: {}";
                Object[] logParams = new Object[]{authAttempt, user, x.getMessage()};
                _securityLogger.debug(logFormat, logParams);
                _applicationLogger.debug(logFormat, logParams);
            }
        }

        if (!validated) {
            authAttempt +=1;
            validated = validateCredentialsByTWDS(userInstance,password,authAttempt);
        }

        if (!validated) {
            //Finally, reject the request
            String xMsg = "Authentication failed for [user = " + user + "], please make sure the credentials are correct";
            throw new InvalidRequestException(xMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }

    /**
     * Uses a fresh BrilabexDirectoryService regardless of the manager's list or enabled flags.
     * Any exception yields false; the failure is logged at warn, while per-service failures log at
     * debug.
     */
    private static boolean validateCredentialsByTWDS(User user, String password, int authAttempt) throws InvalidRequestException
    {
        boolean bValidated = false;
        try {
            DirectoryService ds = new BrilabexDirectoryService();
            // The name only feeds the success log line.
            ds.setName("BrilaBexDirectoryService");
            ds.ValidateCredentials(user, password);
            bValidated = true;
            if (_securityLogger.isInfoEnabled() || _applicationLogger.isDebugEnabled()) {
                String logFormat = "Authentication attempt #{} SUCCEEDED for [user = {}] using [directory service = {}]";
                Object[] logParams = new Object[] {authAttempt, user.getName(), ds.getName()};
                _securityLogger.info(logFormat, logParams);
                _applicationLogger.debug(logFormat, logParams);
            }
        }
        catch (Exception x){
            String logFormat = "Authentication attempt #{} FAILED for [user = {}]: {}";
            Object[] logParams = new Object[] {authAttempt, user, x.getMessage()};
            _securityLogger.warn(logFormat, logParams);
            _applicationLogger.debug(logFormat, logParams);
        }
        return bValidated;
    }

    protected static User getUser(String userName)
    {
        // Looks the user up by name; validateCredentials treats a null result as an unknown user.
        return UserUtilities.findUserDirect(userName);
    }

    /**
     * Picks the authenticator by the first matching scheme: BrilaBex basic, app key, form, and
     * HTTP basic when none match.
     */
    public static final BaseAuthenticator validateAuthenticationRequest(HttpServletRequest httpRequest, BrilabexSessionState sessionState) throws InvalidRequestException {
        BaseAuthenticator authenticator = null;

        // Null when the request expresses no preference, which leaves the default to the chosen
        // authenticator's constructor.
        Boolean sessionRequested = sessionRequested(httpRequest);


        // A request matching several schemes gets the first. HTTP basic is the fallback even with
        // no Authorization header; its authenticate then throws, which becomes a challenge when a
        // session is being created or renewed.
        if (BrilabexBasicAuthenticator.matchesAuthRequest(httpRequest)) {
            authenticator = createAuthenticator(AuthenticationTypes.AUTH_BRILABEX_BASIC, sessionRequested);
        } else if (BrilabexAppKeyAuthenticator.matchesAuthRequest(httpRequest)) {
            authenticator = createAuthenticator(AuthenticationTypes.AUTH_BRILABEX_APPKEY, sessionRequested);
        } else if (BrilabexFormAuthenticator.matchesAuthRequest(httpRequest)) {
            authenticator = createAuthenticator(AuthenticationTypes.AUTH_BRILABEX_FORM, sessionRequested);
        } else {
            authenticator = createAuthenticator(AuthenticationTypes.AUTH_HTTP_BASIC, sessionRequested);
        }
        
        // Only these states authenticate now. Any other state except timeout returns the
        // authenticator untouched, with no credentials checked.
        if (sessionState == BrilabexSessionState.SESSION_CREATE || sessionState == BrilabexSessionState.SESSION_RENEW) {
            try {
                authenticator.authenticate(httpRequest);
            } catch (InvalidRequestException ire) {
                authenticator.requiresChallenge(true);
            }
        }
        else if (sessionState == BrilabexSessionState.SESSION_TIMEOUT) {
            // A timed-out session forces a challenge without trying the request's credentials.
            authenticator.requiresChallenge(true);
        }
        
        return authenticator;
    }

    private static final Boolean sessionRequested(HttpServletRequest httpRequest) {
        Boolean createSession = null;

        String sessionParam = httpRequest.getParameter("x-brilabex-session");
        // The query or form parameter wins over the header of the same name when both are present.
        if (sessionParam != null) {
            createSession = StringUtilities.parseBoolean(sessionParam);
        }
        else {
            String sessionHeader = httpRequest.getHeader("x-brilabex-session");
            if (sessionHeader != null) {
                createSession = StringUtilities.parseBoolean(sessionHeader);
            }
        }
        return createSession;
    }


    public static final BaseAuthenticator createAuthenticator(AuthenticationTypes authType, Boolean sessionRequested) {
        BaseAuthenticator authenticator = null;

        // All four types have a case, so a non-null type always yields an authenticator; a null
        // type makes the switch throw NullPointerException.
        switch (authType) {
            case AUTH_BRILABEX_APPKEY: authenticator = new BrilabexAppKeyAuthenticator(sessionRequested); break;
            case AUTH_BRILABEX_BASIC: authenticator = new BrilabexBasicAuthenticator(sessionRequested); break;
            case AUTH_BRILABEX_FORM: authenticator = new BrilabexFormAuthenticator(sessionRequested); break;
            case AUTH_HTTP_BASIC: authenticator = new BasicAuthenticator(sessionRequested); break;
        }
        
        return authenticator;
    }

    public static boolean matchesLogoutRequest(HttpServletRequest httpRequest) {
        boolean matches = false;
        
        // Searches the whole request URL, scheme and host included, and a match must start after
        // position 0.
        if (httpRequest.getRequestURL().indexOf("Services/Logout") > 0) {
            matches = true;
        }
        
        return matches;
    }

    public static void redirectToMain(HttpServletResponse httpResponse) throws IOException {
        // A leading slash makes sendRedirect resolve against the server root, not the web
        // application's context path.
        String loginUrl = "/Brilabex/BrilabexMain.html";
        httpResponse.sendRedirect(loginUrl);
    }
    
    private static void dumpRequest(HttpServletRequest httpRequest) {
        // Logs every header and parameter with its value, but only when trace logging is on.
        if (_applicationLogger.isTraceEnabled()) {
            _applicationLogger.trace("validating HTTP request [uri: {}]", httpRequest.getRequestURI());
            
            Enumeration<String> headerNames = httpRequest.getHeaderNames();
            boolean hasHeaders = false;
            StringBuilder buffer = new StringBuilder("headers: ");
            while (headerNames.hasMoreElements()) {
                hasHeaders = true;
                String headerName = headerNames.nextElement();
                // For a repeated header, getHeader returns only the first value.
                buffer.append("[").append(headerName).append(" = ")
                      .append(httpRequest.getHeader(headerName)).append("]");
            }
            
            if (hasHeaders) _applicationLogger.trace(buffer.toString());
            
            httpRequest.getParameterNames();
            Enumeration<String> paramNames = httpRequest.getParameterNames();
            boolean hasParams = false;
            buffer = new StringBuilder("parameters: ");
            while (paramNames.hasMoreElements()) {
                hasParams = true;
                String paramName = paramNames.nextElement();
                buffer.append("[").append(paramName).append(" = ")
                      .append(httpRequest.getParameter(paramName)).append("]");
            }
            
            if (hasParams) _applicationLogger.trace(buffer.toString());
        }
    }
    
}

package com.brilabex.security.filter;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.LoggingContext;
import com.brilabex.security.authentication.AuthenticationTypes;
import com.brilabex.security.authentication.BaseAuthenticator;
import com.brilabex.security.authentication.BrilabexFormAuthenticator;
import com.brilabex.security.authentication.BrilabexSessionState;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * AuthenticationFilter is the central authentication controller for BrilaBex.  It is inserted into
 * the request processing pipeline to inspect the security context before allowing services to
 * process the request.
 */
public class AuthenticationFilter implements Filter {
    public static final String TIMEOUT_FIELD = "timeout";
    public static final String USERNAME_ATTRIBUTE = "__userName";
    public static final String DEFAULT_SESSION_TIMEOUT = "defaultSessionTimeout";
    public static final String DEFAULT_AUTH_PARAM = "defaultAuthType";
    public static final String REDIRECT_URI = "redirectUri";
    public static final String LOGIN_ERROR_MESSAGE = "loginErrorMessage";
    protected static Logger _applicationLogger;
    protected static Logger _securityLogger;
    private AuthenticationTypes _defaultAuthType = AuthenticationTypes.AUTH_BRILABEX_FORM;
    private LinkedHashMap<String, Long> _expiredSessionIds = null;
    private static int _sessionTimeout = 30; // seconds; replaced in init()

    /**
     * Initialize the AuthenticationFilter based on deployment values
     *
     * @see javax.servlet.FilterConfig
     */
    public void init(FilterConfig config) throws ServletException {
        _applicationLogger = LogUtilities.getInstance().getApplicationLogger(AuthenticationFilter.class);
        _securityLogger = LogUtilities.getInstance().getSecurityLogger(AuthenticationFilter.class);

        // Shared across requests under its own lock: each id with the time it was remembered, oldest first
        _expiredSessionIds = new LinkedHashMap<String, Long>();

        // The session timeout is read from the SessionTimeout configuration setting first.
        // If that cannot be loaded, the init parameter is used as the default timeout instead.
        try {
            int timeout = UserManagementSubsystem.getSubsystemInstance().getIntegerConfigurationSetting("SessionTimeout", TIMEOUT_FIELD);
            setSessionTimeout((timeout * 60));
        } catch (Exception exc) {
            _securityLogger.error("Could not load session timeout from database, using default: " + exc.getMessage());
            String configParam = config.getInitParameter(DEFAULT_SESSION_TIMEOUT);
            if (configParam != null && !configParam.isEmpty()) {
                int timeoutValue = Integer.parseInt(configParam);
                _sessionTimeout = (timeoutValue * 60);
            }
        }
    }

    public void destroy() {
    }

    /**
     * Implementation of the doFilter interface method.  This is called by the Servlet container to allow filtering of incoming requests.  Here we handle
     * the authentication of the request, and ultimately either pass it on with the authenticated User's security context, or we reject the request for
     * non-compliance
     *
     * @see javax.servlet.FilterChain
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // reset the default
        AuthenticationTypes currentAuthType = _defaultAuthType;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        HttpSession session = httpRequest.getSession(false); // session will be created later if needed


        try {
            if (session != null) {
                String user = (String) session.getAttribute(USERNAME_ATTRIBUTE);
                if (user == null) {
                    session.invalidate();
                    session = null;
                }
            }
            if (session != null) // We have a session for this request, so move on to the next filter (bypassing authentication)
            {
                String userName = (String) session.getAttribute(USERNAME_ATTRIBUTE);
                if (userName != null) {
                    User user = UserManager.getInstance().getEntityDirect(userName);
                    if (user == null) {
                        session.invalidate();
                        session = null;
                        throw new InvalidRequestException("The User associated with this Session is no longer valid.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
                    }
                    LogUtilities.setLoggingContext(new LoggingContext(userName));
                    session.setMaxInactiveInterval(_sessionTimeout);
                    this.propagateRequest(user, request, response, chain);
                }
            } else // There is no active session for this request, so validate that the authentication credentials are included in the request
            {
                BrilabexSessionState currentSessionState = getCurrentSessionState(httpRequest);
                BaseAuthenticator authenticator = BaseAuthenticator.validateAuthenticationRequest(httpRequest, currentSessionState);

                currentAuthType = authenticator.getAuthenticationType();
                if (authenticator.requiresChallenge()) {
                    authenticator.issueAuthenticationChallenge(httpRequest, httpResponse);
                } else {
                    if (authenticator.isSupportsSession()) {
                        session = httpRequest.getSession(true);
                        session.setMaxInactiveInterval(_sessionTimeout);
                    }
                    String userName = authenticator.getCredentials().getUserId();
                    LogUtilities.setLoggingContext(new LoggingContext(userName));
                    User user = UserManager.getInstance().getEntityDirect(userName);
                    user.setLastConnectionTime(DateTime.now());

                    // Authenticators without session support have no session here; the user name
                    // is only stored when a session exists.
                    if (session != null) {
                        session.setAttribute(USERNAME_ATTRIBUTE, userName);
                    }
                    this.propagateRequest(user, request, response, chain);
                }
            }
        } catch (InvalidRequestException ire) {
            // Invalid requests reset the authentication status (just like a new request, since invalid auth data must be purged)
            // and are answered with the exception's status code.
            _securityLogger.error(ire.getMessage(), ire);
            _applicationLogger.error(ire.getMessage(), ire);
            if (session != null) {
                session.invalidate();
            }
            if (ire.getStatusCode() == RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED && currentAuthType == AuthenticationTypes.AUTH_HTTP_BASIC) {
                httpResponse.setHeader("WWW-Authenticate", "Basic realm=*");
            }
            httpResponse.sendError(ire.getStatusCode().httpCode(), ire.getMessage());
            return;
        } catch (Exception x) {
            _securityLogger.error(x.getMessage(), x);
            _applicationLogger.error(x.getMessage(), x);
            if (session != null) {
                session.invalidate();
            }
            throw new ServletException(x.getMessage());
        } finally {
            LogUtilities.clearLoggingContext();
            ThreadLocalContext.cleanupContext();
        }
    }

    /**
     * Once a request has been validated with a proper authentication status, the filter pipeline passes the request on
     * for further processing, with the User's security context set for the current thread.
     */
    protected void propagateRequest(User user, ServletRequest request, ServletResponse response, FilterChain chain) throws Exception {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpSession session = httpRequest.getSession(false);
        String redirectUri = getRedirectUri(httpRequest);
        if (StringUtilities.isNonEmpty(redirectUri) && isLocalRedirect(httpRequest, redirectUri)) {
            _securityLogger.debug("request is being redirected...");
            session.removeAttribute(REDIRECT_URI);
            RESTAPIConstants.checkResponseString(redirectUri);
            httpResponse.sendRedirect(redirectUri);
        } else {
            ThreadLocalContext.setSecurityContext(user.getSecurityContext());

            _securityLogger.debug("executing request for URI: {}", httpRequest.getRequestURI());

            if (httpRequest.getRequestURI().equals("/Brilabex/action-login")) {
                StringBuilder redirectTo = new StringBuilder("/Brilabex/Home");
                if (StringUtilities.isNonEmpty(httpRequest.getParameter("OrganizationName"))) {
                    redirectTo.append("?")
                            .append("OrganizationName")
                            .append("=")
                            .append(httpRequest.getParameter("OrganizationName"));
                }
                httpResponse.sendRedirect(redirectTo.toString());
            } else if (BrilabexFormAuthenticator.matchesChangePasswordRequest(httpRequest)) {
                BrilabexFormAuthenticator.handleChangePassword(httpRequest, httpResponse);
            } else {
                try {
                    chain.doFilter(request, response);
                } catch (IOException e) { // I/O errors from the rest of the chain are swallowed
                } catch (Exception ex) {
                    throw new Exception(ex.getMessage());
                }
            }
        }
    }

    /**
     * When an irrecoverable error occurs that should result in the current request being aborted, we return an Error to the client and log it.
     * This is different from a transport error (such as an invalid logon) and the client should be notified that their requests to the BrilaBex application
     * will result in failure until the Server Admin corrects the error.
     */
    protected void abortRequest(HttpServletResponse httpResponse) {
        String msg = "The current request has been aborted because there was a critial error during BrilaBex web application startup.";
        msg += "  Please review the Web Server logs and BrilaBex application logs to determine what happened.";
        try {
            httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode(), msg);
        } catch (IOException e) {
            System.err.println("Unable to send error response to client: " + e.getMessage());
        } finally {
            if (_applicationLogger != null) {
                _applicationLogger.error(msg);
            } else {
                System.err.println(msg);
            }
        }
    }

    protected BrilabexSessionState getCurrentSessionState(HttpServletRequest request) {

        // Default is to create a new session unless proven otherwise from earlier interactions
        BrilabexSessionState currentState = BrilabexSessionState.SESSION_CREATE;

        if (!BrilabexFormAuthenticator.matchesAuthRequest(request)) {
            // A session cookie without a live session is first treated as a timed-out session and
            // remembered; the next request carrying the same cookie within a session timeout is
            // treated as a renewal. Ids remembered longer than that are forgotten.
            Cookie sessionCookie = getSessionCookie(request, "JSESSIONID");
            if (sessionCookie != null) {
                String id = sessionCookie.getValue();
                long now = System.currentTimeMillis();
                synchronized (_expiredSessionIds) {
                    Iterator<Long> remembered = _expiredSessionIds.values().iterator();
                    while (remembered.hasNext() && now - remembered.next() > _sessionTimeout * 1000L) {
                        remembered.remove();
                    }
                    boolean sessionNeedsRenewed = _expiredSessionIds.containsKey(id);
                    if (sessionNeedsRenewed) {
                        currentState = BrilabexSessionState.SESSION_RENEW;
                        _expiredSessionIds.remove(id);
                    } else {
                        currentState = BrilabexSessionState.SESSION_TIMEOUT;
                        _expiredSessionIds.put(id, now);
                    }
                }
            }
        }
        return currentState;
    }

    /**
     * @return true if the specified httpRequest includes a cookie the specified cookieName.
     */
    protected boolean hasSessionCookie(HttpServletRequest httpRequest, String cookieName) {
        boolean hasCookie = false;
        if (getSessionCookie(httpRequest, cookieName) != null) {
            hasCookie = true;
        }
        return hasCookie;
    }

    /**
     * @return Cookie if one is found with the specified cookieName in the request.  Returns null if a matching cookie cannot be found.
     */
    protected Cookie getSessionCookie(HttpServletRequest httpRequest, String cookieName) {
        Cookie sessionCookie = null;
        Cookie requestCookies[] = httpRequest.getCookies();
        if (requestCookies != null) {
            for (int i = 0; i < requestCookies.length; i++) {
                Cookie c = requestCookies[i];
                if (c.getName().equals(cookieName)) {
                    sessionCookie = c;
                }
            }
        }
        return sessionCookie;
    }

    /**
     * Called to resolve the requesting user from the system entity registry
     */
    protected User getUser(String userName) {
        return UserUtilities.findUserDirect(userName);
    }

    protected void invalidateSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        HttpSession session = httpRequest.getSession(false);
        if (session != null) {
            session.invalidate();
            session = null;
        }
    }

    protected String getRedirectUri(HttpServletRequest req) {
        String redirectUri = new String();
        HttpSession session = req.getSession(false);
        if (session != null) {
            redirectUri = (String) session.getAttribute(REDIRECT_URI);
            if (StringUtilities.isNullOrEmpty(redirectUri)) {
                redirectUri = req.getParameter(REDIRECT_URI);
            }
        }
        return redirectUri;
    }

    private static boolean isLocalRedirect(HttpServletRequest req, String uri) {
        try {
            URI target = new URI(uri);
            if (target.getScheme() == null && target.getRawAuthority() == null) {
                return true;
            }
            String host = target.getHost();
            return host != null && host.equalsIgnoreCase(req.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static String getClientIpAddress(HttpServletRequest httpRequest) {
        String ipAddress = httpRequest.getHeader("x-forwarded-for");
        if (ipAddress == null) {
            ipAddress = httpRequest.getHeader("X_FORWARDED_FOR");
            if (ipAddress == null) {
                ipAddress = httpRequest.getRemoteAddr();
            }
        }
        return ipAddress;
    }


    public static void setSessionTimeout(int tout) {
        _sessionTimeout = tout;
    }

    public int getSessionTimout() {
        return _sessionTimeout;
    }
}

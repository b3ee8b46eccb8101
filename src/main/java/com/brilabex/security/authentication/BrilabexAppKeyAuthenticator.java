/*
 * Authenticates a request by an application key read from the appKey parameter, or from the appKey
 * header when the parameter is absent or empty. authenticate looks the key up in
 * ApplicationKeyManager, checks the caller's remote address against the key, and on success stores
 * credentials naming the key's referenced user. Each rejection and the success are reported to the
 * security monitor. BaseAuthenticator.validateAuthenticationRequest uses the static
 * matchesAuthRequest, which shares getCredentials with authenticate, to choose this scheme.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.system.managers.ApplicationKeyManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BrilabexAppKeyAuthenticator extends BaseAuthenticator {

    /**
     * Holds the raw key string exactly as sent.
     */
    public static class AppKeyCredentials {
        private String _appKey = "";
        public AppKeyCredentials(String appKey) {
            this._appKey = appKey;
        }
        public String getAppKey() {
            return this._appKey;
        }
    }

    private final String _missingAuthenticationMessage = "No authType or appKey parameter has been specified for Authentication Scheme: ";
    public BrilabexAppKeyAuthenticator(Boolean supportSession) {
        // Unless a session is explicitly requested, app key callers get no session.
        if (supportSession == null) {
            supportSession = false;
        }

        setSupportsSession(supportSession);
        setAuthenticationType(AuthenticationTypes.AUTH_BRILABEX_APPKEY);
    }

    @Override
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws InvalidRequestException {
            // Rather than writing a challenge to the response, this throws, so the caller receives
            // an unauthorized error.
            String exceptionMsg = _missingAuthenticationMessage;
            exceptionMsg += AuthenticationTypes.AUTH_BRILABEX_APPKEY.name();
            throw new InvalidRequestException(exceptionMsg, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

    }

    @Override
    public void authenticate(HttpServletRequest httpRequest) throws InvalidRequestException {

        // Stays empty when no key was sent, and the lookup then runs with that empty id.
        String appKeyId = "";

        AppKeyCredentials keyCredentials = getCredentials(httpRequest);
        if (keyCredentials != null) {
            appKeyId = keyCredentials.getAppKey();
        }

        ApplicationKey appKey = ApplicationKeyManager.getInstance().getApplicationKeyByID(appKeyId);
        
        if (appKey == null) {
            try {
                // Thrown and caught at once so that the monitor event carries the same message the
                // caller receives.
                throw new InvalidRequestException("Invalid Application Key ID", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            }
            catch (InvalidRequestException eValidate){
                try {
                    getSecurityMonitorThing().fireFailedApplicationKeyEvent(appKeyId, eValidate.getMessage());
                } catch (Exception e) {
                    //Ignore failures on this firing
                }
                throw eValidate;
            }
        }
        
        String ipAddress = httpRequest.getRemoteAddr();
        // getRemoteAddr is the immediate peer address, so behind a proxy the proxy's address is
        // what gets checked.
        if (!appKey.validateIPAddress(ipAddress))  {
            try {
            	throw new InvalidRequestException("IP [" + ipAddress + "] Not On Application Key Whitelist", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            } catch (InvalidRequestException eValidate){
                try {
                    getSecurityMonitorThing().fireFailedApplicationKeyEvent(appKeyId, eValidate.getMessage());
                } catch (Exception e) {
                    //Ignore failures on this firing
                }
                throw eValidate;
            }
        }
        
        // Only the user name is carried; the password stays at the empty Credentials default
        // because no password check follows.
        Credentials credentials = new Credentials(appKey.getUserNameReference());
        this._credentials = credentials;
        
        try {
            getSecurityMonitorThing().fireSuccessfulApplicationKeyEvent(appKeyId, "");
        } catch (Exception e) {
            //Ignore failures on this firing
        }
    }


    public static boolean matchesAuthRequest(HttpServletRequest httpRequest) {
        boolean matches = false;

        AppKeyCredentials credentials = getCredentials(httpRequest);
        if (credentials != null) {
            matches = true;
        }

        return matches;
    }


    public static AppKeyCredentials getCredentials(HttpServletRequest httpRequest)
    {
        AppKeyCredentials credentials = null;

        String appKeyParam = httpRequest.getParameter("appKey");
        // An empty value counts as absent, so an empty parameter lets the header be used.
        if (appKeyParam != null && !appKeyParam.isEmpty()) {
            credentials = new AppKeyCredentials(appKeyParam);
        }
        else {
            String appKeyHeader = httpRequest.getHeader("appKey");
            if (appKeyHeader != null && !appKeyHeader.isEmpty()) {
                credentials = new AppKeyCredentials(appKeyHeader);
            }
        }

        return credentials;
    }

}

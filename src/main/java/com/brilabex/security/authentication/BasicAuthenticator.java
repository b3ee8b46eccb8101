package com.brilabex.security.authentication;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.StringUtilities;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicAuthenticator extends BaseAuthenticator {

    /**
     * Without an explicit session request, HTTP basic keeps a session, unlike the app key
     * authenticator.
     */
    public BasicAuthenticator(Boolean supportSession) {
        if (supportSession == null) {
            supportSession = true;
        }

        setSupportsSession(supportSession);
        setAuthenticationType(AuthenticationTypes.AUTH_HTTP_BASIC);
    }

    //respond with a header for basic authentication, to prompt the user to present credentials
    public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        // The WWW-Authenticate header sent with the 401 lets a browser prompt for credentials.
        httpResponse.setHeader("WWW-Authenticate", "Basic realm=*");
        httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED.httpCode(), "Basic Authentication requires a valid HTTP Authorization header be supplied.");
    }


    /**
     * Any non-empty Authorization header matches, whatever its scheme.
     */
    public static boolean matchesAuthRequest(HttpServletRequest httpRequest) {
        boolean matches = false;
        String authHeader = httpRequest.getHeader("Authorization");
        if (authHeader != null && authHeader.length() > 0) {
            matches = true;
        }
        return matches;
    }

    // validate credentials passed on the request
    public void authenticate(HttpServletRequest httpRequest) throws InvalidRequestException
    {
        String uid = "";
        String pwd = "";
        Credentials credentials = null;

        // Use the HTTP Context to find the Authorization header
        String authHeader = httpRequest.getHeader("Authorization");
        if(StringUtilities.isNullOrEmpty(authHeader)) {
            throw new InvalidRequestException("Authorization header must be supplied when using BASIC Authentication",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        // Decode the requested Authorization Header
        String encodedCredentials = authHeader.substring(6).trim();       // Trim off "Basic " and surrounding whitespace, leaving "XXXX"
        byte[] decodedBytes = new byte[0];
        try
        {
            decodedBytes = new Base64Decoder(encodedCredentials).processBytes();
        }
        catch (Exception ex)
        {
            throw new InvalidRequestException("Invalid BASIC Authentication Content", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        // This will parse the Authorization BASIC value into a username/password pair
        String decodedCredentials = new String(decodedBytes);
        // Only the first colon separates user name from password: "bob:" splits to ["bob", ""], so the
        // password stays empty, and ":pw" gives an empty user name.
        String[] authTokens = decodedCredentials.split(":", 2);

        if(authTokens.length == 2) {
            uid = authTokens[0];
            pwd = authTokens[1];
        } else if(authTokens.length == 1) {
            uid = authTokens[0];
        } else {
            throw new InvalidRequestException("problem decoding BASIC credentials; authorization tokens are not recognizable",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        try 
        {
            validateCredentials(uid, pwd, httpRequest);
        } 
        catch (InvalidRequestException eValidate) {
            // Fires the failed-login event best-effort, then rethrows the original exception so
            // its status and message reach the caller.
            try {
                getSecurityMonitorThing().fireFailedLoginEvent(uid, eValidate.getMessage());
            } catch (Exception e) {
                //Ignore failures on this firing
            }
            throw eValidate;
        }
        // Credentials are stored only after validation succeeds, and the success event fires after
        // that.
        credentials = new Credentials(uid, pwd);
            
        _credentials = credentials;

        try {
            getSecurityMonitorThing().fireSuccessfulLoginEvent(uid, "");
        } catch (Exception e) {
            //Ignore failures on this firing
        }
    }

}

/*
 * Holds the user name attached to log output, built from a name, from another context, or from a
 * security context, where a null security context yields the placeholder "???".
 */
package com.brilabex.logging;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.context.SecurityContext;

public class LoggingContext {

    public LoggingContext(String user) {
        super();
        setUser(user);
    }

    public LoggingContext(LoggingContext copy) {
        super();
        setUser(copy.getUser());
    }
    
    public static LoggingContext fromSecurityContext(SecurityContext securityContext) {

        if(securityContext != null) {

            return new LoggingContext(securityContext.getName());

        }
        
        return new LoggingContext("???");
    }

    private String _user = "";

    public String getUser() {
        return _user;
    }

    protected void setUser(String value) {
        // A null or empty name is ignored, so _user keeps its prior value, which is "" when called
        // from a constructor.
        if(!StringUtilities.isNullOrEmpty(value)) {
            this._user = value;
        }
    }
}

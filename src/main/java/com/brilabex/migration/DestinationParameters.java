/*
 * Holds connection settings for a destination (name, host, path, port, credentials and a secure
 * flag), with defaults of empty strings, port 0 and insecure. It derives the protocol from the
 * flag, returns the password in encrypted Base64 form, and builds a preset local destination.
 */
package com.brilabex.migration;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.encryption.SecureData;

public class DestinationParameters {
    public String Name;
    public String Host;
    public String Path;
    public Double Port;
    public String UserName;
    public String Password;
    public boolean IsSecure;

    public DestinationParameters(){
        this.Name = "";
        this.Host = "";
        this.Path = "";
        this.Port = 0d;
        this.UserName = "";
        this.Password = "";
        this.IsSecure = false;
    }

    public String getProto() {
        if (this.IsSecure) {
            return "https";
        } else {
            return "http";
        }
    }

    /**
     * A non-empty password is returned encrypted through SecureData; an empty or null Password is
     * returned unchanged.
     */
    public String getPassword() throws Exception {
        if(StringUtilities.isNonEmpty(Password)){
            return SecureData.encryptBase64Internal(this.Password);
        }
        else{
            return this.Password;
        }
    }

    public static DestinationParameters getDefaultDestination(){
        DestinationParameters destParameters = new DestinationParameters();
        destParameters.Name = "lua";
        destParameters.Host = "localhost";
        destParameters.Port = 8001d;
        destParameters.Path = "/scripts/Brilabex";
        return destParameters;
    }
}

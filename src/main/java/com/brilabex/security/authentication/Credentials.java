package com.brilabex.security.authentication;

/**
 * The type Credentials.
 *
 */
public class Credentials {
    /**
     * Instantiates a new Credentials.
     *
     * @param id the id
     */
    public Credentials(String id) {
        _userId = id;
    }
    /**
     * Instantiates a new Credentials.
     *
     * @param id the id
     * @param password the password
     */
    public Credentials(String id, String password) {
        this._userId = id;
        this._password = password;
    }
    /**
     * Field initializers run before either constructor body, so the one-argument form leaves the
     * password as an empty string.
     */
    private String _userId = "";

    /**
     * Gets user id.
     *
     * @return the user id
     */
    public String getUserId() {
        return this._userId;
    }
    private String _password = "";

    /**
     * Gets password.
     *
     * @return the password
     */
    public String getPassword() {
        return this._password;
    }
}

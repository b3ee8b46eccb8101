package com.brilabex.security.groups;

/**
 * DefaultGroups defines the names of the default groups created by BrilaBex.
 */
public class DefaultGroups {

    /**
     * These are compile-time constants that get inlined into referencing classes, so changing one
     * means recompiling those callers.
     */
    public static final String ADMINISTRATORS = "Administrators";

    public static final String SECURITYADMINISTRATORS = "SecurityAdministrators";

    public static final String USERS = "Users";

    public static final String GUESTS = "Guests";

    public static final String DEVELOPERS = "Developers";

    public static final String DESIGNERS = "Designers";
}

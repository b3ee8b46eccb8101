/*
 * Maps a string key to an OrganizationalUnitVector set of strings.
 */
package com.brilabex.security.organizations;

import java.util.HashMap;

public class OrganizationalUnitVectorMap extends HashMap<String, OrganizationalUnitVector> {}

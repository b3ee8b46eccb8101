/*
 * A hash-backed set of strings, so duplicates collapse to one entry.
 */
package com.brilabex.security.organizations;

import java.util.HashSet;

public class OrganizationalUnitVector extends HashSet<String> {

	public OrganizationalUnitVector() {}	
}

/*
 * Maps an endpoint name to the connections grouped under it.
 */
package com.brilabex.security.organizations;

import java.util.HashMap;

public class OUConnectionMap extends HashMap<String, OUConnectionCollection> {}

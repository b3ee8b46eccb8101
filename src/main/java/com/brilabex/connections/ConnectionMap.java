/*
 * Maps an endpoint name to the connections grouped under that name.
 */
package com.brilabex.connections;

import java.util.HashMap;

public class ConnectionMap extends HashMap<String, ConnectionCollection> {

}

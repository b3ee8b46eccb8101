/*
 * A HashMap from tunnel name to TunnelEntry, with views that list the keys or turn entries into
 * InfoTable rows. Rows follow the HashMap's iteration order, which is not specified, so callers
 * should not rely on row order.
 */
package com.brilabex.communications.server.tunnel;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map of named Tunnel endpoints.
 */
public class TunnelDestinationMap extends HashMap<String, TunnelEntry> {
	
	public List<String> getTunnelNames()
	{
		List<String> tunnelNames = new ArrayList<String>();
		for (Map.Entry<String, TunnelEntry> entry : entrySet()) {
			tunnelNames.add(entry.getKey());
		}
		return tunnelNames;
	}
	
	public InfoTable getTunnelNamesAsInfoTable() throws Exception
	{
		// Each name becomes one "EntityList" row with an empty description; an empty map yields a
		// table with no rows.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		for (String name : getTunnelNames()) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(name));
			values.put("description", new StringPrimitive(""));
			result.addRow(values);
		}
		return result;
	}
	
	public InfoTable getTunnelsAsInfoTable() throws Exception
	{
		// One row per entry, built by TunnelEntry.toValueCollection under the same data shape that
		// TunnelEntry.toInfoTable uses.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelEndpoint");
		for (TunnelEntry entry : this.values()) {
			result.addRow(entry.toValueCollection());
		}
		return result;
	}
}

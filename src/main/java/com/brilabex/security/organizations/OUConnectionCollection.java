/*
 * Keeps an ordered list of connections, groups them by endpoint into maps, and converts the list
 * to and from XML and JSON. XML reading and writing both use the Connection relationship type name
 * as the child tag, so a list written by toXML reads back through fromXML. JSON uses a plain array
 * of connection objects, one per list entry.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OUConnectionCollection extends ArrayList<OUConnection> {
	
	/**
	 * Groups connections by their to value, keeping list order within each group; for A->B, C->B
	 * and A->D the map holds B with A->B and C->B, and D with A->D.
	 */
	public OUConnectionMap getToConnectionMap(){
		OUConnectionMap connectionMap = new OUConnectionMap();
		OUConnectionCollection connections;
		
		for(OUConnection connection : this){
			connections = connectionMap.get(connection.getTo());
			
			if(connections == null){
				connections = new OUConnectionCollection();
				connectionMap.put(connection.getTo(), connections);
			}
			
			connections.add(connection);
		}
		return connectionMap;
	}
	
	/**
	 * Same grouping keyed by from; connections built by the two-argument constructor have a
	 * non-null from, so a missing from groups under the empty string.
	 */
	public OUConnectionMap getFromConnectionMap(){
		OUConnectionMap connectionMap = new OUConnectionMap();
		OUConnectionCollection connections;
		
		for(OUConnection connection : this){
			connections = connectionMap.get(connection.getFrom());
			
			if(connections == null){
				connections = new OUConnectionCollection();
				connectionMap.put(connection.getFrom(), connections);
			}
			
			connections.add(connection);
		}
		return connectionMap;
	}
	
	public static OUConnectionCollection fromXML(Element element) throws Exception {
		OUConnectionCollection collection = new OUConnectionCollection();
		Element eThing;
		ArrayList<Element> nlElements;
		OUConnection connection;
		
		// Reads only elements tagged with the Connection type name, so other elements are skipped.
		nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());
		for (int i = 0; i < nlElements.size(); i++) {
			eThing = nlElements.get(i);
			connection = OUConnection.fromXML(eThing);
			collection.add(connection);
		}
		return collection;
	}

	public Element toXML(Document doc, String name) throws Exception {
		Element eConnections = doc.createElement(name);
		Element eConnection = null;

		for (OUConnection item : this) {
			eConnection = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());
			eConnections.appendChild(eConnection);
		}
		return eConnections;
	}
	
	public static OUConnectionCollection fromJSON(JSONArray jsonArray) throws Exception {
		OUConnectionCollection collection = new OUConnectionCollection();
		OUConnection connection = null;
		JSONObject jsonRow = null;
		
		int nRows = jsonArray.length();
		for (int rowNo = 0; rowNo < nRows; ++rowNo) {
			// getJSONObject throws when an entry is not an object, which aborts the whole read.
			jsonRow = jsonArray.getJSONObject(rowNo);
			connection = OUConnection.fromJSON(jsonRow);
			collection.add(connection);
		}
		return collection;
	}
	
	public JSONArray toJSON() throws Exception {
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		
		for (OUConnection connection : this) {
			jsonArray.put(connection.toJSON());
		}

		return jsonArray;
	}
}

/*
 * Keeps an ordered list of Connection objects, groups them by endpoint into a ConnectionMap, and
 * converts the whole list to and from XML and JSON. Each element is read or written by delegating
 * to the matching Connection method, so the per-connection format is set in Connection and this
 * class only adds the wrapping element or array. Grouping builds a fresh map each call and never
 * changes this list.
 */
package com.brilabex.connections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectionCollection extends ArrayList<Connection> {
    public ConnectionCollection()
    {
        super();
    }
    /**
     * Builds a new map keyed by each connection's 'to' value. For A->B, C->B, A->D it returns {B:
     * [A->B, C->B], D: [A->D]}, keeping list order within each group; the same Connection objects
     * are shared, not copied.
     */
    public ConnectionMap getToConnectionMap()
    {
        ConnectionMap connectionMap = new ConnectionMap();
        
        for(Connection connection : this)
        {
            ConnectionCollection connections = connectionMap.get(connection.getTo());
            if (connections == null)
            {
                connections = new ConnectionCollection();
                connectionMap.put(connection.getTo(), connections);
            }
            connections.add(connection);
        }
        
        return connectionMap;
    }
    /**
     * Same grouping as getToConnectionMap but keyed by 'from'; a connection whose 'from' is null
     * lands under the null key, which HashMap allows.
     */
    public ConnectionMap getFromConnectionMap()
    {
        ConnectionMap connectionMap = new ConnectionMap();
        
        for(Connection connection : this)
        {
            ConnectionCollection connections = connectionMap.get(connection.getFrom());
            if (connections == null)
            {
                connections = new ConnectionCollection();
                connectionMap.put(connection.getFrom(), connections);
            }
            connections.add(connection);
        }
        
        return connectionMap;
    }
    
    /**
     * Reads only child elements named by the Connection relationship type, so other children of
     * the element are skipped; any failure from Connection.fromXML ends the whole read.
     */
    public static ConnectionCollection fromXML(Element element) throws Exception {
        ConnectionCollection collection = new ConnectionCollection();
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());
            for (int i=0; i<nlElements.size(); i++) {
                Element eConnection = nlElements.get(i);
                Connection connection = Connection.fromXML(eConnection);
                collection.add(connection);
            }
            return collection;
    }
    /**
     * Each connection becomes a child named by the Connection relationship type, which is the name
     * fromXML looks for, so the output can be read back.
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element eConnections = doc.createElement(name);
        
        for(Connection connection : this) {
            Element eConnection = connection.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());
            eConnections.appendChild(eConnection);
        }
        
        return eConnections;
    }
    /**
     * getJSONObject throws if an entry is not an object, and Connection.fromJSON throws on a
     * missing "to" or "connectionType", so one bad row fails the whole array.
     */
    public static ConnectionCollection fromJSON(JSONArray jsonArray) throws Exception {
         ConnectionCollection collection = new ConnectionCollection();
        int nRows = jsonArray.length();
        for (int rowNo = 0; rowNo < nRows; rowNo++) {
            JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
            Connection connection = Connection.fromJSON(jsonRow);
            collection.add(connection);
        }
        return collection;
    }
    public JSONArray toJSON() throws Exception {
        JSONArray jsonArray = JSONUtilities.createJSONArray();
        for(Connection connection : this) {
            jsonArray.put(connection.toJSON());
        }
        return jsonArray;
    }
}

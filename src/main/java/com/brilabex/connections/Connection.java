/*
 * Holds one directed link between two named endpoints plus a connection-type string, and converts
 * it to and from a ValueCollection, the attributes of a DOM element, and a JSONObject. Each fromX
 * factory builds the object through the three-argument constructor, and each toX method writes the
 * same three keys "from", "to" and "connectionType". The fields start as empty strings, so a
 * default-constructed instance serialises with empty values rather than nulls.
 */
package com.brilabex.connections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Connection  {
    public Connection()
    {
    }
    /**
     * Only 'from' is guarded, so a null 'from' leaves the "" default in place, while a null 'to'
     * or connectionType is stored as null.
     */
    public Connection(String from, String to, String connectionType)
    {
        // just in case 'from' is null
        if (from != null)
            _from = from;
        _to = to;
        _connectionType = connectionType;
    }
    public void setFrom(String value)
    {
        _from = value;
    }
    public String getFrom()
    {
        return _from;
    }
    public void setTo(String value)
    {
        _to = value;
    }
    public String getTo()
    {
        return _to;
    }
    public void setConnectionType(String value)
    {
        _connectionType = value;
    }
    public String getConnectionType()
    {
        return _connectionType;
    }

    /**
     * A null 'from' is accepted and becomes "" through the constructor, but a null 'to' or
     * 'connectionType' throws before any object is built.
     */
    public static Connection fromValueCollection(ValueCollection values) throws Exception {
        String from = values.getStringValue("from");
        String to = values.getStringValue("to");
        String connectionType = values.getStringValue("connectionType");
        if (to == null)
            throw new Exception("Missing To Field in Connection");
        if (connectionType == null)
            throw new Exception("Missing ConnectionType Field in Connection");
        return new Connection(from,to,connectionType);
    }
    public ValueCollection toValueCollection()
    {
        ValueCollection values = new ValueCollection();
        values.put("from", new StringPrimitive(getFrom()));
        values.put("to", new StringPrimitive(getTo()));
        values.put("connectionType", new StringPrimitive(getConnectionType()));
        return values;
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute, so a missing field becomes
     * "" here and nothing is rejected, unlike fromValueCollection.
     */
    public static Connection fromXML(Element element) throws Exception {
        String sFrom = element.getAttribute("from");
        String sTo = element.getAttribute("to");
        String sConnectionType = element.getAttribute("connectionType");
        return new Connection(sFrom, sTo, sConnectionType);
        
    }
    public org.w3c.dom.Element toXML(Document doc, String name)
    {
        Element element = doc.createElement(name);

        element.setAttribute("from", getFrom());
        element.setAttribute("to", getTo());
        element.setAttribute("connectionType", getConnectionType());
        
        return element;
    }
    
    /**
     * optString yields "" when "from" is absent, while getString throws a JSONException when "to"
     * or "connectionType" is missing.
     */
    public static Connection fromJSON(JSONObject jsonObject) throws Exception {
        String sFrom = jsonObject.optString("from");
        String sTo = jsonObject.getString("to");
        String sConnectionType = jsonObject.getString("connectionType");
        return new Connection(sFrom, sTo, sConnectionType);
    }
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        
        jsonObject.put("from", getFrom());
        jsonObject.put("to", getTo());
        jsonObject.put("connectionType", getConnectionType());
        
        return jsonObject;
    }
    
    /**
     * These fields are public, so code can change them directly and bypass the setters and the
     * constructor's null guard.
     */
    public String _from = "";
    public String _to = "";
    public String _connectionType = "";
}

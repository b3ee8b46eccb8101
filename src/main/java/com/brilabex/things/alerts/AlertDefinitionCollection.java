/*
 * Holds alert definitions keyed by their names and converts the whole set to and from XML, a JSON
 * array and an InfoTable, handing each entry to AlertDefinition. Because entries are keyed by
 * name, a later definition with the same name replaces an earlier one while reading. The writers
 * emit entries in HashMap iteration order, which need not match the order they were read in.
 */
package com.brilabex.things.alerts;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertDefinitionCollection extends HashMap<String,AlertDefinition>
{

	public AlertDefinitionCollection() 
	{
	}
	
	public static AlertDefinitionCollection fromXML(Element element) throws Exception 
	{
		AlertDefinitionCollection collection = new AlertDefinitionCollection();

        // Only child elements tagged with the AlertDefinition relationship name are read; other
        // children are ignored.
        ArrayList<Element> nlElements = 
        				XMLUtilities
        				.getChildElementsByTagName(
        						element, 
        						RelationshipTypes.BrilabexRelationshipTypes.AlertDefinition.name());
        for (int i = 0; i < nlElements.size(); i++)
        {
            Element eAlertDefinition = nlElements.get(i);
            AlertDefinition alertDefinition = AlertDefinition.fromXML(eAlertDefinition);
            collection.put(alertDefinition.getName(), alertDefinition);
        }
		return collection;
	}

    public Element toXML(Document doc, String name) throws Exception 
    {
    	Element eAlertDefinitions = doc.createElement(name);

        for (AlertDefinition item : this.values())
        {
        	Element eAlertDefinition = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertDefinition.name());
        	eAlertDefinitions.appendChild(eAlertDefinition);
        }
        return eAlertDefinitions;
    }	
	
	public static AlertDefinitionCollection fromJSON(Object object) throws Exception {
	    // The argument must be a JSONArray of objects: any other type fails this cast, and an
	    // element that is not an object makes getJSONObject throw.
	    JSONArray jsonRows = (JSONArray) object;
        AlertDefinitionCollection collection = new AlertDefinitionCollection();
	    int nRows = jsonRows.length();
	    for (int rowNo = 0; rowNo < nRows; rowNo++) {
	        JSONObject jsonRow = jsonRows.getJSONObject(rowNo);
	        AlertDefinition alertDefinition = AlertDefinition.fromJSON(jsonRow);
	        collection.put(alertDefinition.getName(), alertDefinition);
	    }
        return collection;
	}

	public JSONArray toJSON() throws Exception {
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		for (AlertDefinition alertDefinition : this.values()) {
			JSONObject jsonAlertDefinition = alertDefinition.toJSON();
            jsonArray.put(jsonAlertDefinition);
        }
	    return jsonArray;
	}
	
	public InfoTable toInfoTable() throws Exception {
		InfoTable it;
		// Each row comes from toValueCollection, so every stored definition needs a non-null alert
		// type; an empty collection yields a table with no rows.
		it = InfoTableInstanceFactory.createInfoTableFromDataShape("AlertDefinition");
		
		for (AlertDefinition alertDefinition : this.values()) {
			it.addRow(alertDefinition.toValueCollection());
		}
		return it;
	}

}

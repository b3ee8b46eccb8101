/*
 * Keeps an ordered list of configuration changes and converts it to and from XML elements and JSON
 * arrays, delegating each item to ConfigurationChange. It can also merge in another collection
 * while skipping duplicates.
 */
package com.brilabex.logging.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationChangeCollection extends ArrayList<ConfigurationChange> {

    /**
     * Appends each incoming change unless an existing one has an equal timestamp and the identical
     * action. For example, if this holds a change at time t with action A, an incoming change at t
     * with A is skipped, but one at t with another action is added. Changes appended earlier in
     * the same call are scanned too, so repeats inside the argument collapse as well. The nested
     * scan makes the cost grow with the product of both sizes.
     */
    public void mergeChanges(ConfigurationChangeCollection changes) {

        for(ConfigurationChange change : changes) {
            
            //  Check to ensure that the change isn't already present in the collection
            boolean found = false;
            for(ConfigurationChange existingChange : this) {
                
                // If both timestamp and action match the assumption is we have a duplicate
                if(change.getTimestamp().equals( existingChange.getTimestamp() ) &&
                    change.getConfigurationChangeAction() == existingChange.getConfigurationChangeAction()) {
                    
                    found = true;
                    break;
                }
            }
            
            if(!found) {
                this.add(change);
            }
        }
    }
    
    /**
     * Parses the children that XMLUtilities returns for the ConfigurationChange tag name, in list
     * order. An exception from any one child propagates, so no partial collection is returned.
     */
    public static ConfigurationChangeCollection fromXML(Element element) throws Exception {
        
        ConfigurationChangeCollection changes = new ConfigurationChangeCollection();
        
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChange.name());
        for (int i = 0; i < nlElements.size(); i++)
        {
            Element eChange = nlElements.get(i);
            
            ConfigurationChange change = ConfigurationChange.fromXML(eChange);
            changes.add(change);
        }
        
        return changes;
    }
    
    /**
     * Puts each item's element, tagged with the ConfigurationChange name, inside a new element
     * called name. This is the layout fromXML reads back from that wrapper.
     */
    public Element toXML(Document doc, String name) {
        
        Element element = doc.createElement(name);
        
        for( ConfigurationChange item : this ) {
            
            Element eConfigurationChange = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChange.name());
            element.appendChild(eConfigurationChange);
        }
        
        return element;
    }
    
    /**
     * Every array entry must be a JSON object; getJSONObject throws otherwise, and that exception
     * propagates.
     */
    public static ConfigurationChangeCollection fromJSON(JSONArray jsonArray) throws Exception {
     
        ConfigurationChangeCollection changes = new ConfigurationChangeCollection();
        
        int nItems = jsonArray.length();
        for(int i = 0; i < nItems; i++)
        {
            JSONObject jsonChange = jsonArray.getJSONObject(i);
            
            ConfigurationChange change = ConfigurationChange.fromJSON(jsonChange);
            changes.add(change);
        }
        
        return changes;
    }
    
    /**
     * Produces one array entry per change in list order, the shape fromJSON reads back.
     */
    public JSONArray toJSON() throws Exception {
        
        JSONArray jsonArray = JSONUtilities.createJSONArray();
        
        for( ConfigurationChange change : this ) {
            jsonArray.put(change.toJSON());
        }
                
        return jsonArray;
    }    
}

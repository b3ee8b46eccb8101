package com.brilabex.communications.client.things;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * VirtualThingCollection is a specialized collection of VirtualThing
 * objects.
 * 
 * 
 */
public class VirtualThingCollection extends NamedObjectCollection<VirtualThing> {

    /**
     * Constructs a VirtualThingCollection from a JSONObject
     * 
     * @param object JSONObject to parse
     * 
     * @return VirtualThingCollection from the provided JSONObject
     * @throws Exception There was a problem creating the object
     */
    public static VirtualThingCollection fromJSON(Object object) throws Exception {
    	// The argument must be a JSONObject, otherwise a ClassCastException is thrown.
    	JSONObject jsonObject = (JSONObject)object;
        VirtualThingCollection collection = new VirtualThingCollection();

        // getNames returns null for an empty object, which yields an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if(keyNames != null) {
            for (String key : keyNames) {
                VirtualThing thingDefinition = VirtualThing.fromJSON(jsonObject.getJSONObject(key));
                // Entries are keyed by the thing's own name, not by the JSON key.
                collection.put(thingDefinition.getName(), thingDefinition);
            }
        }

        return collection;
    }
    
    
    /**
     * Converts a VirtualThingCollection to a JSONObject
     * 
     * @return JSONObject of the VirtualThingCollection
     * @throws Exception There was a problem creating the JSONObject
     */
    public JSONObject toJSON() throws Exception {
    	JSONObject jsonObject = JSONUtilities.createJSON();
        for(VirtualThing thingDefinition : this.values()) {
            jsonObject.put(thingDefinition.getName(), thingDefinition.toJSON());
        }
        return jsonObject;
    }
    
    /**
     * Gets an array list of the binding names for the virtual things.
     * @return An array list of the binding names for the virtual things.
     */
    
    public ArrayList<String> getBindingNames() {
    	ArrayList<String> alNames = new ArrayList<String>();
    	for(VirtualThing thing : this.values()) {
    		alNames.add(thing.getBindingName());
    	}
    	// Natural String order. Identifier-based names start with "*" and so sort before letters
    	// and digits.
    	Collections.sort(alNames);
        return alNames;   	
    }
}

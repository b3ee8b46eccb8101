package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;

/**
 * Collection containing ThingShape definitions.
 */
public class ThingShapeDefinitionCollection extends NamedObjectCollection<ThingShapeDefinition> {

    /**
     * Deserializes a ThingShapeCollection from a JSONObject.
     * Expected Structure:
     * { "shapeName" : { ThingShapeData } }
     * 
     * @param object
     * @return Collection of ThingShapeDefinition's
     * @throws Exception
     */
    public static ThingShapeDefinitionCollection fromJSON(Object object) throws Exception {
        JSONObject jsonObject = (JSONObject) object;

        ThingShapeDefinitionCollection collection = new ThingShapeDefinitionCollection();

        // getNames returns null for an empty object, which yields an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                ThingShapeDefinition thingShapeDefinition =
                        ThingShapeDefinition.fromJSON(jsonObject.getJSONObject(key));
                // Keyed by the JSON property name, not by any name inside the shape, so it
                // round-trips with toJSON below.
                collection.put(key, thingShapeDefinition);
            }
        }

        return collection;
    }

    /**
     * Serializes a ThingShapeDefinitionCollection as JSON.
     * Structure:
     * { "shapeName" : {ThingShapeData} }
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (String name : this.keySet()) {
            // Written under the map key, the same key fromJSON stores it by, not a name read from
            // the shape.
            jsonObject.put(name, this.get(name).toJSON());
        }

        return jsonObject;
    }
}

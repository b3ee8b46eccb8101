package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.NamedObjectCollection;

import org.json.JSONObject;

/**
 * Collection containing data shape definitions.
 */
public class DataShapeDefinitionCollection extends NamedObjectCollection<DataShapeDefinition> {

    /**
     * Deserializes a DataShapeDefinitionCollection from a JSONObject.
     * Expected structure:
     * { "dataShapeName": { DataShapeData } }
     * 
     * @param object
     * @return DataShapeDefinitionCollection
     * @throws Exception
     */
    public static DataShapeDefinitionCollection fromJSON(Object object) throws Exception {
        // The argument must be a JSONObject; any other type fails this cast with a
        // ClassCastException.
        JSONObject jsonObject = (JSONObject) object;

        DataShapeDefinitionCollection collection = new DataShapeDefinitionCollection();

        // org.json returns null rather than an empty array for an object with no keys, so an empty
        // input gives an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                DataShapeDefinition dataShapeDefinition = DataShapeDefinition.fromJSON(jsonObject.getJSONObject(key));
                // Keyed by the JSON property name, not by a name read from the definition, so the
                // key and the definition's name can differ.
                collection.put(key, dataShapeDefinition);
            }
        }

        return collection;
    }

    /**
     * Serializes a DataShapeDefinitionCollection to JSON.
     * Structure:
     * { "dataShapeName": { DataShapeData } }
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (String name : this.keySet()) {
            jsonObject.put(name, this.get(name).toJSON());
        }

        return jsonObject;
    }
}

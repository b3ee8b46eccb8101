/*
 * Adds a typed value collection to the generic entry fields, and reads and writes it through a
 * data shape definition. Each read and write method first handles the generic fields on the given
 * entity. It then handles the typed values, under the JSON key "values" or as a child element
 * named "Values" in XML.
 */
package com.brilabex.datastorage;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.w3c.dom.Element;

public abstract class DataEntry extends GenericEntry    {
    public final static String VALUES_ELEMENT = "Values";
    protected ValueCollection _values;

    public ValueCollection getValues() { return(_values); }
    public void setValues(ValueCollection value) { _values = value; }

    /**
     * The generic columns go in first and the typed values are added after them.
     */
    public ValueCollection toTypedValueCollection()  {
        ValueCollection entryValues = super.toValueCollection();
        entryValues.putAll(getValues());
        return(entryValues);
    }

    public static void readDataEntryFromJSON(JSONObject jsonObject, DataEntry entity, DataShapeDefinition td) throws Exception {
        entity.readGenericEntryFromJSON(jsonObject);
        // JSONObject.get throws when "values" is absent, so the JSON must contain it.
        ValueCollection values = ValueCollection.fromJSONTyped(jsonObject.get("values"),td);
        entity.setValues(values);
    }

    public void writeDataEntryToJSON(JSONObject jsonObject, DataEntry entity, DataShapeDefinition td) throws Exception {
        entity.writeGenericEntryToJSON(jsonObject);
        JSONObject jsonValues = getValues().toJSONTyped(td);
        jsonObject.put("values",jsonValues);
    }

    public void writeDataEntryToXML(Element element, DataEntry entity, DataShapeDefinition td) throws Exception {
        entity.writeGenericEntryToXML(element);
        Element elementValues = getValues().toXMLTyped(element.getOwnerDocument(),td,VALUES_ELEMENT);
        element.appendChild(elementValues);
    }
}

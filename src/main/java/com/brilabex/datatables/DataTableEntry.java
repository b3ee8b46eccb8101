/*
 * Represents one row of a data table: the generic entry fields, the typed values, and a string key
 * built from the data shape's primary-key fields. generateKey builds that key in field order.
 * mergeValues copies into the existing values only the fields that the shape defines. The JSON and
 * XML forms add "key" beside the data entry content, and fromJSON needs the data shape to type the
 * values.
 */
package com.brilabex.datatables;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.StringJoiner;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataTableEntry extends DataEntry {
    protected String _key;

    /**
     * Joins primary-key values in field order with "|". For example, key fields id="A1" and
     * region="EU" give "A1|EU", and a single key field gives its value alone. A data shape without
     * key fields gives "".
     */
    public static String generateKey(ValueCollection values, DataShapeDefinition td) throws Exception  {
        StringJoiner key = new StringJoiner("|");
        ArrayList<FieldDefinition> fields = td.getFields().getOrderedList();
        for(int i=0; i<fields.size(); i++)   {
            FieldDefinition field = fields.get(i);
            if(field.isPrimaryKey())    {
                IPrimitiveType value = values.get(field.getName());
                // A primary-key field with no value rejects the request with STATUS_NOT_ACCEPTABLE
                // instead of building a partial key.
                if(value==null) throw new InvalidRequestException("Key field ["+field.getName()+"] had no value", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                key.add(value.getStringValue());
            }
        }
        return(key.toString());
    }

    /**
     * Needs _values set first; the key is fully recomputed, replacing any earlier key.
     */
    public void createKeyFromValues(DataShapeDefinition td) throws Exception  {   _key = generateKey(_values,td);  }

    public String getKey()          { return(_key);         }
    public void setKey(String value) { _key = value;        }

    /**
     * Fields outside the shape are dropped, and shape fields absent from the input keep their
     * current value. For example, with shape fields a and b, the input {a:1, c:2} changes only a.
     * _values must already be non-null.
     */
    public void mergeValues(ValueCollection values, DataShapeDefinition td)   {
        for(FieldDefinition field: td.getFields().values())  {
            if(values.containsKey(field.getName())) {
                _values.put(field.getName(),values.getPrimitive(field.getName()));
            }
        }
    }

    @Override
    public ValueCollection toValueCollection()   {
        ValueCollection entryValues = super.toValueCollection();
        // Adds a "key" column after the generic columns and before the typed values.
        entryValues.put("key",new StringPrimitive(getKey()));
        entryValues.putAll(getValues());
        return(entryValues);
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() { return(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry); }

    public Element toXML(Document doc, String name, DataShapeDefinition td) throws Exception {
        Element element = doc.createElement(name);
        writeDataEntryToXML(element,this,td);
        // The key is set as an attribute after the data entry attributes and the Values child have
        // been written.
        element.setAttribute("key",getKey());
        return(element);
    }

    public static DataTableEntry fromJSON(JSONObject jsonObject, DataShapeDefinition td) throws Exception    {
        DataTableEntry entry = new DataTableEntry();
        readDataEntryFromJSON(jsonObject,entry,td);
        // getString makes "key" required in the JSON.
        entry.setKey(jsonObject.getString("key"));
        return(entry);
    }

    public JSONObject toJSON(DataShapeDefinition td)   throws Exception   {
        JSONObject jsonObject = JSONUtilities.createJSON();
        writeDataEntryToJSON(jsonObject,this,td);
        jsonObject.put("key",getKey());
        return(jsonObject);
    }

    /**
     * Uses the entity passed in, not this one. On failure it returns an empty InfoTable, whereas
     * GenericEntry.toInfoTable returns null.
     */
    public InfoTable toInfoTable(DataTableEntry entity, DataShapeDefinition type, String name)   {
        try {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(type);
            it.addRow(entity.toValueCollection());
            return(it);
        }
        catch(Exception ex) { return(new InfoTable()); }
    }
}

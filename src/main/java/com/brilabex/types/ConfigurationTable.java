/*
 * Holds a table of configuration values on top of InfoTable, adding a name, a description, a
 * multi-row flag and an ordinal to the inherited data shape and rows. Tables come from
 * createFromDataShape, which seeds a single-row table with field defaults, or from fromXML and
 * fromJSON. Those two read the metadata, then the data shape, and only then the rows, which are
 * typed against that shape. toXML and toJSON write the same metadata and shape back out, and
 * cloneStructure and clone copy the metadata with or without the rows.
 */
package com.brilabex.types;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationTable extends InfoTable implements Cloneable {
    /**
     * This is the ordinal that each new table starts with, unless a setter or parser replaces it.
     */
    public static int DEFAULT_ORDINAL = 0;

    protected String _name = "";
    protected String _description = "";
    protected boolean _isMultiRow;
    protected int _ordinal = DEFAULT_ORDINAL;

    /**
     * empty constructor
     */
    public ConfigurationTable() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription (String description) {
        _description = description;
    }

    public boolean isMultiRow() {
        return this._isMultiRow;
    }

    public void setMultiRow(boolean value) {
        this._isMultiRow = value;
    }

    public int getOrdinal() {
        return _ordinal;
    }

    public void setOrdinal(int value) {
        this._ordinal = value;
    }

    @Override
    public ConfigurationTable cloneStructure() {
        ConfigurationTable table = new ConfigurationTable();

        table.setName(getName());
        table.setDescription(getDescription());
        table.setMultiRow(isMultiRow());
        table.setOrdinal(getOrdinal());
        table.setDataShape(getDataShape().clone());
        return table;
    }

    @Override
    public ConfigurationTable clone() {
        ConfigurationTable table = this.cloneStructure();

        // Each row is cloned before it is added, so the two tables do not share ValueCollection
        // objects.
        for (ValueCollection row : this._rows) {
            table.addRow(row.clone());
        }
        return table;
    }

    /**
     * Creates a configuration table from the data shape. A single row table
     * gets one row filled with the field defaults.
     * @param name the configuration table name
     * @param dataShape the data shape
     * @param isMultiRow whether the table holds multiple rows
     * @param ordinal the table ordinal
     * @return the new configuration table
     */
    public static ConfigurationTable createFromDataShape(String name, DataShapeDefinition dataShape, Boolean isMultiRow, int ordinal) {
        ConfigurationTable table = new ConfigurationTable();
        try {
            table.setName(name);
            table.setDataShape(dataShape);
            table.setMultiRow(isMultiRow);
            table.setOrdinal(ordinal);

            ValueCollection values;

            // Multi-row tables start empty. A single-row table gets one row, and each field takes
            // its own default value if it has one. A non-nullable field without a default gets the
            // base type default instead; for example, a NUMBER field gets 0.0 and a STRING field
            // gets an empty string. A nullable field without a default is left out of the row.
            if (!isMultiRow) {
                values = new ValueCollection();

                for (FieldDefinition field : table.getDataShape().getFields().values()) {
                    IPrimitiveType defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        values.put(field.getName(), defaultValue);
                    } else if (!field.isNullable()) {
                        values.put(field.getName(), BaseTypes.GetDefault(field.getBaseType()));
                    }
                }

                table.addRow(values);
            }
        } catch (Exception ex) {
            // nothing to do
        }

        return table;
    }

    public static ConfigurationTable fromXML(Element element) throws Exception {
        ConfigurationTable configurationTable = new ConfigurationTable();
        configurationTable.setName(element.getAttribute("name"));
        configurationTable.setDescription(element.getAttribute("description"));
        // If an attribute is missing, DOM getAttribute returns an empty string, so the parsed flag
        // and ordinal depend on how StringUtilities handles that.
        configurationTable.setMultiRow(StringUtilities.parseBoolean(element.getAttribute("isMultiRow")));
        configurationTable.setOrdinal(StringUtilities.parseInt(element.getAttribute("ordinal")));

        Element eDataShape = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());
        if (eDataShape != null) {
            configurationTable.setDataShape(DataShapeDefinition.fromXML(eDataShape));
        }

        Element eValues = XMLUtilities.getChildElementByTagName(element, "Rows");
        ValueCollectionList rows = new ValueCollectionList();
        if (eValues != null) {
            // Rows are typed against the data shape set just above, so the shape must be read
            // first. If there is no Rows element, the table gets an empty list.
            rows = ValueCollectionList.fromXMLTyped(eValues, configurationTable.getDataShape());
        }
        configurationTable.setRows(rows);

        return configurationTable;
    }

    @Override
    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);

        element.setAttribute("name", getName());
        element.setAttribute("description", getDescription());
        element.setAttribute("isMultiRow", Boolean.toString(isMultiRow()));
        element.setAttribute("ordinal", Integer.toString(getOrdinal()));

        // The child elements use the same tag names that fromXML looks up, the DataShape
        // relationship name and "Rows", so the output can be read back.
        Element eDataShape = getDataShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());
        element.appendChild(eDataShape);

        Element eValues = getRows().toXMLTyped(doc, new DataShapeDefinition(), "Rows");
        element.appendChild(eValues);

        return element;
    }

    public static ConfigurationTable fromJSON(JSONObject jsonObject) throws Exception {
        ConfigurationTable configurationTable = new ConfigurationTable();

        // "name" and "dataShape" are required, because org.json getString and getJSONObject throw
        // when a key is missing. Description, flag and ordinal fall back to an empty string, false
        // and 0.
        configurationTable.setName(jsonObject.getString("name"));
        configurationTable.setDescription(jsonObject.optString("description"));
        configurationTable.setMultiRow(jsonObject.optBoolean("isMultiRow", false));
        configurationTable.setOrdinal(jsonObject.optInt("ordinal", 0));

        JSONObject jsonDataShape = jsonObject.getJSONObject("dataShape");
        DataShapeDefinition dataShapeDefinition = DataShapeDefinition.fromJSON(jsonDataShape);
        configurationTable.setDataShape(dataShapeDefinition);

        JSONArray jsonRows = jsonObject.optJSONArray("rows");
        // When "rows" is absent, setRows is not called, so the table keeps the rows it was
        // constructed with.
        if (jsonRows != null) {
            ValueCollectionList rows = ValueCollectionList.fromJSONTyped(jsonRows, configurationTable.getDataShape());
            configurationTable.setRows(rows);
        }

        return configurationTable;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject json = JSONUtilities.createJSON();

        json.put("name", getName());
        json.put("description", getDescription());
        json.put("isMultiRow", isMultiRow());
        json.put("ordinal", getOrdinal());

        JSONObject jsonDataShape = getDataShape().toJSON();
        json.put("dataShape", jsonDataShape);

        // The "rows" key is always written: an empty array stands in for a table with no rows, so
        // readers always find the key.
        if (getRowCount() > 0) {
            JSONArray jsonRows = getRows().toJSONTyped(getDataShape());
            json.put("rows", jsonRows);
        } else {
            json.put("rows", new Object[0]);
        }

        return json;
    }
}

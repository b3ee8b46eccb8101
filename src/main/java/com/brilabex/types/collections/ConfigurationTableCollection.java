/*
 * Keeps configuration tables by name and reads or writes property values from each table's first
 * row. When a table has no rows, reads fall back to the field's declared default. The collection
 * converts to and from XML child elements, a JSON object keyed by table name, and a two-column
 * InfoTable of names and tables, and clone copies every table.
 */
package com.brilabex.types.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationTableCollection extends NamedObjectCollection<ConfigurationTable> {

    public ConfigurationTable getConfigurationTable(String tableName) {
        return this.get(tableName);
    }
    
    /**
     * Returns null for an unknown table or field. With no rows it gives the field's default value
     * if one is set and null otherwise; else it gives row 0's value. Only row 0 is read, even for
     * a multi-row table.
     */
    public java.lang.Object getValue(String tableName, String propertyName){
    	InfoTable table = getConfigurationTable(tableName);
    	if(table == null){
    		return null;
    	}
    	
    	if(table.getDataShape().getFieldDefinition(propertyName) == null){
    		return null;
    	}
    	if(table.getRowCount() <= 0 && table.getDataShape().getFieldDefinition(propertyName).getDefaultValue() != null){
    	    return table.getDataShape().getFieldDefinition(propertyName).getDefaultValue().getValue();
    	}
    	return table.getRowCount() <= 0 ? null : table.getRow(0).getValue(propertyName);
    }
    

    /**
     * Same lookup as getValue, but each null outcome becomes defaultValue, including a null stored
     * in row 0. The no-rows case tests hasDefaultValue instead of checking the default for null.
     */
    public java.lang.Object getValueWithDefault(String tableName, String propertyName, java.lang.Object defaultValue){
        InfoTable table = getConfigurationTable(tableName);
        if(table == null){
            return defaultValue;
        }
        
        if(table.getDataShape().getFieldDefinition(propertyName) == null){
            return defaultValue;
        }
        if(table.getRowCount() <= 0 && table.getDataShape().getFieldDefinition(propertyName).hasDefaultValue()){
            return table.getDataShape().getFieldDefinition(propertyName).getDefaultValue().getValue();
        }
        java.lang.Object value = table.getRowCount() <= 0 ? null : table.getRow(0).getValue(propertyName);
        return value == null ? defaultValue : value;
    }
    
    public Boolean isMultiRow(String tableName)
    {
        ConfigurationTable table = getConfigurationTable(tableName);
        if (table == null)
        {
            return false;
        }
        else
        {
            return table.isMultiRow();
        }
    }
    
    /**
     * Unlike getValue, ignores field defaults, so a table with no rows gives null.
     */
    public IPrimitiveType getPrimitive(String tableName, String propertyName){
        InfoTable table = getConfigurationTable(tableName);
        if(table == null){
            return null;
        }
        
        if(table.getRowCount() <= 0){
            return null;
        }
        
        return table.getRow(0).getPrimitive(propertyName);
    }
    
    /**
     * Converts value to the field's declared base type and sets it on the existing row-0
     * primitive, never adding a row. A missing table, an empty table or a missing field each
     * throws an exception naming the problem.
     */
    public void setValue(String tableName, String propertyName, java.lang.Object value) throws Exception{
    	InfoTable table = getConfigurationTable(tableName);
    	if(table != null){ 
    		if(table.getRowCount() > 0){
    		    IPrimitiveType rawValue = table.getRow(0).getPrimitive(propertyName);
    		    if(rawValue != null){
    		    	value = BaseTypes.ConvertToPrimitive(value, table.getDataShape().getFieldDefinition(propertyName).getBaseType()).getValue();
    		    	rawValue.setValue(value);
    		    }else{
    		    	throw new Exception("Table ["+tableName+"] does not have a field named ["+propertyName+"]");
    		    }
    		}else{
    		    throw new Exception("Table ["+tableName+"] does not have any data");
    		}
    	}else{
    	    throw new Exception("Table ["+tableName+"] does not exist");
    	}
    }

    
    /**
     * Copies name and description and clones each table, keying each copy by the table's own name
     * rather than by its current map key.
     */
    public ConfigurationTableCollection clone(){
    	ConfigurationTableCollection copy = new ConfigurationTableCollection();
    	copy.setName(this.getName());
    	copy.setDescription(this.getDescription());
    	for(ConfigurationTable table : this.values()){
    		copy.put(table.getName(), table.clone());
    	}
    	return copy;
    }
    
    /**
     * Builds a table with a name column and an infotable column holding each configuration table;
     * any exception while building makes it return null instead of throwing.
     */
    public InfoTable toInfoTable(){
    	try
    	{
	    		InfoTable it = new InfoTable();
	    		it.addField(new FieldDefinition("name", BaseTypes.STRING));
	    		it.addField(new FieldDefinition("configurationData", BaseTypes.INFOTABLE));
	    		for(ConfigurationTable infoTable : this.values())
	    		{
	    			ValueCollection values = new ValueCollection();
	    			values.put("name", new StringPrimitive(infoTable.getName()));
	    			values.put("configurationData", new InfoTablePrimitive(infoTable));
	    			it.addRow(values);
	    		}
	    		return it;
    	}catch(Exception ex)
    	{
    		return null;
    	}
    }

    /**
     * Build a ConfigurationTableCollection from the configuration table child elements of an XML element.
     */
    public static ConfigurationTableCollection fromXML(Element element) throws Exception{
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
        
        // Reads elements whose tag is the ConfigurationTable relationship name, keys each by its
        // name attribute, and skips any table that ConfigurationTable.fromXML returns as null.
        ArrayList<Element> alConfigurationTables = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name());
        for (Element eTable : alConfigurationTables) {
            String tableName = eTable.getAttribute("name");
            ConfigurationTable table = ConfigurationTable.fromXML(eTable);
            if(table != null){
                configurationData.put(tableName, table);
            }
        }

        return configurationData;
    }
    
    /**
     * Converts a collection of configuration tables to their XML representation
     * 
     * @return The root element of the XML structure
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element eInfoTables = doc.createElement(name);
        for (ConfigurationTable item : this.values()) {
            // Each table is written under the same tag name that fromXML looks for, so fromXML can
            // read the output back.
            Element eInfoTable = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name());
            eInfoTables.appendChild(eInfoTable);
        }
        return eInfoTables;
    }

	public static ConfigurationTableCollection fromJSON(JSONObject jsonObject) throws Exception {
		ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
		
		if(jsonObject != null){
			// JSONObject.getNames returns null for an object with no keys, hence the check; each
			// table is stored under its own parsed name, not the outer key, and null tables are
			// skipped.
			String[] keyNames = JSONObject.getNames(jsonObject);
			if(keyNames != null){
				for(String key : keyNames){
					JSONObject jsonTable = jsonObject.getJSONObject(key);
					ConfigurationTable table = ConfigurationTable.fromJSON(jsonTable);
					if(table != null){
						configurationData.put(table.getName(), table);
					}
				}
			}
		}
		
		return configurationData;
	}
	
	public JSONObject toJSON() throws Exception {
	    JSONObject jsonTables = JSONUtilities.createJSON();
	    for (ConfigurationTable table : this.values()) {
	        JSONObject jsonTable = table.toJSON();
	        // Keys each table by its name, the layout fromJSON reads back.
	        jsonTables.put(table.getName(), jsonTable);
	    }
	    return jsonTables;
	}
}

/*
 * Holds one row of typed values as a map from field name to primitive wrapper, and converts that
 * row to and from XML, JSON, an InfoTable and a NamedValueCollection. Setters pass raw objects
 * through BaseTypes.ConvertToPrimitive for a base type before storing them. The typed readers walk
 * a DataShapeDefinition to decide which fields to read and how to convert them, and fill in field
 * defaults. The list and lookup code rely on matches to compare rows field by field.
 */
package com.brilabex.types.collections;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * <P>ValueCollection class.</p>
 *
 * A ValueCollection is map of a column name and a primitive value.
 *
 */
public class ValueCollection extends HashMap<String, IPrimitiveType> implements Cloneable {

	// Primitive Management Functions

	public Object getSerializedValue(String name) throws Exception {
		// An absent key and a key mapped to null both give null here, so callers cannot tell them
		// apart; the other getters behave the same way.
		if (this.containsKey(name)) {
			IPrimitiveType value = this.get(name);
			if (value != null)
				return value.getSerializedValue();
			return null;
		} else
			return null;
	}

	/**
	 * The value is stored under the field definition's name. If conversion throws, put is never
	 * reached and any existing entry is left unchanged.
	 */
	public void SetValue(FieldDefinition fieldDefinition, Object value) throws Exception{
		this.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(value, fieldDefinition.getBaseType()));
	}

	public void SetValue(String name, Object value, BaseTypes baseType) throws Exception {
		this.put(name, BaseTypes.ConvertToPrimitive(value, baseType));
	}
	
	/**
	 * Each typed setter below only fixes the base type and delegates to SetValue.
	 */
	public void SetBooleanValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.BOOLEAN);
	}
	
	public void SetNumberValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.NUMBER);
	}
	
	public void SetIntegerValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.INTEGER);
	}
	
	public void SetImageValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.IMAGE);
	}
	
	public void SetTagsValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.TAGS);
	}
	
	public void SetInfoTableValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.INFOTABLE);
	}
	
	public void SetDateTimeValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.DATETIME);
	}
	
	public void SetStringValue(String name, Object o) throws Exception {
		SetValue(name, o, BaseTypes.STRING);
	}
	
	public void SetLocationValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.LOCATION);
	}
	
	public void SetXMLValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.XML);
	}

	public void SetJSONValue(String name, Object value) throws Exception {
		SetValue(name, value, BaseTypes.JSON);
	}
	
	public Object getJSONSerializedValue(String name) throws Exception {
		if (this.containsKey(name)) {
			IPrimitiveType value = this.get(name);
			if (value != null)
				return value.getJSONSerializedValue();
			return null;
		} else
			return null;
	}

	public Object getValue(String name) {
		if (this.containsKey(name)) {
			IPrimitiveType value = this.get(name);
			if (value != null)
				return value.getValue();
			return null;
		} else
			return null;
	}
	
	public String getStringValue(String name) {
		if (this.containsKey(name)) {
			IPrimitiveType value = this.get(name);
			if (value != null)
				return value.getStringValue();
			return null;
		} else
			return null;
	}

	public IPrimitiveType getPrimitive(String name) {
		if (this.containsKey(name)) {
			return this.get(name);
		} else
			return null;
	}
	
	@Override
	public ValueCollection clone() {
		ValueCollection values = new ValueCollection();
		// Each primitive is copied with its own clone, and every entry must be non-null for this
		// loop to finish.
		for(String col : this.keySet())
			values.put(col, this.get(col).clone());
		return values;
	}
	
	/**
	 * This function always looks at the set fields of the object on the left so if they match the ones on the right the result is true
	 * 
	 * @param valuesToCompare
	 * @return
	 */
	public boolean matches(ValueCollection valuesToCompare) {
		// Matching is one-directional: only this collection's keys are checked, and extra keys in
		// the argument are ignored. For example, {a:1} matches {a:1,b:2}, but {a:1,b:2} does not
		// match {a:1}. A missing key, a null value on this side (which ends in the catch) or any
		// compare error gives false.
		for (String key : this.keySet()) {
			IPrimitiveType myValue = this.getPrimitive(key);
			IPrimitiveType otherValue = valuesToCompare.getPrimitive(key);
			if (otherValue == null)
				return false;
			try {
				if (myValue.compare(myValue, otherValue) == 0)
					continue;
				return false;
			} catch (Exception eCompare) {
				return false;
			}
		}
		return true;
	}

	// Static Formatting and Conversion Functions
	public static ValueCollection fromXMLTyped(Element element, DataShapeDefinition type) throws Exception {
		ValueCollection values = new ValueCollection();
		NodeList nlValues = element.getChildNodes();
		for (int i = 0; i < nlValues.getLength(); i++) {
			Node nValue = nlValues.item(i);
			// Only element children count, so text and whitespace nodes are skipped. Elements
			// whose names are not in the shape are dropped.
			if (nValue.getNodeType() == Node.ELEMENT_NODE) {
				Element eValue = (Element) nValue;
				String sFieldName = eValue.getNodeName();
				FieldDefinition fieldDefinition = type.getFieldDefinition(sFieldName);
				if (fieldDefinition == null)
					continue;	// Field Missing from Type
				try {
					IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eValue, fieldDefinition.getBaseType());
					if (value != null)
						values.put(eValue.getNodeName(), value);
				} catch (Exception eConvert) {
					// Unlike the JSON reader, a conversion failure here aborts the whole row, and
					// the message names the field.
					throw new Exception("Conversion Error on Field " + sFieldName + " : " + eConvert.getMessage());
				}
			}
		}
		// Add Default Values
		for (FieldDefinition field : type.getFields().values())
			if (values.get(field.getName()) == null && field.getDefaultValue() != null)
				values.put(field.getName(), field.getDefaultValue());
		// By this point, each shape field that stayed unset has received its default if it has
		// one, so an element with no children yields a row of defaults only.
		return values;
	}


	public Element toXMLTyped(Document doc, DataShapeDefinition td, String name) throws Exception {
		Element eValues = doc.createElement(name);
		// Elements come from this collection's own keys in map order, not from the shape. A null
		// entry produces no element, and null XML content leaves the field element empty.
		for (String fieldName : this.keySet()) {
			Element eValue = doc.createElement(fieldName);
			IPrimitiveType value = this.getPrimitive(fieldName);
			if (value != null) {
				Node eContent = this.getPrimitive(fieldName).convertToXML(eValue);
				if (eContent != null)
					eValue.appendChild(eContent);
				eValues.appendChild(eValue);
			}
		}
		return eValues;
	}

	/**
	 * The argument must be a JSONObject, or the cast throws. Fields are driven by the shape, so
	 * extra JSON keys are ignored. A missing key and JSON null are treated alike and fall back to
	 * the default. A conversion failure is swallowed: the default is used if there is one,
	 * otherwise the field is left out.
	 */
	public static ValueCollection fromJSONTyped(Object object, DataShapeDefinition type) throws Exception {
		// Type Info *Required*
		JSONObject jsonRow = (JSONObject) object;

		ValueCollection values = new ValueCollection();
		for (FieldDefinition field : type.getFields().values()) {
			Object oValue = jsonRow.opt(field.getName());
			if (oValue != null && oValue != JSONObject.NULL) {
				IPrimitiveType newValue = null;
				try {
					newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());
					if (newValue != null)
						values.put(field.getName(), newValue);
				} catch (Exception eConvert) {
					if (field.getDefaultValue() != null)
						values.put(field.getName(), field.getDefaultValue());
				}
			} else {
				if (field.getDefaultValue() != null)
					values.put(field.getName(), field.getDefaultValue());
			}
		}
		return values;
	}
	
	/**
	 * No defaults are applied here, and conversion errors propagate instead of being replaced.
	 */
	public static ValueCollection fromJSONTypedWithoutDefaults(JSONObject jsonObject, DataShapeDefinition type) throws Exception {
		ValueCollection values = new ValueCollection();
		for (FieldDefinition field : type.getFields().values()) {
			Object oValue = jsonObject.opt(field.getName());
			if (oValue != null && oValue != JSONObject.NULL) {
				IPrimitiveType newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());
				if (newValue != null)
					values.put(field.getName(), newValue);
			}
		}
		return values;
	}

	/**
	 * Only shape fields are written, and absent or null ones are omitted; toJSON below writes
	 * every own key instead.
	 */
	public JSONObject toJSONTyped(DataShapeDefinition td) throws Exception {
		JSONObject row = JSONUtilities.createJSON();
		for (FieldDefinition field : td.getFields().values()) {
			Object value = this.getJSONSerializedValue(field.getName());
			if (value != null)
				row.put(field.getName(), value);
		}
		return row;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject row = JSONUtilities.createJSON();
		for (String fieldName : this.keySet()) {
			Object value = this.getJSONSerializedValue(fieldName);
			if(value!=null){
				row.put(fieldName, value);
			}
		}
		return row;
	}

	public boolean has(String name) {
		return this.containsKey(name);
	}
	
	public InfoTable toInfoTable() {
		InfoTable dt = new InfoTable();
		for(String column : this.keySet()) {
			IPrimitiveType value = this.get(column);
			// Each column takes its type from the stored value, so every value must be non-null.
			// The single row added is this collection itself.
			dt.addField(new FieldDefinition(column,value.getBaseType()));
		}
		dt.addRow(this);
		return dt;
	}
	
	public InfoTable toInfoTable(final String name) {
		return toInfoTable();
	}
    
    public NamedValueCollection toNamedValueCollection() {
    	NamedValueCollection namedValues = new NamedValueCollection();
    	for (String key : this.keySet()) {
    		// Each primitive is unwrapped through getValue, so a null entry stays null.
    		namedValues.put(key, this.getValue(key));
    	}
    	return namedValues;
    }
}

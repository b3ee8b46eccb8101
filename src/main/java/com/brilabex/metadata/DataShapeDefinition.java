/*
 * Describes a data shape as a FieldDefinitionCollection keyed by field name. Constructors, fromXML
 * and fromJSON fill that collection, and the queries and compare scan its values. clone builds new
 * FieldDefinition instances through FieldDefinition.clone, while shallowClone reuses the same
 * ones. XML and JSON output is built by handing each field to its own toXML or toJSON.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Represents a data shape as a collection of field definitions
 */
public class DataShapeDefinition implements Cloneable {
	public static int MAX_RECURSION_DEPTH = 5;
	
	protected FieldDefinitionCollection _fields = new FieldDefinitionCollection();

	public DataShapeDefinition() {
	}
	
	/**
	 * Keeps the given collection by reference, so later changes made through either holder are
	 * seen by both.
	 */
	public DataShapeDefinition(FieldDefinitionCollection fields) {
		_fields = fields;
	}
	
	/**
	 * Copies the list's entries into a fresh collection through its addFieldDefinition; the list
	 * itself is not retained.
	 */
	public DataShapeDefinition(ArrayList<FieldDefinition> fields) {
		_fields = new FieldDefinitionCollection();
		for(FieldDefinition field : fields) {
			_fields.addFieldDefinition(field);
		}
	}
	
	public boolean hasField(String name) {
		return _fields.containsKey(name);
	}
	
	public boolean hasPrimaryKey() {
		for(FieldDefinition field : _fields.values()) {
			if(field.isPrimaryKey()) return true;
		}
		return false;
	}
	
    /**
     * The key is taken from field.getName(), so a null field throws NullPointerException here, and
     * a second field with the same name goes to the same key.
     */
    public void addFieldDefinition(FieldDefinition field) {
    	_fields.put(field.getName(), field);
    }
    
    public FieldDefinition getFieldDefinition(String name) {
    	return _fields.get(name);
    }
    
    public FieldDefinitionCollection getFields() {
    	return _fields;
    }
    
    public void setFields(FieldDefinitionCollection fields) {
    	this._fields = fields;
    }
    
    /**
     * Deep copy: each field is cloned, which also clones its aspects and any local data shape, and
     * fields are added in getOrderedList order.
     */
    public DataShapeDefinition clone() {
    	DataShapeDefinition td = new DataShapeDefinition();
    	ArrayList<FieldDefinition> fields = _fields.getOrderedList();
    	for(FieldDefinition field : fields) {
    		td.addFieldDefinition(field.clone());
    	}
    	return td;
    }
    
    /**
     * Only the collection is new; the FieldDefinition objects are shared, so changing a field
     * through the copy also changes it in this shape.
     */
    public DataShapeDefinition shallowClone() {
    	DataShapeDefinition td = new DataShapeDefinition();
    	ArrayList<FieldDefinition> fields = _fields.getOrderedList();
    	for(FieldDefinition field : fields) {
    		td.addFieldDefinition(field);
    	}
    	return td;
    }
    
    public boolean matches(DataShapeDefinition ds1) {
    	return compare(ds1, this);
    }
    
	/**
	 * Only the field count, the field names and the base types are compared; aspects, ordinals and
	 * descriptions are ignored. For example, {a:STRING, b:NUMBER} against {a:STRING, b:STRING} has
	 * equal sizes and passes a, then returns false at b. A null argument throws
	 * NullPointerException.
	 */
	public static boolean compare(DataShapeDefinition ds1, DataShapeDefinition ds2) {
		if(ds1.getFields().size() != ds2.getFields().size())
			return false;
		
		for(FieldDefinition field : ds1.getFields().values()) {
			FieldDefinition field2 = ds2.getFieldDefinition(field.getName());
			if(field2 == null)
				return false;
			if(field2.getBaseType() != field.getBaseType())
				return false;
		}
		return true;
	}
	
	/**
	 * Returns at the first TEXT or HTML field, so an empty shape gives false.
	 */
	public boolean hasTextContent() {
		for (FieldDefinition fieldDefinition : getFields().values()) {
			if (fieldDefinition.getBaseType() == BaseTypes.TEXT || fieldDefinition.getBaseType() == BaseTypes.HTML){
				return true;
			}
		}
		return false;
	}

	public DataShapeDefinition toSimpleDataShape() {
		return this.clone();
	}

	
	/**
	 * A missing FieldDefinitions child leaves the empty collection, so the result is a shape with
	 * no fields. Any failure while reading is rethrown as a new Exception that names the element's
	 * name attribute, and the original cause is not attached.
	 */
	public static DataShapeDefinition fromXML(Element element)  throws Exception {
		DataShapeDefinition dataShape = new DataShapeDefinition();
		
        // Read field definitions from XML
		try {
	        Element eFields = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
	        if(eFields != null) {
	        	FieldDefinitionCollection fields = FieldDefinitionCollection.fromXML(eFields);
	        	dataShape.setFields(fields);
	        }
		}
		catch(Exception err) {
			throw new Exception("Error in reading datashape " + element.getAttribute("name") + " from XML.");
		}
		return dataShape;
	}
	
	/**
	 * Wraps all fields in one FieldDefinitions child element, with one FieldDefinition element per
	 * field in values() iteration order; each field writes its own ordinal.
	 */
	public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        
        // List field definitions
        Element elementFields = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
        for(FieldDefinition field : this.getFields().values()) {
            Element eField = field.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name());
            elementFields.appendChild(eField);
        }
        element.appendChild(elementFields);
		return element;
	}

	/*
	 * JSON Serialization
	 */
	public static DataShapeDefinition fromJSON(JSONObject jsonObject) throws Exception {
		DataShapeDefinition dataShape = new DataShapeDefinition();
        // getJSONObject throws when "fieldDefinitions" is absent, unlike fromXML, which tolerates
        // a missing field list.
        JSONObject jsonFields = jsonObject.getJSONObject("fieldDefinitions");
        FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(jsonFields);
        dataShape.setFields(fields);
		
		return dataShape;
	}

	
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		
        // Write field definitions to a JSON object keyed by field name
        JSONObject jsonFields = JSONUtilities.createJSON();
        // Each field's JSON is stored under the field's name, which matches the name-keyed object
        // that fromJSON reads back.
        for(FieldDefinition field : this.getFields().values()) {
            JSONObject jsonField = field.toJSON();
            jsonFields.put(field.getName(), jsonField);
        }
		jsonObject.put("fieldDefinitions", jsonFields);
		return jsonObject;
	}
}

/*
 * Names an entity by a name and a relationship type, and resolves that pair through the entity
 * manager singleton when needed. A name such as device:sensor is multi-part: the part before the
 * first colon names the containing entity, which is looked up under the type's container type.
 * Static factories build references from a lookup by name, from XML elements or from JSON objects,
 * and matching methods serialize back to XML, JSON and value collections.
 */
package com.brilabex.entities;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityReference {
	private BrilabexRelationshipTypes _type;
	private String _name;
	
	/**
	 * The empty name and the Unknown type mean this reference fails validateEntityReference until
	 * both are set.
	 */
	public EntityReference() {
		_name = "";
		_type = BrilabexRelationshipTypes.Unknown;
	}
	
	public EntityReference(RootEntity entity) {
		_name = entity.getName();
		_type = entity.getEntityType();
	}
	
	public EntityReference(String name, BrilabexRelationshipTypes type) {
		_name = name;
		_type = type;
	}
	
	public EntityReference(String name, short code) {
		_name = name;
		try {
			// Any code that fromCode rejects falls back to Unknown instead of propagating, and the
			// string constructor below does the same for names that valueOf rejects.
			_type = BrilabexRelationshipTypes.fromCode(code);
		}
		catch(Exception eType) {
			_type = BrilabexRelationshipTypes.Unknown;
		}
	}
	
	public EntityReference(String name, String type) {
		_name = name;
		try {
			_type = BrilabexRelationshipTypes.valueOf(type);
		}
		catch(Exception eType) {
			_type = BrilabexRelationshipTypes.Unknown;
		}
	}
	
	public BrilabexRelationshipTypes getType() {
		return _type;
	}

	public void setType(BrilabexRelationshipTypes value) {
		_type = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}
	
	public RootEntity getReference() {
		if(isMultiPartName()) {
			String parts[] = _name.split(":");
			// Only the segment before the colon is looked up, under the container type, so a
			// reference of the form parent:child resolves to the parent entity.
			return BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(_type.getContainerType(), parts[0]);
		}
		else {
			return BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(_type, _name);
		}
	}
	
	/**
	 * The checks run from cheapest to costliest: name, null type, Unknown type, membership in the
	 * allowed set. The entity manager lookup comes last, so a disallowed type never triggers a
	 * lookup.
	 */
	public void validateEntityReference(HashSet<BrilabexRelationshipTypes> types) throws Exception {
		// Name Required
		if(StringUtilities.isNullOrEmpty(getName())) {
			throw new Exception("Invalid Entity Refeference (No Name Provided)");
		}
		
		// Type Required
		if(getType() == null) {
			throw new Exception("Invalid Entity Type (No Type Provided)");
		}
		
		// We Don't Accept An Unknown Type (Entity Level ;))
		if(getType() == BrilabexRelationshipTypes.Unknown) {
			throw new Exception("Invalid Entity Type (Unknown Type Provided)");
		}
		
		// Make Sure This Type Is In Our Allowed List
		if(!types.contains(getType())) {
			throw new Exception("Invalid Entity Type : " + toDisplayString());
		}
		
		// Confirm The Reference
		if(getReference() == null) {
			throw new Exception("Invalid Entity Reference: " + toDisplayString());
		}
	}
	
	/**
	 * For a name like a:b this returns a. Without a colon it returns the whole name.
	 */
	public String getEntityName() {
		if(isMultiPartName()) {
			String parts[] = _name.split(":");
			return parts[0];
		}
		return _name;
	}
	
	public String getSubEntityName() {
		if(isMultiPartName()) {
			String parts[] = _name.split(":");
			// With several colons only the second segment comes back, so a:b:c yields b.
			return parts[1];
		}
		return null;
	}

	public String getDescription() {
		RootEntity entityReference = getReference();
		if(entityReference != null) {
			return entityReference.getDescription();
		}
		// An unresolvable reference yields an empty description rather than an error.
		return "";
	}
	
	public boolean isMultiPartName() {
		// The index must be greater than zero, so a name that starts with a colon, such as :x, is
		// treated as single-part.
		return _name.indexOf(':') > 0;
	}
	
	/**
	 * findByName
	 * 
	 * Given a name, if the entity exists, return a new EntityReference object
	 * for the given name
	 * 
	 * @param name
	 * @return
	 */
	public static EntityReference findByName(String name) throws Exception {
		return findByName(name, BrilabexRelationshipTypes.Unknown);
	}
	
	/**
	 * findByName
	 * 
	 * Given a name, if the entity exists, return a new EntityReference object
	 * for the given name
	 * 
	 * @param name
	 * @return
	 */
	public static EntityReference findByName(String name, BrilabexRelationshipTypes type) throws Exception {
		RootEntity entityReference = null;
		
		// A null or Unknown type widens the search to a lookup by name alone, and a specific type
		// narrows it to that type.
		if(type != null && type != BrilabexRelationshipTypes.Unknown) {
			entityReference = BrilaBexEntityManager.getInstance().getEntityByEntityType(type, name);
		}
		else {
			entityReference = BrilaBexEntityManager.getInstance().getEntityByName(name);
		}
		if(entityReference == null) {
			throw new Exception("Invalid Entity Name : " + name);
		}
		
		// The returned reference copies the found entity's own name and type, not the arguments,
		// so an Unknown type comes back filled in.
		return new EntityReference(entityReference);
	}
	
	/**
	 * findByNameDirect
	 * 
	 * Given a name, if the entity exists, return a new EntityReference object
	 * for the given name
	 * 
	 * @param name
	 * @return
	 */
	public static EntityReference findByNameDirect(String name) throws Exception {
		return findByNameDirect(name, BrilabexRelationshipTypes.Unknown);
	}
	
	/**
	 * findByNameDirect
	 * 
	 * Given a name, if the entity exists, return a new EntityReference object
	 * for the given name
	 * 
	 * @param name
	 * @return
	 */
	public static EntityReference findByNameDirect(String name, BrilabexRelationshipTypes type) throws Exception {
		// Same flow as findByName, but it uses the manager's Direct lookups.
		RootEntity entityReference = null;
		
		if(type != null && type != BrilabexRelationshipTypes.Unknown) {
			entityReference = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(type, name);
		}
		else {
			entityReference = BrilaBexEntityManager.getInstance().getEntityByNameDirect(name);
		}
		
		if(entityReference == null) {
			throw new Exception("Invalid Entity Name : " + name);
		}
		
		return new EntityReference(entityReference);
	}
	
	public boolean matches(EntityReference entityReference) {
		if(entityReference != null && entityReference.getName() != null && entityReference.getType() != null) {
			// Type is compared by identity, which suffices for enum constants, and the name
			// comparison is case-sensitive. A null argument, name or type gives false.
			return ((entityReference.getType() == getType()) && entityReference.getName().equals(getName()));
		}
		else {
			return false;
		}
	}

	public ValueCollection toValueCollection(){
		ValueCollection values = new ValueCollection();
		
		values.put("name", new StringPrimitive(getName()));
		values.put("type", new StringPrimitive(getType().name()));
		
		return values;
	}
	
	public InfoTable toInfoTable(){
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("type", BaseTypes.STRING));
		
		it.addRow(toValueCollection());
		return it;
	}
	
	@Override
	public String toString() {
		// Produces name:type, so a reference named pump of some type T prints as pump:T.
		return getName() + ":" + getType().name();
	}
	
	/**
	 * The name comes from the name attribute, or else from principalName. If neither is set, an
	 * InvalidRequestException with a not-acceptable status is thrown.
	 */
	public static EntityReference fromXML(Element element) throws Exception {
    	String name = element.getAttribute("name");
    	 if (StringUtilities.isNullOrEmpty(name)) {
 			name = element.getAttribute("principalName");
 			if (StringUtilities.isNullOrEmpty(name)) {
 				throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
 			}
 		}
    	// Unlike the code-based and string constructors, this valueOf is not caught, so a missing
    	// or unknown type attribute makes the call fail.
    	BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(element.getAttribute("type"));
    	
    	return new EntityReference(name, type);
    }
	
	public static EntityReference fromXMLWithDefault(Element element, BrilabexRelationshipTypes defaultType) throws Exception {
    	String name = element.getAttribute("name");
    	 if (StringUtilities.isNullOrEmpty(name)) {
 			name = element.getAttribute("principalName");
 			if (StringUtilities.isNullOrEmpty(name)) {
 				throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
 			}
 		}
    	BrilabexRelationshipTypes type = defaultType;
    	// hasAttribute keeps the default type when the attribute is absent, while a present but
    	// unknown value still throws from valueOf.
    	if(element.hasAttribute("type")){
    		type = BrilabexRelationshipTypes.valueOf(element.getAttribute("type"));
    	}
    	
    	return new EntityReference(name, type);
    }
	
    public Element toXML(Document doc, String name) {
    	Element element = doc.createElement(name);
    	
    	element.setAttribute("name", getName());
    	element.setAttribute("type", getType().name());
    	
    	return element;
    }
    
    public static EntityReference fromJSONWithDefault(JSONObject jsonObject, BrilabexRelationshipTypes defaultType) throws Exception {
    	// optString is used so that a missing name falls through to principalName instead of
    	// throwing.
    	String name = jsonObject.optString("name");
   	 	if (StringUtilities.isNullOrEmpty(name)) {
			name = jsonObject.optString("principalName");
			if (StringUtilities.isNullOrEmpty(name)) {
				throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
   	 	}

   	 	BrilabexRelationshipTypes type = defaultType;
   	 	if(jsonObject.has("type")) {
   	 		type = BrilabexRelationshipTypes.valueOf(jsonObject.getString("type"));
   	 	}
    	
    	return new EntityReference(name, type);
    }
	
    public static EntityReference fromJSON(JSONObject jsonObject) throws Exception {
   	 	// getString throws when the key is absent, so fromJSON requires both name and type keys.
   	 	// There is no principalName fallback here.
   	 	String name = jsonObject.getString("name");
   	 	if (StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
   	 	}
    	BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(jsonObject.getString("type"));
    	
    	return new EntityReference(name, type);
    }
    
    public JSONObject toJSON() throws Exception {
    	JSONObject jsonObject = JSONUtilities.createJSON();
    	
    	jsonObject.put("name", getName());
    	jsonObject.put("type", getType().name());
    	
    	return jsonObject;
    }
    
    /**
     * Puts the type first, as type/name, unlike toString's name:type.
     */
    public String toDisplayString() {
    	return getType().name() + "/" + getName();
    }
}

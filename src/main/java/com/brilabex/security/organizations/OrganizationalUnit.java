/*
 * Models a named organizational unit whose members are entity references kept in a type-keyed map,
 * and exposes add, delete, list and query operations over them. Members read from XML or JSON go
 * into a separate imported-members map while an import is active on the thread, and into the
 * members map otherwise. toXML and toJSON fold any imported members into the members map and then
 * null out the imported map before writing. Query results come back as an InfoTable in the
 * EntityReferenceWithDescription data shape, sorted by name. The unit also carries an
 * OrganizationalUnitVector set that this class only stores and returns.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that represents an organizational unit
 *
 */
public class OrganizationalUnit extends NamedObject {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OrganizationalUnit.class);
	
	//This is ONLY used for serialization
	public EntityReferenceTypeMap _importedMembers = new EntityReferenceTypeMap();
	/**
	 * Live membership; the mutators, queries and serializers all read or replace this map.
	 */
	public EntityReferenceTypeMap _members = new EntityReferenceTypeMap();
	protected OrganizationalUnitVector _vector = new OrganizationalUnitVector();
	
	public OrganizationalUnit(){}
			
	
	/**
	 * Replaces the whole membership rather than merging: the map is reset first, so a null table
	 * leaves the unit with no members. Each row's name and type columns go through AddMember, so
	 * one bad type aborts partway with earlier rows already added.
	 */
	public void AssignMembers(InfoTable members) throws Exception {
		_members = new EntityReferenceTypeMap();
		if(members != null){
			ValueCollection row;
			String  name;
			String  type;

			for (Object oRow : members.getRows()) {
				row = (ValueCollection)oRow;
				name = (String)row.getValue("name");
				type = (String)row.getValue("type");
				AddMember(name,type);
			}
		}
	}
	public OrganizationalUnitVector getOrganizationalUnitVector(){
		return _vector;
	}
	public void setOrganizationalUnitVector(OrganizationalUnitVector value){
		_vector = value;
	}
	/**
	 * An empty or null type means Unknown. A name that is not a BrilabexRelationshipTypes
	 * constant is reported as a not-acceptable request, not as an enum error.
	 */
	public void AddMember(String member, String type) throws Exception{
		BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;
		if(StringUtilities.isNonEmpty(type)){
			try{
				entityType = BrilabexRelationshipTypes.valueOf(type);
			}
			catch(Exception eType){
				throw new InvalidRequestException("Invalid Type: [" + type + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		EntityReference entityReference = EntityReference.findByName(member, entityType);
		addMember(entityReference);	
	}
	
	/**
	 * Parses the type as AddMember does, then resolves the reference by name and removes it from
	 * the members map.
	 */
	public void DeleteMember(String member, String type) throws Exception{
		BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;
		if(StringUtilities.isNonEmpty(type)){
			try{
				entityType = BrilabexRelationshipTypes.valueOf(type);
			}
			catch(Exception eType){
				throw new InvalidRequestException("Invalid Type: [" + type + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		EntityReference entityReference = EntityReference.findByName(member, entityType);
		deleteMember(entityReference);		
	}

	public void addMember(EntityReference member) throws Exception{
		_members.addMember(member);
	}
	
	public void deleteMember(EntityReference member) throws Exception{
		_members.removeMember(member);
	}
	
	/**
	 * Lists every member with no type or name filter.
	 */
	public InfoTable GetMembers() throws Exception{
		return QueryMembers(null, null, new Double(500));
	}
	
	/**
	 * Looks the member up through the name filter and throws a not-found request error when no row
	 * matches, so callers get either a non-empty table or an exception.
	 */
	public InfoTable GetMember(String member) throws Exception {
		InfoTable result = QueryMembers(null, member, new Double(500));
		if(result.getRowCount() > 0)
			return result;
		throw new InvalidRequestException("Member " + member + " does not exist in organization " + getName(), StatusCode.STATUS_NOT_FOUND);
	}
	
	/**
	 * Builds one row per member passing both filters, then sorts the rows by name.
	 */
	public InfoTable QueryMembers(JSONObject types, String filter, Double maxItems) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReferenceWithDescription");
		LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
		// Type names come from the items array of the types object; a name that is not a valid
		// type stops parsing silently, keeping only the names read before it, and an empty or
		// missing list means no type filtering at all.
		if(types != null){
			entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
			try{
				JSONArray typeNames = types.optJSONArray("items");
				if(typeNames != null){
					for(int i = 0; i< typeNames.length(); i++){
						entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
					}
				}
			}
			catch(Exception eParse){}				
		}
		LikeFilter nameFilter = null;
		// The name filter is a LikeFilter on the name column; a null filter means no name
		// filtering.
		if(filter != null){
			nameFilter = new LikeFilter("name", filter, true, true, false);
		}
		ValueCollection values;
		for(EntityReference member : _members.getEntityCollection()){
			// For example, items [User] keeps only User members; with the set empty, all types
			// pass.
			if(CollectionUtilities.isNonEmpty(entityTypes)){
				if(!entityTypes.contains(member.getType())){
					continue;
				}
			}
			if(nameFilter != null){
				if(!nameFilter.evaluateValue(new StringPrimitive(member.getName()))){
					continue;
				}
			}
			values = new ValueCollection();
			values.put("name", new StringPrimitive(member.getName()));
			values.put("description", new StringPrimitive(member.getDescription()));
			values.put("type", new StringPrimitive(member.getType().name()));
			it.addRow(values);
		}
		
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		it.sortRows(sorters);
		return it;
	}

	public EntityReferenceTypeMap getImportedMembers(){
		return _importedMembers;
	}
	public void setImportedMembers(EntityReferenceTypeMap value){
		_importedMembers = value;
	}
	/**
	 * After this call getImportedMembers returns null, which the serializers check for before
	 * merging.
	 */
	public void clearImportedMembers(){
		_importedMembers = null;
	}
	
	public EntityReferenceTypeMap getMembers(){
		return _members;
	}
	public void setMembers(EntityReferenceTypeMap value){
		_members = value;
	}
	/**
	 * Merges into the existing members map instead of replacing it as setMembers does.
	 */
	public void addMembers(EntityReferenceTypeMap members){
		_members.addMembers(members);
	}
	
	/**
	 * Returns a single-row table in the OrganizationalUnit shape, or null if building it fails for
	 * any reason.
	 */
	public InfoTable toInfoTable() {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.OrganizationalUnit);
			it.addRow(this.toValueCollection());
			return it;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	public static OrganizationalUnit fromXML(Element element) throws Exception {		
		OrganizationalUnit organizationalUnit;
		Element elementMembers = null;
		EntityReferenceCollection principals = null;
		EntityReferenceTypeMap members = null;
		
		organizationalUnit = new OrganizationalUnit();

		SerializationUtilities.readNameFromXML(element, organizationalUnit);
		members = new EntityReferenceTypeMap();
		
		// Without a Members child, both member maps keep their initial empty contents.
		elementMembers = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.Members.name());	
		if (elementMembers != null) {
			
			
			// Entries are read with User as the default type.
			principals = EntityReferenceCollection.fromXMLWithDefault(elementMembers, BrilabexRelationshipTypes.User);
			members.addMembers(principals);
			
			// During an import the parsed members are parked in the imported map, so they stay
			// separate until the next serialization merges them.
			if(ThreadLocalContext.isImportActive()){ 
				organizationalUnit.setImportedMembers(members);
			}
			else{
				organizationalUnit.setMembers(members);
			}
		}
		
		return organizationalUnit;
	}
	
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		Element eMembers  = null;
		
		SerializationUtilities.writeNameToXML(element, this);
		
		// Serializing mutates the unit: imported members are merged into the live map and the
		// imported map is set to null, so repeated calls write the same members and skip the
		// merge.
		if(getImportedMembers() != null){
			getMembers().addMembers(getImportedMembers().getEntityCollection());
			clearImportedMembers();
		};		
		
		eMembers = getMembers().getEntityCollection().toXML(doc,  BrilabexRelationshipTypes.Members.name());	
		
		element.appendChild(eMembers);
		return element;
	}
	
	public static OrganizationalUnit fromJSON(JSONObject jsonObject) throws Exception {		
		OrganizationalUnit organizationalUnit;
		JSONArray jsonMembers = null;
		EntityReferenceCollection principals = null;
		EntityReferenceTypeMap members = null;
		
		organizationalUnit = new OrganizationalUnit();

		SerializationUtilities.readNameFromJSON(jsonObject, organizationalUnit);
		members = new EntityReferenceTypeMap();
		
		// A missing or non-array members key leaves the member maps as initialized; entries
		// without a type default to User.
		jsonMembers = jsonObject.optJSONArray("members");	
		if (jsonMembers != null) {
			
			
			principals = EntityReferenceCollection.fromJSONWithDefault(jsonMembers, BrilabexRelationshipTypes.User);
			members.addMembers(principals);
			
			if(ThreadLocalContext.isImportActive()){ 
				organizationalUnit.setImportedMembers(members);
			}
			else{
				organizationalUnit.setMembers(members);
			}
		}
		return organizationalUnit;
	}
	
	public JSONObject toJSON() throws Exception {	
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		SerializationUtilities.writeNameToJSON(jsonObject, this);

		// Same merge-then-clear step as toXML, so either serializer leaves the imported map null.
		if(getImportedMembers() != null){
			getMembers().addMembers(getImportedMembers().getEntityCollection());
			clearImportedMembers();
		};
		
		JSONArray members = getMembers().getEntityCollection().toJSON();
		jsonObject.put("members", members);

		return jsonObject;
	}
}

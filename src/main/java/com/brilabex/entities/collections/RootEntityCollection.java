/*
 * Holds named RootEntity objects in a concurrent map, along with an owner, an ID and three
 * permission sets: design-time, run-time and visibility. Each add or delete of a permission first
 * changes the in-memory set and then writes that whole set as JSON onto the stored node found by
 * getID(). getID() returns null until setID is called. The static and instance serialization
 * methods rebuild or write the collection as XML or JSON, using a BaseManager to turn each entity
 * to and from its own form. Permissions go into the same element or object as the entities.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.persistence.IPersistableObject;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keys are entity names: fromXML and fromJSON store each entity under getName(). The overloads
 * below turn a null key into a null or false result before it reaches the superclass.
 */
public class RootEntityCollection extends SimplifiedConcurrentHashMap<String, RootEntity>
		implements IPersistableObject, IDesignTimeSecurable, IRunTimeSecurable, IVisibilitySecurable, INamedObject {

	protected String _name;
	protected String _description;
	protected String _id;
	/**
	 * Fixed at construction. getName returns its enum name, and toXML, toXMLExport and toInfoTable
	 * use it to find the manager that knows the entity type.
	 */
	protected BrilabexRelationshipTypes _collectionType;

	/**
	 * Starts as an empty reference. setOwner only replaces it in memory, and isOwner compares
	 * against whatever is held here.
	 */
	protected EntityReference _owner = new EntityReference();
	protected DesignTimePermissionCollection _designTimePermissions = new DesignTimePermissionCollection();
	protected RunTimePermissionCollection _runTimePermissions = new RunTimePermissionCollection();
	protected VisibilityPermissionCollection _visibilityPermissions = new VisibilityPermissionCollection();

	public RootEntityCollection(BrilabexRelationshipTypes type) {
		super();
		_name = "";
		_description = "";
		// Stays null until setID is called. Every persist method passes this value to
		// NodeUtilities to find the node to write.
		_id = null;
		_collectionType = type;
	}

	@Override
	public DesignTimePermissionCollection getDesignTimePermissions() {
		return _designTimePermissions;
	}

	@Override
	public void setDesignTimePermissions(DesignTimePermissionCollection value) {
		_designTimePermissions = value;
	}

	@Override
	public void addDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
		// Validation runs before the add, so a permission that fails it throws and leaves both the
		// in-memory set and the stored node unchanged.
		SecurityUtilities.validateDesignTimePermission(permission);
		getDesignTimePermissions().addPermission(permissionType, permission);
		persistDesignTimePermissions();
	}

	@Override
	public void deleteDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
		// Deletion skips validation. The remaining set is persisted whether or not the permission
		// was present.
		getDesignTimePermissions().deletePermission(permissionType, permission);
		persistDesignTimePermissions();
	}

	@Override
	public VisibilityPermissionCollection getVisibilityPermissions() {
		return _visibilityPermissions;
	}

	@Override
	public void setVisibilityPermissions(VisibilityPermissionCollection value) {
		_visibilityPermissions = value;
	}

	@Override
	public void addVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
		SecurityUtilities.validateVisibilityPermission(permission);
		getVisibilityPermissions().addPermission(permissionType, permission);
		persistVisibilityPermissions();
	}

	@Override
	public void deleteVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
		getVisibilityPermissions().deletePermission(permissionType, permission);
		persistVisibilityPermissions();
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public void setID(String value) {
		_id = value;
	}

	@Override
	public String getName() {
		// Ignores _name, so setName never changes what this returns.
		return getCollectionTypeAsString();
	}

	@Override
	public void setName(String value) {
		// Name gets derived from collection type
		_name = value;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String value) {
		_description = value;
	}

	@Override
	public boolean isOwner(EntityReference principal) {
		return _owner.matches(principal);
	}

	@Override
	public void setOwner(EntityReference principal) throws Exception {
		// A reference missing its name or type is rejected here, and the current owner is kept.
		if (principal == null || principal.getName() == null || principal.getType() == null)
			throw new Exception("Invalid Principal in SetOwner");

		// This function is not meant to be used for persistence
		_owner = principal;
	}

	@Override
	public EntityReference getOwner() {
		return _owner;
	}

	@Override
	public RunTimePermissionCollection getRunTimePermissions() {
		return _runTimePermissions;
	}

	@Override
	public void setRunTimePermissions(RunTimePermissionCollection value) {
		_runTimePermissions = value;
	}

	@Override
	public void addRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
			throws Exception {
		SecurityUtilities.validateRunTimePermission(permission);
		getRunTimePermissions().addPermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}

	@Override
	public void deleteRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
			throws Exception {
		getRunTimePermissions().deletePermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}

	@Override
	public void persistRunTimePermissions() throws Exception {
		// Writes the full current set under a fixed property name, replacing the previous value
		// rather than applying only the change.
		NodeUtilities.setJSONPropertyFromID(getID(), "runTimePermissions", getRunTimePermissions().toJSON());
	}

	@Override
	public void persistDesignTimePermissions() throws Exception {
		NodeUtilities.setJSONPropertyFromID(getID(), "designTimePermissions", getDesignTimePermissions().toJSON());
	}

	@Override
	public void persistVisibilityPermissions() throws Exception {
		NodeUtilities.setJSONPropertyFromID(getID(), "visibilityPermissions", getVisibilityPermissions().toJSON());

	}

	public String getCollectionTypeAsString() {
		// Throws NullPointerException if the collection was built with a null type.
		return getCollectionType().name();
	}

	public BrilabexRelationshipTypes getCollectionType() {
		return _collectionType;
	}

	@Override
	public RootEntity put(String key, RootEntity value) {
		return super.put(key, value);
	}

	public RootEntity remove(String key) {
		if (key == null)
			return null;
		return super.remove(key);
	}

	public boolean remove(String key, RootEntity value) {
		if (key == null)
			return false;
		return super.remove(key, value);
	}

	public boolean containsKey(String key) {
		if (key == null)
			return false;
		return super.containsKey(key);
	}

	public RootEntity get(String key) {
		if (key == null)
			return null;

		return super.get(key);
	}

	/**
	 * Same as containsKey, because keys are entity names. A null name gives false.
	 */
	public boolean containsEntity(String name) {
		return containsKey(name);
	}

	/**
	 * Returns a new list, so callers may change it without touching the map. String.compareTo
	 * order is case-sensitive, so keys "b", "A", "a" come back as "A", "a", "b".
	 */
	public ArrayList<String> getNames() {
		ArrayList<String> alNames = new ArrayList<String>();

		// Stuff all Keys into an ArrayList
		for (String s : keySet())
			alNames.add(s);

		// Sort them
		Collections.sort(alNames);

		return alNames;
	}

	// Method that counts only the elements that match the TagCollection
	public int countNames(TagCollection tagsToCompare) throws Exception {
		int nItemCount = 0;

		try {
			for (Object entity : values())
				if (((ITaggableObject) entity).getTags().matches(tagsToCompare))
					nItemCount++;
		} catch (Exception ex) {
			throw new Exception("Unable to get count : " + ex.getMessage());
		}
		return nItemCount;
	}

	public ArrayList<RootEntity> getOrderedList() {
		// Construct an ArrayList so we don't disturb the hash table
		int nItems = size();
		// Sized to the current count. Entities added concurrently after size() still fit, because
		// the list grows.
		ArrayList<RootEntity> alEntities = new ArrayList<RootEntity>(nItems);

		// Add all the items into the list
		for (RootEntity t : values())
			alEntities.add(t);

		// Now do the sort

		Comparator<RootEntity> comparator = new Comparator<RootEntity>() {
			@Override
			public int compare(RootEntity entry1, RootEntity entry2) {
				// Ignores case, unlike getNames, so "beta" and "Alpha" sort as "Alpha", "beta".
				return entry1.getName().compareToIgnoreCase(entry2.getName());
			}
		};

		Collections.sort(alEntities, comparator);

		return alEntities;
	}

	public InfoTable toInfoTable() {
		InfoTable dt = null;

		// Create the data table
		try {
			// If the "EntityReference" data shape cannot be built, an empty InfoTable is used
			// instead and rows are still added to it.
			dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReference");
		} catch (Exception eCreate) {
			dt = new InfoTable();
		}

		// Looked up once, so every row gets the same type: the entity type of the manager for this
		// collection type. It is not read from each entity.
		BrilabexRelationshipTypes entityType = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(getCollectionType()).getEntityType();
		// Add a row for each entity in the collection
		for (RootEntity item : this.values()) {
			// Values for row
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(item.getName()));
			values.put("type", new StringPrimitive(entityType.name()));

			// Add row
			dt.addRow(values);
		}

		SortCollection sorters = new SortCollection();
		// Rows are sorted on the "name" column after all have been added.
		sorters.addSort(new GenericSorter("name", true, false));
		// Now sort it
		dt.sortRows(sorters);

		return dt;
	}

	// ###################
	// SERIALIZATION CODE
	// ###################

	public static void readCollectionPermissionsFromJSON(JSONObject jsonObject, RootEntityCollection entity) throws Exception {
		// Reads the three sets one after another into the given collection. A failure in one stops
		// the later ones.
		EntitySerializationUtilities.readDesignTimePermissionsFromJSON(jsonObject, entity);
		EntitySerializationUtilities.readRunTimePermissionsFromJSON(jsonObject, entity);
		EntitySerializationUtilities.readVisibilityPermissionsFromJSON(jsonObject, entity);
	}

	public static void writeCollectionPermissionsToJSON(JSONObject jsonObject, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.writeDesignTimePermissionsToJSON(jsonObject, entity);
		EntitySerializationUtilities.writeRunTimePermissionsToJSON(jsonObject, entity);
		EntitySerializationUtilities.writeVisibilityPermissionsToJSON(jsonObject, entity);
	}

	
	public static void readCollectionPermissionsFromXML(Element element, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.readDesignTimePermissionsFromXML(element, entity);
		EntitySerializationUtilities.readRunTimePermissionsFromXML(element, entity);
		EntitySerializationUtilities.readVisibilityPermissionsFromXML(element, entity);
	}

	public static void writeCollectionPermissionsToXML(Document doc, Element element, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.writeDesignTimePermissionsToXML(element, entity);
		EntitySerializationUtilities.writeRunTimePermissionsToXML(element, entity);
		EntitySerializationUtilities.writeVisibilityPermissionsToXML(element, entity);
	}

	public static RootEntityCollection fromXML(BaseManager manager, Element element) throws Exception {
		// The new collection takes the manager's collection type, so getName on the result matches
		// that manager.
		RootEntityCollection collection = new RootEntityCollection(manager.getCollectionType());

		// Only child elements whose tag equals the manager's entity type name are parsed as
		// entities. Each is keyed by its parsed name, so a repeated name replaces the earlier
		// entity.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, manager.getEntityType().name());
		for(int i = 0; i < nlElements.size(); i++) {
			Element eRootEntity = nlElements.get(i);
			RootEntity rootEntity = manager.fromXML(eRootEntity);
			collection.put(rootEntity.getName(), rootEntity);
		}
		// Permissions are read from the collection element itself after all entities are loaded.
		readCollectionPermissionsFromXML(element, collection);
		return collection;
	}

	public Element toXML(Document doc, String name) throws Exception {
		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(_collectionType);
		Element eCollection = doc.createElement(name);
		for (RootEntity rootEntity : this.values()) {
			// Each entity is written under the manager's entity type name, which is the tag
			// fromXML looks for, so the output can be read back.
			Element eRootEntity = rootEntity.toXML(doc, manager.getEntityType().name());
			eCollection.appendChild(eRootEntity);
		}

		writeCollectionPermissionsToXML(doc, eCollection, this);
		return eCollection;
	}

	public Element toXMLExport(Document doc, String name) throws Exception {

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(_collectionType);
		Element eCollection = doc.createElement(name);
		for (RootEntity rootEntity : this.values()) {
			// System objects are left out of the export. The permission sets are still written in
			// full.
			if (!rootEntity.isSystemObject()) {
				Element eRootEntity = rootEntity.toXML(doc, manager.getEntityType().name());
				eCollection.appendChild(eRootEntity);
			}
		}

		writeCollectionPermissionsToXML(doc, eCollection, this);
		return eCollection;
	}

	public static RootEntityCollection fromJSON(BaseManager manager, JSONObject jsonObject) throws Exception {
		RootEntityCollection collection = new RootEntityCollection(manager.getCollectionType());
		// Permissions are read first and then written into a scratch object. The keys that appear
		// there are the ones the writer puts beside entities, and they are skipped below. An
		// entity whose name equals one of those keys would also be skipped.
		readCollectionPermissionsFromJSON(jsonObject, collection);
		// The permission keys are the ones the writer produces; they are not entities.
		JSONObject permissionKeys = JSONUtilities.createJSON();
		writeCollectionPermissionsToJSON(permissionKeys, collection);
		// JSONObject.getNames returns null for an object with no keys. The check turns that case
		// into an empty collection.
		String[] keyNames = JSONObject.getNames(jsonObject);
		if(keyNames != null){
			for (String key : keyNames) {
				if (permissionKeys.has(key))
					continue;
				// Each remaining value must be a JSON object, or getJSONObject throws. The entity
				// is keyed by its parsed name, not by the JSON key.
				RootEntity rootEntity = manager.fromJSON(jsonObject.getJSONObject(key));
				collection.put(rootEntity.getName(), rootEntity);
			}
		}
		return collection;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		for (RootEntity rootEntity : this.values()) {
			// Each entity is keyed by its name, and the permission keys are added afterwards into
			// the same object, sharing one key space with entity names.
			jsonObject.put(rootEntity.getName(), rootEntity.toJSON());
		}

		writeCollectionPermissionsToJSON(jsonObject, this);
		return jsonObject;
	}
}

/*
 * Models a group principal that holds a type-keyed map of member references (users or groups) and
 * exposes it as platform services for assigning, adding, deleting and querying members. Each
 * service that changes membership first updates the in-memory map and then writes the whole map as
 * a JSON array to the node's "members" property. Query services build InfoTables of name,
 * description and type rows, filtered by type and name and sorted by name. Reverse lookups find
 * the groups containing this group, and the organizations and units that list it or those groups.
 * On deserialization, members go to either the imported or the live map, depending on whether an
 * import is active on the current thread. Plain toXML/toJSON leave members out, and the export
 * variants append them.
 */
package com.brilabex.security.groups;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.GroupUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.types.InfoTable;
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
 * The Members mapping routes list queries to GetGroupMembers and single lookups to GetGroupMember,
 * with an empty delete service name.
 */
@SuppressWarnings("deprecation")
@BrilabexServiceMappings(
	mappings = {
			@BrilabexServiceMapping(
				name = "Members",
				description = "Group members",
				queryService = "GetGroupMember",
				deleteService = "",
				listService = "GetGroupMembers")
	})
public class Group extends ServiceProviderEntity
{
	// Used only by getOrganizationalEntities to report a failed organization scan.
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Group.class);
	
	// fromXML and fromJSON fill this instead of _members while an import is active on the thread.
	// clearImportedMembers sets it to null, so callers of getImportedMembers must handle null.
	public EntityReferenceTypeMap _importedMembers = new EntityReferenceTypeMap();
	// Live member map; the member services write it to the node through persistMembers after every
	// change.
	public EntityReferenceTypeMap _members = new EntityReferenceTypeMap();
	
	public void initializeEntity() throws Exception
	{
		super.initializeEntity();
	}
	
	public EntityReferenceTypeMap getMembers()
	{
		return _members;
	}
	// Only swaps the reference; nothing reaches the node until persistMembers runs.
	public void setMembers(EntityReferenceTypeMap members)
	{
		_members = members;
	}
	
	// Merges into the current map without the self-reference check or the persistence that
	// addMember applies.
	public void addMembers(EntityReferenceTypeMap members)
	{
		_members.addMembers(members);
	}
	
	// Each row's name and type columns go through AddMember. A bad type or self-reference in a
	// later row throws after earlier rows were stored, leaving those rows in place. A null table
	// leaves the group empty.
	@BrilabexServiceDefinition(
			name = "AssignMembers", 
			description = "Assign a list of users/groups to this group", 
			category="Members")
		public void AssignMembers(
				@BrilabexServiceParameter(name = "members", description = "Members", baseType = "INFOTABLE", aspects = {"dataShape:Principal"}) InfoTable members) 
			throws Exception
		{
			// Exact, case-sensitive name match: the group named "Users" cannot be edited through
			// AssignMembers, AddMember or DeleteMember.
			if(getName().equals("Users"))
			{
				throw new InvalidRequestException("Cannot Edit Members For The Users Group", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
			// The map is replaced and persisted before the loop, and every AddMember call persists
			// the whole map, so after the last row the stored list holds exactly the rows of the table.
			_members = new EntityReferenceTypeMap();
			persistMembers();
			if (members != null)
			{
				for (ValueCollection row : members.getRows())
				{
					String name = (String)row.getValue("name");
					String type = (String)row.getValue("type");
					AddMember(name, type);
				}
			}
		}
	
	@BrilabexServiceDefinition(
		name = "AddMember", 
		description = "Add a user/group to this group", 
		category="Members")
	public void AddMember(
			@BrilabexServiceParameter(name = "member", description = "Member", baseType = "STRING") String member,
			@BrilabexServiceParameter(name = "type", description = "Member type", baseType = "STRING") String type) 
		throws Exception
	{
		if(getName().equals("Users"))
		{
			throw new InvalidRequestException("Cannot Edit Members For The Users Group", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// A null or empty type keeps Unknown for the lookup. Otherwise valueOf needs the exact
		// constant name, so "Group" parses while "group" throws and is reported as a 406
		// InvalidRequestException.
		BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;
		if (StringUtilities.isNonEmpty(type))
		{
			try
			{
				entityType = BrilabexRelationshipTypes.valueOf(type);
			}
			catch (Exception eType)
			{
				throw new InvalidRequestException("Invalid Type: [" + type + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// addMember on the resolved reference applies the self-reference check and persists the
		// map.
		EntityReference entityReference = EntityReference.findByName(member, entityType);
		addMember(entityReference);
	}
	
	@BrilabexServiceDefinition(
		name = "DeleteMember", 
		description = "Remove a user/group from this group", 
		category="Members")
	public void DeleteMember(
			@BrilabexServiceParameter(name = "member", description = "Member", baseType = "STRING") String member,
			@BrilabexServiceParameter(name = "type", description = "Member type", baseType = "STRING") String type) 
		throws Exception
	{		
		if(getName().equals("Users"))
		{
			throw new InvalidRequestException("Cannot Edit Members For The Users Group", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// Same type parsing as AddMember, with Unknown used when no type is given.
		BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;
		if (StringUtilities.isNonEmpty(type))
		{
			try
			{
				entityType = BrilabexRelationshipTypes.valueOf(type);
			}
			catch (Exception eType)
			{
				throw new InvalidRequestException("Invalid Type: [" + type + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		EntityReference entityReference = EntityReference.findByName(member, entityType);
		// deleteMember removes the reference and then persists the whole map.
		deleteMember(entityReference);
	}
	
	// Rejects a reference only when it has this group's name and the Group type. A user that
	// shares the group's name is accepted.
	public void addMember(EntityReference member) throws Exception
	{
		if (member.getName().equals(getName()) &&
			(member.getType() == BrilabexRelationshipTypes.Group))
		{
			throw new InvalidRequestException("Cannot add a group to itself", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		_members.addMember(member);
		
		persistMembers();
	}
	
	public void deleteMember(EntityReference member) throws Exception
	{
		_members.removeMember(member);
		
		persistMembers();
	}
	
	// Serializes the entire member collection to a JSON array string and stores it on the node
	// found by this entity's ID. It uses the same "members" key that fromJSON reads and
	// toJSONExport writes.
	protected void persistMembers() throws Exception
	{
		NodeUtilities.setPropertyFromID(getID(), "members", JSONUtilities.writeJSONArray(getMembers().getEntityCollection().toJSON()));
	}
	
	public EntityReferenceTypeMap getImportedMembers()
	{
		return _importedMembers;
	}
	
	/**
	 * returns a list of groups with this group as a member
	 */
	public EntityReferenceCollection getGroups()
	{
		// Feeds both GetGroups and getOrganizationalEntities.
		return GroupUtilities.getGroups(this);
	}
	
	public void setImportedMembers(EntityReferenceTypeMap value)
	{
		this._importedMembers = value;
	}
	
	public void clearImportedMembers()
	{
		this._importedMembers = null;
	}
	
	@BrilabexServiceDefinition(
			name = "GetGroupMembers", 
			description = "Get a list of members in this group", 
			category = "Members")
		@BrilabexServiceResult(
			name = "result", 
			description = "Group Members", 
			baseType = "INFOTABLE",
			aspects = {"dataShape:GroupMember"})
		public InfoTable GetGroupMembers() throws Exception
		{
			// No type or name filter, with 500 passed as maxItems; the result is every member
			// sorted by name.
			return QueryGroupMembers(null, null, new Double(500));
		}
	
	
	@BrilabexServiceDefinition(
		name = "GetGroupMember", 
		description = "Get members by name in this group"
		)
	@BrilabexServiceResult(
		name = "result", 
		description = "Group Member", 
		baseType = "INFOTABLE",
		aspects = {"dataShape:GroupMember"})
	public InfoTable GetGroupMember(
			@BrilabexServiceParameter(
					name = "name", 
					description = "Field name", 
					baseType = "STRING") String name)
					 throws Exception
	{
	// The name is used as a LikeFilter term, not an equality test, and a null name applies no
	// filter. The 404 is thrown only when no row matches, including when the group is empty.
	InfoTable result = QueryGroupMembers(null, name, new Double(500));
		if(result.getRowCount() > 0)
		{
		return result;
		}
		throw new InvalidRequestException("Member " + name + " does not exist in group " + this.getName(),  StatusCode.STATUS_NOT_FOUND);
		
	}

	@BrilabexServiceDefinition(
		name = "QueryGroupMembers", 
		description = "Query a list of members in this group", 
		category = "Members")
	@BrilabexServiceResult(
		name = "result", 
		description = "Group Members", 
		baseType = "INFOTABLE",
		aspects = {"dataShape:GroupMember"})
	public InfoTable QueryGroupMembers(
			@BrilabexServiceParameter(
					name = "types", 
					description = "Entity types", 
					baseType = "JSON") JSONObject types,
			@BrilabexServiceParameter(
					name = "filter", 
					description = "Term filter", 
					baseType = "STRING") String filter,
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return", 
					baseType = "NUMBER",
					aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception
	{
		// Rows follow the GroupMember data shape: name, description and type.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("GroupMember");
		
		// Types arrive as an object with an "items" array of constant names; for example,
		// {"items":["User","Group"]} keeps users and groups. Parsing stops at the first unknown
		// name and the exception is swallowed, so {"items":["User","Bogus","Group"]} keeps users
		// only. If nothing was parsed, the set stays empty and no type filter applies.
		LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
		if (types != null)
		{
			entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
			try
			{ 
				JSONArray typeNames = types.optJSONArray("items"); 
				if (typeNames != null)
				{
					for (int i = 0; i < typeNames.length(); i++)
					{
						entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
					}
				}
			}
			catch (Exception eParse)
			{
				// do nothing
			}
		}
		
		LikeFilter nameFilter = null;
		if (filter != null)
		{
			// Matches on the name column; a null filter leaves names unrestricted.
			nameFilter = new LikeFilter("name", filter, true, true, false);
		}
		
		for(EntityReference member : _members.getEntityCollection())
		{
			// isNonEmpty treats a null set and an empty set alike, so both let every type through.
			if (CollectionUtilities.isNonEmpty(entityTypes) && !entityTypes.contains(member.getType()))
				continue;
			
			if (nameFilter != null && !nameFilter.evaluateValue(new StringPrimitive(member.getName())))
				continue;
			
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(member.getName()));
			values.put("description", new StringPrimitive(member.getDescription()));
			values.put("type", new StringPrimitive(member.getType().name()));
			it.addRow(values);
		}
		
		// Sorting after the rows are collected makes the output order follow the name, not the
		// map's iteration order.
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		it.sortRows(sorters);

		return it;
	}
	
	@BrilabexServiceDefinition(
			name = "GetGroups", 
			description = "Get list of groups that this group is a member of", 
			category = "Members")
	@BrilabexServiceResult(
		name = "result", 
		description = "Result", 
		baseType = "INFOTABLE",
		aspects = {"dataShape:EntityList"})
	public InfoTable GetGroups() throws Exception
	{
		// One row per group returned by getGroups, carrying only name and description.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		EntityReferenceCollection groups = getGroups();
		for(EntityReference principal : groups)
		{
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(principal.getName()));
			values.put("description", new StringPrimitive(principal.getDescription()));
			it.addRow(values);
		}
		
		return it;
	}
	
	@BrilabexServiceDefinition(
		name = "GetOrganizationalUnits", 
		description = "Get list of organizational units that this group is a member of", 
		category = "Members")
	@BrilabexServiceResult(
		name = "result", 
		description = "Result", 
		baseType = "INFOTABLE",
		aspects = {"dataShape:EntityList"})
	public InfoTable GetOrganizationalUnits() throws Exception
	{
		// Same row layout as GetGroups, limited to OrganizationalUnit entries from
		// getOrganizationalEntities.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		EntityReferenceCollection organizations = getOrganizationalUnits();
		for(EntityReference principal : organizations)
		{
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(principal.getName()));
			values.put("description", new StringPrimitive(principal.getDescription()));
			it.addRow(values);
		}
		
		return it;
	}
	
	@BrilabexServiceDefinition(
		name = "GetOrganizations", 
		description = "Get list of organizations that this group is a member of", 
		category = "Members")
	@BrilabexServiceResult(
		name = "result", 
		description = "Result", 
		baseType = "INFOTABLE",
		aspects = {"dataShape:EntityList"})
	public InfoTable GetOrganizations() throws Exception
	{
		// Same row layout, limited to Organization entries from getOrganizationalEntities.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		EntityReferenceCollection organizations = getOrganizations();
		for(EntityReference principal : organizations)
		{
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(principal.getName()));
			values.put("description", new StringPrimitive(principal.getDescription()));
			it.addRow(values);
		}
		
		return it;
	}
	
	public void dispose() throws Exception
	{
		super.dispose();
	}
	
	public EntityReferenceCollection getOrganizationalUnits()
	{
		// Each call to this or getOrganizations rescans every organization from scratch.
		return getOrganizationalEntities().getEntityCollection(BrilabexRelationshipTypes.OrganizationalUnit);
	}
	
	public EntityReferenceCollection getOrganizations()
	{
		return getOrganizationalEntities().getEntityCollection(BrilabexRelationshipTypes.Organization);
	}
	
	public EntityReferenceTypeMap getOrganizationalEntities()
	{
		EntityReferenceCollection groups = getGroups();
		return getOrganizationalEntities(groups);
	}
	
	// For each organization held by the manager, this collects the units listing this group and
	// the units listing each given group. For example, if this group is in parent P and
	// organization O lists P under unit U, then U is returned. Each entity is cast to
	// Organization. Any exception ends the scan, logs it and returns what was gathered so far.
	public EntityReferenceTypeMap getOrganizationalEntities(EntityReferenceCollection groups)
	{
		EntityReferenceTypeMap organizations = new EntityReferenceTypeMap();
		EntityReference me = new EntityReference(this);
		
		try
		{
			for(RootEntity entity : OrganizationManager.getInstance().getEntityCollection().values())
			{
				Organization organization = (Organization)entity;
				organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(me));
				for (EntityReference group : groups)
				{
					organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(group));
				}
			}
		} catch (Exception e) {
			LogUtilities.logInstanceError(getName(), _logger, "Unable to load organizations : " + e.getMessage());
		}
		
		return organizations;
		
		

	}
	
	// Builds a single-row table in the Group type's shape from this entity's values; any exception
	// yields null instead of propagating.
	public InfoTable toInfoTable()
	{
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Group);
			it.addRow(this.toValueCollection());
			return it;
		}
		catch(Exception ex){ return null;}
	}
	

	/******************************************************************************
	/* Serialization of the class ********************
	 /******************************************************************************/	

	public BrilabexRelationshipTypes getEntityType()
	{
		// Identifies this entity as a Group for type-driven helpers such as toInfoTable.
		return BrilabexRelationshipTypes.Group;
	}

	// Members are read only from a child element named after the Members constant, with User
	// passed as the default type for the entries. Without that element, both maps keep their
	// initial empty values.
	public static Group fromXML(Element element) throws Exception
	{
		Group entity = new Group();
		entity.readRootEntityFromXML(element);
		
		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
		Element elementMembers = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.Members.name());
		if (elementMembers != null)
		{
			EntityReferenceCollection principals = EntityReferenceCollection.fromXMLWithDefault(elementMembers, BrilabexRelationshipTypes.User);
			members.addMembers(principals);
			// While an import is active on this thread, the parsed members go to _importedMembers
			// and _members stays empty. Neither branch persists anything.
			if (ThreadLocalContext.isImportActive())
			{
				entity.setImportedMembers(members);
			}
			else
			{
				entity.setMembers(members);
			}
		}

		return entity;
	}
	
	// Writes only the root entity data; toXMLExport appends the members.
	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		writeRootEntityToXML(element);
		
		return element;
	}
	
	public static Group fromJSON(JSONObject jsonObject) throws Exception
	{
		Group entity = new Group();
		entity.readRootEntityFromJSON(jsonObject);

		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
		// optJSONArray returns null when "members" is missing or not an array, leaving both maps
		// at their initial values. The array layout matches what toJSONExport writes.
		JSONArray jsonMembers = jsonObject.optJSONArray("members");
		if (jsonMembers != null)
		{
			EntityReferenceCollection principals = EntityReferenceCollection.fromJSONWithDefault(jsonMembers, BrilabexRelationshipTypes.User);
			members.addMembers(principals);
			if (ThreadLocalContext.isImportActive())
			{
				entity.setImportedMembers(members);
			}
			else
			{
				entity.setMembers(members);
			}
		}
		
		return entity;
	}
	
	// Members are omitted here; toJSONExport adds them.
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);
	
		return jsonObject;
	}
	
	// Adds the live member collection under "members", the key fromJSON reads back.
	public JSONObject toJSONExport() throws Exception
	{
		JSONObject jsonObject = toJSON();
		JSONArray jsonMembers = getMembers().getEntityCollection().toJSON();
		jsonObject.put("members", jsonMembers);
		return jsonObject;
	}
	
	// Appends a Members element named after the same constant fromXML looks up, so an exported
	// group can be read back with its members.
	public Element toXMLExport(Document doc, String name) throws Exception
	{
		Element element = toXML(doc, name);
		Element eMembers = getMembers().getEntityCollection().toXML(doc, BrilabexRelationshipTypes.Members.name());
		element.appendChild(eMembers);
		return element;
	}
}

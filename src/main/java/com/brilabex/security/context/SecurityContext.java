package com.brilabex.security.context;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
* The structure containing the security context, which contains
* the current user's information and group and organization relationships.
*/
public class SecurityContext extends EntityReference {

	/**
	* Generic class constructor.
	*/
	public SecurityContext() { } 

	/**
	* Constructs the SecurityContext from the supplied RootEntity.
	* @param entity Entity from which to build the SecurityContext
	*/
	public SecurityContext(RootEntity entity) {
		super(entity);
	}

	/**
	* Constructs the SecurityContext using the given name and type.
	* @param name Name of the entity
	* @param type Type of the entity
	*/
	public SecurityContext(String name, RelationshipTypes.BrilabexRelationshipTypes type) {
		super(name, type);
	}

	/**
	 * True for the superuser flag, for membership in the Administrators group, or for a context
	 * whose name equals "Administrator" exactly (case-sensitive).
	 */
	public boolean isAdministrativeAccount() {
		if (this.isSuperUserContext())
			return true;
		else if (this.hasGroup("Administrators"))
			return true;
		else if (this.getName().equals("Administrator"))
			return true;
		else 
			return false;
	}

	/**
	 * Same rules as isAdministrativeAccount plus the SecurityAdministrators group, so every
	 * administrative account also passes this check.
	 */
	public boolean isSecurityAdministratorAccount() {
		if (this.isSuperUserContext())
			return true;
		else if (this.hasGroup("Administrators"))
			return true;
		else if (this.getName().equals("Administrator"))
			return true;
		else if (this.hasGroup("SecurityAdministrators"))
			return true;
		else
			return false;
	}

	/**
	 * The superuser flag is set even when no SuperUser entity exists. In that case the context is
	 * a bare name reference, and its group and organization collections stay empty.
	 */
	public static SecurityContext createSuperUserContext() {
		User superuser = UserManager.getInstance().getEntityDirect("SuperUser");
		SecurityContext context = null;
		
		if (superuser != null) {
			context = new SecurityContext(superuser);
		} else {
			context = new SecurityContext("SuperUser", RelationshipTypes.BrilabexRelationshipTypes.User);
		}

		context._isSuperUserContext = true;
		return context;
	}

	public static SecurityContext createSystemUserContext() {
		User systemUser = UserUtilities.getSystemUser();
		return createUserContext(systemUser);
	}

	/**
	* Creates a user context for the supplied user.
	* @param user User from which to create the security context
	* @return SecurityContext
	*/
	public static SecurityContext createUserContext(User user) {
		SecurityContext context = new SecurityContext(user);
		// Groups are read first because the organization lookup takes them as input. This means
		// organizations reached through group membership are included.
		context.groups = user.getGroups();

		EntityReferenceTypeMap organizationalEntities = user.getOrganizationalEntities(context.groups);
		context.organizationalUnits = organizationalEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);
		context.organizations = organizationalEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Organization);

		return context;
	}

	/**
	* Creates a group context for the supplied group.
	* @param group Group from which to create the security context
	* @return SecurityContext
	*/
	public static SecurityContext createGroupContext(Group group) {
		SecurityContext context = new SecurityContext(group);
		
		context.groups = group.getGroups();
		// The group itself is added so that hasGroup with its own name is true and its own
		// organization memberships are counted.
		context.groups.add(new EntityReference(group));

		EntityReferenceTypeMap organizationalEntities = group.getOrganizationalEntities(context.groups);
		context.organizationalUnits = organizationalEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);
		context.organizations = organizationalEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Organization);
		
		return context;
	}

	public static SecurityContext createThingContext(Thing thing) {
		SecurityContext context = new SecurityContext(thing);
		
		// Things get empty collections, so hasGroup and hasOrganization always return false for
		// them.
		context.groups = new EntityReferenceCollection();
		context.organizationalUnits = new EntityReferenceCollection();
		context.organizations = new EntityReferenceCollection();

		return context;
	}
	
	@Override
	public String getDescription() {
		try{
			// Any failure, including no entity found by this name, yields an empty description.
			return EntityReference.findByName(this.getName()).getDescription();
		}catch(Exception e){
			return "";
		}
	}
	
	/**
	* Indicates if this security context is for the Super User.
	* @return Boolean
	*/
	public boolean isSuperUserContext() {
		return this._isSuperUserContext;
	}

	/**
	* Gets the groups of which this user is a member.
	* @return EntityReferenceCollection
	*/
	public EntityReferenceCollection getGroups() {
		return this.groups;
	}

	/**
	* Check to see if the user, by virtue of group membership or other, is a member of the supplied group.
	* @param group Name of the group to compare
	* @return Boolean
	*/
	public boolean hasGroup(String group) {
		// Guards against groups being set to null through the public field.
		if (groups == null) return false;
		return groups.containsMember(group, RelationshipTypes.BrilabexRelationshipTypes.Group);
	}

	/**
	* Get the collection of organizations to which the user is a member.
	* @return EntityReferenceCollection
	*/
	public EntityReferenceCollection getOrganizations() {
		return this.organizations;
	}

	/**
	* Check to see if the user, by virtue of group membership or other, is a member of the supplied organization.
	* @param name Name of the organization to compare
	* @return Boolean
	*/
	public boolean hasOrganization(String name) {
		if (organizations == null) return false;
		return organizations.containsMember(name, RelationshipTypes.BrilabexRelationshipTypes.Organization);
	}

	/**
	* Get the collection of organizational units to which the user is a member.
	* @return EntityReferenceCollection
	*/
	public EntityReferenceCollection getOrganizationalUnits() {
		return this.organizationalUnits;
	}

	/**
	* Builds an InfoTable with the name, groups and organizations of this security context.
	*/
	@Override
	public InfoTable toInfoTable() {
	    // Builds a single row holding the context name plus nested one-column tables of group
	    // names and organization names.
	    InfoTable it = new InfoTable();
	    it.addField(new FieldDefinition("name", BaseTypes.STRING));	    
	    it.addField(new FieldDefinition("groups", BaseTypes.INFOTABLE));	    
	    it.addField(new FieldDefinition("organizations", BaseTypes.INFOTABLE));	    
	    it.addField(new FieldDefinition("organizationalUnits", BaseTypes.INFOTABLE));	    
	    ValueCollection values = new ValueCollection();
	    
	    InfoTable itGroups = new InfoTable();
	    itGroups.addField(new FieldDefinition("name", BaseTypes.STRING));
	    for(EntityReference group : this.groups) {
	    	ValueCollection groupValues = new ValueCollection();
	    	groupValues.put("name", new StringPrimitive(group.getName()));
	    	itGroups.addRow(groupValues);
	    }

	    InfoTable itOrganizations = new InfoTable();
	    itOrganizations.addField(new FieldDefinition("name", BaseTypes.STRING));
	    for(EntityReference organization : this.organizations) {
	    	ValueCollection organizationValues = new ValueCollection();
	    	organizationValues.put("name", new StringPrimitive(organization.getName()));
	    	itOrganizations.addRow(organizationValues);
	    }

	    values.put("name", new StringPrimitive(this.getName()));
	    values.put("groups", new InfoTablePrimitive(itGroups));
	    values.put("organizations", new InfoTablePrimitive(itOrganizations));
	    it.addRow(values);
	    return it;
	}

	public String getAccount() { return this.account; }
	public void setAccount(String value) { this.account =  value; }

	/**
	 * Defaults are empty, so a context built only by a constructor reports no groups or
	 * organizations and is not a superuser context.
	 */
	public String account = "";
	public EntityReferenceCollection groups = new EntityReferenceCollection();
	public EntityReferenceCollection organizations = new EntityReferenceCollection();
	public EntityReferenceCollection organizationalUnits = new EntityReferenceCollection();
	public boolean _isSuperUserContext = false;
}

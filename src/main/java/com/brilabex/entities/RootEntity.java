/*
 * Provides the abstract base behaviour shared by entities: permission storage and checks, an
 * in-memory edit lock, model tags, avatar and home mashup, configuration tables, metadata
 * listings, dependency queries, and XML and JSON serialization. Most of it is exposed as annotated
 * services. Service methods check their string input and resolve principals through the user and
 * group managers. They then call the lower-case methods, which change the in-memory collections
 * and, when the entity has an ID, write them to the stored node through NodeUtilities.
 * Authorization checks try the entity's own grants first and fall back to the grants held by the
 * entity type's manager; a denial becomes an unauthorized InvalidRequestException.
 * Configuration-table services persist only when their persistent flag is true, and export adds
 * the configuration changes read back from storage.
 */
package com.brilabex.entities;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.PersistableNamedObject;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TagUtilities;
import com.brilabex.persistence.neo4j.utils.VocabularyUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.utils.ImageUtilities;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each mapping ties a named collection view to the list service that fills it, with no query or
 * delete service. For example, IncomingDependencyNetwork is served by
 * GetIncomingDependenciesAsNetwork below, which defaults to 500 items and a depth of 10.
 */
@BrilabexServiceMappings( mappings = {
		@BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
		@BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
		@BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
		@BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
		@BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork") 
} )
public abstract class RootEntity extends PersistableNamedObject implements IEntityDefinition, 
															               IConfigurableObject,
															               IDesignTimeSecurableEntity,
															               IRunTimeSecurableEntity,
															               IVisibilitySecurableEntity,
															               IAvatar,
															               IAspectContainer,
															               ITaggableObject
{					
	// Empty hook for releasing runtime memory. Subclasses can override it, and nothing in this
	// class calls it.
	public void cleanupRuntimeMemory() {
	}
	
	/**
	 * Get the metadata for the entity instance
	 */
	public ThingShapeDefinition getInstanceMetadata() throws Exception {
		// By default the instance metadata is the same freshly built definition as the type
		// metadata. GetInstanceMetadataAsJSON and GetMetadataAsJSON therefore list the same
		// services, events and properties unless a subclass overrides one of these methods.
		return this.getMetadata();
	}
	
	/**
	 * Get the metadata for the entity type
	 */
	@Override
	public ThingShapeDefinition getMetadata() throws Exception {
		// Builds a new ThingShapeDefinition on every call and copies in the definitions from
		// whichever provider interfaces the entity implements. An entity that implements none of
		// IServiceProvider, IEventProvider or IPropertyProvider gets empty definition maps, and
		// callers such as createJSONMetadata then emit empty sections.
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		
		if( this instanceof IServiceProvider ) {
			final IServiceProvider sp = (IServiceProvider)this;
			metadata.getServiceDefinitions().putAll( sp.getInstancePublicServiceDefinitions());
		}
		
		if( this instanceof IEventProvider ) {
			final IEventProvider sp = (IEventProvider)this;
			metadata.getEventDefinitions().putAll( sp.getInstanceEventDefinitions() );
		}
		
		if( this instanceof IPropertyProvider ) {
			final IPropertyProvider sp = (IPropertyProvider)this;
			metadata.getPropertyDefinitions().putAll( sp.getInstancePropertyDefinitions() );
		}
		
		return metadata;
	}
	
	/**
	 * Merge all permissions from another entity into this entity
	 * @param entity
	 */
	public void mergePermissions( RootEntity entity ) {
		// Merges each category into this entity's live collections, taking the other entity's
		// collections as the source. Nothing is persisted here, so a caller that needs the merged
		// result stored must call the persist methods afterwards.
		this.getDesignTimePermissions().mergePermissions(entity.getDesignTimePermissions());
		this.getRunTimePermissions().mergePermissions(entity.getRunTimePermissions());
		this.getVisibilityPermissions().mergePermissions(entity.getVisibilityPermissions());
	}
		
	// The permission accessors hand out the field itself, so merges, checks and add or delete
	// calls all act on the same collection. A setter swaps the whole collection and does not
	// persist it.
	@Override
	public DesignTimePermissionCollection getDesignTimePermissions() {
		return _designTimePermissions;
	}
	
	@Override
	public void setDesignTimePermissions( DesignTimePermissionCollection value ) {
		_designTimePermissions = value;
	}
	
	@Override
	public VisibilityPermissionCollection getVisibilityPermissions() {
		return _visibilityPermissions;
	}
	
	@Override
	public void setVisibilityPermissions( VisibilityPermissionCollection value ) {
		_visibilityPermissions = value;
	}
	
	@Override
	public RunTimePermissionCollection getRunTimePermissions() {
		return _runTimePermissions;
	}
	
	@Override
	public void setRunTimePermissions( RunTimePermissionCollection value ) {
		_runTimePermissions = value;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "AddRunTimePermission", 
		description = "Add a run time permission", 
		category = "Permissions"
	)
	public void AddRunTimePermission(@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "resource", 
		description = "Resource name (* = all or enter a specific resource (i.e. Service, Property, Event) to override)",
		baseType = "STRING"
	) String resource,
	@BrilabexServiceParameter(
		name = "principal", 
		description = "Principal name (name of user or group)",
		baseType = "STRING"
	) String principal,
	@BrilabexServiceParameter(
		name = "principalType", 
		description = "Principal type (User or Group)",
		baseType = "STRING"
	) String principalType,
	@BrilabexServiceParameter(
		name = "allow", 
		description = "Permission (true = allow, false = deny)",
		baseType = "BOOLEAN"
	) Boolean allow
	) throws Exception {
		//get permission type
		PermissionTypes permissionType = null;
		// fromString can either throw or return null for an unknown name. Both paths end in the
		// same Invalid Permission Type message, so callers see one error for any bad type string,
		// including null.
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch( Exception eType ) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if( permissionType == null ) {
			throw new Exception( "Invalid Permission Type : [" + type + "]" );
		}
		
		//ensure a run time permission type
		if( !PermissionTypes.isRunTimePermission( permissionType.code() ) ) {
			// A valid type that is not a run-time kind, such as Visibility, is rejected here. Only
			// run-time kinds reach the resource and provider checks below.
			throw new Exception("Not a Runtime Permission");
		}
		
		// A resource name is required even for grants that cover the whole entity. The wildcard *
		// covers every resource of the chosen kind.
		if( StringUtilities.isNullOrEmpty( resource ) ) {
			throw new Exception("Invalid Resource Name");
		}

		//ensure correct access for the entity type and resource type
		if( permissionType == PermissionTypes.PropertyRead || permissionType == PermissionTypes.PropertyWrite ) {
			// Each resource kind needs the matching provider interface, and a named resource must
			// exist in the instance definitions; * skips that lookup. For example, ServiceInvoke
			// on resource Reset throws Invalid service [Reset] when the entity has no service of
			// that name, while ServiceInvoke on * is accepted for any service provider.
			if( !( this instanceof IPropertyProvider ) ) {
				throw new Exception("This entity does not support property permissions");
			}
			if( !resource.equals("*") ) {
				if( ((IPropertyProvider)this).getInstancePropertyDefinition(resource) == null ) {
					throw new Exception( "Invalid property [" + resource +"]" );
				}
			}
		}
		if( permissionType == PermissionTypes.ServiceInvoke ) {
			if( !( this instanceof IServiceProvider ) ) {
				throw new Exception("This entity does not support service permissions");
			}
			if( !resource.equals("*") ) {
				if( ((IServiceProvider)this).getInstanceServiceDefinition(resource) == null ) {
					throw new Exception( "Invalid service [" + resource +"]" );
				}
			}
		}
		if( permissionType == PermissionTypes.EventInvoke || permissionType == PermissionTypes.EventSubscribe ) {
			if( !( this instanceof IEventProvider ) ) {
				throw new Exception("This entity does not support event permissions");
			}
			if( !resource.equals("*") ) {
				if( ((IEventProvider)this).getInstanceEventDefinition(resource) == null ) {
					throw new Exception( "Invalid event [" + resource +"]" );
				}
			}
		}

		//principal entity reference
		EntityReference entityReference = null;
		// principalType must equal the enum constant name exactly, User or Group, and the
		// principal must resolve through that manager's getEntityDirect. Any other type string,
		// such as user in lower case, ends in Invalid Principal Type before any permission is
		// built.
		if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.User.name() ) ) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if( user == null ) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference( user );
		}
		else if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.Group.name() ) ) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if( group == null ) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference( group );
		}
		else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		
		// A missing allow flag defaults to an allow grant, so calling with allow null behaves like
		// allow true.
		if( allow == null ) {
			allow = true;
		}
		
		// addRunTimePermission validates the permission, adds it to the run-time collection, and
		// writes that collection to storage when the entity has an ID.
		Permission permission = new Permission( entityReference, allow );
		this.addRunTimePermission(permissionType, resource, permission);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "DeleteRunTimePermission", 
		description = "Delete a run time permission", 
		category = "Permissions"
	)
	public void DeleteRunTimePermission(@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "resource", 
		description = "Resource name",
		baseType = "STRING"
	) String resource,
	@BrilabexServiceParameter(
		name = "principal", 
		description = "Principal name (name of user or group)",
		baseType = "STRING"
	) String principal,
	@BrilabexServiceParameter(
		name = "principalType", 
		description = "Principal type (User or Group)",
		baseType = "STRING"
	) String principalType
	) throws Exception {
		//get permission type
		PermissionTypes permissionType = null;
		// Validation repeats AddRunTimePermission step by step, so a delete is refused for the
		// same inputs an add would be. That includes a named resource that no longer appears in
		// the instance definitions.
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch( Exception eType ) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if( permissionType == null ) {
			throw new Exception( "Invalid Permission Type : [" + type + "]" );
		}
		
		//ensure a run time permission type
		if( !PermissionTypes.isRunTimePermission( permissionType.code() ) ) {
			throw new Exception("Not a Runtime Permission");
		}
        
		if( StringUtilities.isNullOrEmpty( resource ) ) {
			throw new Exception("Invalid Resource Name");
		}
		
		//ensure correct access for the entity type and resource type
		if( permissionType == PermissionTypes.PropertyRead || permissionType == PermissionTypes.PropertyWrite ) {
			if( !( this instanceof IPropertyProvider ) ) {
				throw new Exception("This entity does not support property permissions");
			}
			if( !resource.equals("*") ) {
				if( ((IPropertyProvider)this).getInstancePropertyDefinition(resource) == null ) {
					throw new Exception( "Invalid property [" + resource +"]" );
				}
			}
		}
		if( permissionType == PermissionTypes.ServiceInvoke ) {
			if( !( this instanceof IServiceProvider ) ) {
				throw new Exception("This entity does not support service permissions");
			}
			if( !resource.equals("*") ) {
				if( ((IServiceProvider)this).getInstanceServiceDefinition(resource) == null ) {
					throw new Exception( "Invalid service [" + resource +"]" );
				}
			}
		}
		if( permissionType == PermissionTypes.EventInvoke || permissionType == PermissionTypes.EventSubscribe ) {
			if( !( this instanceof IEventProvider ) ) {
				throw new Exception("This entity does not support event permissions");
			}
			if( !resource.equals("*") ) {
				if( ((IEventProvider)this).getInstanceEventDefinition(resource) == null ) {
					throw new Exception( "Invalid event [" + resource +"]" );
				}
			}
		}
		
		//principal entity reference
		EntityReference entityReference = null;
		if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.User.name() ) ) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if( user == null ) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference( user );
		}
		else if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.Group.name() ) ) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if( group == null ) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference( group );
		}
		else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		
		// The service takes no allow parameter, so the permission handed to
		// deleteRunTimePermission always carries false. Which stored entry it removes is decided
		// by the collection's deletePermission.
		Permission permission = new Permission( entityReference, false );
		this.deleteRunTimePermission(permissionType, resource, permission);
	}
	
	/**
	 * Add a runtime permission
	 * @param permissionType
	 * @param resourceName
	 * @param permission
	 * @throws Exception
	 */
	@Override
	public void addRunTimePermission( PermissionTypes permissionType, String resourceName, Permission permission ) throws Exception {
		// Validation runs before the collection changes, so a permission rejected by
		// SecurityUtilities leaves both memory and storage untouched. The collection is then
		// written as a whole, not as a single added entry.
		SecurityUtilities.validateRunTimePermission(permission);
		this.getRunTimePermissions().addPermission(permissionType, resourceName, permission);
		this.persistRunTimePermissions();		
	}
	
	/**
	 * Delete a runtime permission
	 * @param permissionType
	 * @param resourceName
	 * @param permission
	 * @throws Exception
	 */
	@Override
	public void deleteRunTimePermission( PermissionTypes permissionType, String resourceName, Permission permission ) throws Exception {
		// Deletion skips validation and then rewrites the whole run-time collection. The rewrite
		// does nothing for an entity without an ID.
		this.getRunTimePermissions().deletePermission(permissionType, resourceName, permission);
		this.persistRunTimePermissions();		
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetRunTimePermissions", 
		description = "Get a list of assigned runtime permissions", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Permission list",
		baseType="INFOTABLE",
		aspects = { "dataShape:Permissions" }
	)
	public InfoTable GetRunTimePermissions() throws Exception {
		// Lists only the grants held on this entity; grants at the manager's collection level,
		// which checkRunTimeAuthorization also consults, are not included.
		return this.getRunTimePermissions().toInfoTable();
	}

	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "AddDesignTimePermission", 
		description = "Add a design time permission", 
		category = "Permissions"
	)
	public void AddDesignTimePermission(@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type (Create, Read, Update, Delete)",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "principal", 
		description = "Principal name (name of user or group)",
		baseType = "STRING"
	) String principal,
	@BrilabexServiceParameter(
		name = "principalType", 
		description = "Principal type (User or Group)",
		baseType = "STRING"
	) String principalType,
	@BrilabexServiceParameter(
		name = "allow", 
		description = "Permission (true = allow, false = deny)",
		baseType = "BOOLEAN"
	) Boolean allow
	) throws Exception {
		//get permission type
		PermissionTypes permissionType = null;
		// Parsing matches the run-time services, but the type must be a design-time kind and there
		// is no resource name, so the grant covers the entity as a whole.
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch( Exception eType ) {
			throw new Exception( "Invalid Permission Type : [" + type + "]" );
		}
		if( permissionType == null ) {
			throw new Exception( "Invalid Permission Type : [" + type + "]" );
		}
		
		//ensure a design time permission type
		if( !PermissionTypes.isDesignTimePermission( permissionType.code() ) ) {
			throw new Exception("Not a Design Time Permission");
		}
		
		//principal entity reference
		EntityReference entityReference = null;
		if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.User.name() ) ) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if( user == null ) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference( user );
		}
		else if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.Group.name() ) ) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if( group == null ) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference( group );
		}
		else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		
		// Defaults to an allow grant, as in AddRunTimePermission.
		if( allow == null ) {
			allow = true;
		}
		
		Permission permission = new Permission( entityReference, allow );
		// addDesignTimePermission validates the permission, adds it, and persists the collection
		// under designTimePermissions when the entity has an ID.
		this.addDesignTimePermission(permissionType, permission);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "DeleteDesignTimePermission", 
		description = "Delete a design time permission", 
		category = "Permissions"
	)
	public void DeleteDesignTimePermission(@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "principal", 
		description = "Principal name (name of user or group)",
		baseType = "STRING"
	) String principal,
	@BrilabexServiceParameter(
		name = "principalType", 
		description = "Principal type (User or Group)",
		baseType = "STRING"
	) String principalType
	) throws Exception {
		//get permission type
		PermissionTypes permissionType = null;
		// The principal must still resolve through UserManager or GroupManager for the delete to
		// go ahead, exactly as in AddDesignTimePermission.
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch( Exception eType ) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if( permissionType == null ) {
			throw new Exception( "Invalid Permission Type : [" + type + "]" );
		}
		
		//ensure a design time permission type
		if( !PermissionTypes.isDesignTimePermission( permissionType.code() ) ) {
			throw new Exception("Not a Design Time Permission");
		}
		
		//principal entity reference
		EntityReference entityReference = null;
		if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.User.name() ) ) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if( user == null ) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference( user );
		}
		else if( principalType.equals( RelationshipTypes.BrilabexRelationshipTypes.Group.name() ) ) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if( group == null ) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference( group );
		}
		else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		
		// As in DeleteRunTimePermission, the allow flag is fixed to false because the service
		// takes none.
		Permission permission = new Permission( entityReference, false );
		this.deleteDesignTimePermission(permissionType, permission);
	}

	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetDesignTimePermissions", 
		description = "Get a list of assigned design time permissions", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Permission list",
		baseType="INFOTABLE",
		aspects = { "dataShape:Permissions" }
	)
	public InfoTable GetDesignTimePermissions() throws Exception {
		// Lists only entity-level design-time grants, in the table form produced by the
		// collection's toInfoTable.
		return this.getDesignTimePermissions().toInfoTable();
	}
		
	// principalType must be the exact name of a BrilabexRelationshipTypes constant, because
	// valueOf is case-sensitive. The principal name is not checked for existence here, unlike user
	// and group principals in the other add services. Visibility entries are always allow=true.
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "AddVisibilityPermission", 
		description = "Add a visibility permission", 
		category = "Permissions"
	)
	public void AddVisibilityPermission(@BrilabexServiceParameter(
		name = "principal", 
		description = "Principal name (name of organization or organization unit)",
		baseType = "STRING"
	) String principal,
	@BrilabexServiceParameter(
		name = "principalType", 
		description = "Principal type (Organization or Organization Unit)",
		baseType = "STRING"
	) String principalType
	) throws Exception {
		//principal entity reference
		BrilabexRelationshipTypes actualType = null;
		try {
			actualType = BrilabexRelationshipTypes.valueOf(principalType); 
		} catch( Exception eType ) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}
		EntityReference entityReference = new EntityReference( principal, actualType );
		Permission permission = new Permission( entityReference, true );
		this.addVisibilityPermission(PermissionTypes.Visibility, permission);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "DeleteVisibilityPermission", 
		description = "Delete a visibility permission", 
		category = "Permissions"
	)
	public void DeleteVisibilityPermission(@BrilabexServiceParameter(
		name = "principal", 
		description = "Principal name (name of organization or organization unit)",
		baseType = "STRING"
	) String principal,
	@BrilabexServiceParameter(
		name = "principalType", 
		description = "Principal type (Organization or Organization Unit)",
		baseType = "STRING"
	) String principalType
	) throws Exception {
		//principal entity reference
		BrilabexRelationshipTypes actualType = null;
		try {
			// Parses principalType with the same case-sensitive valueOf as AddVisibilityPermission
			// and builds the reference from the name without a lookup. It then removes the
			// permission through deleteVisibilityPermission with allow set to false.
			actualType = BrilabexRelationshipTypes.valueOf(principalType); 
		} catch( Exception eType ) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}
		EntityReference entityReference = new EntityReference( principal, actualType );
		Permission permission = new Permission( entityReference, false );
		this.deleteVisibilityPermission(PermissionTypes.Visibility, permission);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetVisibilityPermissions", 
		description = "Get a list of assigned visibility permissions", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Permission list",
		baseType="INFOTABLE",
		aspects = { "dataShape:Permissions" }
	)
	public InfoTable GetVisibilityPermissions() throws Exception {
		// Lists only entity-level visibility grants; the manager collection's grants are not
		// merged in.
		return this.getVisibilityPermissions().toInfoTable();
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CheckPermission", 
		description = "Check to see if an entity has a specific run time permission for the current user", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="True/false based on if the user has the specified permission",
		baseType="BOOLEAN"
	)
	public Boolean CheckPermission(@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "name", 
		description = "Name of the resource (i.e. property, service, event) to check",
		baseType = "STRING"
	) String name
	) throws Exception {
		// Every failure inside the try is caught and reported as false, whether it is a bad type,
		// a design-time type or a denied check. Callers cannot tell an invalid request from a
		// denial.
		try {
			//get permission type
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if( permissionType == null ) {
				throw new Exception( "Invalid Permission Type : [" + type + "]" );
			}
			
			if( !PermissionTypes.isRunTimePermission( permissionType.code() ) ) {
				throw new Exception("Not a Run Time Permission");
			}

			// Uses the caller's thread-local security context and passes allowSystemUser as false
			// down to both permission collections.
			this.checkRunTimeAuthorization(permissionType, name, ThreadLocalContext.getSecurityContext(), false);
			
			return true;
		}
		catch( Exception ex) {
			return false;
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CheckPermissionForUser", 
		description = "Check to see if an entity has a specific run time permission for a specific user", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="True/false based on if the user has the specified permission",
		baseType="BOOLEAN"
	)
	public Boolean CheckPermissionForUser(@BrilabexServiceParameter(
		name = "user", 
		description = "User name",
		baseType = "USERNAME"
	) String user,
	@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "name", 
		description = "Name of the resource (i.e. property, service, event) to check",
		baseType = "STRING"
	) String name
	) throws Exception {
		try {
			// Uses getEntity rather than the getEntityDirect used by the add and delete services.
			// An unknown user name yields false rather than an error, because the exception is
			// caught below.
			User userEntity = UserManager.getInstance().getEntity(user);
			if( userEntity == null ) {
				throw new Exception("Invalid User Name : " + user );
			}
			
			//get permission type
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if( permissionType == null ) {
				throw new Exception( "Invalid Permission Type : [" + type + "]" );
			}
			
			if( !PermissionTypes.isRunTimePermission( permissionType.code() ) ) {
				throw new Exception("Not a Run Time Permission");
			}

			// Checks a context built from the named user instead of the caller's own context.
			this.checkRunTimeAuthorization(permissionType, name, SecurityContext.createUserContext(userEntity), false);
			
			return true;
		}
		catch( Exception ex) {
			return false;
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CheckPermissionForGroup", 
		description = "Check to see if an entity has a specific run time permission for a specific group", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="True/false based on if the group has the specified permission",
		baseType="BOOLEAN"
	)
	public Boolean CheckPermissionForGroup(@BrilabexServiceParameter(
		name = "group", 
		description = "Group name",
		baseType = "GROUPNAME"
	) String group,
	@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type,
	@BrilabexServiceParameter(
		name = "name", 
		description = "Name of the resource (i.e. property, service, event) to check",
		baseType = "STRING"
	) String name
	) throws Exception {
		try {
			// Same flow as CheckPermissionForUser, but with a context built from the named group.
			// An unknown group gives false.
			Group groupEntity = GroupManager.getInstance().getEntity(group);
			if( groupEntity == null ) {
				throw new Exception("Invalid Group Name : " + group );
			}
			
			//get permission type
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if( permissionType == null ) {
				throw new Exception( "Invalid Permission Type : [" + type + "]" );
			}
			
			if( !PermissionTypes.isRunTimePermission( permissionType.code() ) ) {
				throw new Exception("Not a Run Time Permission");
			}

			this.checkRunTimeAuthorization(permissionType, name, SecurityContext.createGroupContext(groupEntity), false);
			
			return true;
		}
		catch( Exception ex) {
			return false;
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CheckDesignTimePermission", 
		description = "Check to see if an entity has a specific design time permission for the current user", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="True/false based on if the user has the specified permission",
		baseType="BOOLEAN"
	)
	public Boolean CheckDesignTimePermission(@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type
	) throws Exception {
		// Design-time form of CheckPermission: any failure, including a run-time type name,
		// returns false. checkDesignTimeAuthorization takes no resource name, so the answer covers
		// the whole entity.
		try {
			//get permission type
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if( permissionType == null ) {
				throw new Exception( "Invalid Permission Type : [" + type + "]" );
			}
			
			if( !PermissionTypes.isDesignTimePermission( permissionType.code() ) ) {
				throw new Exception("Not a Design Time Permission");
			}

			this.checkDesignTimeAuthorization(permissionType, ThreadLocalContext.getSecurityContext());
			
			return true;
		}
		catch( Exception ex) {
			return false;
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CheckDesignTimePermissionForUser", 
		description = "Check to see if an entity has a specific design time permission for a specific user", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="True/false based on if the user has the specified permission",
		baseType="BOOLEAN"
	)
	public Boolean CheckDesignTimePermissionForUser(@BrilabexServiceParameter(
		name = "user", 
		description = "User name",
		baseType = "USERNAME"
	) String user,
	@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type
	) throws Exception {
		try {
			// The user is resolved first, so an unknown user gives false before the type is even
			// parsed.
			User userEntity = UserManager.getInstance().getEntity(user);
			if( userEntity == null ) {
				throw new Exception("Invalid User Name : " + user );
			}
			
			//get permission type
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if( permissionType == null ) {
				throw new Exception( "Invalid Permission Type : [" + type + "]" );
			}
			
			if( !PermissionTypes.isDesignTimePermission( permissionType.code() ) ) {
				throw new Exception("Not a Design Time Permission");
			}

			this.checkDesignTimeAuthorization(permissionType, SecurityContext.createUserContext(userEntity));
			
			return true;
		}
		catch( Exception ex) {
			return false;
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CheckDesignTimePermissionForGroup", 
		description = "Check to see if an entity has a specific design time permission for a specific group", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="True/false based on if the group has the specified permission",
		baseType="BOOLEAN"
	)
	public Boolean CheckDesignTimePermissionForGroup(@BrilabexServiceParameter(
		name = "group", 
		description = "Group name",
		baseType = "GROUPNAME"
	) String group,
	@BrilabexServiceParameter(
		name = "type", 
		description = "Permission type",
		baseType = "STRING"
	) String type
	) throws Exception {
		try {
			// Same as CheckDesignTimePermissionForUser, but checks a context built from the named
			// group.
			Group groupEntity = GroupManager.getInstance().getEntity(group);
			if( groupEntity == null ) {
				throw new Exception("Invalid Group Name : " + group );
			}
			
			//get permission type
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if( permissionType == null ) {
				throw new Exception( "Invalid Permission Type : [" + type + "]" );
			}
			
			if( !PermissionTypes.isDesignTimePermission( permissionType.code() ) ) {
				throw new Exception("Not a Design Time Permission");
			}

			this.checkDesignTimeAuthorization(permissionType, SecurityContext.createGroupContext(groupEntity));
			
			return true;
		}
		catch( Exception ex) {
			return false;
		}
	}
		
	/**
	 * Get the manager associated with the entity type
	 * @return manager
	 */
	public BaseManager getManager() {
		// The manager is looked up from the entity type's enum name on every call. The
		// authorization checks rely on it for the collection-level fallback grants.
		return BaseManager.getManagerFromEntityType( this.getEntityTypeAsString() );
	}
			
	@Override
	public void checkDesignTimeAuthorization( PermissionTypes permission, SecurityContext context ) throws Exception {
		// Denies only when both the entity's own grants and the collection-level grants held by
		// the manager fail. For example, if the entity grants no Read but the collection grants
		// Read to the caller, the check passes. Unlike the visibility and run-time checks,
		// exceptions from checkPermissions are not wrapped here and reach the caller unchanged.
		if( ( this.getDesignTimePermissions().checkPermissions(this, permission, context, false) == false ) &&
		    ( this.getManager().getEntityCollection().getDesignTimePermissions().checkPermissions(this, permission, context, false) == false ) ) {
			generateSecurityException( permission );
		}
	}
	
	@Override
	public boolean isVisible() {
		// Order matters. A missing security context means not visible, and administrative or
		// super-user contexts are visible without consulting any grants. Any other context is
		// visible only if checkVisibilityAuthorization completes without throwing.
		final com.brilabex.security.context.SecurityContext securityContext = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();
		if (securityContext == null)
			return false;
		if( securityContext.isAdministrativeAccount() )
			return true;
		if( securityContext.isSuperUserContext() )
			return true;
		
		try {
			this.checkVisibilityAuthorization(PermissionTypes.Visibility, securityContext);
			return true;
		} catch (Exception eSecurity) {
			return false;
		}
	}
	
	// Makes the same decision as isVisible() for a context the caller supplies, such as one built
	// for another user.
	public boolean isVisible( com.brilabex.security.context.SecurityContext securityContext ) {
		if (securityContext == null)
			return false;
		if( securityContext.isAdministrativeAccount() )
			return true;
		if( securityContext.isSuperUserContext() )
			return true;
		
		try {
			this.checkVisibilityAuthorization(PermissionTypes.Visibility, securityContext);
			return true;
		} catch (Exception eSecurity) {
			return false;
		}
	}
	
	@Override
	public void checkVisibilityAuthorization( PermissionTypes permission, SecurityContext context ) throws Exception {
		// The entity's own visibility grants are tried first, and the collection-level grants only
		// when those fail. The outer catch turns every failure, including errors from the lookups
		// themselves, into the same unauthorized exception.
		try {
			//check for specific permissions on the entity
			if( this.getVisibilityPermissions().checkPermissions(this, permission, context, false) == false ) { 
				//check for generic set at collection level containing this entity
				if( this.getManager().getEntityCollection().getVisibilityPermissions().checkPermissions(this, permission, context, false) == false ) {
					generateSecurityException( permission );
				}
			}
		}
		catch( Exception ex ) {
			generateSecurityException( permission );
		}
	}
	
	@Override
	public void checkRunTimeAuthorization( PermissionTypes permission, String name, SecurityContext context, boolean allowSystemUser ) throws Exception {
		try {
			// Both the entity check and the collection check receive the resource name and
			// allowSystemUser. Any exception raised while looking up or checking the grants is
			// caught and replaced by the unauthorized exception, so this method only ever throws
			// that one kind.
			if( ( this.getRunTimePermissions().checkPermissions(this, permission, name, context, allowSystemUser) == false ) &&
				( this.getManager().getEntityCollection().getRunTimePermissions().checkPermissions(this, permission, name, context, allowSystemUser) == false ) ) {
				generateSecurityException( permission, name );
			}
		} catch( Exception ex ) {
			generateSecurityException( permission, name );
		}
	}
	
	public void generateSecurityException( PermissionTypes permission, String name ) throws Exception {
		// Always throws; the void return lets callers use it as a plain statement. For
		// ServiceInvoke on resource Reset in an entity named Pump1, the message reads Not
		// authorized for ServiceInvoke on Reset in Pump1, with an unauthorized status.
		throw new InvalidRequestException("Not authorized for " + permission.name() + " on " + name + " in " + this.getName(),StatusCode.STATUS_UNAUTHORIZED);
	}
	
	public void generateSecurityException( PermissionTypes permission ) throws Exception {
		// Entity-wide form without a resource name, used by the design-time and visibility checks.
		// It too always throws with an unauthorized status.
		throw new InvalidRequestException("Not authorized for " + permission.name() + " in " + this.getName(),StatusCode.STATUS_UNAUTHORIZED);
	}
	
	// Empty hook that receives the imported entity collections; subclasses can override it to
	// validate their configuration.
	public void validateConfiguration( ImportedEntityCollection importedEntityCollections ) throws Exception {		
	}
	
	public String getEntityTypeAsString() {
		// Uses the enum constant's name, which is also the key getManager passes to BaseManager.
		return this.getEntityType().name();
	} 
		
	/**
	 * 
	 * @return BrilabexRelationshipTypes
	 */
	public abstract BrilabexRelationshipTypes getEntityType();
		
	public DateTime getLastModifiedDate()
    {
        // Starts at the object's construction time because of the field initializer.
        // GetLastModifiedDate and GetAvatarDate both read this value.
        return _lastModifiedDate;
    }
	
	public void setLastModifiedDate( DateTime value )
    {
        _lastModifiedDate = value;
    }

	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetEditDate", 
			description = "Get the date edit was requested for an entity", 
			isPrivate = true,
			category = "Editing"
		)
		@BrilabexServiceResult( 
			name="timestamp", 
			description="Edit date",
			baseType="DATETIME"
		)
	public DateTime GetEditDate() {
		// Returns the epoch instant when no edit lock is held, because both the field initializer
		// and CancelEdit use DateTime(0).
		return _editDate;
	}
			
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetEditUserName", 
		description = "Get the last user who requested edit for an entity", 
		isPrivate = true,
		category = "Editing"
	)
	@BrilabexServiceResult( 
		name="name", 
		description="Name of most recent editor",
		baseType="STRING"
	)
	public String GetEditUserName() {
		// An empty string here means no one holds the edit lock.
		return _editUserName;
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetLastModifiedDate", 
			description = "Get the date edit was last modified", 
			category = "Editing"
		)
		@BrilabexServiceResult( 
			name="lastModifiedDate", 
			description="Last modified date",
			baseType="DATETIME"
		)
	public DateTime GetLastModifiedDate() {
		return this.getLastModifiedDate();
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "RequestEdit", 
		description = "Request editing mode for an entity", 
		isPrivate = true,
		category = "Editing"
	)
	public void RequestEdit() throws Exception {
		//do not allow system object edits
		if( isSystemObject() ) {
			// A system object may be edited only when the platform runs in internal development
			// mode and the caller is an administrative account. If either condition fails, the
			// request is refused with a forbidden status.
			if( ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE == false || 
				com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext().isAdministrativeAccount() == false ) {
				throw new InvalidRequestException("You Cannot Edit System Objects",StatusCode.STATUS_FORBIDDEN);
			}
		}
			
		//Not valid to edit a different user's object
		if( StringUtilities.isNonEmpty( _editUserName ) && _editUserName.equals( ThreadLocalContext.getSecurityContext().getName() ) == false ) {
		   // A lock held by another user causes a conflict that names that user and the lock time.
		   // A repeat request by the holder passes and refreshes the lock time.
		   throw new InvalidRequestException("User " + _editUserName + " has been editing " + getName() + " since " + DateUtilities.formatDateTime(_editDate),StatusCode.STATUS_CONFLICT);
		}
		
		//lock entity for editing
		_editUserName = ThreadLocalContext.getSecurityContext().getName();
		// The lock lives only in this instance's _editUserName and _editDate fields. This method
		// writes nothing to storage and records no configuration change.
		_editDate = DateTime.now();
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "ForceEdit", 
			description = "Force editing mode for an entity", 
			isPrivate = true,
			category = "Editing"
		)
	public void ForceEdit() throws Exception {
		// Takes the lock whatever the current holder or system-object status, then records a
		// FORCEEDIT configuration change for this entity through EntityUtilities.
		_editUserName = ThreadLocalContext.getSecurityContext().getName();
		_editDate = DateTime.now();
		ConfigurationChange change = new ConfigurationChange( this, null );
		change.setConfigurationChangeAction( ConfigurationChangeAction.FORCEEDIT );
		EntityUtilities.addConfigurationChange(this, change);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "CancelEdit", 
		description = "Cancel editing mode for an entity", 
		isPrivate = true,
		category = "Editing"
		)
	public void CancelEdit() {
		// Only the holder can release the lock; a call by anyone else returns silently and leaves
		// it in place. Release restores the same empty name and epoch date the fields start with.
		if( _editUserName.equals( ThreadLocalContext.getSecurityContext().getName() ) ) {
			_editUserName = "";
			_editDate = new DateTime(0L);
		}
	}
	
		
	public void assignEditor( RootEntity entity ) {
		// Copies the lock holder and lock time from another instance, so the lock carries over to
		// this object.
		_editUserName = entity._editUserName;
		_editDate = entity._editDate;
	}
		
	public boolean isEditable() {
		///allow admin accounts to edit in internal mode
		if( ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE && 
			com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext().isAdministrativeAccount() ) {
			// An administrative account in internal development mode may edit anything, including
			// system objects, matching the exception RequestEdit makes.
			return true;
		}
		
		//do not allow system object edits
		if( this.isSystemObject() ) {
			// Outside that mode, a system object is editable only if it also carries the
			// isEditableSystemObject aspect. Every non-system object is editable.
			if( this.isEditableSystemObject() ) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	public boolean isSystemObject() {
		// These flags are read from the aspect collection under fixed keys, so they follow
		// whatever aspects were loaded or imported. isExtensionObject and setExtensionObject share
		// the isExtension key.
		return this.getAspects().getBooleanAspect( "isSystemObject" );
	}
	
	public boolean isEditableSystemObject() {
		return this.getAspects().getBooleanAspect( "isEditableSystemObject" );
	}
	
	public boolean isEditableExtensionObject() {
		return this.getAspects().getBooleanAspect( "isEditableExtensionObject" );
	}
	
	public boolean isThemeObject() {
		return this.getAspects().getBooleanAspect( "isThemeObject" );
	}
	
	public boolean isExtensionObject() {
		return this.getAspects().getBooleanAspect( "isExtension" );
	}
	
	public void setExtensionObject( boolean value ) {
		this.getAspects().setBooleanAspect( "isExtension", value );
	}
	
	@Override
	public void setAspects( AspectCollection value ) {
		// Replaces the aspect collection as a whole; the flag readers above then consult the new
		// collection.
		_aspects = value;
	}
	
	@Override
	public AspectCollection getAspects() {
		return _aspects;
	}
	
	/**
	 * provides event to entity prior to initialization
	 * @throws Exception
	 */
    public void preInitializeEntity() throws Exception {
    }
	
	/**
	 * initializes entity
	 * @throws Exception
	 */
	public void initializeEntity() throws Exception {
		
	}
	
	/**
	 * cleans up entity
	 * @throws Exception
	 */
	public void cleanupEntity() throws Exception {		
	}
	
	/**
	 * Get this entity's dependencies.
	 * @return EntityReferenceTypeMap
	 */
	public EntityReferenceTypeMap getDependencies() {
		// Base entities report no dependencies and return a new empty map on every call.
		// Subclasses can override this to supply their references.
		return new EntityReferenceTypeMap();
	}
	
	/**
	 * Add a design time permission to the entity
	 * @param permissionType
	 * @param permission
	 */
	@Override
	public void addDesignTimePermission( PermissionTypes permissionType, Permission permission  ) throws Exception {
		// Validates before changing anything, so a rejected permission leaves both the collection
		// and the stored property unchanged.
		SecurityUtilities.validateDesignTimePermission(permission);
		this.getDesignTimePermissions().addPermission(permissionType, permission);
		this.persistDesignTimePermissions();
	}

	/**
	 * Delete a design time permission from the entity
	 * @param permissionType
	 * @param permission
	 */
	@Override
	public void deleteDesignTimePermission( PermissionTypes permissionType, Permission permission ) throws Exception {
		// Delete does no validation; the whole design-time collection is rewritten afterwards.
		this.getDesignTimePermissions().deletePermission(permissionType, permission);
		this.persistDesignTimePermissions();
	}
		
	@Override
	public void persistRunTimePermissions() throws Exception {
		// Each persist method stores its collection's JSON under a fixed node property:
		// runTimePermissions, designTimePermissions or visibilityPermissions. Each one silently
		// does nothing for an entity that has no ID yet.
		if( this.hasID() ){
			NodeUtilities.setJSONPropertyFromID(this.getID(), "runTimePermissions", this.getRunTimePermissions().toJSON() );
		}
	}
	
	@Override
	public void persistDesignTimePermissions() throws Exception {
		if( this.hasID() ){
			NodeUtilities.setJSONPropertyFromID(this.getID(), "designTimePermissions", this.getDesignTimePermissions().toJSON() );
		}
	}
	
	@Override
	public void persistVisibilityPermissions() throws Exception {
		if( this.hasID() ){
			NodeUtilities.setJSONPropertyFromID(this.getID(), "visibilityPermissions", this.getVisibilityPermissions().toJSON() );
		}
	}
	
	@Override
	public void addVisibilityPermission( PermissionTypes permissionType, Permission permission ) throws Exception {
		// Validates, adds and persists in that order, like the other add methods.
		SecurityUtilities.validateVisibilityPermission(permission);
		this.getVisibilityPermissions().addPermission(permissionType, permission);
		this.persistVisibilityPermissions();
	}
	
	@Override
	public void deleteVisibilityPermission( PermissionTypes permissionType, Permission permission ) throws Exception {
		// Removes the entry, then rewrites the whole visibility collection when an ID exists.
		this.getVisibilityPermissions().deletePermission(permissionType, permission);
		this.persistVisibilityPermissions();
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetConfigurationChangeHistory", 
			description = "Get the configuration change history", 
			category = "Editing"
		)
		@BrilabexServiceResult( 
			name="result", 
			description="Configuration changes",
			baseType="INFOTABLE",
			aspects = { "dataShape:ConfigurationChange" }
		)
	public InfoTable GetConfigurationChangeHistory() throws Exception {
		// The history is produced by EntityUtilities for this entity; it is not read from the
		// pending changes held in _configurationChanges.
		return EntityUtilities.getConfigurationChangeHistory(this);
	}
	
	public InfoTable toInfoTable() {
		// The base implementation returns an empty InfoTable; subclasses can override it to
		// describe themselves.
		return new InfoTable();
	}
	
	@Override
	public boolean isOwner( EntityReference principal ) {
		// Delegates to the owner reference's matches. The owner starts as a default
		// EntityReference, so this never runs on a null owner unless setOwner stored one.
		return _owner.matches(principal);
	}
	
	@Override
	public void setOwner( EntityReference principal ) {
		_owner = principal;
	}
	
	@Override
	public EntityReference getOwner() {
		return _owner;
	}
	
	@Override
	public TagCollection getTags() {
		// Replaces a null collection lazily, so callers of getTags never receive null, even if the
		// public field was set to null directly.
		if( _modelTags == null ) {
			_modelTags = new TagCollection();
		}
		return _modelTags;
	}
	
	@Override
	public void setTags( TagCollection value ) {
		// A null argument is stored as an empty collection, which keeps the same non-null
		// guarantee.
		if( value == null ) {
			value = new TagCollection();
		}
		_modelTags = value;
	}
	
	public String getDocumentationContent() {
		return _documentationContent;
	}

	public void setDocumentationContent( String value ) {
		_documentationContent = value;
	}
	
	/**
	 * Change the description for both the object and persisted storage
	 * @param value
	 */	
	public void changeDescription( String value ){
		// The in-memory description changes first. The stored description property is updated only
		// when the entity has an ID, so an unsaved entity changes in memory alone.
		this.setDescription(value);
		if( this.hasID() ){
			NodeUtilities.setPropertyFromID( this.getID(), "description", this.getDescription() ); 
		}
	}
	
	/**
	 * Change the tags for both the object and persisted storage
	 * @param value
	 */
	public void changeTags( TagCollection value) throws Exception {
		// setTags turns null into an empty collection, so TagUtilities always receives a non-null
		// collection to write.
		this.setTags(value);
		TagUtilities.writeModelTags(this, this.getTags());
	}
		
	/**
	 * Persist the model tags set on the object to the database
	 * @throws Exception
	 */
	public void persistTags() throws Exception {
		// Writes the current tags without changing them, for use after the collection has been
		// altered in place.
		TagUtilities.writeModelTags(this, this.getTags());
	}
	
	/**
	 * Get the name of home mashup
	 * @return name
	 */
	public String getHomeMashup() {
		return _homeMashup;
	}

	/**
	 * set name of home mashup
	 */
	public void setHomeMashup(String name) {
		// Null is normalised to an empty string, which GetHomeMashup and SetHomeMashup treat as
		// having no home mashup.
		if( name == null ) {
			name = "";
		}
		_homeMashup = name;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetSummaryInformation", 
		description = "Get summary information", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="Summary", 
		description="Summary information",
		baseType="INFOTABLE",
		aspects = { "dataShape:EntitySummary" }
	)
	public InfoTable GetSummaryInformation() throws Exception {
		// Creates a table from the EntitySummary data shape and adds one row built by
		// toValueCollection. That row holds the base values plus tags, isSystemObject and
		// homeMashup.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntitySummary");
		ValueCollection values = this.toValueCollection();		
		it.addRow(values);
		return it;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetDescription", 
		description = "Get the description for an entity", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="description", 
		description="description",
		baseType="STRING"
	)
	public String GetDescription() {
		return this.getDescription();
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetDescription", 
		description = "Overwrite/set the description for an entity", 
		category = "Metadata"
	)
	public void SetDescription( @BrilabexServiceParameter(
		name = "description", 
		description = "Description for an entity",
		baseType = "STRING"
	) String description ) throws Exception {
		// A null description is stored as an empty string through changeDescription, which also
		// updates storage when the entity has an ID.
		if( description == null ) {
			description = "";
		}
		this.changeDescription(description);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetTags", 
		description = "Get the tags for an entity", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="tags", 
		description="tags",
		baseType="TAGS",
		aspects = { "tagType:ModelTags" }
	)
	public TagCollection GetTags() {
		return getTags();
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetTags", 
		description = "Overwrite/set the tags for an entity", 
		category = "Metadata"
	)
	public void SetTags( @BrilabexServiceParameter(
		name = "tags", 
		description = "Tags for an entity",
		baseType = "TAGS",
		aspects = { "tagType:ModelTags" }
	) TagCollection tags ) throws Exception {
		// Null tags become an empty collection, so SetTags with no tags replaces the entity's tags
		// with none and writes that result.
		if( tags == null ) {
			tags = new TagCollection();
		}
		this.changeTags(tags);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetTagsAsInfoTable", 
		description = "Get the tags for an entity as an InfoTable", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="tags", 
		description="tags",
		baseType="INFOTABLE",
		aspects = { "dataShape:VocabularyTermList" }
	)
	public InfoTable GetTagsAsInfoTable() throws Exception {
		// Adds one row per tag link, using the link's own value collection, in the tag
		// collection's iteration order.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");
		for( TagLink tag : getTags() ) {
			it.addRow( tag.toValueCollection() );
		}
		return it;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "AddTags", 
		description = "Append additional tags to an entity", 
		category = "Metadata"
	)
	public void AddTags( @BrilabexServiceParameter(
		name = "tags", 
		description = "Tags for an entity",
		baseType = "TAGS",
		aspects = { "tagType:ModelTags" }
	) TagCollection tags ) throws Exception {
		// Every tag is checked before any is added, so one bad link rejects the whole request with
		// a not-found status and leaves the tags unchanged. For each link the vocabulary must
		// exist, and the term must exist unless the vocabulary is dynamic. Any exception inside
		// the check, including one from the lookups, is reported as the same invalid tag message.
		for( TagLink tag : tags ) {
			try {
				Vocabulary vocabulary = ModelTagManager.getInstance().getEntity(tag.vocabulary);
				if( vocabulary == null ) {
					throw new Exception( "Invalid Vocabulary" );
				}
				
				VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.vocabularyTerm);
				//allow non-existing terms if term is dynamic
				if( term == null && vocabulary.isDynamic() == false ){
					throw new Exception( "Invalid Vocabulary Term" );
				}
			}
			catch (Exception eInvalidTerm) {
				throw new InvalidRequestException("Invalid Tag Link : Vocabulary [" + tag.vocabulary + "] Term [" + tag.vocabularyTerm +"]",StatusCode.STATUS_NOT_FOUND);
			}				
		}
		
		// addTags merges into the existing collection rather than replacing it; the full
		// collection is then written.
		this.getTags().addTags(tags);		
		TagUtilities.writeModelTags(this, getTags());
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "RemoveTags", 
		description = "Remove tags from an entity", 
		category = "Metadata"
	)
	public void RemoveTags( @BrilabexServiceParameter(
		name = "tags", 
		description = "Tags to remove from the entity",
		baseType = "TAGS",
		aspects = { "tagType:ModelTags" }
	) TagCollection tags ) throws Exception {
		// Null input does nothing here, unlike AddTags.
		if( tags == null ) {
			return;
		}
		
		// Validation is the same all-or-nothing pass as in AddTags, so removing a tag whose
		// vocabulary cannot be found is refused before anything is removed.
		for( TagLink tag : tags ) {
			try {
				Vocabulary vocabulary = ModelTagManager.getInstance().getEntity(tag.vocabulary);
				if( vocabulary == null ) {
					throw new Exception( "Invalid Vocabulary" );
				}
				
				VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.vocabularyTerm);
				//allow non-existing terms if term is dynamic
				if( term == null && vocabulary.isDynamic() == false ){
					throw new Exception( "Invalid Vocabulary Term" );
				}
			}
			catch (Exception eInvalidTerm) {
				throw new InvalidRequestException("Invalid Tag Link : Vocabulary [" + tag.vocabulary + "] Term [" + tag.vocabularyTerm +"]",StatusCode.STATUS_NOT_FOUND);
			}				
		}
		
		// Removes links one at a time from the live collection returned by getTags, then writes
		// the whole collection.
		TagCollection existingTags = getTags();
		for( TagLink tag : tags ) {
			existingTags.removeTag(tag);			
		}		
		TagUtilities.writeModelTags(this, getTags());
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetHomeMashup", 
		description = "Get home mashup", 
		category = "Mashups"
	)
	@BrilabexServiceResult( 
		name="HomeMashup", 
		description="Home mashup",
		baseType="MASHUPNAME"
	)
	public String GetHomeMashup() {
		// Returns an empty string for both null and empty values, so callers never receive null.
		String homeMashup = getHomeMashup();
		if( StringUtilities.isNullOrEmpty(homeMashup) ) {
			return "";
		}
		return homeMashup;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetHomeMashup", 
		description = "Set home mashup", 
		category = "Mashups"
	)
	public void SetHomeMashup( @BrilabexServiceParameter(
		name = "name", 
		description = "Home mashup name",
		baseType = "MASHUPNAME"
	) String name ) throws Exception {
		// The field is updated first. When the entity has an ID, an empty or null name removes the
		// stored homeMashup property and ignores any failure in doing so; any other name is
		// written back.
		this.setHomeMashup( name );
		
		if( this.hasID() ) {
			if( StringUtilities.isNullOrEmpty(name) ) {
				try {
					NodeUtilities.removePropertyFromID(this.getID(), "homeMashup" );
				}
				catch( Exception eRemove ) {
				}
			}
			else {
				NodeUtilities.setPropertyFromID(this.getID(), "homeMashup", this.getHomeMashup() );
			}
		}
	}
	
	/**
	 * Get the date for the avatar
	 * @return date
	 */
	public DateTime GetAvatarDate() {
		// The avatar date is the entity's last-modified date; there is no separate avatar
		// timestamp.
		return this.getLastModifiedDate();
	}
		
	/**
	 * get the avatar image
	 * @return image
	 */
	@Override
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetAvatar", 
		description = "Get avatar image", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="Avatar", 
		description="Entity avatar",
		baseType="IMAGE"
	)
	public ImagePrimitive GetAvatar() {
		// Falls back to the manager's avatar when the entity has none, which getAvatarContent
		// signals with a zero-length array.
		byte[] content = this.getAvatarContent();
		if( content.length == 0 ) {
			content = this.getManager().getAvatarContent();
		}
		return new ImagePrimitive(content);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetAvatarURL", 
			description = "Get avatar image url", 
			category = "Metadata"
		)
		@BrilabexServiceResult( 
			name="result", 
			description="Entity avatar URL",
			baseType="IMAGELINK"
		)
		public String GetAvatarURL() {
			// Fills the format with the container type of the entity type and the entity name. For
			// a container type named C and an entity named Pump1, the result is
			// /Brilabex/C/Pump1/Avatar.
			return String.format( AVATAR_FORMAT_STRING, this.getEntityType().getContainerType().name(), this.getName() ); 
		}
	  
	/**
	 * set the avatar image
	 * @param content base 64 encoded image data
	 */
	@Override
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetAvatar", 
		description = "Set the avatar icon for the entity", 
		category = "Metadata"
	)
	public void SetAvatar( @BrilabexServiceParameter(
		name = "content", 
		description = "Base 64 Encoded Content",
		baseType = "IMAGE"
	) byte[] content ) throws Exception {
        // The image is resized to 48 by 48 before it is stored under the avatar property. For an
        // entity without an ID the call does nothing.
        if( this.hasID() ){
        	NodeUtilities.setPropertyFromID( this.getID(), "avatar", ImageUtilities.resizeImage(content, 48, 48) );
        }
	}
		
	@Override
	public byte[] getAvatarContent() {
		// Reads the stored avatar with an empty array as the default, so a missing property and a
		// missing ID both yield a zero-length array rather than null.
		if( this.hasID() ) {
			return (byte[])NodeUtilities.getPropertyFromID( this.getID(), "avatar", new byte[0] );
		}
		return new byte[0];
	}
	
	@Override
	public byte[] getImportedAvatar() {
		// Imported avatar bytes are held in memory and start as an empty array from the field
		// initializer.
		return _importedAvatar;
	}
	
	@Override
	public void setImportedAvatar(byte[] value) {
		_importedAvatar = value;
	}
	
	// Resets to null, so that a later save leaves the stored avatar in place.
	@Override
	public void clearImportedAvatar() {
		_importedAvatar = null;
	}
	
	public byte[] getImportedContent() {
		return _importedContent;
	}
	
	public void setImportedContent(byte[] value) {
		_importedContent = value;
	}
	
	// Resets to null like clearImportedAvatar, so that a later save leaves the stored content in
	// place.
	public void clearImportedContent() {
		_importedContent = null;
	}
	
	@Override
	public ValueCollection toValueCollection() {
		// Extends the base value collection with the tags, the system-object flag and the home
		// mashup. The homeMashup value comes from GetHomeMashup, so it is never null.
		ValueCollection values = super.toValueCollection();
		values.put("tags", new TagCollectionPrimitive(this.getTags()) );
		values.put("isSystemObject", new BooleanPrimitive(this.isSystemObject()));
		values.put("homeMashup", new StringPrimitive(this.GetHomeMashup()));
		return values;
	}

	@Override
	public ConfigurationTableCollection getConfigurationData() {
		// Returns the collection field itself; the setting getters and setters below read and
		// write that same field directly.
		return _configurationTables;
	}
	
	@Override
	public void setConfigurationData( ConfigurationTableCollection configuration ) {
		_configurationTables = configuration;
	}
	
	/**
	 * Get a configuration table
	 * @param table
	 * @return configuration table
	 * @throws Exception
	 */
	public ConfigurationTable getConfigurationTable(String table) throws Exception {
		// Looks the table up by name. An unknown table becomes a not-found InvalidRequestException
		// naming the entity, which the configuration services rely on to validate tableName.
		final ConfigurationTable it = this.getConfigurationData().getConfigurationTable(table);
		if( it == null ) {
			throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + table + "]",StatusCode.STATUS_NOT_FOUND);
		}
		return it;
	}
	
	public void updateConfigurationTableStructure() throws Exception {
		// Loads the table definitions declared for the runtime class and populates the current
		// configuration data from them. The result is persisted only when that step reports a
		// change.
		final boolean needPersistence = ConfigurationTableUtilities.populateConfigurationTableStructure( this.getConfigurationData(), 
																										 ConfigurationTableUtilities.loadConfigurationTableDefinitions( this.getClass() ) );
		if( needPersistence == true ) {
			this.persistConfigurationTables();
		}
	}
	
	public void persistConfigurationTables() throws Exception {
		// Serialises every configuration table to one JSON string stored under
		// configurationTables. Without an ID nothing is written.
		if( this.hasID() ){
			NodeUtilities.setPropertyFromID( this.getID(), "configurationTables", JSONUtilities.writeJSON( this.getConfigurationData().toJSON() ) );
		}
	}
	
	public Object getConfigurationSetting( String table, String property ) {
		// Raw lookup of a single setting; the typed getters below go through getValueWithDefault
		// instead.
		return _configurationTables.getValue(table, property);
	}
	
	public String getStringConfigurationSetting( String table, String property ) {
		return getStringConfigurationSettingWithDefault(table, property, null );
	}
	
	public String getStringConfigurationSettingWithDefault( String table, String property, String defaultValue ) {
		// Converts any non-null value through toString, so a Boolean true comes back as the text
		// true. A null result stays null.
		final Object value = _configurationTables.getValueWithDefault(table, property, defaultValue );
		return value != null ? value.toString() : null;
	}
	
	public Integer getIntegerConfigurationSetting( String table, String property ) {
		return getIntegerConfigurationSettingWithDefault(table, property, null );
	}
	
	public Integer getIntegerConfigurationSettingWithDefault( String table, String property, Integer defaultValue ) {
		// Accepts any Number and truncates it with intValue, so a stored 2.9 comes back as 2. A
		// non-numeric value throws ClassCastException from the cast.
		final Object value = _configurationTables.getValueWithDefault(table, property, defaultValue );
		return value != null ? ((Number)value).intValue() : null;
	}
	
	public Double getNumberConfigurationSetting( String table, String property ) {
		return getNumberConfigurationSettingWithDefault(table, property, null );
	}
	
	public Double getNumberConfigurationSettingWithDefault( String table, String property, Double defaultValue ) {
		// Converts any Number with doubleValue, so a stored integer 3 comes back as 3.0; null
		// stays null.
		final Object value = _configurationTables.getValueWithDefault(table, property, defaultValue );
		return value != null ? ((Number)value).doubleValue() : null;
	}
	
	public Boolean getBooleanConfigurationSetting( String table, String property ) {
		return getBooleanConfigurationSettingWithDefault(table, property, null );
	}
	
	public Boolean getBooleanConfigurationSettingWithDefault( String table, String property, Boolean defaultValue ) {
		// A plain cast with no conversion, so the stored value must already be a Boolean or null.
		return (Boolean)_configurationTables.getValueWithDefault(table, property, defaultValue );
	}
	
	public void setConfigurationSetting( String table, String property, Object value ) throws Exception {
		// Every setter delegates to the same setValue whatever the type, and none of them calls a
		// persist method. Callers follow up with persistConfigurationTables or the
		// SaveConfigurationTables service.
		_configurationTables.setValue(table, property, value);
	}
	
	public void setStringConfigurationSetting( String table, String property, String value ) throws Exception {
		_configurationTables.setValue(table, property, value);
	}
	
	public void setNumberConfigurationSetting( String table, String property, Double value ) throws Exception {
		_configurationTables.setValue(table, property, value);
	}
	
	public void setBooleanConfigurationSetting( String table, String property, Boolean value ) throws Exception {
		_configurationTables.setValue(table, property, value);	
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetConfigurationTable", 
		description = "Get a specific configuration table as an InfoTable", 
		category = "Configuration"
	)
	@BrilabexServiceResult( 
		name="table", 
		description="table",
		baseType="INFOTABLE"
	)
	public InfoTable GetConfigurationTable( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName ) throws Exception {
		// The ConfigurationTable from getConfigurationTable is returned as the InfoTable result;
		// an unknown name gives a not-found error.
		return this.getConfigurationTable(tableName);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetConfigurationTableRow", 
		description = "Get a specific configuration table row as an InfoTable", 
		category = "Configuration"
	)
	@BrilabexServiceResult( 
		name="table", 
		description="table",
		baseType="INFOTABLE"
	)
	public InfoTable GetConfigurationTableRow( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
			name = "key", 
			description = "Row key value",
			baseType = "STRING"
		) String key ) throws Exception {
		// The row is found with ConfigurationTableUtilities, not the protected
		// findConfigurationTableRow below, and a negative index means the key is absent.
		// CopyValues builds the result from that single row.
		final ConfigurationTable table = this.getConfigurationTable(tableName);
		int row = ConfigurationTableUtilities.findConfigurationTableRow(table,key);
		if( row < 0 ) {
			throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]",StatusCode.STATUS_NOT_FOUND);
		}
		return table.CopyValues( row );
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "IsMultiRowTable", 
		description = "Check if a configuration table is a multi-row table", 
		category = "Configuration"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Flag if table is multi-row or not",
		baseType="BOOLEAN"
	)
	public Boolean IsMultiRowTable( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName ) throws Exception {
		// Throws not found for an unknown table rather than returning false.
		return this.getConfigurationTable(tableName).isMultiRow();
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetConfigurationTable", 
		description = "Set an entire configuration table", 
		category = "Configuration"
	)
	public void SetConfigurationTable( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
		name = "configurationTable", 
		description = "Configuration table content",
		baseType = "INFOTABLE"
	) InfoTable configurationTable,
	@BrilabexServiceParameter(
		name = "persistent", 
		description = "Persist these changes",
		baseType = "BOOLEAN",
		aspects={"defaultValue:false"}
		) Boolean persistent ) throws Exception {
		// The checks run in this order: name present, content present, at most one row, table
		// exists, then a matching data shape. An empty content table passes the row check and
		// replaces the rows with none.
		if( tableName == null ) {
			throw new Exception( "Invalid Table Name" );
		}
		
		if( configurationTable == null ) {
			throw new Exception( "Invalid Configuration Table Content" );
		}
		
		if( configurationTable.getRows().size() > 1 ) {
			throw new Exception( "Multiple rows not permitted in this configuration table" );
		}
		
		final ConfigurationTable existingTable = this.getConfigurationData().getConfigurationTable(tableName);
	    if( existingTable == null ) {
	    	throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + tableName + "]",StatusCode.STATUS_NOT_FOUND);
	    }
	    
	    // The incoming data shape must satisfy the stored shape's matches; otherwise the request
	    // fails with a not-acceptable status before any row changes.
	    if( existingTable.getDataShape().matches(configurationTable.getDataShape()) == false ) {
	    	throw new InvalidRequestException("The configuration table structure does not match",StatusCode.STATUS_NOT_ACCEPTABLE);
	    }
	    
	    // The stored rows are replaced wholesale by the incoming rows.
	    existingTable.setRows(configurationTable.getRows());
	    
	    // persistent decides whether the change reaches storage. With false, the change lives only
	    // in memory until a later persist.
	    if( persistent.booleanValue() ) {
	    	this.persistConfigurationTables();
	    }
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetMultiRowConfigurationTable", 
		description = "Set an entire multi-row configuration table", 
		category = "Configuration"
	)
	public void SetMultiRowConfigurationTable( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
		name = "configurationTable", 
		description = "Configuration table content",
		baseType = "INFOTABLE"
	) InfoTable configurationTable,
	@BrilabexServiceParameter(
		name = "persistent", 
		description = "Persist these changes",
		baseType = "BOOLEAN",
		aspects={"defaultValue:false"}
		) Boolean persistent ) throws Exception {
		// Same checks and replacement as SetConfigurationTable, minus the single-row limit.
		if( tableName == null ) {
			throw new Exception( "Invalid Table Name" );
		}
		
		if( configurationTable == null ) {
			throw new Exception( "Invalid Configuration Table Content" );
		}
		
		final ConfigurationTable existingTable = this.getConfigurationData().getConfigurationTable(tableName);
	    if( existingTable == null ) {
	    	throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + tableName + "]",StatusCode.STATUS_NOT_FOUND);
	    }
	    
	    if( existingTable.getDataShape().matches(configurationTable.getDataShape()) == false ) {
	    	throw new InvalidRequestException("The configuration table structure does not match",StatusCode.STATUS_NOT_ACCEPTABLE);
	    }
	    
	    existingTable.setRows(configurationTable.getRows());
	    
	    if( persistent.booleanValue() ) {
	    	this.persistConfigurationTables();
	    }
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetConfigurationTableRows", 
		description = "Update/add one or more rows in a multi-row configuration table", 
		category = "Configuration"
	)
	public void SetConfigurationTableRows( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
		name = "values", 
		description = "Configuration table rows to modify",
		baseType = "INFOTABLE"
	) InfoTable values,
	@BrilabexServiceParameter(
		name = "persistent", 
		description = "Persist these changes",
		baseType = "BOOLEAN",
		aspects={"defaultValue:false"}
		) Boolean persistent ) throws Exception {
		// The table must exist and be multi-row before values is checked, so a single-row table is
		// rejected even when values is null.
		final ConfigurationTable table = this.getConfigurationTable(tableName);
		if( table.isMultiRow() == false ) {
	    	throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table",StatusCode.STATUS_BAD_REQUEST);
	    }
		
		if( values == null ) {
			throw new Exception( "Invalid Configuration Table Content" );
		}
		
		// Rows are matched on the key field reported by ConfigurationTableUtilities, so each
		// incoming row must carry that field.
		String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
		
		// Updates rows that match by key and adds the rest. For a table keyed on name holding rows
		// A and B, input rows with keys B and C replace the B row in place and append a C row; row
		// A, which is not mentioned, is kept.
		for( ValueCollection rowValues : values.getRows() ) {
			String key = rowValues.getStringValue(primaryKeyField);
			int row = ConfigurationTableUtilities.findConfigurationTableRow(table,key);
			if( row < 0 ) {
			   table.addRow(rowValues); //add the row
		    }
		    else {
		       table.setRow(row, rowValues);           //update the working table
		    }
			
		}
		    
		if( persistent.booleanValue() ) {
			this.persistConfigurationTables();
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "DeleteConfigurationTable", 
		description = "Delete an entire configuration table", 
		category = "Configuration"
	)
	public void DeleteConfigurationTable( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
		name = "persistent", 
		description = "Persist these changes",
		baseType = "BOOLEAN",
		aspects={"defaultValue:false"}
		) Boolean persistent ) throws Exception {
		this.getConfigurationTable(tableName); //make sure the table exists
		this.getConfigurationData().remove(tableName); //remove the table
		// Persisting is optional here, as in the other table services; the table is already gone
		// from memory either way.
		if( persistent.booleanValue() ) {
			this.persistConfigurationTables();
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "DeleteConfigurationTableRows", 
		description = "Delete one or more rows from a multi-row configuration table", 
		category = "Configuration"
	)
	public void DeleteConfigurationTableRows( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
		name = "values", 
		description = "Configuration table rows to modify",
		baseType = "INFOTABLE"
	) InfoTable values,
	@BrilabexServiceParameter(
		name = "persistent", 
		description = "Persist these changes",
		baseType = "BOOLEAN",
		aspects={"defaultValue:false"}
		) Boolean persistent ) throws Exception {
		// Same existence and multi-row checks as SetConfigurationTableRows.
		final ConfigurationTable table = this.getConfigurationTable(tableName);
		if( table.isMultiRow() == false ) {
	    	throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table",StatusCode.STATUS_BAD_REQUEST);
	    }
		
		String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);
		
		// Every key must already exist. Rows are removed as the loop goes, so if the third of
		// three keys is missing, the first two rows are already gone from memory and the exception
		// skips the persist step.
		for( ValueCollection rowValues : values.getRows() ) {
			String key = rowValues.getStringValue(primaryKeyField);
			int row = ConfigurationTableUtilities.findConfigurationTableRow(table,key);
			if( row < 0 ) {
				throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]",StatusCode.STATUS_NOT_FOUND);
		    }
		    else {			    
		       table.RemoveRow(row);           //update the working table
		    }
			
		}
		    
		if( persistent.booleanValue() ) {
			this.persistConfigurationTables();
		}
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "DeleteAllConfigurationTableRows", 
		description = "Delete all rows from a multi-row configuration table", 
		category = "Configuration"
	)
	public void DeleteAllConfigurationTableRows( @BrilabexServiceParameter(
		name = "tableName", 
		description = "Configuration table name",
		baseType = "STRING"
	) String tableName,
	@BrilabexServiceParameter(
		name = "persistent", 
		description = "Persist these changes",
		baseType = "BOOLEAN",
		aspects={"defaultValue:false"}
		) Boolean persistent ) throws Exception {
		// The table stays in the collection with its structure; only its rows are cleared.
		final ConfigurationTable table = this.getConfigurationTable(tableName);
		if( table.isMultiRow() == false ) {
	    	throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table",StatusCode.STATUS_BAD_REQUEST);
	    }
		
		//remove all rows
		table.removeAllRows();
				
		if( persistent.booleanValue() ) {
			this.persistConfigurationTables();
		}
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SaveConfigurationTables", 
			description = "Save any changes to configuration tables", 
			category = "Configuration"
		)
	public void SaveConfigurationTables() throws Exception {
		// Writes every configuration table, which picks up any changes earlier made with
		// persistent set to false.
		this.persistConfigurationTables();
	}
	
	protected int findConfigurationTableRow( ConfigurationTable table, String key ) throws Exception {
		// This protected lookup rejects single-row tables up front. It then finds the key field
		// from the data shape itself rather than through ConfigurationTableUtilities.
		if( table.isMultiRow() == false ) {
	    	throw new Exception(table.getName() + " is not a multi-row table");
	    }
		
		String primaryKeyField = null;
		// If several fields are marked as primary key, the last one visited wins, because the loop
		// does not stop at the first.
		for( FieldDefinition field : table.getDataShape().getFields().values() ) {
			if( field.isPrimaryKey() ) {
				primaryKeyField = field.getName();
			}
		}
		
		if( primaryKeyField == null ) {
	    	throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned",StatusCode.STATUS_NOT_FOUND);
	    }
	    
	    // A linear scan that returns the first row whose key text equals key exactly. With keys A,
	    // B, C and key B the result is 1; a missing key gives -1.
	    int rowNo = 0;
	    int nRows = table.getRowCount();
	    for( rowNo = 0; rowNo < nRows; rowNo++ ) {
	        ValueCollection row = table.getRow(rowNo);
	        String value = row.getStringValue(primaryKeyField);
	        if( value.equals(key) ) {
	            return rowNo;
	        }
	    }
	        
	    return -1;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetPropertyDefinitions", 
		description = "Get the current property definitions for this thing", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Property values",
		baseType="INFOTABLE",
		aspects={"dataShape:PropertyDefinition"}
	)
	public InfoTable GetPropertyDefinitions( @BrilabexServiceParameter(
		name = "type", 
		description = "Type to filter on",
		baseType = "STRING"
		) String type  ) throws Exception {		
		// Rows are built by hand with only name, description, baseType and isReadOnly. The event
		// and service listings instead use each definition's own value collection.
		final InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);
		
		if( this instanceof IPropertyProvider ) {
			IPropertyProvider provider = (IPropertyProvider)this;
			PropertyDefinitionCollection propertyDefinitions = provider.getInstancePropertyDefinitions();
			
			for( PropertyDefinition propertyDefinition : propertyDefinitions.values() ) {
				ValueCollection values = new ValueCollection();
				values.put("name",new StringPrimitive(propertyDefinition.getName()));
				values.put("description",new StringPrimitive(propertyDefinition.getDescription()));
				values.put("baseType",new StringPrimitive(propertyDefinition.getBaseType().name()));
				values.put("isReadOnly",new BooleanPrimitive(propertyDefinition.isReadOnly()));
				// An empty type lists every property. Otherwise the base type's enum name must
				// equal type ignoring case, so number and NUMBER select the same properties.
				if( StringUtilities.isNullOrEmpty( type ) ) {
					result.addRow(values);
				}
				else {
					if( propertyDefinition.getBaseType().name().equalsIgnoreCase( type ) ) {
						result.addRow(values);
					}
				}
			}
		}
		
		//sort results
		SortCollection sorts = new SortCollection();
		// Rows are sorted on the name column after filtering. An entity that is not a property
		// provider returns an empty, sorted table.
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows(sorts);
		
		return result;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetEventDefinitions", 
		description = "Get the current event definitions for this thing", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Event definitions",
		baseType="INFOTABLE",
		aspects={"dataShape:EventDefinition"}
	)
	public InfoTable GetEventDefinitions() throws Exception {	
		// Each event definition's toValueCollection becomes a row. An entity that is not an event
		// provider returns an empty table of the EventDefinition shape.
		final InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.EventDefinition);
		
		if( this instanceof IEventProvider ) {
			IEventProvider provider = (IEventProvider)this;
			EventDefinitionCollection eventDefinitions = provider.getInstanceEventDefinitions();
			
			for( EventDefinition eventDefinition : eventDefinitions.values() ) {
				result.addRow(eventDefinition.toValueCollection());
			}
		}
		
		//sort results
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows( sorts );
		
		return result;
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetServiceDefinitions", 
		description = "Get the current service definitions for this thing", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Service definitions",
		baseType="INFOTABLE",
		aspects={"dataShape:ServiceDefinition"}
	)
	public InfoTable GetServiceDefinitions() throws Exception {	
		// Same pattern as GetEventDefinitions: every instance service definition becomes a row,
		// then the rows are sorted on name.
		final InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceDefinition);
		
		if( this instanceof IServiceProvider ) {
			IServiceProvider provider = (IServiceProvider)this;
			ServiceDefinitionCollection serviceDefinitions = provider.getInstanceServiceDefinitions();
			
			for( ServiceDefinition serviceDefinition : serviceDefinitions.values() ) {
				result.addRow(serviceDefinition.toValueCollection());
			}
		}
		
		//sort results
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows( sorts );
		
		return result;
	}
	
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetMetadata", 
		description = "Get the metadata in InfoTable format", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="result", 
		description=" metadata",
		baseType="INFOTABLE"
	)
	public InfoTable GetMetadata() throws Exception {	
		// Builds an InfoTable view of the type metadata through MetadataUtilities, passing the
		// DataShapeManager and the entity type.
		return MetadataUtilities.createMetadata( DataShapeManager.getInstance(), this, this.getEntityType(), this.getMetadata(), false);
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetMetadataAsJSON", 
		description = "Get the metadata in JSON format", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="result", 
		description=" metadata",
		baseType="JSON"
	)
	public JSONObject GetMetadataAsJSON() throws Exception {	
		// The four JSON services differ only in their flags: metadata from getMetadata or
		// getInstanceMetadata, with or without a permissions section.
		return createJSONMetadata( this.getMetadata(), false, false );
	}
	
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetMetadataWithPermissionsAsJSON", 
		description = "Get the metadata in JSON format", 
		category = "Metadata"
	)
	@BrilabexServiceResult( 
		name="result", 
		description=" metadata",
		baseType="JSON"
	)
	public JSONObject GetMetadataWithPermissionsAsJSON() throws Exception {	
		return createJSONMetadata( this.getMetadata(), true, false );
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly = true, 
			name = "GetInstanceMetadataAsJSON", 
			description = "Get the instance metadata in JSON format", 
			category = "Metadata" 
	)
	@BrilabexServiceResult( 
			name = "result", 
			description = "Instance metadata", 
			baseType = "JSON" 
	)
	public JSONObject GetInstanceMetadataAsJSON() throws Exception { 
		return createJSONMetadata( this.getInstanceMetadata(), false, true );
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly = true, 
			name = "GetInstanceMetadataWithPermissionsAsJSON", 
			description = "Get the instance metadata in JSON format", 
			category = "Metadata" 
	)
	@BrilabexServiceResult( 
			name = "result", 
			description = "Instance metadata", 
			baseType = "JSON" 
	)
	public JSONObject GetInstanceMetadataWithPermissionsAsJSON() throws Exception {
		return createJSONMetadata( this.getInstanceMetadata(), true, true );
	}
	
	public JSONObject createJSONMetadata( ThingShapeDefinition metadata, boolean withPermissions, boolean isInstance ) throws Exception {	
		// The result always carries name, description, type and isSystemObject plus the three
		// definition objects, even when some of those objects are empty.
		final JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("name", this.getName());
		jsonObject.put("description", this.getDescription());
		jsonObject.put("type", this.getEntityType().name());
		jsonObject.put("isSystemObject", this.isSystemObject());
		
		final JSONObject jsonServices = JSONUtilities.createJSON();
		final JSONObject jsonEvents = JSONUtilities.createJSON();
        final JSONObject jsonProperties = JSONUtilities.createJSON();
		
		// The definition objects are attached before they are filled. JSONObject stores the object
		// references, so the later puts still appear in the result.
		jsonObject.put("serviceDefinitions", jsonServices);
		jsonObject.put("eventDefinitions", jsonEvents);
		jsonObject.put("propertyDefinitions", jsonProperties);
		
		// Each definition is keyed by its name, so a later definition with the same name replaces
		// the earlier one in the JSON.
		for( ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values() ) {
			JSONObject jsonServiceDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), serviceDefinition);
			jsonServices.put(serviceDefinition.getName(), jsonServiceDefinition);
		}
		
		for( EventDefinition eventDefinition : metadata.getEventDefinitions().values() ) {
			JSONObject jsonEventDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), eventDefinition);
			jsonEvents.put(eventDefinition.getName(), jsonEventDefinition);
		}
		
		for( PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values() ) {
			JSONObject jsonPropertyDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), propertyDefinition);
			jsonProperties.put(propertyDefinition.getName(), jsonPropertyDefinition);
		}
		
		// Instance mode reads the instance-level securable interfaces. Type mode reads the
		// entity's own collections, or the manager's collection-level ones when the entity has no
		// name. Each section appears only when the entity implements the matching interface.
		if( withPermissions ) {
			if( isInstance ) {
				if( this instanceof IInstanceRunTimeSecurable ) {
					final RunTimePermissionCollection permissions = ((IInstanceRunTimeSecurable)this).getInstanceRunTimePermissions();
					final JSONObject jsonPermissions = permissions.toJSON();
					jsonObject.put("runTimePermissions", jsonPermissions);
				}
				if( this instanceof IInstanceDesignTimeSecurable ) {
					final DesignTimePermissionCollection permissions = ((IInstanceDesignTimeSecurable)this).getInstanceDesignTimePermissions();
					final JSONObject jsonPermissions = permissions.toJSON();
					jsonObject.put("designTimePermissions", jsonPermissions);
				}
				if( this instanceof IInstanceVisibilitySecurable ) {
					final VisibilityPermissionCollection permissions = ((IInstanceVisibilitySecurable)this).getInstanceVisibilityPermissions();
					final JSONObject jsonPermissions = permissions.toJSON();
					jsonObject.put("visibilityPermissions", jsonPermissions);
				}
			}
			else {
				if( this instanceof IRunTimeSecurable ) {
					RunTimePermissionCollection permissions;
					
					// An empty name selects the manager's collection-level grants instead of this
					// entity's; the design-time and visibility branches below choose the same way.
					if( StringUtilities.isNullOrEmpty( this.getName() ) ) {
						permissions = this.getManager().getEntityCollection().getRunTimePermissions();
					}
					else {
						permissions = this.getRunTimePermissions();
					}
					
					final JSONObject jsonPermissions = permissions.toJSON();
					jsonObject.put("runTimePermissions", jsonPermissions);
				}
				if( this instanceof IDesignTimeSecurable ) {
					DesignTimePermissionCollection permissions;
					
					if( StringUtilities.isNullOrEmpty( this.getName() ) ) {
						permissions = this.getManager().getEntityCollection().getDesignTimePermissions();
					}
					else {
						permissions = this.getDesignTimePermissions();
					}
					
					final JSONObject jsonPermissions = permissions.toJSON();
					jsonObject.put("designTimePermissions", jsonPermissions);
				}
				if( this instanceof IVisibilitySecurable ) {
					VisibilityPermissionCollection permissions;
					
					if( StringUtilities.isNullOrEmpty( this.getName() ) ) {
						permissions = this.getManager().getEntityCollection().getVisibilityPermissions();
					}
					else {
						permissions = this.getVisibilityPermissions();
					}
					
					final JSONObject jsonPermissions = permissions.toJSON();
					jsonObject.put("visibilityPermissions", jsonPermissions);
				}
			}
		}
		
		return jsonObject;
	}
	
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetIncomingDependencies", 
		description = "Get the incoming dependencies", 
		category = "Dependencies"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Related entities",
		baseType="INFOTABLE",
		aspects={"dataShape:EntityDescriptor"}
	)
	public InfoTable GetIncomingDependencies( @BrilabexServiceParameter(
		name = "maxItems", 
		description = "Maximum number of items to return",
		baseType = "NUMBER",
		aspects = { "defaultValue:500" }
	) Double maxItems ) throws Exception {	
		// A null maxItems becomes 500. A fractional value is truncated by intValue, so 12.7 asks
		// for 12 items.
		if( maxItems == null ) {
			maxItems = new Double(500);
		}
		return EntityUtilities.getIncomingDependenciesAsInfoTable(this, maxItems.intValue() );
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetOutgoingDependencies", 
		description = "Get the outgoing dependencies", 
		category = "Dependencies"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Related entities",
		baseType="INFOTABLE",
		aspects={"dataShape:EntityDescriptor"}
	)
	public InfoTable GetOutgoingDependencies( @BrilabexServiceParameter(
		name = "maxItems", 
		description = "Maximum number of items to return",
		baseType = "NUMBER",
		aspects = { "defaultValue:500" }
	) Double maxItems ) throws Exception {	
		if( maxItems == null ) {
			maxItems = new Double(500);
		}
		return EntityUtilities.getOutgoingDependenciesAsInfoTable(this, maxItems.intValue() );
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetIncomingDependenciesAsNetwork", 
		description = "Get the incoming dependencies as a network", 
		category = "Dependencies"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Related entities",
		baseType="INFOTABLE",
		aspects={"dataShape:EntityNetwork"}
	)
	public InfoTable GetIncomingDependenciesAsNetwork( @BrilabexServiceParameter(
		name = "maxItems", 
		description = "Maximum number of items to return",
		baseType = "NUMBER",
		aspects = { "defaultValue:500" }
	) Double maxItems,
	@ BrilabexServiceParameter(
		name="maxDepth", 
		description="Maximum depth to traverse", 
		baseType="NUMBER", 
		aspects = { "defaultValue:10" }
	)  Double maxDepth
	) throws Exception {	
		// The defaults are 500 items and a depth of 10, matching the defaultValue aspects; both
		// numbers are truncated to int.
		if( maxItems == null ) {
			maxItems = new Double(500);
		}
		if( maxDepth == null ) {
			maxDepth = 10D;
		}
		return EntityUtilities.getIncomingDependencyNetworkAsInfoTable(this, maxItems.intValue(), maxDepth.intValue() );
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetOutgoingDependenciesAsNetwork", 
		description = "Get the outgoing dependencies as a network", 
		category = "Dependencies"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Related entities",
		baseType="INFOTABLE",
		aspects={"dataShape:EntityNetwork"}
	)
	public InfoTable GetOutgoingDependenciesAsNetwork( @BrilabexServiceParameter(
		name = "maxItems", 
		description = "Maximum number of items to return",
		baseType = "NUMBER",
		aspects = { "defaultValue:500" }
	) Double maxItems,
	@ BrilabexServiceParameter(
		name="maxDepth", 
		description="Maximum depth to traverse", 
		baseType="NUMBER", 
		aspects = { "defaultValue:10" }
	)  Double maxDepth
	) throws Exception {	
		if( maxItems == null ) {
			maxItems = new Double(500);
		}
		if( maxDepth == null ) {
			maxDepth = 10D;
		}
		return EntityUtilities.getOutgoingDependencyNetworkAsInfoTable(this, maxItems.intValue(), maxDepth.intValue() );
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "HasIncomingDependencies", 
		description = "Has incoming dependencies", 
		category = "Dependencies"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Has dependencies",
		baseType="BOOLEAN"
	)
	public Boolean HasIncomingDependencies() throws Exception {	
		// Both Has services delegate to EntityUtilities with no item limit.
		return EntityUtilities.hasIncomingDependencies( this );
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "HasOutgoingDependencies", 
		description = "Has outgoing dependencies", 
		category = "Dependencies"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Has dependencies",
		baseType="BOOLEAN"
	)
	public Boolean HasOutgoingDependencies() throws Exception {	
		return EntityUtilities.hasOutgoingDependencies( this );
	}

	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetPermissionsForCurrentUser", 
		description = "Get current user permissions", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Permissions",
		baseType="INFOTABLE",
		aspects={"dataShape:UserPermissions"}
	)
	public InfoTable GetPermissionsForCurrentUser( @BrilabexServiceParameter(
		name = "permissionName", 
		description = "Permission name",
		baseType = "STRING"
		) String permissionName,
		@BrilabexServiceParameter(
			name = "name", 
			description = "Target name (or wildcard)",
			baseType = "STRING"
		) String name) throws Exception {	
		// The three GetPermissions services differ only in the security context they pass: the
		// caller's, a named user's or a named group's.
		return getUserPermissionsAsInfoTable(permissionName,name,ThreadLocalContext.getSecurityContext());
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetPermissionsForUser", 
		description = "Get user permissions", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Permissions",
		baseType="INFOTABLE",
		aspects={"dataShape:UserPermissions"}
	)
	public InfoTable GetPermissionsForUser( @BrilabexServiceParameter(
		name = "user", 
		description = "User name",
		baseType = "STRING"
		) String user,
		@BrilabexServiceParameter(
		name = "permissionName", 
		description = "Permission name",
		baseType = "STRING"
		) String permissionName,
		@BrilabexServiceParameter(
			name = "name", 
			description = "Target name (or wildcard)",
			baseType = "STRING"
		) String name) throws Exception {	
		// An unknown user is an error here, unlike CheckPermissionForUser, which returns false.
		User userEntity = UserManager.getInstance().getEntity(user);
		if( userEntity == null ) {
			throw new Exception("Invalid User Name : " + user );
		}
		return getUserPermissionsAsInfoTable(permissionName,name,SecurityContext.createUserContext(userEntity));
	}
	
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "GetPermissionsForGroup", 
		description = "Get group permissions", 
		category = "Permissions"
	)
	@BrilabexServiceResult( 
		name="result", 
		description="Permissions",
		baseType="INFOTABLE",
		aspects={"dataShape:UserPermissions"}
	)
	public InfoTable GetPermissionsForGroup( @BrilabexServiceParameter(
		name = "group", 
		description = "Group name",
		baseType = "STRING"
		) String group,
		@BrilabexServiceParameter(
		name = "permissionName", 
		description = "Permission name",
		baseType = "STRING"
		) String permissionName,
		@BrilabexServiceParameter(
			name = "name", 
			description = "Target name (or wildcard)",
			baseType = "STRING"
		) String name) throws Exception {	
		Group groupEntity = GroupManager.getInstance().getEntity(group);
		if( groupEntity == null ) {
			throw new Exception("Invalid Group Name : " + group );
		}
		return getUserPermissionsAsInfoTable(permissionName,name,SecurityContext.createGroupContext(groupEntity));
	}
	
	public InfoTable getUserPermissionsAsInfoTable(String permissionName, String name, SecurityContext securityContext ) throws Exception {
		RootEntity entity = this;
		
		// The entity must itself be run-time securable. The method then runs its checks for one
		// permission type across the matching definitions.
		if( entity instanceof IRunTimeSecurableEntity == false ) {
			throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide RunTime Security",StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
		final IRunTimeSecurableEntity securableEntity = (IRunTimeSecurableEntity)entity;
		
		final InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("UserPermissions");
		// A null result from fromString becomes a bad-request error. A valid type outside the five
		// handled cases, such as a design-time type, falls to default and returns an empty table.
		final PermissionTypes permissionType = PermissionTypes.fromString(permissionName);
		if( permissionType == null ) {
			throw new InvalidRequestException("Invalid Permission Type : [" + permissionName + "]",StatusCode.STATUS_BAD_REQUEST);
		}
		
		switch( permissionType ) {
		case PropertyRead: {
			if( entity instanceof IPropertyProvider ) {
				final IPropertyProvider propertyProvider = (IPropertyProvider)entity;
				for( PropertyDefinition propertyDefinition : propertyProvider.getInstancePropertyDefinitions().values() ) {
					// A null, empty or wildcard name lists every definition. Any other name keeps
					// only the definition with exactly that name, so a name that matches nothing
					// yields an empty table rather than an error.
					if( StringUtilities.isNullOrEmptyOrWildcard(name) == false ) { //filter on name
						if( propertyDefinition.getName().equals(name) == false ) {
							continue;
						}
					}
			
					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive( propertyDefinition.getName() ) );
						
					// Only InvalidRequestException is caught. checkRunTimeAuthorization in this
					// class turns every failure into that type, so each row records false instead
					// of aborting the listing. The same pattern repeats in the cases below.
					try {
						securableEntity.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyDefinition.getName(), securityContext, false);
						values.put("isPermitted", new BooleanPrimitive(true) );
					}
					catch (InvalidRequestException ex) {
						values.put("isPermitted", new BooleanPrimitive(false) );
					}
					it.addRow(values);
				}
			}
			else {
				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Properies",StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
			break;
		}
		case PropertyWrite: {
			if( entity instanceof IPropertyProvider ) {
				final IPropertyProvider propertyProvider = (IPropertyProvider)entity;
				for( PropertyDefinition propertyDefinition : propertyProvider.getInstancePropertyDefinitions().values() ) {
					if( StringUtilities.isNullOrEmptyOrWildcard(name) == false ) { //filter on name
						if( propertyDefinition.getName().equals(name) == false ) {
							continue;
						}
					}
			
					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive( propertyDefinition.getName() ) );
						
					try {
						securableEntity.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyDefinition.getName(), securityContext, false);
						values.put("isPermitted", new BooleanPrimitive(true) );
					}
					catch (InvalidRequestException ex) {
						values.put("isPermitted", new BooleanPrimitive(false) );
					}
					it.addRow(values);
				}
			}
			else {
				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Properies",StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
			break;
		}
		case EventSubscribe: {
			if( entity instanceof IEventProvider ) {
				final IEventProvider eventProvider = (IEventProvider)entity;
				for( EventDefinition eventDefinition : eventProvider.getInstanceEventDefinitions().values() ) {
					if( StringUtilities.isNullOrEmptyOrWildcard(name) == false ) { //filter on name
						if( eventDefinition.getName().equals(name) == false ) {
							continue;
						}
					}
			
					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive( eventDefinition.getName() ) );
						
					try {
						securableEntity.checkRunTimeAuthorization(PermissionTypes.EventSubscribe, eventDefinition.getName(), securityContext, false);
						values.put("isPermitted", new BooleanPrimitive(true) );
					}
					catch (InvalidRequestException ex) {
						values.put("isPermitted", new BooleanPrimitive(false) );
					}
					it.addRow(values);
				}
			}
			else {
				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Events",StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
			break;
		}
		case EventInvoke: {
			if( entity instanceof IEventProvider ) {
				final IEventProvider eventProvider = (IEventProvider)entity;
				for( EventDefinition eventDefinition : eventProvider.getInstanceEventDefinitions().values() ) {
					if( StringUtilities.isNullOrEmptyOrWildcard(name) == false ) { //filter on name
						if( eventDefinition.getName().equals(name) == false ) {
							continue;
						}
					}
			
					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive( eventDefinition.getName() ) );
						
					try {
						securableEntity.checkRunTimeAuthorization(PermissionTypes.EventInvoke, eventDefinition.getName(), securityContext, false);
						values.put("isPermitted", new BooleanPrimitive(true) );
					}
					catch (InvalidRequestException ex) {
						values.put("isPermitted", new BooleanPrimitive(false) );
					}
					it.addRow(values);
				}
			}
			else {
				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Events",StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
			break;
		}
		case ServiceInvoke: {
			if( entity instanceof IServiceProvider ) {
				final IServiceProvider serviceProvider = (IServiceProvider)entity;
				for( ServiceDefinition serviceDefinition : serviceProvider.getInstanceServiceDefinitions().values() ) {
					if( StringUtilities.isNullOrEmptyOrWildcard(name) == false ) { //filter on name
						if( serviceDefinition.getName().equals(name) == false ) {
							continue;
						}
					}
			
					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive( serviceDefinition.getName() ) );
						
					try {
						securableEntity.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, serviceDefinition.getName(), securityContext, false);
						values.put("isPermitted", new BooleanPrimitive(true) );
					}
					catch (InvalidRequestException ex) {
						values.put("isPermitted", new BooleanPrimitive(false) );
					}
					it.addRow(values);
				}
			}
			else {
				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Services",StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
			break;
		}
		// Design-time and visibility types reach this branch and produce a table with no rows.
		default:
			break;
		}
		
		return it;
	}
		
	public void dispose() throws Exception {
	}
	
	/**                                           
	 * Add a configuration change
	 * @param change
	 */
	public void addConfigurationChange(ConfigurationChange change) {
		// The pending list is created on first use, because the field starts as null and
		// clearConfigurationChanges sets it back to null.
		if( _configurationChanges == null ) {
			_configurationChanges = new ConfigurationChangeCollection();
		}
		_configurationChanges.add(change);
	}

	/**
	 * Get the pending configuration changes
	 * @return pending changes
	 */
	public ConfigurationChangeCollection getPendingConfigurationChanges() {
		// Can return null when no change has been added or after a clear. The JSON and XML read
		// methods always leave a non-null collection.
		return _configurationChanges;
	}
	
	/**
	 * Set the pending configuration changes
	 * @param value
	 */
	public void setPendingConfigurationChanges(ConfigurationChangeCollection value) {
		_configurationChanges = value;
	}
	
	/**
	 * Clear the pending configuration changes
	 */
	public void clearConfigurationChanges() {
		_configurationChanges = null;
	}
	
	/************************************************************************************************
	 * JSON SUPPORT
	 ***********************************************************************************************/
	public JSONObject toJSON() throws Exception {
		// Serialises the root fields only; toJSONExport adds the configuration changes.
		final JSONObject jsonObject = JSONUtilities.createJSON();
		
		this.writeRootEntityToJSON(jsonObject);
		
		return jsonObject;
	}
	
	/************************************************************************************************
	 * XML SUPPORT
	 ***********************************************************************************************/	
	public Element toXML( Document doc, String name ) throws Exception {
		// The element takes the caller's name and is filled by writeRootEntityToXML.
		final Element element = doc.createElement(name);
		
		this.writeRootEntityToXML(element);
		
		return element;
	}
	
	/************************************************************************************************
	 * EXPORT SUPPORT
	 ***********************************************************************************************/	
	public Element toXMLExport( Document doc, String name ) throws Exception {
		// Export appends the stored configuration changes, read through loadConfigurationChanges,
		// after the regular XML content.
		final Element element = toXML(doc, name);
		
		this.writeConfigurationChangesToXML(element);
		
		return element;
	}
	
	public JSONObject toJSONExport() throws Exception {
		JSONObject jsonObject = toJSON();
		this.writeConfigurationChangesToJSON(jsonObject);
		
		return jsonObject;
	}
	
	/*****************************************************************************************
	 * XML SERIALIZATION SUPPORT
	 *****************************************************************************************/
	public void writeConfigurationChangesToXML( Element element ) {
		// The changes come from storage, not from the pending list. They are written under an
		// element named after the ConfigurationChanges enum constant.
		final ConfigurationChangeCollection changes = loadConfigurationChanges();
		
		final Element eConfigurationChanges = changes.toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.ConfigurationChanges.name());
		element.appendChild(eConfigurationChanges);
	}
	
	public void readConfigurationChangesFromXML( Element element ) throws Exception {
		// Starts with an empty collection, so an element without a ConfigurationChanges child
		// leaves an empty, non-null pending list.
		ConfigurationChangeCollection changes = new ConfigurationChangeCollection();
		
		Element elementConfigurationChanges = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ConfigurationChanges.name());
		if( elementConfigurationChanges != null ) {
			changes = ConfigurationChangeCollection.fromXML(elementConfigurationChanges);
		}
		
		this.setPendingConfigurationChanges(changes);		
	}
	
	/*****************************************************************************************
	 * JSON SERIALIZATION SUPPORT
	 *****************************************************************************************/
	public void writeConfigurationChangesToJSON( JSONObject jsonObject ) throws Exception {
		final ConfigurationChangeCollection changes = loadConfigurationChanges();
		
		final JSONArray jsonTables = changes.toJSON();
		jsonObject.put("configurationChanges", jsonTables);
	}
	
	public void readConfigurationChangesFromJSON( JSONObject jsonObject ) throws Exception {
		// A missing configurationChanges key yields an empty pending collection, matching the XML
		// reader.
		final JSONArray jsonTables = jsonObject.optJSONArray("configurationChanges");
		if( jsonTables != null ) {
			ConfigurationChangeCollection changes = ConfigurationChangeCollection.fromJSON( jsonTables );			
			this.setPendingConfigurationChanges(changes);
		}
		else {
			this.setPendingConfigurationChanges(new ConfigurationChangeCollection() );
		}
	}
	
	public ConfigurationChangeCollection loadConfigurationChanges() {
		ConfigurationChangeCollection changes;
		// The stored value is a JSON array string. A missing value and one that fails to parse
		// both give an empty collection, so export does not fail on unreadable change history.
		final String configChanges = (String)NodeUtilities.getPropertyFromID(this.getID(), "configurationChanges", null );
		if( configChanges != null ) {
			try {
    			changes = ConfigurationChangeCollection.fromJSON(JSONUtilities.readJSONArray(configChanges));
			} catch (Exception e) {
				changes = new ConfigurationChangeCollection();
			}
		}
		else {
			changes = new ConfigurationChangeCollection();
		}
		
		return changes;
	}
	
 	public void readRootEntityFromXML( Element element ) throws Exception {
 		// Reads the root fields with the shared serialization utilities and finishes by loading
 		// the configuration changes as pending changes.
 		SerializationUtilities.readNameFromXML(element, this);
    	
 		EntitySerializationUtilities.readVersionFromXML(element, this);
    	EntitySerializationUtilities.readTagsFromXML(element, this);
    	EntitySerializationUtilities.readDocumentationFromXML(element, this);
    	SerializationUtilities.readAspectsFromXML(element, this);
    	EntitySerializationUtilities.readHomeMashupFromXML(element, this);
    	EntitySerializationUtilities.readAvatarFromXML(element, this);
    	EntitySerializationUtilities.readPermissionsFromXML(element, this);
    	EntitySerializationUtilities.readConfigurationDataFromXML(element, this);
    	
    	readConfigurationChangesFromXML( element );
	}
    
    public void writeRootEntityToXML( Element element ) throws Exception {
    	// Writes name, owner, tags, version, documentation, aspects, avatar, home mashup,
    	// permissions and configuration data; the export methods add the configuration changes.
    	SerializationUtilities.writeNameToXML(element, this);
    	EntitySerializationUtilities.writeOwnerToXML( element, this );
    	EntitySerializationUtilities.writeTagsToXML(element, this);
    	EntitySerializationUtilities.writeVersionToXML(element, this);
    	EntitySerializationUtilities.writeDocumentationToXML(element, this);
    	SerializationUtilities.writeAspectsToXML(element, this);
    	EntitySerializationUtilities.writeAvatarToXML(element, this);
    	EntitySerializationUtilities.writeHomeMashupToXML(element, this);
    	EntitySerializationUtilities.writePermissionsToXML(element, this);
    	EntitySerializationUtilities.writeConfigurationDataToXML(element, this);
    }
        
	public void readRootEntityFromJSON( JSONObject jsonObject ) throws Exception {
		// JSON counterpart of readRootEntityFromXML: it reads the same fields, then the
		// configuration changes.
		SerializationUtilities.readNameFromJSON( jsonObject, this );

		EntitySerializationUtilities.readVersionFromJSON(jsonObject, this);
		EntitySerializationUtilities.readTagsFromJSON(jsonObject, this);
		EntitySerializationUtilities.readDocumentationFromJSON(jsonObject, this);
		SerializationUtilities.readAspectsFromJSON(jsonObject, this);
		EntitySerializationUtilities.readHomeMashupFromJSON(jsonObject, this);
		EntitySerializationUtilities.readAvatarFromJSON(jsonObject, this);
		EntitySerializationUtilities.readPermissionsFromJSON(jsonObject, this);
		EntitySerializationUtilities.readConfigurationDataFromJSON(jsonObject, this);
		
		readConfigurationChangesFromJSON( jsonObject );
	}
	
	// JSON counterpart of writeRootEntityToXML, writing the same fields in the same order.
	public void writeRootEntityToJSON( JSONObject jsonObject ) throws Exception {
		SerializationUtilities.writeNameToJSON( jsonObject, this );
		EntitySerializationUtilities.writeOwnerToJSON( jsonObject, this );
		EntitySerializationUtilities.writeTagsToJSON(jsonObject, this);
		EntitySerializationUtilities.writeVersionToJSON(jsonObject, this);
		EntitySerializationUtilities.writeDocumentationToJSON(jsonObject, this);
		SerializationUtilities.writeAspectsToJSON(jsonObject, this);
		EntitySerializationUtilities.writeAvatarToJSON(jsonObject, this);
		EntitySerializationUtilities.writeHomeMashupToJSON(jsonObject, this);
		EntitySerializationUtilities.writePermissionsToJSON(jsonObject, this);
		EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, this);
	}
	
	// The two %s slots take the container type name and the entity name, as filled by
	// GetAvatarURL.
	public static final String AVATAR_FORMAT_STRING="/Brilabex/%s/%s/Avatar";
	public static final String METADATA_CHARACTERISTIC = "Metadata";
	// Same name as the data shape that getUserPermissionsAsInfoTable creates its result from.
	public static final String USERPERMISSIONS_SHAPE = "UserPermissions";
	
	// Public and directly assignable; getTags replaces a null value with an empty collection.
	public TagCollection _modelTags = new TagCollection(); //tags associated with model elements
	
	// Starts as a default reference, so isOwner can call matches before any owner has been set.
	protected EntityReference _owner = new EntityReference();
	protected AspectCollection _aspects = new AspectCollection(); //aspects list
	
	// Each permission category starts as an empty collection, so checks and merges never see null
	// unless a setter stores one.
	protected DesignTimePermissionCollection _designTimePermissions = new DesignTimePermissionCollection();
	protected RunTimePermissionCollection _runTimePermissions = new RunTimePermissionCollection();
	protected VisibilityPermissionCollection _visibilityPermissions = new VisibilityPermissionCollection();
	
	// Holds every configuration table; the setting getters and setters operate on this field
	// directly.
	protected ConfigurationTableCollection _configurationTables = new ConfigurationTableCollection();
	
	// Both start as empty arrays, while the clear methods set them to null instead.
	protected byte[] _importedAvatar = new byte[0];
	protected byte[] _importedContent = new byte[0];
	
	protected String _homeMashup = "";
	
	protected String _documentationContent = "";
	
	//editing management
	protected String _editUserName = "";
	// The epoch instant, together with an empty _editUserName, means no edit lock is held.
	protected DateTime _editDate = new DateTime(0);
	// Holds the moment the object was constructed until setLastModifiedDate replaces it.
	protected DateTime _lastModifiedDate = new DateTime();
	
	//configuration changes
	protected ConfigurationChangeCollection _configurationChanges = null;
	
	//List of enabled entity editing services
	protected static final HashSet<String> ENTITY_EDITING_SERVICES = new HashSet<String>( Arrays.asList( "GetEditDate", 
																		  				   "GetEditUser", 
																		  				   "CancelEdit", 
																		  				   "RequestEdit",
																		  				   "ForceEdit" ) );
}

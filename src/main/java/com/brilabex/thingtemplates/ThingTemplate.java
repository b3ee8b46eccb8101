/*
 * Models a thing template: a named, inheritable bundle of property, service, event and
 * subscription metadata, bindings, alert settings, shared configuration tables and instance
 * permissions. Inheritance is by name, not Java subclassing: getBaseThingTemplate and
 * getThingPackage resolve names through the managers and cache the result. Most effective-* and
 * metadata methods merge this template's instance shape, its cached implemented shapes and its
 * thing package's shape, then recurse up the base chain. initializeEntity must run before those
 * merges, because it resolves the package and fills the implemented-shape cache. Annotated service
 * methods cover permissions, shared configuration, alerts and bindings, and static helpers move
 * permissions to and from JSON and XML.
 */
package com.brilabex.thingtemplates;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.helpers.AlertHelper;
import com.brilabex.entities.helpers.BindingHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.alerts.AlertDefinition;
import com.brilabex.things.alerts.AlertDefinitionCollection;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.ux.mashups.Mashup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The template mostly holds declarations. Computed views such as effective shapes, effective
 * bindings and effective alert settings are rebuilt on every call. Only the thing package, the
 * base template and the implemented-shape maps are cached in fields.
 */
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider, IBindingProvider, IAlertProvider {
	/**
	 * A single logger is shared by all templates. It records initialization failures that are
	 * caught and swallowed, and validation warnings that do not abort validateConfiguration.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplate.class);

	/**
	 * Cached result of resolving _thingPackageName. preInitializeEntity and initializeEntity set
	 * it, and getThingPackage sets it lazily when the name is non-empty. When the name is empty,
	 * getThingPackage returns the base template's package without storing it here.
	 */
	protected ThingPackage _thingPackage = null;
	/**
	 * Lazy cache for getBaseThingTemplate. It stays null while the manager cannot find the named
	 * template, so the lookup is retried on later calls. initializeThingTemplate resets it to
	 * force a fresh lookup.
	 */
	protected ThingTemplate _baseThingTemplate = null;
	/**
	 * Both names default to the empty string rather than null, so the isNonEmpty and isNullOrEmpty
	 * checks treat an unset name as absent. fromXML and fromJSON fill the package name only when
	 * no base template name is given.
	 */
	protected String _thingPackageName = "";
	protected String _baseThingTemplateName = "";
	/**
	 * Never null: the setter ignores null, and both deserializers supply an empty string when the
	 * value is missing.
	 */
	protected String _deploymentSpace = "";
	/**
	 * Shape references declared directly on this template; these are what gets serialized.
	 * cacheImplementedThingShapeReferences resolves them into _thingShapes, and
	 * validateConfiguration checks that each one exists.
	 */
	protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();
	/**
	 * The template's own definitions and handlers. Every merge and first-hit lookup in this class
	 * starts from this shape, and the serializers rebuild it as a ThingShapeInstance wrapped
	 * around a ThingShapeImplementation.
	 */
	protected ThingShapeInstance _instanceShape = new ThingShapeInstance();
	/**
	 * Instance permissions apply to things built from this template. The check methods fall back
	 * to the base template's collections when these do not grant access, and each add or delete
	 * writes the changed collection back once the node exists.
	 */
	protected RunTimePermissionCollection _instanceRunTimePermissions = new RunTimePermissionCollection();
	protected DesignTimePermissionCollection _instanceDesignTimePermissions = new DesignTimePermissionCollection();
	protected VisibilityPermissionCollection _instanceVisibilityPermissions = new VisibilityPermissionCollection();

	/**
	 * Configuration tables at template level, as opposed to per-thing tables. initializeEntity
	 * reconciles their structure with the package class, and persistSharedConfigurationTables
	 * stores them as a JSON string property.
	 */
	protected ConfigurationTableCollection _sharedConfigurationTables = new ConfigurationTableCollection();
	/**
	 * Bindings and alert settings declared on this template alone. The getEffective* methods
	 * combine them with implemented shapes and ancestors, and the template's own entries are
	 * merged last.
	 */
	protected RemoteServiceBindingCollection _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
	protected LocalPropertyBindingCollection _localPropertyBindingCollection = new LocalPropertyBindingCollection();
	protected RemotePropertyBindingCollection _remotePropertyBindingCollection = new RemotePropertyBindingCollection();
	protected RemoteEventBindingCollection _remoteEventBindingCollection = new RemoteEventBindingCollection();
	protected AlertConfigurationCollection _alertConfigurationCollection = new AlertConfigurationCollection();
	/**
	 * Both helpers are built in the constructor around this template. Every alert and binding
	 * service below delegates to them.
	 */
	protected BindingHelper _bindingHelper;
	protected AlertHelper _alertHelper;

	/**
	 * Maps a shape name to the resolved ThingShape, covering shapes declared here and shapes the
	 * thing package implements. It is empty until cacheImplementedThingShapeReferences runs.
	 * Keying by name means a shape listed in both places is stored once, and iteration order is
	 * HashMap order.
	 */
	HashMap<String, ThingShape> _thingShapes = new HashMap<String, ThingShape>();
	/**
	 * References to the same shapes held in _thingShapes. implementsShape, GetMashups,
	 * getEffectiveImplementedShapes and the effective-implemented-shapes output of serialization
	 * read them.
	 */
	protected EntityReferenceCollection _allImplementedThingShapes = new EntityReferenceCollection();

	/**
	 * The helpers keep a back-reference to this template, so they are created per instance rather
	 * than shared.
	 */
	public ThingTemplate() {
		_bindingHelper = new BindingHelper(this);
		_alertHelper = new AlertHelper(this);
	}

	/**
	 * Merges the other template's design-time, run-time and visibility collections into this
	 * template's collections, in that order. How duplicate or conflicting entries combine is
	 * decided by mergePermissions. Nothing is persisted here.
	 */
	public void mergeInstancePermissions(ThingTemplate entity) {
		this.getInstanceDesignTimePermissions().mergePermissions(entity.getInstanceDesignTimePermissions());
		this.getInstanceRunTimePermissions().mergePermissions(entity.getInstanceRunTimePermissions());
		this.getInstanceVisibilityPermissions().mergePermissions(entity.getInstanceVisibilityPermissions());
	}
	
	/**
	 * Clears the cached base template so the next getBaseThingTemplate call repeats the lookup.
	 * Then it binds the instance shape's handlers to the package's Java class, which is loaded by
	 * name.
	 */
	public void initializeThingTemplate() throws Exception {
		_baseThingTemplate = null;
		try {
			// getThingPackage may fall back to the base template's package. Any Throwable is
			// caught, including a class that cannot be loaded or a null package, so the template
			// is left without initialized handlers instead of failing.
			this.getInstanceShape().initializeHandlers(this, getThingPackage(), Class.forName(getThingPackage().getClassName()), new EntityReference(this));
		} catch(Throwable eInitialize) {
			// Only the template name is logged; the caught Throwable itself is not recorded.
			_logger.error("Unable to initialize Thing Template [" + this.getName() + "]");
		}
	}


    public String getDeploymentSpace() {
        return _deploymentSpace;
    }

    /**
     * A null value is ignored and the previous value kept, so the field can never become null
     * through this setter.
     */
    public void setDeploymentSpace(String value) {
        if (value != null) {
            _deploymentSpace = value;
        }
    }


    /**
     * Each binding getter returns the live collection, so changes through it affect this template
     * directly. The single-name getters return whatever the collection holds for that name, or
     * null.
     */
    @Override
	public RemoteEventBindingCollection getRemoteEventBindings() {
		return _remoteEventBindingCollection;
	}

	@Override
	public RemoteEventBinding getRemoteEventBinding(String name) {
		return _remoteEventBindingCollection.get(name);
	}

	/**
	 * The setters store the given collection itself rather than a copy, so later changes by the
	 * caller show through. fromXML and fromJSON rely on this when they assemble a template.
	 */
	@Override
	public void setRemoteEventBindings(RemoteEventBindingCollection value) {
		_remoteEventBindingCollection = value;
	}

	@Override
	public RemoteServiceBindingCollection getRemoteServiceBindings() {
		return _remoteServiceBindingCollection;
	}

	@Override
	public RemoteServiceBinding getRemoteServiceBinding(String name) {
		return _remoteServiceBindingCollection.get(name);
	}

	@Override
	public void setRemoteServiceBindings(RemoteServiceBindingCollection value) {
		_remoteServiceBindingCollection = value;
	}

	@Override
	public LocalPropertyBindingCollection getLocalPropertyBindings() {
		return _localPropertyBindingCollection;
	}

	@Override
	public LocalPropertyBinding getLocalPropertyBinding(String name) {
		return _localPropertyBindingCollection.get(name);
	}
	
	@Override
	public void setLocalPropertyBindings(LocalPropertyBindingCollection value) {
		_localPropertyBindingCollection = value;
	}

	@Override
	public RemotePropertyBindingCollection getRemotePropertyBindings() {
		return _remotePropertyBindingCollection;
	}

	@Override
	public RemotePropertyBinding getRemotePropertyBinding(String name) {
		return _remotePropertyBindingCollection.get(name);
	}
	
	@Override
	public void setRemotePropertyBindings(RemotePropertyBindingCollection value) {
		_remotePropertyBindingCollection = value;
	}
	
	@Override
	public AlertConfigurationCollection getAlertConfigurations() {
		return _alertConfigurationCollection;
	}
	
	@Override
	public void setAlertConfigurations(AlertConfigurationCollection value) {
		_alertConfigurationCollection = value;
	}
	
	/**
	 * Builds a fresh collection in a fixed order: inherited settings from the root down, then this
	 * template's cached implemented shapes, then its own configurations. mergeAlertConfigurations
	 * decides how entries for the same property combine.
	 */
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {
		AlertConfigurationCollection alertSettings = new AlertConfigurationCollection();
		this.addInheritedAlertConfigurations(alertSettings);
		// Reads the cached shape map, so shapes contribute nothing before
		// cacheImplementedThingShapeReferences has run.
		for(ThingShape shape: this.getImplementedThingShapeReferences().values())
			alertSettings.mergeAlertConfigurations(shape.getAlertConfigurations());
		alertSettings.mergeAlertConfigurations(this.getAlertConfigurations());
		return alertSettings;
	}
	
	/**
	 * Recurses to the grandparent first, then merges the parent's effective configuration, which
	 * already contains the grandparent chain. For a chain C→B→A, C first merges A's effective
	 * settings (through B's recursion) and then B's effective settings, which include A's again.
	 */
	protected void addInheritedAlertConfigurations(AlertConfigurationCollection alertSettings) {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			parentThingTemplate.addInheritedAlertConfigurations(alertSettings);
			alertSettings.mergeAlertConfigurations(parentThingTemplate.getEffectiveAlertConfiguration());
		}
	}
	
	/**
	 * Only the instance shape holds runtime memory to release. Implemented shapes and ancestors
	 * are not touched.
	 */
	@Override
	public void cleanupRuntimeMemory() {
		this.getInstanceShape().cleanupRuntimeMemory();
	}
	
	/**
	 * Searches only the instance shapes along the base chain, from this template upward; the thing
	 * package and implemented shapes are not consulted here (see getEffectiveServiceHandler). It
	 * returns null when no template in the chain has a handler.
	 */
	public IServiceHandler getServiceHandler(String serviceName) {
		IServiceHandler handler = this.getInstanceShape().getServiceHandler(serviceName);
		// A handler on this template's own shape hides any handler of the same name further up the
		// chain.
		if(handler == null) {
			ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
			if(parentThingTemplate != null) {
				handler = parentThingTemplate.getServiceHandler(serviceName);
			}
		}
		return handler;
	}
	
	/**
	 * Same walk as getServiceHandler, but over event handlers. The nearest template with a handler
	 * wins, and null means none was found.
	 */
	public IServiceHandler getEventHandler(String eventName) {
		IServiceHandler handler = this.getInstanceShape().getEventHandler(eventName);
		if(handler == null) {
			ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
			if(parentThingTemplate != null) {
				handler = parentThingTemplate.getEventHandler(eventName);
			}
		}
		return handler;
	}
	
	public String getThingPackageName() {
		return _thingPackageName;
	}

	public void setThingPackageName(String value) {
		_thingPackageName = value;
	}

	/**
	 * Returns this template's own package name when it is set, otherwise the nearest ancestor's.
	 * For C→B→A where only A names a package, C and B both report A's name.
	 */
	public String getEffectiveThingPackageName() {
		if(StringUtilities.isNonEmpty(getThingPackageName()))
			return getThingPackageName();
		
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null)
			return parentThingTemplate.getEffectiveThingPackageName();
		
		// Returns null, not an empty string, when no template in the chain names a package. The
		// XML and JSON writers pass this value on as is.
		return null;
	}

	
	public String getBaseThingTemplateName() {
		return _baseThingTemplateName;
	}

	public void setBaseThingTemplateName(String value) {
		_baseThingTemplateName = value;
	}

	@Override
	public DesignTimePermissionCollection getInstanceDesignTimePermissions() {
		return _instanceDesignTimePermissions;
	}

	@Override
	public void setInstanceDesignTimePermissions(DesignTimePermissionCollection value) {
		_instanceDesignTimePermissions = value;
	}

	/**
	 * Validation runs before the change, so an invalid permission throws and leaves the collection
	 * untouched.
	 */
	@Override
	public void addInstanceDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
		SecurityUtilities.validateDesignTimePermission(permission);
		
		this.getInstanceDesignTimePermissions().addPermission(permissionType, permission);

		// Before the template has a stored node, the change is kept only in memory; persisting
		// would have no node to write to.
		if(NodeUtilities.nodeExists(this.getID())) {
			this.persistInstanceDesignTimePermissions();
		}
	}

	/**
	 * Unlike the add path, no validation is done before deleting.
	 */
	@Override
	public void deleteInstanceDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
		this.getInstanceDesignTimePermissions().deletePermission(permissionType, permission);
		
		if(NodeUtilities.nodeExists(this.getID())) {
			this.persistInstanceDesignTimePermissions();
		}
	}
	
	@Override
	public VisibilityPermissionCollection getInstanceVisibilityPermissions() {
		return _instanceVisibilityPermissions;
	}

	@Override
	public void setInstanceVisibilityPermissions(VisibilityPermissionCollection value) {
		_instanceVisibilityPermissions = value;
	}

	/**
	 * The persist call here is made unconditionally, because persistInstanceVisibilityPermissions
	 * performs its own node check.
	 */
	@Override
	public void addInstanceVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
		SecurityUtilities.validateVisibilityPermission(permission);
		
		this.getInstanceVisibilityPermissions().addPermission(permissionType, permission);
		this.persistInstanceVisibilityPermissions();
	}

	/**
	 * Deletes from the in-memory collection first, then writes it back only when the node exists.
	 */
	@Override
	public void deleteInstanceVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
		this.getInstanceVisibilityPermissions().deletePermission(permissionType, permission);
		
		if(NodeUtilities.nodeExists(this.getID())) {
			this.persistInstanceVisibilityPermissions();
		}
	}
	
	@Override
	public RunTimePermissionCollection getInstanceRunTimePermissions() {
		return _instanceRunTimePermissions;
	}

	@Override
	public void setInstanceRunTimePermissions(RunTimePermissionCollection value) {
		_instanceRunTimePermissions = value;
	}

	/**
	 * Checks this template's run-time permissions first and returns true on a grant; otherwise it
	 * asks the base template, and returns false past the root. Example: for C→B→A with a grant
	 * only on A, C and B both fail their own checks and A's check returns true.
	 */
	public boolean checkInstanceRunTimeAuthorization(Thing entity, PermissionTypes permission, String name, SecurityContext context, boolean allowSystemUser) throws Exception {
		try {
			// A true result from a nearer template stops the walk, so an ancestor is never
			// consulted once a grant has been found.
			if(getInstanceRunTimePermissions().checkPermissions(entity, permission, name, context, allowSystemUser))
				return true;
	
			if(this.getBaseThingTemplate() == null)
				return false;
			return this.getBaseThingTemplate().checkInstanceRunTimeAuthorization(entity, permission, name, context, allowSystemUser);
		}
		catch(Exception ex) {
			// Any exception from the checks or the recursion goes to generateSecurityException. If
			// that call returns normally, the method falls through and returns false.
			generateSecurityException(permission, name);
		}
		return false;
	}
	
	/**
	 * Same walk as the run-time check, but over visibility permissions. The system-user allowance
	 * is always passed as false here.
	 */
	public boolean checkInstanceVisibilityAuthorization(Thing entity, PermissionTypes permission, SecurityContext context) throws Exception {
		try {
			if(getInstanceVisibilityPermissions().checkPermissions(entity, permission, context, false))
				return true;
	
			if(this.getBaseThingTemplate() == null)
				return false;
			return this.getBaseThingTemplate().checkInstanceVisibilityAuthorization(entity, permission, context);
		}
		catch(Exception ex) {
			generateSecurityException(permission);
		}
		return false;
	}
	
	/**
	 * Service for adding an instance run-time permission. It validates the type, the resource and
	 * the principal before touching the collection, so any of the exceptions below leaves the
	 * permissions unchanged.
	 */
	@BrilabexServiceDefinition(  
			name="AddInstanceRunTimePermission",
			description="Add an instance  run time permission",
			category="Permissions"
	)
	public void AddInstanceRunTimePermission(
			@BrilabexServiceParameter( name="type", description="Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)", baseType="STRING"  ) String type,
			@BrilabexServiceParameter( name="resource", description="Resource name (* = all or enter a specific resource to override)", baseType="STRING"  ) String resource,
			@BrilabexServiceParameter( name="principal", description="Principal name (name of user or group)", baseType="STRING"  ) String principal,
			@BrilabexServiceParameter( name="principalType", description="Principal type (User or Group)", baseType="STRING"  ) String principalType,
			@BrilabexServiceParameter( name="allow", description="Permission (true = allow, false = deny)", baseType="BOOLEAN"  ) Boolean allow
			) throws Exception	
	{
		// The fully merged instance metadata is built up front. It is needed to check that a named
		// resource exists anywhere in the template's hierarchy, package or shapes.
		ThingShapeDefinition instanceMetadata = this.getInstanceMetadata();
		PermissionTypes permissionType = null;
		try {
			// A parse failure is rethrown with the raw type string, so the caller sees which input
			// was rejected.
			permissionType = PermissionTypes.fromString(type);
		}
		catch(Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		// Design-time and visibility types parse successfully but are rejected here.
		if(!PermissionTypes.isRunTimePermission(permissionType.code()))
			throw new Exception("Not a Runtime Permission");
		if(StringUtilities.isNullOrEmpty(resource))
			throw new Exception("Invalid Resource Name");

		// The wildcard "*" is accepted for every type. Any other name must exist in the merged
		// metadata for the property, service and event types; other run-time types skip the
		// existence check. Example: type PropertyRead with resource "Speed" throws unless some
		// merged shape defines Speed.
		if((permissionType == PermissionTypes.PropertyRead) || (permissionType == PermissionTypes.PropertyWrite)) {
			if(!resource.equals("*") && instanceMetadata.getPropertyDefinition(resource) == null)
				throw new Exception("Invalid property [" + resource + "]");
		}
		
		if(permissionType == PermissionTypes.ServiceInvoke) {
			if(!resource.equals("*") && instanceMetadata.getServiceDefinition(resource) == null)
				throw new Exception("Invalid service [" + resource + "]");
		}
		
		if((permissionType == PermissionTypes.EventInvoke) || (permissionType == PermissionTypes.EventSubscribe)) {
			if(!resource.equals("*") && instanceMetadata.getEventDefinition(resource) == null)
				throw new Exception("Invalid event [" + resource + "]");
		}
		EntityReference entityReference = null;
		// The principal type must equal the enum constant name exactly (case-sensitive), as "User"
		// or "Group". The principal must resolve through the matching manager, or an exception is
		// thrown.
		if(principalType.equals(BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if(user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);
		} else if(principalType.equals(BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if(group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		// The allow flag is carried as given; true grants and false denies.
		Permission permission = new Permission(entityReference, allow);
		this.addInstanceRunTimePermission(permissionType, resource, permission);
	}

	/**
	 * Mirrors AddInstanceRunTimePermission, but takes no allow flag and removes the matching entry
	 * through deleteInstanceRunTimePermission.
	 */
	@BrilabexServiceDefinition(  
			name="DeleteInstanceRunTimePermission",
			description="Delete an instance  run time permission",
			category="Permissions"
	)
	public void DeleteInstanceRunTimePermission(
			@BrilabexServiceParameter( name="type", description="Permission type", baseType="STRING"  ) String type,
			@BrilabexServiceParameter( name="resource", description="Resource name", baseType="STRING"  ) String resource,
			@BrilabexServiceParameter( name="principal", description="Principal name (name of user or group)", baseType="STRING"  ) String principal,
			@BrilabexServiceParameter( name="principalType", description="Principal type (User or Group)", baseType="STRING"  ) String principalType
			) throws Exception	
	{
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		}
		catch(Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		// A null parse result is rejected explicitly before permissionType.code() is called.
		if(permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");
		if(!PermissionTypes.isRunTimePermission(permissionType.code()))
			throw new Exception("Not a Runtime Permission");
		if(StringUtilities.isNullOrEmpty(resource))
			throw new Exception("Invalid Resource Name");

		// Here the metadata is fetched only after the type checks pass, so a bad type fails
		// without building it.
		ThingShapeDefinition instanceMetadata = this.getInstanceMetadata();
		
		if((permissionType == PermissionTypes.PropertyRead) || (permissionType == PermissionTypes.PropertyWrite)) {
			if(!resource.equals("*") && instanceMetadata.getPropertyDefinition(resource) == null)
				throw new Exception("Invalid property [" + resource + "]");
		}
		
		if(permissionType == PermissionTypes.ServiceInvoke) {
			if(!resource.equals("*") && instanceMetadata.getServiceDefinition(resource) == null)
				throw new Exception("Invalid service [" + resource + "]");
		}
		
		if((permissionType == PermissionTypes.EventInvoke) || (permissionType == PermissionTypes.EventSubscribe)) {
			if(!resource.equals("*") && instanceMetadata.getEventDefinition(resource) == null)
				throw new Exception("Invalid event [" + resource + "]");
		}
		EntityReference entityReference = null;
		if(principalType.equals(BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if(user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);
		} else if(principalType.equals(BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if(group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		
		// The flag is fixed to false because this service has no allow parameter.
		Permission permission = new Permission(entityReference, false);
		this.deleteInstanceRunTimePermission(permissionType, resource, permission);
	}
	
	/**
	 * Design-time permissions carry no resource name, so only the type and the principal are
	 * validated.
	 */
	@BrilabexServiceDefinition(  
			name="AddInstanceDesignTimePermission",
			description="Add an instance design time permission",
			category="Permissions"
	)
	public void AddInstanceDesignTimePermission(
			@BrilabexServiceParameter( name="type", description="Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)", baseType="STRING"  ) String type,
			@BrilabexServiceParameter( name="principal", description="Principal name (name of user or group)", baseType="STRING"  ) String principal,
			@BrilabexServiceParameter( name="principalType", description="Principal type (User or Group)", baseType="STRING"  ) String principalType,
			@BrilabexServiceParameter( name="allow", description="Permission (true = allow, false = deny)", baseType="BOOLEAN"  ) Boolean allow
			) throws Exception	
	{
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		}
		catch(Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		if(permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");
		// A type that parses but is not a design-time type is rejected.
		if(!PermissionTypes.isDesignTimePermission(permissionType.code()))
			throw new Exception("Not a Design Time Permission");

		EntityReference entityReference = null;
		if(principalType.equals(BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if(user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);
		} else if(principalType.equals(BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if(group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		// Goes through addInstanceDesignTimePermission, which validates again and persists once
		// the node exists.
		Permission permission = new Permission(entityReference, allow);
		this.addInstanceDesignTimePermission(permissionType, permission);
	}
	
	@BrilabexServiceDefinition(  
			name="DeleteInstanceDesignTimePermission",
			description="Delete an instance design time permission",
			category="Permissions"
	)
	public void DeleteInstanceDesignTimePermission(
			@BrilabexServiceParameter( name="type", description="Permission type", baseType="STRING"  ) String type,
			@BrilabexServiceParameter( name="principal", description="Principal name (name of user or group)", baseType="STRING"  ) String principal,
			@BrilabexServiceParameter( name="principalType", description="Principal type (User or Group)", baseType="STRING"  ) String principalType
			) throws Exception	
	{
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		}
		catch(Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		if(permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");
		if(!PermissionTypes.isDesignTimePermission(permissionType.code()))
			throw new Exception("Not a Design Time Permission");

		EntityReference entityReference = null;
		if(principalType.equals(BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if(user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);
		} else if(principalType.equals(BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if(group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}
		
		Permission permission = new Permission(entityReference, false);
		this.deleteInstanceDesignTimePermission(permissionType, permission);
	}
	
	/**
	 * Visibility permissions are keyed by a principal reference only; no resource and no allow
	 * parameter is taken, and the permission is always created as allowing.
	 */
	@BrilabexServiceDefinition(  
			name="AddInstanceVisibilityPermission",
			description="Add a visibility permission",
			category="Permissions"
	)
	public void AddInstanceVisibilityPermission(
			@BrilabexServiceParameter( name="principal", description="Principal name (name of organization or organization unit)", baseType="STRING"  ) String principal,
			@BrilabexServiceParameter( name="principalType", description="Principal type (Organization or Organization Unit)", baseType="STRING"  ) String principalType
			) throws Exception	
	{
		BrilabexRelationshipTypes actualType = null;
		try {
			// valueOf requires the exact enum constant name. Any mismatch, including null, is
			// rethrown as an invalid principal type.
			actualType = BrilabexRelationshipTypes.valueOf(principalType);
		}
		catch(Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}
		// The principal name is not looked up in any manager here, unlike the run-time and
		// design-time services.
		EntityReference entityReference = new EntityReference(principal, actualType);
		Permission permission = new Permission(entityReference, true);
		this.addInstanceVisibilityPermission(PermissionTypes.Visibility, permission);
	}
	
	@BrilabexServiceDefinition(  
			name="DeleteInstanceVisibilityPermission",
			description="Delete a visibility permission",
			category="Permissions"
	)
	public void DeleteInstanceVisibilityPermission(
			@BrilabexServiceParameter( name="principal", description="Principal name (name of organization or organization unit)", baseType="STRING"  ) String principal,
			@BrilabexServiceParameter( name="principalType", description="Principal type (Organization or Organization Unit)", baseType="STRING"  ) String principalType
			) throws Exception	
	{
		BrilabexRelationshipTypes actualType = null;
		try {
			actualType = BrilabexRelationshipTypes.valueOf(principalType);
		}
		catch(Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}
		EntityReference entityReference = new EntityReference(principal, actualType);
		Permission permission = new Permission(entityReference, false);
		this.deleteInstanceVisibilityPermission(PermissionTypes.Visibility, permission);
	}
	
	/**
	 * The three Get*Permissions services list only the permissions stored on this template.
	 * Entries inherited through the base chain, which the check methods would also consult, are
	 * not included.
	 */
	@BrilabexServiceDefinition(  
			name="GetInstanceVisibilityPermissions",
			description="Get a list of assigned visibility permissions",
			category="Permissions"
	)
	@BrilabexServiceResult(
			name="result",
			description="Permission list", 
			baseType="INFOTABLE", 
			aspects={"dataShape:Permissions"} 
	)
	public InfoTable GetInstanceVisibilityPermissions() throws Exception {
		return this.getInstanceVisibilityPermissions().toInfoTable();
	}
	
	@BrilabexServiceDefinition(  
			name="GetInstanceRunTimePermissions",
			description="Get a list of assigned instance runtime permissions",
			category="Permissions"
	)
	@BrilabexServiceResult(
			name="result",
			description="Permission list", 
			baseType="INFOTABLE", 
			aspects={"dataShape:Permissions"} 
	)
	public InfoTable GetInstanceRunTimePermissions() throws Exception {
		return this.getInstanceRunTimePermissions().toInfoTable();
	}
	
	@BrilabexServiceDefinition(  
			name="GetInstanceDesignTimePermissions",
			description="Get a list of assigned instance design time permissions",
			category="Permissions"
	)
	@BrilabexServiceResult(
			name="result",
			description="Permission list", 
			baseType="INFOTABLE", 
			aspects={"dataShape:Permissions"} 
	)
	public InfoTable GetInstanceDesignTimePermissions() throws Exception {
		return this.getInstanceDesignTimePermissions().toInfoTable();
	}
	
	/**
	 * Local-only service wrapper around isDerivedFromTemplate.
	 */
	@BrilabexServiceDefinition( name="IsDerivedFromTemplate", 
			description="Check to see if a thing is derived from a particular thing template",
			category="Metadata",
			isLocalOnly=true
	)
	@BrilabexServiceResult( name="result", description="Is Derived From Template", baseType="BOOLEAN"  )
	public Boolean IsDerivedFromTemplate(
			@BrilabexServiceParameter(name="thingTemplateName", description="Thing template name", baseType="THINGTEMPLATENAME") String thingTemplateName
			) throws Exception
	{
		return this.isDerivedFromTemplate(thingTemplateName);
	}
	
	/**
	 * The template counts as derived from itself. Example: for C→B→A, C.isDerivedFromTemplate("A")
	 * walks C, B, A and returns true, while "D" walks the same chain and returns false.
	 */
	public boolean isDerivedFromTemplate(String templateName) {
		if(this.getName().equals(templateName))
			return true;
		if(this.getBaseThingTemplate() != null)
			return this.getBaseThingTemplate().isDerivedFromTemplate(templateName);
		
		return false;
	}

	/**
	 * Adds every template whose base name equals baseTemplate's name, then recurses into each one,
	 * so the result holds all descendants depth-first. Each level scans the manager's whole
	 * collection. The cast assumes the manager holds only templates.
	 */
	public static void loadDerivedThingTemplates(EntityReferenceCollection templates, ThingTemplate baseTemplate) {
		for(RootEntity entity: ThingTemplateManager.getInstance().getEntityCollection().values()) {
			ThingTemplate thingTemplate = (ThingTemplate)entity;
			// Matching is by stored base name, not by the resolved _baseThingTemplate object.
			if(baseTemplate.getName().equals(thingTemplate.getBaseThingTemplateName())) {
				templates.addMember(new EntityReference(thingTemplate));
				// A naming cycle would make this recurse without end; validateConfiguration
				// rejects such cycles.
				loadDerivedThingTemplates(templates, thingTemplate);
			}
		}
	}
	
	/**
	 * Run-time counterpart of the design-time add: it validates, adds under the resource name, and
	 * persists only when the node exists.
	 */
	@Override
	public void addInstanceRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception {
		SecurityUtilities.validateRunTimePermission(permission);
		
		this.getInstanceRunTimePermissions().addPermission(permissionType, resourceName, permission);

		if(NodeUtilities.nodeExists(this.getID())) {
			this.persistInstanceRunTimePermissions();
		}
	}

	/**
	 * Removes from memory, then writes back once stored. No validation is done before deleting.
	 */
	@Override
	public void deleteInstanceRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception {
		this.getInstanceRunTimePermissions().deletePermission(permissionType, resourceName, permission);
		
		if(NodeUtilities.nodeExists(this.getID())) {
			this.persistInstanceRunTimePermissions();
		}
	}

	/**
	 * Returns the live cache map, which cacheImplementedThingShapeReferences replaces as a whole
	 * when it rebuilds.
	 */
	public HashMap<String, ThingShape> getImplementedThingShapeReferences() {
		return _thingShapes;
	}

	/**
	 * Reads a base template name from an annotation on the thing package's Java class and resolves
	 * it through the manager. Any exception, including a missing package or class, yields null.
	 */
	public ThingTemplate getDerivedBaseThingTemplate() {
		ThingTemplate thingTemplate = null;
		try {
			// The lookup runs on every call; the result is not cached.
			String baseThingTemplate = AnnotationParser.getBaseThingTemplate(Class.forName(getThingPackage().getClassName()));
			if(baseThingTemplate != null)
				thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(baseThingTemplate);
		} catch(Exception e) {
		}
		return thingTemplate;
	}

	/**
	 * Collects template names from two chains: the declared base chain upward, then the chain
	 * given by package-class annotations. The HashSet removes names reached by both walks.
	 */
	public HashSet<String> getImplementedThingTemplates() {
		HashSet<String> templates = new HashSet<String>();

		// templates up the heirarchy
		ThingTemplate template = this;
		while(template != null) {
			templates.add(template.getName());
			template = template.getBaseThingTemplate();
		}

		// derived base templates down the heirarchy
		template = this.getDerivedBaseThingTemplate();
		// Each step reads the annotation on the current template's own package class, so the walk
		// follows package annotations rather than stored base names.
		while(template != null) {
			templates.add(template.getName());
			template = template.getDerivedBaseThingTemplate();
		}
		return templates;
	}
	
	/**
	 * Starts from this template's shape map and adds each ancestor's map in turn. putAll replaces
	 * entries with the same name, so for a shared name the farthest ancestor's entry is kept.
	 */
	public HashMap<String, ThingShape> getEffectiveImplementedShapeReferences() {
		HashMap<String, ThingShape> shapes = new HashMap<String, ThingShape>();
		shapes.putAll(this.getImplementedThingShapeReferences());
		this.addInheritedImplementedShapeReferences(shapes);
		return shapes;
	}
	
	/**
	 * Copies the parent's cached shapes, then repeats from the parent until a template has no
	 * base.
	 */
	public void addInheritedImplementedShapeReferences(HashMap<String, ThingShape> shapes) {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			shapes.putAll(parentThingTemplate.getImplementedThingShapeReferences());
			parentThingTemplate.addInheritedImplementedShapeReferences(shapes);
		}
	}
	
	public EntityReferenceCollection getImplementedThingShapes() {
		return _implementedThingShapes;
	}

	public void setImplementedThingShapes(EntityReferenceCollection value) {
		_implementedThingShapes = value;
	}

	public void setInstanceShape(ThingShapeInstance value) {
		_instanceShape = value;
	}

	/**
	 * Returns the live instance shape; callers that edit it change this template directly.
	 */
	public ThingShapeInstance getInstanceShape() {
		return _instanceShape;
	}

	/**
	 * Builds a single row from the "Thing" data shape and this template's value collection.
	 */
	@Override
	public InfoTable toInfoTable() {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
			it.addRow(this.toValueCollection());
			return it;
		} catch(Exception ex) {
			// Any failure while building the row yields null rather than an exception; for
			// example, toValueCollection fails when no thing package resolves.
			return null;
		}
	}

	/**
	 * Produces a full implementation view, with definitions plus service implementations, mappings
	 * and subscriptions. Sources are merged in order: own shape, cached implemented shapes, the
	 * package shape, then ancestors. putAll replaces same-named entries, so a later source wins;
	 * for example, a property defined both here and in the package ends up with the package's
	 * definition.
	 */
	public ThingShapeImplementation getExtendedShape() throws Exception {

        // We always want to get the entire shape for the thing

		ThingShapeImplementation metadata = new ThingShapeImplementation();
		// Each of the six categories is copied separately. A source that has, say, a service
		// definition but no implementation contributes only the definition.
		metadata.getPropertyDefinitions().putAll(this.getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(this.getInstanceShape().getServiceDefinitions());
		metadata.getEventDefinitions().putAll(this.getInstanceShape().getEventDefinitions());
		metadata.getServiceImplementations().putAll(this.getInstanceShape().getServiceImplementations());
		metadata.getServiceMappings().putAll(this.getInstanceShape().getServiceMappings());
		metadata.getSubscriptions().putAll(this.getInstanceShape().getSubscriptions());

		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
			metadata.getServiceImplementations().putAll(shape.getInstanceShape().getServiceImplementations());
			metadata.getServiceMappings().putAll(shape.getInstanceShape().getServiceMappings());
			metadata.getSubscriptions().putAll(shape.getInstanceShape().getSubscriptions());
		}

		// getThingPackage must resolve here, directly or through the base chain, otherwise this
		// call throws NullPointerException.
		ThingShapeInstance thingPackageShape = this.getThingPackage().getThingShape();
		metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingPackageShape.getServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());
		metadata.getServiceImplementations().putAll(thingPackageShape.getServiceImplementations());
		metadata.getServiceMappings().putAll(thingPackageShape.getServiceMappings());
		metadata.getSubscriptions().putAll(thingPackageShape.getSubscriptions());

		// update get property value service
		DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
		// The merged services must contain GetPropertyValues and GetPropertyValuesVTQ, or the
		// clone call fails. Cloning keeps the shared definition in the source shape from being
		// altered when its output shape is replaced.
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
		// The output data shape is derived from the properties merged so far, which at this point
		// excludes those of ancestors.
		effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		// Same adjustment for the VTQ form, whose data shape is built by toVTQDataShape from the
		// same property set.
		DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		// derived thing templates with a base
		this.addInheritedExtendedShape(metadata);

		return metadata;
	}

	/**
	 * The parent's extended shape already contains its own ancestors, and the explicit recursion
	 * then merges those ancestors again. For C→B→A, C receives B's extended shape, which already
	 * holds A, and then A's extended shape once more, last. A same-named entry from A therefore
	 * overrides B's and C's in the result, including the adjusted GetPropertyValues definitions.
	 */
	protected void addInheritedExtendedShape(ThingShapeImplementation metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			// The parent's extended shape is rebuilt in full on each call, including its own
			// inherited merge.
			ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();
			
			metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(templateShape.getServiceDefinitions());
			metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions());
			metadata.getServiceImplementations().putAll(templateShape.getServiceImplementations());
			metadata.getServiceMappings().putAll(templateShape.getServiceMappings());
			metadata.getSubscriptions().putAll(templateShape.getSubscriptions());

			// keep going
			parentThingTemplate.addInheritedExtendedShape(metadata);
		}
	}
	
	/**
	 * Describes the services of the template entity itself, not of its things. The two
	 * implementing-things-with-data services are adjusted so their output rows include every
	 * merged instance property.
	 */
	@Override
	public ThingShapeDefinition getMetadata() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		// getInstancePublicServiceDefinitions is inherited from the superclass; only its result is
		// copied here.
		metadata.getServiceDefinitions().putAll(this.getInstancePublicServiceDefinitions());

		// update query things with data service 
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("QueryImplementingThingsWithData").clone();
		// The merged instance metadata supplies the properties to append. Example: if the base
		// data shape has the fields name and description and the merged properties are Speed and
		// Temp, the output shape gets all four.
		ThingShapeDefinition netShape = this.getInstanceMetadata();
		// The shape registered for the service is cloned before fields are added, so the
		// registered data shape itself is not altered.
		DataShapeDefinition dataShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), effectiveServiceDefinition).clone();
		// Each property definition is cloned so the instance metadata's objects are not shared
		// with the data shape.
		for(PropertyDefinition propertyDefinition: netShape.getPropertyDefinitions().values()) {
			dataShape.addFieldDefinition(propertyDefinition.clone());
		}
		// QueryImplementingThingsWithData must exist in the copied service definitions, or the
		// earlier clone call fails.
		effectiveServiceDefinition.setOutputDataShape(dataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// update get implementing things with data service 
		effectiveServiceDefinition = metadata.getServiceDefinition("GetImplementingThingsWithData").clone();
		// The same data shape object is assigned to both services, so the two outputs share one
		// field list.
		effectiveServiceDefinition.setOutputDataShape(dataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		return metadata;
	}

	/**
	 * Builds the public view of what a thing from this template exposes, in order: own shape,
	 * cached implemented shapes, the ancestors' instance metadata, then the package shape. Because
	 * the package is merged last, its same-named definitions override everything before it.
	 */
	@Override
	public ThingShapeDefinition getInstanceMetadata() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getPropertyDefinitions().putAll(this.getInstanceShape().getPropertyDefinitions());
		// Only public service definitions are copied; getExtendedShape and
		// getEffectiveServiceDefinitions copy all service definitions.
		metadata.getServiceDefinitions().putAll(this.getInstanceShape().getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(this.getInstanceShape().getEventDefinitions());

		// Shape contributions come from the cache and are empty before
		// cacheImplementedThingShapeReferences has run.
		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getPublicServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
		}

		// derived thing templates with a base
		this.addInheritedMetadata(metadata);

		// This package step comes after inheritance, unlike in getExtendedShape, where the package
		// is merged before ancestors.
		ThingShapeInstance thingPackageShape = this.getThingPackage().getThingShape();
		metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingPackageShape.getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());
		
		// update get property value service
		DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
		// Here the property-values services are adjusted after inheritance, so their output data
		// shapes cover every inherited property as well. The same GetPropertyValues and VTQ
		// definitions must exist or the clone fails.
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		

		return metadata;
	}

	/**
	 * The parent's instance metadata already includes its ancestors, its shapes and its package,
	 * and the recursion merges the ancestors' metadata again, each time after the parent's.
	 */
	protected void addInheritedMetadata(ThingShapeDefinition metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			// Each parent level rebuilds its full instance metadata through getInstanceMetadata.
			ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
			metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(templateShape.getPublicServiceDefinitions());
			metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions());

			// keep going
			parentThingTemplate.addInheritedMetadata(metadata);
		}
	}

	/**
	 * Collects property definitions in order: own shape, package shape, implemented shapes, then
	 * ancestors. This order differs from getInstanceMetadata, so for a name defined both in the
	 * package and in a shape, the shape's definition wins here.
	 */
	public ThingShapeDefinition getEffectivePropertyDefinitions() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getPropertyDefinitions().putAll(this.getInstanceShape().getPropertyDefinitions());

		// The package must resolve, directly or by inheritance, or this call throws.
		ThingShapeInstance thingPackageShape = this.getThingPackage().getThingShape();
		metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());

		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
		}

		// Ancestors are merged last, so an inherited definition replaces a same-named one from
		// this level.
		this.addInheritedPropertyDefinitions(metadata);
		return metadata;
	}

	/**
	 * Takes the parent's instance metadata, which already holds the parent's shapes, and then
	 * merges the parent's cached shapes again before recursing upward.
	 */
	protected void addInheritedPropertyDefinitions(ThingShapeDefinition metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			// getInstanceMetadata is rebuilt in full at every level of the walk.
			ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
			metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions());

			// derived templates with implemented shapes?
			for(ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
				// Putting the parent's shapes after its metadata lets a shape's definition replace
				// the parent package's definition of the same name.
				metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
			}

			// keep going
			parentThingTemplate.addInheritedPropertyDefinitions(metadata);
		}
	}

	/**
	 * Includes non-public services of this template, its package and its shapes. The inherited
	 * part comes from each parent's getInstanceMetadata, which holds only public services, plus
	 * every service of the parent's implemented shapes.
	 */
	public ThingShapeDefinition getEffectiveServiceDefinitions() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getServiceDefinitions().putAll(this.getInstanceShape().getServiceDefinitions());

		ThingShapeDefinition thingPackageShape = this.getThingPackage().getThingShape();
		// ThingShapeInstance is stored here as a ThingShapeDefinition; only the service
		// definitions are read.
		metadata.getServiceDefinitions().putAll(thingPackageShape.getServiceDefinitions());

		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getServiceDefinitions());
		}

		this.addInheritedServiceDefinitions(metadata);
		return metadata;
	}

	/**
	 * Same walk as addInheritedPropertyDefinitions, applied to service definitions.
	 */
	protected void addInheritedServiceDefinitions(ThingShapeDefinition metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			// The parent's own non-public services do not appear in its instance metadata, so none
			// come through this step; services from the parent's shapes are added in full below.
			ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
			metadata.getServiceDefinitions().putAll(templateShape.getServiceDefinitions());

			// derived templates with implemented shapes?
			for(ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
				metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getServiceDefinitions());
			}

			// keep going
			parentThingTemplate.addInheritedServiceDefinitions(metadata);
		}
	}


	/**
	 * Same order as the other getEffective*Definitions methods: own shape, package, cached shapes,
	 * then ancestors, with later entries replacing earlier ones of the same name.
	 */
	public ThingShapeDefinition getEffectiveEventDefinitions() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getEventDefinitions().putAll(this.getInstanceShape().getEventDefinitions());

		ThingShapeDefinition thingPackageShape = this.getThingPackage().getThingShape();
		metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());

		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
		}

		this.addInheritedEventDefinitions(metadata);
		return metadata;
	}

	/**
	 * Mirrors the property and service walks for event definitions, with the parent's shapes
	 * reapplied after its metadata.
	 */
	protected void addInheritedEventDefinitions(ThingShapeDefinition metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
			metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions());

			// derived templates with implemented shapes?
			for(ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
				metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
			}

			// keep going
			parentThingTemplate.addInheritedEventDefinitions(metadata);
		}
	}

	/**
	 * Order: own shape, package shape, cached implemented shapes, then the ancestors'
	 * contributions. Later puts replace same-named mappings.
	 */
	public ThingShapeDefinition getEffectiveServiceMappings() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getServiceMappings().putAll(this.getInstanceShape().getServiceMappings());

		ThingShapeInstance thingPackageShape = this.getThingPackage().getThingShape();
		metadata.getServiceMappings().putAll(thingPackageShape.getServiceMappings());

		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getServiceMappings().putAll(shape.getInstanceShape().getServiceMappings());
		}

		this.addInheritedServiceMappings(metadata);
		return metadata;
	}

	/**
	 * getInstanceMetadata copies no service mappings into its result. The parent's contribution
	 * therefore comes only from its implemented shapes, and the recursion adds those of further
	 * ancestors.
	 */
	protected void addInheritedServiceMappings(ThingShapeDefinition metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
			metadata.getServiceMappings().putAll(templateShape.getServiceMappings());

			// derived templates with implemented shapes?
			for(ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
				metadata.getServiceMappings().putAll(shape.getInstanceShape().getServiceMappings());
			}

			// keep going
			parentThingTemplate.addInheritedServiceMappings(metadata);
		}
	}

	/**
	 * Subscriptions from the own shape, package and shapes, then from ancestors. Entries are
	 * keyed, so a later source replaces a same-keyed subscription.
	 */
	public ThingShapeImplementation getEffectiveSubscriptions() throws Exception {
		ThingShapeImplementation metadata = new ThingShapeImplementation();
		metadata.getSubscriptions().putAll(this.getInstanceShape().getSubscriptions());

		ThingShapeInstance thingPackageShape = this.getThingPackage().getThingShape();
		metadata.getSubscriptions().putAll(thingPackageShape.getSubscriptions());

		for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
			metadata.getSubscriptions().putAll(shape.getInstanceShape().getSubscriptions());
		}

		this.addInheritedSubscriptions(metadata);
		return metadata;
	}

	/**
	 * Reads the parent's instance shape directly rather than through getInstanceMetadata, so the
	 * parent's own subscriptions are included. Its package's subscriptions are not included.
	 */
	protected void addInheritedSubscriptions(ThingShapeImplementation metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			// The parent's shapes are added after its own subscriptions, then the walk continues
			// to the grandparent.
			metadata.getSubscriptions().putAll(parentThingTemplate.getInstanceShape().getSubscriptions());

			// derived templates with implemented shapes?
			for(ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
				metadata.getSubscriptions().putAll(shape.getInstanceShape().getSubscriptions());
			}

			// keep going
			parentThingTemplate.addInheritedSubscriptions(metadata);
		}
	}

	/**
	 * Shapes come first, then inherited bindings from the root down, then this template's own
	 * bindings last, so the nearest declaration wins. Example: if property Temp is bound on A and
	 * on C in C→B→A, C's binding replaces A's in C's result.
	 */
	public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() throws Exception {
		LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();
		
		// Uses the cached shape map; before caching, shape bindings are absent.
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values())
			bindings.putAll(thingShape.getLocalPropertyBindings());
		
		// The inherited step may merge the same ancestor's bindings more than once, but the own
		// bindings put afterwards still take precedence.
		this.addInheritedLocalPropertyBindings(bindings);
		bindings.putAll(this.getLocalPropertyBindings());
		return bindings;
	}
	
	/**
	 * Recurses to the grandparent first, then puts the parent's effective bindings. Each level's
	 * result therefore ends with that level's own bindings.
	 */
	protected void addInheritedLocalPropertyBindings(LocalPropertyBindingCollection bindings) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			parentThingTemplate.addInheritedLocalPropertyBindings(bindings);
			
			bindings.putAll(parentThingTemplate.getEffectiveLocalPropertyBindings());
		}
	}
	
	/**
	 * Same layering as local bindings: shapes, then ancestors from the root down, then own
	 * bindings last.
	 */
	public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() throws Exception {
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();
		
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values())
			bindings.putAll(thingShape.getRemotePropertyBindings());
		
		this.addInheritedRemotePropertyBindings(bindings);
		bindings.putAll(this.getRemotePropertyBindings());
		return bindings;
	}
	
	protected void addInheritedRemotePropertyBindings(RemotePropertyBindingCollection bindings) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			parentThingTemplate.addInheritedRemotePropertyBindings(bindings);
			
			bindings.putAll(parentThingTemplate.getEffectiveRemotePropertyBindings());
		}
	}
	
	/**
	 * Remote event bindings use the same precedence: this template's own declaration beats
	 * inherited and shape bindings of the same name.
	 */
	public RemoteEventBindingCollection getEffectiveRemoteEventBindings() throws Exception {
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
		
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values())
			bindings.putAll(thingShape.getRemoteEventBindings());
		
		this.addInheritedRemoteEventBindings(bindings);
		bindings.putAll(this.getRemoteEventBindings());
		return bindings;
	}
	
	protected void addInheritedRemoteEventBindings(RemoteEventBindingCollection bindings) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			parentThingTemplate.addInheritedRemoteEventBindings(bindings);
			
			bindings.putAll(parentThingTemplate.getEffectiveRemoteEventBindings());
		}
	}
	
	/**
	 * Remote service bindings follow the same order, so a service bound here overrides the same
	 * service bound on an ancestor or a shape.
	 */
	public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() throws Exception {
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
		
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values())
			bindings.putAll(thingShape.getRemoteServiceBindings());
		
		this.addInheritedRemoteServiceBindings(bindings);
		bindings.putAll(this.getRemoteServiceBindings());
		return bindings;
	}
	
	protected void addInheritedRemoteServiceBindings(RemoteServiceBindingCollection bindings) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			parentThingTemplate.addInheritedRemoteServiceBindings(bindings);
			
			bindings.putAll(parentThingTemplate.getEffectiveRemoteServiceBindings());
		}
	}
	
	/**
	 * Starts from this template's own subscriptions, then adds the direct parent's instance
	 * subscriptions. From the grandparent upward, the walk continues through
	 * addInheritedSubscriptions.
	 */
	public ThingShapeImplementation getEffectiveInstanceSubscriptions() throws Exception {
		ThingShapeImplementation metadata = new ThingShapeImplementation();
		metadata.getSubscriptions().putAll(this.getInstanceShape().getSubscriptions());

		this.addInheritedInstanceSubscriptions(metadata);
		return metadata;
	}

	/**
	 * Only the direct parent's instance shape is read here. From the grandparent on,
	 * addInheritedSubscriptions adds each level's instance subscriptions together with its
	 * implemented shapes' subscriptions.
	 */
	protected void addInheritedInstanceSubscriptions(ThingShapeImplementation metadata) throws Exception {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			ThingShapeInstance templateShape = parentThingTemplate.getInstanceShape();
			// Keyed puts, so a parent subscription replaces a same-keyed one from this template.
			metadata.getSubscriptions().putAll(templateShape.getSubscriptions());

			// keep going
			parentThingTemplate.addInheritedSubscriptions(metadata);
		}
	}

	// load the thing package before the entity is initialized
	@Override
	public void preInitializeEntity() throws Exception {
		// The superclass step runs first, then the package is resolved by this template's stored
		// name. An empty name is looked up as is.
		super.preInitializeEntity();
		// Assigning here means getThingPackage returns this stored value without falling back to
		// the base template.
		_thingPackage = ThingPackageManager.getInstance().getEntityDirect(this.getThingPackageName());
	}

	/**
	 * Order matters: the package is resolved, shape references are cached (which reads the
	 * package's shapes), configuration tables are reconciled, and only then does the superclass
	 * initialization run.
	 */
	@Override
	public void initializeEntity() throws Exception {

		// cacheImplementedThingShapeReferences is called outside the try block, so a failure
		// there, such as an unresolved package, propagates out of initializeEntity.
		_thingPackage = ThingPackageManager.getInstance().getEntityDirect(this.getThingPackageName());

		// cache our implemented thing shapes
		this.cacheImplementedThingShapeReferences();

		// fix up configuration tables if the shape has changed
		try {
			boolean needPersistence = false;
			// Reconciles the stored tables with the definitions declared on the package's Java
			// class. It returns true when the structure had to change, and only then are the
			// tables written back.
			needPersistence = ConfigurationTableUtilities.populateConfigurationTableStructure(this.getConfigurationData(), ConfigurationTableUtilities.loadConfigurationTableDefinitions(Class.forName(this.getThingPackage().getClassName())));
			// Writing only on change avoids a store on every start when nothing differs.
			if(needPersistence) {
				this.persistConfigurationTables();
			}
			
			boolean needSharedTablePersistence = false;
			// The same reconciliation for shared tables, driven directly by the package class.
			needSharedTablePersistence = ConfigurationTableUtilities.populateSharedConfigurationTableStructure(this.getSharedConfigurationData(), Class.forName(this.getThingPackage().getClassName()));
			if(needSharedTablePersistence) {
				this.persistSharedConfigurationTables();
			}
		} catch(Exception eInitialize) {
			// Any failure here is logged by name and swallowed, so the remaining superclass
			// initialization still runs.
			_logger.error("Unable to initialize Thing Template Configuration Tables [" + this.getName() + "]");
		}

		// Runs after the caches and tables are ready, so superclass initialization sees them.
		super.initializeEntity();
	}
	

	/**
	 * Stores the shared tables as a JSON string property. It does nothing when the node does not
	 * exist yet.
	 */
	public void persistSharedConfigurationTables() throws Exception {
		if(NodeUtilities.nodeExists(this.getID()))
            NodeUtilities.setPropertyFromID(this.getID(), "sharedConfigurationTables", JSONUtilities.writeJSON(this.getSharedConfigurationData().toJSON()));
	}

	/*
	 * validate the subscriptions
	 * to ensure that they reference valid properties, events and things
	 */
	public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
		// The extended shape includes package, shape and inherited definitions, so a subscription
		// may refer to anything defined in the hierarchy.
		ThingShapeImplementation extendedShape = this.getExtendedShape();
		// Subscriptions without a source refer to the template itself. The named property or event
		// must then exist in the extended shape, and an empty name skips that check.
		for(Subscription subscription : extendedShape.getSubscriptions().values()) {
			if(StringUtilities.isNullOrEmpty(subscription.getSource())) {
				if(StringUtilities.isNonEmpty(subscription.getSourceProperty())) {
					if(extendedShape.getPropertyDefinition(subscription.getSourceProperty()) == null)
						throw new Exception("An Invalid Property [" + subscription.getSourceProperty() + "] was referenced in a subscription in ThingTemplate " + this.getName());
				}
				if(StringUtilities.isNonEmpty(subscription.getEventName())) {
					if(extendedShape.getEventDefinition(subscription.getEventName()) == null)
						throw new Exception("An Invalid Event [" + subscription.getEventName() + "] was referenced in a subscription in ThingTemplate " + this.getName());
				}
			} else {
				// A subscription with a source names another thing. It must exist in the running
				// system or among the entities being imported, or validation fails.
				String thingName = subscription.getSource();
				Thing thing = ThingUtilities.findThingDirect(thingName);
				if(thing == null) {
					// it might exist in the export
					thing = (Thing)importedEntities.get(BrilabexRelationshipTypes.Things).get(thingName);
					// The imported collection is consulted only after the live lookup fails.
					if(thing == null)
						throw new Exception("Validation Failure: ThingTemplate " + this.getName() + " Had A Subscription To An Invalid Thing [" + thingName + "]");
				}
			}
		}
	}

	/**
	 * Checks, in order: the package exists and its class loads; the base template exists and the
	 * chain has no cycle; the instance shape; declared shapes; local-binding source things.
	 * Failures in these steps throw. The later name checks for bindings only log warnings, and the
	 * alert-name and shape-name checks run last.
	 */
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		// An empty package name is allowed, since the package may come from the base template.
		if(StringUtilities.isNonEmpty(this.getThingPackageName())) {
			ThingPackage thingPackage = ThingPackageManager.getInstance().getEntityDirect(this.getThingPackageName());
			if(thingPackage == null) {
				thingPackage = (ThingPackage)importedEntities.get(BrilabexRelationshipTypes.ThingPackages).get(this.getThingPackageName());
				if(thingPackage == null)
					throw new Exception("Validation Failure: ThingTemplate " + this.getName() + " Had An Invalid Thing Package : [" + this.getThingPackageName() + "]");
			}
			// The package record may exist while its Java class does not, so loading the class is
			// checked separately.
			try {
				Class.forName(thingPackage.getClassName());
			} catch(Exception ex) {
				throw new Exception("Validation Failure: ThingTemplate " + this.getName() + " Had An Invalid Thing Package : [" + this.getThingPackageName() + "] - Possibly Missing Extension Package");
			}
		}
		// An empty base name means the template is a root and skips both the lookup and the cycle
		// check.
		if(StringUtilities.isNonEmpty(this.getBaseThingTemplateName())) {
			ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(this.getBaseThingTemplateName());
			if(thingTemplate == null) {
				thingTemplate = (ThingTemplate)importedEntities.get(BrilabexRelationshipTypes.ThingTemplates).get(this.getBaseThingTemplateName());
				if(thingTemplate == null)
					throw new Exception("Validation Failure: ThingTemplate " + this.getName() + " Had An Invalid Parent Thing Template : [" + this.getBaseThingTemplateName() + "]");
			}

			// make sure we don't have a circ dependency
			HashSet<String> templateHierarchy = new HashSet<String>();
			// Walks the base chain collecting names, and throws on the first repeated name.
			// Example: A has base B and B has base A; the walk visits A, then B, then reaches A
			// again and throws.
			ThingTemplate template = this;
			// getBaseThingTemplate resolves only through the manager, so a parent present only in
			// the import ends the walk early.
			while(template != null) {
				if(templateHierarchy.contains(template.getName()))
					throw new Exception("There is a circular dependency between template " + this.getName() + " and " + template.getName());
				templateHierarchy.add(template.getName());
				template = template.getBaseThingTemplate();
			}
		}

		// Validation of the instance shape is delegated, and it receives the imported entities for
		// its own lookups.
		this.getInstanceShape().validateShape(importedEntities);

		// verify Implemented Shapes

		for(EntityReference implementedThingShape : this.getImplementedThingShapes()) {
			String thingShapeName = implementedThingShape.getName();
			// Each declared shape must exist live or in the import, or validation throws.
			ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
			if(thingShape == null) {
				thingShape = (ThingShape)importedEntities.get(BrilabexRelationshipTypes.ThingShapes).get(thingShapeName);
				if(thingShape == null)
					throw new Exception("Validation Failure: ThingTemplate " + this.getName() + " Had An Invalid Implemented Thing Shape : [" + thingShapeName + "]");
			}
		}

		// verify Property Bindings
		for(LocalPropertyBinding propertyBinding : this.getLocalPropertyBindings().values()) {
			// The source thing of each local binding must exist live or in the import.
			String thingName = propertyBinding.getSourceThingName();
			Thing thing = ThingUtilities.findThingDirect(thingName);
			if(thing == null) {
				// it might exist in the export
				thing = (Thing)importedEntities.get(BrilabexRelationshipTypes.Things).get(thingName);
				if(thing == null)
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Local Property Binding To Thing : [" + thingName + "] on property " + propertyBinding.getName());
			}
		}

		// Property Name check
		// -- map
		ArrayList<ThingShapeDefinition> shapesToValidate = new ArrayList<ThingShapeDefinition>();
		// The candidate shapes for the name checks below are the own shape, the package shape and
		// the declared shapes. Inherited templates are not included, so a binding to a property
		// defined only on an ancestor produces a warning.
		shapesToValidate.add(this.getInstanceShape());
		shapesToValidate.add(this.getThingPackage().getThingShape());
		// The field is read directly here, iterating the declared references rather than the
		// cached map.
		for(EntityReference implementedShape : _implementedThingShapes) {
			ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
			if(thingShape == null) {
				thingShape = (ThingShape)importedEntities.get(BrilabexRelationshipTypes.ThingShapes).get(implementedShape.getName());
				// A shape that cannot be found is logged and skipped here, since its absence was
				// already checked above.
				if(thingShape == null) {
					_logger.warn("Invalid Implemented ThingShape in ThingTemplate " + this.getName() + " : " + implementedShape.getName());
					continue;
				} else {
					shapesToValidate.add(thingShape.getInstanceShape());
				}
			} else {
				shapesToValidate.add(thingShape.getInstanceShape());
			}
		}
		//  -- validate local property bindings
		for(LocalPropertyBinding propertyBinding : this.getLocalPropertyBindings().values()) {
			// A local binding whose property name is not defined in any candidate shape only logs
			// a warning.
			String propertyName = propertyBinding.getName();
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate) {
				if(thingShape.getPropertyDefinitions().containsKey(propertyName)) {
					found = true;
					break;
				}
			}
			if(!found) {
				_logger.warn("Validation Warning: Thing Template " + this.getName() + " Had An Invalid Local Binding To Property : [" + propertyName + "] - Property Name Not Found");
			}
		}
		//  -- validate remote property bindings
		for(RemotePropertyBinding propertyBinding : this.getRemotePropertyBindings().values()) {
			// Remote property bindings get the same name check, also as a warning only.
			String propertyName = propertyBinding.getName();
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate) {
				if(thingShape.getPropertyDefinitions().containsKey(propertyName)) {
					found = true;
					break;
				}
			}
			if(!found) {
				_logger.warn("Validation Warning: Thing Template " + this.getName() + " Had An Invalid Remote Binding To Property : [" + propertyName + "] - Property Name Not Found");
			}
		}
		//  -- validate remote service bindings
		for(RemoteServiceBinding serviceBinding : this.getRemoteServiceBindings().values()) {
			// Remote service bindings are checked against service definitions in the candidate
			// shapes.
			String serviceName = serviceBinding.getName();
			boolean found = false;
			for(ThingShapeDefinition thingShape : shapesToValidate) {
				if(thingShape.getServiceDefinitions().containsKey(serviceName)) {
					found = true;
					break;
				}
			}
			if(!found) {
				_logger.warn("Validation Warning: Thing Template " + this.getName() + " Had An Invalid Remote Binding To Service : [" + serviceName + "] - Service Name Not Found");
			}
		}
		
		//  -- validate alert names
		for(String propertyName : this.getAlertConfigurations().keySet()) {
			// The configurations are keyed by property name; every alert definition name under
			// each property goes through validateEntityName.
			AlertDefinitionCollection alerts = this.getAlertConfigurations().get(propertyName);
			for(AlertDefinition alertDefinition : alerts.values()) {
				ThingUtilities.validateEntityName(alertDefinition.getName());
			}
		}
		
		// validate names
		ThingShapeUtilities.validateNamesInShape(this.getName(), BrilabexRelationshipTypes.ThingTemplate, shapesToValidate);
	}

	/**
	 * Returns the live cache. It includes shapes implemented through the thing package and is
	 * empty before caching.
	 */
	public EntityReferenceCollection getAllImplementedThingShapes() {
		return _allImplementedThingShapes;
	}

	/**
	 * Looks only at this template's cache; shapes implemented by ancestors are covered by
	 * getEffectiveImplementedShapes instead.
	 */
	public boolean implementsShape(String thingShape) {
		return _allImplementedThingShapes.containsMember(thingShape, BrilabexRelationshipTypes.ThingShape);
	}

	/**
	 * With a non-empty own name, the package is looked up once and stored. With an empty name, the
	 * base template's package is returned on each call without being stored.
	 */
	public ThingPackage getThingPackage() {
		if(_thingPackage == null) {
			// The cache is consulted first, so a value set by setThingPackage or during
			// initialization is returned even when the name is empty.
			if(StringUtilities.isNonEmpty(getThingPackageName()))
				_thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
			else {
				// check for inheritance
				ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
				// Returns null when the name is empty and there is no base template.
				if(parentThingTemplate != null)
					return parentThingTemplate.getThingPackage();
			}
		}

		return _thingPackage;
	}

	public void setThingPackage(ThingPackage value) {
		_thingPackage = value;
	}

	/**
	 * Looks up the named base template once and keeps it. An empty name yields null without a
	 * lookup, and a failed lookup is retried on the next call.
	 */
	public ThingTemplate getBaseThingTemplate() {
		if(_baseThingTemplate == null && StringUtilities.isNonEmpty(getBaseThingTemplateName()))
			_baseThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(this.getBaseThingTemplateName());

		return _baseThingTemplate;
	}

	/**
	 * Rebuilds both caches from scratch, replacing the old map and collection objects rather than
	 * clearing them. Declared references are resolved first and the package's shapes second, so a
	 * name in both keeps the package's object in the map.
	 */
	public void cacheImplementedThingShapeReferences() {
		// Fresh objects are created, so a caller holding the previous map keeps seeing the old
		// contents.
		_thingShapes = new HashMap<String, ThingShape>();
		_allImplementedThingShapes = new EntityReferenceCollection();

		// get the shapes
		for(EntityReference implementedShape : _implementedThingShapes) {

			// Declared references are resolved through the reference itself, while package shapes
			// below go through the shape manager by name.
			ThingShape shape = (ThingShape)implementedShape.getReference();

			// Unresolved references are logged and skipped, leaving them out of both caches.
			if(shape == null)
				_logger.warn("Invalid Implemented ThingShape in Thing Package " + this.getName() + " : " + implementedShape.getName());
			else {
				_thingShapes.put(shape.getName(), shape);
				_allImplementedThingShapes.addMember(new EntityReference(shape));
			}
		}
		// get the shapes that the thing package implements
		for(EntityReference implementedShape : this.getThingPackage().getImplementedThingShapes()) {
			// getThingPackage must resolve here, or the loop header throws before any package
			// shape is read.
			ThingShape shape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
			if(shape == null)
				_logger.warn("Invalid Implemented ThingShape in Thing Package " + this.getName() + " : " + implementedShape.getName());
			else {
				_thingShapes.put(shape.getName(), shape);
				_allImplementedThingShapes.add(new EntityReference(shape));
			}
		}
	}

	/**
	 * Starts from the dependencies reported by the instance shape, then adds the local-binding
	 * source things, the declared shapes, and the package and base template when they resolve.
	 */
	@Override
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = this.getInstanceShape().getDependencies();

		for(LocalPropertyBinding propertyBinding : this.getLocalPropertyBindings().values()) {
			// Dependencies come from local bindings only; remote bindings add none.
			dependencies.addMember(new EntityReference(propertyBinding.getSourceThingName(), BrilabexRelationshipTypes.Thing));
		}

		// Only the declared shapes are added here; shapes implemented through the package are not.
		dependencies.addMembers(this.getImplementedThingShapes());

		// Looked up by this template's own names, so an inherited package is not listed as a
		// dependency.
		ThingPackage thingPackage = ThingPackageManager.getInstance().getEntityDirect(this.getThingPackageName());
		if(thingPackage != null)
			dependencies.addMember(thingPackage);

		ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(this.getBaseThingTemplateName());
		if(thingTemplate != null)
			dependencies.addMember(thingTemplate);

		return dependencies;
	}

	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();
		// Uses the resolved package, so an inherited package name is reported. It throws when no
		// package resolves, which toInfoTable turns into a null result.
		values.put("thingPackage", new StringPrimitive(getThingPackage().getName()));
		return values;
	}

	/**
	 * Wraps the filter in a new Query with no name mask. The with-data variant differs only in
	 * asking for property values.
	 */
	@Override
	public InfoTable queryImplementingThings(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception {
		Query query = new Query();

		query.setFilters(filters);
		// The boolean before withPermissions selects whether property values are included: false
		// here, true in the with-data variant.
		return ThingTemplateUtilities.rawQueryImplementingThings(this, nMaxItems, tagsToCompare, null, query, false, withPermissions);
	}

	@Override
	public InfoTable queryImplementingThingsWithData(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception {
		Query query = new Query();

		query.setFilters(filters);
		return ThingTemplateUtilities.rawQueryImplementingThings(this, nMaxItems, tagsToCompare, null, query, true, withPermissions);
	}

	/**
	 * maxItems defaults to 500 when null and is truncated to an int, so 12.9 yields 12. The JSON
	 * query is parsed only when given, and permissions are not applied.
	 */
	@Override
    @BrilabexServiceDefinition(name = "QueryImplementingThings", description = "Return a list of all the things that implement this template", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable QueryImplementingThings(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
			) throws Exception {

		// Callers may send no value, so the documented default is applied here as well.
		if(maxItems == null)
			maxItems = new Double(500);
        
        Query rawQuery = null;
        if(query != null)
            rawQuery = new Query(query);

		// Passes nameMask through, unlike the internal queryImplementingThings, which passes null.
		return ThingTemplateUtilities.rawQueryImplementingThings(this, maxItems.intValue(), tags, nameMask, rawQuery, false, false);
	}

	@Override
    @BrilabexServiceDefinition(name = "QueryImplementingThingsWithData", description = "Return a list of all the things that implement this template along with the thing properties and values", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable QueryImplementingThingsWithData(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
			) throws Exception {

		if(maxItems == null)
			maxItems = new Double(500);
        
        Query rawQuery = null;
        if(query != null)
            rawQuery = new Query(query);

		return ThingTemplateUtilities.rawQueryImplementingThings(this, maxItems.intValue(), tags, nameMask, rawQuery, true, false);
	}

	/**
	 * The two Get* services use a fixed limit of 500 with no tags, name mask or query.
	 */
	@Override
    @BrilabexServiceDefinition(name = "GetImplementingThings", description = "Return a list of all the things that implement this template", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable GetImplementingThings() throws Exception {
		return ThingTemplateUtilities.rawQueryImplementingThings(this, 500, null, null, null, false, false);
	}

	@Override
    @BrilabexServiceDefinition(name = "GetImplementingThingsWithData", description = "Return a list of all the things that implement this template along with the thing properties and values", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable GetImplementingThingsWithData() throws Exception {
		return ThingTemplateUtilities.rawQueryImplementingThings(this, 500, null, null, null, true, false);
	}

	/**
	 * Lists mashups for this template, for its ancestors, and for each cached implemented shape.
	 * Shapes implemented only by ancestors are not searched.
	 */
	@BrilabexServiceDefinition( name="GetMashups", description="Get the mashups related to this thing template", category="Mashups")
	@BrilabexServiceResult( name="result", description="Mashups", baseType="INFOTABLE", aspects={"dataShape:MashupList"} )
	public InfoTable GetMashups() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");

		// getMashups already includes the ancestors' mashups.
		EntityReferenceCollection mashups = this.getMashups();
		// Each cached reference is looked up again by name, and shapes that no longer resolve are
		// skipped.
		for(EntityReference shape : this.getAllImplementedThingShapes()) {
			ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(shape.getName());
			if(thingShape != null) {
				EntityReferenceCollection shapeMashups = MashupUtilities.getMashups(thingShape.getName(), BrilabexRelationshipTypes.ThingShape);
				mashups.addMembers(shapeMashups);
			}
		}

		for(EntityReference mashupReference : mashups) {
			// References whose target cannot be resolved are skipped instead of producing empty
			// rows.
			Mashup mashup = (Mashup)mashupReference.getReference();
			if(mashup == null)
				continue;
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(mashup.getName()));
			values.put("description", new StringPrimitive(mashup.getDescription()));
			result.addRow(values);
		}

		return result;
	}

	/**
	 * A failure in this template's own lookup propagates. Failures for ancestors are swallowed one
	 * level at a time.
	 */
	public EntityReferenceCollection getMashups() throws Exception {
		EntityReferenceCollection mashups = MashupUtilities.getMashups(getName(), getEntityType());
		// Ancestor mashups are appended after this template's own mashups.
		this.addInheritedMashups(mashups);
		return mashups;
	}

	/**
	 * Walks up the base chain. An exception at one level is ignored and the walk still continues
	 * to the next parent.
	 */
	protected void addInheritedMashups(EntityReferenceCollection mashups) {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			try {
				mashups.addMembers(MashupUtilities.getMashups(parentThingTemplate.getName(), BrilabexRelationshipTypes.ThingTemplate));
			} catch(Exception e) {

			}
			parentThingTemplate.addInheritedMashups(mashups);
		}
	}

	/**
	 * Returns the nearest non-empty home mashup along the base chain, or an empty string when none
	 * is set.
	 */
	@Override
	@BrilabexServiceDefinition( name="GetHomeMashup", description="Get home mashup", category="Mashups")
	@BrilabexServiceResult( name="HomeMashup", description="Home mashup", baseType="MASHUPNAME"  )
	public String GetHomeMashup() {
		String homeMashup = this.getHomeMashup();
		if(StringUtilities.isNullOrEmpty(homeMashup)) {
			ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
			if(parentThingTemplate != null)
				return parentThingTemplate.GetHomeMashup();
			else
				return "";
		}
		return homeMashup;
	}
	
	@BrilabexServiceDefinition( name="GetEffectiveThingPackageName", description="Get effective thing package", category="Metadata")
	@BrilabexServiceResult( name="name", description="Effective thing package name", baseType="STRING"  )
	public String GetEffectiveThingPackageName() {
		return this.getEffectiveThingPackageName();
	}
	
	
	/**
	 * An empty content array means no avatar of its own; the base chain is searched next, and past
	 * the root the manager's default avatar is returned. getAvatarContent must not return null.
	 */
	@Override
	@BrilabexServiceDefinition( name="GetAvatar", description="Get avatar image", category="Avatar")
	@BrilabexServiceResult( name="Avatar", description="Entity avatar", baseType="IMAGE"  )
	public ImagePrimitive GetAvatar() {

		byte[] content = this.getAvatarContent();
		// Length zero is the only test; any non-empty content counts as an avatar.
		if(content.length == 0) {
			ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
			if(parentThingTemplate != null)
				return parentThingTemplate.GetAvatar();
			else
				return new ImagePrimitive(ThingTemplateManager.getInstance().getAvatarContent());
		}

		return new ImagePrimitive(content);
	}

	/**
	 * Follows the same chain as GetAvatar, so it reports the date of whichever template supplies
	 * the avatar: its last modified date, or epoch zero when the default is used.
	 */
	@Override
	public DateTime GetAvatarDate() {
		byte[] content = this.getAvatarContent();
		if(content.length == 0) {
			ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
			if(parentThingTemplate != null)
				return parentThingTemplate.GetAvatarDate();
			else
				return new DateTime(0L);
		}

		// The template's last modified date stands in for the avatar date.
		return this.getLastModifiedDate();
	}

	/**
	 * Lists the merged instance properties, optionally filtered by base type, and sorts them by
	 * name in ascending order.
	 */
	@BrilabexServiceDefinition( name="GetInstancePropertyDefinitions", description="Get the current property definitions for this thing", category="Metadata")
    @BrilabexServiceResult( name="result", description="Property values", baseType="INFOTABLE", aspects={"dataShape:PropertyDefinition"} )
	public InfoTable GetInstancePropertyDefinitions(
			@BrilabexServiceParameter(name = "type", description = "Type to filter on", baseType = "STRING") String type
			) throws Exception {

        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);

        // property metadata
		ThingShapeDefinition netShape = this.getInstanceMetadata();
		PropertyDefinitionCollection propertyDefinitions = netShape.getPropertyDefinitions();

        for(PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            // An empty or null type returns every property. Otherwise the comparison ignores case,
            // so "number" matches NUMBER.
            if(StringUtilities.isNullOrEmpty(type))
                result.addRow(propertyDefinition.toValueCollection());
            else if(propertyDefinition.getBaseType().name().equalsIgnoreCase(type))
                result.addRow(propertyDefinition.toValueCollection());
        }

        // Sorting happens after filtering, so the order does not depend on HashMap iteration.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
	}

	/**
	 * Lists every merged instance event, sorted by name.
	 */
	@BrilabexServiceDefinition( name="GetInstanceEventDefinitions", description="Get the current event definitions for this thing", category="Metadata")
    @BrilabexServiceResult( name="result", description="Event definitions", baseType="INFOTABLE", aspects={"dataShape:EventDefinition"} )
	public InfoTable GetInstanceEventDefinitions() throws Exception {

        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.EventDefinition);

        // event metadata
		ThingShapeDefinition netShape = this.getInstanceMetadata();
		EventDefinitionCollection eventDefinitions = netShape.getEventDefinitions();

        for(EventDefinition eventDefinition : eventDefinitions.values()) {
            result.addRow(eventDefinition.toValueCollection());
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
	}

	/**
	 * Lists the merged instance services, sorted by name. Non-public services are absent because
	 * getInstanceMetadata copies only public ones.
	 */
	@BrilabexServiceDefinition( name="GetInstanceServiceDefinitions", description="Get the current service definitions for this thing", category="Metadata")
    @BrilabexServiceResult( name="result", description="Service definitions", baseType="INFOTABLE", aspects={"dataShape:ServiceDefinition"} )
	public InfoTable GetInstanceServiceDefinitions() throws Exception {

        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceDefinition);

        // service metadata
		ThingShapeDefinition netShape = this.getInstanceMetadata();
		ServiceDefinitionCollection serviceDefinitions = netShape.getServiceDefinitions();

        // Each service definition becomes one row of the ServiceDefinition data shape.
        for(ServiceDefinition serviceDefinition : serviceDefinitions.values()) {
            result.addRow(serviceDefinition.toValueCollection());
        }

        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);

        return result;
	}
	
	/**
	 * Returns the live collection; the services below edit it in place.
	 */
	public ConfigurationTableCollection getSharedConfigurationData(){
		return _sharedConfigurationTables;
	}

	public void setSharedConfigurationData(ConfigurationTableCollection configuration){
		_sharedConfigurationTables = configuration;
	}

	/**
	 * Throws a not-found request exception instead of returning null, so callers can use it as an
	 * existence check.
	 */
	public ConfigurationTable getSharedConfigurationTable(String table) throws Exception {
		ConfigurationTable it = this.getSharedConfigurationData().getConfigurationTable(table);
		if(it == null)
			throw new InvalidRequestException(this.getName() + " does not have a shared configuration table named [" + table + "]", StatusCode.STATUS_NOT_FOUND);
		return it;
	}
	
	/**
	 * The typed getters cast the raw stored value; a value of another type raises
	 * ClassCastException.
	 */
	public Object getSharedConfigurationSetting(String table, String property) {
		return _sharedConfigurationTables.getValue(table, property);
	}

	public String getSharedStringConfigurationSetting(String table, String property) {
	    return (String) _sharedConfigurationTables.getValue(table, property);
	}

	/**
	 * Numbers are expected to be stored as Double and are truncated, so 7.9 yields 7. A null value
	 * fails on intValue.
	 */
	public Integer getSharedIntegerConfigurationSetting(String table, String property) {
	    return ((Double) _sharedConfigurationTables.getValue(table, property)).intValue();
	}

	public Double getSharedNumberConfigurationSetting(String table, String property) {
	    return (Double) _sharedConfigurationTables.getValue(table, property);
	}

	public Boolean getSharedBooleanConfigurationSetting(String table, String property) {
	    return (Boolean) _sharedConfigurationTables.getValue(table, property);
	}
	
	/**
	 * The setters change memory only; persistence is left to the caller or to a persistent flag on
	 * the services.
	 */
	public void setSharedConfigurationSetting(String table, String property, Object value) throws Exception {
		_sharedConfigurationTables.setValue(table, property, value);
	}

	public void setSharedStringConfigurationSetting(String table, String property, String value) throws Exception {
	    _sharedConfigurationTables.setValue(table, property, value);
	}

	public void setSharedNumberConfigurationSetting(String table, String property, Double value) throws Exception {
	    _sharedConfigurationTables.setValue(table, property, value);
	}

	public void setSharedBooleanConfigurationSetting(String table, String property, Boolean value) throws Exception {
	    _sharedConfigurationTables.setValue(table, property, value);
	}

	
	/**
	 * The configuration table is returned directly as the InfoTable result.
	 */
	@BrilabexServiceDefinition( 
			name="GetSharedConfigurationTable",
			description="Get a specific shared configuration table as an InfoTable",
			category="Configuration")
    @BrilabexServiceResult( name="table", description="table", baseType="INFOTABLE"  )
    public InfoTable GetSharedConfigurationTable(
			@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName
			) throws Exception {
	
		return this.getSharedConfigurationTable(tableName);
    }

	/**
	 * Finds the row whose key equals the given value and returns a copy of it. A negative index
	 * means no such key and produces a not-found error.
	 */
	@BrilabexServiceDefinition( 
			name="GetSharedConfigurationTableRow",
			description="Get a specific shared configuration table row as an InfoTable",
			category="Configuration")
    @BrilabexServiceResult( name="table", description="table", baseType="INFOTABLE"  )
    public InfoTable GetSharedConfigurationTableRow(
    		@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
    		@BrilabexServiceParameter(name="key", description="Row key value", baseType="STRING") String key
    		) throws Exception {

		ConfigurationTable table = this.getSharedConfigurationTable(tableName);
		// The key field is chosen by ConfigurationTableUtilities, as in the upsert service below.
		int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
		if(row < 0)
			throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]", StatusCode.STATUS_NOT_FOUND);
		// CopyValues returns the row in its own table, so callers do not receive the live row.
		return table.CopyValues(row);
    }
	
	@BrilabexServiceDefinition( 
			name="IsSharedMultiRowTable",
			description="Check if a shared configuration table is a multi-row table",
			category="Configuration")
	@BrilabexServiceResult( name="result", description="Flag if table is multi-row or not", baseType="BOOLEAN"  )
	public Boolean IsSharedMultiRowTable(
			@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName
			) throws Exception {
		return this.getSharedConfigurationTable(tableName).isMultiRow();	
	}
	
	/**
	 * Replaces the whole content of an existing single-row shared table. The table must already
	 * exist, and the supplied data shape must match it. Example: a two-row table is rejected,
	 * while zero rows are accepted and leave the table empty.
	 */
	@BrilabexServiceDefinition( 
			name="SetSharedConfigurationTable",
			description="Set an entire shared configuration table",
			category="Configuration")
    public void SetSharedConfigurationTable(
			@BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
			@BrilabexServiceParameter(name = "configurationTable", description = "Configuration table content", baseType = "INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
			) throws Exception {

		if(tableName == null)
			throw new Exception("Invalid Table Name");
		if(configurationTable == null)
			throw new Exception("Invalid Configuration Table Content");
		// The row limit is checked before the lookup, so an over-long table is rejected even when
		// the name is unknown.
		if(configurationTable.getRows().size() > 1)
			throw new Exception("Multiple rows not permitted in this configuration table");
		
		ConfigurationTable existingTable = this.getSharedConfigurationData().getConfigurationTable(tableName);
		if(existingTable == null)
			throw new InvalidRequestException(this.getName() + " does not have a shared configuration table named [" + tableName + "]", StatusCode.STATUS_NOT_FOUND);
		// Column structure must match exactly, as judged by the data shape's matches method.
		if(!existingTable.getDataShape().matches(configurationTable.getDataShape()))
			throw new InvalidRequestException("The shared configuration table structure does not match", StatusCode.STATUS_NOT_ACCEPTABLE);
		
		// The rows are taken as given; the existing rows are not merged with them.
		existingTable.setRows(configurationTable.getRows());
		
		// Changes stay in memory unless persistent is true.
		if(persistent) {
			this.persistSharedConfigurationTables();
		}
    }
	
	/**
	 * The same as SetSharedConfigurationTable, but without the row limit. The existing table is
	 * not checked to be multi-row.
	 */
	@BrilabexServiceDefinition( 
			name="SetSharedMultiRowConfigurationTable",
			description="Set an entire shared multi-row configuration table",
			category="Configuration")
    public void SetSharedMultiRowConfigurationTable(
			@BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
			@BrilabexServiceParameter(name = "configurationTable", description = "Configuration table content", baseType = "INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
			) throws Exception {
		if(tableName == null)
			throw new Exception("Invalid Table Name");
		if(configurationTable == null)
			throw new Exception("Invalid Configuration Table Content");
		
		// A table missing by name gives a not-found status; a mismatch in structure gives
		// not-acceptable.
		ConfigurationTable existingTable = this.getSharedConfigurationData().getConfigurationTable(tableName);
		if(existingTable == null)
			throw new InvalidRequestException(this.getName() + " does not have a shared configuration table named [" + tableName + "]", StatusCode.STATUS_NOT_FOUND);
		if(!existingTable.getDataShape().matches(configurationTable.getDataShape()))
			throw new InvalidRequestException("The shared configuration table structure does not match", StatusCode.STATUS_NOT_ACCEPTABLE);
		
		existingTable.setRows(configurationTable.getRows());
		
		if(persistent) {
			this.persistSharedConfigurationTables();
		}
    }
	
	/**
	 * Upserts rows by primary key in input order. Example: with key "a" present and "b" absent,
	 * a's row is replaced and b is appended. If the input holds "c" twice, the first appends it
	 * and the second replaces that new row.
	 */
	@BrilabexServiceDefinition( 
			name="SetSharedConfigurationTableRows",
			description="Update/add one or more rows in a shared multi-row configuration table",
			category="Configuration")
    public void SetSharedConfigurationTableRows(
			@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
			@BrilabexServiceParameter(name="values", description="Configuration table rows to modify", baseType="INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(name="persistent", description="Persist these changes", baseType="BOOLEAN", aspects={"defaultValue:false"} ) Boolean persistent
			) throws Exception {

		ConfigurationTable table = this.getSharedConfigurationTable(tableName);
		// Only multi-row tables accept keyed updates; a single-row table is a bad request.
		if(!table.isMultiRow())
			throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", StatusCode.STATUS_BAD_REQUEST);
		if(values == null)
			throw new Exception("Invalid Configuration Table Content");

		// The key field is looked up once and used for every incoming row.
		String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

		// Each row is looked up and written before the next is read, which is why a repeated key
		// updates the row added moments earlier.
		for(ValueCollection rowValues : values.getRows()) {
			//do we have this row?
			String key = rowValues.getStringValue(primaryKeyField);
			// A negative result means the key is absent.
			int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
			if(row < 0) {
				table.addRow(rowValues);
			} else {
				table.setRow(row, rowValues);
			}
		}
		
		if(persistent)
			this.persistSharedConfigurationTables();
    }
	
	/**
	 * Removes a shared table by name. The lookup first throws not-found for an unknown name, so
	 * removing an absent table is an error rather than a no-op.
	 */
	@BrilabexServiceDefinition( 
			name="DeleteSharedConfigurationTable",
			description="Delete an entire shared configuration table",
			category="Configuration")
    public void DeleteSharedConfigurationTable(
			@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
            @BrilabexServiceParameter(name="persistent", description="Persist these changes", baseType="BOOLEAN", aspects={"defaultValue:false"} ) Boolean persistent
			) throws Exception {
		
		// The result is discarded; this call is made only for its not-found exception.
		this.getSharedConfigurationTable(tableName);	
		this.getSharedConfigurationData().remove(tableName);
		
		if(persistent)
			this.persistSharedConfigurationTables();
		
	}
	
	/**
	 * Removes one row per input key. Every key must exist, and a missing key throws after earlier
	 * rows have already been removed in memory; nothing is persisted in that case.
	 */
	@BrilabexServiceDefinition( 
			name="DeleteSharedConfigurationTableRows",
			description="Delete one or more rows from a shared multi-row configuration table",
			category="Configuration")
    public void DeleteSharedConfigurationTableRows(
			@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
			@BrilabexServiceParameter(name="values", description="Configuration table rows to modify", baseType="INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(name="persistent", description="Persist these changes", baseType="BOOLEAN", aspects={"defaultValue:false"} ) Boolean persistent
			) throws Exception {

		ConfigurationTable table = this.getSharedConfigurationTable(tableName);
		if(!table.isMultiRow())
			throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", StatusCode.STATUS_BAD_REQUEST);

		String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

		// Rows are removed one at a time as the input is read, so later lookups see the table with
		// the earlier rows already gone.
		for(ValueCollection rowValues : values.getRows()) {
			//do we have this row?
			String key = rowValues.getStringValue(primaryKeyField);
			int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
			if(row < 0)
				throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]", StatusCode.STATUS_NOT_FOUND);
			// The removal index comes from a fresh lookup, so shifting indexes after earlier
			// removals do not matter.
			table.RemoveRow(row);
		}

		if(persistent)
			this.persistSharedConfigurationTables();
    }
	
	/**
	 * Empties a multi-row shared table but keeps the table and its structure.
	 */
	@BrilabexServiceDefinition( 
			name="DeleteAllSharedConfigurationTableRows",
			description="Delete all rows from a shared multi-row configuration table",
			category="Configuration")
    public void DeleteAllSharedConfigurationTableRows(
			@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
            @BrilabexServiceParameter(name="persistent", description="Persist these changes", baseType="BOOLEAN", aspects={"defaultValue:false"} ) Boolean persistent
			) throws Exception {

		ConfigurationTable table = this.getSharedConfigurationTable(tableName);
		if(!table.isMultiRow())
			throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", StatusCode.STATUS_BAD_REQUEST);
		
		// The rows are cleared in memory and written back only when persistent is true.
		table.removeAllRows();

		if(persistent)
			this.persistSharedConfigurationTables();
    }

	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.ThingTemplate;
	}

        /**
         * First-hit search in order: own instance shape, package shape, cached implemented shapes,
         * then the base template recursively. Unlike the putAll merges, the earliest source wins,
         * so a service defined both here and in the package resolves to this template's
         * definition.
         */
        public ServiceDefinition getEffectiveServiceDefinition(String serviceName) {
                //cascade through first checking the instance shape then as
                // we walk it's way through the hierarchy
                ServiceDefinition serviceDefinition = this.getInstanceShape().getServiceDefinition(serviceName);
                if(serviceDefinition != null)
                        return serviceDefinition;
                // then the thing package
                serviceDefinition = this.getThingPackage().getThingShape().getServiceDefinition(serviceName);
                if(serviceDefinition != null)
                        return serviceDefinition;

                // then the implemented shapes
                for(ThingShape thingShape: this.getImplementedThingShapeReferences().values()) {
                        serviceDefinition = thingShape.getInstanceShape().getServiceDefinition(serviceName);
                        if(serviceDefinition != null)
                                return serviceDefinition;
                }
                // then up the inheritance
                if(this.getBaseThingTemplate() != null) {
                        return this.getBaseThingTemplate().getEffectiveServiceDefinition(serviceName);
                }

                return null;
        }

    /**
     * The same first-hit order as getEffectiveServiceDefinition, except that implemented shapes
     * are asked for handlers through the shape itself rather than its instance shape.
     */
    public IServiceHandler getEffectiveServiceHandler(String serviceName) {
        //cascade through first checking the instance shape then as
        // we walk it's way through the hierarchy
        IServiceHandler serviceHandler = this.getInstanceShape().getServiceHandler(serviceName);
        if(serviceHandler != null)
            return serviceHandler;
        // then the thing package
        serviceHandler = this.getThingPackage().getThingShape().getServiceHandler(serviceName);
        if(serviceHandler != null)
            return serviceHandler;

        // then the implemented shapes
        for(ThingShape thingShape: this.getImplementedThingShapeReferences().values()) {
            // Among several shapes, the first one in HashMap order that has a handler wins.
            serviceHandler = thingShape.getServiceHandler(serviceName);
            if(serviceHandler != null)
                return serviceHandler;
        }
        // then up the inheritance
        if(this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveServiceHandler(serviceName);
        }

        return null;
    }

        /**
         * First-hit search for a service mapping: own shape, package, shapes, then ancestors. It
         * returns null when nothing in the chain maps the service.
         */
        public ServiceMapping getEffectiveServiceMapping(String serviceName) {
		//cascade through first checking the instance shape then as
		// we walk it's way through the hierarchy
		ServiceMapping serviceMapping = this.getInstanceShape().getServiceMapping(serviceName);
		if(serviceMapping != null)
			return serviceMapping;
		// then the thing package
		serviceMapping = this.getThingPackage().getThingShape().getServiceMapping(serviceName);
		if(serviceMapping != null)
			return serviceMapping;

		// then the implemented shapes
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values()) {
			serviceMapping = thingShape.getInstanceShape().getServiceMapping(serviceName);
			if(serviceMapping != null)
				return serviceMapping;
		}
		// then up the inheritance
		if(this.getBaseThingTemplate() != null) {
			return this.getBaseThingTemplate().getEffectiveServiceMapping(serviceName);
		}

		return null;
	}

	/**
	 * The same first-hit search for event definitions. The package is checked before implemented
	 * shapes, and ancestors come last.
	 */
	@Override
	public EventDefinition getEffectiveEventDefinition(String eventName) {
		//cascade through first checking the instance shape then as
		// we walk it's way through the hierarchy
		EventDefinition eventDefinition = this.getInstanceShape().getEventDefinition(eventName);
		if(eventDefinition != null)
			return eventDefinition;
		// then the thing package
		eventDefinition = this.getThingPackage().getThingShape().getEventDefinition(eventName);
		if(eventDefinition != null)
			return eventDefinition;

		// then the implemented shapes
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values()) {
			eventDefinition = thingShape.getInstanceShape().getEventDefinition(eventName);
			if(eventDefinition != null)
				return eventDefinition;
		}
		// then up the inheritance
		if(this.getBaseThingTemplate() != null) {
			return this.getBaseThingTemplate().getEffectiveEventDefinition(eventName);
		}

		return null;
	}

	@Override
	public PropertyDefinition getInstancePropertyDefinition(String propertyName) {
		// Uses the same first-hit search as getEffectivePropertyDefinition, so the nearest
		// definition in the hierarchy is returned.
		// Result may be null when no template in the chain defines the property.
		return getEffectivePropertyDefinition(propertyName);
	}

	/**
	 * Example: for C→B→A with Speed defined on A's instance shape and on C's package, C resolves
	 * Speed from its package before ever reaching A.
	 */
	public PropertyDefinition getEffectivePropertyDefinition(String propertyName) {
		//cascade through first checking the instance shape then as
		// we walk it's way through the hierarchy
		PropertyDefinition propertyDefinition = this.getInstanceShape().getPropertyDefinition(propertyName);
		if(propertyDefinition != null)
			return propertyDefinition;
		// then the thing package
		propertyDefinition = this.getThingPackage().getThingShape().getPropertyDefinition(propertyName);
		if(propertyDefinition != null)
		{
			return propertyDefinition;
		}


		// then the implemented shapes
		for(ThingShape thingShape: this.getImplementedThingShapeReferences().values()) {
			propertyDefinition = thingShape.getInstanceShape().getPropertyDefinition(propertyName);
			if(propertyDefinition != null)
			{
				return propertyDefinition;
			}

		}
		// then up the inheritance
		if(this.getBaseThingTemplate() != null) {
			return this.getBaseThingTemplate().getEffectivePropertyDefinition(propertyName);
		}

		return null;
	}

	/**
	 * Combines this template's cached shapes with each ancestor's cached shapes. Duplicate
	 * handling is left to addMembers.
	 */
	public EntityReferenceCollection getEffectiveImplementedShapes() {
		EntityReferenceCollection shapes = new EntityReferenceCollection();
		shapes.addMembers(this.getAllImplementedThingShapes());
		addInheritedImplementedShapes(shapes);
		return shapes;
	}

	/**
	 * Walks up the chain, adding each parent's full cache, including shapes implemented through
	 * that parent's package.
	 */
	protected void addInheritedImplementedShapes(EntityReferenceCollection shapes) {
		ThingTemplate parentThingTemplate = this.getBaseThingTemplate();
		if(parentThingTemplate != null) {
			shapes.addMembers(parentThingTemplate.getAllImplementedThingShapes());
			parentThingTemplate.addInheritedImplementedShapes(shapes);
		}
	}

	/**
	 * No node check is done here; the add and delete callers in this class call it only after
	 * nodeExists returns true.
	 */
	@Override
	public void persistInstanceRunTimePermissions() throws Exception {
        // Writes the collection from getInstanceRunTimePermissions under the instance run-time key.
        NodeUtilities.setJSONPropertyFromID(this.getID(), "instanceRunTimePermissions", this.getInstanceRunTimePermissions().toJSON());
	}

	/**
	 * As with run-time permissions, existence of the node is checked by the callers before this
	 * write.
	 */
	@Override
	public void persistInstanceDesignTimePermissions() throws Exception {
        // Writes the collection from getInstanceDesignTimePermissions under the instance design-time key.
        NodeUtilities.setJSONPropertyFromID(this.getID(), "instanceDesignTimePermissions", this.getInstanceDesignTimePermissions().toJSON());
	}

	/**
	 * Silent no-op when the node does not exist yet. The delete caller also checks first; the add
	 * caller relies on this check.
	 */
	@Override
	public void persistInstanceVisibilityPermissions() throws Exception {
		
		// Writes the collection from getInstanceVisibilityPermissions under the instance visibility key.
		if(NodeUtilities.nodeExists(this.getID()))
            NodeUtilities.setJSONPropertyFromID(this.getID(), "instanceVisibilityPermissions", this.getInstanceVisibilityPermissions().toJSON());
	}

    /**
     * Reads design-time, run-time and visibility permissions in that order. Each reader replaces
     * the entity's collection, so a key absent from the JSON clears that collection to empty.
     */
    public static void readInstancePermissionsFromJSON(JSONObject jsonObject, IInstanceSecurable entity) throws Exception {
    	readInstanceDesignTimePermissionsFromJSON(jsonObject, entity);
    	readInstanceRunTimePermissionsFromJSON(jsonObject, entity);
    	readInstanceVisibilityPermissionsFromJSON(jsonObject, entity);
    }
    
    
    /**
     * Writes all three collections under their fixed keys, replacing any existing values under
     * those keys.
     */
    public static void writeInstancePermissionsToJSON(JSONObject jsonObject, IInstanceSecurable entity) throws Exception {
    	writeInstanceDesignTimePermissionsToJSON(jsonObject, entity);
    	writeInstanceRunTimePermissionsToJSON(jsonObject, entity);
    	writeInstanceVisibilityPermissionsToJSON(jsonObject, entity);
    }
    
    
    /**
     * XML counterpart of the JSON reader, with the same replace-with-empty behavior for absent
     * elements.
     */
    public static void readInstancePermissionsFromXML(Element element, IInstanceSecurable entity) throws Exception {
    	readInstanceDesignTimePermissionsFromXML(element, entity);
    	readInstanceRunTimePermissionsFromXML(element, entity);
    	readInstanceVisibilityPermissionsFromXML(element, entity);
    }
    
    
    /**
     * Appends one child element per collection, named after the matching relationship type.
     */
    public static void writeInstancePermissionsToXML(Element element, IInstanceSecurable entity) throws Exception {
    	writeInstanceDesignTimePermissionsToXML(element, entity);
    	writeInstanceRunTimePermissionsToXML(element, entity);
    	writeInstanceVisibilityPermissionsToXML(element, entity);
    }
    
    
	/**
	 * optJSONObject returns null when the key is missing or not an object, which leaves an empty
	 * collection in place.
	 */
	public static void readInstanceRunTimePermissionsFromJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();

        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceRunTimePermissions");
        if(jsonPermissions != null)
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);

        // The entity's collection is always replaced, so earlier in-memory permissions are
        // dropped.
        entity.setInstanceRunTimePermissions(permissions);
    }

    public static void writeInstanceRunTimePermissionsToJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceRunTimePermissions().toJSON();
        jsonObject.put("instanceRunTimePermissions", jsonPermissions);
    }
   
	/**
	 * The first child element with the InstanceRunTimePermissions tag name is read; an absent
	 * element yields an empty collection.
	 */
	public static void readInstanceRunTimePermissionsFromXML(Element element, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();

        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        if(elementPermissions != null)
        	permissions = RunTimePermissionCollection.fromXML(elementPermissions);

        entity.setInstanceRunTimePermissions(permissions);
    }

    /**
     * The element is created in the parent element's own document so it can be appended there.
     */
    public static void writeInstanceRunTimePermissionsToXML(Element element, IInstanceRunTimeSecurable entity) throws Exception {
        Element elementPermissions = entity.getInstanceRunTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        element.appendChild(elementPermissions);
    }

    /**
     * The design-time reader follows the same pattern: a missing key yields an empty collection,
     * which replaces the existing one.
     */
    public static void readInstanceDesignTimePermissionsFromJSON(JSONObject jsonObject, IInstanceDesignTimeSecurable entity) throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();

        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceDesignTimePermissions");
        if(jsonPermissions != null)
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);

        entity.setInstanceDesignTimePermissions(permissions);
    }

    public static void writeInstanceDesignTimePermissionsToJSON(JSONObject jsonObject, IInstanceDesignTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceDesignTimePermissions().toJSON();
        jsonObject.put("instanceDesignTimePermissions", jsonPermissions);
    }

	public static void readInstanceDesignTimePermissionsFromXML(Element element, IInstanceDesignTimeSecurable entity) throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();

        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceDesignTimePermissions.name());
        if(elementPermissions != null)
        	permissions = DesignTimePermissionCollection.fromXML(elementPermissions);

        entity.setInstanceDesignTimePermissions(permissions);
    }

    public static void writeInstanceDesignTimePermissionsToXML(Element element, IInstanceDesignTimeSecurable entity) throws Exception {
        Element elementPermissions = entity.getInstanceDesignTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceDesignTimePermissions.name());
        element.appendChild(elementPermissions);
    }

    /**
     * The visibility reader follows the same missing-key rule, ending in an empty collection.
     */
    public static void readInstanceVisibilityPermissionsFromJSON(JSONObject jsonObject, IInstanceVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();

        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceVisibilityPermissions");
        if(jsonPermissions != null)
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);

        entity.setInstanceVisibilityPermissions(permissions);
    }

    public static void writeInstanceVisibilityPermissionsToJSON(JSONObject jsonObject, IInstanceVisibilitySecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceVisibilityPermissions().toJSON();
        jsonObject.put("instanceVisibilityPermissions", jsonPermissions);
    }

	public static void readInstanceVisibilityPermissionsFromXML(Element element, IInstanceVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();

        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceVisibilityPermissions.name());
        if(elementPermissions != null)
        	permissions = VisibilityPermissionCollection.fromXML(elementPermissions);

        entity.setInstanceVisibilityPermissions(permissions);
    }

    public static void writeInstanceVisibilityPermissionsToXML(Element element, IInstanceVisibilitySecurable entity) throws Exception {
        Element elementPermissions = entity.getInstanceVisibilityPermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceVisibilityPermissions.name());
        element.appendChild(elementPermissions);
    }
   
	/**
	 * Builds a new, unsaved template from XML. Children are found by tag name, and each missing
	 * section becomes an empty collection. Legacy remote bindings stored under the
	 * property-bindings element are merged into the remote bindings, and permissions are read
	 * last.
	 */
	public static ThingTemplate fromXML(Element element) throws Exception {

		ThingTemplate entity = new ThingTemplate();
		// Common entity fields are read first; the template-specific fields follow.
		entity.readRootEntityFromXML(element);

		// A DOM getAttribute returns an empty string for a missing attribute, so an absent base
		// name becomes empty rather than null.
		String thingTemplateName = element.getAttribute("baseThingTemplate");
		String thingPackageName = "";
		String deploymentSpace = element.getAttribute("deploymentSpace");
    	// The package name is read only for root templates; a template with a base always gets an
    	// empty package name and inherits its package.
    	if(StringUtilities.isNullOrEmpty(thingTemplateName)) {
	    	thingTemplateName = "";
	    	thingPackageName = element.getAttribute("thingPackage");
	    	if(StringUtilities.isNullOrEmpty(thingPackageName))
	    			thingPackageName = "";
    	}

		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		
        // Every ImplementedShape child becomes a reference, with the ThingShape type as the
        // default.
        Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ImplementedShapes.name());
        if(eImplementedShapes != null) {
        	
	        ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes, BrilabexRelationshipTypes.ImplementedShape.name());

		    for(int i = 0; i < nlImplementedShapes.size(); ++i) {
		    	Element eShape = nlImplementedShapes.get(i);
	        	EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape, BrilabexRelationshipTypes.ThingShape);
	        	implementedShapes.addMember(implementedShape);
		    }
        }

        Element elementInstanceShape = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());
        ThingShapeImplementation thingShape = new ThingShapeImplementation();

        // An absent ThingShape element leaves an empty implementation, which is wrapped into a
        // ThingShapeInstance later.
        if(elementInstanceShape != null)
        	thingShape = ThingShapeImplementation.fromXML(elementInstanceShape);

        LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
        Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
        if(eLocalPropertyBindings != null)
        	localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings);
        	
        // backwards compatibility - legacy remote bindings stored with the property bindings
        RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
        // Both binding kinds are parsed from the same property-bindings element, so one section
        // can yield local and legacy remote bindings.
        if(eLocalPropertyBindings != null)
        	oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
        
        RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
        Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
        if(eRemotePropertyBindings != null)
        	remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings);
        // Legacy entries are put after the current ones, so a legacy binding replaces a current
        // binding of the same name.
        remotePropertyBindings.putAll(oldRemotePropertyBindings);
        
        RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
        Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
        if(eRemoteServiceBindings != null)
        	remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
        
        RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
        Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
        if(eRemoteEventBindings != null)
        	remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
        
        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
        Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
        if(eAlertConfigurationSettings != null)
        	alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings);

		entity.setThingPackageName(thingPackageName);
		entity.setBaseThingTemplateName(thingTemplateName);
		// The parsed implementation is wrapped so the template holds a ThingShapeInstance.
		entity.setInstanceShape(new ThingShapeInstance(thingShape));
		entity.setImplementedThingShapes(implementedShapes);
		// A null ID marks the template as not yet stored, so the add and delete methods skip
		// persistence until it is saved.
		entity.setID(null);
		entity.setDeploymentSpace(deploymentSpace);
		
		entity.setLocalPropertyBindings(localPropertyBindings);
		entity.setRemotePropertyBindings(remotePropertyBindings);
		entity.setRemoteServiceBindings(remoteServiceBindings);
		entity.setRemoteEventBindings(remoteEventBindings);
		entity.setAlertConfigurations(alertConfigurationSettings);
        
        // Shared configuration tables fall back to an empty collection when the element is absent.
        ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
        Element elementSharedConfigurationData = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.SharedConfigurationTables.name());
        if(elementSharedConfigurationData != null)
        	sharedConfigurationData = ConfigurationTableCollection.fromXML(elementSharedConfigurationData);
        entity.setSharedConfigurationData(sharedConfigurationData);
		
        // Read last, replacing the empty permission collections set up by the constructor.
        readInstancePermissionsFromXML(element, entity);
		return entity;
	}

	/**
	 * The full form includes the effective, computed sections, while the export form omits them.
	 */
	@Override
	public Element toXML(Document doc, String name) throws Exception {
		return toXMLGeneric(doc, name, false);
	}
	
	/**
	 * Export uses the export form of the instance shape, then appends configuration changes
	 * through a method inherited from the superclass.
	 */
	@Override
	public Element toXMLExport(Document doc, String name) throws Exception {
		Element element = toXMLGeneric(doc, name, true);
		// Configuration changes are written only for exports.
		this.writeConfigurationChangesToXML(element);
		return element;
	}
	
	/**
	 * Writes the declared state first and, when not exporting, the computed views. Those views
	 * require the package to resolve and the caches to be built, and each one is recomputed here.
	 */
	public Element toXMLGeneric(Document doc, String name, boolean isExport) throws Exception {
		Element element = doc.createElement(name);
		this.writeRootEntityToXML(element);

		element.setAttribute("thingPackage", this.getThingPackageName());
		element.setAttribute("baseThingTemplate", this.getBaseThingTemplateName());
		// The effective package name may be inherited, and it is null when no template in the
		// chain names one.
		element.setAttribute("effectiveThingPackage", this.getEffectiveThingPackageName());
		element.setAttribute("deploymentSpace", this.getDeploymentSpace());

		Element eThingShape;
		// The export form of the instance shape is used only for exports; the regular form
		// otherwise.
		if(isExport) {
			eThingShape = this.getInstanceShape().toXMLExport(doc, BrilabexRelationshipTypes.ThingShape.name());
		} else {
			eThingShape = this.getInstanceShape().toXML(doc, BrilabexRelationshipTypes.ThingShape.name());
		}
		
		Element eLocalPropertyBindings = this.getLocalPropertyBindings().toXML(doc, BrilabexRelationshipTypes.PropertyBindings.name());
		element.appendChild(eLocalPropertyBindings);
		
		Element eRemotePropertyBindings = this.getRemotePropertyBindings().toXML(doc, BrilabexRelationshipTypes.RemotePropertyBindings.name());
		element.appendChild(eRemotePropertyBindings);
		
		Element eRemoteServiceBindings = this.getRemoteServiceBindings().toXML(doc, BrilabexRelationshipTypes.RemoteServiceBindings.name());
		element.appendChild(eRemoteServiceBindings);
		
		Element eRemoteEventBindings = this.getRemoteEventBindings().toXML(doc, BrilabexRelationshipTypes.RemoteEventBindings.name());
		element.appendChild(eRemoteEventBindings);
		
		Element eAlertConfigurationSettings = this.getAlertConfigurations().toXML(doc, BrilabexRelationshipTypes.AlertConfigurations.name());
		element.appendChild(eAlertConfigurationSettings);

		// The shape element is appended after the bindings and alerts. fromXML looks children up
		// by tag name, so this order affects only the document's layout.
		element.appendChild(eThingShape);

		// The element is written even when the list is empty, so readers always find the
		// ImplementedShapes element.
		Element eImplementedShapes = doc.createElement(BrilabexRelationshipTypes.ImplementedShapes.name());
		element.appendChild(eImplementedShapes);

		for(EntityReference implementedShape : this.getImplementedThingShapes()) {
			Element eImplementedShape = implementedShape.toXML(doc, BrilabexRelationshipTypes.ImplementedShape.name());
			eImplementedShapes.appendChild(eImplementedShape);
		}
		
		Element eSharedConfigurationData= this.getSharedConfigurationData().toXML(doc, BrilabexRelationshipTypes.SharedConfigurationTables.name());
		element.appendChild(eSharedConfigurationData);
		
		ThingTemplate.writeInstancePermissionsToXML(element, this);

		// Computed sections are for display only; fromXML does not read them back.
		if(!isExport) {
			// This builds the full extended shape, including the repeated inherited merges, on
			// each serialization.
			Element eEffectiveShape = this.getExtendedShape().toXML(doc, "effectiveShape");
			element.appendChild(eEffectiveShape);
			
			Element eEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration");
			element.appendChild(eEffectiveAlertConfigurations);
			
			Element eEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings");
			element.appendChild(eEffectiveLocalPropertyBindings);
			
			Element eEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings");
			element.appendChild(eEffectiveRemotePropertyBindings);
			
			Element eEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
			element.appendChild(eEffectiveRemoteServiceBindings);
			
			Element eEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
			element.appendChild(eEffectiveRemoteEventBindings);
			
			Element eEffectiveImplementedShapes = doc.createElement("Effective" + BrilabexRelationshipTypes.ImplementedShapes.name());
			element.appendChild(eEffectiveImplementedShapes);
	
			// The effective list is this template's cache only, so shapes of ancestors are not
			// listed.
			for(EntityReference implementedShape : this.getAllImplementedThingShapes()) {
				Element eImplementedShape = implementedShape.toXML(doc, BrilabexRelationshipTypes.ImplementedShape.name());
				eEffectiveImplementedShapes.appendChild(eImplementedShape);
			}
		}

		return element;
	}

	/**
	 * JSON counterpart of fromXML, with the same rules: package name only for root templates, null
	 * ID, empty defaults for missing sections and permissions read last. JSON has no legacy
	 * remote-binding section.
	 */
	public static ThingTemplate fromJSON(JSONObject jsonObject) throws Exception {

		ThingTemplate entity = new ThingTemplate();
		entity.readRootEntityFromJSON(jsonObject);

		// optString returns an empty string for a missing key, so an absent base name counts as a
		// root.
		String thingTemplateName = jsonObject.optString("baseThingTemplate");
		String thingPackageName = "";
		// A missing deployment space becomes an empty string, matching the setter's rule that the
		// value is never null.
		String deploymentSpace = jsonObject.optString("deploymentSpace", "");
    	if(StringUtilities.isNullOrEmpty(thingTemplateName)) {
    		thingTemplateName = "";
	    	thingPackageName = jsonObject.optString("thingPackage");
	    	if(StringUtilities.isNullOrEmpty(thingPackageName))
	    			thingPackageName = "";
    	}

		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
		if(jsonImplementedShapes != null) {
	        // Implemented shapes are keyed by shape name. getNames returns null for an empty
	        // object, which the next check covers.
	        String[] keyNames = JSONObject.getNames(jsonImplementedShapes);
	        // Each value must be a JSON object, because getJSONObject throws otherwise.
	        if(keyNames != null) {
	            for(String name : keyNames) {
	                JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
	                EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, BrilabexRelationshipTypes.ThingShape);
	                implementedShapes.addMember(implementedShape);
	            }
	        }
		}

		// The thingShape key is required: getJSONObject throws when it is absent or not an object.
		JSONObject jsonObjectInstanceShape = jsonObject.getJSONObject("thingShape");
        ThingShapeImplementation thingShape = new ThingShapeImplementation();

        if(jsonObjectInstanceShape != null)
        	thingShape = ThingShapeImplementation.fromJSON(jsonObjectInstanceShape);

        LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
        JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
        if(jsonLocalPropertyBindings != null)
        	localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings);
        
        RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
        JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
        if(jsonRemotePropertyBindings != null)
        	remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings);
        
        RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
        JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
        if(jsonRemoteServiceBindings != null)
        	remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);
        
        RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
        JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
        if(jsonRemoteEventBindings != null)
        	remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);
        
        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
        JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
        if(jsonAlertConfigurationSettings != null)
        	alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings);

		entity.setThingPackageName(thingPackageName);
		entity.setBaseThingTemplateName(thingTemplateName);
		entity.setInstanceShape(new ThingShapeInstance(thingShape));
		entity.setImplementedThingShapes(implementedShapes);
		// As in fromXML, a null ID marks the template as unsaved.
		entity.setID(null);
		entity.setDeploymentSpace(deploymentSpace);
		
		entity.setLocalPropertyBindings(localPropertyBindingCollection);
		entity.setRemotePropertyBindings(remotePropertyBindingCollection);
		entity.setRemoteServiceBindings(remoteServiceBindingCollection);
		entity.setRemoteEventBindings(remoteEventBindingCollection);
		entity.setAlertConfigurations(alertConfigurationSettings);

        // Shared tables default to a new, empty collection when the key is missing.
        JSONObject jsonSharedTables = jsonObject.optJSONObject("sharedConfigurationTables");
        if(jsonSharedTables != null){
            ConfigurationTableCollection tables = ConfigurationTableCollection.fromJSON(jsonSharedTables);
            entity.setSharedConfigurationData(tables);
        } else {
        	entity.setSharedConfigurationData(new ConfigurationTableCollection());
        }
        
        // Permission collections are replaced after all other fields are set.
        readInstancePermissionsFromJSON(jsonObject, entity);
		return entity;
	}

	/**
	 * The export form adds configuration changes and leaves out the computed effective sections.
	 */
	@Override
	public JSONObject toJSONExport() throws Exception {
		JSONObject jsonObject = toJSONGeneric(true);
		this.writeConfigurationChangesToJSON(jsonObject);
		return jsonObject;
	}
	
	@Override
	public JSONObject toJSON() throws Exception {
		return toJSONGeneric(false);
	}

	/**
	 * Writes the declared state under fixed keys, then the computed views unless exporting,
	 * mirroring toXMLGeneric.
	 */
	public JSONObject toJSONGeneric(boolean isExport) throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		this.writeRootEntityToJSON(jsonObject);

		jsonObject.put("thingPackage", this.getThingPackageName());
		jsonObject.put("baseThingTemplate",this.getBaseThingTemplateName());
		// The effective package name may be inherited, and it is null when no template in the
		// chain names one.
		jsonObject.put("effectiveThingPackage", this.getEffectiveThingPackageName());
		jsonObject.put("deploymentSpace",this.getDeploymentSpace());

		JSONObject jsonInstanceShape = this.getInstanceShape().toJSON();
		jsonObject.put("thingShape",jsonInstanceShape);

		JSONObject jsonLocalPropertyBindings = this.getLocalPropertyBindings().toJSON();
		jsonObject.put("propertyBindings",jsonLocalPropertyBindings);
		
		JSONObject jsonRemotePropertyBindings = this.getRemotePropertyBindings().toJSON();
		jsonObject.put("remotePropertyBindings",jsonRemotePropertyBindings);
		
		JSONObject jsonRemoteServiceBindings = this.getRemoteServiceBindings().toJSON();
		jsonObject.put("remoteServiceBindings",jsonRemoteServiceBindings);
		
		JSONObject jsonRemoteEventBindings = this.getRemoteEventBindings().toJSON();
		jsonObject.put("remoteEventBindings",jsonRemoteEventBindings);
		
		JSONObject jsonAlertConfigurationSettings = this.getAlertConfigurations().toJSON();
		jsonObject.put("alertConfigurations",jsonAlertConfigurationSettings);

		// Shapes are keyed by name, so two references with the same name collapse into one entry.
		JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
		for(EntityReference implementedShape : this.getImplementedThingShapes()) {
			JSONObject jsonImplementedShape = implementedShape.toJSON();
			// The reference name is used as the key, which is the form fromJSON reads back.
			jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
		}
		jsonObject.put("implementedShapes", jsonImplementedShapes);

		JSONObject jsonTables = this.getSharedConfigurationData().toJSON();
		jsonObject.put("sharedConfigurationTables",jsonTables);

		ThingTemplate.writeInstancePermissionsToJSON(jsonObject, this);

		// Computed sections are recalculated on every call and are not read back by fromJSON.
		if(!isExport) {
			JSONObject jsonEffectiveShape = this.getExtendedShape().toJSON();
			jsonObject.put("effectiveShape",jsonEffectiveShape);
	
			JSONObject jsonEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toJSON();
			jsonObject.put("effectiveAlertConfiguration",jsonEffectiveAlertConfigurations);
			
			JSONObject jsonEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toJSON();
			jsonObject.put("effectiveLocalPropertyBindings",jsonEffectiveLocalPropertyBindings);
			
			JSONObject jsonEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toJSON();
			jsonObject.put("effectiveRemotePropertyBindings",jsonEffectiveRemotePropertyBindings);
			
			JSONObject jsonEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toJSON();
			jsonObject.put("effectiveRemoteServiceBindings",jsonEffectiveRemoteServiceBindings);
			
			JSONObject jsonEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toJSON();
			jsonObject.put("effectiveRemoteEventBindings",jsonEffectiveRemoteEventBindings);
	
			JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
			for(EntityReference implementedShape : this.getAllImplementedThingShapes()) {
				JSONObject jsonImplementedShape = implementedShape.toJSON();
				jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
			}
			jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);
		}

		return jsonObject;
	}
	
	/**
	 * Exposes the helper that carries out every alert service below.
	 */
	public AlertHelper getAlertHelper() {
		return _alertHelper;
	}
	
	
	/**
	 * Guarded by hasID rather than nodeExists, unlike the permission persistence. It writes the
	 * template's own alert configurations as a JSON string property.
	 */
	public void persistAlertConfiguration() throws Exception {
		// Without an ID, the configuration is kept in memory only.
		if(this.hasID())
            NodeUtilities.setPropertyFromID(this.getID(), "alertConfigurations", JSONUtilities.writeJSON(this.getAlertConfigurations().toJSON()));
	}
	
	/**
	 * The alert services are local-only and pass their arguments, including the persistent flag,
	 * straight to AlertHelper, which performs the work.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="AddOrUpdateAlert",
			description="Add or update an alert for a property",
			category="Alerts")
	public void AddOrUpdateAlert(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertType", description = "Alert type", baseType = "STRING") String alertType,
			@BrilabexServiceParameter( name = "name", description = "Alert name", baseType = "STRING") String name,
			@BrilabexServiceParameter( name = "description", description = "Alert description", baseType = "STRING", aspects={"defaultValue:"}) String description,
			@BrilabexServiceParameter( name = "enabled", description = "Alert enabled", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean enabled,
			@BrilabexServiceParameter( name = "priority", description = "Alert priority", baseType = "INTEGER", aspects={"defaultValue:1"}) Integer priority,
			@BrilabexServiceParameter( name = "attributes", description = "Alert attributes", baseType = "INFOTABLE") InfoTable attributes,
            @BrilabexServiceParameter( name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects={"defaultValue:false"} ) Boolean persistent
			) throws Exception {
		
		// Whether the change is stored depends on persistent and on AlertHelper's handling of it.
		this.getAlertHelper().AddOrUpdateAlert(property, alertType, name, description, enabled, priority, attributes, persistent);
	}
	
	/**
	 * Removal is keyed by property name and alert name, and is also handled by AlertHelper.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="RemoveAlert",
			description="Remove an alert for a property",
			category="Alerts")
	public void RemoveAlert(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "name", description = "Alert name", baseType = "STRING") String name,
            @BrilabexServiceParameter( name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects={"defaultValue:false"} ) Boolean persistent
			) throws Exception {
		
		this.getAlertHelper().RemoveAlert(property, name, persistent);
	}
	
	/**
	 * The lookup covers whatever AlertHelper reads for the given property.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetAlertDefinitions",
			description="Get alert definitions for a property",
			category="Alerts")
    @BrilabexServiceResult( name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects={"dataShape:AlertDefinition"} )
	public InfoTable GetAlertDefinitions(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property
			) throws Exception {
		
		return this.getAlertHelper().GetAlertDefinitions(property);
	}
	
	/**
	 * Reports through AlertHelper whether the named alert exists on the property.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="HasAlertDefinition",
			description="Get alert definition for a property",
			category="Alerts")
    @BrilabexServiceResult( name="result", description="Has alert definition", baseType="BOOLEAN"  )
	public Boolean HasAlertDefinition(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "name", description = "Alert name", baseType = "STRING") String name
			) throws Exception {
		
		return this.getAlertHelper().HasAlertDefinition(property, name);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetAlertDefinition",
			description="Get alert definition for a property",
			category="Alerts")
    @BrilabexServiceResult( name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects={"dataShape:AlertDefinition"} )
	public InfoTable GetAlertDefinition(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "name", description = "Alert name", baseType = "STRING") String name
			) throws Exception {
		
		return this.getAlertHelper().GetAlertDefinition(property, name);
	}
	
	/**
	 * Typed parameter setters and getters come in pairs per value type: number, integer, boolean,
	 * date-time, location and string. Each pair addresses a parameter by property, alert name and
	 * parameter name.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetNumberAlertParameter",
			description="Set a numeric alert parameter",
			category="Alerts")
	public void SetNumberAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter( name = "value", description = "Parameter value", baseType = "NUMBER") Double value,
            @BrilabexServiceParameter( name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean persistent
			) throws Exception {
	
		// The value is passed through unchanged together with the persistent flag.
		this.getAlertHelper().SetNumberAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	/**
	 * The getter for number parameters returns what AlertHelper reads for the given property,
	 * alert and parameter.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetNumberAlertParameter",
			description="Get a numeric alert parameter",
			category="Alerts")
    @BrilabexServiceResult( name="value", description="Alert parameter value", baseType="NUMBER"  )
	public Double GetNumberAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
			) throws Exception {
	
		return this.getAlertHelper().GetNumberAlertParameter(property, alertName, parameterName);
	}
	
	/**
	 * The integer pair mirrors the number pair, using the INTEGER base type.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetIntegerAlertParameter",
			description="Set a numeric alert parameter",
			category="Alerts")
	public void SetIntegerAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter( name = "value", description = "Parameter value", baseType = "INTEGER") Integer value,
            @BrilabexServiceParameter( name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean persistent
			) throws Exception {
	
		this.getAlertHelper().SetIntegerAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetIntegerAlertParameter",
			description="Get a numeric alert parameter",
			category="Alerts")
    @BrilabexServiceResult( name="value", description="Alert parameter value", baseType="INTEGER"  )
	public Integer GetIntegerAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
			) throws Exception {
	
		return this.getAlertHelper().GetIntegerAlertParameter(property, alertName, parameterName);
	}
	
	/**
	 * The boolean pair addresses parameters the same way as the other typed pairs.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetBooleanAlertParameter",
			description="Set a boolean alert parameter",
			category="Alerts")
	public void SetBooleanAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter( name = "value", description = "Parameter value", baseType = "BOOLEAN") Boolean value,
            @BrilabexServiceParameter( name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean persistent
			) throws Exception {
	
		this.getAlertHelper().SetBooleanAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetBooleanAlertParameter",
			description="Get a boolean alert parameter",
			category="Alerts")
    @BrilabexServiceResult( name="value", description="Alert parameter value", baseType="BOOLEAN"  )
	public Boolean GetBooleanAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
			) throws Exception {
	
		return this.getAlertHelper().GetBooleanAlertParameter(property, alertName, parameterName);
	}
	
	/**
	 * The date-time pair uses the Joda DateTime type for its values.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetDateTimeAlertParameter",
			description="Set a date alert parameter",
			category="Alerts")
	public void SetDateTimeAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter( name = "value", description = "Parameter value", baseType = "DATETIME") DateTime value,
            @BrilabexServiceParameter( name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean persistent
			) throws Exception {
	
		this.getAlertHelper().SetDateTimeAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetDateTimeAlertParameter",
			description="Get a date alert parameter",
			category="Alerts")
    @BrilabexServiceResult( name="value", description="Alert parameter value", baseType="DATETIME"  )
	public DateTime GetDateTimeAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
			) throws Exception {
	
		return this.getAlertHelper().GetDateTimeAlertParameter(property, alertName, parameterName);
	}
	
	/**
	 * Location values use the platform's Location struct.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetLocationAlertParameter",
			description="Set a location alert parameter",
			category="Alerts")
	public void SetLocationAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter( name = "value", description = "Parameter value", baseType = "LOCATION") Location value,
            @BrilabexServiceParameter( name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean persistent
			) throws Exception {
	
		this.getAlertHelper().SetLocationAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetLocationAlertParameter",
			description="Get a location alert parameter",
			category="Alerts")
    @BrilabexServiceResult( name="value", description="Alert parameter value", baseType="LOCATION"  )
	public Location GetLocationAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
			) throws Exception {
	
		return this.getAlertHelper().GetLocationAlertParameter(property, alertName, parameterName);
	}
	
	/**
	 * The string pair completes the set of typed alert parameters.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetStringAlertParameter",
			description="Set a string alert parameter",
			category="Alerts")
	public void SetStringAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter( name = "value", description = "Parameter value", baseType = "STRING") String value,
            @BrilabexServiceParameter( name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean persistent
			) throws Exception {
	
		this.getAlertHelper().SetStringAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetStringAlertParameter",
			description="Get a string alert parameter",
			category="Alerts")
    @BrilabexServiceResult( name="value", description="Alert parameter value", baseType="STRING"  )
	public String GetStringAlertParameter(
			@BrilabexServiceParameter( name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter( name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter( name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
			) throws Exception {
	
		return this.getAlertHelper().GetStringAlertParameter(property, alertName, parameterName);
	}
	
	/**
	 * Exposes the helper that carries out every binding service below.
	 */
	public BindingHelper getBindingHelper() {
		return _bindingHelper;
	}
	
	/**
	 * The binding services are local-only and delegate to BindingHelper, which reads and edits the
	 * binding collections built for this template.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetLocalPropertyBinding",
			description="Get the property binding for a property",
			category="Bindings")
	@BrilabexServiceResult( name="result", description="Property binding", baseType="INFOTABLE", aspects={"dataShape:LocalPropertyBinding"} )
	public InfoTable GetLocalPropertyBinding(
			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
			) throws Exception {
	
		return this.getBindingHelper().GetLocalPropertyBinding(propertyName);
	}
	
	/**
	 * Removal of a local binding is addressed by the bound property's name.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="RemoveLocalPropertyBinding",
			description="Remove the local property binding for a property",
			category="Bindings")
	public void RemoveLocalPropertyBinding(
			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
			) throws Exception {

		this.getBindingHelper().RemoveLocalPropertyBinding(propertyName);
	}
	
	/**
	 * A local binding ties a property to a property on a named source thing, which
	 * validateConfiguration later checks exists.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetLocalPropertyBinding",
			description="Set the property binding for a property",
			category="Bindings")
	public void SetLocalPropertyBinding(
			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter( name = "sourceThingName", description = "Thing name to bind to", baseType = "STRING") String sourceThingName,
			@BrilabexServiceParameter( name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName
			) throws Exception {
	
		this.getBindingHelper().SetLocalPropertyBinding(propertyName,sourceThingName,sourcePropertyName);
	}
	
	/**
	 * A remote property binding is looked up by property name.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetRemotePropertyBinding",
			description="Get the remote property binding for a property",
			category="Bindings")
	@BrilabexServiceResult( name="result", description="Property binding", baseType="INFOTABLE", aspects={"dataShape:RemotePropertyBinding"} )
	public InfoTable GetRemotePropertyBinding(
			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
			) throws Exception {

		return this.getBindingHelper().GetRemotePropertyBinding(propertyName);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="RemoveRemotePropertyBinding",
			description="Remove the remote property binding for a property",
			category="Bindings")
	public void RemoveRemotePropertyBinding(
			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName
			) throws Exception {

		this.getBindingHelper().RemoveRemotePropertyBinding(propertyName);
	}
	
	/**
	 * This service declares no category, unlike the other binding services. Timeout, push type and
	 * push threshold are passed through to BindingHelper.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetRemotePropertyBinding",
			description="Set the remote property binding for a property"
			)
	public void SetRemotePropertyBinding(
			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter( name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter( name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter( name = "pushType", description = "Push type", baseType = "STRING") String pushType,
			@BrilabexServiceParameter( name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold
			) throws Exception {
	
		this.getBindingHelper().SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold);
	}
	
	/**
	 * A remote service binding is looked up and removed by service name.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetRemoteServiceBinding",
			description="Get the remote service binding for a service",
			category="Bindings")
	@BrilabexServiceResult( name="result", description="Service binding", baseType="INFOTABLE", aspects={"dataShape:RemoteServiceBinding"} )
	public InfoTable GetRemoteServiceBinding(
			@BrilabexServiceParameter( name = "serviceName", description = "Service name", baseType = "STRING") String serviceName
			) throws Exception {
		return this.getBindingHelper().GetRemoteServiceBinding(serviceName);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="RemoveRemoteServiceBinding",
			description="Remove the remote service binding for a service",
			category="Bindings")
	public void RemoveRemoteServiceBinding(
			@BrilabexServiceParameter( name = "serviceName", description = "Service name", baseType = "STRING") String serviceName
			) throws Exception {

		this.getBindingHelper().RemoveRemoteServiceBinding(serviceName);
		
	}
	
	/**
	 * Sets the source service and a timeout, defaulting to 0 when omitted.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetRemoteServiceBinding",
			description="Set the remote service binding for a service",
			category="Bindings")
	public void SetRemoteServiceBinding(
			@BrilabexServiceParameter( name = "serviceName", description = "Service name", baseType = "STRING") String serviceName,
			@BrilabexServiceParameter( name = "sourceServiceName", description = "Source service name", baseType = "STRING") String sourceServiceName,
			@BrilabexServiceParameter( name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout
			) throws Exception {
	
		this.getBindingHelper().SetRemoteServiceBinding(serviceName,sourceServiceName,timeout);
	}
	
	/**
	 * A remote event binding is looked up by event name.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="GetRemoteEventBinding",
			description="Get the remote event binding for a event",
			category="Bindings")
	@BrilabexServiceResult( name="result", description="Event binding", baseType="INFOTABLE", aspects={"dataShape:RemoteEventBinding"} )
	public InfoTable GetRemoteEventBinding(
			@BrilabexServiceParameter( name = "eventName", description = "Event name", baseType = "STRING") String eventName
			) throws Exception {
	
		return this.getBindingHelper().GetRemoteEventBinding(eventName);
	}
	
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="RemoveRemoteEventBinding",
			description="Remove the remote event binding for a event",
			category="Bindings")
	public void RemoveRemoteEventBinding(
			@BrilabexServiceParameter( name = "eventName", description = "Event name", baseType = "STRING") String eventName
			) throws Exception {
		
		this.getBindingHelper().RemoveRemoteEventBinding(eventName);
	}
	
	/**
	 * Maps this template's event to a source event name through BindingHelper.
	 */
	@BrilabexServiceDefinition( 
			isLocalOnly=true,
			name="SetRemoteEventBinding",
			description="Set the remote event binding for a event",
			category="Bindings")
	public void SetRemoteEventBinding(
			@BrilabexServiceParameter( name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter( name = "sourceEventName", description = "Source event name", baseType = "STRING") String sourceEventName
			) throws Exception {
	
		this.getBindingHelper().SetRemoteEventBinding(eventName,sourceEventName);
	}
}

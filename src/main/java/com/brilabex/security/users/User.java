/*
 * Represents a platform user and serves it as an entity with callable services, a property
 * provider and XML/JSON content. initializeEntity first moves a legacy clear-text password from
 * the Settings configuration table into the encrypted password field. It then builds this user's
 * configuration tables and property definitions. Property reads and writes look up a definition,
 * check runtime authorization, and then read or write either the Settings table (language), entity
 * fields (name, description, last connection) or the UserExtensions table (everything else). Group
 * and organization memberships are recomputed on each call rather than cached. Per-user JSON
 * values are kept in a map, mirrored to node properties and written out by toXML and toJSON.
 */
package com.brilabex.security.users;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.encryption.SecureData;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class User extends ServiceProviderEntity implements IAvatar, IPropertyProvider {
	/**
	 * Shared by all users; used here only to log a failure while scanning organizations.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(User.class);
	
	/**
	 * A user built with the constructor starts disabled; fromXML and fromJSON both fall back to
	 * enabled when the stored flag is missing or unreadable.
	 */
	protected boolean _isEnabled = false;
	protected boolean _isTechnicalUser = false;
	/**
	 * Built lazily by getSecurityContext and dropped by invalidateSecurityContext, so a null value
	 * just means the next read rebuilds it.
	 */
	protected SecurityContext _securityContext = null;
	/**
	 * Starts at the epoch (zero milliseconds) until setLastConnectionTime is called;
	 * internalGetPropertyValue reports it as the read-only lastConnection property.
	 */
	private DateTime _lastConnectionTime = new DateTime(0);
	protected Location _currentLocation = new Location();
	/**
	 * Kept non-null because setMobileMashup turns null into an empty string.
	 */
	protected String _mobileMashup = "";
	protected String _defaultOrganization = "";
	/**
	 * Keyed by the bare name passed to SetPersistentValue, while the node property uses the
	 * prefixed form built from PERSISTENT_PROPERTY_PREFIX.
	 */
	protected HashMap<String, JSONObject> _persistentProperties = new HashMap<String, JSONObject>();

	/**
	 * Empty until initializePropertyDefinitions replaces it, so every definition lookup returns
	 * null before initializeEntity has run.
	 */
	protected PropertyDefinitionCollection _propertyDefinitions = new PropertyDefinitionCollection();
	/**
	 * The encryption paths in this class set it to the output of SecureData.encryptBase64Internal;
	 * getRawPassword decrypts it whenever a comparison needs the clear value.
	 */
	protected String _password = "";

	/**
	 * Applied to both the new password and its confirmation: a four-character value such as "abcd"
	 * is rejected, while "abcde" passes.
	 */
	public static final int MINIMUM_PASSWORD_LENGTH = 5;
	/**
	 * Serves as the node property prefix in SetPersistentValue and as the element name for each
	 * value in toXML and fromXML.
	 */
	public static final String PERSISTENT_PROPERTY_PREFIX = "PersistentValue";
	public static final String PERSISTENT_PROPERTY_COLLECTION = "PersistentValues";

	/**
	 * Holds the language setting and, for older users, a clear-text password that initializeEntity
	 * migrates.
	 */
	public static final String CONFIGURATION_TABLE_NAME = "Settings";
	public static final String USER_EXTENSIONS_TABLE_NAME = "UserExtensions";

	public static final String USER_CONFIGURATION_CATEGORY = "UserConfiguration";
	public static final String USER_CONFIGURATION_DATASHAPE = "UserConfiguration";
	public static final String USER_EXTENSIONS_THINGSHAPE = "UserExtensions";
	
	public User() { 
		super(); 
	}
		
	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();
		
		// The migration runs only when no password has been set yet, so a user that already has an
		// encrypted password never reads the legacy field.
		if(StringUtilities.isNullOrEmpty(getPassword())) {
			// Get the old password field
			String oldPassword = (String)getConfigurationData().getValue(CONFIGURATION_TABLE_NAME, "password");
			if(StringUtilities.isNonEmpty(oldPassword)) {
				// Encrypt and update it
				String newPassword = SecureData.encryptBase64Internal(oldPassword);
				// The legacy value is encrypted before it is stored, keeping the field in the same
				// form that getRawPassword expects to decrypt.
				setPassword(newPassword);
				
				// With no ID there is no node to write to, so here the migrated value is kept only
				// in memory.
				if(StringUtilities.isNonEmpty(this.getID()))
					persistPassword();
			}
		}
		
		// Initialize configuration data
		initializeUserConfigurationTables();
	
		initializePropertyDefinitions();
	}

	/**
	 * Starts from the configuration tables declared on the runtime class and adds two more:
	 * UserExtensions, whose shape comes from the UserExtensions thing shape's properties, and
	 * Settings, whose shape comes from the UserConfiguration data shape.
	 */
	public void initializeUserConfigurationTables() throws Exception {
				
		// Load the configuration table definitions declared on the class
		ConfigurationTableDefinitionCollection configurationDataDefinitions = ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass());
		
		ThingShape userExtensions = ThingShapeManager.getInstance().getEntityDirect("UserExtensions");
		DataShapeDefinition userExtensionsDataShape = userExtensions.propertiesToDataShape();
		
		// Get the UserConfiguration data shape
		DataShape userConfigurationDataShape = DataShapeManager.getInstance().getEntityDirect("UserConfiguration");
					
		// Using put means these two entries replace any class-declared tables with the same names.
		configurationDataDefinitions.put(USER_EXTENSIONS_TABLE_NAME, new ConfigurationTableDefinition(USER_EXTENSIONS_TABLE_NAME, USER_EXTENSIONS_TABLE_NAME, USER_CONFIGURATION_CATEGORY, userExtensionsDataShape, false, 0));
		configurationDataDefinitions.put(CONFIGURATION_TABLE_NAME, new ConfigurationTableDefinition(CONFIGURATION_TABLE_NAME, CONFIGURATION_TABLE_NAME, USER_CONFIGURATION_CATEGORY, userConfigurationDataShape.getDataShape(), false, 2));

		// The populate call reports whether the table structure had to change, and the tables are
		// persisted only in that case, so an unchanged user causes no write.
		boolean needPersistence = ConfigurationTableUtilities.populateConfigurationTableStructure(this.getConfigurationData(), configurationDataDefinitions);
		if(needPersistence)
			persistConfigurationTables();
		
	}
	
	/**
	 * Rebuilds this user's definitions from scratch: a clone of each property of the
	 * UserExtensions thing shape, followed by four built-in properties (name, description,
	 * language and lastConnection) that are added after the extensions, so a built-in replaces any
	 * extension property with the same name.
	 */
	public void initializePropertyDefinitions() throws Exception {
		ThingShape userExtensions = ThingShapeManager.getInstance().getEntityDirect("UserExtensions");
		_propertyDefinitions = new PropertyDefinitionCollection();
		for(PropertyDefinition propertyDefinition : userExtensions.getInstanceShape().getPropertyDefinitions().values()) {
			// The definition is cloned rather than shared with the thing shape's instance shape.
			_propertyDefinitions.put(propertyDefinition.getName(), propertyDefinition.clone());
		}
		
		PropertyDefinition nameProperty = new PropertyDefinition("name", "Name", BaseTypes.STRING);
		_propertyDefinitions.put(nameProperty.getName(), nameProperty);
		
		PropertyDefinition descriptionProperty = new PropertyDefinition("description", "Description", BaseTypes.STRING);
		_propertyDefinitions.put(descriptionProperty.getName(), descriptionProperty);
		
		PropertyDefinition languageProperty = new PropertyDefinition("language", "Primary language", BaseTypes.STRING);
		// Of the four built-ins, only language is marked persistent, and internalSetPropertyVTQ
		// stores a value only for persistent definitions.
		languageProperty.getAspects().setBooleanAspect("isPersistent", true);
		_propertyDefinitions.put(languageProperty.getName(), languageProperty);
		
		PropertyDefinition lastConnectionProperty = new PropertyDefinition("lastConnection", "Last connection time", BaseTypes.DATETIME);
		// Because it is read-only, both setPropertyVTQ and internalSetPropertyVTQ reject writes to
		// it before reaching any storage.
		lastConnectionProperty.getAspects().setBooleanAspect("isReadOnly", true);
		_propertyDefinitions.put(lastConnectionProperty.getName(), lastConnectionProperty);
		
	}
	
	/**
	 * Makes the next getSecurityContext call build a new context from this user.
	 */
	public void invalidateSecurityContext() {
		_securityContext = null;
	}
	
	/**
	 * Creates the context on first use and reuses it until it is invalidated.
	 */
	public SecurityContext getSecurityContext() {
		if(_securityContext == null)
			_securityContext = SecurityContext.createUserContext(this);
		
		return _securityContext;
	}
	
	public PropertyDefinitionCollection getPropertyDefinitions() {
		return _propertyDefinitions;
	}
	
	/**
	 * Each value is read through getPropertyValue, so every property gets its own
	 * read-authorization check; a denial throws out of the whole method rather than skipping that
	 * property. Null values are left out of the result.
	 */
	public ValueCollection getPropertyValues() throws Exception {
		ValueCollection values = new ValueCollection();
		for(PropertyDefinition propertyDefinition : this.getPropertyDefinitions().values()) {
			IPrimitiveType value = this.getPropertyValue(propertyDefinition.getName());
			if(value != null)
				values.put(propertyDefinition.getName(), value);
		}
		return values;
	}
	
	/**
	 * Returns the live map, so any change a caller makes shows up in what toXML and toJSON write.
	 */
	public HashMap<String, JSONObject> getPersistentProperties() {
		return _persistentProperties;
	}
	
	@BrilabexServiceDefinition(name="ResetSecurityContext", description="Reset cached security context", category="Security")
	public void ResetSecurityContext() {
		invalidateSecurityContext();
	}

	@BrilabexServiceDefinition(name="GetMobileMashup", description="Get mobile mashup", category="Mashups")
	@BrilabexServiceResult(name="MobileMashup", description="Mobile mashup", baseType="MASHUPNAME")
	public String GetMobileMashup() {
		// The stored value is already non-empty or "", so both branches return it unchanged apart
		// from the null case.
		String mobileMashup = this.getMobileMashup();
		if(StringUtilities.isNullOrEmpty(mobileMashup))
			return "";
		else
			return mobileMashup;
	}
	
	@BrilabexServiceDefinition(name="SetMobileMashup", description="Set mobile mashup", category="Mashups")
	public void SetMobileMashup(@BrilabexServiceParameter(name="name", description="Mobile mashup name", baseType="MASHUPNAME") 
		String name) throws Exception {
		// Memory is updated first. An empty or null name then deletes the node property and
		// ignores any failure from that delete; any other name is written using the value that
		// setMobileMashup just stored.
		setMobileMashup(name);
		if(StringUtilities.isNullOrEmpty(name)) {
			try {
			NodeUtilities.removePropertyFromID(getID(), "mobileMashup");
			} catch(Exception eRemove) {}
		} else {
			NodeUtilities.setPropertyFromID(getID(), "mobileMashup", getMobileMashup());
		}
	}
	
	public String getMobileMashup() {
		return _mobileMashup;
	}
	
	public void setMobileMashup(String name) throws Exception {
		if(name == null)
			name = "";
		_mobileMashup = name;
	}

	@BrilabexServiceDefinition(name="GetPersistentValue", description="Get persistent value", category="SessionInfo")
	@BrilabexServiceResult(name="result", description="Parameter value", baseType="JSON")
	public JSONObject GetPersistentValue(@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") 
		String name) throws Exception {
		return getPersistentProperties().get(name);
	}
		
	@BrilabexServiceDefinition(name="SetPersistentValue", description="Set persistent value", category="SessionInfo")
	public void SetPersistentValue(@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") 
		String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="JSON") 
		JSONObject value) throws Exception {
		
		// For example, the name "theme" is stored on the node as "PersistentValue.theme".
		String propName = PERSISTENT_PROPERTY_PREFIX + "." + name;
			
		if(value != null) {
			// The node is written before the map, so if that write throws, the in-memory map keeps
			// its previous value.
			NodeUtilities.setPropertyFromID(getID(), propName, JSONUtilities.writeJSON(value));
			getPersistentProperties().put(name, value);
		} else {
			// A null value deletes the entry; unlike SetMobileMashup, a failure in the node
			// removal is passed on to the caller here.
			NodeUtilities.removePropertyFromID(getID(), propName);
			
			if(getPersistentProperties().containsKey(name)) {
				getPersistentProperties().remove(name);
			}
		}
	}
	
	/**
	 * Collects user members of a group into the given map, skipping users whose names are already
	 * present, and descends depth first into member groups whose references resolve to a Group.
	 */
	public void loadGroupMembers(Group group, EntityReferenceTypeMap users) {
		if(group != null) {
			EntityReferenceCollection members = group.getMembers().getEntityCollection();

			for(EntityReference member : members) {
				// Any other member type is ignored.
				if(member.getType() == BrilabexRelationshipTypes.User) {
					if(users.contains(member.getName()) == false)
						users.addMember(member);
				} else if(member.getType() == BrilabexRelationshipTypes.Group) {
					Group memberGroup = (Group)member.getReference();
					if(memberGroup != null)
						loadGroupMembers(memberGroup, users);
				}
			}
		}
	}
	
	public boolean isEnabled() {
		return _isEnabled;
	}
	
	public void setEnabled(boolean value) {
		_isEnabled = value;
	}
	
	public boolean isTechnicalUser() {
		return _isTechnicalUser;
	}
	
	public void setTechnicalUser(boolean value) {
		_isTechnicalUser = value;
	}

	/**
	 * Both the supplied and the stored password must be non-empty; the supplied text is then
	 * compared, case-sensitively, with the decrypted stored password.
	 */
	public boolean comparePassword(String providedPassword) throws Exception {
		if(StringUtilities.isNullOrEmpty(providedPassword))
			throw new Exception("Cannot Login Using BrilaBex Authentication With an Empty Password");
		
		if(StringUtilities.isNullOrEmpty(getPassword()))
			throw new Exception("Cannot Login Using BrilaBex Authentication With an Empty Password");
		
		return providedPassword.equals(getRawPassword());
	}
	
	/**
	 * Decrypts the stored Base64 form back to the clear value.
	 */
	protected String getRawPassword() throws Exception {
		return SecureData.decryptBase64Internal(getPassword());
	}
	
	/**
	 * Writes the stored (encrypted) form to the node property "password".
	 */
	public void persistPassword() throws Exception {
		NodeUtilities.setPropertyFromID(getID(), "password", getPassword());
	}
	
	public String getPassword() throws Exception {
		return _password;
	}

	public void setPassword(String password) throws Exception {
		_password = password;
	}
	
	@BrilabexServiceDefinition(name="GetGroups", description="Get list of groups that this user is a member of", category="Groups")
	@BrilabexServiceResult(name="result", description="Result", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
	public InfoTable GetGroups() throws Exception {
		// Builds one EntityList row per group the user belongs to, holding only its name and
		// description.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		EntityReferenceCollection groups = getGroups();
		for(EntityReference principal : groups) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(principal.getName()));
			values.put("description", new StringPrimitive(principal.getDescription()));
			it.addRow(values);
		}
		
		return it;
	}
	
	@BrilabexServiceDefinition(name="GetOrganizationalUnits", description="Get list of organizational units that this user is a member of", category="OrgUnits")
	@BrilabexServiceResult(name="result", description="Result", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
	public InfoTable GetOrganizationalUnits() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		// Same row layout as GetGroups, filled from the organizational units found through the
		// organization scan.
		EntityReferenceCollection organizations = this.getOrganizationalUnits();
		for(EntityReference principal : organizations) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(principal.getName()));
			values.put("description", new StringPrimitive(principal.getDescription()));
			it.addRow(values);
		}
		
		return it;
	}
	
	@BrilabexServiceDefinition(name="GetOrganizations", description="Get list of organizations that this user is a member of", category="Organizations")
	@BrilabexServiceResult(name="result", description="Result", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
	public InfoTable GetOrganizations() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		// Same row layout, filled from organizations found through the same scan.
		EntityReferenceCollection organizations = this.getOrganizations();
		for(EntityReference principal : organizations) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(principal.getName()));
			values.put("description", new StringPrimitive(principal.getDescription()));
			it.addRow(values);
		}
		
		return it;
	}
	
	/**
	 * A context whose name equals this user's name passes without the inherited check, so a user
	 * can always act on its own entity; every other context goes to the superclass check.
	 */
	@Override
	public void checkRunTimeAuthorization(PermissionTypes permission, String name, SecurityContext context, boolean allowSystemUser) throws Exception {
		// A user is always authorized on itself
		if(context.getName().equals(getName()))
			return;
		
		super.checkRunTimeAuthorization(permission, name, context, allowSystemUser);
	}
	
	@BrilabexServiceDefinition(name="ChangePassword", description="Change password", category="Security")		
	public void ChangePassword(
		@BrilabexServiceParameter(name="oldPassword", description="Previous Password", baseType="STRING") String oldPassword,
		@BrilabexServiceParameter(name="newPassword", description="New Password", baseType="STRING") String newPassword,
		@BrilabexServiceParameter(name="newPasswordConfirm", description="New Password Confirmation", baseType="STRING") String newPasswordConfirm) throws Exception {
	
		// Requires the current password to change the password...
		String password = getRawPassword();
		// The current password is decrypted and must exactly equal the supplied old password
		// before any new-password rule is checked.
		if(oldPassword.equals(password) == false) {
			throw new Exception("Invalid Password");
		}
		
		// A null value or one shorter than MINIMUM_PASSWORD_LENGTH fails here, before the two new
		// values are compared with each other.
		if(newPassword == null || newPassword.length() < MINIMUM_PASSWORD_LENGTH) {
			throw new Exception("Invalid New Password Specified");
		}
		
		if(newPasswordConfirm == null || newPasswordConfirm.length() < MINIMUM_PASSWORD_LENGTH) {
			throw new Exception("Invalid New Password Specified");
		}
		
		if(newPassword.equals(newPasswordConfirm) == false)
			throw new Exception("Passwords Did Not Match");

		// The in-memory password is replaced before it is written to the node, and persistPassword
		// writes whatever getPassword then returns.
		setPassword(SecureData.encryptBase64Internal(newPassword));
		
		persistPassword();
	}
	
	@BrilabexServiceDefinition(name="AssignNewPassword", description="Assign new password", category="Security")
	public void AssignNewPassword(
		@BrilabexServiceParameter(name="newPassword", description="New Password", baseType="STRING") String newPassword,
		@BrilabexServiceParameter(name="newPasswordConfirm", description="New Password Confirmation", baseType="STRING") String newPasswordConfirm) throws Exception {
		
		// Only security administrators may assign a new password
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// Authority comes from the calling thread's security context rather than from knowing the
		// old password; callers that are not security administrators get a FORBIDDEN request
		// error.
		if(securityContext.isSecurityAdministratorAccount() == false) 
			throw new InvalidRequestException("Only Administrators and Security Administrators Can Perform This Function", StatusCode.STATUS_FORBIDDEN);
		
		if(newPassword == null || newPassword.length() < MINIMUM_PASSWORD_LENGTH) {
			throw new Exception("Invalid New Password Specified");
		}
		
		if(newPasswordConfirm == null || newPasswordConfirm.length() < MINIMUM_PASSWORD_LENGTH) {
			throw new Exception("Invalid New Password Specified");
		}
		if(newPassword.equals(newPasswordConfirm) == false)
			throw new Exception("Passwords Did Not Match");
	
		// Same encrypt-then-persist order as ChangePassword.
		setPassword(SecureData.encryptBase64Internal(newPassword));
		
		persistPassword();
	}
	
	public EntityReferenceCollection getGroups() {
		// Computed from a fresh reference to this user on each call; nothing is cached on the
		// user.
		return UserUtilities.getGroups(new EntityReference(this));
	}
	
	public void addGroup(Group group) throws Exception {
		group.addMember(new EntityReference(this));
	}
	
	public void deleteGroup(Group group) throws Exception {
		group.deleteMember(new EntityReference(this));
	}
	
	/**
	 * Each call reruns the full organization scan and keeps only the names.
	 */
	public ScriptFriendlyArrayList<String> getOrganizationalUnitNames() {
		EntityReferenceCollection organizationalUnits = getOrganizationalUnits();
		ScriptFriendlyArrayList<String> organizationNames = new ScriptFriendlyArrayList<String>();
		for(EntityReference reference : organizationalUnits) {
			organizationNames.add(reference.getName());
		}
		return organizationNames;
	}
	
	public ScriptFriendlyArrayList<String> getOrganizationNames() {
		EntityReferenceCollection organizationalUnits = getOrganizations();
		ScriptFriendlyArrayList<String> organizationNames = new ScriptFriendlyArrayList<String>();
		for(EntityReference reference : organizationalUnits) {
			organizationNames.add(reference.getName());
		}
		return organizationNames;
	}
	
	public EntityReferenceCollection getOrganizationalUnits() {
		return getOrganizationalEntities().getEntityCollection(BrilabexRelationshipTypes.OrganizationalUnit);
	}
	
	public EntityReferenceCollection getOrganizations() {
		return getOrganizationalEntities().getEntityCollection(BrilabexRelationshipTypes.Organization);
	}
	
	/**
	 * Fetches the user's groups and then scans every organization for units that contain either
	 * the user or one of those groups.
	 */
	public EntityReferenceTypeMap getOrganizationalEntities() {
		EntityReferenceCollection groups = getGroups();
		return this.getOrganizationalEntities(groups);
	}
	
	public EntityReferenceTypeMap getOrganizationalEntities(EntityReferenceCollection groups) {
		EntityReferenceTypeMap organizations = new EntityReferenceTypeMap();
		EntityReference me = new EntityReference(this);
		// Any exception is logged and whatever was gathered before it is returned, so a failure
		// yields a partial or empty map instead of an error.
		try {
			for(RootEntity entity : OrganizationManager.getInstance().getEntityCollection().values()) {
				// The cast assumes every entity from OrganizationManager is an Organization; a
				// failed cast is caught and logged by the handler below.
				Organization organization = (Organization)entity;
				// Units that list the user directly are added first, then units reached through
				// each group, so one unit may be reached by more than one path.
				organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(me));
				for(EntityReference group : groups) {
					organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(group));
				}
			}		
		} catch(Exception e) {
			LogUtilities.logInstanceError(this.getName(), _logger, "Unable to load organizations : " + e.getMessage());
		}
		
		return organizations;
	}
	
	public void addOrganizationalUnit(OrganizationalUnit organization) throws Exception {
		organization.addMember(new EntityReference(this));
	}
	
	public void deleteOrganizationalUnit(OrganizationalUnit organization) throws Exception {
		organization.deleteMember(new EntityReference(this));
	}
	
	@Override
	public void dispose() throws Exception {
		super.dispose();
	}
	
	/**
	 * Walks member groups depth first, recursing into each one whose reference resolves to a
	 * Group.
	 */
	public void loadSubgroups(Group group, EntityReferenceCollection groups) {
		EntityReferenceCollection members = group.getMembers().getEntityCollection(BrilabexRelationshipTypes.Group);
		
		for(EntityReference member : members) {
			Group memberGroup = (Group)member.getReference();
			if(memberGroup != null) 
				loadSubgroups(memberGroup, groups);
		}
	}
	
	@Override
	public PropertyDefinition getInstancePropertyDefinition(String name) {
		// Before initializePropertyDefinitions has run this returns null for every name.
		return _propertyDefinitions.get(name);	
	}
	
	@Override
	public PropertyDefinitionCollection getInstancePropertyDefinitions() {
		return _propertyDefinitions;
	}
	
	public String getLanguage() {
		return getConfigurationData().getPrimitive(CONFIGURATION_TABLE_NAME, "language").getStringValue();
	}
	
	@Override
	public IPrimitiveType getPropertyValue(String propertyName) throws Exception {
		// An unknown name returns null without an authorization check; a known name is checked for
		// PropertyRead with allowSystemUser set to true before its value is read.
		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(propertyName);
		if(propertyDefinition != null) {
			checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
			
			return internalGetPropertyValue(propertyDefinition.getName());
		}
		return null;
	}
	
	public IPrimitiveType internalGetPropertyValue(String propName) throws Exception {
		// Dispatches by name: language comes from Settings, name and description from the entity
		// itself, lastConnection from the stored time, and any other name from the UserExtensions
		// table column of the same name (for example, an extension property "phone" reads
		// UserExtensions.phone).
		if(propName.equals("language"))
			return this.getConfigurationData().getPrimitive(CONFIGURATION_TABLE_NAME, "language");
		else if(propName.equals("name"))
			return new StringPrimitive(this.getName());
		else if(propName.equals("description"))
			return new StringPrimitive(this.getDescription());
		else if(propName.equals("lastConnection")) {
			return new DatetimePrimitive(getLastConnectionTime());
		}
		else
			return this.getConfigurationData().getPrimitive(USER_EXTENSIONS_TABLE_NAME, propName);
	}

	public DateTime getLastConnectionTime() {
		return _lastConnectionTime;
	}
	
	public void setLastConnectionTime(DateTime value) {
		_lastConnectionTime = value;
	}
	
	@Override
	public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
		// Takes the same path as setPropertiesVTQ, including its permission checks.
		this.setPropertiesVTQ(pendingWrites);
	}

	@Override
	public BaseTypes getPropertyType(String propertyName) {
		// Unknown properties report BaseTypes.NOTHING instead of throwing.
		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(propertyName);
		if(propertyDefinition != null)
			return propertyDefinition.getBaseType();
		return BaseTypes.NOTHING;

	}

	@Override
	public boolean hasProperty(String propertyName) {
		return getInstancePropertyDefinition(propertyName) != null;
	}
	
	@Override
	public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
		// The first pass checks PropertyWrite for every name, with allowSystemUser set to false,
		// before any value is written, so a denial on one name stops the whole batch with nothing
		// stored.
		if(pendingWrites.size() > 0) {
			for(String propName : pendingWrites.keySet()) {
				checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
			}
		}
		
		if(pendingWrites.size() > 0) {
			for(String propName : pendingWrites.keySet()) {
				VTQList values = pendingWrites.get(propName);
				
				for(VTQ vtq : values) {
					
					// Each VTQ in a list is applied in order, and each persistent write saves the
					// tables, so the last entry in the list is the value that remains.
					internalSetPropertyVTQ(propName, vtq);
				}
			}
		}
	}
	
	/**
	 * Performs no authorization check of its own; setPropertyVTQ and setPropertiesVTQ check before
	 * calling it.
	 */
	public void internalSetPropertyVTQ(String propertyName, VTQ vtq) throws Exception {
		PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
		if(propertyDefinition == null)
			throw new InvalidRequestException("Property Not Found: [" + propertyName + "]", StatusCode.STATUS_NOT_FOUND);
		
		if(propertyDefinition.isReadOnly()) {
			throw new Exception("Property [" + propertyName + "] is Read Only");
		}
		
		IPrimitiveType value = vtq.getValue();
		// A value whose base type differs from the definition is converted to the definition's
		// type before it is stored.
		if(value.getBaseType() != propertyDefinition.getBaseType()) {
			value = BaseTypes.ConvertToPrimitive(value.getValue(), propertyDefinition.getBaseType());
		}
		
		// Non-persistent definitions are looked up, type-checked and converted, but nothing is
		// stored for them.
		if(propertyDefinition.isPersistent()) {
			if(propertyDefinition.getName().equals("language"))
				getConfigurationData().setValue(CONFIGURATION_TABLE_NAME, propertyDefinition.getName(), value.getValue());
			else
				getConfigurationData().setValue(USER_EXTENSIONS_TABLE_NAME, propertyDefinition.getName(), value.getValue());
			
			// The configuration tables are saved after every single persistent write.
			persistConfigurationTables();
		}
	}
	
	public void setPropertyVTQ(String propertyName, VTQ vtq) throws Exception {
		// Existence and read-only checks run before the authorization check, so an unknown name
		// reports NOT_FOUND and a read-only one reports its own error before any permission check.
		PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
		if(propertyDefinition == null)
			throw new InvalidRequestException("Property Not Found: [" + propertyName + "]", StatusCode.STATUS_NOT_FOUND);
		
		if(propertyDefinition.isReadOnly()) {
			throw new Exception("Property [" + propertyName + "] is Read Only");
		}
		
		checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), true);
				
		internalSetPropertyVTQ(propertyName, vtq);
	}
	
	public void forcePropertyVTQ(String propertyName, VTQ value) throws Exception {
		// Takes the same checked path as setPropertyVTQ.
		setPropertyVTQ(propertyName, value);
	}
	
	// Handler Functions
		
	@Override
	public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception {
		// Builds a one-column, one-row table; an unknown property throws NOT_FOUND, and the value
		// is read through the authorization-checked getPropertyValue.
		InfoTable it = new InfoTable();
		
		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(propertyName);
		if(propertyDefinition == null)
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", StatusCode.STATUS_NOT_FOUND);
		
		it.addField(propertyDefinition);
		
		ValueCollection values = new ValueCollection();
		values.put(propertyDefinition.getName(), getPropertyValue(propertyName));
		it.addRow(values);
		
		return it;
	}
	
	@Override
	public InfoTable getPropertyValuesAsInfoTable() throws Exception {
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		
		for(PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
			try {
				// The field is added before the value is read, so a property the caller may not
				// read still appears as a column, only without a value in the row.
				it.addField(propertyDefinition);
				values.put(propertyDefinition.getName(), getPropertyValue(propertyDefinition.getName()));
			}
			catch(InvalidRequestException ex)
			{
				// Only UNAUTHORIZED request errors are skipped; any other status, or any other
				// exception type, stops the whole read.
				if(ex.getStatusCode()!=StatusCode.STATUS_UNAUTHORIZED)
				{
					throw ex;
				}
			}
		}
		
		it.addRow(values);
		
		return it;
	}

	@Override
	public InfoTable getPropertyValueAsVTQInfoTable(String propertyName) throws Exception {
		InfoTable it = new InfoTable();
		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(propertyName);
		if(propertyDefinition == null)
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", StatusCode.STATUS_NOT_FOUND);
		
		// The column is typed INFOTABLE because the value is nested as its own table built from a
		// VTQ.
		it.addField(new FieldDefinition(propertyDefinition.getName(), propertyDefinition.getDescription(), BaseTypes.INFOTABLE));
		ValueCollection values = new ValueCollection();
		IPrimitiveType value = getPropertyValue(propertyDefinition.getName());
		
		// The value is stamped with the current time and GOOD quality; when it is null the row is
		// left empty for that column.
		if(value != null) 
			values.put(propertyDefinition.getName(), new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(new VTQ(value, DateTime.now(), QualityStatus.GOOD))));
		
		it.addRow(values);
		return it;
	}

	@Override
	public InfoTable getPropertyValuesAsVTQInfoTable() throws Exception {
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		
		for(PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
			try {
				IPrimitiveType value = getPropertyValue(propertyDefinition.getName());
				// Here a column is added only for a non-null value, while the value entry below is
				// written for every property that passes authorization.
				if(value != null) 
					it.addField(new FieldDefinition(propertyDefinition.getName(), propertyDefinition.getDescription(), BaseTypes.INFOTABLE));
				
				values.put(propertyDefinition.getName(), new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(new VTQ(value, DateTime.now(), QualityStatus.GOOD))));
			}
			catch(InvalidRequestException ex)
			{
				// Same rule as the plain version: only UNAUTHORIZED errors are skipped.
				if(ex.getStatusCode()!=StatusCode.STATUS_UNAUTHORIZED)
				{
					throw ex;
				}
			}
		}
		
		it.addRow(values);
		
		return it;
	}
	
	@Override
	public void setPropertyValue(String propertyName, IPrimitiveType value) throws Exception {
		// A null value is rejected with NOT_ACCEPTABLE; any other value is wrapped in a new VTQ
		// and goes through the full checked write path.
		if(value != null)
			setPropertyVTQ(propertyName, new VTQ(value));
		else
			throw new InvalidRequestException("Cannot assign a null value to a property", StatusCode.STATUS_NOT_ACCEPTABLE);
	}
	
	/**
	 * Builds a shape matching the property definitions (the extension properties plus the four
	 * built-in fields), without copying the persistent or read-only aspects.
	 */
	public static DataShapeDefinition getUserDataShape() {
		
		ThingShape userExtensions = ThingShapeManager.getInstance().getEntityDirect("UserExtensions");
		DataShapeDefinition userDataShape = userExtensions.propertiesToDataShape();
		
		FieldDefinition nameProperty = new FieldDefinition("name", "Name", BaseTypes.STRING);
		userDataShape.addFieldDefinition(nameProperty);
		
		FieldDefinition descriptionProperty = new FieldDefinition("description", "Description", BaseTypes.STRING);
		userDataShape.addFieldDefinition(descriptionProperty);
		
		FieldDefinition languageProperty = new FieldDefinition("language", "Primary language", BaseTypes.STRING);
		userDataShape.addFieldDefinition(languageProperty);
		
		FieldDefinition lastConnectionProperty = new FieldDefinition("lastConnection", "Last connection time", BaseTypes.DATETIME);
		userDataShape.addFieldDefinition(lastConnectionProperty);
		
		return userDataShape;
	}
	
	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.User;
	}
	
	/**
	 * Reads the password attribute as stored, with no encryption step. An enabled value that fails
	 * to parse falls back to true, and a persistent value whose CDATA is not valid JSON is skipped
	 * without an error.
	 */
	public static User fromXML(Element element) throws Exception {
		User entity = new User();
		entity.readRootEntityFromXML(element);
		entity.setPassword(element.getAttribute("password"));
		entity.setMobileMashup(element.getAttribute("mobileMashup"));
		
		try {
			entity.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
		} catch(Exception eParse) {
			entity.setEnabled(true);
		}

		Element elementPersistentProperties = XMLUtilities.getChildElementByTagName(element, PERSISTENT_PROPERTY_COLLECTION);
		if(elementPersistentProperties != null) {
			ArrayList<Element> elements = XMLUtilities.getChildElementsByTagName(elementPersistentProperties, PERSISTENT_PROPERTY_PREFIX);
			for(Element elementPersistentProperty : elements) {
				String name = elementPersistentProperty.getAttribute("name");
				String content = XMLUtilities.getNodeValue(elementPersistentProperty);

				try {
					JSONObject jsonContent = JSONUtilities.readJSON(content);
					entity.getPersistentProperties().put(name, jsonContent);
				} catch(Exception eParse) {}
			}
		}

		return entity;
	}
	
	@Override
	public Element toXML(Document doc, String name) throws Exception {
		// Each persistent value is written as its JSON text inside a CDATA section, under the
		// collection element that fromXML reads back.
		Element element = doc.createElement(name);
		
		writeRootEntityToXML(element);
		
		element.setAttribute("enabled", Boolean.toString(isEnabled()));
		// Writes the stored (encrypted) form, which fromXML reads back unchanged.
		element.setAttribute("password", getPassword());
		element.setAttribute("mobileMashup", this.getMobileMashup());
		
		Element elementPersistentProperties = doc.createElement(PERSISTENT_PROPERTY_COLLECTION);
		for(String propName : getPersistentProperties().keySet()) {
			Element elementPersistentProperty = doc.createElement(PERSISTENT_PROPERTY_PREFIX);
			elementPersistentProperty.setAttribute("name", propName);
			
			CDATASection content = doc.createCDATASection(getPersistentProperties().get(propName).toString());
			elementPersistentProperty.appendChild(content);
			
			elementPersistentProperties.appendChild(elementPersistentProperty);
		}
		
		element.appendChild(elementPersistentProperties);
		return element;
	}
	
	public static User fromJSON(JSONObject jsonObject) throws Exception {
		User entity = new User();
		entity.readRootEntityFromJSON(jsonObject);
		
		// A missing enabled flag defaults to true, the same outcome as a parse failure in fromXML.
		entity.setEnabled(jsonObject.optBoolean("enabled", true));
		entity.setMobileMashup(jsonObject.optString("mobileMashup", ""));
		entity.setPassword(jsonObject.optString("password", ""));
		
		JSONObject jsonPersistentProperties = jsonObject.optJSONObject(PERSISTENT_PROPERTY_COLLECTION);
		if(jsonPersistentProperties != null) {
			Iterator<String> iProperties = jsonPersistentProperties.keys();
			while(iProperties.hasNext()) {
				String propName = iProperties.next();
				// getJSONObject throws when an entry is not a JSON object, so one malformed value
				// makes the whole load fail, unlike the skip in fromXML.
				entity.getPersistentProperties().put(propName, jsonPersistentProperties.getJSONObject(propName));
			}
		}
		
		return entity;
	}
	
	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);
		// The flag is written as the string "true" or "false"; org.json's optBoolean in fromJSON
		// also accepts these strings.
		jsonObject.put("enabled", Boolean.toString(isEnabled()));
		jsonObject.put("password", getPassword());
		jsonObject.put("mobileMashup", getMobileMashup());
		
		JSONObject jsonPersistentProperties = JSONUtilities.createJSON();
		for(String propName : getPersistentProperties().keySet()) {
			// Puts the same JSONObject instances held in the map, under the collection key that
			// fromJSON reads.
			jsonPersistentProperties.put(propName, getPersistentProperties().get(propName));
		}
		
		jsonObject.put(PERSISTENT_PROPERTY_COLLECTION, jsonPersistentProperties);
		return jsonObject;
	}
}

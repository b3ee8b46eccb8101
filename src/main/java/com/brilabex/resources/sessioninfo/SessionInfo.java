/*
 * Exposes services about the caller of the current request: who they are, their user settings,
 * groups and organizations, design-time permissions, the list of logged-in users, and named JSON
 * values kept per user or per HTTP session. A set of typed "global session values" is also kept,
 * described by a thing shape taken from the user management subsystem and mirrored as a data shape
 * with matching field names. Those values live in the HttpSession under
 * "GlobalSessionValue.<name>". GetGlobalSessionValues seeds them from per-user stored properties
 * on its first call in each session, and the SetGlobalSession* services write them back through
 * setGlobalSessionValue. initializeEntity must run before the global session services, because it
 * swaps the empty placeholder shapes for the real ones.
 */
package com.brilabex.resources.sessioninfo;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.resources.Resource;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class SessionInfo extends Resource
{
	/**
	 * Starts with empty shapes so the getters never return null before initializeResultTypes
	 * replaces them; until then GetGlobalSessionValues yields one row with no fields.
	 */
	public SessionInfo()
	{
		//Set default data shape
		_globalSessionDataShape = new DataShapeDefinition();
		_globalSessionThingShape = new ThingShapeDefinition();
	}

	@Override
	public void initializeEntity() throws Exception
	{
		// Runs before initializeResultTypes, which looks up this resource's service definitions by
		// name to attach output shapes.
		super.initializeEntity();
		
		initializeResultTypes();
	}


	/**
	 * Load result data shapes.
	 */
	public void initializeResultTypes()
	{
		//Set the output data shapes
		this._internalServiceManager.getInstanceServiceDefinition("GetCurrentUserExtensionProperties").setOutputDataShape(User.getUserDataShape().clone());
		
		// The data shape is derived from the thing shape's properties, so every field name has a
		// property of the same name; setGlobalSessionValue relies on this when it validates
		// against one and reads persistence flags from the other.
		_globalSessionThingShape = UserManagementSubsystem.getSubsystemInstance().getSessionShape();
		_globalSessionDataShape = _globalSessionThingShape.propertiesToDataShape();
		this._internalServiceManager.getInstanceServiceDefinition("GetGlobalSessionValues").setOutputDataShape(_globalSessionDataShape.clone());
	}

	@BrilabexServiceDefinition(name="GetCurrentUser", description="Get the currently logged in user", category="UserInfo")
	@BrilabexServiceResult(name="result", description="Currently logged in user", baseType="STRING")
	public String GetCurrentUser() throws Exception
	{
		// Every user-specific service here resolves the caller through this name, taken from the
		// security context bound to the current thread.
		return ThreadLocalContext.getSecurityContext().getName();
	}
	
	@BrilabexServiceDefinition(name="GetCurrentUserHomeMashup", description="Get the currently logged in user's home mashup", category="UserInfo")
	@BrilabexServiceResult(name="result", description="Home mashup for the currently logged in user", baseType="MASHUPNAME")
	public String GetCurrentUserHomeMashup() throws Exception
	{
		String userName = GetCurrentUser();
		User user = UserManager.getInstance().getEntityDirect(userName);
		return user.GetHomeMashup();
	}
	
	@BrilabexServiceDefinition(name="GetCurrentUserLanguage", description="Get the currently logged in user's preferred language", category="UserInfo")
	@BrilabexServiceResult(name="Language", description="Preferred language", baseType="STRING")
	public String GetCurrentUserLanguage() throws Exception
	{
		User user = UserManager.getInstance().getEntityDirect(GetCurrentUser());
		// Reads the user's "language" property and returns it as text.
		return user.getPropertyValue("language").getStringValue();
	}
	
	@BrilabexServiceDefinition(name="GetCurrentIPAddress", description="Get the currently logged in user's IP address", category="UserInfo")
	@BrilabexServiceResult(name="IPAddress", description="IP Address", baseType="STRING")
	public String GetCurrentIPAddress() throws Exception
	{
		return ThreadLocalContext.getClientIP();
	}
	
	@BrilabexServiceDefinition(name="GetActiveUsers", description="Get the currently logged in users", category="UserInfo")
	@BrilabexServiceResult(name="result", description="The currently logged in users", baseType="INFOTABLE", aspects = "dataShape:UserStatus" )
	public InfoTable GetActiveUsers(@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems) throws Exception
	{
        // Mirrors the declared defaultValue of 500 for callers that omit maxItems; intValue
        // truncates, so 2.9 becomes 2.
        int nMaxItems = 500;
		if (maxItems != null)
        {
            nMaxItems = maxItems.intValue();
        }

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("UserStatus");

		UserManager userManager = UserManager.getInstance();

        // Each active session yields at most one row, so a user logged in from two sessions
        // appears twice.
        for (HttpSession session : ApplicationContext.getInstance().getActiveSessions())
        {
            // Besides the reason already noted, this also catches a "__userName" attribute that is
            // not a String, which fails the cast and skips only that session.
            try
            {
                String userName = (String)session.getAttribute("__userName");
                // Sessions with no user name attached add no row.
                if (StringUtilities.isNonEmpty(userName))
                {
                    ValueCollection values = new ValueCollection();
                    User user = userManager.getEntityDirect(userName);
                    values.put("name", new StringPrimitive(userName));
                    values.put("description", new StringPrimitive(user.getDescription()));
                    // Always true, since rows come only from sessions that are currently active.
                    values.put("isConnected", new BooleanPrimitive(true));
                    values.put("lastConnection", new DatetimePrimitive(user.getLastConnectionTime()));
                    
                    it.addRow(values);
                }
                
                // The count is checked after a row may have been added, so with maxItems 3 the
                // loop stops as soon as the third row lands.
                if (it.getRowCount() >= nMaxItems)
                {
                    break;
                }
            }
            catch (Exception e)
            {
                //skip sessions whose user info cannot be read
            }
        }

        return it;
	}

	@BrilabexServiceDefinition(name="GetCurrentUserExtensionProperties", description="Get the properties for the currently logged in user", category="UserInfo")
	@BrilabexServiceResult(name="result", description="Currently logged in user properties", baseType="INFOTABLE")
	public InfoTable GetCurrentUserExtensionProperties() throws Exception
	{
		User user = UserManager.getInstance().getEntityDirect(GetCurrentUser());
		// The output shape for this service is set to the user data shape in
		// initializeResultTypes.
		return user.getPropertyValuesAsInfoTable();
	}

	@BrilabexServiceDefinition(name="GetPersistentValue", description="Get persistent value", isPrivate = true)
	@BrilabexServiceResult(name="Result", description="Parameter value", baseType="JSON")
	public JSONObject GetPersistentValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name
		) throws Exception
	{		
		User user = UserManager.getInstance().getEntityDirect(GetCurrentUser());
		JSONObject value = user.GetPersistentValue(name);
		// A missing value becomes an empty object, so callers always receive a JSON object.
		if (value == null)
		{
			//Just return an empty JSON object
			value = JSONUtilities.createJSON();			
		}
		return value;
	}
	
	@BrilabexServiceDefinition(name="SetPersistentValue", description="Set persistent value", isPrivate = true, category="SessionInfo")
	public void SetPersistentValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="JSON") JSONObject value
		) throws Exception
	{
		User user = UserManager.getInstance().getEntityDirect(GetCurrentUser());
		user.SetPersistentValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="GetSessionValue", description="Get value for specified session property", isPrivate = true, category="SessionInfo")
	@BrilabexServiceResult(name="Result", description="Parameter value", baseType="JSON")
	public JSONObject GetSessionValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name
		) throws Exception
	{
		// The "SessionValue." prefix keeps these keys apart from "GlobalSessionValue." entries and
		// the "__userName" attribute in the same session.
		String propName = "SessionValue." + name;
		String content;
		HttpSession session = ThreadLocalContext.getSession();
		JSONObject result = null;
		if (session != null)
		{
			// Values are held as JSON text written by SetSessionValue, so each read parses a fresh
			// object from that text.
			content = (String)session.getAttribute(propName);
			if (content != null)
			{
				result = JSONUtilities.readJSON(content);
			}
			else
			{
				result = JSONUtilities.createJSON();
			}
		}
		else
		{
			// A request without a session gets the same empty object as a missing key.
			result = JSONUtilities.createJSON();
		}
		return result;
	}
	
	@BrilabexServiceDefinition(name="SetSessionValue", description="Set value for specified session property", isPrivate = true, category="SessionInfo")
	public void SetSessionValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="JSON") JSONObject value
		) throws Exception
	{
		String propName = "SessionValue." + name;
		HttpSession session = ThreadLocalContext.getSession();
						
		// Without a session the call does nothing and raises no error.
		if (session != null)
		{
			// A null value clears the key instead of storing it; removal happens only if the key
			// exists.
			if (value != null)
			{
				session.setAttribute(propName,  JSONUtilities.writeJSON(value));
			}
			else if (session.getAttribute(propName) != null)
			{
				session.removeAttribute(propName);
			}
		}
	}
	
	@BrilabexServiceDefinition(name="GetCurrentUserGroups", description="Get the groups for the currently logged in user", category="UserInfo")
	@BrilabexServiceResult(name="result", description="Groups for the currently logged in user", baseType="INFOTABLE", aspects = "dataShape:EntityList")
	public InfoTable GetCurrentUserGroups() throws Exception
	{
        // One row per group in the caller's security context, using the name and description
        // columns of EntityList.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");        

        //Now add the group rows
        EntityReferenceCollection groups = ThreadLocalContext.getSecurityContext().getGroups();
        for (EntityReference principal : groups)
        {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }  

		return it;
	}
	
	@BrilabexServiceDefinition(name="GetCurrentUserOrganizations", description="Get the organizations for the currently logged in user", category="UserInfo")
	@BrilabexServiceResult(name="result", description="Organizations for the currently logged in user", baseType="INFOTABLE", aspects = "dataShape:EntityList")
	public InfoTable GetCurrentUserOrganizations() throws Exception
	{
        // Same row layout as GetCurrentUserGroups, filled from the caller's organizations.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");        

        //Now add the organization rows
        EntityReferenceCollection organizations = ThreadLocalContext.getSecurityContext().getOrganizations();
        for (EntityReference principal : organizations)
        {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }            

        return it;
	}
	
	@BrilabexServiceDefinition(name="GetCurrentUserOrganizationalUnits", description="Get the organizational units for the currently logged in user", category="UserInfo")
	@BrilabexServiceResult(name="result", description="Organizations for the currently logged in user", baseType="INFOTABLE", aspects = "dataShape:EntityList")
	public InfoTable GetCurrentUserOrganizationalUnits() throws Exception
	{
        // Same row layout again, filled from the caller's organizational units.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");        

        //Now add the organizational unit rows
        EntityReferenceCollection organizations = ThreadLocalContext.getSecurityContext().getOrganizationalUnits();
        for (EntityReference principal : organizations)
        {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }            

        return it;
	}
		
	@BrilabexServiceDefinition(name="GetGlobalSessionValues", description="Get global session values", category="SessionInfo")
	@BrilabexServiceResult(name="result", description="Parameter value", baseType="INFOTABLE")
	public InfoTable GetGlobalSessionValues() throws Exception
	{
		String propName;
		HttpSession session = ThreadLocalContext.getSession();
		IPrimitiveType value;
		// The table takes its columns from the global session data shape and receives exactly one
		// row.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getGlobalSessionDataShape());
		
		ValueCollection values = new ValueCollection();

		if (session != null)
		{
			// The flag makes loading from storage happen once per session; later calls read only
			// session attributes, which setGlobalSessionValue keeps current.
			Object loaded = session.getAttribute("GlobalSessionValuesLoaded");
			if (loaded == null)
			{
				//Load default property values in the session
				for (PropertyDefinition propertyDefinition : this.getGlobalSessionThingShape().getPropertyDefinitions().values())
				{
					// Only persistent properties are seeded here; others are filled by the output
					// loop from field defaults.
					if (propertyDefinition.isPersistent() == true)
					{
						//Load the current saved property
						try {
							propName = "GlobalSessionValue." + propertyDefinition.getName();							
							// Reads the value setGlobalSessionValue stored on the caller's node
							// under the same "GlobalSessionValue.<name>" key.
							Object oValue = NodeUtilities.getPropertyFromID(ThreadLocalContext.getSecurityContext().getReference().getID(), propName, null);
							
							// Precedence is stored value, then the property's default, then a
							// base-type default for non-nullable properties; a nullable property
							// with neither stays unset.
							if (oValue != null)
							{ 
								// Stored values are raw serialized data, so they are converted to
								// the property's base type before entering the session.
								session.setAttribute(propName, BaseTypes.ConvertToPrimitive(oValue, propertyDefinition.getBaseType()));
								
							}
							else if ((value = propertyDefinition.getDefaultValue()) != null)
							{
								session.setAttribute(propName, value.clone());
							} 
							else if (!propertyDefinition.isNullable())
							{
								//This field cannot have a null value, so create a default value
								session.setAttribute(propName, BaseTypes.GetDefault(propertyDefinition.getBaseType()));
							}
						}
						catch (Exception e)
						{

						}
					}
				}
				
				session.setAttribute("GlobalSessionValuesLoaded", true);
			}
			
			//Now read the session properties and output them
			for (FieldDefinition field : this.getGlobalSessionDataShape().getFields().values())
			{
				propName = "GlobalSessionValue." + field.getName();				
				// The output loop resolves each field as session attribute, then field default,
				// then base-type default, so every field gets a value in the row.
				value = (IPrimitiveType) session.getAttribute(propName);
				if (value != null)
				{
					values.put(field.getName(), value);					
				}
				else if ((value = field.getDefaultValue()) != null)
				{
					values.put(field.getName(), value);
				} 
				else
				{
					values.put(field.getName(), BaseTypes.GetDefault(field.getBaseType()));
				}
			}			
		}			
		// With no session the row is added with no values.
		it.addRow(values);
		return it;
	}	
	
	@BrilabexServiceDefinition(name="GetDesignTimeCollectionPermissions", description="Get the design time permissions for the current user", category="Permissions")
	@BrilabexServiceResult(name="result", description="Design time permissions for the current user", baseType="INFOTABLE", aspects="dataShape:DesignTimePermissions")
	public InfoTable GetDesignTimeCollectionPermissions() throws Exception
	{
		ArrayList<BaseManager> alManagers = null;
		InfoTable result = null;
		ValueCollection values = null;
		
		// Rows are produced manager by manager in this order, then by permission type; with 3
		// managers and 2 design-time permission types the table holds 6 rows.
		alManagers = BrilaBexEntityManager.getInstance().getOrderedManagers();
		result = InfoTableInstanceFactory.createInfoTableFromDataShape("DesignTimePermissions");
		String myName = ThreadLocalContext.getSecurityContext().getName();
		PermissionTypes[] dtPermissions = PermissionTypes.DESIGNTIME_PERMISSIONS;
		
		for (BaseManager manager : alManagers)
		{	
			for (int i = 0; i < dtPermissions.length; i++)
			{
				PermissionTypes p = dtPermissions[i];
										
				values = new ValueCollection();
				// The collection type name identifies which entity collection the row's permission
				// applies to.
				values.put("permissionName", new StringPrimitive(manager.getEntityCollection().getCollectionType().name()));
				values.put("name", new StringPrimitive(myName));
				values.put("type", new StringPrimitive(p.name()));
				
				try {
					if (manager.getEntityCollection().getDesignTimePermissions().checkPermissions(manager.getEntityCollection(), p, ThreadLocalContext.getSecurityContext(), false))
					{					
						values.put("isPermitted", new BooleanPrimitive(true));
					}
					else
					{
						values.put("isPermitted", new BooleanPrimitive(false));					
					}					
				} catch (Exception exc)
				{
					values.put("isPermitted", new BooleanPrimitive(false));
				}
										
				result.addRow(values);
			}
		}
		
		return result;
	}
	
	// Global session data shapes
	public DataShapeDefinition _globalSessionDataShape;
	public ThingShapeDefinition _globalSessionThingShape;
	
	/**
	 * Protected accessors let subclasses supply different shapes; every global session method
	 * reads the shapes through these.
	 */
	protected DataShapeDefinition getGlobalSessionDataShape()
	{
		return _globalSessionDataShape;
	}
	
	protected ThingShapeDefinition getGlobalSessionThingShape()
	{
		return _globalSessionThingShape;
	}	
	
	protected void setGlobalSessionValue(String name, Object value) throws Exception
	{
		FieldDefinition fieldDefinition = getGlobalSessionDataShape().getFieldDefinition(name);
		// Only names that are fields of the data shape are accepted; anything else throws before
		// the session is touched.
		if (getGlobalSessionDataShape().getFieldDefinition(name) == null)
		{
			throw new Exception("Invalid Global Session Parameter [" + name + "]");
		}
		
		String propName = "GlobalSessionValue." + name;		
		HttpSession session = ThreadLocalContext.getSession();
		
		
		// Without a session nothing is stored or persisted, though the name has already been
		// validated.
		if (session != null)
		{
			if (value != null)
			{
				// Converts to the field's base type rather than the parameter's type; a Double
				// passed for a NUMBER field becomes a number primitive.
				IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(value, fieldDefinition.getBaseType());
				session.setAttribute(propName, convertedValue);
				
				//Store persistent properties
				PropertyDefinition propertyDefinition = getGlobalSessionThingShape().getPropertyDefinition(name);
				if (propertyDefinition.isPersistent())
				{
					// Saved against the caller's node ID in serialized form, which
					// GetGlobalSessionValues converts back when it seeds a later session.
					NodeUtilities.setPropertyFromID(ThreadLocalContext.getSecurityContext().getReference().getID(), propName, convertedValue.getSerializedValue());
				}			
			}
			else if (session.getAttribute(propName) != null)
			{
				// Clearing removes only the session attribute; a stored persistent value stays and
				// is loaded again in the next session.
				session.removeAttribute(propName);
			}
		}	
	}	
		
	/**
	 * Each typed setter exists so the service declares a matching baseType; all of them funnel
	 * into setGlobalSessionValue, which converts to the field's own type.
	 */
	@BrilabexServiceDefinition(name="SetGlobalSessionStringValue", description="Set value for specified string global session property", category="SessionInfo")
	public void SetGlobalSessionStringValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="STRING") String value
		) throws Exception
	{
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionBooleanValue", description="Set value for specified boolean global session property", category="SessionInfo")
	public void SetGlobalSessionBooleanValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="BOOLEAN") Boolean value
		) throws Exception
	{
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionLocationValue", description="Set value for specified location global session property", category="SessionInfo")
	public void SetGlobalSessionLocationValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="LOCATION") Location value
		) throws Exception
	{		
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionDateTimeValue", description="Set value for specified datetime global session property", category="SessionInfo")
	public void SetGlobalSessionDateTimeValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="DATETIME") DateTime value
		) throws Exception
	{		
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionNumberValue", description="Set value for specified number global session property", category="SessionInfo")
	public void SetGlobalSessionNumberValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="NUMBER") Double value
		) throws Exception
	{		
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionJSONValue", description="Set value for specified JSON global session property", category="SessionInfo")
	public void SetGlobalSessionJSONValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="JSON") JSONObject value
		) throws Exception
	{		
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionXMLValue", description="Set value for specified XML global session property", category="SessionInfo")
	public void SetGlobalSessionXMLValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="XML") Document value
		) throws Exception
	{		
		setGlobalSessionValue(name, value);
	}
	
	@BrilabexServiceDefinition(name="SetGlobalSessionInfoTableValue", description="Set value for specified InfoTable global session property", category="SessionInfo")
	public void SetGlobalSessionInfoTableValue(
		@BrilabexServiceParameter(name="name", description="Parameter name", baseType="STRING") String name,
		@BrilabexServiceParameter(name="value", description="Parameter value", baseType="INFOTABLE") InfoTable value
		) throws Exception
	{		
		setGlobalSessionValue(name, value);
	}
}

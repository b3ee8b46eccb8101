/*
 * Exposes user and session settings as a subsystem. Three configuration tables declared by
 * annotation hold the thing shapes attached to user sessions, account-policy numbers and the idle
 * session timeout. Session shape names are read fresh from the UserSessionShapes table on each
 * call. Adding or removing a name edits that table, persists all configuration tables, and then
 * has the CurrentSessionInfo resource rebuild its result types. The timeout getter and setter are
 * limited to administrators, and the setter also pushes the value, in seconds, into
 * AuthenticationFilter.
 */
package com.brilabex.system.subsystems.users;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.filter.AuthenticationFilter;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashSet;

import org.slf4j.Logger;

/**
 * The dataShapes fix the column names the code reads: "name" in the multi-row UserSessionShapes
 * table and "timeout" in the single-row SessionTimeout table, which defaults to 30.
 * AccountPolicies, with defaults of 0 days expiration, length 5 and 5 failed logins, is declared
 * here but not read in this class.
 */
@BrilabexConfigurationTableDefinitions(tables = {

        @BrilabexConfigurationTableDefinition(
                name = "UserSessionShapes",
                description = "User session shape settings",
                isMultiRow = true,
                dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name="name", description="Thing shape name", baseType="THINGSHAPENAME", aspects={"friendlyName:ThingShape Name"}, ordinal=0)
                })),

        @BrilabexConfigurationTableDefinition(
                name = "AccountPolicies",
                description = "Account policy settings",
                isMultiRow = false,
                dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name = "passwordExpiration",
                                description = "Password expiration in days",
                                baseType = "NUMBER",
                                aspects = {"defaultValue:0",
                                        "friendlyName:Password Expiration (days)"},
                                ordinal = 0),
                        @BrilabexFieldDefinition(name = "passwordMinimumLength",
                                description = "Password minimum length",
                                baseType = "NUMBER",
                                aspects = {"defaultValue:5",
                                        "friendlyName:Password Minimum Length"},
                                ordinal = 1),
                        @BrilabexFieldDefinition(name = "failedLoginAccountLock",
                                description = "Number of failed logins before account is locked",
                                baseType = "NUMBER",
                                aspects = {"defaultValue:5",
                                        "friendlyName:No. Failed Logins Before Account Lock"},
                                ordinal = 2),
                })),

        @BrilabexConfigurationTableDefinition(
                name = "SessionTimeout",
                description = "Session Management Settings",
                isMultiRow = false,
                dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name ="timeout", description = "Number of minutes to keep a session alive with no activity", baseType = "NUMBER", aspects = {"defaultValue:30", "friendlyName:Idle Session Timeout (min)"}, ordinal=0)
                }))
})
public class UserManagementSubsystem extends Subsystem {
    
    
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(UserManagementSubsystem.class);
    public static final String SESSION_TIMEOUT_SETTINGS = "SessionTimeout";
    public static final String ADMINISTRATOR_SETTINGS= "AdministratorSettings";   
    public static final String USER_SESSION_SHAPES = "UserSessionShapes";
    public static final String SUBSYSTEM_NAME = "UserManagementSubsystem";

    // Each constructor call overwrites this field, so getSubsystemInstance returns the most
    // recently built instance, or null before any is built.
    public static UserManagementSubsystem _currentInstance; // Reference to the singleton instance (if it exists)

    public UserManagementSubsystem() {
        _currentInstance = this;
    }

    public static UserManagementSubsystem getSubsystemInstance() {
        return _currentInstance;
    }

    public NumberPrimitive getNamedUserCount() {
        // Reports the user collection size less 3; for example, 10 users gives 7.
        return new NumberPrimitive(UserManager.getInstance().getEntityCollection().size() - 3);
    }

    @Override
    @BrilabexServiceDefinition(name="Start", description="Starts the sub-system", category="Lifecycle")
    public void Start() throws Exception {
        // Always throws with METHOD_NOT_ALLOWED, so this subsystem cannot be started through its
        // service; Stop below behaves the same.
        throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
    }

    @Override
    @BrilabexServiceDefinition(name="Stop", description="Stops the sub-system", category="Lifecycle")
    public void Stop() throws Exception {
        throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
    }

    // --------------------------------------------------------------------------------------------------
    // ----------------------------------------- Subsystem Methods --------------------------------------
    // --------------------------------------------------------------------------------------------------

    @Override
    protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
        // This metric subtracts 1 rather than the 3 used by getNamedUserCount, so 10 users reports
        // 9 here.
        it.addRow(BrilabexMetric.create("userCount", "User count", UserManager.getInstance().getEntityCollection().size() - 1));
        return it;
    }
    
    // --------------------------------------------------------------------------------------------------
    // ---------------------------------------- Internal Methods ----------------------------------------
    // --------------------------------------------------------------------------------------------------
    // Adds the named thing shape to the session shape settings.

    public void addSessionShape( String name ) throws Exception {
        ThingShapeManager manager = ThingShapeManager.getInstance();

        //Stop duplicate entries
        if (isSessionShape(name)) {
            return;
        }

        ThingShape thingShape = manager.getEntity(name);
        if (thingShape == null) {
            // An unknown shape name throws before any row is added, so the table is left
            // unchanged.
            throw new Exception("Cannot Add Session Shape: Invalid Thing Shape Name: " + name);
        }

        //Add session shape
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(name));
        ConfigurationTable shapes = this.getConfigurationTable(USER_SESSION_SHAPES);
        shapes.addRow(values);

        // Persistence runs before CurrentSessionInfo is refreshed; if persisting throws, the row
        // is already in the in-memory table but the session info is not rebuilt.
        this.persistConfigurationTables();
        ((SessionInfo)ResourceManager.getInstance().getEntityDirect("CurrentSessionInfo")).initializeResultTypes();
    }

    public void removeSessionShape(String name) throws Exception {
        //Nothing to remove if not a session shape
        if (!isSessionShape(name)) {
            // A name that is not listed returns silently, so deleting the same name twice is
            // harmless.
            return;
        }

        //Remove session shape
        ConfigurationTable shapes = this.getConfigurationTable(USER_SESSION_SHAPES);
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(name));
        // Rows are matched for deletion by the "name" value built just above.
        shapes.delete(values);

        this.persistConfigurationTables();
        ((SessionInfo)ResourceManager.getInstance().getEntityDirect("CurrentSessionInfo")).initializeResultTypes();
    }

    // Returns whether or not this shape is associated with Sessions.
    public boolean isSessionShape( String name ) {
        // The full name set is rebuilt from the table on each call, so every check scans all rows.
        return this.getSessionShapeNames().contains( name ); 
    }

    public HashSet<String> getSessionShapeNames( ) {
        // The HashSet removes duplicate rows and has no fixed order, so the row order of
        // getSessionShapes and the merge order in getSessionShape are unspecified.
        HashSet<String> shapeNames = new HashSet<>();

        try {
            ConfigurationTable shapes = this.getConfigurationTable(USER_SESSION_SHAPES);

            for (ValueCollection row : shapes.getRows()) {
                String name = row.getStringValue("name");
                shapeNames.add(name);
            }
        } catch (Exception e) {}

        // Any error while reading the table is swallowed, so callers get an empty or partial set
        // instead of an exception.
        return shapeNames;
    }

    public InfoTable getSessionShapes() throws Exception {
        // Each resolvable name becomes one EntityList row, with the name and description taken
        // from the resolved shape rather than from the table.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        ThingShapeManager manager = ThingShapeManager.getInstance();

        for (String name : getSessionShapeNames()) {
            // A listed name that no longer resolves to a thing shape is skipped.
            ThingShape thingShape = manager.getEntityDirect(name);
            if (thingShape == null) {
                continue;
            }

            ValueCollection values = new ValueCollection();
            values.put("name",        new StringPrimitive(thingShape.getName()));
            values.put("description", new StringPrimitive(thingShape.getDescription()));
            result.addRow(values);
        }

        return result;
    }

    // Returns a shape that defines all of the properties on the session shape
    public ThingShapeDefinition getSessionShape() {
        ThingShapeDefinition sessionShape = new ThingShapeDefinition();
        ThingShapeManager manager = ThingShapeManager.getInstance();
        
        // The instance-shape property definitions of every listed shape are merged into one
        // definition. Names that do not resolve are logged and skipped, so a stale entry does not
        // stop the merge.
        for (String name : getSessionShapeNames()) {
            ThingShape thingShape= manager.getEntityDirect(name);
            
            if(thingShape != null){
                sessionShape.getPropertyDefinitions().putAll((PropertyDefinitionCollection) thingShape.getInstanceShape().getPropertyDefinitions().clone());
            } else {
                _logger.error("An Invalid ThingShape Was Assigned As A Session Shape: [" + name + "]");
            }
        }
        
        return sessionShape;
    }

    // --------------------------------------------------------------------------------------------------
    // ---------------------------------------- Service Methods -----------------------------------------
    // --------------------------------------------------------------------------------------------------

    /**
     * Return the session timeout in minutes to the caller
     */
    @BrilabexServiceDefinition(
            name = "GetPlatformSessionTimeout",
            description = "Returns the login session timeout in minutes",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "timeout",
            description = "Session timeout in minutes",
            baseType = "NUMBER"
    )
    public Double GetPlatformSessionTimeout() throws Exception {
        // Reads the caller's thread security context; callers who are not administrators get
        // UNAUTHORIZED before the table is read.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if(! securityContext.isAdministrativeAccount()){
            throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        
        // Cast to Double because the timeout column is declared as NUMBER.
        return (Double) getConfigurationData().getValue(SESSION_TIMEOUT_SETTINGS , "timeout");
    }


    /**
     * Sets the session timeout in minutes.
     */
    @BrilabexServiceDefinition(
            name = "SetPlatformSessionTimeout",
            description = "Set the minutes for a session timeout with no activity",
            category = "Settings"
    )
    public void SetPlatformSessionTimeout(
            @BrilabexServiceParameter(
                    name = "sessionTimeout",
                    description = "Session Timeout in minutes",
                    baseType = "NUMBER"
            ) Double dbTimeout) throws Exception {
        // The admin check runs before the null check, so a caller who is not an admin never
        // reaches the null error.
        UserUtilities.validateAdminMembership();
        if(dbTimeout != null){
            // The value is stored and persisted before it is applied to the filter, so the stored
            // value keeps any fraction.
            getConfigurationData().setValue(SESSION_TIMEOUT_SETTINGS, "timeout", dbTimeout);
            this.persistConfigurationTables();
            // Minutes are truncated and then converted to seconds: 30.5 becomes 30 * 60 = 1800.
            AuthenticationFilter.setSessionTimeout(dbTimeout.intValue()*60);
        } else {
            throw new InvalidRequestException("Value cannot be null", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }

    @BrilabexServiceDefinition(name = "GetSessionShapes", description = "Return a list of thing shapes assigned to user sessions", category = "Sessions")
    @BrilabexServiceResult(name="result", description = "List of assigned shapes", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
    public InfoTable GetSessionShapes() throws Exception {
        // Service wrapper over getSessionShapes; unresolvable listed names are left out of the
        // result.
        return getSessionShapes();
    }

    @BrilabexServiceDefinition(name = "DeleteSessionShape", description = "Deletes the specified thing shape from the list of those assigned as session shapes", category = "Sessions")
    public void DeleteSessionShape(@BrilabexServiceParameter(name="name", description = "Thing shape name", baseType="THINGSHAPENAME") String name) throws Exception {
        // Delegates to removeSessionShape, which ignores names that are not listed.
        removeSessionShape(name);
    }

    @BrilabexServiceDefinition(name = "AddSessionShape", description = "Adds the specified thing shape to the list of those assigned as session shapes", category = "Sessions")
    public void AddSessionShape(@BrilabexServiceParameter(name="name", description = "Thing shape name", baseType="THINGSHAPENAME") String name) throws Exception {
        // Delegates to addSessionShape: duplicates are ignored and unknown shape names throw.
        addSessionShape(name);
    }

    @BrilabexServiceDefinition(name = "GetUserCount", description = "Return a count of users", category = "Entities")
    @BrilabexServiceResult(name="result", description = "Count of users", baseType = "INTEGER")
    public Integer GetUserCount() throws Exception {
        // Uses the same size-minus-one count as the userCount metric; for example, 10 users
        // returns 9.
        return new IntegerPrimitive(UserManager.getInstance().getEntityCollection().size() - 1).getValue();
    }
}

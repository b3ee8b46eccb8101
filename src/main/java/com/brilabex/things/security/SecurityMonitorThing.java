/*
 * Publishes security events (successful and failed logins, logouts, and application key
 * authorization results) when the single-row "Settings" configuration has "enabled" on.
 * initializeThing copies that setting into _enabled, and every fire method returns at once while
 * it is false. Each fire method builds a BrilabexEvent with this thing's name as source and a
 * one-row InfoTable as data, then hands it to dispatchBackgroundEvent. User events get their data
 * from generateUserInfoTable and application key events from generateApplicationKeyInfoTable.
 * Because _enabled starts false, no event goes out until initializeThing has run.
 */
package com.brilabex.things.security;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Declares one single-row "Settings" table whose only field, "enabled", is a BOOLEAN with a
 * declared default of true, and which initializeThing reads.
 */
@BrilabexConfigurationTableDefinitions(tables = { 
	    @BrilabexConfigurationTableDefinition(name = "Settings", description = "General Settings",  isMultiRow = false, 
	        dataShape = @BrilabexDataShapeDefinition(fields = 
	        { 
	            @BrilabexFieldDefinition(name = "enabled", description = "Enable security events", baseType = "BOOLEAN", aspects = {"defaultValue:true", "friendlyName:Enable Security Events"}) 
	    	}) 
	    )
	}
)
@BrilabexEventDefinitions(events = { 

		@BrilabexEventDefinition(name = "LoginSucceeded", description = "Successful login event", dataShape = SecurityMonitorThing.SECURITY_EVENT_DATASHAPE),
        @BrilabexEventDefinition(name = "LoginFailed", description = "Failed login event", dataShape = SecurityMonitorThing.SECURITY_EVENT_DATASHAPE), 
        @BrilabexEventDefinition(name = "Logout", description = "Logout event", dataShape = SecurityMonitorThing.SECURITY_EVENT_DATASHAPE),
        
        @BrilabexEventDefinition(name = "ApplicationKeySucceeded", description = "Application key authorization succeeded event", dataShape = SecurityMonitorThing.APPKEY_SECURITY_EVENT_DATASHAPE),
        @BrilabexEventDefinition(name = "ApplicationKeyFailed", description = "Application key authorization failed event", dataShape = SecurityMonitorThing.APPKEY_SECURITY_EVENT_DATASHAPE)
})

public class SecurityMonitorThing extends Thing {

    // Data shape names used by the event definitions above: the three user events share one shape
    // and the two application key events share the other.
    public static final String SECURITY_EVENT_DATASHAPE = "SecurityEvent";
    public static final String APPKEY_SECURITY_EVENT_DATASHAPE = "ApplicationKeySecurityEvent";
    
    public static final String THING_NAME = "SecurityMonitor";

    // These must match the names in @BrilabexEventDefinitions, because an event is dispatched by
    // its name string.
    public static final String SUCCESSFUL_LOGIN_EVENT = "LoginSucceeded";
    public static final String FAILED_LOGIN_EVENT = "LoginFailed";
    public static final String LOGOUT_EVENT = "Logout";
    public static final String APPKEY_SUCCEEDED_EVENT = "ApplicationKeySucceeded";
    public static final String APPKEY_FAILED_EVENT = "ApplicationKeyFailed";

    // Gate for every fire method; false until initializeThing reads the configuration.
    public boolean _enabled = false;
	
	@Override
	public void initializeThing() throws Exception
	{
        // Reads row values from the single-row "Settings" table, passing Boolean.FALSE as the
        // fallback, and sets the gate before the base class initialization runs.
        _enabled = (Boolean) getConfigurationData().getValueWithDefault("Settings", "enabled", Boolean.FALSE);
		super.initializeThing();		
	}
	
	// Does nothing while disabled; otherwise sends a LoginSucceeded event carrying the user and
	// message.
	public void fireSuccessfulLoginEvent(String user, String message) throws Exception
	{
	    if(!_enabled) { return; }
	    
    	BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setEventName(SUCCESSFUL_LOGIN_EVENT);
        event.setEventData(generateUserInfoTable(user, message));
        
        // The event name must match a declared event definition, which is why the name constants
        // mirror the annotation.
        dispatchBackgroundEvent(event);
	}
	
	public void fireFailedLoginEvent(String user, String message) throws Exception
	{
        if(!_enabled) { return; }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setEventName(FAILED_LOGIN_EVENT);
        event.setEventData(generateUserInfoTable(user, message));
        
        dispatchBackgroundEvent(event);
	}
	
	// Same flow as the login events, but the data row carries "applicationKey" instead of "user"
	// to fit the application key event shape.
	public void fireSuccessfulApplicationKeyEvent(String appKey, String message) throws Exception
	{
	    if (!_enabled) { return; }
	    
	    BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setEventName(APPKEY_SUCCEEDED_EVENT);
        event.setEventData(generateApplicationKeyInfoTable(appKey, message));
        dispatchBackgroundEvent(event);
	}
	
	public void fireFailedApplicationKeyEvent(String appKey, String message) throws Exception
	{
	    if (!_enabled) { return; }
	    
	    BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setEventName(APPKEY_FAILED_EVENT);
        event.setEventData(generateApplicationKeyInfoTable(appKey, message));
        dispatchBackgroundEvent(event);
	}
	
	public void fireLogoutEvent(String user, String message) throws Exception
	{
        if(!_enabled) { return; }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setEventName(LOGOUT_EVENT);
        event.setEventData(generateUserInfoTable(user, message));
        
        dispatchBackgroundEvent(event);
    }

    // Builds a table with two STRING fields and exactly one row; for ("admin", "bad password") the
    // row is user=admin, message=bad password. Values are put by field name, so the order of the
    // put calls need not follow the field order.
    public InfoTable generateUserInfoTable(String user, String message)
    {
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("message", BaseTypes.STRING));
        it.addField(new FieldDefinition("user", BaseTypes.STRING));
        
        ValueCollection values = new ValueCollection();
        values.put("user", new StringPrimitive(user));
        values.put("message", new StringPrimitive(message));
        it.addRow(values);
        
        return it;
    }
    
    // Application key counterpart of generateUserInfoTable: one row with applicationKey and
    // message, for example ("key1", "expired") gives applicationKey=key1, message=expired.
    public InfoTable generateApplicationKeyInfoTable(String appKey, String message)
    {
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("applicationKey", BaseTypes.STRING));
        it.addField(new FieldDefinition("message", BaseTypes.STRING));
        
        ValueCollection values = new ValueCollection();
        values.put("applicationKey", new StringPrimitive(appKey));
        values.put("message", new StringPrimitive(message));
        it.addRow(values);
        
        return it;
    }
    

	
}

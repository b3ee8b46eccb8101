/*
 * Records one configuration change (when, by whom, on which entity, what action and why) and
 * converts it to and from a value collection or InfoTable row, XML attributes and a JSON object.
 * Both parsers start from the no-argument constructor, so they read the current thread's security
 * context before overwriting user and timestamp with the parsed values. The entity reference lives
 * only in memory: none of the conversions writes or reads it.
 */
package com.brilabex.logging;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An class that represents a configuration change that has occurred in BrilaBex
 */
public class ConfigurationChange {

/* ***************************** MEMBER VARIABLES ************************** */
    
    private DateTime _timestamp;
    private String _user = "";
    private EntityReference _entityReference = new EntityReference();
    /**
     * Stays UNKNOWN unless set; fromXML also uses UNKNOWN for a missing or unrecognized action,
     * and fromJSON uses it when the key is absent.
     */
    private ConfigurationChangeAction _action = ConfigurationChangeAction.UNKNOWN;
    /**
     * Kept non-null by this default and by the null check in the two-argument constructor, since
     * toString calls length on it.
     */
    private String _reason = "";
    
/* ***************************** CONSTRUCTORS ****************************** */
    
    public ConfigurationChange(){
        // Stamps the change with the current time and the current thread's security-context user,
        // so construction depends on a security context being available on this thread.
        this.setTimestamp(new DateTime());                                      // Use joda-time library.
        this.setUser(ThreadLocalContext.getSecurityContext().getName());        // Use security context to set name.
    }
    
    public ConfigurationChange( RootEntity entity, String reason ){             // Use entity to retrieve Entity Reference.
        // this() runs first so timestamp and user are set before the entity and reason; a null
        // reason leaves the empty default in place.
        this();
        this.setEntityReference( new EntityReference( entity ));
        if (reason != null){
            this.setReason ( reason );
        }
    }
    
/* ***************************** GETTERS/SETTERS *************************** */
    
    public DateTime getTimestamp() {
        return _timestamp;
    }
    
    public void setTimestamp(DateTime value) {
        _timestamp = value;
    }

    public String getUser() {
        return _user;
    }
    
    public void setUser(String value) {
        _user = value;
    }
    
    public EntityReference getEntityReference() {
        return _entityReference;
    }
    
    public void setEntityReference(EntityReference value) {
        _entityReference = value;
    }
    
    public ConfigurationChangeAction getConfigurationChangeAction() {
        return _action;
    }
    
    public void setConfigurationChangeAction(ConfigurationChangeAction value) {
        _action = value;
    }
    
    public String getReason() {
        return _reason;
    }
    
    public void setReason(String value) {
        _reason = value;
    }
    
/* ************************** TYPE CONVERSIONS ***************************** */
    
    public ValueCollection toValueCollection() {
        ValueCollection entryValues = new ValueCollection();
        // Keys match the XML attribute names and JSON keys, and the action is stored by its enum
        // name.
        entryValues.put("timestamp", new DatetimePrimitive( this.getTimestamp()));
        entryValues.put("user", new StringPrimitive( this.getUser()));
        entryValues.put("changeReason", new StringPrimitive( this.getReason()));
        entryValues.put("changeAction", new StringPrimitive( this.getConfigurationChangeAction().name()));
        return entryValues;
    }
    
    public InfoTable toInfoTable() {
        // Use factory to create a new instance of a table from a type with the given name.
        try {
            // The table is built from the ConfigurationChange type and holds this change as its
            // single row; any failure returns null, so callers must check the result.
            InfoTable dt = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChange);
            dt.addRow(this.toValueCollection());
            return dt;
        } catch ( Exception ex ) {
            return null;
        }
    }
    
    @Override
    public String toString() {
        String change = "";
        // Block markers print only the action name and drop any reason; other actions append the
        // reason when it is non-empty, e.g. a reason of "rename" adds ", reason = rename".
        if (_action == ConfigurationChangeAction.BEGIN_BLOCK_CHANGE 
                || _action == ConfigurationChangeAction.END_BLOCK_CHANGE
                || _action == ConfigurationChangeAction.ABORT_BLOCK_CHANGE){
            
            change = "action = " + _action.name();
        } else {
            change = "action = " + _action;
            if (this._reason.length() > 0){
                change += ", reason = " + this._reason;
            }
        }
        return change;
    }
    
/* ************************************************************************* */
    
    public static ConfigurationChange fromXML(Element element) throws Exception {
        ConfigurationChange change = new ConfigurationChange();
        
        // Use XML elements and parse date time.
        try{
            change.setTimestamp(DateUtilities.parseDateTime(element.getAttribute("timestamp")));
        }catch(Exception eParse) {
            // If parsing throws, the timestamp falls back to epoch millisecond 0 rather than
            // aborting the whole parse.
            change.setTimestamp(new DateTime(0));
        }
        
        try{
            // DOM returns an empty string for a missing attribute, and valueOf rejects both that
            // and unknown names, which lands in the UNKNOWN branch.
            ConfigurationChangeAction action = ConfigurationChangeAction.valueOf(element.getAttribute("changeAction"));
            change.setConfigurationChangeAction(action);
        }catch(Exception eParse) {
            change.setConfigurationChangeAction(ConfigurationChangeAction.UNKNOWN);
        }
        
        // Missing user or reason attributes become empty strings, replacing the security-context
        // user set by the constructor.
        change.setUser(element.getAttribute("user"));
        change.setReason(element.getAttribute("changeReason"));        
        return change;
    }
    
    public Element toXML(Document doc, String name) {
        Element element = doc.createElement(name);
        element.setAttribute("timestamp", DateUtilities.formatDateTime(this.getTimestamp()));
        element.setAttribute("changeAction", this.getConfigurationChangeAction().name());
        element.setAttribute("user", this.getUser());
        element.setAttribute("changeReason", this.getReason());
        return element;
    }
 
/* ************************************************************************* */
    
    public static ConfigurationChange fromJSON(JSONObject jsonObject) throws Exception {
        ConfigurationChange change = new ConfigurationChange();
        // Set members for configuration change.
        change.setTimestamp(new DateTime(jsonObject.optLong("timestamp", 0)));
       
        // Only an absent key defaults to UNKNOWN; a present but unrecognized name makes valueOf
        // throw IllegalArgumentException out of this method.
        change.setConfigurationChangeAction(ConfigurationChangeAction.valueOf(jsonObject.optString("changeAction", "UNKNOWN")));
       
        // Absent keys give empty strings, matching toJSON leaving out empty user and reason, so a
        // round trip keeps them empty.
        change.setUser(jsonObject.optString("user", ""));
        
        change.setReason(jsonObject.optString("changeReason", ""));
        
        return change;
    }
    
    public JSONObject toJSON() throws Exception {
        
        JSONObject jsonObject = JSONUtilities.createJSON();
        // Written as milliseconds so fromJSON can rebuild it with new DateTime(long).
        jsonObject.put("timestamp", this.getTimestamp().getMillis());
        jsonObject.put("changeAction", this.getConfigurationChangeAction().name());
        
        // The user and reason keys are written only when isNonEmpty holds for them; fromJSON reads
        // a missing key back as an empty string.
        if (StringUtilities.isNonEmpty(this.getUser())) {
            jsonObject.put("user", this.getUser());
        }
        
        if (StringUtilities.isNonEmpty(this.getReason())) {
            jsonObject.put("changeReason", this.getReason());
        }
        return jsonObject;
    }
    
}

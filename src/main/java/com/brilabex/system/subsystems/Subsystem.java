/*
 * Base class for a platform subsystem. It keeps the enabled, auto-start and running flags, a
 * lifecycle state, and the configuration attributes that are persisted to and from XML or JSON.
 * The admin-only Start, Stop and Restart services run through startInternal and stopInternal.
 * Those methods update the flags and state around the protected hooks initializeSubsystem,
 * startSubsystem and stopSubsystem, which subclasses override. Entity initialization calls
 * initializeSubsystem once, after the configuration table structure and the base entity are set
 * up.
 */
package com.brilabex.system.subsystems;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Lifecycle, monitoring and persistence behaviour shared by concrete subsystems, which normally
 * override only the protected hooks and the metrics methods.
 */
public class Subsystem extends ExtensibleRootEntity {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Subsystem.class);

    public static final String METRICS_DATA_SHAPE = "BrilabexMetric";
    public static final boolean DEFAULT_RUNNING = false;
    public static final boolean DEFAULT_ENABLED = false;
    public static final boolean DEFAULT_AUTOSTART = false;

    /**
     * Key names for thread-pool settings; the first, second and fourth strings are the same keys
     * EventRouter reads from its configuration table.
     */
    public class CommonSettings {
        public static final String MinThreadSize = "minimumThreadPoolSize";
        public static final String MaxThreadSize = "maximumThreadPoolSize";
        public static final String MaxThreadLife = "maximumThreadLife";
        public static final String MaxQueueSize = "maximumQueueSize";
    }

    /**
     * Kept as an opaque string: it is copied verbatim to and from XML and JSON and is not
     * interpreted in this class.
     */
    protected String _dependsOn = "";
    /**
     * Tracked separately from _subsystemState; startInternal and stopInternal update both, but
     * setRunning and isRunningChanged change only this flag.
     */
    protected boolean _isRunning = DEFAULT_RUNNING;
    protected boolean _isEnabled = DEFAULT_ENABLED;
    protected boolean _isAutoStart = DEFAULT_AUTOSTART;
    protected String _friendlyName = "";
    protected SubsystemState _subsystemState = SubsystemState.STOPPED;
    protected String _className = "";

    public Subsystem() {
        super();
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public void setEnabled(boolean value) {
        _isEnabled = value;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }

    public void setFriendlyName(String value) {
        _friendlyName = value;
    }

    public String getClassName() {
        return _className;
    }

    public void setClassName(String value) {
        _className = value;
    }

    /**
     * The configuration table structure is updated before the base entity initializes, and the
     * subclass hook runs last so it can read settings the base initialization has loaded.
     */
    @Override
    public void initializeEntity() throws Exception {
        updateConfigurationTableStructure();
        super.initializeEntity();
        initializeSubsystem();
    }

    public SubsystemState getSubsystemState() {
        return _subsystemState;
    }

    public void setSubsystemState(SubsystemState value) {
        _subsystemState = value;
    }

    /**
     * Initialization of subsystem on entity initialization
     */
    protected void initializeSubsystem() throws Exception {
    }

    /**
     * Subsystem start internalized
     */
    protected void startSubsystem() throws Exception {
    }

    /**
     * Subsystem stop for internalized subsystems
     */
    protected void stopSubsystem() throws Exception {
    }

    /**
     * Annotated as a remotely callable service; subclasses may override it to refuse the call
     * while still being driven through startInternal.
     */
    @BrilabexServiceDefinition(name = "Start", description = "Starts the sub-system", category = "Lifecycle")
    public void Start() throws Exception {
        startInternal();
    }

    /**
     * Checks authorization before touching any state, so an unauthorized caller leaves the flags
     * unchanged. Calling it on a subsystem that is already running does nothing.
     */
    public void startInternal() throws Exception {
        checkAuthorization();

        // A disabled subsystem is marked DISABLED even if it was previously STOPPED, and the
        // exception tells the caller why nothing started.
        if (!isEnabled()) {
            setSubsystemState(SubsystemState.DISABLED);
            throw new Exception("Cannot start " + getName() + ". Subsystem is not enabled.");
        }

        if (!isRunning()) {
            _logger.info("Starting Subsystem [" + this.getName() + "]");
            try {
                startSubsystem();
            } catch (Throwable eStart) {
                setSubsystemState(SubsystemState.ERROR);
                throw eStart;
            }
            setRunning(true);
            setSubsystemState(SubsystemState.RUNNING);
        }
    }

    @BrilabexServiceDefinition(name = "Stop", description = "Stops the sub-system", category = "Lifecycle")
    public void Stop() throws Exception {
        stopInternal();
    }

    public void stopInternal() throws Exception {
        checkAuthorization();

        if (isRunning()) {
            _logger.info("Stopping Subsystem [" + this.getName() + "]");
            // The running flag is cleared before stopSubsystem runs. If the hook throws, isRunning
            // reports false while the state keeps its previous value, for example RUNNING.
            setRunning(false);
            stopSubsystem();
            setSubsystemState(SubsystemState.STOPPED);
        }
    }

    @BrilabexServiceDefinition(name = "IsRunning", description = "Check the run status of this subsystem", category = "Lifecycle")
    @BrilabexServiceResult(name = "result", description = "Run status", baseType = "BOOLEAN")
    public Boolean IsRunning() throws Exception {
        return isRunning();
    }

    /**
     * Goes through the overridable Stop and Start rather than the internal methods. A subclass
     * whose Stop or Start throws therefore makes Restart throw as well. Authorization is checked
     * again inside both calls.
     */
    @BrilabexServiceDefinition(name = "Restart", description = "Stops and restarts the sub-system", category = "Lifecycle")
    public void Restart() throws Exception {
        checkAuthorization();
        Stop();
        Start();
    }

    @BrilabexServiceDefinition(name = "GetSubsystemState", description = "Get the subscriber state", category = "Monitoring")
    @BrilabexServiceResult(name = "result", description = "Current subscriber state", baseType = "STRING")
    public String GetSubsystemState() throws Exception {
        // Returns the enum constant name, for example "RUNNING" or "ERROR".
        return getSubsystemState().name();
    }

    @BrilabexServiceDefinition(name = "GetPerformanceMetrics", description = "Get information on how the subsystem is performing")
    @BrilabexServiceResult(name = "result", description = "Performance metrics", baseType = "INFOTABLE", aspects = {
            "dataShape:" + METRICS_DATA_SHAPE})
    public InfoTable GetPerformanceMetrics() throws Exception {
        return getSubsystemPerformanceMetrics();
    }

    @BrilabexServiceDefinition(name = "ResetPerformanceMetrics", description = "Get information on how the subsystem is performing")
    @BrilabexServiceResult(name = "result", baseType = "NOTHING")
    public void ResetPerformanceMetrics() throws Exception {
        resetSubsystemPerformanceMetrics();
    }

    /**
     * Get information on subsystem performance if it exists
     */
    protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
        // The default returns an empty table, so subsystems without metrics still answer the
        // service.
        return new InfoTable();
    }

    /**
     * Reset subsystem performance information if it exists
     */
    protected void resetSubsystemPerformanceMetrics() {
    }

    public static final String PROPERTY_ISRUNNING = "IsRunning";

    public boolean isRunning() {
        return _isRunning;
    }

    public void setRunning(boolean value) {
        _isRunning = value;
    }

    public String getDependsOn() {
        return _dependsOn;
    }

    public void setDependsOn(String value) {
        _dependsOn = value;
    }

    public boolean isAutoStart() {
        return _isAutoStart;
    }

    public void setAutoStart(boolean value) {
        _isAutoStart = value;
    }

    /**
     * Updates only the running flag; the lifecycle state is left as it was.
     */
    public void isRunningChanged(Boolean running) throws Exception {
        setRunning(running);
    }

    /**
     * The caller's identity comes from the thread-local security context, so this must run on a
     * thread where that context has been set. Non-administrators get an unauthorized status.
     */
    protected final void checkAuthorization() throws InvalidRequestException {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("Brilabex Subsystems may only be managed By Administrators",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        return RelationshipTypes.BrilabexRelationshipTypes.Subsystem;
    }

    /*----------------------------------------------------------------------------------
     - XML Parser for creating a new instance
     ----------------------------------------------------------------------------------*/
    public static Subsystem fromXML(Element XMLNode) throws Exception {
        // Builds a plain Subsystem from the persisted attributes.
        Subsystem entity = new Subsystem();
        entity.readRootEntityFromXML(XMLNode);

        // DOM getAttribute returns an empty string for an absent attribute, so missing className,
        // friendlyName or dependsOn become empty strings rather than null.
        String className = XMLNode.getAttribute("className");
        entity.setClassName(className);

        String friendlyName = XMLNode.getAttribute("friendlyName");
        entity.setFriendlyName(friendlyName);

        String dependsOn = XMLNode.getAttribute("dependsOn");
        entity.setDependsOn(dependsOn);

        // Any parse failure falls back to the default of false instead of aborting the whole load.
        try {
            entity.setEnabled(StringUtilities.parseBoolean(XMLNode.getAttribute("enabled")));
        } catch (Exception eParse) {
            entity.setEnabled(DEFAULT_ENABLED);
        }

        try {
            entity.setAutoStart(StringUtilities.parseBoolean(XMLNode.getAttribute("autoStart")));
        } catch (Exception eParse) {
            entity.setAutoStart(DEFAULT_AUTOSTART);
        }

        entity.readFileResourceCollectionsFromXML(XMLNode);
        return entity;
    }

    /*----------------------------------------------------------------------------------
     - XML Generator for persistence
     ----------------------------------------------------------------------------------*/

    @Override
    public Element toXML(Document doc, String sNodeName) throws Exception {
        // build the base xml
        Element XMLNode = doc.createElement(sNodeName);
        writeRootEntityToXML(XMLNode);

        // These five attributes are exactly the ones fromXML reads back, so a written node
        // round-trips.
        XMLNode.setAttribute("friendlyName", getFriendlyName());
        XMLNode.setAttribute("className", getClassName());
        XMLNode.setAttribute("enabled", Boolean.toString(isEnabled()));
        XMLNode.setAttribute("autoStart", Boolean.toString(isAutoStart()));
        XMLNode.setAttribute("dependsOn", getDependsOn());
        return XMLNode;
    }

    /*----------------------------------------------------------------------------------
     - JSON Parser for creating a new instance
     ----------------------------------------------------------------------------------*/
    public static Subsystem fromJSON(JSONObject jsonSource) throws Exception {
        Subsystem entity = new Subsystem();
        entity.readRootEntityFromJSON(jsonSource);

        // org.json getString throws when the key is missing, so className and friendlyName are
        // required here. The remaining keys fall back to defaults.
        String className = jsonSource.getString("className");
        entity.setClassName(className);

        String friendlyName = jsonSource.getString("friendlyName");
        entity.setFriendlyName(friendlyName);

        // Unlike fromXML, this path reads no file resource collections.
        entity.setEnabled(jsonSource.optBoolean("enabled", DEFAULT_ENABLED));
        entity.setAutoStart(jsonSource.optBoolean("autoStart", DEFAULT_AUTOSTART));
        entity.setDependsOn(jsonSource.optString("dependsOn", ""));
        return entity;
    }

    /*----------------------------------------------------------------------------------
     - JSON Generator for persistence
     ----------------------------------------------------------------------------------*/

    @Override
    public JSONObject toJSON() throws Exception {
        // The keys match those read by fromJSON.
        JSONObject jsonDst = JSONUtilities.createJSON();
        writeRootEntityToJSON(jsonDst);

        jsonDst.put("friendlyName", getFriendlyName());
        jsonDst.put("className", getClassName());
        jsonDst.put("enabled", isEnabled());
        jsonDst.put("autoStart", isAutoStart());
        jsonDst.put("dependsOn", getDependsOn());
        return jsonDst;
    }

    public void logSubsystemSettings() {
    }
}

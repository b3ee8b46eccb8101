package com.brilabex.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.helpers.AlertHelper;
import com.brilabex.entities.helpers.BindingHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.NetworkUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.eventprocessing.EventRouter;
import com.brilabex.things.alerts.AlertCollection;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.bindings.IncomingPropertyBindingProcessor;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.OutgoingPropertyBindingProcessor;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.events.ActiveEventHandlerCollection;
import com.brilabex.things.events.ActiveSubscriptionCollection;
import com.brilabex.things.events.ThingStartEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.things.subscriptions.IncomingSubscriptionProcessor;
import com.brilabex.things.subscriptions.OutgoingSubscriptionProcessor;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(properties = {
    @BrilabexPropertyDefinition(name = "name", description = "Thing name",
        baseType = "STRING",
        category = "Metadata",
        isLocalOnly = true,
        aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "description", description = "Thing description",
        baseType = "STRING",
        category = "Metadata",
        isLocalOnly = true,
        aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template",
        baseType = "THINGTEMPLATENAME",
        category = "Metadata",
        isLocalOnly = true,
        aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags",
        baseType = "TAGS",
        category = "Metadata",
        isLocalOnly = true,
        aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})
})
@BrilabexEventDefinitions(events = {
    @BrilabexEventDefinition(name = "DataChange", description = "Data change event",
        dataShape ="DataChangeEvent",
        category="Data",
        isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property",
        dataShape ="AnyDataChangeEvent",
        category="Data",
        isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event",
        dataShape = "ThingStartEvent",
        category="Lifecycle",
        isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "Alert",
        description = "Alert event",
        dataShape ="AlertEvent",
        category="Alerts",
        isInvocable = false, isPropertyEvent = true, isLocalOnly = true ),
    @BrilabexEventDefinition(name = "AlertReset",
        description = "Alert reset event",
        dataShape ="AlertEvent",
        category="Alerts",
        isInvocable = false, isPropertyEvent = true, isLocalOnly = true  ),
    @BrilabexEventDefinition(name = "AlertAck",
        description = "Alert acknowledge event",
        dataShape ="AlertEvent",
        category="Alerts",
        isInvocable = false, isPropertyEvent = true, isLocalOnly = true  )
})
@BrilabexHandlerDefinitions(handlers = {
    @BrilabexHandlerDefinition(
        name = "Script",
        description = "Script handler",
        isUserDefinable = true,
        className = "com.brilabex.dsl.DSLServiceHandler"
    ),
    @BrilabexHandlerDefinition(
        name = "Reflection",
        description = "Reflection handler",
        isUserDefinable = false,
        className = "com.brilabex.handlers.ReflectionServiceHandler")
})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, 
                IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider
{
	public static final String ENTITYLIST_SHAPE = "EntityList";
	
	public static final String TYPE_THING = "Thing";
	public static final Double DEFAULT_DEPTH = 5.0;
	public static final String DEFAULT_SETTINGS_TABLE = "Settings";
	
	public static final int MAX_QUEUED_EVENTS = 128;

	// Names of the four built-in metadata properties declared in the class annotation; all are
	// local-only, read-only and not persisted.
	protected final static HashSet<String> BUILT_IN_PROPERTIES = new HashSet<String>(Arrays.asList(
											 "name", 
											 "description", 
											 "tags", 
											 "thingTemplate"));
	
	
	// Names of the six built-in events declared in the class annotation, including the three alert
	// events.
	protected final static HashSet<String> BUILT_IN_EVENTS = new HashSet<String>(Arrays.asList(
														"DataChange", 
														"AnyDataChange",
														"ThingStart",
														AlertConstants.ALERT_EVENT,
														AlertConstants.ALERTACK_EVENT,
														AlertConstants.ALERTRESET_EVENT));
	
	// Built-in events that relate to properties; ThingStart is the one built-in event left out.
	protected final static HashSet<String> PROPERTY_EVENTS = new HashSet<String>(Arrays.asList(
														"DataChange", 
														"AnyDataChange",
														AlertConstants.ALERT_EVENT,
														AlertConstants.ALERTACK_EVENT,
														AlertConstants.ALERTRESET_EVENT));
	
	// Services that stay available regardless of the Thing's state, so a disabled or failed Thing
	// can still be enabled, restarted or reconfigured.
	protected final static HashSet<String> ALWAYS_AVAILABLE_SERVICES = new HashSet<String>(Arrays.asList(
			"EnableThing",
            "RestartThing",
            "GetConfigurationChangeHistory",
            "GetSummaryInformation",
            "GetThingSummaryInformation",
            "GetConfigurationTable",
            "GetConfigurationTableRow",
            "SetConfigurationTable",
            "SetConfigurationTableRows"));
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);


	// Each processor and helper keeps a reference to this Thing, so none of them can be shared
	// between Things.
	public Thing()
	{
	    _incomingPropertyBindingProcessor = new IncomingPropertyBindingProcessor(this);
	    _outgoingPropertyBindingProcessor = new OutgoingPropertyBindingProcessor(this);

	    _incomingSubscriptionProcessor = new IncomingSubscriptionProcessor(this);
	    _outgoingSubscriptionProcessor = new OutgoingSubscriptionProcessor(this);
	    
	    _bindingHelper = new BindingHelper(this);
	    _alertHelper = new AlertHelper(this);
	}
	
	@Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() { return RelationshipTypes.BrilabexRelationshipTypes.Thing; }

    protected String _thingTemplateName = "";
    protected boolean _isPublished = false;

    protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();

    // ------------------------------------------------------------------------
    // Binding fields   
    // ------------------------------------------------------------------------
    protected RemoteServiceBindingCollection   _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
    protected LocalPropertyBindingCollection   _localPropertyBindingCollection = new LocalPropertyBindingCollection();
    protected RemotePropertyBindingCollection  _remotePropertyBindingCollection = new RemotePropertyBindingCollection();
    protected RemoteEventBindingCollection     _remoteEventBindingCollection = new RemoteEventBindingCollection();

    protected AlertConfigurationCollection _alertConfigurationCollection   = new AlertConfigurationCollection();
    
    // ------------------------------------------------------------------------
    // Thing Identifier
    // ------------------------------------------------------------------------
    protected String _identifier = "";
    protected String _effectiveIdentifier = null;

    
    protected ThingShapeInstance   _instanceShape = new ThingShapeInstance();
    public ThingShapeInstance getInstanceShape() { return _instanceShape; }   
    public void setInstanceShape(ThingShapeInstance value) { _instanceShape = value; }
    
    protected Object _initialValues = null;
    public Object getInitialValues() { return _initialValues; }   
    public void setInitialValues(Object initVals) { _initialValues = initVals; }
    
    public String getThingTemplateName() { return _thingTemplateName; }
    public void setThingTemplateName(String value) { _thingTemplateName = value; }
    
    
    protected boolean _isEnabled = false;
    
    protected EntityReferenceCollection _allImplementedThingShapes = new EntityReferenceCollection();

    protected ThingTemplate _thingTemplate = null;
	
	protected HashMap<String,ThingShape> _thingShapes = new HashMap<String,ThingShape>();

    // A new Thing starts OFF; only start() moves it to ON.
    protected ThingState _thingState = ThingState.OFF;
    protected EventRouter _eventRouter;
    protected OutgoingPropertyBindingProcessor  _outgoingPropertyBindingProcessor;
    protected IncomingPropertyBindingProcessor  _incomingPropertyBindingProcessor;

    protected IncomingSubscriptionProcessor _incomingSubscriptionProcessor;
    protected OutgoingSubscriptionProcessor _outgoingSubscriptionProcessor;
    
    protected HashSet<String> _dynamicSubscriptions = new HashSet<String>();
	
	protected ThingPropertyCollection _propertyCollection = new ThingPropertyCollection();
	
	protected AlertCollection _alertCollection = new AlertCollection();
	
	// Active event collection to keep track of the active event handlers and subscriptions
	protected ActiveEventHandlerCollection _activeLocalEventHandlers = new ActiveEventHandlerCollection();
	protected ActiveSubscriptionCollection _activeExternalSubscriptionCollection = new ActiveSubscriptionCollection();
	
	// The cached bindings from the model
    protected RemotePropertyBindingCollection _effectiveRemotePropertyBindings = new RemotePropertyBindingCollection();
    protected RemoteServiceBindingCollection _effectiveRemoteServiceBindings = new RemoteServiceBindingCollection();
	
    protected HashMap<String,String> _propertyBindingLookup = new HashMap<String,String>();
    
    protected BindingHelper _bindingHelper;
    protected AlertHelper _alertHelper;
    
    // Once set, stays true for the life of this instance, so the instance shape's handlers are
    // initialized at most once even across restarts.
    protected boolean _handlersInitialized = false;
    
    // Order matters: the template is resolved first, then the implemented shapes are cached and
    // the configuration table is shaped before properties are initialized. A property failure is
    // logged and leaves the Thing in ERROR instead of throwing, so the base initialization still
    // runs. In ERROR, initialize(), start() and stop() do nothing.
    @Override
    public void initializeEntity() throws Exception
    {
    	_thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(getThingTemplateName());
    	
    	// Get and cache the Thing Shapes we implement
    	cacheImplementedThingShapeReferences();

    	updateConfigurationTableStructure();
    	
    	try {
    		initializeProperties();
    	}
    	catch (Exception eInitialize) {
    		changeState(ThingState.ERROR);
    		_logger.error("Error Initializing Thing Properties " + getName() + " : " + eInitialize.getMessage());
    	}
    	
    	super.initializeEntity();

    }
    

    
    // Thing-specific cleanup runs only for an enabled Thing; a disabled one has nothing to
    // release.
    @Override
    public void cleanupEntity() throws Exception
    {
    	if(isEnabled()) cleanupThing();
    	
    }
    
    // Adds the instance shape's dependencies, each local binding's source Thing, the implemented
    // shapes and the template to the base dependencies.
    @Override
    public com.brilabex.entities.collections.EntityReferenceTypeMap getDependencies()
    {
    	EntityReferenceTypeMap dependencies = super.getDependencies();
    	
    	dependencies.addMembers(getInstanceShape().getDependencies());
    	
    	for(LocalPropertyBinding propertyBinding: getLocalPropertyBindings().values())
    	{
    		dependencies.addMember(new EntityReference(propertyBinding.getSourceThingName(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
    	}
    	
    	dependencies.addMembers(getImplementedThingShapes());
    	dependencies.addMember(new EntityReference(getThingTemplateName(), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate));
    	
    	return dependencies;
    }
    
    // Hook called before a property value is set; does nothing by default.
    protected void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception
    {
    }
    
    
	// The field is always updated, but the stored node is written only once the Thing has an ID.
	public void setPublished(boolean value)
	{
	    _isPublished = value;
	    
	    if(hasID()) NodeUtilities.setPropertyFromID(getID(), "published", _isPublished);
	}
	
    public boolean isPublished() { return _isPublished; }

	protected void processStartNotification() { }	
	
	public void fireStartEvent() throws Exception
	{
		dispatchEvent(ThingStartEvent.createThingStartEvent(this));
	}
	
    // Runs only for an enabled Thing in the ON state. A Thing in ERROR is not running, so this
    // does nothing for it. Relationships are removed first, then inbound subscriptions and
    // bindings are dropped before outbound ones. After that the Thing is stopped and cleaned up.
    public void deactivate() throws Exception
    {
    	if(isEnabled() && isRunning()) 
    	{
    		BrilaBexEntityManager.getInstance().removePropertyBindingRelationshipsForThing(new EntityReference(this));
    		BrilaBexEntityManager.getInstance().removeSubscriptionRelationshipsForThing(new EntityReference(this));
    		

    		if(_logger.isDebugEnabled()) _logger.debug("Deactivating inbound subscriptions for : " + getName());
    		
    		getIncomingSubscriptionProcessor().deactivateSubscribers();
    		
    		if(_logger.isDebugEnabled()) _logger.debug("Deactivating inbound bindings for : " + getName());
    		getIncomingPropertyBindingProcessor().deactivatePropertyBinders();
    		
    		if(_logger.isDebugEnabled()) _logger.debug("Deactivating outbound bindings for : " + getName());
    		getOutgoingPropertyBindingProcessor().deactivatePropertyBindings();
    		
    		if(_logger.isDebugEnabled()) _logger.debug("Deactivating outbound Subscriptions for : " + getName());
    		getOutgoingSubscriptionProcessor().deactivateSubscriptions();

    		if(_logger.isDebugEnabled()) _logger.debug("Deactivating completed for : " + getName());
    		
    		stop();
    		
    		if(_logger.isDebugEnabled()) _logger.debug("Stop completed for : " + getName());
    		
    		cleanupEntity();
    		
    		if(_logger.isDebugEnabled()) _logger.debug("Cleanup completed for : " + getName());
    	}
    }
    
    // Runs only for an enabled Thing that is not ON. Steps go in order: initialize, start,
    // connect, register relationships, then notify. initialize() and start() report failure
    // through ERROR state rather than by throwing, and the later steps still run.
    public void activate() throws Exception
    {
        if(_logger.isDebugEnabled()) _logger.debug("Activating Thing : " + getName());
        
        if(_logger.isDebugEnabled()) _logger.debug("Pre-Initialization Complete for : " + getName());

        
    	if(isEnabled() && !isRunning())
    	{
    		
    		if(_logger.isDebugEnabled()) _logger.debug("Thing Was Enabled: Continuing Activation " + getName());
    		
    		initialize();
    		if(_logger.isDebugEnabled()) _logger.debug("Thing Initialize Completed: " + getName());

    		if(_logger.isDebugEnabled()) _logger.debug("Thing Post-Initialize Completed: " + getName());

    		start();
    		if(_logger.isDebugEnabled()) _logger.debug("Thing Start Completed: " + getName());

    		activateConnections();
    		
    		BrilaBexEntityManager.getInstance().initializePropertyBindingRelationshipsForThing(this);
    		BrilaBexEntityManager.getInstance().initializeSubscriptionRelationshipsForThing(this);
    		
    		postStartNotification();
    	}
       
    }

    // Errors are logged, not thrown. A failure in processStartNotification skips the ThingStart
    // event.
    public void postStartNotification() {
    	
		try {
			processStartNotification();
			fireStartEvent();
			
		} catch(Exception e) {
    		_logger.error("Error Processing Post Start Notification In " + getName() + " : " + e.getMessage());
		}
    }
    
    // Outbound bindings and subscriptions are activated before inbound ones, the reverse of the
    // order deactivate() uses.
    public void activateConnections() throws Exception
    {
		getOutgoingPropertyBindingProcessor().activatePropertyBindings();
		if(_logger.isDebugEnabled()) _logger.debug("Thing Outbound Bindings Activated : " + getName());
		
		getOutgoingSubscriptionProcessor().activateSubscriptions();
		if(_logger.isDebugEnabled()) _logger.debug("Thing Outbound Subscriptions Activated : " + getName());
    
		getIncomingPropertyBindingProcessor().activatePropertyBinders();
		if(_logger.isDebugEnabled()) _logger.debug("Thing Inbound Bindings Activated : " + getName());
		
		getIncomingSubscriptionProcessor().activateSubscribers();
		if(_logger.isDebugEnabled()) _logger.debug("Thing Inbound Subscriptions Activated : " + getName());
		
    }
    
    // If the Thing is not running, deactivate() is a no-op, so this only activates it.
    public void restart() throws Exception
    {
    	
        if(_logger.isDebugEnabled()) _logger.debug("Restarting Thing (deactivate): " + getName());
        deactivate();
        if(_logger.isDebugEnabled()) _logger.debug("Restarting Thing (activate): " + getName());
        activate();       
        if(_logger.isDebugEnabled()) _logger.debug("Restarting Thing Complete: " + getName());
    }
    
    // Skipped entirely in ERROR. Subscription events and the event router are set up before the
    // subclass hook, and outbound bindings are assigned before remote bindings, subscriptions and
    // alerts. Any exception sets ERROR and is logged, not rethrown.
    public void initialize() 
    {
    	if(getState() != ThingState.ERROR)
    	{
    		try {
    			if(_logger.isDebugEnabled()) _logger.debug("Initializing Thing " + getName());
    			
		    	getIncomingSubscriptionProcessor().initializeEvents();
	    		_eventRouter = EventProcessingSubsystem.getSubsystemInstance().getEventRouter();
	    		
		    	initializeThing();
		    	
		    	getOutgoingPropertyBindingProcessor().assignBindings();
		    	
	    		initializeRemotePropertyBindings();
	    		initializeRemoteServiceBindings();
	    	
	    		// The flag is set before the call, so a failure inside initializeHandlers will not
	    		// cause a retry on the next initialize().
	    		if(!_handlersInitialized)
	    		{
	    			_handlersInitialized = true;
	    			getInstanceShape().initializeHandlers(this, this.getThingTemplate().getThingPackage(), null, new EntityReference(this));
	    		}
	    		
	    		initializeSubscriptions();
	    		initializeAlerts();
    		}
    		catch (Exception x) {
    			changeState(ThingState.ERROR);
    			LogUtilities.logInstanceError(getName(), _logger, "Thing State is being set to ERROR because it failed during the initialization phase: {}", x.getMessage());
    		}
    	}
    }
    
    // Subclass hooks; both do nothing by default.
    protected void initializeThing() throws Exception { }
    protected void cleanupThing() throws Exception { }
    
    // Final so subclasses customize startThing() instead. Alert states are set up before
    // startThing(), and the state becomes ON only if both succeed. Otherwise it becomes ERROR.
    public final void start() 
    {
    	if(getState() != ThingState.ERROR)
    	{
    		try {
	    		initializeAlertStates();
		    	startThing();   
		    	changeState(ThingState.ON);
    		}
    	    catch(Exception eStart) {
    	    	LogUtilities.logInstanceError(getName(), _logger, "ERROR starting: {}", eStart.getMessage());
    	    	changeState(ThingState.ERROR);
    	    }
    	}
    }
   
    // Final so subclasses customize stopThing() instead. The state goes to OFF before stopThing()
    // runs, so a failing stopThing() leaves ERROR, not ON.
    public final void stop()
    {
    	if(getState() != ThingState.ERROR)
    	{
	    	try {
	           	if(_logger.isDebugEnabled()) _logger.debug("Stopping thing " + getName());
	            changeState(ThingState.OFF);
	            stopThing();
	            if(_logger.isDebugEnabled()) _logger.debug("Stopped thing " + getName());
	        }
	        catch(Exception e) {
	        	changeState(ThingState.ERROR);
	        	LogUtilities.logInstanceError(getName(), _logger,"ERROR stopping: {}", e.getMessage());
	        }
    	}
    }
    
    // Subclass hooks; both do nothing by default.
    protected void startThing() throws Exception { }
    protected void stopThing() throws Exception { }
    
   
    
    // No transition rules are checked; any state may replace any other.
    public void changeState(ThingState state) {
    	_thingState = state;
    }
     
    // Only ON counts as running; OFF and ERROR do not.
    public boolean isRunning() {
        return getState() == ThingState.ON;
    }
    
    public ThingState getState(){
    	return _thingState;
    }
    
    // The Thing is taken out of every network that lists it before the base disposal runs.
    @Override
    public void dispose() throws Exception
    {
    		
        for (EntityReference networkReference : NetworkUtilities.getNetworks(this.getName())) 
		{
			NetworkManager.getInstance().getEntityDirect(networkReference.getName()).RemoveFromNetwork(this.getName());
			
		}
    	
    	super.dispose();
    }
    
    @Override
    public void cleanupRuntimeMemory()
    {
    	getInstanceShape().cleanupRuntimeMemory();
    	
    	cleanupPersistentProperties();
    }
    
    // Removes stored node properties whose names follow the persistent-property pattern but no
    // longer match a persistent definition. That covers a definition that is missing or marked not
    // persistent. Other node properties are never touched, and nothing happens without an ID.
    public void cleanupPersistentProperties()
    {
    	if(this.hasID())
    	{
	    	ArrayList<String> propertyNames = NodeUtilities.getPropertyNamesFromID(getID());
	
	    	ArrayList<String> propertiesToDelete = new ArrayList<String>();
	    	for(String propertyName: propertyNames)
	    	{
	    		if(ThingUtilities.isPersistentPropertyName(propertyName))
	    		{
	    			PropertyDefinition propertyDefinition = getInstancePropertyDefinition(ThingUtilities.extractPropertyName(propertyName));
	    			
	    			if(propertyDefinition != null) 
					{
						if(!propertyDefinition.isPersistent()) 
						{
							propertiesToDelete.add(propertyName);
						}
					}
	    			else propertiesToDelete.add(propertyName);
				}
	    			
	    	}
	    	
	    	// Deletion happens only after the scan finishes, so the scan works over the node's
	    	// full list of names.
	    	for(String propertyName: propertiesToDelete)
	    	{
	    		_logger.warn("Deleting unused persistent property " + propertyName + " from " + getName());
	    		NodeUtilities.removePropertyFromID(getID(), propertyName);
	    	}
    	}
    }
    
    // Default for Things with no remote side: every call fails with not-implemented. Subclasses
    // that support remote services override this.
    protected InfoTable processRemoteService(IServiceProvider serviceProvider, 
			 				    			 ServiceDefinition service, 
			 				    			 ValueCollection params) throws Exception {
	
		throw new InvalidRequestException(this.getName() + " does not support remote services", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
	}

	@Override
	public RemoteEventBindingCollection getRemoteEventBindings() {
		return _remoteEventBindingCollection;
	}

	@Override
	public RemoteEventBinding getRemoteEventBinding(String name) {
		return _remoteEventBindingCollection.get(name);
	}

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

}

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
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.events.EventHandlerList;
import com.brilabex.things.events.SubscriptionStatus;
import java.util.Iterator;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.things.alerts.AlertDefinition;
import com.brilabex.things.alerts.AlertDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.websockets.subscriptions.EventSubscriptionManager;
import com.brilabex.websockets.subscriptions.PropertySubscriptionManager;
import org.joda.time.DateTime;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.bindings.PropertyBindingTarget;
import com.brilabex.things.events.AnyDataChangeEvent;
import com.brilabex.things.events.DataChangeEvent;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.VTQList;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.things.alerts.AlertUtilities;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.history.AlertHistoryManager;
import com.brilabex.things.alerts.summary.AlertSummaryManager;
import org.json.JSONObject;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.things.async.AsyncHandler;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.ImagePrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.brilabex.common.utils.JSONUtilities;
import org.w3c.dom.Node;

/**
 * The property names declared here are repeated literally in BUILT_IN_PROPERTIES, and the
 * non-alert event names in BUILT_IN_EVENTS, so renaming one of them means changing both places.
 * Every event here is declared with isInvocable = false, which is why fireEvent(String,
 * ValueCollection) refuses to fire any of them on request.
 */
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
	// Names the data shape that entity-list results use; the service methods further down pass the
	// literal "EntityList" to the InfoTable factory rather than this constant.
	public static final String ENTITYLIST_SHAPE = "EntityList";
	
	public static final String TYPE_THING = "Thing";
	public static final Double DEFAULT_DEPTH = 5.0;
	public static final String DEFAULT_SETTINGS_TABLE = "Settings";
	
	public static final int MAX_QUEUED_EVENTS = 128;

	// Checked by isBuiltInProperty; rawSetPropertyVTQ rejects writes to these names with
	// STATUS_FORBIDDEN. initializeProperties, SetTags and AddTags set their values with setVTQ
	// directly, which is how they still get filled.
	protected final static HashSet<String> BUILT_IN_PROPERTIES = new HashSet<String>(Arrays.asList(
											 "name", 
											 "description", 
											 "tags", 
											 "thingTemplate"));
	
	
	// dispatchEvent and dispatchBackgroundEvent consult this set so that these events are never
	// forwarded to the federation subsystem, even when the Thing is published.
	protected final static HashSet<String> BUILT_IN_EVENTS = new HashSet<String>(Arrays.asList(
														"DataChange", 
														"AnyDataChange",
														"ThingStart",
														AlertConstants.ALERT_EVENT,
														AlertConstants.ALERTACK_EVENT,
														AlertConstants.ALERTRESET_EVENT));
	
	// In AddDynamicSubscription and RemoveDynamicSubscription only an event named here gets the
	// source property recorded on the subscription; ThingStart is absent, so a property name given
	// with it is not recorded.
	protected final static HashSet<String> PROPERTY_EVENTS = new HashSet<String>(Arrays.asList(
														"DataChange", 
														"AnyDataChange",
														AlertConstants.ALERT_EVENT,
														AlertConstants.ALERTACK_EVENT,
														AlertConstants.ALERTRESET_EVENT));
	
	// processServiceRequestDirect lets these services run on a Thing that is disabled or not
	// running, together with ENTITY_EDITING_SERVICES. EnableThing is listed, so a disabled Thing
	// can still be enabled; DisableThing is not, so disabling requires the Thing to be enabled and
	// running.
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
	
	// Static and shared by every instance and subclass; instance-specific errors add the Thing
	// name through LogUtilities.logInstanceError or the message text.
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);


	// The four processors and two helpers are each constructed with this Thing, and they are
	// created here rather than lazily so that their getters never return null even before
	// initializeEntity has run.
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

    // Resolved to _thingTemplate by initializeEntity through ThingTemplateManager; an empty name
    // is the default and is also what fromXML and fromJSON store when the source has none.
    protected String _thingTemplateName = "";
    // When true, rawSetPropertyVTQ forwards every detected property change and dispatchEvent
    // forwards non-built-in events to the federation subsystem. setPublished also writes this flag
    // to the persisted node.
    protected boolean _isPublished = false;

    // References to the shapes attached to this Thing itself, without template shapes;
    // cacheImplementedThingShapeReferences resolves them into _thingShapes.
    protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();

    // ------------------------------------------------------------------------
    // Binding fields   
    // ------------------------------------------------------------------------
    protected RemoteServiceBindingCollection   _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
    // The local binding collection is keyed by the bound property name; each entry names a source
    // Thing and source property, and setPropertyVTQ redirects writes for a bound property to that
    // source.
    protected LocalPropertyBindingCollection   _localPropertyBindingCollection = new LocalPropertyBindingCollection();
    // Only the bindings declared on this Thing; the effective set that isPropertyRemote consults
    // also merges template and shape bindings and is cached separately in
    // _effectiveRemotePropertyBindings.
    protected RemotePropertyBindingCollection  _remotePropertyBindingCollection = new RemotePropertyBindingCollection();
    protected RemoteEventBindingCollection     _remoteEventBindingCollection = new RemoteEventBindingCollection();

    // Alert settings declared on this Thing only; getEffectiveAlertConfiguration merges them last,
    // after the template and implemented shapes.
    protected AlertConfigurationCollection _alertConfigurationCollection   = new AlertConfigurationCollection();
    
    // ------------------------------------------------------------------------
    // Thing Identifier
    // ------------------------------------------------------------------------
    protected String _identifier = "";
    protected String _effectiveIdentifier = null;

    
    // The definitions local to this Thing; every single-name lookup (property, service, event,
    // mapping, handler) checks this shape first.
    protected ThingShapeInstance   _instanceShape = new ThingShapeInstance();
    public ThingShapeInstance getInstanceShape() { return _instanceShape; }   
    public void setInstanceShape(ThingShapeInstance value) { _instanceShape = value; }
    
    // Typed as Object because fromXML stores an XML element here and fromJSON stores a JSON
    // object.
    protected Object _initialValues = null;
    public Object getInitialValues() { return _initialValues; }   
    public void setInitialValues(Object initVals) { _initialValues = initVals; }
    
    public String getThingTemplateName() { return _thingTemplateName; }
    public void setThingTemplateName(String value) { _thingTemplateName = value; }
    
    
    // Starts false; setEnabled(false) runs deactivate before clearing it, and dispatchEvent,
    // processEvent and processServiceRequestDirect all check it.
    protected boolean _isEnabled = false;
    
    // Rebuilt by cacheImplementedThingShapeReferences from the template's effective shapes plus
    // every directly implemented shape that resolved; implementsShape, GetImplementedShapes and
    // the effective XML and JSON output read it.
    protected EntityReferenceCollection _allImplementedThingShapes = new EntityReferenceCollection();

    // Null until initializeEntity or setThingTemplate assigns it; most metadata, binding and alert
    // methods dereference it without a null check, so they need one of those calls first.
    protected ThingTemplate _thingTemplate = null;
	
	// Maps shape name to the resolved shape object for directly implemented shapes only; template
	// shapes are reached through the template instead.
	protected HashMap<String,ThingShape> _thingShapes = new HashMap<String,ThingShape>();

    // Begins OFF. Once a failure sets ERROR, initialize, start and stop all skip their work, and
    // deactivate and restart skip because the Thing is not running, so only a direct changeState
    // call leaves ERROR.
    protected ThingState _thingState = ThingState.OFF;
    // Assigned in initialize(); publish and publishLocalAsync use it without a null check, so
    // external and background publishing need initialize to have run.
    protected EventRouter _eventRouter;
    protected OutgoingPropertyBindingProcessor  _outgoingPropertyBindingProcessor;
    protected IncomingPropertyBindingProcessor  _incomingPropertyBindingProcessor;

    protected IncomingSubscriptionProcessor _incomingSubscriptionProcessor;
    protected OutgoingSubscriptionProcessor _outgoingSubscriptionProcessor;
    
    protected HashSet<String> _dynamicSubscriptions = new HashSet<String>();
	
	// Runtime property objects keyed by property name; initializeProperties replaces the whole
	// collection, and all property reads and writes go through it.
	protected ThingPropertyCollection _propertyCollection = new ThingPropertyCollection();
	
	// Maps a property name to its AlertList; initializeAlerts only adds lists that contain at
	// least one alert, and AddOrUpdateAlert adds lists on demand.
	protected AlertCollection _alertCollection = new AlertCollection();
	
	// Active event collection to keep track of the active event handlers and subscriptions
	protected ActiveEventHandlerCollection _activeLocalEventHandlers = new ActiveEventHandlerCollection();
	// Two levels: source Thing name, then event descriptor, then handler list; handleEvent finds
	// the handlers for an incoming event through event.getSource().
	protected ActiveSubscriptionCollection _activeExternalSubscriptionCollection = new ActiveSubscriptionCollection();
	
	// The cached bindings from the model
    protected RemotePropertyBindingCollection _effectiveRemotePropertyBindings = new RemotePropertyBindingCollection();
    protected RemoteServiceBindingCollection _effectiveRemoteServiceBindings = new RemoteServiceBindingCollection();
	
    // Maps a remote source property name to the local property name, filled by
    // initializeRemotePropertyBindings; a binding without a source name maps its own name to
    // itself.
    protected HashMap<String,String> _propertyBindingLookup = new HashMap<String,String>();
    
    protected BindingHelper _bindingHelper;
    protected AlertHelper _alertHelper;
    
    // Makes initialize() set up the instance shape's handlers only once, so a later activate after
    // deactivate (for example through restart) skips that step.
    protected boolean _handlersInitialized = false;
    
    // The template is resolved first because cacheImplementedThingShapeReferences and
    // initializeProperties both call getThingTemplate. A property failure sets ERROR and is logged
    // instead of thrown, so super.initializeEntity still runs, but the sticky ERROR state then
    // makes initialize and start skip during activation.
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
    

    
    // The cleanupThing hook only runs for an enabled Thing; deactivate calls this after stop while
    // the enabled flag is still set.
    @Override
    public void cleanupEntity() throws Exception
    {
    	if(isEnabled()) cleanupThing();
    	
    }
    
    // Adds to the inherited dependencies the instance shape's own dependencies, the source Thing
    // of every local property binding, each directly implemented shape and the template. For
    // example a Thing on template T1 with shape S1 and a binding to property P of Thing Pump gains
    // Pump, S1 and T1.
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
    
    // Hook run by setPropertyVTQ after write authorization and before the read-only check and the
    // actual write; an override can inspect or alter newValue, and an exception it throws aborts
    // the write.
    protected void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception
    {
    }
    
    
	// The flag always changes in memory, but it is only written to the persisted node when the
	// Thing already has an ID, so a Thing built by fromXML or fromJSON keeps it in memory only.
	public void setPublished(boolean value)
	{
	    _isPublished = value;
	    
	    if(hasID()) NodeUtilities.setPropertyFromID(getID(), "published", _isPublished);
	}
	
    public boolean isPublished() { return _isPublished; }

	// Hook run by postStartNotification just before the ThingStart event fires.
	protected void processStartNotification() { }	
	
	// dispatchEvent drops events unless the Thing is enabled and running, so this only has an
	// effect after start() has set the state to ON.
	public void fireStartEvent() throws Exception
	{
		dispatchEvent(ThingStartEvent.createThingStartEvent(this));
	}
	
    // Only acts on an enabled, running Thing. Relationship records go first, then inbound
    // subscriptions, inbound bindings, outbound bindings and outbound subscriptions, so nothing
    // keeps routing to this Thing while it stops. stop() then sets OFF and cleanupEntity calls the
    // cleanupThing hook because the enabled flag is still set; setEnabled(false) depends on that
    // by calling this before clearing the flag.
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
    
    // Only runs for an enabled Thing that is not already running. initialize builds handlers,
    // bindings, subscriptions and alerts, start sets ON, and connections are opened only after
    // that so incoming values and events meet a running Thing; the relationship records and the
    // ThingStart event come last.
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

    // Errors from the hook or from the ThingStart dispatch are logged and swallowed, so a failing
    // start notification never undoes an activation that already succeeded.
    public void postStartNotification() {
    	
		try {
			processStartNotification();
			fireStartEvent();
			
		} catch(Exception e) {
    		_logger.error("Error Processing Post Start Notification In " + getName() + " : " + e.getMessage());
		}
    }
    
    // Outbound bindings and subscriptions are activated before the inbound ones; deactivate tears
    // down inbound ones first, the reverse order.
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
    
    // Both halves are guarded: a disabled Thing skips both, and a Thing in ERROR is not running,
    // so deactivate skips it and initialize and start skip too; restart on its own does not clear
    // ERROR.
    public void restart() throws Exception
    {
    	
        if(_logger.isDebugEnabled()) _logger.debug("Restarting Thing (deactivate): " + getName());
        deactivate();
        if(_logger.isDebugEnabled()) _logger.debug("Restarting Thing (activate): " + getName());
        activate();       
        if(_logger.isDebugEnabled()) _logger.debug("Restarting Thing Complete: " + getName());
    }
    
    // Nothing happens in ERROR. Event subscription state is initialized before the router is
    // fetched, the initializeThing hook runs before bindings are assigned, and alerts are built
    // last because they need the properties. Any exception sets ERROR and is logged, not thrown,
    // so the caller continues to start(), which then skips.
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
	    	
	    		if(!_handlersInitialized)
	    		{
	    			_handlersInitialized = true;
	    			// Needs the template and its thing package, so a template that failed to
	    			// resolve ends up here as an exception and the ERROR state.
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
    
    // Subclass hook for setup that runs during initialize() after the event router is set and
    // before bindings are assigned; an exception it throws sets ERROR.
    protected void initializeThing() throws Exception { }
    // Subclass hook for teardown; cleanupEntity calls it only while the Thing is enabled.
    protected void cleanupThing() throws Exception { }
    
    // Final so subclasses extend startThing instead. Alert states are initialized before
    // startThing so alerts on persistent properties reflect the restored values, and ON is only
    // set after startThing succeeds; a failure sets ERROR.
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
   
    // OFF is set before stopThing runs, so during the hook setPropertyVTQ logs and ignores writes
    // and dispatchEvent drops events. A failure in the hook sets ERROR; a Thing already in ERROR
    // is left untouched.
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
    
    // Subclass hooks called from start() and stop(); the default implementations do nothing.
    protected void startThing() throws Exception { }
    protected void stopThing() throws Exception { }
    
   
    
    // Assigns without any transition check, so any state can follow any other; this is the only
    // way out of ERROR.
    public void changeState(ThingState state) {
    	_thingState = state;
    }
     
    // True only for ON; OFF and ERROR both count as not running.
    public boolean isRunning() {
        return getState() == ThingState.ON;
    }
    
    public ThingState getState(){
    	return _thingState;
    }
    
    // Removes this Thing from every network that lists it before the inherited disposal runs.
    @Override
    public void dispose() throws Exception
    {
    		
        for (EntityReference networkReference : NetworkUtilities.getNetworks(this.getName())) 
		{
			NetworkManager.getInstance().getEntityDirect(networkReference.getName()).RemoveFromNetwork(this.getName());
			
		}
    	
    	super.dispose();
    }
    
    // Frees instance-shape runtime memory and then prunes stored property values that no current
    // definition still calls persistent.
    @Override
    public void cleanupRuntimeMemory()
    {
    	getInstanceShape().cleanupRuntimeMemory();
    	
    	cleanupPersistentProperties();
    }
    
    // Reads every name stored on the persisted node and keeps only names that ThingUtilities
    // recognises as persistent property entries. An entry is deleted when its property no longer
    // has a definition or its definition is no longer persistent; for example, if a property Temp
    // is made non-persistent, each of its stored value, time and quality entries is removed and a
    // warning is logged. Nothing happens for a Thing without an ID.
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
	    	
	    	for(String propertyName: propertiesToDelete)
	    	{
	    		_logger.warn("Deleting unused persistent property " + propertyName + " from " + getName());
	    		NodeUtilities.removePropertyFromID(getID(), propertyName);
	    	}
    	}
    }
    
    // Reached from processServiceRequestDirect when isServiceRemote is true; this base version
    // always rejects with STATUS_NOT_IMPLEMENTED, so remote services need a subclass that
    // overrides it.
    protected InfoTable processRemoteService(IServiceProvider serviceProvider, 
			 				    			 ServiceDefinition service, 
			 				    			 ValueCollection params) throws Exception {
	
		throw new InvalidRequestException(this.getName() + " does not support remote services", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
	}

	// The binding accessors work on this Thing's own collections; a setter only swaps the
	// reference, and the effective remote caches stay as they were until
	// initializeRemotePropertyBindings or initializeRemoteServiceBindings runs.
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


	@Override
	public RemotePropertyBinding getRemotePropertyBinding(String name) {
		return _remotePropertyBindingCollection.get(name);
	}

	@Override
	public void setRemotePropertyBindings(RemotePropertyBindingCollection value) {
		_remotePropertyBindingCollection = value;
	}

	public BindingHelper getBindingHelper() {
		return _bindingHelper;
	}

	public OutgoingPropertyBindingProcessor getOutgoingPropertyBindingProcessor() {
		return _outgoingPropertyBindingProcessor;
	}

	public IncomingPropertyBindingProcessor getIncomingPropertyBindingProcessor() {
		return _incomingPropertyBindingProcessor;
	}

	// Delegates to the outbound binding processor, which tracks the Things this Thing's properties
	// are bound to.
	public EntityReferenceCollection getBoundThingList() {
		return this.getOutgoingPropertyBindingProcessor().getBoundThingList();
	}

	public IncomingSubscriptionProcessor getIncomingSubscriptionProcessor() {
		return _incomingSubscriptionProcessor;
	}

	public OutgoingSubscriptionProcessor getOutgoingSubscriptionProcessor() {
		return _outgoingSubscriptionProcessor;
	}

	public HashSet<String> getDynamicSubscriptions() {
		return _dynamicSubscriptions;
	}

	public ActiveEventHandlerCollection getActiveLocalEventHandlers() {
		return _activeLocalEventHandlers;
	}

	public ActiveSubscriptionCollection getActiveExternalSubscriptionCollection() {
		return _activeExternalSubscriptionCollection;
	}

	/**
	 * Creates a list of all the Things to which this Thing has subscribed.
	 *
	 * @return a list of Things which this Thing has subscribed.
	 */
	public EntityReferenceCollection getSubscribedThingList() {
		// Build a collection of all subscribed things from linked subscriptions
		EntityReferenceCollection subscribedThings = new EntityReferenceCollection();

		// Add any enabled subscriptions defined in the base Thing definition
		for (Subscription subscription : this.getInstanceShape().getSubscriptions().values()) {
			// Every block below adds the source Thing of an enabled subscription whose source is
			// non-empty; a subscription with an empty source listens to this Thing's own events
			// and is left out.
			if (subscription.isEnabled() && StringUtilities.isNonEmpty(subscription.getSource())) {
				subscribedThings.addMember(new EntityReference(subscription.getSource(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
			}
		}

		// Add any enabled subscriptions defined in the implemented ThingShapes
		for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
			for (Subscription subscription : thingShape.getInstanceShape().getSubscriptions().values()) {
				if (subscription.isEnabled() && StringUtilities.isNonEmpty(subscription.getSource())) {
					subscribedThings.addMember(new EntityReference(subscription.getSource(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
				}
			}
		}

		// Add any enabled subscriptions defined in the ThingPackage
		for (Subscription subscription : this.getThingTemplate().getThingPackage().getThingShape().getSubscriptions().values()) {
			if (subscription.isEnabled() && StringUtilities.isNonEmpty(subscription.getSource())) {
				subscribedThings.addMember(new EntityReference(subscription.getSource(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
			}
		}

		// Add any enabled subscriptions defined in the ThingTemplate
		try {
			// The template's effective subscriptions can throw; that failure is swallowed so the
			// list still holds the other four sources.
			for (Subscription subscription : this.getThingTemplate().getEffectiveInstanceSubscriptions().getSubscriptions().values()) {
				if (subscription.isEnabled() && StringUtilities.isNonEmpty(subscription.getSource())) {
					subscribedThings.addMember(new EntityReference(subscription.getSource(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
				}
			}
		} catch (Exception eGetSubscriptions) {
			// ignored
		}

		// Add any enabled subscriptions defined in the ThingTemplate's implemented ThingShapes
		for (ThingShape thingShape : this.getThingTemplate().getEffectiveImplementedShapeReferences().values()) {
			// Template shapes are walked as well as the Thing's own shapes, matching the five
			// sources that initializeSubscriptions activates.
			for (Subscription subscription : thingShape.getInstanceShape().getSubscriptions().values()) {
				if (subscription.isEnabled() && StringUtilities.isNonEmpty(subscription.getSource())) {
					subscribedThings.addMember(new EntityReference(subscription.getSource(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
				}
			}
		}

		return subscribedThings;
	}

	/** @return the collection of ThingShapes implemented directly by this Thing and by the Thingtemplate */
	public EntityReferenceCollection getAllImplementedThingShapes() {
		return _allImplementedThingShapes;
	}

	// Checks the combined set, so it is true for a shape inherited from the template as well as
	// one attached directly; it is false before cacheImplementedThingShapeReferences has run.
	public boolean implementsShape(String thingShape) {
		return _allImplementedThingShapes.containsMember(thingShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
	}

	// Returns the live map of directly implemented shapes, not a copy, and it holds only shapes
	// that resolved during cacheImplementedThingShapeReferences.
	public HashMap<String, ThingShape> getImplementedThingShapeReferences() {
		return _thingShapes;
	}

	/** @return the collection of ThingShapes directly implemented by this Thing */
	public EntityReferenceCollection getImplementedThingShapes() {
		return _implementedThingShapes;
	}

	/** Set the collection of ThingShapes directly implemented by this Thing */
	public void setImplementedThingShapes(EntityReferenceCollection value) {
		_implementedThingShapes = value;
	}

	// Walks the base template chain until it reaches null. For a template Pump whose base is
	// Device, whose base is null, the result is {Pump, Device}; with no template the set is empty.
	public HashSet<String> getImplementedThingTemplates() {
		HashSet<String> templates = new HashSet<String>();
		ThingTemplate template = this.getThingTemplate();
		while (template != null) {
			templates.add(template.getName());
			template = template.getBaseThingTemplate();
		}
		return templates;
	}

	/**
	 * Loads all the enabled Subscriptions into the active local and external event handler collections.
	 *
	 * @throws Exception
	 */
	protected void initializeSubscriptions() throws Exception {
		// Clear all previous subscriptions from active collections
		Subscription subscription;
		// New collections replace the old ones instead of being cleared, so handlers from a
		// previous activation, including dynamic subscriptions added by AddDynamicSubscription,
		// are all dropped and only subscriptions stored in the five model sources come back.
		_activeLocalEventHandlers = new ActiveEventHandlerCollection();
		_activeExternalSubscriptionCollection = new ActiveSubscriptionCollection();

		// Add subscriptions defined locally for this Thing
		for (Iterator<Subscription> iterator = this.getInstanceShape().getSubscriptions().values().iterator(); iterator.hasNext();) {
			subscription = iterator.next();
			// Only enabled subscriptions become active
			if (subscription.isEnabled()) {
				// A subscription on the instance shape finds its handler in the instance shape; an
				// enabled subscription without a handler is logged and skipped rather than failing
				// initialization.
				IServiceHandler handler = this.getInstanceShape().getEventHandler(subscription.getEventDescriptor());
				if (handler != null) {
					addActiveSubscription(subscription, handler, RelationshipTypes.BrilabexRelationshipTypes.Thing);
				} else {
					_logger.error("No Event Handler was defined in Thing " + this.getName() + " for " + subscription.getEventDescriptor());
				}
			}
		}

		// Add Subscriptions defined in ThingShapes directly implemented by this Thing
		for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
			for (Subscription iSub : thingShape.getInstanceShape().getSubscriptions().values()) {
				// Only enabled subscriptions become active
				if (iSub.isEnabled()) {
					// Shape subscriptions take their handler from the shape object itself, not
					// from this Thing's instance shape.
					IServiceHandler handler = thingShape.getEventHandler(iSub.getEventDescriptor());
					if (handler != null) {
						addActiveSubscription(iSub, handler, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
					} else {
						_logger.error("No Event Handler was defined in Thing Shape " + thingShape.getName() + " in Thing " + this.getName() + " for " + iSub.getEventDescriptor());
					}
				}
			}
		}

		// Add Subscriptions defined in ThingPackage implemented by this Thing
		for (Subscription iSub : this.getThingTemplate().getThingPackage().getThingShape().getSubscriptions().values()) {
			// Only enabled subscriptions become active
			if (iSub.isEnabled()) {
				// Handlers for package subscriptions come from the package's own shape, so the
				// package must be reachable through the template.
				IServiceHandler handler = this.getThingTemplate().getThingPackage().getThingShape().getEventHandler(iSub.getEventDescriptor());
				if (handler != null) {
					addActiveSubscription(iSub, handler, RelationshipTypes.BrilabexRelationshipTypes.ThingPackage);
				} else {
					_logger.error("No Event Handler was defined in Thing Package " + this.getThingTemplate().getThingPackage().getName() + " in Thing " + this.getName() + " for "
							+ iSub.getEventDescriptor());
				}
			}
		}

		// Add Subscriptions defined in ThingTemplate implemented by this Thing
		for (Subscription iSub : this.getThingTemplate().getEffectiveInstanceSubscriptions().getSubscriptions().values()) {
			// Only enabled subscriptions become active
			if (iSub.isEnabled()) {
				// The template resolves handlers for its effective subscriptions, which may come
				// from the template or a base template.
				IServiceHandler handler = this.getThingTemplate().getEventHandler(iSub.getEventDescriptor());
				if (handler != null) {
					addActiveSubscription(iSub, handler, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
				} else {
					_logger.error("No Event Handler was defined in Thing Template " + this.getThingTemplate().getName() + " in Thing " + this.getName() + " for " + iSub.getEventDescriptor());
				}
			}
		}

		// Add Subscriptions defined by ThingShapes directly implemented by this Thing's ThingTemplate
		for (Iterator<ThingShape> iter = this.getThingTemplate().getEffectiveImplementedShapeReferences().values().iterator(); iter.hasNext();) {
			// Template shapes are added after all other sources; subscriptions here are recorded
			// with the ThingShape relationship type like the directly implemented shapes.
			ThingShape thingShape = iter.next();

			for (Iterator<Subscription> iterator = thingShape.getInstanceShape().getSubscriptions().values().iterator(); iterator.hasNext();) {
				subscription = iterator.next();

				// Only enabled subscriptions become active
				if (subscription.isEnabled()) {
					IServiceHandler handler = thingShape.getEventHandler(subscription.getEventDescriptor());
					if (handler != null) {
						addActiveSubscription(subscription, handler, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
					} else {
						_logger.error("No Event Handler was defined in Thing Shape " + thingShape.getName() + " in Thing " + this.getName() + " for " + subscription.getEventDescriptor());
					}
				}
			}
		}
	}

	/** Registers the handler for the subscription's event, keyed by the subscription's source. */
	private void addActiveSubscription(Subscription subscription, IServiceHandler handler, RelationshipTypes.BrilabexRelationshipTypes type) {
		// An empty or null source means this Thing's own events, so the handler goes into the
		// local collection keyed by event descriptor. Otherwise the per-source collection is
		// created on first use. The handler is appended to the list for the descriptor, so two
		// subscriptions on the same event both run.
		String source = subscription.getSource();

		ActiveEventHandlerCollection eventCollection;

		// Find the general Collection
		if (StringUtilities.isNullOrEmpty(source)) {
			eventCollection = _activeLocalEventHandlers;
		} else {
			eventCollection = _activeExternalSubscriptionCollection.get(source);
			if (eventCollection == null) {
				eventCollection = new ActiveEventHandlerCollection();
				_activeExternalSubscriptionCollection.put(source, eventCollection);
			}
		}

		// Get the Event collection
		EventHandlerList eventHandlerList = eventCollection.get(subscription.getEventDescriptor());
		if (eventHandlerList == null) {
			eventHandlerList = new EventHandlerList();
			eventCollection.put(subscription.getEventDescriptor(), eventHandlerList);
		}

		// Place the event in the collection
		eventHandlerList.add(handler);
	}

	// Remove an active subscription
	private void removeActiveSubscription(Subscription subscription, IServiceHandler handler, RelationshipTypes.BrilabexRelationshipTypes type) {
		// Mirrors addActiveSubscription but returns quietly when the source collection or handler
		// list does not exist. An emptied list is removed so handleLocalEvent then reports that no
		// local handlers exist instead of iterating an empty list.
		String source = subscription.getSource();

		ActiveEventHandlerCollection eventCollection;

		// Find the general Collection
		if (StringUtilities.isNullOrEmpty(source)) {
			eventCollection = _activeLocalEventHandlers;
		} else {
			eventCollection = _activeExternalSubscriptionCollection.get(source);
			if (eventCollection == null) {
				return;
			}
		}

		// Get the Event collection
		EventHandlerList eventHandlerList = eventCollection.get(subscription.getEventDescriptor());
		if (eventHandlerList == null) {
			return;
		}

		// Remove the handler from the list
		eventHandlerList.remove(handler);

		// Remove empty EventHandlerList
		if (CollectionUtilities.isEmpty(eventHandlerList)) {
			eventCollection.remove(subscription.getEventDescriptor());
		}
	}

	// True when either this Thing's own handlers or some external subscriber wants the event.
	public boolean isSubscribed(String eventName) {
		return isLocallySubscribed(eventName) || isExternallySubscribed(eventName);
	}

	public boolean isLocallySubscribed(String eventName) {
		// A null status means the inbound processor has no entry for the event name, which is
		// treated as not subscribed.
		SubscriptionStatus localSubscriptionStatus = this.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(eventName);

		if (localSubscriptionStatus != null) {
			return localSubscriptionStatus.isSubscribed();
		} else {
			return false;
		}
	}

	public boolean isExternallySubscribed(String eventName) {
		SubscriptionStatus eventSubscriptionStatus = this.getIncomingSubscriptionProcessor().getEventSubscriptionStatus(eventName);

		if (eventSubscriptionStatus != null) {
			return eventSubscriptionStatus.isSubscribed();
		} else {
			return false;
		}
	}

	public String getEffectiveIdentifier() {

		// The identifier is computed once and cached. setIdentifier resets this cache, so a
		// changed identifier is picked up on the next call. For example,
		// identifier "Pump7" gives "*Pump7", and an empty identifier gives the Thing name.
		if (_effectiveIdentifier == null) {
			if (StringUtilities.isNonEmpty(_identifier)) {
				_effectiveIdentifier = '*' + _identifier;
			} else {
				_effectiveIdentifier = _name;
			}
		}
		return _effectiveIdentifier;
	}

	public String getIdentifier() {
		return _identifier;
	}

	// Null is ignored, so the identifier can be set to empty but not to null; clearing the cache
	// makes getEffectiveIdentifier recompute on its next call, and SetIdentifier uses this method
	// to roll back.
	public void setIdentifier(String value) {
		if (value != null) {
			_identifier = value;
			_effectiveIdentifier = null;
		}
	}

	// Backs the write refusal in rawSetPropertyVTQ.
	protected boolean isBuiltInProperty(String name) {
		return BUILT_IN_PROPERTIES.contains(name);
	}

	// Backs the federation filter in dispatchEvent and dispatchBackgroundEvent.
	protected boolean isBuiltInEvent(String name) {
		return BUILT_IN_EVENTS.contains(name);
	}

	// An unknown event name gives false instead of an exception.
	public boolean isPropertyEvent(String eventName) {
		EventDefinition definition = getInstanceEventDefinition(eventName);
		if (definition == null) {
			return false;
		}
		return definition.isPropertyEvent();
	}

	/**
	 * Enhances a model definition so that the property value services return the property data shapes and,
	 * for dynamic service shapes, entity data shapes are replaced by the Thing's data shape.
	 *
	 * @param metadata
	 */
	protected void enrichMetadata(ThingShapeDefinition metadata) throws Exception {
		// Get Property values - all properties in one data shape
		DataShapeDefinition effectivePropertyDataShape = metadata.getPropertyDefinitions().toDataShape();

		// The six property-value services must already be in the metadata, since
		// getServiceDefinition's result is cloned without a null check. Each definition is cloned
		// before its output shape changes so the definition held by the shape or template keeps
		// its generic output. The plain, VTQ and VTQA pairs share one generated shape each, so for
		// properties Temp and Mode both GetPropertyValues and GetNamedPropertyValues report a
		// shape with fields Temp and Mode.
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues");
		effectiveServiceDefinition = effectiveServiceDefinition.clone();
		effectiveServiceDefinition.setOutputDataShape(effectivePropertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// Get named Property values - all properties in one data shape
		effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValues");
		effectiveServiceDefinition = effectiveServiceDefinition.clone();
		effectiveServiceDefinition.setOutputDataShape(effectivePropertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// Get Property values
		DataShapeDefinition effectivePropertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();

		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ");
		effectiveServiceDefinition = effectiveServiceDefinition.clone();
		effectiveServiceDefinition.setOutputDataShape(effectivePropertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// Get named Property values
		effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQ");
		effectiveServiceDefinition = effectiveServiceDefinition.clone();
		effectiveServiceDefinition.setOutputDataShape(effectivePropertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// Get Property values
		DataShapeDefinition effectivePropertyVTQADataShape = metadata.getPropertyDefinitions().toVTQADataShape();

		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQA");
		effectiveServiceDefinition = effectiveServiceDefinition.clone();
		effectiveServiceDefinition.setOutputDataShape(effectivePropertyVTQADataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// Get named Property values
		effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQA");
		effectiveServiceDefinition = effectiveServiceDefinition.clone();
		effectiveServiceDefinition.setOutputDataShape(effectivePropertyVTQADataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

		// Only Things that also implement IDynamicServiceShape get the second pass, which swaps
		// each entity-data-shape placeholder in results and parameters for the Thing's own data
		// shape.
		if (this instanceof IDynamicServiceShape) {
			// We need to enhance the Result Type for all ServiceDefinitions and their Parameters with an
			// EntityDataShapeDefinition if our Thing is of that type.

			for (ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values()) {
				// Ensures each service definition is cloned at most once, whether the first reason
				// to clone is its result type or one of its parameters.
				boolean wasCloned = false;

				if (serviceDefinition.getResultType().isEntityDataShape()) {
					serviceDefinition = serviceDefinition.clone();
					wasCloned = true;
					serviceDefinition.getResultType().setLocalDataShape(((IDynamicServiceShape) this).getDataShape());
				}

				// Read after the possible clone, so the replacement fields below go into the
				// cloned definition's parameters.
				FieldDefinitionCollection params = serviceDefinition.getParameters();
				ArrayList<FieldDefinition> enhancedFields = new ArrayList<FieldDefinition>();
				for (FieldDefinition paramDefinition : params.values()) {
					if (paramDefinition.isEntityDataShape()) {
						if (!wasCloned) {
							serviceDefinition = serviceDefinition.clone();
							wasCloned = true;
						}
						// The parameter definition is cloned too before its data shape is set, and
						// the enhanced copies are collected here and written back in the loop
						// below.
						FieldDefinition enhancedParamDefinition = paramDefinition.clone();
						enhancedParamDefinition.setLocalDataShape(((IDynamicServiceShape) this).getDataShape());
						enhancedFields.add(enhancedParamDefinition);
					}
				}

				// We don't want to try to iterate the Parameters and replace the Field Definitions otherwise we get a concurrent modification exception
				for (FieldDefinition enhancedParamDefinition : enhancedFields) {
					serviceDefinition.getParameters().put(enhancedParamDefinition.getName(), enhancedParamDefinition);
				}

				// Put back even when nothing was cloned, in which case the same object is stored
				// under the same name.
				metadata.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
			}
		}
	}
	
	// Unlike getMetadata it takes every service definition, public or not, plus service
	// implementations, mappings and subscriptions. Layers are merged instance shape, direct
	// shapes, then template, so for a shared name the entry put last, the template's, is kept; the
	// property-value services are then rewritten by enrichMetadata. Needs _thingTemplate.
	public ThingShapeImplementation getExtendedShape() throws Exception {
		ThingShapeImplementation metadata = new ThingShapeImplementation();
		metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions());
		metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
		metadata.getServiceImplementations().putAll(getInstanceShape().getServiceImplementations());
		metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings());
		metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions());
		
		for(ThingShape shape : getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
			metadata.getServiceImplementations().putAll(shape.getInstanceShape().getServiceImplementations());
			metadata.getServiceMappings().putAll(shape.getInstanceShape().getServiceMappings());
			metadata.getSubscriptions().putAll(shape.getInstanceShape().getSubscriptions());
		}
		
		ThingShapeImplementation thingTemplateShape = _thingTemplate.getExtendedShape();
		metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingTemplateShape.getServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());
		metadata.getServiceImplementations().putAll(thingTemplateShape.getServiceImplementations());
		metadata.getServiceMappings().putAll(thingTemplateShape.getServiceMappings());
		metadata.getSubscriptions().putAll(thingTemplateShape.getSubscriptions());
		
		enrichMetadata(metadata);
		
		return metadata;
	}

	// Same as getMetadata; a Thing has no separate instance view.
	@Override
	public ThingShapeDefinition getInstanceMetadata() throws Exception {
		return getMetadata();
	}

	// Merges public service definitions only, with properties and events, in the order instance
	// shape, direct shapes, template, so the template's entry is the one kept for a shared name.
	// Needs _thingTemplate.
	@Override
	public ThingShapeDefinition getMetadata() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());

		for (ThingShape shape : getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getPublicServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
		}

		ThingShapeDefinition thingTemplateShape = _thingTemplate.getInstanceMetadata();
		metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingTemplateShape.getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());

		enrichMetadata(metadata);

		return metadata;
	}

	

	// These three are true when any layer (instance shape, template, direct shapes) defines the
	// name.
	public boolean hasPropertyDefinition(String name) {
		return (getInstancePropertyDefinition(name) != null);
	}

	public boolean hasServiceDefinition(String name) {
		return (getInstanceServiceDefinition(name) != null);
	}

	public boolean hasEventDefinition(String name) {
		return (getInstanceEventDefinition(name) != null);
	}

	// First match wins: the instance shape, then the template's effective definition, then the
	// direct shapes in map order. If a property Temp exists in both the template and shape S1, the
	// template's definition is returned; null comes back when no layer has it.
	@Override
	public PropertyDefinition getInstancePropertyDefinition(String name) {
		PropertyDefinition propertyDefinition = getInstanceShape().getPropertyDefinition(name);
		if (propertyDefinition != null) {
			return propertyDefinition;
		}

		propertyDefinition = getThingTemplate().getEffectivePropertyDefinition(name);
		if (propertyDefinition != null) {
			return propertyDefinition;
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			propertyDefinition = thingShape.getInstanceShape().getPropertyDefinition(name);
			if (propertyDefinition != null) {
				return propertyDefinition;
			}
		}
		return propertyDefinition;
	}

	// Same precedence as getInstancePropertyDefinition; processServiceRequest and
	// processServiceRequestDirect use this lookup to decide whether a service exists at all.
	@Override
	public ServiceDefinition getInstanceServiceDefinition(String name) {
		ServiceDefinition serviceDefinition = getInstanceShape().getServiceDefinition(name);
		if (serviceDefinition != null) {
			return serviceDefinition;
		}

		serviceDefinition = getThingTemplate().getEffectiveServiceDefinition(name);
		if (serviceDefinition != null) {
			return serviceDefinition;
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			serviceDefinition = thingShape.getInstanceShape().getServiceDefinition(name);
			if (serviceDefinition != null) {
				return serviceDefinition;
			}
		}
		return serviceDefinition;
	}

	// Same precedence, but for shapes the handler comes from the shape object rather than its
	// instance shape; AddDynamicSubscription and processServiceRequestDirect use it to find the
	// code to run.
	public IServiceHandler getInstanceServiceHandler(String name) {
		IServiceHandler serviceHandler = getInstanceShape().getServiceHandler(name);
		if (serviceHandler != null) {
			return serviceHandler;
		}

		serviceHandler = getThingTemplate().getEffectiveServiceHandler(name);
		if (serviceHandler != null) {
			return serviceHandler;
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			serviceHandler = thingShape.getServiceHandler(name);
			if (serviceHandler != null) {
				return serviceHandler;
			}
		}
		return serviceHandler;
	}

	

	// Effective and instance event definitions are the same lookup for a Thing.
	@Override
	public EventDefinition getEffectiveEventDefinition(String name) {
		return getInstanceEventDefinition(name);
	}

	// Same precedence as the property lookup; a null result makes isPropertyEvent false and
	// internalFireEvent throw.
	@Override
	public EventDefinition getInstanceEventDefinition(String name) {
		EventDefinition eventDefinition = getInstanceShape().getEventDefinition(name);
		if (eventDefinition != null) {
			return eventDefinition;
		}

		eventDefinition = getThingTemplate().getEffectiveEventDefinition(name);
		if (eventDefinition != null) {
			return eventDefinition;
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			eventDefinition = thingShape.getInstanceShape().getEventDefinition(name);
			if (eventDefinition != null) {
				return eventDefinition;
			}
		}
		return eventDefinition;
	}

	// Same three-layer first-match order for service mappings.
	@Override
	public ServiceMapping getInstanceServiceMapping(String name) {
		ServiceMapping serviceMapping = getInstanceShape().getServiceMapping(name);
		if (serviceMapping != null) {
			return serviceMapping;
		}

		serviceMapping = getThingTemplate().getEffectiveServiceMapping(name);
		if (serviceMapping != null) {
			return serviceMapping;
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			serviceMapping = thingShape.getInstanceShape().getServiceMapping(name);
			if (serviceMapping != null) {
				return serviceMapping;
			}
		}
		return serviceMapping;
	}

	// Builds the merged set in the order template, direct shapes, instance shape, so for a shared
	// name the instance shape's definition is the one kept. A template failure is logged and the
	// shape and instance definitions are still returned; initializeProperties creates one property
	// per entry here.
	@Override
	public PropertyDefinitionCollection getInstancePropertyDefinitions() {
		PropertyDefinitionCollection metadata = new PropertyDefinitionCollection();

		try {
			metadata.putAll(getThingTemplate().getEffectivePropertyDefinitions().getPropertyDefinitions());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getPropertyDefinitions());
		}

		metadata.putAll(getInstanceShape().getPropertyDefinitions());

		return metadata;
	}

	// Same merge order, all service definitions; the instance shape's entry is kept for a shared
	// name.
	@Override
	public ServiceDefinitionCollection getInstanceServiceDefinitions() {
		ServiceDefinitionCollection metadata = new ServiceDefinitionCollection();

		try {
			metadata.putAll(getThingTemplate().getEffectiveServiceDefinitions().getServiceDefinitions());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getServiceDefinitions());
		}

		metadata.putAll(getInstanceShape().getServiceDefinitions());

		return metadata;
	}

	// Same merge order but limited to public service definitions.
	@Override
	public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
		ServiceDefinitionCollection metadata = new ServiceDefinitionCollection();

		try {
			metadata.putAll(getThingTemplate().getEffectiveServiceDefinitions().getPublicServiceDefinitions());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getPublicServiceDefinitions());
		}

		metadata.putAll(getInstanceShape().getPublicServiceDefinitions());

		return metadata;
	}

	// Same merge order for event definitions.
	@Override
	public EventDefinitionCollection getInstanceEventDefinitions() {
		EventDefinitionCollection metadata = new EventDefinitionCollection();

		try {
			metadata.putAll(getThingTemplate().getEffectiveEventDefinitions().getEventDefinitions());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getEventDefinitions());
		}

		metadata.putAll(getInstanceShape().getEventDefinitions());

		return metadata;
	}

	// Same merge order for service mappings.
	@Override
	public ServiceMappingCollection getInstanceServiceMappings() {
		ServiceMappingCollection metadata = new ServiceMappingCollection();

		try {
			metadata.putAll(getThingTemplate().getEffectiveServiceMappings().getServiceMappings());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getServiceMappings());
		}

		metadata.putAll(getInstanceShape().getServiceMappings());

		return metadata;
	}

	/**
	 * Return the subscriptions of the thing template, the implemented Thing Shapes and the Thing itself.
	 * 
	 * @return The merged subscriptions collection.
	 */
	public SubscriptionCollection getInstanceSubscriptions() {
		// Same merge order; validateSubscriptions checks every subscription in this merged set.
		SubscriptionCollection metadata = new SubscriptionCollection();

		try {
			metadata.putAll(getThingTemplate().getEffectiveSubscriptions().getSubscriptions());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getSubscriptions());
		}

		metadata.putAll(getInstanceShape().getSubscriptions());

		return metadata;
	}

	// A fresh map replaces the old one so removed bindings disappear. For a binding named Temp
	// with source name T1 the lookup maps T1 to Temp; with an empty source name it maps Temp to
	// Temp.
	protected void initializeRemotePropertyBindings() {
		_effectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings();
		_propertyBindingLookup = new HashMap<>();
		for (RemotePropertyBinding binding : _effectiveRemotePropertyBindings.values()) {
			String name = binding.getName();
			String sourceName = binding.getSourceName();
			if (StringUtilities.isNullOrEmpty(sourceName)) {
				sourceName = name;
			}
			_propertyBindingLookup.put(sourceName, name);
		}
	}
	
	// Only refreshes the cache; isServiceRemote reads the cached set.
	protected void initializeRemoteServiceBindings() {
		_effectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings();
	}
	
	// Reads the cache, so it reflects bindings as of the last initializeRemotePropertyBindings
	// call, which initialize() and the remote property binding services make.
	protected boolean isPropertyRemote(String propertyName) {
		return _effectiveRemotePropertyBindings.containsKey(propertyName);
	}
	
	// A service counts as remote either by its own definition flag or by a cached remote service
	// binding with its name.
	protected boolean isServiceRemote(ServiceDefinition serviceDefinition) {
		if (serviceDefinition.isRemote()) {
			return true;
		}
		return _effectiveRemoteServiceBindings.containsKey(serviceDefinition.getName());
	}
	
	
	/**
	 * Returns all of the effective local property binding for this Thing. This does not include any
	 * remote bindings.
	 * @return A collection of the local property bindings
	 */
	public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() {
		// Merged in the order template, direct shapes, this Thing, so a binding on this Thing is
		// the one kept for a shared property name; a template failure is logged and the rest still
		// returned.
		LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();

		try {
			bindings.putAll(getThingTemplate().getEffectiveLocalPropertyBindings());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			bindings.putAll(thingShape.getLocalPropertyBindings());
		}

		bindings.putAll(getLocalPropertyBindings());

		return bindings;
	}
	
	/**
	 * Returns all of the effective remote property bindings for this Thing. This does not include any
	 * local bindings.
	 * @return A collection of the remote property bindings
	 */
	public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() {
		// Same merge order for remote property bindings; initializeRemotePropertyBindings caches
		// this result.
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();

		try {
			bindings.putAll(getThingTemplate().getEffectiveRemotePropertyBindings());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			bindings.putAll(thingShape.getRemotePropertyBindings());
		}

		bindings.putAll(getRemotePropertyBindings());

		return bindings;
	}
	
	/**
	 * Return the effective event bindings from all Thing Shapes, and this Thing.
	 * 
	 * @return The effective event bindings collection
	 */
	public RemoteEventBindingCollection getEffectiveRemoteEventBindings() {
		// Same merge order for remote event bindings, produced only for the effective XML and JSON
		// output.
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();

		try {
			bindings.putAll(getThingTemplate().getEffectiveRemoteEventBindings());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			bindings.putAll(thingShape.getRemoteEventBindings());
		}

		bindings.putAll(getRemoteEventBindings());

		return bindings;
	}
	
	/**
	 * Return the effective service bindings from all Thing Shapes, and this Thing.
	 * 
	 * @return The effective service bindings collection
	 */
	public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() {
		// A template failure is logged and skipped; initializeRemoteServiceBindings caches this
		// merged result.
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();

		try {
			bindings.putAll(getThingTemplate().getEffectiveRemoteServiceBindings());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		bindings.putAll(getRemoteServiceBindings());
		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			bindings.putAll(thingShape.getRemoteServiceBindings());
		}

		return bindings;
	}


	// Both collections are replaced rather than cleared. Template shapes are added to the combined
	// set first, then each direct reference is resolved; one that does not resolve is logged and
	// left out of both collections, so lookups, metadata merges and subscriptions ignore it.
	public void cacheImplementedThingShapeReferences() {
		_thingShapes = new HashMap<String, ThingShape>();
		_allImplementedThingShapes = new EntityReferenceCollection();

		// add in the effective shapes from the thing template
		_allImplementedThingShapes.addMembers(getThingTemplate().getEffectiveImplementedShapes());

		for (EntityReference implementedShape : _implementedThingShapes) {
			ThingShape shape = (ThingShape) implementedShape.getReference();
			if (shape == null) {
				_logger.warn("Invalid Implemented ThingShape in Thing " + this.getName() + " : " + implementedShape.getName());
			} else {
				_thingShapes.put(shape.getName(), shape);
				_allImplementedThingShapes.addMember(new EntityReference(shape));
			}
		}
	}

	// Each referenced entity is looked up in the live managers first and then in the import set,
	// so entities imported together can refer to each other. A missing template, direct shape,
	// bound source Thing or subscription source fails with an exception, while bindings to unknown
	// properties or services are removed with a warning, so validation changes this Thing. An
	// empty template name skips the template check.
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		//validate the thing template exists
		if (StringUtilities.isNonEmpty(this.getThingTemplateName())) {
			ThingTemplate thingTemplate = com.brilabex.system.managers.ThingTemplateManager.getInstance().getEntityDirect(this.getThingTemplateName());
			if (thingTemplate == null) {
				// look in current import set
				thingTemplate = (ThingTemplate) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).get(this.getThingTemplateName());
				if (thingTemplate == null) {
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Thing Template : ["
							+ this.getThingTemplateName() + "]");
				}
			}
		}

		//validate the local shape
		this.getInstanceShape().validateShape(importedEntities);
		
		//validate the implemented shapes
		for (EntityReference implementedThingShape : getImplementedThingShapes()) {
			String thingShapeName = implementedThingShape.getName(); 
			ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
			if (thingShape == null) {
				// look in current import set
				thingShape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes).get(thingShapeName);
				if (thingShape == null) {
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Implemented Thing Shape : ["
							+ thingShapeName + "]");
				}
			}
		}
		
		//check the local property bindings against existing things
		for (LocalPropertyBinding propertyBinding : this.getLocalPropertyBindings().values()) {
			String thingName = propertyBinding.getSourceThingName();
			Thing thing = ThingUtilities.findThingDirect(thingName);
			if (thing == null) {
				// look in current import set
				thing = (Thing) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.Things).get(thingName);
				if (thing == null) {
					throw new Exception("Validation Failure: Thing " + this.getName() + " Had An Invalid Local Property Binding To Thing : ["
							+ thingName + "] on property " + propertyBinding.getName());
				}
			}
		}
		
		/*
		 * Gather the shapes to validate against bindings - this includes
		 * the instance shape, the Thing template's instance metadata and
		 * the implemented shapes
		 */
		ArrayList<ThingShapeDefinition> shapesToValidate = new ArrayList<ThingShapeDefinition>();
		// The names bindings may use are collected from the instance shape, the template's
		// instance metadata and every direct shape that can be found live or in the import set; a
		// shape that cannot be found is only warned about here.
		shapesToValidate.add(this.getInstanceShape());
		shapesToValidate.add(this.getThingTemplate().getInstanceMetadata());

		for (EntityReference implementedShape : _implementedThingShapes) {
			ThingShape shape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
			if (shape == null) {
				shape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes).get(implementedShape.getName());
				if (shape == null) {
					_logger.warn("Invalid Implemented ThingShape in Thing " + this.getName() + " : " + implementedShape.getName());
				} else {
					shapesToValidate.add(shape.getInstanceShape());
				}
			} else {
				shapesToValidate.add(shape.getInstanceShape());
			}
		}		
		
		// validate local property bindings
		ArrayList<String> invalidLocalPropertyBindings = new ArrayList<String>();
		// Invalid names are collected first and removed in a second loop so the binding collection
		// is not changed while its values are being iterated.
		for (LocalPropertyBinding propertyBinding : this.getLocalPropertyBindings().values()) {
			String propertyName = propertyBinding.getName();
			boolean found = false;
			for (ThingShapeDefinition thingShape : shapesToValidate) {
				if (thingShape.getPropertyDefinitions().containsKey(propertyName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				_logger.warn("Validation Warning: Thing " + this.getName() + " Had An Invalid Local Binding To Property : ["
						+ propertyName + "] - Property Name Not Found");
				invalidLocalPropertyBindings.add(propertyName);
			}
		}
		// remove invalid local property bindings
		for (String name : invalidLocalPropertyBindings) {
			this.getLocalPropertyBindings().remove(name);
		}

		// Check the remote property bindings and discard if invalid
		ArrayList<String> invalidRemotePropertyBindings = new ArrayList<String>();
		// Same two-pass check and removal for remote property bindings.
		for (RemotePropertyBinding propertyBinding : this.getRemotePropertyBindings().values()) {
			String propertyName = propertyBinding.getName();
			boolean found = false;
			for (ThingShapeDefinition thingShape : shapesToValidate) {
				if (thingShape.getPropertyDefinitions().containsKey(propertyName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				_logger.warn("Validation Warning: Thing " + this.getName() + " Had An Invalid Remote Binding To Property : ["
						+ propertyName + "] - Property Name Not Found");
				invalidRemotePropertyBindings.add(propertyName);
			}
		}
		// remove invalid remote property bindings
		for (String name : invalidRemotePropertyBindings) {
			this.getRemotePropertyBindings().remove(name);
		}

		// Check the remote service bindings and discard if invalid
		ArrayList<String> invalidRemoteServiceBindings = new ArrayList<String>();
		// Remote service bindings are matched against service definitions rather than property
		// definitions.
		for (RemoteServiceBinding serviceBinding : this.getRemoteServiceBindings().values()) {
			String serviceName = serviceBinding.getName();
			boolean found = false;
			for (ThingShapeDefinition thingShape : shapesToValidate) {
				if (thingShape.getServiceDefinitions().containsKey(serviceName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				_logger.warn("Validation Warning: Thing " + this.getName() + " Had An Invalid Remote Binding To Service : ["
						+ serviceName + "] - Service Name Not Found");
				invalidRemoteServiceBindings.add(serviceName);
			}
		}
		// remove invalid remote service bindings
		for (String name : invalidRemoteServiceBindings) {
			this.getRemoteServiceBindings().remove(name);
		}

		// validate entity names for the alerts defined for the Thing
		for (String propertyName : this.getAlertConfigurations().keySet()) {
			AlertDefinitionCollection alerts = this.getAlertConfigurations().get(propertyName);
			for (AlertDefinition alertDefinition : alerts.values()) {
				ThingUtilities.validateEntityName(alertDefinition.getName());
			}
		}
		
		//finally validate the names used in the gathered shapes
		ThingShapeUtilities.validateNamesInShape(this.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing, shapesToValidate);
	}
	
	// A subscription with no source refers to this Thing, so its source property and event must
	// exist in the merged definitions. For an external subscription only the source Thing's
	// existence is checked here, live or in the import set.
	public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
		for (Subscription subscription : this.getInstanceSubscriptions().values()) {
			if (StringUtilities.isNullOrEmpty(subscription.getSource())) {
				if (StringUtilities.isNonEmpty(subscription.getSourceProperty())) {
					if (this.getInstancePropertyDefinition(subscription.getSourceProperty()) == null) {
						throw new Exception("An Invalid Property [" + subscription.getSourceProperty() + "] was referenced in a subscription in Thing " + this.getName());
					}
				}
				if (StringUtilities.isNonEmpty(subscription.getEventName())) {
					if (this.getInstanceEventDefinition(subscription.getEventName()) == null) {
						throw new Exception("An Invalid Event [" + subscription.getEventName() + "] was referenced in a subscription in Thing " + this.getName());
					}
				}
			} else {
				//check the thing name 
				String thingName = subscription.getSource();
				Thing thing = ThingUtilities.findThingDirect(thingName);
				if (thing == null) {
					// look in current import set
					thing = (Thing) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.Things).get(thingName);
					if (thing == null) {
						throw new Exception("Validation Failure: Thing " + this.getName() + " Had A Subscription To An Invalid Thing [" + thingName + "]");
					}
				}
			}
		}
	}

	public ThingTemplate getThingTemplate() {
		return _thingTemplate;
	}

	public void setThingTemplate(ThingTemplate template) {
		this._thingTemplate = template;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	// Disabling calls deactivate while the flag is still true, so deactivate's enabled check
	// passes and the Thing really stops; a failure there is logged and the flag is cleared anyway.
	// Enabling only sets the flag; EnableThing does not start the Thing, activate has to be
	// called.
	public void setEnabled(boolean value) {
		if (!value) {
			try {
				deactivate();
			} catch (Exception eDisable) {
				_logger.error("Error Disabling Thing: " + eDisable.getMessage());
			}
		}
		_isEnabled = value;
	}

	// Permission is granted by the first layer that allows it: the Thing, then the template's
	// instance rules, then the collection of all Things. Any exception thrown by a check,
	// including the one generateSecurityException throws inside the try, ends in the same
	// STATUS_UNAUTHORIZED exception.
	@Override
	public void checkRunTimeAuthorization(PermissionTypes permission, String resource, SecurityContext securityContext, boolean allowSystemUser) throws Exception {
		try {
			//check for run time permission on the thing
			if (!this.getRunTimePermissions().checkPermissions(this, permission, resource, securityContext, allowSystemUser)) {

				//check for run time permission on the Thing template
				if (!this.getThingTemplate().checkInstanceRunTimeAuthorization(this, permission, resource, securityContext, allowSystemUser)) {

					//check for run time permission on the Thing collection
					if (!ThingManager.getInstance().getEntityCollection().getRunTimePermissions().checkPermissions(this, permission, resource, securityContext, allowSystemUser)) {

						generateSecurityException(permission, resource);
					}
				}
			}
		} catch (Exception ex) {
			generateSecurityException(permission, resource);
		}
	}

	// Same three-layer order for visibility; system users are not let through here, since false is
	// passed.
	@Override
	public void checkVisibilityAuthorization(PermissionTypes permission, SecurityContext securityContext) throws Exception {
		try {
			//check for visibility permission on the Thing 
			if (!this.getVisibilityPermissions().checkPermissions(this, permission, securityContext, false)) {

				//check for visibility permission on the Thing template
				if (!this.getThingTemplate().checkInstanceVisibilityAuthorization(this, permission, securityContext)) {

					//check for visibility permission on the Thing collection 
					if (!ThingManager.getInstance().getEntityCollection().getVisibilityPermissions().checkPermissions(this, permission, securityContext, false)) {

						generateSecurityException(permission);
					}
				}
			}
		} catch (Exception ex) {
			generateSecurityException(permission);
		}
	}

	// STATUS_UNAUTHORIZED is the code the bulk property readers look for to skip a property
	// instead of failing the whole read.
	@Override
	public void generateSecurityException(PermissionTypes permission, String resource) throws Exception {
		throw new InvalidRequestException("Not authorized for " + permission.name() + " on " + resource + " in " + this.getName(), com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
	}

	public ThingPropertyCollection getProperties() {
		return _propertyCollection;
	}

	public void setProperties(ThingPropertyCollection props) {
		this._propertyCollection = props;
	}

	// A copy of the names, so changes to the returned list do not touch the property collection.
	public ScriptFriendlyArrayList<String> getPropertyNames() {
		ScriptFriendlyArrayList<String> result = new ScriptFriendlyArrayList<String>();
		result.addAll(_propertyCollection.getNames());
		return result;
	}

	// getProperty authorizes the read before the null check, so a caller without rights gets the
	// security error rather than not-found. The result has one field built from the property's
	// definition and one row holding a clone of the value.
	@Override
	public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception {
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);

		if (prop == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		it.addField(prop.getPropertyDefinition());
		ValueCollection values = new ValueCollection();
		checkDemandRead(prop); // property demand check

		values.put(propertyName, prop.getValue().clone());
		it.addRow(values);

		return it;
	}

	// The single field is typed INFOTABLE, and its one value is a nested table carrying the value,
	// time and quality of the property.
	@Override
	public InfoTable getPropertyValueAsVTQInfoTable(String propertyName) throws Exception {
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);

		if (prop == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
		ValueCollection values = new ValueCollection();
		checkDemandRead(prop); // property demand check

		values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
		it.addRow(values);

		return it;
	}

	/**
	 * A convenience method to add custom properties to the Thing.  Use of this method requires that developers know what they're  doing. The property returned
	 * from the method must be made available to client access through the instance shape of the Thing, and values must be set when appropriate by calling the
	 * property's "setValue" method.
	 * @param propertyDefinition A property definition representing the property to add
	 * @param withInitialization Whether to initialize the property's value, time and quality
	 */
	public ThingProperty addProperty(PropertyDefinition propertyDefinition, boolean withInitialization) {
		// Three branches choose the initial state. A non-persistent property takes a clone of its
		// default with GOOD quality and the current time, or an empty value at epoch 0 with
		// UNKNOWN. A persistent property on a stored node reads value, time and quality back from
		// storage. Any other persistent property uses the default path. The property then replaces
		// any existing one of the same name.
		ThingProperty prop = new ThingProperty();
		prop.setPropertyDefinition(propertyDefinition);
		if (withInitialization) {
			// Non-persistent properties get their value from the definition alone; nothing is read
			// from storage.
			if (!propertyDefinition.isPersistent()) {
				IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
				if (propertyDefinition.getDefaultValue() != null) {
					// An INFOTABLE default is reconfigured to the property's current data shape
					// first; if the shape cannot be found only a warning is logged and the default
					// is used as it is.
					if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
							} catch(Exception e) {
								_logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							}
						}
					}

					prop.setValue(defaultValue.clone());
					prop.setQuality(QualityStatus.GOOD);
					prop.setTime(new DateTime());
				}
				else if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
					String infoTableDataShape = propertyDefinition.getDataShapeName();
					if(infoTableDataShape != null) {
						try {
							prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0),  QualityStatus.UNKNOWN);
						} catch(Exception e) {
							_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
						}
					}
					else prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
				} else
					prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0), QualityStatus.UNKNOWN);
			} else if(hasID() && NodeUtilities.nodeExists(getID())) {
				try {
					Object value = NodeUtilities.getPropertyFromID(getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "value"));
					long time = (Long)NodeUtilities.getPropertyFromID(getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "time"));
					QualityStatus quality = QualityStatus.valueOf((String)NodeUtilities.getPropertyFromID(getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "quality")));
					if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								InfoTablePrimitive infoTable = (InfoTablePrimitive)BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType());
								// A stored table is brought into line with the current data shape;
								// when reconfiguration reports a change, the adjusted table is
								// written back so storage matches the definition.
								boolean bPersist = ConfigurationTableUtilities.reconfigureInfoTable(infoTable.getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
								if(bPersist)
									NodeUtilities.setPropertyFromID(getID(), Aspects.createQualifiedName(propertyDefinition.getName(), "value"), infoTable.getSerializedValue());
								prop.initializeState(infoTable, new DateTime(time), quality);
							} catch(Exception e) {
								_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
								prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
							}
						}
						else
							prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
					}
					else
						prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
				} catch(Exception eInitialize) {
					IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
					if(defaultValue != null) {
						if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
							String infoTableDataShape = propertyDefinition.getDataShapeName();
							if(infoTableDataShape != null) {
								try {
									ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
								} catch(Exception e) {
									_logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
								}
							}
						}
						prop.initializeState(defaultValue.clone(), new DateTime(), QualityStatus.GOOD);
					} else if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0),  QualityStatus.UNKNOWN);
							} catch(Exception e) {
								_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
								prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
							}
						}
						else prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
					} else
						prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0), QualityStatus.UNKNOWN);
				}
			} else {
				IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
				if(defaultValue != null) {
					if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
							} catch(Exception e) {
								_logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							}
						}
					}
					prop.initializeState(defaultValue.clone(), new DateTime(), QualityStatus.GOOD);
				} else if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
					String infoTableDataShape = propertyDefinition.getDataShapeName();
					if(infoTableDataShape != null) {
						try {
							prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0),  QualityStatus.UNKNOWN);
						} catch(Exception e) {
							_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
						}
					}
					else prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
				} else
					prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0), QualityStatus.UNKNOWN);
			}
		}

		getProperties().put(propertyDefinition.getName(), prop);
		return prop;
	}

	// Only the instance shape counts; a property inherited from the template or a shape is not
	// local.
	public boolean isLocalProperty(String property) {
		return getInstanceShape().getPropertyDefinition(property) != null;
	}
	
	// A fresh collection replaces the old one, so properties dropped from the model disappear. The
	// four built-in properties are overwritten from the entity's own metadata with setVTQ, which
	// skips the built-in write check; the thingTemplate branch needs the template.
	public void initializeProperties() {
		_propertyCollection = new ThingPropertyCollection();
		
		for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
			ThingProperty prop = addProperty(propertyDefinition, true);
			if (propertyDefinition.getName().equals("name"))
				prop.setVTQ(new VTQ(new StringPrimitive(getName())));
			else if (propertyDefinition.getName().equals("description"))
				prop.setVTQ(new VTQ(new StringPrimitive(getDescription())));
			else if (propertyDefinition.getName().equals("tags"))
				prop.setVTQ(new VTQ(new TagCollectionPrimitive(getTags())));
			else if (propertyDefinition.getName().equals("thingTemplate"))
				prop.setVTQ(new VTQ(new StringPrimitive(getThingTemplate().getName())));
		}
	}

	// Only persistent properties are visited, since their values may have been restored from
	// storage; the others start from defaults.
	public void initializeAlertStates() {
    	for(ThingProperty property : _propertyCollection.values()) {
    		if(property.getPropertyDefinition().isPersistent()) {
	    		AlertList alerts = this.getAlertsForProperty(property.getPropertyDefinition().getName());
	    		if(CollectionUtilities.isNonEmpty(alerts))
	    			alerts.initializeAlertStates(property);
    		}
    	}
	}

	@SuppressWarnings("rawtypes")
	public ThingProperty getProperty(String propertyName) throws Exception{
		checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		return internalGetProperty(propertyName);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public IPrimitiveType getPropertyValue(String propertyName) throws Exception {
		ThingProperty prop = getProperty(propertyName);
		if(prop == null) throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		
		checkDemandRead(prop);
		return prop.getValue();
	}
	

	// Does no authorization; the caller already holds the property object.
	@SuppressWarnings("rawtypes")
	public IPrimitiveType getPropertyValue(ThingProperty prop) throws Exception {
		checkDemandRead(prop);
		return prop.getValue();
	}
	
	@SuppressWarnings({ "rawtypes" })
	public IPrimitiveType internalGetPropertyValue(String propertyName) throws Exception {
		ThingProperty prop = internalGetProperty(propertyName);
		if(prop == null) throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		
		return internalGetPropertyValue(prop);
	}


	@SuppressWarnings({ "rawtypes" })
	public IPrimitiveType internalGetPropertyValue(ThingProperty prop) throws Exception {
		checkDemandRead(prop);
		return prop.getValue();
	}

	// Every failure, whether authorization or a missing property, yields epoch 0 instead of an
	// exception, so an unknown name reads as never changed.
	public DateTime getPropertyTime(String propName){
		try{
			ThingProperty prop = getProperty(propName);
			return prop.getTime();
		}
		catch(Exception eGet){
			return new DateTime(0);
		}
	}

	// Every failure yields UNKNOWN.
	public QualityStatus getPropertyQuality(String propName){
		try{
			ThingProperty prop = getProperty(propName);
			return prop.getQuality();
		}
		catch(Exception eGet){
			return QualityStatus.UNKNOWN;
		}
	}

	// A plain lookup with no authorization; UpdatePropertyValues and SetPropertyValues use it to
	// validate names before writing.
	@Override
	public boolean hasProperty(String propertyName) {
		return _propertyCollection.containsKey(propertyName);
	}
	
	// Empty hook run before every property read in this class; an override can act before the
	// value is returned, and an exception it throws aborts the read.
	public void checkDemandRead(ThingProperty property) throws Exception{
		
	}

	// No authorization; an unknown name gives NOTHING rather than null.
	@Override
	@SuppressWarnings("rawtypes")
	public BaseTypes getPropertyType(String propertyName) {
		ThingProperty prop = internalGetProperty(propertyName);
		if(prop != null) return prop.getPropertyDefinition().getBaseType();
		return BaseTypes.NOTHING;
	}

	@SuppressWarnings({ "rawtypes" })
	public ThingProperty internalGetProperty(String propertyName) {
		return _propertyCollection.get(propertyName);
	}

    // Central write path every property setter in this class reaches. It does no authorization or
    // read-only check; those happen in setPropertyVTQ. Events, binding pushes and alert checks
    // only happen while the Thing is running, but the value is stored and persisted either way. It
    // returns a queued DataChange event only when deferNotifications is set and a DataChange
    // subscriber exists, otherwise null.
    public QueuedEvent rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean deferNotifications)
            throws Exception {
        // Writes a property value, checks data change thresholds and generates data change events.
        VTQ oldValue = property.clone();
        QueuedEvent dataChangeEvent = null;
        PropertyDefinition propertyDefinition = property.getPropertyDefinition();
        // Built-in properties are refused here even for internal and bound writes, so only the
        // direct setVTQ calls in initializeProperties and the tag services change them.
        if (isBuiltInProperty(propertyDefinition.getName())) {
            throw new InvalidRequestException("Built-In Properties Are Not Writeable", StatusCode.STATUS_FORBIDDEN);
        }

        if (propertyDefinition.getBaseType() == BaseTypes.THINGNAME && value.getValue().getStringValue().equals(this.getName())) {
            throw new Exception("You Cannot Assign a Thing As a THINGNAME Property To Itself");
        }
        // coerce types
        if (value.getValue().getBaseType() != propertyDefinition.getBaseType()) {
            value.setValue(BaseTypes.ConvertToPrimitive(value.getValue().getValue(), propertyDefinition.getBaseType()));
        }
        
        // store a copy of the value, not the caller's object
        VTQ newValue = value.clone();
        // The old value was copied before this line, so the change detection and events below
        // compare against the value as it was.
        property.setVTQ(newValue);
        
        // A stopped Thing still stores and persists values, but nothing is published, pushed to
        // bound properties or checked for alerts.
        if (this.isRunning()) {
            
            boolean hasChanged = false;

            // The definition's change type decides what counts as a change: ALWAYS and NEVER are
            // fixed, ON and OFF test the truth of the new value, and VALUE compares old and new.
            switch (propertyDefinition.getDataChangeType()) {
                case ALWAYS:
                    hasChanged = true;
                    break;
                case NEVER:
                    hasChanged = false;
                    break;
                case ON:
                    hasChanged = BaseTypes.isTrue(newValue.getValue());
                    break;
                case OFF:
                    hasChanged = !BaseTypes.isTrue(newValue.getValue());
                    break;
                case VALUE:
                    // Double.equals treats NaN as equal to NaN, so NaN followed by NaN is no
                    // change, while NaN followed by a number counts. Otherwise the absolute
                    // difference must exceed the threshold: with a threshold of 0.5, 10.0 to 10.4
                    // is no change and 10.0 to 10.6 is a change.
                    if (propertyDefinition.getBaseType() == BaseTypes.NUMBER) {
                        Double lastValue = ((NumberPrimitive) oldValue.getValue()).getValue();
                        Double currentValue = ((NumberPrimitive) newValue.getValue()).getValue();
                        if (!(lastValue.equals(currentValue))) {
                            if (lastValue.isNaN() || currentValue.isNaN()) {
                                hasChanged = true;
                            } else {
                                Double difference = Math.abs(currentValue - lastValue);
                                Double limit = propertyDefinition.getDataChangeThreshold();
                                hasChanged = difference > limit;
                            }
                        }
                        break;
                    } else if (propertyDefinition.getBaseType() == BaseTypes.INTEGER) {
                        Integer lastValue = ((IntegerPrimitive) oldValue.getValue()).getValue();
                        Integer currentValue = ((IntegerPrimitive) newValue.getValue()).getValue();
                        if (!(lastValue.equals(currentValue))) {
                            Integer difference = Math.abs(currentValue - lastValue);
                            Integer limit = propertyDefinition.getDataChangeThreshold().intValue();
                            hasChanged = difference > limit;
                        }
                        break;
                    }
                    // For any other base type a missing old value always counts as a change.
                    hasChanged = oldValue.getValue() == null ? true : newValue.getValue().compareTo(oldValue.getValue().getValue()) != 0;
                    break;
                default:
                    break;
            }

            if (hasChanged) {

                // The event object is only built when this property has an external, local or
                // websocket DataChange subscriber.
                if (property.getExternalSubscriptions("DataChange").isSubscribed() || property.getLocalSubscriptions("DataChange").isSubscribed() || EventSubscriptionManager.getInstance().isSubscribed(this.getName(), propertyDefinition.getName() + ".DataChange")) {
                    BrilabexEvent event = DataChangeEvent.createDataChangeEvent(this, propertyDefinition, oldValue, newValue);
                    // With deferral the event is only built and wrapped here; the batch writers
                    // publish it once every write has been applied.
                    if (!deferNotifications) {
                        this.publishPropertyEvent(property, event);
                    } else {
                        dataChangeEvent = new QueuedEvent(property, event, newValue);
                    }
                }

                // AnyDataChange is dispatched at once even when DataChange is deferred.
                if (this.isSubscribed("AnyDataChange")) {
                    BrilabexEvent event = AnyDataChangeEvent.createDataChangeEvent(this, propertyDefinition, oldValue, newValue);
                    this.dispatchEvent(event);
                }

                // Published Things send every detected change to the federation subsystem.
                if (this.isPublished()) {
                    FederationSubsystem.getSubsystemInstance().notifyPropertyChanged(this.getName(), propertyDefinition.getName(), newValue);
                }

                // Websocket property subscribers are told about every detected change.
                PropertySubscriptionManager.getInstance().processDataChange(this.getName(), propertyDefinition.getName(), newValue);
            }

            // Every binding target receives the new value, whether or not it counted as a change,
            // through internalSetPropertyVTQ with withUpdate true and no deferral, which skips the
            // target's authorization and read-only checks.
            if (property.hasBindings()) {
                for (PropertyBindingTarget target : property.getBindingTargets().values()) {
                    target.getThing().internalSetPropertyVTQ(target.getPropertyName(), newValue, true);
                }
            }
            
            // Alerts are evaluated on every write while running, not only on detected changes.
            AlertList alerts = this.getAlertsForProperty(propertyDefinition.getName());
            if (CollectionUtilities.isNonEmpty(alerts)) {
                alerts.checkAlerts(newValue, oldValue);
            }
            
        }

        // if it's a persistent property and we have an id persist it
        if (propertyDefinition.isPersistent() && this.hasID()) {

            NodeUtilities.setPropertyFromID(this.getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "value"), property.getValue().getSerializedValue());
            NodeUtilities.setPropertyFromID(this.getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "time"), property.getTime().getMillis());
            NodeUtilities.setPropertyFromID(this.getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "quality"), property.getQuality().name());

        }
        return dataChangeEvent;
    }

    // Sets the value directly with setVTQ, so there are no events, no persistence and no built-in
    // check; an unknown name is silently ignored.
    protected void initializeProperty(String propertyName, IPrimitiveType value) throws Exception {
        ThingProperty property = this.internalGetProperty(propertyName);
        if (property != null) {
            property.setVTQ(new VTQ(value));
        }
    }

    // Internal entry without authorization or read-only checks and with immediate notifications;
    // an unknown name throws a plain Exception rather than a not-found request error.
    public QueuedEvent internalSetPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception {

        ThingProperty property = this.internalGetProperty(propertyName);
        if (property == null) {
            throw new Exception("Invalid Property Name: [" + propertyName + "]");
        }

        return this.internalSetPropertyVTQ(property, newValue, withUpdate, false);
    }

    // The withUpdate flag only chooses which handler runs.
    public QueuedEvent internalSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate, boolean deferNotifications) throws Exception {

        if (withUpdate) {
            return this.handleSetPropertyWithUpdate(property, newValue, deferNotifications);
        } else {
            return this.handleSetPropertyWithoutUpdate(property, newValue, deferNotifications);
        }

    }

    // Both handlers call rawSetPropertyVTQ the same way; they are separate so a subclass can
    // override one of the two paths.
    public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception {

        return this.rawSetPropertyVTQ(property, newValue, deferNotifications);

    }

    public QueuedEvent handleSetPropertyWithoutUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception {

        return this.rawSetPropertyVTQ(property, newValue, deferNotifications);

    }

    // Every name is authorized before any value is written, with system users not allowed, so a
    // denied name stops the batch before anything changes. Writes use withUpdate false and bypass
    // the read-only check, and DataChange events are collected and published only after all writes
    // are applied.
    @Override
    public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {

        if (pendingWrites.size() > 0) {
            for (String propName : pendingWrites.keySet()) {
                this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
            }
        }

        // use this queue to store any data change events until done processing
        HashSet<QueuedEvent> queuedEvents = new HashSet<QueuedEvent>();

        for (String propertyName : pendingWrites.keySet()) {
            for (VTQ value : pendingWrites.get(propertyName)) {
                // Each VTQ in a property's list is written in order, so the last one in the list
                // is the value that remains.
                QueuedEvent dataChangeEvent = this.setPropertyVTQ(propertyName, value, false, true, true);
                if (dataChangeEvent != null) {
                    queuedEvents.add(dataChangeEvent);
                }
            }
        }

        // notify any events we've accrued from this point on
        for (QueuedEvent event : queuedEvents) {
            this.processQueuedDataChangeEvent(event.getProperty(), event.getEvent(), event.getNewValue());
        }

    }

    @Override
    public void setPropertyValue(String propertyName, IPrimitiveType newValue) throws Exception {
        VTQ newVTQ = new VTQ(newValue);
        this.setPropertyVTQ(propertyName, newVTQ, true);
    }

    public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception {
        return this.setPropertyVTQ(propertyName, newValue, withUpdate, false, false);
    }

    // A Thing that is not running only logs the attempt and returns null, so callers get no
    // exception. Writes are authorized with system users allowed, then passed to the preprocess
    // hook, then checked against read-only unless bypassed.
    public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate, boolean deferNotifications, boolean bypassReadOnly) throws Exception {
        QueuedEvent dataChangeEvent = null;

        if (this.isRunning()) {

            // find the property
            ThingProperty property = this._propertyCollection.get(propertyName);
            if (property == null) {
                // throw exception - no such property
                throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", StatusCode.STATUS_NOT_FOUND);
            }

            this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), true);

            preprocessSetPropertyVTQ(property, newValue, withUpdate);

            if (property.getPropertyDefinition().isReadOnly() && !bypassReadOnly) {
                throw new InvalidRequestException("Property [" + propertyName + "] in [" + this.getName() + "] is read only", StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            // A bound property is not written here: the write goes to the source Thing and
            // property instead, immediately and with withUpdate true, and this call returns null.
            // For example, writing 5 to Temp bound to Pump.Level writes 5 to Pump.Level, and Temp
            // is not stored by this call.
            LocalPropertyBinding propertyBinding = property.getBinding();

            if (propertyBinding != null) {
                Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
                if (boundThing == null) {
                    String message = "Thing [" + propertyBinding.getSourceThingName() + "] for bound property [" + propertyName + "] in " + this.getName() + " does not exist";
                    _logger.error(message);
                    throw new Exception(message);
                }
                boundThing.setPropertyVTQ(propertyBinding.getSourceName(), newValue, true, false, bypassReadOnly);
            } else {
                dataChangeEvent = this.internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications);
            }

        } else {
            LogUtilities.logInstanceError(this.getName(), _logger, "Attempt To Write Property [{}] Failed - Thing Not Running", propertyName);
        }
        
        return dataChangeEvent;

    }

    // Publishes the deferred event. The binding targets already got the new value in
    // rawSetPropertyVTQ.
    public void processQueuedDataChangeEvent(ThingProperty property, BrilabexEvent event, VTQ newValue) throws Exception {

        this.publishPropertyEvent(property, event);

    }

    // Same batching as forcePropertiesVTQ, except that writes use withUpdate true and read-only
    // properties are refused.
    @Override
    public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {

        if (pendingWrites.size() > 0) {
            for (String propName : pendingWrites.keySet()) {
                this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
            }
        }

        // use this queue to store any data change events until done processing
        HashSet<QueuedEvent> queuedEvents = new HashSet<QueuedEvent>();

        for (String propertyName : pendingWrites.keySet()) {
            for (VTQ value : pendingWrites.get(propertyName)) {
                QueuedEvent dataChangeEvent = this.setPropertyVTQ(propertyName, value, true, true, false);
                if (dataChangeEvent != null) {
                    queuedEvents.add(dataChangeEvent);
                }
            }
        }

        // notify any events we've accrued from this point on
        for (QueuedEvent event : queuedEvents) {
            this.processQueuedDataChangeEvent(event.getProperty(), event.getEvent(), event.getNewValue());
        }

    }

    // Reads every property through getProperty, cloning values; a property the caller may not read
    // is skipped, while any other request error ends the whole call.
    public ValueCollection getPropertyValues() throws Exception {

        ValueCollection values = new ValueCollection();
        // return all properties
        for (String propName : this.getProperties().keySet()) {
            try {
                ThingProperty prop = this.getProperty(propName);
                this.checkDemandRead(prop);
                values.put(propName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        
        return values;

    }

    /**
     * Retrieve property values
     *
     * @param names set of property names to retrieve
     * @return info table with the values of the named properties
     */
    public InfoTable getNamedPropertyValuesAsInfoTable(HashSet<String> names) throws Exception {
        // Unknown names throw STATUS_NOT_FOUND, while properties the caller may not read are
        // skipped, so the single row may hold fewer columns than names were asked for.
        InfoTable it = new InfoTable();

        ValueCollection values = new ValueCollection();
        // return only the named properties
        for (String propertyName : names) {
            try {
                ThingProperty prop = this.getProperty(propertyName);
                if (prop == null) {
                    throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", StatusCode.STATUS_NOT_FOUND);
                }
                this.checkDemandRead(prop);
                it.addField(prop.getPropertyDefinition());
                values.put(propertyName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }

        it.addRow(values);
        
        return it;

    }

    @Override
    public InfoTable getPropertyValuesAsInfoTable() throws Exception {

        // Authorizes each property with system users not allowed, unlike getProperty; unauthorized
        // properties are left out of both the fields and the row.
        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();

        for (String propertyName : this.getProperties().keySet()) {

            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                it.addField(prop.getPropertyDefinition());
                values.put(propertyName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        it.addRow(values);
        return it;

    }

    public InfoTable getPropertyValuesAsVariantInfoTable() throws Exception {

        // One row per readable property in the NamedVTQ shape (name, value, time, quality), the
        // same layout UpdatePropertyValues reads.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NamedVTQ");

        for (String propertyName : this.getProperties().keySet()) {
            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(propertyName));
                values.put("value", prop.getValue().clone());
                values.put("time", new DatetimePrimitive(prop.getTime()));
                values.put("quality", new StringPrimitive(prop.getQuality().name()));
                it.addRow(values);
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        
        return it;

    }

    @Override
    public InfoTable getPropertyValuesAsVTQInfoTable() throws Exception {

        // One INFOTABLE column per readable property, each holding a nested VTQ table.
        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();

        for (String propertyName : this.getProperties().keySet()) {
            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
                values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        it.addRow(values);
        return it;

    }

    public InfoTable getNamedPropertyValuesAsVTQInfoTable(HashSet<String> names) throws Exception {

        // Same layout as getPropertyValuesAsVTQInfoTable but limited to the named properties.
        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();

        for (String propertyName : names) {
            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
                values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));

            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        it.addRow(values);
        return it;

    }

	/**
	 * Use this method to retrieve a set of property data as an InfoTable
	 * 
	 * @param names
	 *            Set of property names
	 * @return InfoTable
	 * @throws Exception
	 */
	public InfoTable getNamedPropertyValuesVTQAAsInfoTable(HashSet<String> names) throws Exception {
		// Each nested VTQ table gets two extra boolean columns. A property with no alert list
		// reports alert false and unack false; otherwise alert comes from isActive and unack is
		// the inverse of isAcknowledged.
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		for (String propertyName : names) {
			try {
				ThingProperty prop = internalGetProperty(propertyName);
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(prop);

				it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				InfoTable vtq = InfoTableInstanceFactory.createInfoTableFromVTQ(prop);
				vtq.addField(new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN));
				vtq.addField(new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN));

				AlertList aList = this.getAlertsForProperty(propertyName);
				Boolean hasAlerts = false;
				Boolean hasUnackAlerts = false;
				if (aList != null) {
					hasAlerts = aList.isActive();
					hasUnackAlerts = !aList.isAcknowledged();
				}

				// The flags are written into the first row of the nested table, the row that
				// createInfoTableFromVTQ filled with the property's value, time and quality.
				ValueCollection alertRow = vtq.getRow(0);
				alertRow.put("alert", new BooleanPrimitive(hasAlerts));
				alertRow.put("unack", new BooleanPrimitive(hasUnackAlerts));
				values.put(propertyName, new InfoTablePrimitive(vtq));
			} catch (InvalidRequestException ex) {
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)
					throw ex;
			}

		}
		it.addRow(values);
		return it;
	}

	/**
	 * Use this method to retrieve the current property data as an InfoTable
	 * 
	 * @return InfoTable
	 * @throws Exception
	 */
	public InfoTable getPropertyValuesVTQAAsInfoTable() throws Exception {
		// Same as the named variant, but over every property.
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		for (String propertyName : getProperties().keySet()) {
			try {
				ThingProperty prop = internalGetProperty(propertyName);
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(prop);

				it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				InfoTable vtq = InfoTableInstanceFactory.createInfoTableFromVTQ(prop);
				vtq.addField(new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN));
				vtq.addField(new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN));

				AlertList aList = this.getAlertsForProperty(propertyName);
				Boolean hasAlerts = false;
				Boolean hasUnackAlerts = false;
				if (aList != null) {
					hasAlerts = aList.isActive();
					hasUnackAlerts = !aList.isAcknowledged();
				}

				ValueCollection alertRow = vtq.getRow(0);
				alertRow.put("alert", new BooleanPrimitive(hasAlerts));
				alertRow.put("unack", new BooleanPrimitive(hasUnackAlerts));
				values.put(propertyName, new InfoTablePrimitive(vtq));
			} catch (InvalidRequestException ex) {
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)
					throw ex;
			}

		}
		it.addRow(values);
		return it;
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
	 * Use this method to retrieve the effective alert configuration
	 * (inheritance of alert configuration)
	 * 
	 * @return an AlertConfigurationCollection representing the effective alert
	 *         configuration
	 */
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {

		// Merged in the order template, direct shapes, this Thing, so the Thing's own alert
		// settings are applied last; initializeAlerts and GetEffectiveAlertDefinitions read this
		// result.
		AlertConfigurationCollection alertSettings = new AlertConfigurationCollection();

		// merge in template's alert settings
		alertSettings.mergeAlertConfigurations(getThingTemplate().getEffectiveAlertConfiguration());

		// merge in any alert settings for the shapes that this thing implements
		for (ThingShape shape : getImplementedThingShapeReferences().values())
			alertSettings.mergeAlertConfigurations(shape.getAlertConfigurations());

		// and finally merge in the thing's local alert settings
		alertSettings.mergeAlertConfigurations(getAlertConfigurations());

		return alertSettings;
	}

	/**
	 * Use this method to acknowledge an alert for a specific property
	 * 
	 * @param propertyName
	 * @param message
	 * @throws Exception
	 */
	public void acknowledgeAlert(String propertyName, String message) throws Exception {
		// The property must exist, checked without authorization; a property without alerts is
		// accepted and nothing happens. The acknowledging user is the name in the thread's
		// security context.
		ThingProperty property = internalGetProperty(propertyName);
		if (property == null)
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		AlertList alerts = getAlertsForProperty(propertyName);
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		if (alerts != null)
			alerts.acknowledge(ackBy, message);
	}

	/**
	 * Use this method to acknowledge all alerts for this thing
	 * 
	 * @param message
	 * @throws Exception
	 */
	public void acknowledgeAllAlerts(String message) throws Exception {
		// Every property's alert list is acknowledged with the same user and message.
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		for (AlertList alerts : getAlerts().values())
			alerts.acknowledge(ackBy, message);
	}

	/**
	 * Use this method to retrieve a list of alerts for a specific property
	 * 
	 * @param propertyName
	 * @return AlertList
	 */
	public AlertList getAlertsForProperty(String propertyName) {
		// Null when the property has no alerts, including when initializeAlerts has not run yet.
		return getAlerts().get(propertyName);
	}

	/**
	 * Use this method to allocate and reset alerts for this instance
	 * 
	 * @throws Exception
	 */
	public void initializeAlerts() throws Exception {
		// Rebuilt from scratch for the current properties. A property with effective alert
		// settings gets an AlertList, but only lists holding at least one alert are stored, so a
		// property whose definitions produce no alerts has none.
		_alertCollection = new AlertCollection();

		AlertConfigurationCollection alertSettings = getEffectiveAlertConfiguration();
		for (ThingProperty property : getProperties().values()) {
			String propertyName = property.getPropertyDefinition().getName();

			if (alertSettings.containsKey(propertyName)) {
				AlertList alerts = AlertUtilities.createAlertListFromDefinition(this, property, alertSettings.get(propertyName));
				if (alerts.size() > 0)
					_alertCollection.put(propertyName, alerts);
			}
		}
	}

	/**
	 * Use this method to retrieve the list of alerts of this instance
	 * 
	 * @return AlertCollection
	 */
	public AlertCollection getAlerts() {
		return _alertCollection;
	}

	// A property without alerts counts as not in alert.
	public boolean getPropertyAlertStatus(String property) {
		AlertList alerts = getAlertsForProperty(property);
		if (alerts != null)
			return alerts.isActive();
		return false;
	}

	// A property without alerts counts as acknowledged.
	public boolean getPropertyAckStatus(String property) {
		AlertList alerts = getAlertsForProperty(property);
		if (alerts != null)
			return alerts.isAcknowledged();
		return true;
	}

	/**
	 * Returns the existing AlertHelper. Will NOT create one.
	 * 
	 * @return AlertHelper
	 */
	public AlertHelper getAlertHelper() {
		return _alertHelper;
	}

	// setEnabled(false) stops a running Thing first; the new flag is then stored on the persisted
	// node if the Thing has an ID.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "DisableThing", description = "Disable this thing", category = "Lifecycle")
	public void DisableThing() throws Exception {
		setEnabled(false);
		if (hasID())
			NodeUtilities.setPropertyFromID(getID(), "enabled", isEnabled());
	}

	// Only the flag changes and is stored; the Thing is not activated here.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "EnableThing", description = "Enable this thing", category = "Lifecycle")
	public void EnableThing() throws Exception {
		setEnabled(true);
		if (hasID())
			NodeUtilities.setPropertyFromID(getID(), "enabled", isEnabled());
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "RestartThing", description = "Restart this thing", category = "Lifecycle")
	public void RestartThing() throws Exception {
		// This delegates to restart() and does nothing else here.
		restart();
	}

	// The new identifier is applied before the manager update so the manager can index it; if the
	// update or the persisted write fails, the old identifier is restored and the error rethrown.
	// A null identifier is ignored.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetIdentifier", description = "Set identifier", category = "Identifier")
	public void SetIdentifier(@BrilabexServiceParameter(name = "identifer", description = "Thing identifier for remote things", baseType = "STRING") String identifier) throws Exception {
		if (identifier == null)
			return;

		String oldIdentifier = this.getIdentifier();
		this.setIdentifier(identifier);

		try {
			ThingManager.getInstance().updateIdentifier(this, oldIdentifier);
			if (hasID())
				NodeUtilities.setPropertyFromID(getID(), "identifier", getIdentifier());
		} catch (Exception eSet) {
			this.setIdentifier(oldIdentifier);
			throw eSet;
		}
	}

	// Delegates to the binding helper, which builds the table for the named property's binding.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalPropertyBinding", description = "Get the property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = "dataShape:LocalPropertyBinding")
	public InfoTable GetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		return getBindingHelper().GetLocalPropertyBinding(propertyName);
	}

	// A property with no binding is an error. The binding is deactivated before the helper removes
	// it, while the outbound processor can still find it.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveLocalPropertyBinding", description = "Remove the local property binding for a property", category = "Bindings")
	public void RemoveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		if (binding == null)
			throw new Exception("Property [" + propertyName + "] was not bound on [" + this.getName() + "]");

		getOutgoingPropertyBindingProcessor().deactivatePropertyBinding(binding);
		getBindingHelper().RemoveLocalPropertyBinding(propertyName);

	}

	// Any existing binding on the property is deactivated first, then the helper stores the new
	// one, and the stored binding is fetched again and activated so the change takes effect
	// without a restart.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetLocalPropertyBinding", description = "Set the property binding for a property", category = "Bindings")
	public void SetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourceThingName", description = "Thing name to bind to", baseType = "STRING") String sourceThingName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName) throws Exception {

		// deactivate any existing binding on this property
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		if (binding != null)
			getOutgoingPropertyBindingProcessor().deactivatePropertyBinding(binding);

		// set the property based binding
		getBindingHelper().SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName);

		// activate the binding manually
		binding = this.getLocalPropertyBinding(propertyName);
		getOutgoingPropertyBindingProcessor().activatePropertyBinding(binding);

	}

	// Delegates to the binding helper to describe the remote property binding.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemotePropertyBinding", description = "Get the remote property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = "dataShape:RemotePropertyBinding")
	public InfoTable GetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		return getBindingHelper().GetRemotePropertyBinding(propertyName);
	}

	// After removal the remote property cache and source-name lookup are rebuilt so
	// isPropertyRemote stops reporting the property at once.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemotePropertyBinding", description = "Remove the remote property binding for a property", category = "Bindings")
	public void RemoveRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		getBindingHelper().RemoveRemotePropertyBinding(propertyName);

		this.initializeRemotePropertyBindings();
	}

	// The helper stores the binding and the caches are rebuilt right after, so the new binding is
	// used without a restart.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemotePropertyBinding", description = "Set the remote property binding for a property", category = "Bindings")
	public void SetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
			@BrilabexServiceParameter(name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold)
			throws Exception {
		getBindingHelper().SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold);

		this.initializeRemotePropertyBindings();
	}

	// Delegates to the binding helper to describe the remote service binding.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteServiceBinding", description = "Get the remote service binding for a service", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Service binding", baseType = "INFOTABLE", aspects = "dataShape:RemoteServiceBinding")
	public InfoTable GetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING") String serviceName) throws Exception {

		return this.getBindingHelper().GetRemoteServiceBinding(serviceName);
	}

	// The service cache is rebuilt after removal so isServiceRemote reflects it immediately.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteServiceBinding", description = "Remove the remote service binding for a service", category = "Bindings")
	public void RemoveRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING") String serviceName) throws Exception {
		this.getBindingHelper().RemoveRemoteServiceBinding(serviceName);

		this.initializeRemoteServiceBindings();
	}

	// Rebuilds the service cache after the helper stores the binding, so the next call of the
	// service can take the remote path.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemoteServiceBinding", description = "Set the remote service binding for a service", category = "Bindings")
	public void SetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING") String serviceName,
			@BrilabexServiceParameter(name = "sourceServiceName", description = "Source service name", baseType = "STRING") String sourceServiceName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout) throws Exception {

		this.getBindingHelper().SetRemoteServiceBinding(serviceName, sourceServiceName, timeout);

		this.initializeRemoteServiceBindings();

	}

	// Delegates to the binding helper to describe the remote event binding.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteEventBinding", description = "Get the remote event binding for a event", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Event binding", baseType = "INFOTABLE", aspects = "dataShape:RemoteEventBinding")
	public InfoTable GetRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName) throws Exception {

		return getBindingHelper().GetRemoteEventBinding(eventName);
	}

	// Remote event bindings have no cache in this class, so nothing is rebuilt after removal.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteEventBinding", description = "Remove the remote event binding for a event", category = "Bindings")
	public void RemoveRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName) throws Exception {

		getBindingHelper().RemoveRemoteEventBinding(eventName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemoteEventBinding", description = "Set the remote event binding for a event", category = "Bindings")
	public void SetRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "sourceEventName", description = "Source event name", baseType = "STRING") String sourceEventName) throws Exception {

		getBindingHelper().SetRemoteEventBinding(eventName, sourceEventName);

	}

	// Reads NamedVTQ rows into per-property queues and writes them with forcePropertiesVTQ, which
	// bypasses read-only. Every name is checked before anything is written. A row with a null
	// value is skipped, a missing time becomes now, and a quality that is missing or does not
	// parse becomes GOOD. For example, the row (Temp, 21.5, no time, quality "bad") writes 21.5 at
	// the current time with GOOD quality.
	@BrilabexServiceDefinition(name = "UpdatePropertyValues", description = "Write property values for a thing", category = "Properties")
	public void UpdatePropertyValues(
			@BrilabexServiceParameter(name = "values", description = "Collection of properties to be updated", baseType = "INFOTABLE", aspects = { "dataShape:NamedVTQ" }) InfoTable values)
			throws Exception {
		if (values == null)
			return;

		HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();

		for (ValueCollection row : values.getRows()) {
			String propName = row.getStringValue("name");
			if (!hasProperty(propName))
				throw new Exception("Invalid Property Name: [" + propName + "]");

			Object rawValue = row.getValue("value");
			if (rawValue != null) {
				// rows with a null value are not written
				DateTime rawTimestamp = (DateTime) row.getValue("time");
				String rawQuality = (String) row.getValue("quality");
				QualityStatus quality = QualityStatus.GOOD;
				try {
					quality = QualityStatus.valueOf(rawQuality);
				} catch (Exception eParse) {
				}

				DateTime timestamp;
				if (rawTimestamp == null)
					timestamp = DateTime.now();
				else
					timestamp = rawTimestamp;
				// The raw value is converted to the property's declared base type before it is
				// queued.
				VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(rawValue, getPropertyType(propName)), timestamp, quality);

				if (!pendingWrites.containsKey(propName))
					pendingWrites.put(propName, new VTQList());
				VTQList writeQueue = pendingWrites.get(propName);
				writeQueue.add(vtq);
			}
		}
		forcePropertiesVTQ(pendingWrites);
	}
	// Authorized through getProperty; an unknown property gives STATUS_NOT_FOUND.
	@BrilabexServiceDefinition(name="GetPropertyQuality", description = "Get the quality for a specific property", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="Quality", description="Quality value", baseType="STRING")	
	public String GetPropertyQuality(
			@BrilabexServiceParameter(name="propertyName", description="Property name", baseType="STRING") String propertyName
			) throws Exception {
			
		ThingProperty property = getProperty(propertyName);
		if(property == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return property.getQuality().name();		
	}
	
	// Authorized through getProperty; returns the time of the last stored value.
	@BrilabexServiceDefinition(name="GetPropertyTime", description = "Get the timestamp for a specific property", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="Time", description="Time value", baseType="DATETIME")	
	public DateTime GetPropertyTime(
			@BrilabexServiceParameter(name="propertyName", description="Property name", baseType="STRING") String propertyName
			) throws Exception {
			
		ThingProperty property = getProperty(propertyName);
		if(property == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return property.getTime();		
	}
	
	// Service wrapper for getPropertyValuesAsInfoTable, whose output shape enrichMetadata rewrites
	// to the Thing's own properties.
	@BrilabexServiceDefinition(name="GetPropertyValues", description = "Get the current property values for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetPropertyValues() throws Exception {
		return getPropertyValuesAsInfoTable();		
	}
	
	// Service wrapper for the one-row-per-property NamedVTQ table.
	@BrilabexServiceDefinition(name="GetPropertyValuesAsMultiRowTable", description = "Get the current property values for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetPropertyValuesAsMultiRowTable() throws Exception {
		return getPropertyValuesAsVariantInfoTable();		
	}
	
	// Only the first row is read. Names are checked one by one as they are written, so an unknown
	// name throws after the earlier properties have already changed; null values are skipped. Each
	// write goes through setPropertyValue, so read-only is enforced and notifications are
	// immediate.
	@BrilabexServiceDefinition(name="SetPropertyValues", description = "Get a subset of the current property values for this thing", isLocalOnly = true, category="Properties")
	public void SetPropertyValues(
			@BrilabexServiceParameter(name="values", description="Property values", baseType="INFOTABLE") InfoTable values
			) throws Exception {
		
		if (values != null && values.getRowCount() > 0) {
			ValueCollection actualValues = values.getFirstRow();

			for (String name : actualValues.keySet()) {				
				if (!hasProperty(name)) {
					throw new InvalidRequestException("Property [" + name + "] does not exist on Thing [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				else {				
					IPrimitiveType value = actualValues.getPrimitive(name);
					if(value != null) {
						setPropertyValue(name, value);
					}
				}
			}
		}
		
	}	
	
	// A null list of names yields an empty set and so a table with a single empty row.
	@BrilabexServiceDefinition(name="GetNamedPropertyValues", description = "Get a subset of the current property values for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetNamedPropertyValues(
			@BrilabexServiceParameter(name="propertyNames", description="Property names", baseType="INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
			) throws Exception {
		
		HashSet<String> names = new HashSet<String>();
		if(propertyNames != null) {
			for(ValueCollection row : propertyNames.getRows()) {
				names.add(row.getStringValue("name"));
			}
		}	
		return getNamedPropertyValuesAsInfoTable(names);		
	}
	
	// Service wrapper for the VTQ table of all readable properties.
	@BrilabexServiceDefinition(name="GetPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetPropertyValuesVTQ() throws Exception {
		return getPropertyValuesAsVTQInfoTable();		
	}
	
	// Collects the name column of the EntityList input and returns one row of VTQ tables.
	@BrilabexServiceDefinition(name="GetNamedPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE", aspects={"isMultiRow: false"})	
	public InfoTable GetNamedPropertyValuesVTQ(
			@BrilabexServiceParameter(name="propertyNames", description="Property names", baseType="INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
			) throws Exception {
		
		HashSet<String> names = new HashSet<String>();
		if(propertyNames != null) {
			for(ValueCollection row : propertyNames.getRows()) {
				names.add(row.getStringValue("name"));
			}
		}	
		return getNamedPropertyValuesAsVTQInfoTable(names);		
	}
	
	// Service wrapper for the VTQ table with alert flags.
	@BrilabexServiceDefinition(name="GetPropertyValuesVTQA", description = "Get the current property values (VTQ) and the highest alert for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values VTQA", baseType="INFOTABLE", aspects = { "isMultiRow: false"})	
	public InfoTable GetPropertyValuesVTQA() throws Exception {
		return getPropertyValuesVTQAAsInfoTable();		
	}
	
	// Same as GetNamedPropertyValuesVTQ, with alert flags added to each nested table.
	@BrilabexServiceDefinition(name="GetNamedPropertyValuesVTQA", description = "Get a subset of the current property values (VTQ) and the highest alert for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values VTQA", baseType="INFOTABLE", aspects = { "isMultiRow: false"})	
	public InfoTable GetNamedPropertyValuesVTQA(
			@BrilabexServiceParameter(name="propertyNames", description="Property names", baseType="INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
			) throws Exception {
		
		HashSet<String> names = new HashSet<String>();
		if(propertyNames != null) {
			for(ValueCollection row : propertyNames.getRows()) {
				names.add(row.getStringValue("name"));
			}
		}	
		return getNamedPropertyValuesVTQAAsInfoTable(names);		
	}
	
	// A null alert name disables the whole list for each property that has alerts.
	@BrilabexServiceDefinition(name="DisableAllAlerts", description = "Disable all alerts for a thing", isLocalOnly = true, category="Alerts")
	public void DisableAllAlerts() throws Exception {
		for(String propertyName : getAlerts().keySet()) {
			DisableAlertsForProperty(propertyName, null);
		}	
	}
	
	// A null alert name enables the whole list for each property that has alerts.
	@BrilabexServiceDefinition(name="EnableAllAlerts", description = "Enable all alerts for a thing", isLocalOnly = true, category="Alerts")
	public void EnableAllAlerts() throws Exception {
		for(String propertyName : getAlerts().keySet()) {
			EnableAlertsForProperty(propertyName, null);
		}	
	}
	
	// Queries this Thing's alert summary entries with no property filter; maxItems and the
	// acknowledgement filters are passed through.
	@BrilabexServiceDefinition(name="QueryAlertSummary", description = "Query the alert summary", isLocalOnly=true, category="Alerts")
	@BrilabexServiceResult(name="result", description="Alert Summary", baseType="INFOTABLE", aspects = {"dataShape:AlertSummary"})
	public InfoTable QueryAlertSummary(
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception {
					
		return AlertSummaryManager.getInstance().getThingAlertList(getName()).queryEntries(maxItems, null, onlyAcknowledged, onlyUnacknowledged, query);
	}
		
	// History entries are filtered by this Thing's own name and the date range, newest or oldest
	// first.
	@BrilabexServiceDefinition(name="QueryAlertHistory", description = "Query the alert history", isLocalOnly=true, category="Alerts")
	@BrilabexServiceResult(name="result", description="Alert History", baseType="INFOTABLE", aspects = {"dataShape:AlertHistory", "isStreamEntry:true"})
	public InfoTable QueryAlertHistory(
			@BrilabexServiceParameter(name="name", description="Thing name", baseType="THINGNAME") String name,
			@BrilabexServiceParameter(name="startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name="endDate", description = "End time", baseType = "DATETIME") DateTime endDate,			
			@BrilabexServiceParameter(name="oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception {
		
		return AlertHistoryManager.getInstance().getAlertHistoryStream().QueryStreamEntriesWithData(maxItems, getName(), null, null, startDate, endDate, oldestFirst, query);		
	}
	
	// Service wrapper for acknowledgeAllAlerts.
	@BrilabexServiceDefinition(name="AcknowledgeAllAlerts", description = "Acknowledge all active alerts", category="Alerts", isLocalOnly=true)	
	public void AcknowledgeAllAlerts(
			@BrilabexServiceParameter(name="message", description="Message (optional)", baseType="STRING") String message

			) throws Exception {

		acknowledgeAllAlerts(message);
	}
	
	// Service wrapper for acknowledgeAlert; an unknown property gives not-found.
	@BrilabexServiceDefinition(name="AcknowledgeAlert", description = "Acknowledge an active alert", category="Alerts", isLocalOnly=true)	
	public void AcknowledgeAlert(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="message", description="Message (optional)", baseType="STRING") String message
			) throws Exception {		
		acknowledgeAlert(property,message);
	}
	
	// Same query as QueryAlertSummary without a query filter.
	@BrilabexServiceDefinition(name="GetAlertSummary", description = "Get alert summary status", isLocalOnly = true, category="Alerts")
	@BrilabexServiceResult(name="Status", description="Alert status", baseType="INFOTABLE", aspects = {"dataShape:AlertSummary"})	
	public InfoTable GetAlertSummary(
			@BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception{
		
		return AlertSummaryManager.getInstance().getThingAlertList(getName()).queryEntries(maxItems, null, onlyAcknowledged, onlyUnacknowledged, null);
	}
	
	// Builds one PropertyAlertSummary row holding the property's name, description and a nested
	// summary; the source and sourceProperty columns are removed from that nested table before it
	// is stored.
	@BrilabexServiceDefinition(name="GetAlertSummaryForProperty", description = "Get alert summary for a property", isLocalOnly = true, category="Alerts")
	@BrilabexServiceResult(name="AlertSummary", description="Alert summary", baseType="INFOTABLE", aspects = {"dataShape:PropertyAlertSummary"})	
	public InfoTable GetAlertSummaryForProperty(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			)  throws Exception{
		
		ThingProperty thingProperty = internalGetProperty(property);
		if(thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}		
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("PropertyAlertSummary");
		ValueCollection vc = new ValueCollection();
		vc.put("name", new StringPrimitive(property));
		vc.put("description", new StringPrimitive(thingProperty.getPropertyDefinition().getDescription()));
		
		InfoTable myAlerts = AlertSummaryManager.getInstance().getThingAlertList(getName()).queryEntries(maxItems, property, onlyAcknowledged, onlyUnacknowledged, null);
		myAlerts.RemoveField("source");
		myAlerts.RemoveField("sourceProperty");			
		vc.put("summary", new InfoTablePrimitive(myAlerts));
		result.addRow(vc);
		
		return result;
	}
	
	// An empty alert name disables every alert of the property; a named alert must exist. A
	// property without alerts is left unchanged without error.
	@BrilabexServiceDefinition(name="DisableAlertsForProperty", description = "Disable alerts for a property", isLocalOnly = true, category="Alerts")
	public void DisableAlertsForProperty(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="alert", description="Alert name", baseType="STRING") String alertName
			) throws Exception {
			
		ThingProperty thingProperty = internalGetProperty(property);
		if(thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		AlertList alerts = getAlertsForProperty(property);
		if(alerts != null) {
			if(StringUtilities.isNullOrEmpty(alertName)) {
				alerts.setEnabled(false);
			}else {
				Alert alert = alerts.get(alertName);
				if(alert == null) {
					throw new InvalidRequestException("Alert [" + alertName + "] not found for property [" + property + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				else {
					alert.setEnabled(false);
				}				
			}
		}
	}
	
	// Same rules as DisableAlertsForProperty, enabling instead.
	@BrilabexServiceDefinition(name="EnableAlertsForProperty", description = "Enable alerts for a property", isLocalOnly = true, category="Alerts")
	public void EnableAlertsForProperty(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="alert", description="Alert name", baseType="STRING") String alertName
			) throws Exception {
			
		ThingProperty thingProperty = internalGetProperty(property);
		if(thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		AlertList alerts = getAlertsForProperty(property);
		if(alerts != null) {
			if(StringUtilities.isNullOrEmpty(alertName)) {
				alerts.setEnabled(true);
			}else {
				Alert alert = alerts.get(alertName);
				if(alert == null) {
					throw new InvalidRequestException("Alert [" + alertName + "] not found for property [" + property + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				else {
					alert.setEnabled(true);
				}				
			}
		}
	}
	
	// The helper stores the definition first; the runtime alert is then built from the stored
	// definition and put under its name, replacing an alert of the same name, and an alert list is
	// created for the property if it had none.
	@BrilabexServiceDefinition(name="AddOrUpdateAlert", description = "Add or update an alert for a property", isLocalOnly = true, category="Alerts")
	public void AddOrUpdateAlert(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="alertType", description="Alert type", baseType="STRING") String alertType,
			@BrilabexServiceParameter(name="name", description="Alert name", baseType="STRING") String name,
			@BrilabexServiceParameter(name="description", description="Alert description", baseType="STRING", aspects = {"defaultValue:"}) String description,
			@BrilabexServiceParameter(name="enabled", description="Alert enabled", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean enabled,
			@BrilabexServiceParameter(name="priority", description="Alert priority", baseType="INTEGER", aspects = {"defaultValue:1"}) Integer priority,
			@BrilabexServiceParameter(name="attributes", description="Alert attributes", baseType="INFOTABLE") InfoTable attributes,
			@BrilabexServiceParameter(name="persistent", description="Persist this change", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean persistent
			) throws Exception {
					
		getAlertHelper().AddOrUpdateAlert(property, alertType, name, description,  enabled, priority, attributes, persistent);		
		
		AlertDefinition alertDefinition = getAlertHelper().getAlertDefinition(property, name);		
		ThingProperty thingProperty = internalGetProperty(property);
		AlertList alerts = getAlertsForProperty(property);		
		if(alerts == null) {
			alerts = new AlertList(this, thingProperty);
			_alertCollection.put(property, alerts);
		}
		Alert alert = AlertUtilities.createAlertFromDefinition(thingProperty, alertDefinition);		
		if(alert != null) {
			alerts.put(alert.getAlertDefinition().getName(), alert);		
		}		
	}

	// The helper removes the definition, then the runtime alert is deleted if the property has an
	// alert list.
	@BrilabexServiceDefinition(isLocalOnly = true, name="RemoveAlert", description="Remove an alert for a property", category="Alerts")
	public void RemoveAlert(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "name", description = "Alert name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
									 )
	throws Exception {
		getAlertHelper().RemoveAlert(property, name, persistent);

		AlertList alerts = this.getAlertsForProperty(property);
		if(alerts != null)
		    alerts.deleteAlert(name);

	}

	// Delegates to the alert helper for the definitions on the named property.
	@BrilabexServiceDefinition(isLocalOnly = true, name="GetAlertDefinitions", description="Get alert definitions for a property", category="Alerts")
	@BrilabexServiceResult(name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects = { "dataShape:AlertDefinition" })
	public InfoTable GetAlertDefinitions(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property
									 )
	throws Exception {
		return getAlertHelper().GetAlertDefinitions(property);
	}

    // Starts from an empty definition table so a property without effective alerts still gets a
    // table with the right columns.
    @BrilabexServiceDefinition(isLocalOnly = true, name="GetEffectiveAlertDefinitions", description="Get effective alert definitions for a property", category="Alerts")
    @BrilabexServiceResult(name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects = { "dataShape:AlertDefinition" })
    public InfoTable GetEffectiveAlertDefinitions(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property
    )
    throws Exception {
        InfoTable it = AlertList.createAlertDefinitionInfoTable();

        AlertDefinitionCollection alerts = this.getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(property);
        if(alerts != null)
            it = alerts.toInfoTable();

        return it;
    }

    // Delegates to the alert helper to test whether the named alert is defined on the property.
    @BrilabexServiceDefinition(isLocalOnly = true, name="HasAlertDefinition", description="Get alert definition for a property", category="Alerts")
    @BrilabexServiceResult(name="result", description="Has alert definition", baseType="BOOLEAN")
    public Boolean HasAlertDefinition(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "name", description = "Alert name", baseType = "STRING") String name
    )
    throws Exception {
        return getAlertHelper().HasAlertDefinition(property, name);
    }


    // Delegates to the alert helper to describe the named alert.
    @BrilabexServiceDefinition(isLocalOnly = true, name="GetAlertDefinition", description="Get alert definition for a property", category="Alerts")
    @BrilabexServiceResult(name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects = { "dataShape:AlertDefinition" })
    public InfoTable GetAlertDefinition(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "name", description = "Alert name", baseType = "STRING") String name
    )
    throws Exception {
        return getAlertHelper().GetAlertDefinition(property, name);
    }

	// The typed Set and Get alert parameter services below all pass straight through to the alert
	// helper, which reads or updates the named parameter of the named alert; persistent controls
	// whether a set is stored.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetNumberAlertParameter", description = "Set a numeric alert parameter", category = "Alerts")
	public void SetNumberAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "NUMBER") Double value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetNumberAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetNumberAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="NUMBER")
	public Double GetNumberAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetNumberAlertParameter(property, alertName, parameterName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="SetIntegerAlertParameter", description="Set a numeric alert parameter", category="Alerts")
	public void SetIntegerAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "INTEGER") Integer value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetIntegerAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetIntegerAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="INTEGER")
	public Integer GetIntegerAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetIntegerAlertParameter(property, alertName, parameterName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="SetBooleanAlertParameter", description="Set a boolean alert parameter", category="Alerts")
	public void SetBooleanAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "BOOLEAN") Boolean value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetBooleanAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetBooleanAlertParameter", description="Get a boolean alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="BOOLEAN")
	public Boolean GetBooleanAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetBooleanAlertParameter(property, alertName, parameterName);
	}


	@BrilabexServiceDefinition(isLocalOnly = true, name="SetDateTimeAlertParameter", description="Set a date alert parameter", category="Alerts")
	public void SetDateTimeAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "DATETIME") DateTime value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetDateTimeAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetDateTimeAlertParameter", description="Get a date alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="DATETIME")
	public DateTime GetDateTimeAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetDateTimeAlertParameter(property, alertName, parameterName);
	}


	@BrilabexServiceDefinition(isLocalOnly = true, name="SetLocationAlertParameter", description="Set a location alert parameter", category="Alerts")
	public void SetLocationAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "LOCATION") Location value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										 )
	throws Exception {
		getAlertHelper().SetLocationAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetLocationAlertParameter", description="Get a location alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="LOCATION")
	public Location GetLocationAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									 )
	throws Exception {
		return getAlertHelper().GetLocationAlertParameter(property, alertName, parameterName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="SetStringAlertParameter", description="Set a string alert parameter", category="Alerts")
	public void SetStringAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "STRING") String value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										 )
	throws Exception {
		getAlertHelper().SetStringAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetStringAlertParameter", description="Get a string alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="STRING")
	public String GetStringAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									 )
	throws Exception {
		return getAlertHelper().GetStringAlertParameter(property, alertName, parameterName);
	}

	// Registers a handler in memory only; the subscription is not added to any shape, so the next
	// initializeSubscriptions, for example on restart, drops it. An empty thingName subscribes to
	// this Thing's own event. The event must exist on the source Thing and the service on this
	// Thing; if no handler is found for the service, nothing is registered and no error is raised.
	@BrilabexServiceDefinition(isLocalOnly = true, name="AddDynamicSubscription", description="Add a dynamic subscription", category="Subscriptions")
    public void AddDynamicSubscription(
			@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "serviceName", description = "Local service name", baseType = "STRING") String serviceName
									   )
	throws Exception {
    	    Subscription subscription = new Subscription();
    	    subscription.setEnabled(true);
		subscription.setSourceName(this.getName());
		subscription.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.Thing);

		Thing thing = this;
		if(StringUtilities.isNonEmpty(thingName)){
			thing = ThingUtilities.findThingDirect(thingName);
			if(thing == null){
				throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Thing [" + thingName + "]");
			}
			subscription.setSource(thingName);
		}

		// Only property events record the source property, so the event descriptor built from the
		// subscription includes the property for those events alone.
		if(PROPERTY_EVENTS.contains(eventName) && StringUtilities.isNonEmpty(propertyName)){
			if(!thing.hasPropertyDefinition(propertyName)){
				throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Property [" + propertyName + "] on [" + thingName + "]");
			}
			subscription.setSourceProperty(propertyName);
		}

		if(!thing.hasEventDefinition(eventName)){
			throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]");
		}
		subscription.setEventName(eventName);

		if(!this.hasServiceDefinition(serviceName)){
			throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Service [" + serviceName + "]");
		}
		IServiceHandler h = this.getInstanceServiceHandler(serviceName);
		if(h != null){
			this.addActiveSubscription(subscription, h, RelationshipTypes.BrilabexRelationshipTypes.Thing);
			if(StringUtilities.isNonEmpty(thingName))
			    this.getOutgoingSubscriptionProcessor().activateExternalSubscription(thing, subscription.getEventDescriptor());
			else
			    this.getOutgoingSubscriptionProcessor().activateInternalSubscription(subscription.getEventDescriptor());
		}
    }

    // Rebuilds a subscription with the same fields AddDynamicSubscription sets so it yields the
    // same event descriptor, then removes the handler from that entry. The outgoing subscription
    // is deactivated even when no handler was found.
    @BrilabexServiceDefinition(isLocalOnly = true, name="RemoveDynamicSubscription", description="Remove a dynamic subscription", category="Subscriptions")
    public void RemoveDynamicSubscription(
			@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "serviceName", description = "Local service name", baseType = "STRING") String serviceName
										  )
	throws Exception {
    	    Subscription subscription = new Subscription();

		Thing thing = this;
		if(StringUtilities.isNonEmpty(thingName)){
			thing = ThingUtilities.findThingDirect(thingName);
			if(thing == null){
				throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Thing [" + thingName + "]");
			}
			subscription.setSource(thingName);
		}

		if(StringUtilities.isNonEmpty(propertyName)){
			if(!thing.hasPropertyDefinition(propertyName)){
				throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Property [" + propertyName + "] on [" + thingName + "]");
			}
		}

		if(!thing.hasEventDefinition(eventName)){
			throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]");
		}

		if(!this.hasServiceDefinition(serviceName)){
			throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Service [" + serviceName + "]");
		}
		subscription.setSourceName(this.getName());
		subscription.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.Thing);
		subscription.setEnabled(true);
		subscription.setEventName(eventName);

		if(PROPERTY_EVENTS.contains(eventName)){
			subscription.setSourceProperty(propertyName);
		}

		IServiceHandler h = this.getInstanceServiceHandler(serviceName);
		if(h != null){
			this.removeActiveSubscription(subscription, h, RelationshipTypes.BrilabexRelationshipTypes.Thing);
		}
        
		if (StringUtilities.isNonEmpty(thingName))
		    this.getOutgoingSubscriptionProcessor().deactivateExternalSubscription(thing, subscription.getEventDescriptor());
		else
		    this.getOutgoingSubscriptionProcessor().deactivateInternalSubscription(subscription.getEventDescriptor());
    }
    
    
    /**
     * Dispatches an event that originated from this event provider.
     * 
     * @param event The BrilabexEvent that should be dispatched.
     */
    public void dispatchEvent(BrilabexEvent event)
    {
    	// Check first to see if we should be processing an event
    	if(this.isEnabled() && this.isRunning()) {
	        // Check to see if the event was local
	    	SubscriptionStatus localSubscriptionStatus = this.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(event.getEventName());
	        // A null status means the event name is unknown to the inbound processor, which is
	        // logged but does not stop the external, federation and websocket steps. The whole
	        // method does nothing unless the Thing is enabled and running.
	        if(localSubscriptionStatus != null) {
	            if(localSubscriptionStatus.isSubscribed()) {
	            	// If our local cache was subscribed then publish the event locally
	                this.publishLocal(event);
	            }
	        }
	        else {
	        	_logger.warn("Unable to publish local event in " + this.getName() + " : Event " + event.getEventName() + " not found");
	        }
	        
	        // External subscribers are reached through the event router, which publish sets up
	        // with a security context.
	        SubscriptionStatus eventSubscriptionStatus = this.getIncomingSubscriptionProcessor().getEventSubscriptionStatus(event.getEventName());
	        if(eventSubscriptionStatus != null) {
	            if(eventSubscriptionStatus.isSubscribed()) {
	            	// If our local cache was subscribed then publish the event to the remote subscribers
	                this.publish(eventSubscriptionStatus, event);
	            } 
	        }
	        else {
	        	_logger.warn("Unable to publish event in " + this.getName() + " : Event " + event.getEventName() + " not found");
	        }
	
	        // If we are marked as publishable then notify the federation subsystem of the event
	        if(this.isPublished() && !this.isBuiltInEvent(event.getEventName())) {
	            FederationSubsystem.getSubsystemInstance().notifyEvent(event);
	        }

	        // Websocket event subscribers are notified for every event that passes the enabled and
	        // running check.
	        EventSubscriptionManager.getInstance().processEvent(event);
    	}
    }
    


    /**
     * Adds a background event to the event queue.
     * 
     * @param event The BrilabexEvent that should be dispatched.
     */
    public void dispatchBackgroundEvent(BrilabexEvent event)
    {
    	// Check first to see if we should be processing an event
    	if(this.isEnabled() && this.isRunning()) {
    		// Only the local delivery differs from dispatchEvent: it is queued on the event router
    		// instead of run inline, and errors from it are logged so the external, federation and
    		// websocket steps still run.
    		try {
		        // Check to see if the event was local
		    	SubscriptionStatus localSubscriptionStatus = this.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(event.getEventName());
		        if(localSubscriptionStatus != null) {
		            if(localSubscriptionStatus.isSubscribed()) {
		            	// If our local cache was subscribed then publish the event locally asynchronously
		                this.publishLocalAsync(event);
		            }
		        }
		        else {
		        	_logger.warn("Unable to publish local background event in " + this.getName() + " : Event not found");
		        }
    		}
    		catch(Exception eExecute) {
    			_logger.error("Error executing local background event in " + this.getName() + " : " + eExecute.getMessage());
    		}
	        
	        SubscriptionStatus eventSubscriptionStatus = this.getIncomingSubscriptionProcessor().getEventSubscriptionStatus(event.getEventName());
	        if(eventSubscriptionStatus != null) {
	            if(eventSubscriptionStatus.isSubscribed()) {
	            	// Publish the event to the remote subscribers
	                this.publish(eventSubscriptionStatus, event);
	            } 
	        }
	        else {
	        	_logger.warn("Unable to publish background event " + this.getName() + " : Event [" + event.getEventName() + "] Event not found");
	        }
	
	        
	        // If we are marked as publishable then notify the federation subsystem of the event
	        if(this.isPublished() && !this.isBuiltInEvent(event.getEventName())) {
	            FederationSubsystem.getSubsystemInstance().notifyEvent(event);
	        }

	        EventSubscriptionManager.getInstance().processEvent(event);
    	}
    }    

    
    
    /**
     * Processes an event that was dispatched from this event provider.
     * 
     * @param event The BrilabexEvent that should be dispatched.
     * @throws Exception Thrown if the event was unable to be dispatched.
     */
    public void processEvent(BrilabexEvent event) throws Exception
    {
    	// Disabled and not-running Things both reject with STATUS_SERVICE_UNAVAILABLE; otherwise
    	// the event goes to handleEvent.
    	if(!this.isEnabled()) {
            throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
    	if(!this.isRunning()) {
            throw new InvalidRequestException("Thing [" + this.getName() + "] is not running", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
    	else {
    		handleEvent(event);
    	}
    }
    
    /**
     * Handle the specified event.
     * 
     * @param event The BrilabexEvent that should be handled.
     * @throws Exception Thrown if the event was unable to be handled.
     */
    public void handleEvent(BrilabexEvent event) throws Exception
    {        
        // Check to see if the event was local
        if(event.getSource().equals(this.getName())) {
            // An event whose source is this Thing's name runs the local handlers; any other source
            // looks up the handlers stored under that source name.
            handleLocalEvent(event);
        }
        else {
        	// If it is an external event we need to find the correct event handler lists for the given source
            ActiveEventHandlerCollection eventHandlers = this._activeExternalSubscriptionCollection.get(event.getSource());
            // A missing source collection or descriptor list throws rather than ignoring the
            // event.
            if(eventHandlers == null) {
            	throw new Exception("No handlers could be found in [" + this.getName() + "] for source " + event.getSource());
            }
            EventHandlerList handlerList = eventHandlers.get(event.getEventDescriptor());
            if(handlerList == null) {
                throw new Exception("No handlers could be found in [" + this.getName() + "] for event " + event.getEventDescriptor());
            }
            // Process all handlers for the given event
            for(IServiceHandler handler : handlerList) {
                // Handlers run in list order. Async handlers are handed to AsyncHandler and return
                // at once; a synchronous handler's exception stops the remaining handlers.
                if(handler.getServiceDefinition().isAsync()) {
                    /*
                     * If the handler is expecting an asychnronous callback, we will create an instance of
                     * the asyncHandler and call it asynchronously.
                     */
                    AsyncHandler.executeNow(this,handler,ThreadLocalContext.getSecurityContext(),event.getPayload(),_logger);
                }
                else {
                    handler.processService(this, event.getPayload());
                }
            }
        }
    }
    
    /**
     * Handle the specified event as a locally published event. 
     * 
     * @param event BrilabexEvent that should be handled.
     * @throws Exception Thrown if the event was unable to be handled.
     */
    public void handleLocalEvent(BrilabexEvent event) throws Exception {
    	// Get the local event handlers in this entity for the event
        EventHandlerList handlerList = this._activeLocalEventHandlers.get(event.getLocalEventDescriptor());
        // Local handlers are keyed by the local event descriptor, while the error below reports
        // the full descriptor; a missing list throws.
        if(handlerList != null) {
            // Process all handlers for the given event
            for(IServiceHandler handler : handlerList) {
            	if(handler.getServiceDefinition().isAsync()) {
            		/*
            		 * If the handler is expecting an asychnronous callback, we will create an instance of 
            		 * the asyncHandler and call it asynchronously.
            		 */
	            	AsyncHandler.executeNow(this, handler, ThreadLocalContext.getSecurityContext(), event.getPayload(), _logger);
            	}
            	else {	// Not asynchronous so we can process anyway
                    handler.processService(this, event.getPayload());
            	}
            }
        }
        else {
            throw new Exception("No local handlers could be found in [" + this.getName() + "] for event " + event.getEventDescriptor());
        }
    }
    
    
    /**
     * Process the specified service request.
     * <p>
     * This version checks invoke authorization before calling the direct method.
     * </p>
     * 
     * @param serviceName Name of the service to process.
     * @param params Collection of parameters to process the service with.
     * @return InfoTable result values from processing the service (can be empty).
     * @throws Exception Thrown if the service was unable to be processed.
     */
    @Override
    public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
    	// Find out if we have a service definition for the service named
    	ServiceDefinition serviceDefinition = this.getInstanceServiceDefinition(serviceName);
    	// An unknown service is STATUS_NOT_FOUND before any permission check, and the invoke check
    	// allows system users.
    	if(serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + this.getName() + "] does not implement service [" + serviceName +"]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    	}
    	
    	// Validate that the user has the appropriate permissions to invoke the requested behavior
    	SecurityUtilities.checkServiceInvokeAuthorization(this, serviceDefinition, ThreadLocalContext.getSecurityContext(), true);
    	
    	// call the direct method for processing the service
    	return processServiceRequestDirect(serviceDefinition, params);
    }
   
    
    
    /**
     * Allows a service to be processed locally or remotely without requiring a pre-check. 
     * 
     * @param serviceName Name of the service to process.
     * @param params Collection of parameters to process the service with.
     * @return InfoTable result values from processing the service (can be empty).
     * @throws Exception Thrown if the service was unable to be processed.
     */
    @Override
    public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {
    	// Find out if we have a service definition for the service named
    	ServiceDefinition serviceDefinition = this.getInstanceServiceDefinition(serviceName);
    	// Same lookup without the invoke authorization check.
    	if(serviceDefinition == null) {
            throw new InvalidRequestException("Entity [" + this.getName() + "] does not implement service [" + serviceName +"]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    	}
    	
    	// call the direct method for processing the service
    	return processServiceRequestDirect(serviceDefinition, params);
    }

    /**
     * Allows a service to be processed locally or remotely without requiring a pre-check.
     * 
     * @param serviceDefinition ServiceDefinition that should be processed.
     * @param params Collection of parameters to process the service with.
     * @return InfoTable result values from processing the service (can be empty).
     * @throws Exception Thrown if the service was unable to be processed.
     */
    @Override
    public InfoTable processServiceRequestDirect(ServiceDefinition serviceDefinition, ValueCollection params) throws Exception {

    	// Make sure the Thing is enabled and running
    	if (!this.isEnabled() && !ALWAYS_AVAILABLE_SERVICES.contains(serviceDefinition.getName()) && !ENTITY_EDITING_SERVICES.contains(serviceDefinition.getName()) ) {
            // A disabled or stopped Thing rejects every service except the always-available and
            // entity-editing ones. For example, on a disabled Thing EnableThing still runs, while
            // GetPropertyValues fails with STATUS_SERVICE_UNAVAILABLE.
            throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
    	if (!this.isRunning() && !ALWAYS_AVAILABLE_SERVICES.contains(serviceDefinition.getName()) && !ENTITY_EDITING_SERVICES.contains(serviceDefinition.getName()) ) {
            throw new InvalidRequestException("Thing [" + this.getName() + "] is not running", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}    
    	// if we don't have any parameters, then we create an empty collection
    	if(params == null) {
    		// A null parameter collection becomes an empty one so the default values below have
    		// somewhere to go.
    		params = new ValueCollection();
    	}
    	
    	/*
    	 *  For every parameter in the service definition, let's set the default value if one was not
    	 *  already set.
    	 */    	
    	for(FieldDefinition parameter : serviceDefinition.getParameters().values()) {
    		// Defaults are only added for names that are absent, and they are put into the
    		// caller's collection. A parameter with no default and no value stays absent.
    		if(!params.containsKey(parameter.getName())) {
    			IPrimitiveType defaultValue = parameter.getDefaultValue();
    			if(defaultValue != null) {
    				params.put(parameter.getName(), defaultValue);
    			}
    		}
    	}
    	
    	// Now that we have set our default values we can start our processing   	
        if(this.isServiceRemote(serviceDefinition)) {
        	// If the service is set as remote we do a remote service call
            return this.processRemoteService(this, serviceDefinition, params);
        } 
        else {
        	// Otherwise, call the service locally through its handler
            IServiceHandler handler = this.getInstanceServiceHandler(serviceDefinition.getName());
            if(null != handler) {
                // Async handlers are started through AsyncHandler and an empty table is returned
                // at once, without the handler's result.
                if(handler.getServiceDefinition().isAsync()) {
                    /*
                     * If the handler is expecting an asychnronous callback, we will create an instance of
                     * the asyncHandler and call it asynchronously.
                     */
                    AsyncHandler.executeNow(this,handler,ThreadLocalContext.getSecurityContext(),params,_logger);
                    return new InfoTable();
                }
                return handler.processService(this, params);
            }
            else {
                throw new Exception("No service handler defined for service " + serviceDefinition.getName() + " on thing [" + this.getName() + "]");
            }
        }
    }
    
    
    
    /**
     * Sends and event using the provided property subscription and the provided data.
     * 
     * @param property ThingProperty with the subscription data that should be used.
     * @param event BrilabexEvent to publish either locally or to remote subscribers.
     */
    public void publishPropertyEvent(ThingProperty property, BrilabexEvent event) {
        // Check to see if the event was local
    	if(property.getLocalSubscriptions(event.getEventName()).isSubscribed()) {
    		// If our local cache was subscribed then publish the event locally
            this.publishLocal(event);
        }
        // Uses the property's own subscription status rather than the Thing-level one, and unlike
        // dispatchEvent it does not check the enabled and running state; websocket subscribers are
        // always notified.
        SubscriptionStatus propertySubscriptionStatus = property.getExternalSubscriptions(event.getEventName());
        if(propertySubscriptionStatus.isSubscribed()) {
        	// If our local cache was subscribed then publish the event to the remote subscribers
            this.publish(propertySubscriptionStatus, event);
        }
        EventSubscriptionManager.getInstance().processEvent(event);
    }
    
    /**
     * Routes the provided event to the external subscribers through the event router.
     * 
     * @param subscriptionStatus The subscription status for the event name included in the event.
     * @param event The event that should be published.
     */
    public void publish(SubscriptionStatus subscriptionStatus, BrilabexEvent event) {
    	// An event without a security context takes the thread's context, or a super-user context
    	// when the thread has none. The trace flag is copied from the thread every time.
    	if (event.getSecurityContext() == null) {
	    	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
	        if(securityContext == null) {
	            securityContext = SecurityContext.createSuperUserContext();
	        }
	        event.setSecurityContext(securityContext);
    	}
    	event.setTraceActive(ThreadLocalContext.isTraceActive());   	
        // Route the event to all external handlers
        this._eventRouter.broadcastEvent(subscriptionStatus, event);
    }
    
    /** 
     * Places the provided event in the event router queue to be published in the background.
     * 
     * @param event The event to publish asynchronously.
     */
    public void publishLocalAsync(BrilabexEvent event) {
    	// Same security context and trace setup as publish, then the event router queues the event
    	// for this Thing to handle in the background.
    	if (event.getSecurityContext() == null) {
	    	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
	        if(securityContext == null) {
	            securityContext = SecurityContext.createSuperUserContext();
	        }
	        event.setSecurityContext(securityContext); 
    	}
    	event.setTraceActive(ThreadLocalContext.isTraceActive());
    	this._eventRouter.addEvent(this, event);
    }
    
    /**
     * Calls the local event handlers in this entity for the provided event.
     * 
     * @param event The BrilabexEvent that should be handled by local event handlers.
     */
    public void publishLocal(BrilabexEvent event) {
    	// The thread's security context is set to the event's for the duration of the local
    	// handlers; handler errors are logged, not thrown, so the publishing write or event
    	// carries on.
    	try {
	        if(_logger.isDebugEnabled()) {
	            _logger.debug("Dispatching event " + event.getEventDescriptor() + " locally on " + this.getName());
	        }
	
	        if(event.getSecurityContext() == null) {
	        	// If no security context exists in this is not a user initiated call
	        	// so we need to run it as a super user
	            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		        if(securityContext == null) {
		            securityContext = SecurityContext.createSuperUserContext();
		        }
		        event.setSecurityContext(securityContext);
	        }
	        // Set the security context for this call
	        ThreadLocalContext.setSecurityContext(event.getSecurityContext());
            this.handleLocalEvent(event);
    	}
    	catch(Exception ex) {
    		_logger.error("Error processing local event: " + ex.getMessage());
    	}
    	finally {
            // This pops the context pushed above, so the calling thread gets back the context it
            // had before the call.
            ThreadLocalContext.clearSecurityContext();
    	}
    }
	
	/**
	 * Fires an event from this entity. Only invocable events may be fired this way. The event data
	 * contains a set of key-value paired data based on the event definition.
	 * 
	 * @param eventName Name of the event to be fired.
	 * @param eventData Collection of additional data to process with the event.
	 */
	public void fireEvent(String eventName, ValueCollection eventData) throws Exception
	{
		// Verify that you have permissions to access the event
		EventDefinition eventDefinition = SecurityUtilities.checkEventInvokeAuthorization(this, eventName, ThreadLocalContext.getSecurityContext(), true);
		// The authorization check returns the definition. Non-invocable events, which include
		// every built-in event declared on this class, are refused with STATUS_METHOD_NOT_ALLOWED,
		// and a fired event is stamped with the current time.
		if(!eventDefinition.isInvocable()) {
            throw new InvalidRequestException("Firing System Event [" +  eventName + "] in Thing: " + this.getName() + " is not permitted", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}

		// Process the event
		this.internalFireEvent(eventDefinition, new DateTime(), eventData);
	}
	
	
    /**
	 * Fires an event from this entity. The event data contains a set of key-value paired data 
	 * based on the event definition.
	 * 
	 * @param eventDefinition EventDefinition of the event to be fired.
	 * @param timestamp Time that the event occured.
	 * @param eventData Collection of additional data to process.
	 */
    @Override
    public void fireEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {
    		// Process the event
    		this.internalFireEvent(eventDefinition, timestamp, eventData);
    }
	
	/**
	 * Fires an event from this entity. The event data contains a set of key-value paired data 
	 * based on the event definition.
	 * 
	 * @param eventName Name of the event to be fired.
	 * @param timestamp Time the event was fired.
	 * @param eventData Collection of additional data to process.
	 */
	public void internalFireEvent(String eventName, DateTime timestamp, ValueCollection eventData) throws Exception
	{
		// An unknown event name throws a plain Exception; no permission check is done on this
		// path.
		EventDefinition eventDefinition = this.getInstanceEventDefinition(eventName);
		if(eventDefinition == null) {
			throw new Exception("Event [" +  eventName + "] does not exist for thing " + this.getName());
		}
		
		// Process the event
		this.internalFireEvent(eventDefinition, timestamp, eventData);
	}
	

	/** Fires an event for this entity. 
	 * @param eventDefinition EventDefinition of the event.
	 * @param timestamp Time the event was fired.
	 * @param eventData Collection the event data.
	 */
	protected void internalFireEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception
	{
    	// Check first to see if we should be firing an event
    	if(this.isEnabled() && this.isRunning()) {
    		// Events fired while the Thing is disabled or not running are dropped without error. A
    		// null timestamp leaves the event's own default time in place.
    		BrilabexEvent event = new BrilabexEvent();
    		event.setSource(this.getName());
    		event.setEventName(eventDefinition.getName());
    		if(timestamp != null) {
    			event.setEventTime(timestamp);
    		}
    		// Build up the DataShape needed for the data portion of the event
	        DataShapeDefinition dsd = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition);
	        // Only fields of the event's data shape are copied, each converted to the field's base
	        // type; extra keys are ignored and missing ones left out. For data (count: "3", extra:
	        // x) with a shape field count of type INTEGER, the row holds count 3 and no extra.
	        // Without a data shape the event carries no data.
	        if(dsd != null) {
	            InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(dsd);
	            ValueCollection values = new ValueCollection();
	            for(FieldDefinition field : dsd.getFields().values()) {
	            	// For each field in the DataShape find the correct name in the event data
	            	if(eventData.containsKey(field.getName())) {
	                    values.put(field.getName(), BaseTypes.ConvertToPrimitive(eventData.get(field.getName()), field.getBaseType()));
	            	}
	            }
	            data.addRow(values);
	            event.setEventData(data);
	        }
	        // Process the event
	        this.dispatchEvent(event);    		
    	}
	}

	
	//
	// Entity Services (these are performed by default local)
	//
	
	/**
	 * Returns all the shapes that the Thing implements, from both attachments and inherited template shapes.
	 * 
	 * @return Infotable of ThingShapes that the Thing implements.
	 * @throws Exception Thrown if was unable to fetch all implemented ThingShapes.
	 */
	@BrilabexServiceDefinition(
	        isLocalOnly=true,
	        name="GetImplementedShapes",
	        description="Get the implemented thing shapes for this thing",
	        category="Metadata"
	)
	@BrilabexServiceResult(
	        name="result",
	        description="Implemented Shapes",
	        baseType="INFOTABLE",
	        aspects="dataShape:EntityList")
    public InfoTable GetImplementedShapes() throws Exception {
		// Lists the combined set, so template shapes appear as well as direct ones.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		for(EntityReference shape : this.getAllImplementedThingShapes()) {
            ValueCollection values = shape.toValueCollection();
            result.addRow(values);
		}
		return result;
    }
    
	
	/**
	 * Returns all the shapes that the Thing locally implements, not including template shapes.
	 * 
	 * @return Infotable of ThingShapes that the Thing implements.
	 * @throws Exception Thrown if was unable to fetch all implemented ThingShapes.
	 */
	@BrilabexServiceDefinition(
	        isLocalOnly=true,
	        name="GetLocallyImplementedShapes",
	        description="Get the locally implemented thing shapes for this thing",
	        category="Metadata"
	)
	@BrilabexServiceResult(
	        name="result",
	        description="Implemented Shapes",
	        baseType="INFOTABLE",
	        aspects="dataShape:EntityList")
    public InfoTable GetLocallyImplementedShapes() throws Exception {
		// Lists only the shapes attached directly to this Thing.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		for(EntityReference shape : this.getImplementedThingShapes()) {
            ValueCollection values = shape.toValueCollection();
            result.addRow(values);
		}
		return result;
    }

	/**
	 * Get all the BrilabexMashups that are bound to this Thing, either directly, or indirectly via 
	 * Thing Template or ThingShape.
	 * 
	 * @return Infotable of BrilabexMashups that are bound to this Thing.
	 * @throws Exception Thrown if was unable to fetch the related mashups.
	 */	
	@BrilabexServiceDefinition(
	        isLocalOnly=true,
	        name="GetMashups",
	        description="Get the mashups related to this thing",
	        category="Mashups"
	)
	@BrilabexServiceResult(
	        name="result",
	        description="Mashups",
	        baseType="INFOTABLE",
	        aspects="dataShape:MashupList")
	public InfoTable GetMashups() throws Exception {	
		// Collects mashups for this Thing, its template and each direct shape, then lists name and
		// description for every reference that resolves; unresolved references are skipped.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");
		// Add Mashups bound directly to this Thing
		EntityReferenceCollection mashups = MashupUtilities.getMashups(this.getName(), this.getEntityType()); 
		// Add Mashups to the on the bound Thing Template (if any) 
		if (this.getThingTemplate() != null) {
	        EntityReferenceCollection templateMashups = this.getThingTemplate().getMashups();
	        mashups.addMembers(templateMashups);
		}
		// Add Mashups to Implemented Thing Shapes
		for(ThingShape thingShape : this.getImplementedThingShapeReferences().values())	{
			EntityReferenceCollection shapeMashups = MashupUtilities.getMashups(thingShape.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
	        mashups.addMembers(shapeMashups);
		}
		
		// Populate result
        for(EntityReference mashupReference : mashups) {
            Mashup mashup = (Mashup)mashupReference.getReference();
            if(mashup == null)	// skip references that could not be resolved
            	{ continue; }       
            
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(mashup.getName()) );
            values.put("description", new StringPrimitive(mashup.getDescription()) );
            result.addRow(values);
        }	
		return result;
	}
    
	/**
	 * Gets the thing template that the Thing is bound to.
	 * 
	 * @return Infotable of ThingTemplates that the Thing is bound to.
	 * @throws Exception Thrown if was unable to fetch the Thing Template.
	 */
	@BrilabexServiceDefinition(
	        isLocalOnly=true,
	        name="GetThingTemplate",
	        description="Get the thing template for this thing",
	        category="Metadata"
	)
	@BrilabexServiceResult(
	        name="result",
	        description="Thing Template",
	        baseType="INFOTABLE",
	        aspects="dataShape:EntityList")
    public InfoTable GetThingTemplate() throws Exception {
		// Zero rows when the Thing has no template, otherwise one row with the template's name and
		// description.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		// If this Thing has Template bound to it
		if (this.getThingTemplate() != null) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(this.getThingTemplate().getName()));
            values.put("description", new StringPrimitive(this.getThingTemplate().getDescription()));
            result.addRow(values);
		}
        return result;
	}
	
	/**
	 * Checks if this Thing implements ThingShape matching provided name.
	 * 
	 * @return True if the Thing implements ThignShapes matching name; False otherwise.
	 * @throws Exception Thrown if was unable to check if this Thing implements specific ThingShape.
	 */
	@BrilabexServiceDefinition(
	        isLocalOnly=true,
	        name="ImplementsShape",
	        description="Check to see if a thing implements a particular thing shape",
	        category="Metadata"
	)
	@BrilabexServiceResult(
	        name="result",
	        description="Implements Shape",
	        baseType="BOOLEAN")
    public Boolean ImplementsShape(
    		@BrilabexServiceParameter(name="thingShapeName", description="Thing shape name", baseType="THINGSHAPENAME") String	thingShapeName) throws Exception {
        // Same check as implementsShape, so template shapes count.
        return this.implementsShape(thingShapeName);
    }

	/**
	 * Checks if this Thing is bound to the given Thing Template (directly or indirectly).
	 * @param thingTemplateName Name of the Thing Template to verify relationship.
	 * 
	 * @return True if the Thing is bound to Thing Template matching name; False otherwise.
	 * @throws Exception Thrown if subsystem was unable to verify relationship.
	 */
	@BrilabexServiceDefinition(
	        isLocalOnly=true, 
	        name="IsDerivedFromTemplate",
	        description="Check to see if a thing is derived from a particular thing template",
	        category="Metadata"
	)
	@BrilabexServiceResult(name="result", description="Is Derived From Template", baseType="BOOLEAN")
	public Boolean IsDerivedFromTemplate(
			@BrilabexServiceParameter(
		        name="thingTemplateName",
		        description="Thing template name",
		        baseType="THINGTEMPLATENAME"
			) String	thingTemplateName) throws Exception {
    	// The template decides, so this needs a template; with one, the check is delegated to it.
    	return this.getThingTemplate().isDerivedFromTemplate(thingTemplateName);
	}
    
	/**
	 * Flags a thing as being visible to federation partners.
	 * 
	 * @param publish Boolean indicating whether or not the thing should be available for federation.
	 * @throws Exception Thrown if the published flag was unable to be set.
	 */
	@BrilabexServiceDefinition(
	        isLocalOnly=true,
	        name="SetPublished",
	        description="Set this as a published thing for federation",
	        category="Federation"
	)
    public void SetPublished(
    		@BrilabexServiceParameter(
    			name="publish",
    			description="Publish status (true/false)",
    			baseType="BOOLEAN"
    		) Boolean publish ) throws Exception {	
		// Sets the flag and persists it when the Thing has an ID.
		this.setPublished(publish);
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="GetPublished", description="Get published thing for federation", category="Federation")
	@BrilabexServiceResult ( name="result", description="Publishing status for this thing", baseType="BOOLEAN" )
	public Boolean GetPublished() throws Exception {
		// Reads the in-memory flag.
		return isPublished();
	}

	@Override
	@BrilabexServiceDefinition ( isLocalOnly = true, name="SetTags", description="Overwrite/set the tags for an entity", category="Metadata" )
	public void SetTags( @BrilabexServiceParameter( name="tags", description="Tags for an entity", baseType="TAGS",aspects={"tagType:ModelTags"} ) TagCollection tags ) throws Exception {
		// The built-in tags property is refreshed right after the entity's tags change, using
		// setVTQ so the built-in write refusal does not apply; the property must already exist.
		super.SetTags(tags);
		this.internalGetProperty("tags").setVTQ(new VTQ(new TagCollectionPrimitive(this.getTags())));
	}

	@Override
	@BrilabexServiceDefinition ( isLocalOnly = true, name="AddTags", description="Append additional tags to an entity", category="Metadata" )
	public void AddTags( @BrilabexServiceParameter( name="tags", description="Tags for an entity", baseType="TAGS",aspects={"tagType:ModelTags"} ) TagCollection tags ) throws Exception {
		// Same refresh after tags are appended.
		super.AddTags(tags);
		this.internalGetProperty("tags").setVTQ(new VTQ(new TagCollectionPrimitive(this.getTags())));
	}

	@BrilabexServiceDefinition ( name="GetThingRelationships", description="Return a list of all the things referenced by this thing", category="Relationships")
	@BrilabexServiceResult(name="result", description="Thing connections", baseType="INFOTABLE", aspects={"dataShape:ThingRelationship"})
	public InfoTable GetThingRelationships(
			@BrilabexServiceParameter(name="maxDepth", description="Maximum depth to search", baseType="INTEGER") Integer maxDepth) throws Exception  {
		// A null or zero depth becomes 10. The first row is this Thing itself with empty from and
		// name; each following row is an edge from a Thing to the Thing named by one of its
		// THINGNAME properties.
		if (maxDepth == null || maxDepth == 0) maxDepth = 10;
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ThingRelationship");
		ValueCollection values = new ValueCollection();
		values.put("from", new StringPrimitive(""));
		values.put("to", new StringPrimitive(this.getName()));
		values.put("name", new StringPrimitive(""));	
		values.put("thingTemplate", new StringPrimitive(this.getThingTemplateName()));
		values.put("avatar", new StringPrimitive(this.GetAvatarURL()));
		it.addRow(values);
		
		// Relationships are found through ThingManager and property values are read directly,
		// without property read authorization.
		ThingManager thingManager = ThingManager.getInstance();
		
		this.loadThingRelationships(thingManager,this,0,maxDepth,it);
		
		return it;
	}

	// Depth counts the level being listed, so for maxDepth 2 the children of the root are listed
	// at depth 0, the recursion lists their children at depth 1, and it stops because 1 + 1 is not
	// below 2. Names that do not resolve to a Thing are skipped, and a cycle repeats rows until
	// the depth limit is reached.
	protected void loadThingRelationships(ThingManager thingManager,Thing thing,int depth,int maxDepth,InfoTable it) {

		for(ThingProperty property: thing.getProperties().values()){
			if(property.getPropertyDefinition().getBaseType() == BaseTypes.THINGNAME){
				String thingName = property.getValue().getStringValue();
				Thing childThing = thingManager.getEntity(thingName);
				if(childThing != null){
					ValueCollection values = new ValueCollection();
					values.put("from", new StringPrimitive(thing.getName()));
					values.put("to", new StringPrimitive(childThing.getName()));
					values.put("name", new StringPrimitive(property.getPropertyDefinition().getName()));	
					values.put("thingTemplate", new StringPrimitive(childThing.getThingTemplateName()));
					values.put("avatar", new StringPrimitive(childThing.GetAvatarURL()));
					it.addRow(values);

					// stop descending once the requested depth is reached
					if (depth + 1 < maxDepth) {
						loadThingRelationships(thingManager,childThing,depth + 1,maxDepth,it);
					}
				}
			}
		}
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="GetNetworks", description="Get the networks associated with a thing", category="Networks" )
	@BrilabexServiceResult ( name="networks", description="Networks", baseType="INFOTABLE", aspects={"dataShape:EntityList"} )
	public InfoTable GetNetworks() throws Exception {
		// One row per network this Thing belongs to, with the name and description held in the
		// network reference.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		EntityReferenceCollection networks = NetworkUtilities.getNetworks(this.getName());

		for(EntityReference networkReference: networks) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(networkReference.getName()));
			values.put("description", new StringPrimitive(networkReference.getDescription()));
			result.addRow(values);
		}

		return result;
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="IsInNetwork", description="Check to see if a thing is in a specific network", category="Networks" )
	@BrilabexServiceResult ( name="result", description="Result", baseType="BOOLEAN" )
	public Boolean IsInNetwork( @BrilabexServiceParameter( name="network", description="Network name", baseType="STRING") String network) throws Exception 
	{
		// Delegates the membership test to NetworkUtilities.
		return NetworkUtilities.isInNetwork(this.getName(), network);
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="HavePropertiesChangedSince", description="Has any property changed since a given time", category="Properties" )
	@BrilabexServiceResult ( name="result", description="Result", baseType="BOOLEAN" )
	public Boolean HavePropertiesChangedSince( @BrilabexServiceParameter( name="timestamp", description="Timestamp to compare",baseType="DATETIME") DateTime timestamp) throws Exception 
	{
		// Strictly after: a property whose time equals the timestamp does not count, and
		// properties still at epoch 0 never count for a later timestamp.
		for(ThingProperty property: this.getProperties().values()) 
		{
			if (property.getTime().isAfter(timestamp)) return true;
		}

		return false;
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="WritePropertiesToStream", description="Store properties of this thing to a stream", category="Data" )
	public void WritePropertiesToStream( @BrilabexServiceParameter( name="name", description="Stream name", baseType="THINGNAME", aspects={"thingTemplate:Stream"} ) String name,
			@BrilabexServiceParameter( name="tags", description="Tags", baseType="TAGS",aspects={"tagType:DataTags"} ) TagCollection tags) throws Exception 
	{
		// The target must exist and be a StreamThing. Only stream fields whose names match a
		// property are filled, with the current value and no authorization; the entry is stamped
		// now with an empty location and this Thing as source. Errors are logged and rethrown.
		try {
			Thing thing = ThingUtilities.findThing(name);
			if (thing == null) throw new Exception("Stream [" + name + "] does not exist");
			if (!(thing instanceof StreamThing)) throw new Exception("Thing [" + name + "] is not a stream");

			StreamThing stream = (StreamThing)thing;
			DataShapeDefinition dataShape = stream.getDataShape();

			ValueCollection values = new ValueCollection();
			for(FieldDefinition field: dataShape.getFields().values()){
				ThingProperty prop = this.internalGetProperty(field.getName());
				if (prop != null) values.put(field.getName(),prop.getValue());
			}

			stream.addStreamEntry(DateTime.now(), new Location(), this.getName(), null,tags, values);

		} catch(Exception ex) {
			Thing._logger.error("queryStreamEntries: " + ex.getMessage());
			throw ex;
		}
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="GetThingSummaryInformation", description="Get thing summary information", category="Metadata" )
	@BrilabexServiceResult ( name="Summary", description="Thing summary information", baseType="INFOTABLE", aspects={"dataShape:Thing"} )
	public InfoTable GetThingSummaryInformation() throws Exception{
		// Returns the summary table from toInfoTable, which is null when it cannot be built.
		return this.toInfoTable();
	}


	@Override
	public DateTime GetAvatarDate(){

		// A Thing without its own avatar reports the template's avatar date; otherwise its own
		// last-modified date.
		byte[] content = this.getAvatarContent();
		if(content.length == 0){
			return this.getThingTemplate().GetAvatarDate();
		}
		return this.getLastModifiedDate();
	}

	@Override
	@BrilabexServiceDefinition (isLocalOnly = true,  name="GetAvatar", description="Get avatar image", category="Metadata" )
	@BrilabexServiceResult ( name="Avatar", description="Entity avatar", baseType="IMAGE" )
	public ImagePrimitive GetAvatar() {

		// Falls back from the Thing's avatar to the template's, then to the Thing collection's
		// default when both are empty.
		byte[] content = this.getAvatarContent();
		if(content.length == 0){
			content = this.getThingTemplate().getAvatarContent();
			if(content.length == 0){
				content = ThingManager.getInstance().getAvatarContent();
			}
		}
		return new ImagePrimitive(content);
	}



	@Override
	@BrilabexServiceDefinition (isLocalOnly = true,  name="GetHomeMashup", description="Get home mashup", category="Mashups" )
	@BrilabexServiceResult ( name="HomeMashup", description="Home mashup", baseType="MASHUPNAME" )
	public String GetHomeMashup() {

		// Falls back to the template's home mashup and finally to an empty string, so the result
		// is never null.
		String homeMashup = this.getHomeMashup();

		if(StringUtilities.isNullOrEmpty(homeMashup)){
			homeMashup = this.getThingTemplate().getHomeMashup();

			if(StringUtilities.isNullOrEmpty(homeMashup)){
				homeMashup = "";
			}
		}

		return homeMashup;
	}

	@Override
	public ValueCollection toValueCollection(){

		// Adds template name, enabled flag and the implemented shapes table; if building the
		// shapes table fails, the field is left out silently.
		ValueCollection values = super.toValueCollection();

		values.put("thingTemplate", new StringPrimitive(this.getThingTemplate().getName()));
		values.put("enabled", new BooleanPrimitive(this.isEnabled()));

		try {
			values.put("implementedShapes", new InfoTablePrimitive(this.GetImplementedShapes()));
		} catch (Exception e) {
			// do nothing
		}

		return values;
	}

	@Override
	public InfoTable toInfoTable(){

		// Returns null instead of throwing when the Thing data shape or the row cannot be built.
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
			it.addRow(this.toValueCollection());
			return it;
		} catch (Exception ex) {}
		return null;
	}

	public static Thing fromXML(Element element) throws Exception {

		// Builds a detached Thing: its ID is set to null, so nothing is persisted until it is
		// saved, and the persisted-node writes inside setPublished do nothing. A published
		// attribute that does not parse becomes false.
		Thing entity = new Thing();

		entity.readRootEntityFromXML(element);
		String thingTemplateName = element.getAttribute("thingTemplate");
		String thingPackageName = "";
		String identifier = element.getAttribute("identifier");
		try {
			entity.setPublished(StringUtilities.parseBoolean(element.getAttribute("published")));
		} catch(Exception eParse) {
			entity.setPublished(false);
		}

		if (StringUtilities.isNullOrEmpty(thingTemplateName)) {
			thingTemplateName = "";
			thingPackageName = element.getAttribute("thingPackage");
			if (StringUtilities.isNullOrEmpty(thingPackageName)) thingPackageName = "";
		}

		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		// Each ImplementedShape child becomes a reference of type ThingShape by default.
		Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ImplementedShapes.name());
		if (eImplementedShapes != null) {
			ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes, BrilabexRelationshipTypes.ImplementedShape.name());
			for (int i = 0; i < nlImplementedShapes.size(); i++) {
				Element eShape = nlImplementedShapes.get(i);
				EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape, BrilabexRelationshipTypes.ThingShape);
				implementedShapes.addMember(implementedShape);
			}
		}

		Element elementInstanceShape = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());
		ThingShapeImplementation thingShape = new ThingShapeImplementation();
		if (elementInstanceShape != null) thingShape = ThingShapeImplementation.fromXML(elementInstanceShape);

		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
		if (eLocalPropertyBindings != null) localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings);

		// Old-style remote bindings stored inside PropertyBindings are read too and merged after
		// the current-format ones, so for a shared name the old-style entry is the one kept.
		RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
		if (eLocalPropertyBindings != null) oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);

		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
		if (eRemotePropertyBindings != null) remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings);

		remotePropertyBindings.putAll(oldRemotePropertyBindings);

		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
		if (eRemoteServiceBindings != null) remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);

		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
		if (eRemoteEventBindings != null) remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);

		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
		if (eAlertConfigurationSettings != null) alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings);

		entity.setLocalPropertyBindings(localPropertyBindings);
		entity.setRemotePropertyBindings(remotePropertyBindings);
		entity.setRemoteServiceBindings(remoteServiceBindings);
		entity.setRemoteEventBindings(remoteEventBindings);

		entity.setAlertConfigurations(alertConfigurationSettings);

		entity.setThingTemplateName(thingTemplateName);
		entity.setIdentifier(identifier);

		entity.setInstanceShape(new ThingShapeInstance(thingShape));
		entity.setImplementedThingShapes(implementedShapes);

		// With no ID the Thing is not on a persisted node, so addProperty later takes its default
		// path for persistent properties.
		entity.setID(null);

		// A missing or unparsable enabled attribute makes the Thing enabled. setEnabled(false)
		// here only clears the flag, since a fresh Thing is not running and deactivate does
		// nothing.
		try {
			entity.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
		} catch(Exception eParse) {
			entity.setEnabled(true);
		}

		// The raw ThingProperties element is kept as initial values for later use rather than
		// parsed here.
		Element elementProperties = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingProperties.name());
		if (elementProperties != null) {
			entity.setInitialValues(elementProperties);
		}

		return entity;
	}

	@Override
	public Element toXML(Document doc, String name) throws Exception {
		// Full form including the effective, merged data.
		return this.toXMLGeneric(doc, name, false);
	}

	@Override
	public Element toXMLExport(Document doc, String name) throws Exception {
		// The export form leaves out the effective data, writes the instance shape in its export
		// form and adds the recorded configuration changes.
		Element element = this.toXMLGeneric(doc,name,true);
		this.writeConfigurationChangesToXML(element);
		return element;
	}

    // Needs the template for the effective package attribute. Non-export output adds the merged
    // shape, alert configuration, bindings and combined shape list; both forms end with the values
    // of persistent properties.
    public Element toXMLGeneric(Document doc, String name, boolean isExport) throws Exception {

        Element element = doc.createElement(name);
        writeRootEntityToXML(element);

        element.setAttribute("thingTemplate", getThingTemplateName());
        element.setAttribute("identifier", getIdentifier());
        element.setAttribute("effectiveThingPackage", this.getThingTemplate().getEffectiveThingPackageName());
        element.setAttribute("published", Boolean.toString(isPublished()));

        Element eThingShape;

        if(isExport) {
            eThingShape = this.getInstanceShape().toXMLExport(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name());
        } else {
            eThingShape = this.getInstanceShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name());
        }
        element.appendChild(eThingShape);

        Element eLocalPropertyBindings = this.getLocalPropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyBindings.name());
        element.appendChild(eLocalPropertyBindings);

        Element eRemotePropertyBindings = this.getRemotePropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name());
        element.appendChild(eRemotePropertyBindings);

        Element eRemoteServiceBindings = this.getRemoteServiceBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBindings.name());
        element.appendChild(eRemoteServiceBindings);

        Element eRemoteEventBindings = this.getRemoteEventBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBindings.name());
        element.appendChild(eRemoteEventBindings);

        Element eAlertConfigurationSettings = this.getAlertConfigurations().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertConfigurations.name());
        element.appendChild(eAlertConfigurationSettings);

        Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
        element.appendChild(eImplementedShapes);
        for (EntityReference implementedShape : getImplementedThingShapes()) {
            Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());

            eImplementedShapes.appendChild(eImplementedShape);
        }

        element.setAttribute("enabled", Boolean.toString(isEnabled()));

        if (!isExport) {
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


            Element eEffectiveImplementedShapes = doc.createElement("Effective" + RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
            element.appendChild(eEffectiveImplementedShapes);
            for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
                Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());

                eEffectiveImplementedShapes.appendChild(eImplementedShape);
            }
        }

        Element eThingProperties = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingProperties.name());
        element.appendChild(eThingProperties);

        // Only persistent properties are written, one child element per property named after it; a
        // null value leaves the element empty.
        for (PropertyDefinition pd : this.getInstancePropertyDefinitions().values()) {

            if (pd.isPersistent()) {

                ThingProperty prop = internalGetProperty(pd.getName());
                Element eThingProperty = doc.createElement(pd.getName());

                IPrimitiveType propValue = prop.getValue();

                if (propValue != null) {

                    Node eContent = propValue.convertToXML(eThingProperty);
                    if (eContent != null) {
                        eThingProperty.appendChild(eContent);
                    }
                }
                eThingProperties.appendChild(eThingProperty);
            }
        }

        return element;
    }

    // Mirrors fromXML: the Thing is detached with a null ID, enabled defaults to true, and
    // thingProperties is kept as raw initial values.
    public static Thing fromJSON(JSONObject jsonObject) throws Exception {

        Thing entity = new Thing();
        entity.readRootEntityFromJSON(jsonObject);

        String thingTemplateName = jsonObject.optString("thingTemplate");
        String identifier = jsonObject.optString("identifier", "");
        String thingPackageName = "";

        entity.setPublished(jsonObject.optBoolean("published", false));

        if(StringUtilities.isNullOrEmpty(thingTemplateName)){
            thingTemplateName = "";
            thingPackageName = jsonObject.optString("thingPackage");
            if(StringUtilities.isNullOrEmpty(thingPackageName)) {
                thingPackageName = "";
            }
        }

        EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
        JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
        if (jsonImplementedShapes != null) {
            // JSONObject.getNames returns null for an empty object, hence the check before
            // iterating the shape keys.
            String[] keyNames = JSONObject.getNames(jsonImplementedShapes);
            if(keyNames != null) {
                for (String name : keyNames) {
                    JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
                    EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
                    implementedShapes.addMember(implementedShape);
                }
            }
        }

        JSONObject jsonObjectInstanceShape = jsonObject.optJSONObject("thingShape");
        ThingShapeImplementation thingShape = new ThingShapeImplementation();
        if (jsonObjectInstanceShape != null){
            thingShape = ThingShapeImplementation.fromJSON(jsonObjectInstanceShape);
        }

        LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
        JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
        if (jsonLocalPropertyBindings != null){
            localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings);
        }

        RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
        JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
        if (jsonRemotePropertyBindings != null){
            remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings);
        }

        RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
        JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
        if (jsonRemoteServiceBindings != null){
            remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);
        }

        RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
        JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
        if (jsonRemoteEventBindings != null){
            remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);
        }

        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
        JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
        if (jsonAlertConfigurationSettings != null){
            alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings);
        }

        entity.setLocalPropertyBindings(localPropertyBindingCollection);
        entity.setRemotePropertyBindings(remotePropertyBindingCollection);
        entity.setRemoteServiceBindings(remoteServiceBindingCollection);
        entity.setRemoteEventBindings(remoteEventBindingCollection);
        entity.setAlertConfigurations(alertConfigurationSettings);
        entity.setThingTemplateName(thingTemplateName);
        entity.setIdentifier(identifier);
        entity.setInstanceShape(new ThingShapeInstance(thingShape));
        entity.setImplementedThingShapes(implementedShapes);
        entity.setID(null);
        entity.setEnabled(jsonObject.optBoolean("enabled", true));

        JSONObject jsonThingProperties = jsonObject.optJSONObject("thingProperties");
        if(jsonThingProperties != null){
            entity.setInitialValues(jsonThingProperties);
        }

        return entity;
    }

    @Override
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = this.toJSONGeneric(true);
        writeConfigurationChangesToJSON(jsonObject);
        return jsonObject;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        // Full form including effective, merged data.
        return this.toJSONGeneric(false);
    }

    // The JSON mirrors toXMLGeneric, with implemented shapes keyed by shape name. "enabled" is
    // written as the string "true" or "false" while "published" is a boolean; fromJSON's
    // optBoolean accepts both, so either reads back correctly.
    public JSONObject toJSONGeneric(boolean isExport) throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        writeRootEntityToJSON(jsonObject);

        jsonObject.put("thingTemplate", getThingTemplateName());
        jsonObject.put("identifier", getIdentifier());
        jsonObject.put("effectiveThingPackage", this.getThingTemplate().getEffectiveThingPackageName());
        jsonObject.put("published", isPublished());

        JSONObject jsonInstanceShape = this.getInstanceShape().toJSON();
        jsonObject.put("thingShape", jsonInstanceShape);

        JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
        for (EntityReference implementedShape : getImplementedThingShapes()) {
            JSONObject jsonImplementedShape = implementedShape.toJSON();
            jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
        }
        jsonObject.put("implementedShapes", jsonImplementedShapes);

        JSONObject jsonLocalPropertyBindings = this.getLocalPropertyBindings().toJSON();
        jsonObject.put("propertyBindings", jsonLocalPropertyBindings);

        JSONObject jsonRemotePropertyBindings = this.getRemotePropertyBindings().toJSON();
        jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);

        JSONObject jsonRemoteServiceBindings = this.getRemoteServiceBindings().toJSON();
        jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);

        JSONObject jsonRemoteEventBindings = this.getRemoteEventBindings().toJSON();
        jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);

        JSONObject jsonAlertConfigurationSettings = this.getAlertConfigurations().toJSON();
        jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);

        jsonObject.put("enabled", Boolean.toString(isEnabled()));

        if (!isExport) {
            JSONObject jsonEffectiveShape = this.getExtendedShape().toJSON();
            jsonObject.put("effectiveShape", jsonEffectiveShape);

            JSONObject jsonEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toJSON();
            jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);

            JSONObject jsonEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toJSON();
            jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);

            JSONObject jsonEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toJSON();
            jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);

            JSONObject jsonEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toJSON();
            jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);

            JSONObject jsonEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toJSON();
            jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);

            JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
            for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
                JSONObject jsonImplementedShape = implementedShape.toJSON();
                jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
            }
            jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);
        }

        JSONObject jsonThingProperties = JSONUtilities.createJSON();
        // Only persistent properties are written, and a value whose JSON serialization is null is
        // left out.
        for (PropertyDefinition pd : this.getInstancePropertyDefinitions().values()) {
            if (pd.isPersistent()) {

                ThingProperty prop = internalGetProperty(pd.getName());

                IPrimitiveType propValue = prop.getValue();

                if (propValue != null) {
                    Object value = propValue.getJSONSerializedValue();
                    if (value != null) {
                        jsonThingProperties.put(pd.getName(), value);
                    }
                }
            }
        }
        jsonObject.put("thingProperties", jsonThingProperties);

        return jsonObject;
    }

}

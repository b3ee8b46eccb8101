package com.brilabex.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.eventprocessing.EventRouter;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.async.AsyncHandler;
import com.brilabex.things.events.ActiveEventHandlerCollection;
import com.brilabex.things.events.ActiveSubscriptionCollection;
import com.brilabex.things.events.EventHandlerList;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(properties = {
    @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})
})
@BrilabexEventDefinitions(events = {
    @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@BrilabexHandlerDefinitions(handlers = {
    @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
    @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler")
})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider
{
    // A single static logger shared by all Thing instances.
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
    
    // Event router instance
    protected EventRouter _eventRouter;
    
    // Handlers for events raised by this thing itself
    protected ActiveEventHandlerCollection _activeLocalEventHandlers = new ActiveEventHandlerCollection();
    
    // Handlers for events raised by other sources, keyed by source
    protected ActiveSubscriptionCollection _activeExternalSubscriptionCollection = new ActiveSubscriptionCollection();
    
    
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
	        // A null status means the event name is unknown to the subscription processor. It is
	        // only logged so that remote publishing below can still happen.
	        if(localSubscriptionStatus != null) {
	            if(localSubscriptionStatus.isSubscribed()) {
	            	// If our local cache was subscribed then publish the event locally
	                this.publishLocal(event);
	            }
	        }
	        else {
	        	_logger.warn("Unable to publish local event in " + this.getName() + " : Event " + event.getEventName() + " not found");
	        }
	        
	        // Local and remote subscriptions are looked up independently, so one event may go to
	        // both.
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
    		// Only the local part is guarded. An exception from the remote lookup or publish below
    		// propagates to the caller.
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
    			// Only the message is logged, without the stack trace.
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
    	// Unlike dispatchEvent, which silently drops events when disabled or not running, this
    	// path throws 503 so the sender sees the failure.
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
            // Sources are compared by name. Events built by internalFireEvent carry this Thing's
            // name, so they always take the local path. A null source throws here.
            handleLocalEvent(event);
        }
        else {
        	// If it is an external event we need to find the correct event handler lists for the given source
            ActiveEventHandlerCollection eventHandlers = this._activeExternalSubscriptionCollection.get(event.getSource());
            if(eventHandlers == null) {
            	throw new Exception("No handlers could be found in [" + this.getName() + "] for source " + event.getSource());
            }
            // External handlers are keyed first by source, then by event descriptor. A missing
            // level at either step is an error, not a no-op.
            EventHandlerList handlerList = eventHandlers.get(event.getEventDescriptor());
            if(handlerList == null) {
                throw new Exception("No handlers could be found in [" + this.getName() + "] for event " + event.getEventDescriptor());
            }
            // Process all handlers for the given event
            for(IServiceHandler handler : handlerList) {
                // Handlers run in list order. An exception from a synchronous handler stops the
                // remaining handlers for this event. Async handlers get the current thread's
                // security context, not the event's.
                if(handler.getServiceDefinition().isAsync()) {
                    /*
                     * If the handler is expecting an asychnronous callback, we will create an instance of
                     * the asyncHandler and call it asynchronously.
                     */
                    AsyncHandler.executeNow(this,handler,ThreadLocalContext.getSecurityContext(),event.getPayload(),_logger);
                }
                else {
                    // The handler's returned table is discarded for events.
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
            // A locally published event with no handlers is an error. publishLocal logs it and
            // does not rethrow.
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
    	// Authorization is checked only on this path. Both processServiceRequestDirect overloads
    	// skip it, so internal callers using them are not checked against the user's permissions.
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
    	// This overload gives the same 404 as processServiceRequest for an unknown name, but
    	// without the permission check.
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
            // Reached only when the Thing is disabled and the service is in neither
            // ALWAYS_AVAILABLE_SERVICES nor ENTITY_EDITING_SERVICES. Services in those sets skip
            // both the enabled and the running checks.
            throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
    	if (!this.isRunning() && !ALWAYS_AVAILABLE_SERVICES.contains(serviceDefinition.getName()) && !ENTITY_EDITING_SERVICES.contains(serviceDefinition.getName()) ) {
            throw new InvalidRequestException("Thing [" + this.getName() + "] is not running", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}    
    	// if we don't have any parameters, then we create an empty collection
    	if(params == null) {
    		// An empty collection lets the default-filling loop below run without null checks.
    		params = new ValueCollection();
    	}
    	
    	/*
    	 *  For every parameter in the service definition, let's set the default value if one was not
    	 *  already set.
    	 */    	
    	for(FieldDefinition parameter : serviceDefinition.getParameters().values()) {
    		// Defaults are written into the caller's collection, which therefore gains these keys
    		// after the call. A key that is present, even with a null value, is not replaced.
    		if(!params.containsKey(parameter.getName())) {
    			IPrimitiveType defaultValue = parameter.getDefaultValue();
    			// Parameters with no default stay absent, and the handler must cope with a missing
    			// key.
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
                // Async is judged from the handler's own definition, not from the
                // serviceDefinition passed in.
                if(handler.getServiceDefinition().isAsync()) {
                    /*
                     * If the handler is expecting an asychnronous callback, we will create an instance of
                     * the asyncHandler and call it asynchronously.
                     */
                    AsyncHandler.executeNow(this,handler,ThreadLocalContext.getSecurityContext(),params,_logger);
                    // The async result is never returned. Callers always get an empty table,
                    // whatever the handler produces.
                    return new InfoTable();
                }
                return handler.processService(this, params);
            }
            else {
                // A local service with no handler is an error rather than an empty result.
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
        SubscriptionStatus propertySubscriptionStatus = property.getExternalSubscriptions(event.getEventName());
        if(propertySubscriptionStatus.isSubscribed()) {
        	// If our local cache was subscribed then publish the event to the remote subscribers
            this.publish(propertySubscriptionStatus, event);
        }
    }
    
    /**
     * Routes the provided event to the external subscribers through the event router.
     * 
     * @param subscriptionStatus The subscription status for the event name included in the event.
     * @param event The event that should be published.
     */
    public void publish(SubscriptionStatus subscriptionStatus, BrilabexEvent event) {
    	// A context already on the event is kept, so an event fired by one user keeps that user's
    	// context as it is re-routed. With none on the event or the thread, it is sent as super
    	// user.
    	if (event.getSecurityContext() == null) {
	    	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
	        if(securityContext == null) {
	            securityContext = SecurityContext.createSuperUserContext();
	        }
	        event.setSecurityContext(securityContext);
    	}
    	// The trace flag, unlike the context, is always overwritten from the current thread.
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
    	// Context and trace flag are captured now, on the firing thread, because the queued event
    	// is handled later on another thread.
    	if (event.getSecurityContext() == null) {
	    	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
	        if(securityContext == null) {
	            securityContext = SecurityContext.createSuperUserContext();
	        }
	        event.setSecurityContext(securityContext); 
    	}
    	event.setTraceActive(ThreadLocalContext.isTraceActive());
    	// This Thing is passed along so that the router can call it back when the queued event is
    	// processed.
    	this._eventRouter.addEvent(this, event);
    }
    
    /**
     * Calls the local event handlers in this entity for the provided event.
     * 
     * @param event The BrilabexEvent that should be handled by local event handlers.
     */
    public void publishLocal(BrilabexEvent event) {
    	// Any exception from a local handler is logged with its message only and swallowed, so
    	// dispatchEvent still goes on to remote subscribers and federation.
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
    		// Only the message is logged, without the stack trace.
    		_logger.error("Error processing local event: " + ex.getMessage());
    	}
    	finally {
            // This clears rather than restores, so after publishLocal returns the calling thread
            // has no security context, even if one was set before the call. Code that runs after
            // dispatchEvent on the same thread must not rely on the thread context.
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
		// The events declared on this class all set isInvocable to false, so DataChange, Alert and
		// the others cannot be fired this way and are rejected with 405.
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
		// This path does no authorization check, and an unknown name is a plain Exception rather
		// than an InvalidRequestException.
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
    		// Firing while disabled or not running silently does nothing and throws nothing.
    		BrilabexEvent event = new BrilabexEvent();
    		event.setSource(this.getName());
    		event.setEventName(eventDefinition.getName());
    		if(timestamp != null) {
    			event.setEventTime(timestamp);
    		}
    		// Build up the DataShape needed for the data portion of the event
	        DataShapeDefinition dsd = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition);
	        // Without a data shape the event is dispatched with no data.
	        if(dsd != null) {
	            InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(dsd);
	            ValueCollection values = new ValueCollection();
	            // Keys in eventData that are not shape fields are dropped. eventData must be
	            // non-null whenever a shape exists.
	            for(FieldDefinition field : dsd.getFields().values()) {
	            	// For each field in the DataShape find the correct name in the event data
	            	if(eventData.containsKey(field.getName())) {
	                    // Values are converted to the field's base type, so a conversion failure
	                    // aborts the fire before dispatch.
	                    values.put(field.getName(), BaseTypes.ConvertToPrimitive(eventData.get(field.getName()), field.getBaseType()));
	            	}
	            }
	            // Exactly one row is added even if no field matched, giving a single row with no
	            // values set.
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
		// Includes shapes inherited from the template, unlike GetLocallyImplementedShapes.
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
		// Only shapes attached directly to this Thing.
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
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");
		// Add Mashups bound directly to this Thing
		EntityReferenceCollection mashups = MashupUtilities.getMashups(this.getName(), this.getEntityType()); 
		// Add Mashups to the on the bound Thing Template (if any) 
		if (this.getThingTemplate() != null) {
	        // Template mashups are merged into the collection returned for the Thing itself, so
	        // that collection is changed in place.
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
            // References that cannot be resolved are skipped. Resolved ones must be Mashup
            // instances or the cast throws.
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
		// The result has at most one row, and it is empty when no template is bound.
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
    	// A bound template is required here, with no null check, unlike GetThingTemplate and
    	// GetMashups.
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
		// The published flag decides whether dispatchEvent forwards non-built-in events to the
		// federation subsystem.
		this.setPublished(publish);
	}

}

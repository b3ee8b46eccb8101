package com.brilabex.thingshape;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datashape.DataShape;
import com.brilabex.dsl.DSLServiceHandler;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.utils.EventUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.handlers.ReflectionServiceHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.events.EventHandlerCollection;
import com.brilabex.things.services.ServiceHandlerCollection;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;

import org.slf4j.Logger;

/**
 * A Thing Shape instance is a model of what a ThingShape
 * looks like in the form of an implementation.
 * <p>
 * The base class of a Thing Shape
 * </p>
 * 
 */
public class ThingShapeInstance extends ThingShapeImplementation {
	
	/**
	 * Logger
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingShapeInstance.class);

	/**
	 * Class for reflection; when not set, the class of this object is used
	 */
	protected Class _reflectionClass = null;
	
	/**
	 * Collection of service handlers
	 */
	protected ServiceHandlerCollection _serviceHandlerCollection = new ServiceHandlerCollection();
	
	/**
	 * Collection of event handlers
	 */
	protected EventHandlerCollection _eventHandlerCollection = new EventHandlerCollection();
	
	/**
	 * Have Handlers Been Initialized?
	 */
	protected boolean _handlersInitialized = false;

	/**
	 * Entity Reference To The Owner Of This ThingShape
	 */
	protected EntityReference _container = new EntityReference();
	
	
	/**
	 * Default constructor
	 */
	public ThingShapeInstance() {
	}

	/**
	 * Constructor - Initializes the Thing Shape definition in this instance
	 * @param shapeDefinition The definition of this Thing Shape Instance
	 */
	public ThingShapeInstance(ThingShapeImplementation shapeDefinition) {
		this.setEventDefinitions(shapeDefinition.getEventDefinitions());
		this.setPropertyDefinitions(shapeDefinition.getPropertyDefinitions());
		this.setServiceDefinitions(shapeDefinition.getServiceDefinitions());
		this.setServiceMappings(shapeDefinition.getServiceMappings());
		this.setServiceImplementations(shapeDefinition.getServiceImplementations());
		this.setSubscriptions(shapeDefinition.getSubscriptions());
	}
	
	/**
	 * Validates the subscriptions belonging to this Thing shape
	 * 
	 * @param importedEntities All imported entities that need to be validated
	 * 
	 * @throws Exception - Thrown if a validation fails
	 */
    public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception{
    	// An empty or null source means the subscription listens to this shape itself. Its
    	// property or event must then exist on this shape or on the default thing shape. A
    	// non-empty source must name a running thing or one in the imported entities. The first
    	// invalid subscription throws and stops the loop.
    	for(Subscription subscription : this.getSubscriptions().values()) {
    		if(StringUtilities.isNullOrEmpty(subscription.getSource())) {  // Validate VirtualShape / ThingShape Subscriptions
    			ThingShapeInstance internalShape = ThingUtilities.getDefaultThingShape();
    			
    			if(StringUtilities.isNonEmpty(subscription.getSourceProperty())) {
    				if(this.getPropertyDefinition(subscription.getSourceProperty()) == null && internalShape.getPropertyDefinition(subscription.getSourceProperty()) == null) {
        				throw new Exception("An Invalid Property [" + subscription.getSourceProperty() + 
        									"] was referenced in a subscription in ThingShape " + this.getContainer().toString());
        			}
    			}
    			if(StringUtilities.isNonEmpty(subscription.getEventName())) {
    				if(this.getEventDefinition(subscription.getEventName()) == null && internalShape.getEventDefinition(subscription.getEventName()) == null) {
        				throw new Exception("An Invalid Event [" + subscription.getEventName() + 
        									"] was referenced in a subscription in ThingShape " + this.getContainer().toString());
        			}
    			}
    		} else {  // Validate Thing Subscriptions
    			String thingName = subscription.getSource();
        		// Running things are checked first. The imported collection is used only when no
        		// running thing has this name.
        		Thing thing = ThingUtilities.findThingDirect(thingName);
    			if(thing == null) {
    				thing = (Thing) importedEntities.get(BrilabexRelationshipTypes.Things).get(thingName);
    				
    				if(thing == null)
    					throw new Exception("Validation Failure: ThingShape " + this.getContainer().toString() + 
	    								" Had A Subscription To An Invalid Thing [" + thingName +
	    								"]");
    			}
    		}
    	}
    }
    
    
	/**
	 * Initializes the Thing Shape system by setting up service and event handlers
	 * 
	 * @param eventProvider - The item providing the event metadata for this Thing Shape
	 * @param thingPackage - The Thing Package being used for handler definitions
	 * @param reflectionClass - The class to use for method reflection
	 * @param container - The container this Thing Shape belongs to
	 * @throws Exception Thrown if anything unexpected occurs
	 */
	public void initializeHandlers(IEventMetadataProvider eventProvider, ThingPackage thingPackage, Class reflectionClass, EntityReference container) throws Exception {
		// Runs only once per instance. The flag is set before any handler is built, so an
		// exception thrown part way still leaves it set. Later calls, even with a different
		// container or reflection class, do nothing.
		if (!_handlersInitialized) {
			_handlersInitialized = true;
			_container = container;
			_reflectionClass = reflectionClass;

			// _container and _reflectionClass must be assigned before this call. Handler creation
			// reads getReflectionClass() and uses getContainer() in every log message. Service
			// handlers are built before event handlers.
			initializeServiceHandlers(thingPackage);
			initializeEventHandlers(eventProvider);
			
			// Assign Source Objects
			ThingShapeUtilities.assignSource(this, container);
		}
	}

	/**
	 * Called when this Thing Shape is no longer being used. Cleans up any handlers and caches.
	 */
	public void cleanupRuntimeMemory() {
		// Handlers stay in their collections, and _handlersInitialized stays true. A later
		// initializeHandlers call therefore does not rebuild anything.
		this.setServiceImplementations(new ServiceImplementationCollection());
		
		for(Subscription subscription : this.getSubscriptions().values()) {
			subscription.clearServiceImplementation();
		}
		
		for(IServiceHandler handler : this.getServiceHandlerCollection().values()) {
			handler.clearServiceImplementation();
		}
		
		for(IServiceHandler handler : this.getEventHandlerCollection().values()) {
			handler.clearServiceImplementation();
		}		
	}

	/**
	 * Retrieves the service handlers belonging to this Thing Shape
	 * 
	 * @return Service Handler Collection
	 */
	public ServiceHandlerCollection getServiceHandlerCollection() {
		return _serviceHandlerCollection;
	}
	
	/**
	 * Retrieves the specified service handler
	 * 
	 * @param serviceName - The name of the service to retrieve the handler for
	 * @return The requested service handler
	 */
	public IServiceHandler getServiceHandler(String serviceName) {
		return _serviceHandlerCollection.get(serviceName);
	}

	/**
	 * Retrieves the container this Thing Shape belongs to
	 * 
	 * @return The container this Thing Shape belongs to
	 */
	public EntityReference getContainer() {
		return _container;
	}

	/**
	 * Initializes the ServiceHandlers for this Thing Shape
	 * 
	 * @param thingPackage The thing package containing the code for the handlers
	 * 
	 * @throws Exception Thrown if unable to initialize the handlers
	 */
	protected void initializeServiceHandlers(ThingPackage thingPackage) throws Exception {
		IServiceHandler handler;
		String serviceName;
		
		// One bad service does not stop the others. Each failure is logged, and a null handler is
		// simply left out. Handlers are keyed by the implementation's name.
		for (ServiceImplementation configuration : getServiceImplementations().values()) {
			serviceName = configuration.getName();

			try {
				handler = createServiceHandler(thingPackage, configuration);
				if (handler != null) {
					_serviceHandlerCollection.put(serviceName, handler);
				}
			} catch (Exception e) {
				LogUtilities.logInstanceError(getContainer().toString(), _logger, "Unable to create service handler for " + serviceName + " in " + getContainer().toString() + " : {}", e.getMessage());
			}
		}		
	}


	/**
	 * Retrieves the Event Handlers belonging to this Thing Shape
	 * 
	 * @return Event handler collection
	 */
	public EventHandlerCollection getEventHandlerCollection() {
		return _eventHandlerCollection;
	}
	
	/**
	 * Retrieves the Event Handler for the specified event
	 * @param eventName The name of the event to retrieve the Event Handler for
	 * @return The Event Handler for the specified event
	 */
	public IServiceHandler getEventHandler(String eventName) {
		return _eventHandlerCollection.get(eventName);
	}
	
	/**
	 * Retrieves the corresponding event handler for the given subscription
	 * 
	 * @param subscription The subscription to retrieve the event handler for
	 * @return The Event Handler Corresponding To The Given Subscription
	 */
	public IServiceHandler getEventHandlerForSubscription(Subscription subscription) {
		return _eventHandlerCollection.get(subscription.getEventDescriptor());
	}
	
	/**
	 * Initializes the Event Handlers for all the subscriptions in this Thing Shape
	 * 
	 * @param eventMetadataProvider Used to retrieve the event definition
	 * 
	 * @throws Exception Thrown if unable to initialize the Event Handlers
	 */
	protected void initializeEventHandlers(IEventMetadataProvider eventMetadataProvider) throws Exception {
		IServiceHandler handler;
		
		// Handlers are keyed by the subscription's event descriptor, not by its name.
		// getEventHandlerForSubscription looks them up by the same key.
		for (Subscription subscription : this.getSubscriptions().values()) {
			try {
				handler = createEventHandler(subscription, eventMetadataProvider);
				if (handler != null) {
					_eventHandlerCollection.put(subscription.getEventDescriptor(), handler);
				}
			} catch (Exception e) {
				LogUtilities.logInstanceError(getContainer().toString(), _logger, "Unable to create event handler for " + subscription.getEventDescriptor() + " in " + getContainer().toString() + " : {}", e.getMessage());
			}
		}		
	}

	/**
	 * Checks to see if this Thing Shape has a reflection class assigned
	 * 
	 * @return True if there is a reflection class, false otherwise
	 */
	public Boolean hasReflectionClass() {
		// Autoboxed to Boolean; never null.
		return _reflectionClass != null;
	}
	
	/**
	 * Retrieves the reflection class for this Thing Shape
	 * 
	 * @return The reflection class
	 */
	public Class getReflectionClass() {
		return _reflectionClass;
	}
	

	/**
	 * Creates a service handler for the specified service
	 * 
	 * @param thingPackage The thing package containing any necessary handler code
	 * @param serviceImplementation The service implementation to create a handler for
	 * @return The created Service Handler
	 * 
	 * @throws Exception Thrown if unable to create the service handler
	 */
	public IServiceHandler createServiceHandler(ThingPackage thingPackage, ServiceImplementation serviceImplementation) throws Exception {
		IServiceHandler handler = null;
		
		
		try {
			// "Reflection" and "Script" are built in. Any other handler name is resolved through
			// the thing package. With a null package, no handler is made and nothing is logged.
			if (serviceImplementation.getHandlerName().equals("Reflection")) {
				if (hasReflectionClass()) {
					// ReflectionServiceHandler must declare a constructor taking a Class. Without
					// a reflection class, the runtime class of this object is used, so a subclass
					// reflects over itself.
					handler = ReflectionServiceHandler.class.getDeclaredConstructor(Class.class).newInstance(getReflectionClass());
				}
				else {
					handler = ReflectionServiceHandler.class.getDeclaredConstructor(Class.class).newInstance(getClass());
				}
			} else if (serviceImplementation.getHandlerName().equals("Script")) {
				handler = DSLServiceHandler.class.newInstance();
				
			} else if (thingPackage != null) {
				HandlerDefinition handlerDefinition = thingPackage.getHandlerDefinition(serviceImplementation.getHandlerName());
				if (handlerDefinition != null) {
					// The named class needs an accessible no-argument constructor, because
					// Class.newInstance calls it.
					handler = (IServiceHandler) Class.forName(handlerDefinition.getClassName()).newInstance();
				} else {
					// could not find handler
					_logger.error("Unable to create handler in thing: " + getContainer().toString() + " for service " + serviceImplementation.getName() + " using handler " + serviceImplementation.getHandlerName() + " - No handler definition found");
				}
			}
		}
		catch (Exception eCreate) {
			_logger.error("Unable to create handler in thing shape: " + getContainer().toString() + " for service "  + serviceImplementation.getName() + " using handler " + serviceImplementation.getHandlerName() + " - Could not instantiate service handler class");
		}

		// Implementation and definition are set before initialize(). The definition is null when
		// this shape has no service definition with the implementation's name.
		if (handler != null) {
			handler.setServiceImplementation(serviceImplementation);
			handler.setServiceDefinition(this.getServiceDefinition(serviceImplementation.getName()));
			handler.initialize();
		}

		return handler;
	}
	
	/**
	 * Creates an event handler for the given subscription using the provided event metadata
	 * 
	 * @param subscription The subscription to process
	 * @param eventMetadataProvider Provides the event metadata information
	 * @return The created event handler
	 * @throws Exception Thrown if an error occurs
	 */
	public IServiceHandler createEventHandler(Subscription subscription, IEventMetadataProvider eventMetadataProvider)  throws Exception {
		IServiceHandler handler = null;
		EventDefinition eventDefinition = null;
		
		// Event definition lookup order for a self subscription: this shape, then the provider's
		// effective definition, then the default thing shape. A null provider skips the middle
		// step.
		if(StringUtilities.isNullOrEmpty(subscription.getSource())) {
			eventDefinition = this.getEventDefinition(subscription.getEventName());
			
			if(eventDefinition == null && eventMetadataProvider != null)
				eventDefinition = eventMetadataProvider.getEffectiveEventDefinition(subscription.getEventName());

			if(eventDefinition == null)
				eventDefinition = ThingUtilities.getDefaultThingShape().getEventDefinition(subscription.getEventName());
			
		} else {   // It's a thing subscription
			Thing thingSource = subscription.getSourceThingReference();
			
			// A missing source thing is logged but not fatal. The default thing shape is still
			// tried below, so events defined there still get a handler.
			if(thingSource == null)
				_logger.error("Invalid Thing in Subscription: " + subscription.getSource());				
			else eventDefinition = thingSource.getInstanceEventDefinition(subscription.getEventName());
			
			if(eventDefinition == null) {
				eventDefinition = ThingUtilities.getDefaultThingShape().getEventDefinition(subscription.getEventName());
			}
		}
		
		if(eventDefinition != null) {
			ServiceImplementation serviceImplementation = subscription.getServiceImplementation();

			try {
				// Only "Reflection" and "Script" produce event handlers. Any other handler name
				// returns null without a log entry.
				if (serviceImplementation.getHandlerName().equals("Reflection")) {
					if (hasReflectionClass()) {
						handler = ReflectionServiceHandler.class.getDeclaredConstructor(Class.class).newInstance(getReflectionClass());
					}
					else {
						handler = ReflectionServiceHandler.class.getDeclaredConstructor(Class.class).newInstance(getClass());
					}
				} else if (serviceImplementation.getHandlerName().equals("Script")) {
					handler = DSLServiceHandler.class.newInstance();
				}
			}
			catch (Exception eCreate) {
				_logger.error("Unable to create event handler in : " + getContainer().toString() + " for event "  + subscription.getEventDescriptor() + " using handler " + serviceImplementation.getHandlerName() + " - Could not instantiate service handler class");
			}
			
			if (handler != null) {
				handler.setServiceImplementation(serviceImplementation);
				
				ServiceDefinition eventServiceDefinition = EventUtilities.createServiceDefinition(eventDefinition, subscription);
				
				// Only Reflection handlers rename the generated definition to the implementation's
				// name. Script handlers keep the name EventUtilities produced.
				if (serviceImplementation.getHandlerName().equals("Reflection")) {
					eventServiceDefinition.setName(serviceImplementation.getName());
				}
	
				handler.setServiceDefinition(eventServiceDefinition);
				handler.initialize();
			}
		} else {
			_logger.error("Unable to create handler in thing shape: " + getContainer().toString() + " for event "  + subscription.getEventDescriptor()  + " - No event definition found");
		}

		return handler;
	}
	
	/**
	 * Composes metadata from metadata providers
	 * 
	 * @return A combined description of all metadata, returned as a thing shape definition
	 * 
	 * @throws Exception Thrown if unable to compose metadatas
	 */
	public ThingShapeDefinition getInstanceMetadata() throws Exception {
		// The shape's own definitions go in first and the default thing shape's second. When both
		// hold an entry with the same name, the default shape's entry is the one put last.
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		
		// Add shape's implementation definition 
		metadata.getPropertyDefinitions().putAll(this.getPropertyDefinitions());
		// Only public service definitions are exposed in the composed metadata.
		metadata.getServiceDefinitions().putAll(this.getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(this.getEventDefinitions());
		
		// Add the default thing shape's definitions
		ThingShapeInstance defaultShape = ThingUtilities.getDefaultThingShape();
		metadata.getPropertyDefinitions().putAll(defaultShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(defaultShape.getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(defaultShape.getEventDefinitions());
												
		// The merged property data shape gets the default shape's fields added once more. That way
		// the GetPropertyValues output lists every field of the default shape.
		DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
		DataShapeDefinition defaultPropertyDataShape = defaultShape.getPropertyDefinitions().toDataShape();

		for (FieldDefinition fieldDefinition : defaultPropertyDataShape.getFields().values()) {
			propertyDataShape.addFieldDefinition(fieldDefinition);
		}
		
		// Either this shape or the default shape must publish GetPropertyValues, or this lookup
		// yields null. The clone keeps the shared definition's output shape from being replaced.
		// The clone then overwrites the entry in the metadata only.
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		
		// Built from the merged properties alone, without re-adding the default shape's fields.
		DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
		// Same rule as above: GetPropertyValuesVTQ must be present among the public definitions,
		// and the clone keeps the shared definition unchanged.
		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		return metadata;
	}
    
    /**
     * Validates the Thing Shape
     * 
     * @throws Exception Thrown if the validation fails
     */
    public void validateShape(ImportedEntityCollection importedEntities) throws Exception {
    	// Checks every property, service, parameter and event name with validateEntityName. Every
    	// referenced data shape must also exist, either among registered data shapes or among the
    	// imported ones. The first failure throws, and the remaining items are not checked.
    	for(PropertyDefinition propertyDefinition : this.getPropertyDefinitions().values()) {
    		ThingUtilities.validateEntityName(propertyDefinition.getName());
    		
    		String dataShapeName = propertyDefinition.getDataShapeName();
    		if (dataShapeName != null) {
	    		// Registered entities take precedence. The imported collection is only consulted
	    		// when no registered data shape has this name.
	    		DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
	    		
	    		if(dataShape == null) {
	    			dataShape = (DataShape) importedEntities.get(BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
	    			if(dataShape == null)
	    				throw new Exception("Validation Failure: ThingShape " + this.getContainer().toString() + 
	    								" Had An Invalid DataShape [" + dataShapeName +
	    								"] assigned to property [" + propertyDefinition.getName() + "]");
	    		}
    		}
    	}
    	    	
    	for (ServiceDefinition serviceDefinition : this.getServiceDefinitions().values()) {
    		ThingUtilities.validateEntityName(serviceDefinition.getName());
    		
    		// Result types with base type NOTHING are exempt from the name check.
    		if(serviceDefinition.getResultType() != null && serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING) {
    			ThingUtilities.validateEntityName(serviceDefinition.getResultType().getName());
    		}
    		
    		String dataShapeName = serviceDefinition.getResultType() != null ? serviceDefinition.getResultType().getDataShapeName() : null;
    		if(dataShapeName != null) {
    			DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				
	    		if(dataShape == null) {
	    			dataShape = (DataShape) importedEntities.get(BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
	    			if(dataShape == null)
	    				throw new Exception("Validation Failure: ThingShape " + this.getContainer().toString() + 
	    								" Had An Invalid DataShape [" + dataShapeName +
	    								"] assigned to the result type in service [" + serviceDefinition.getName() + "]");
	    		}
    		}
    		
    		// Each service parameter follows the same rule as properties: a valid name and, if
    		// set, a resolvable data shape.
    		for (FieldDefinition fieldDefinition : serviceDefinition.getParameters().values()) {
    			ThingUtilities.validateEntityName(fieldDefinition.getName());

        		dataShapeName = fieldDefinition.getDataShapeName();
        		if(dataShapeName != null) {
        			DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
    				
    	    		if(dataShape == null) {
    	    			dataShape = (DataShape) importedEntities.get(BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
    	    			if(dataShape == null)
    	    				throw new Exception("Validation Failure: ThingShape " + this.getContainer().toString() + 
    	    								" Had An Invalid DataShape [" + dataShapeName +
    	    								"] assigned to parameter [" + fieldDefinition.getName() + "] in service [" + serviceDefinition.getName() + "]");
    	    		}
        		}
    		}
    	}
    	
    	for (EventDefinition eventDefinition : this.getEventDefinitions().values()) {
    		ThingUtilities.validateEntityName(eventDefinition.getName());
    		
    		String dataShapeName = eventDefinition.getDataShapeName();
    		if(dataShapeName != null) {
    			DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				
	    		if(dataShape == null) {
	    			dataShape = (DataShape) importedEntities.get(BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
	    			if(dataShape == null)
	    				throw new Exception("Validation Failure: ThingShape " + this.getContainer().toString() + 
	    								" Had An Invalid DataShape [" + dataShapeName +
	    								"] assigned to event [" + eventDefinition.getName() + "]");
	    		}
    		}
    	}
    	
    	
    	/* Validate the thing shape / thing template references of THINGNAME properties */
    	for(PropertyDefinition propertyDefinition : this.getPropertyDefinitions().values()) {
    		// Only THINGNAME properties carry these references. A "thingShape" aspect wins.
    		// "thingTemplate" is checked only when no thingShape aspect is set. A property with
    		// neither aspect passes.
    		if(propertyDefinition.getBaseType() == BaseTypes.THINGNAME) {
    			String thingShapeName = propertyDefinition.getAspects().getStringAspect("thingShape");
    			
    			if(thingShapeName != null) {
					// Registered thing shapes are checked first, then imported ones.
					ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
					
					if(thingShape == null) {
						thingShape = (ThingShape) importedEntities.get(BrilabexRelationshipTypes.ThingShapes).get(thingShapeName);
						
						if(thingShape == null) 
							throw new Exception("Validation Failure: ThingShape " + this.getContainer().toString() + 
	    								" Had An Invalid Thing Shape Reference In Property [" + propertyDefinition.getName() + "] : [" + thingShapeName + "]");
					}
				} else {
					String thingTemplateName = propertyDefinition.getAspects().getStringAspect("thingTemplate");
					
					if(thingTemplateName != null) {
						// Registered thing templates are checked first, then imported ones.
						ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplateName);
						
						if(thingTemplate == null) {
							thingTemplate = (ThingTemplate) importedEntities.get(BrilabexRelationshipTypes.ThingTemplates).get(thingTemplateName);
							
							if(thingTemplate == null)
								throw new Exception("Validation Failure: ThingTemplate " + this.getContainer().toString() + 
		    								" Had An Invalid Thing Template Reference In Property [" + propertyDefinition.getName() + "] : [" + thingTemplateName + "]");
						}
					}
				}
    		}
    	}
    }
    

    /**
     * Validates the Thing Shape. Does not imply the ThingShapeInstance has been built for runtime
     * Can be overridden to provide further behavior
     * 
     * @param importedEntities All imported entities that need to be validated
     * 
     * @throws Exception Thrown if an error occurs during validation
     */
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
    	// Only validateShape runs here. Subscriptions are checked by validateSubscriptions, which
    	// is not called from this method.
    	this.validateShape(importedEntities);
    }
    
    public EntityReferenceTypeMap getDependencies() {
    	return ThingShapeUtilities.getThingShapeDependencies(this);
    }
}

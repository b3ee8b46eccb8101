/*
 * Represents one remote thing on the client side: it holds the thing's metadata shape, its live
 * property values, and queues of property changes and events waiting to be pushed to the server.
 * Incoming requests enter through handlePropertyWrite, handlePropertyRead and
 * handleServiceRequest, which reject work while the thing is disabled and then call overridable
 * hooks such as processPropertyWrite, processPropertyRead and processServiceRequest. Local changes
 * flow from setProperty or setPropertyValue into setPropertyVTQ, which queues an update only for
 * properties the server has subscribed to. The subscription lists come from
 * loadPropertySubscriptions and loadEventSubscriptions, which act only once the thing is bound,
 * and the queues are flushed by updateSubscribedProperties and updateSubscribedEvents through the
 * client.
 */
package com.brilabex.communications.client.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.processors.ReflectionProcessor;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.ConnectionException;
import com.brilabex.communications.client.things.collections.ServiceProcessorCollection;
import com.brilabex.communications.client.things.events.EventSubscriptionCollection;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.communications.client.things.properties.PropertySubscriptionCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.MetadataAnnotationParser;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventOccurrence;
import com.brilabex.types.events.collections.PendingEvents;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.types.properties.PropertyValue;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PropertyCollection;

import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VirtualThing is a class that provides the framework for handling services, properties and events
 * associated with a particular thing on the BrilaBex platform. Using this class
 * and its derivatives, one can create complex multi-level hierarchical
 * structures where a VirtualThing may have multiple children which may also be VirtualThings
 * 
 * 
 */
public class VirtualThing extends NamedObject implements IEntityDefinition, IDataShapeDefinitionProvider {

	/**
	 * Logger
	 */
    private static final Logger LOG = LoggerFactory.getLogger(VirtualThing.class);
	
    /**
     * Client Handler
     */
    protected ConnectedThingClient 			_client 		        	= null;

    /**
     * Metadata
     */
    protected ThingShapeDefinition          _thingShape     			= new ThingShapeDefinition();

    /**
     * Data Shape Definitions
     */
    protected DataShapeDefinitionCollection _dataShapeDefinitions 		= new DataShapeDefinitionCollection();

    /**
     * Properties
     */
    protected String                        _identifier                 = "";
    /**
     * Stays null until the first getBindingName call, which computes and caches it.
     */
    protected String                        _bindingName                = null;
    /**
     * Changed only through setBound, which also fires the binding callbacks; the subscription
     * loaders do nothing while this is false.
     */
    protected boolean                       _isBound                    = false;
    /**
     * Starts true, so a new thing accepts reads, writes and service calls before setEnabled is
     * ever called.
     */
    protected boolean                       _isEnabled                  = true;
    /**
     * Holds the live Property objects keyed by property name; entries are added by defineProperty
     * and initializeFromAnnotations alongside the matching definitions in the thing shape.
     */
    protected PropertyCollection            _properties                 = new PropertyCollection();
    /**
     * Filled by setPropertyVTQ and drained by updateSubscribedProperties, which hands the drained
     * updates back here if the push fails.
     */
    protected PendingPropertyUpdatesByProperty _pendingUpdates          = new PendingPropertyUpdatesByProperty();
    /**
     * Filled by queueEvent and drained by updateSubscribedEvents, with the same hand-back when the
     * push fails.
     */
    protected PendingEvents                 _pendingEvents              = new PendingEvents();
    /**
     * Replaced by a fresh collection on each loadPropertySubscriptions call while bound, so it
     * reflects only the most recent server reply.
     */
    protected PropertySubscriptionCollection _subscribedProperties   	= new PropertySubscriptionCollection();
    protected EventSubscriptionCollection   _subscribedEvents       	= new EventSubscriptionCollection();
    
    /**
     * Filled only by initializeFromAnnotations; services added with defineService get no entry
     * here and fall through to processServiceRequest.
     */
    protected ServiceProcessorCollection    _serviceProcessors          = new ServiceProcessorCollection();
    
    
    // ####################################################################
    // 							CONSTRUCTORS
    // ####################################################################    
    public VirtualThing() {
    }

    /**
     * A thing created without a client must get one through setClient before it can bind, push
     * updates or fetch remote data shapes.
     */
    public VirtualThing(ConnectedThingClient client) {
        _client = client;
    }
    
    public VirtualThing(String name, String description) {
        super(name, description);
    }

    /**
     * Setting an identifier here makes getBindingName return it with a leading asterisk instead of
     * the name.
     */
    public VirtualThing(String name, String description, String identifier) {
    	super(name, description);
    	this.setIdentifier(identifier);
    }
    
    public VirtualThing(String name, String description, ConnectedThingClient client) {
        super(name, description);
        _client = client;
    }
    
    public VirtualThing(String name, String description, String identifier, ConnectedThingClient client) {
    	super(name, description);
    	this.setIdentifier(identifier);
        _client = client;
    }    

    

    // ####################################################################
    // 					EVENT HANDLERS/CALLBACKS
    // ####################################################################
    public void afterBinding() { }
    
    public void afterUnbinding() { }
    
    public void afterEnable() { }
    
    public void afterDisable() { }
    
    public void processScanRequest() throws Exception { }    
    
    
    
    // ####################################################################
    // 							GETTERS/SETTERS
    // ####################################################################
    public String getIdentifier() {
    	return _identifier;
    }
    
    public void setIdentifier(String value) {
    	_identifier = value;
    }
    
    /**
     * Computed once and cached: with identifier "pump7" the result is "*pump7", and with an empty
     * identifier it is the thing's name. Because of the cache, changing the identifier after the
     * first call does not change the binding name.
     */
    public String getBindingName() {
    	if(_bindingName == null) {
        	if(StringUtilities.isNonEmpty(this.getIdentifier())) {
        		_bindingName = "*" + this.getIdentifier();
        	}
        	else {
        		_bindingName = this.getName();
        	}
    	}
    	
    	return _bindingName;
    }
    
    public ConnectedThingClient getClient() {
    	return _client;
    }
    
    public void setClient(ConnectedThingClient client) {
    	_client = client;
    }
    
    public boolean isBound() {
    	return _isBound;
    }
    
    /**
     * The matching callback runs on every call, even when the value does not change, so setting
     * true twice calls afterBinding twice.
     */
    public void setBound(boolean value) {
    	_isBound = value;
    	if(_isBound) {
    		this.afterBinding();
    	}
    	else {
    		this.afterUnbinding();
    	}
    }
    
    public boolean isEnabled() {
    	return _isEnabled;
    }
    
    /**
     * Enabling asks the client to bind this thing; any exception from that, including one raised
     * because no client is set, is swallowed so afterEnable still runs. Disabling only records the
     * flag and calls afterDisable.
     */
    public void setEnabled(boolean value) {
    	_isEnabled = value;
    	if(_isEnabled) {
    		try {
    			this.getClient().bindThing(this);
    		}
    		catch(Exception ignore) { }
    	}
    	if(_isEnabled) {
    		this.afterEnable();
    	}
    	else {
    		this.afterDisable();
    	}
    }
    
    public PropertySubscriptionCollection getPropertySubscriptions() {
    	return _subscribedProperties;
    }
    
    public EventSubscriptionCollection getEventSubscriptions() {
    	return _subscribedEvents;
    }
    
    public PendingPropertyUpdatesByProperty getPendingPropertyUpdates() {
    	return _pendingUpdates;
    }
    
    public PendingEvents getPendingEvents() {
    	return _pendingEvents;
    }
    
    
    // ####################################################################
    // 						PROPERTY METHODS
    // ####################################################################
    public PropertyCollection getProperties() {
        return _properties;
    }

    public Property getProperty(String name) {
        return _properties.get(name);
    }
    
    public IPrimitiveType getCurrentPropertyValue(String name) {
    	return this.getProperty(name).getValue();
    }
    
    /**
     * Reads the isFolded aspect of the property's definition and treats a missing aspect as true.
     */
    public boolean isFolded(Property property) {
        return property.getPropertyDefinition().getAspects().getBooleanAspect("isFolded", Boolean.valueOf(true));
    }

    /**
     * Stores the new value first and then decides whether the server should hear about it;
     * properties without a server subscription are updated locally but nothing is queued. A name
     * with no Property throws a plain Exception here, whereas the public setters check the name
     * first and throw an InvalidRequestException.
     */
    public void setPropertyVTQ(String name, VTQ value) throws Exception {
        Property property = getProperty(name);
        if(property != null) {
        	// Captured before setVTQ overwrites it, because the VALUE comparison below needs the
        	// previous value.
        	IPrimitiveType oldValue = property.getValue();
        	property.setVTQ(value);
        	if(this._subscribedProperties.hasSubscription(name)) {
        		PropertySubscription subscription = this.getPropertySubscriptions().getSubscription(name);
        		boolean hasChanged = false;
        		// The subscription's change type decides whether to queue: ALWAYS and NEVER are
        		// fixed, ON and OFF test the truth of the new value, and VALUE compares old and
        		// new.
        		switch(subscription.getDataChangeType()) {
    				case ALWAYS: {
    					hasChanged = true;
    					break;
    				}
    				case NEVER: {
    					hasChanged = false;
    					break;
    				}
    				case ON: {
    					hasChanged = BaseTypes.isTrue(value.getValue());
    					break;
    				}
    				case OFF: {
    					hasChanged = !BaseTypes.isTrue(value.getValue());
    					break;
    				}
    				case VALUE: {
    					// For numbers the change must exceed the subscription threshold: with
    					// threshold 0.5 and previous 10.0, a new 10.4 gives a difference of 0.4
    					// and is not queued, while 10.6 gives 0.6 and is.
    					if(property.getPropertyDefinition().getBaseType() == BaseTypes.NUMBER) {
    						Double lastValue = ((NumberPrimitive)oldValue).getValue();
    						Double currentValue = ((NumberPrimitive)value.getValue()).getValue();
    						if(!lastValue.equals(currentValue)) {
    							// Double.equals treats two NaN values as equal, so this branch is
    							// reached only when exactly one side is NaN; the subtraction would
    							// then give NaN and the comparison against the limit would be
    							// false, so the change is forced here.
    							if(lastValue.isNaN() || currentValue.isNaN()){
    								hasChanged = true;
    							}
    							else {
    								Double difference = Math.abs(currentValue - lastValue);
    								Double limit = subscription.getDataChangeThreshold();
    								hasChanged = (difference > limit);
    							}
    						}
    					}
    					else if(property.getPropertyDefinition().getBaseType() == BaseTypes.INTEGER) {
    						Integer lastValue = ((IntegerPrimitive)oldValue).getValue();
    						Integer currentValue = ((IntegerPrimitive)value.getValue()).getValue();
    						// The threshold is truncated with intValue, so a threshold of 2.9 acts
    						// as 2: going from 5 to 8 differs by 3 and is queued, while 5 to 7 is
    						// not.
    						if(!lastValue.equals(currentValue)) {
    							Integer difference = Math.abs(currentValue - lastValue);
    							Integer limit = subscription.getDataChangeThreshold().intValue();
    							hasChanged = (difference > limit);
    						}
    					}
    					else {
	    					// Other base types count as changed when there was no previous value
	    					// or when compareTo reports a difference, with no threshold applied.
	    					hasChanged = (oldValue == null || value.getValue().compareTo(oldValue.getValue()) != 0);
    					}
    					break;
    				}
        		}
        		
        		// The PropertyValue is built after setVTQ, so it carries the value just stored;
        		// folded properties go through setPropertyUpdate and the rest through
        		// queuePropertyUpdate.
        		if(hasChanged) {
        			if(property.isFolded()) {
        				this.getPendingPropertyUpdates().setPropertyUpdate(new PropertyValue(property));
        			}
        			else {
        				this.getPendingPropertyUpdates().queuePropertyUpdate(new PropertyValue(property));
        			}
        		}
        	}
        }
        else {
            throw new Exception("Invalid Property: [" + name + "]");
        }
    }

    
    /**
     * A null value is ignored without error; otherwise the value is converted to the property's
     * declared base type before being handed to setPropertyVTQ.
     */
    public void setPropertyValue(String name, IPrimitiveType value) throws Exception {
    	if(value != null) {
            Property property = this.getProperty(name);
            if(property == null) {
            	throw new InvalidRequestException("Invalid Property: [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            this.setPropertyVTQ(name, new VTQ(BaseTypes.ConvertToPrimitive(value, property.getPropertyDefinition().getBaseType())));
    	}
    }
    
    /**
     * Same path as setPropertyValue but accepts any object, leaving the conversion to
     * BaseTypes.ConvertToPrimitive against the declared base type.
     */
    public void setProperty(String name, Object value) throws Exception {
    	if(value != null) {
            Property property = this.getProperty(name);
            if(property == null) {
            	throw new InvalidRequestException("Invalid Property: [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            this.setPropertyVTQ(name, new VTQ(BaseTypes.ConvertToPrimitive(value, property.getPropertyDefinition().getBaseType())));    		
    	}
    }    
    
    
    // ####################################################################
    // 						EVENT METHODS
    // ####################################################################
	public void queueEvent(String name, DateTime time, ValueCollection values) {
		// Events are queued only when the server has subscribed to them and are dropped otherwise,
		// so loadEventSubscriptions must have run for anything to be sent.
		if(this.getEventSubscriptions().isSubscribed(name)) {
			_pendingEvents.addEvent(new EventOccurrence(name, time, values));
		}
	}
    
	public void queueEvent(String name, String propertyName, DateTime time, ValueCollection values) {
		if(this.getEventSubscriptions().isSubscribed(name)) {
			_pendingEvents.addEvent(new EventOccurrence(name, time, values));
		}
	}
	
	
    // ####################################################################
    // 						INITIALIZATION METHODS
    // ####################################################################
    public void initialize() throws Exception { }
    
    public void shutdown() throws Exception   { }    
    
    
    // ####################################################################
    // 						ANNOTATION METHODS
    // ####################################################################
    public void initializeFromAnnotations() {
    	// Replaces the whole thing shape with one parsed from this class's annotations, so
    	// definitions made earlier through defineProperty, defineService or defineEvent are no
    	// longer in the shape afterwards; call this before those methods. Any exception is
    	// swallowed, which can leave the new shape set but processors or properties only partly
    	// filled.
    	try {
            this.setThingShape(MetadataAnnotationParser.createInternalShape(this.getClass(), true));
            
            for(ServiceDefinition serviceDefinition : this.getThingShape().getServiceDefinitions().values()) {
            	// Each annotated service gets a reflection-based processor keyed by service name,
            	// which handleServiceRequest prefers over processServiceRequest.
            	ReflectionProcessor serviceProcessor = new ReflectionProcessor(this.getClass(), serviceDefinition);
            	this._serviceProcessors.put(serviceDefinition.getName(), serviceProcessor);
            }
            
            for(PropertyDefinition propertyDefinition : this.getThingShape().getPropertyDefinitions().values()) {
            	// Each property starts with a new Property built from its definition.
            	this._properties.put(propertyDefinition.getName(), new Property(propertyDefinition));
            }
    	}
    	catch(Exception ignore) { }
    }
    
    
    // ####################################################################
    // 					METADATA ACCESSOR METHODS
    // ####################################################################
	@Override
    public ThingShapeDefinition getMetadata()  {
        return _thingShape;
    }    
	
    /**
     * Returns the same object as getMetadata; the definition methods below add to it directly.
     */
    public ThingShapeDefinition getThingShape() {
      return _thingShape;
    }

    public void setThingShape( ThingShapeDefinition thingShape) { 
      _thingShape = thingShape;
    }    
    
    
    // ####################################################################
    // 						METADATA DEFINITION METHODS
    // ####################################################################
    public void defineProperty(String name, String description, BaseTypes baseType, AspectCollection aspects) {
          // The definition is added to the thing shape and a new Property is stored under the same
          // name in the live collection, so the shape and the properties stay in step.
          PropertyDefinition propertyDefinition = new PropertyDefinition(name, description, baseType);
          // Null aspects leave the definition's own default aspects in place.
          if(aspects != null) {
        	  propertyDefinition.setAspects(aspects);
          }
          this.getThingShape().getPropertyDefinitions().put(name, propertyDefinition);
          
          this._properties.put(name, new Property(propertyDefinition));
     }

    public void defineService(String name, String description, FieldDefinitionCollection parameterTypes, FieldDefinition resultType, AspectCollection aspects) {
          ServiceDefinition serviceDefinition = new ServiceDefinition(name, description);
          serviceDefinition.setParameters(parameterTypes);
          serviceDefinition.setResultType(resultType);
          if(aspects != null) {
        	  serviceDefinition.setAspects(aspects);
          }
          // Only the definition is recorded and no service processor is registered, so calls to
          // this service reach processServiceRequest, which a subclass must override to handle
          // them.
          this.getThingShape().getServiceDefinitions().put(name, serviceDefinition);
     }
    
    public void defineEvent(String name, String description, String dataShape, AspectCollection aspects) {
          EventDefinition eventDefinition = new EventDefinition(name, description);
          // The event's data shape is referenced by name; it can be defined locally with
          // defineDataShapeDefinition or resolved through the client by getDataShapeDefinition.
          eventDefinition.setDataShapeName(dataShape);
          if(aspects != null) {
          	  eventDefinition.setAspects(aspects);
          }
          this.getThingShape().getEventDefinitions().put(name, eventDefinition);		
    }
    
    
    /**
     * Same as the four-argument defineProperty but keeps the caller's definition object and its
     * aspects as given.
     */
    public void defineProperty(PropertyDefinition propertyDefinition) {
          this.getThingShape().getPropertyDefinitions().put(propertyDefinition.getName(), propertyDefinition);
          this._properties.put(propertyDefinition.getName(), new Property(propertyDefinition));
     }

    public void defineEvent(EventDefinition eventDefinition) {
          this.getThingShape().getEventDefinitions().put(eventDefinition.getName(), eventDefinition);		
    }    

    public void defineService(ServiceDefinition serviceDefinition) {
        this.getThingShape().getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
    }
    
    /**
     * Stored only in this thing's local collection, which getDataShapeDefinition checks before
     * asking the client.
     */
    public void defineDataShapeDefinition(String name, FieldDefinitionCollection fields) {
        DataShapeDefinition dataShapeDefinition = new DataShapeDefinition(fields);
		_dataShapeDefinitions.put(name, dataShapeDefinition);
    }
    

    
    // ####################################################################
    // 							SUBSCRIPTION METHODS
    // ####################################################################
    public void loadPropertySubscriptions() {
    	// Nothing happens while unbound, so the existing subscriptions stay as they are until
    	// binding.
    	if(this._isBound) {
	    	// The collection is replaced before the server call, so if the call fails the thing is
	    	// left with no property subscriptions and setPropertyVTQ queues nothing.
	    	this._subscribedProperties = new PropertySubscriptionCollection();
	    	try {
	        	
	            // Asks the server-side thing, addressed by binding name, for its subscriptions
	            // with a timeout of 60000; each returned row names a property together with its
	            // push threshold and push type.
	            InfoTable subscriptions = this._client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, this.getBindingName(), "GetPropertySubscriptions", 
	            													 new ValueCollection(), 60000);
	            	            
	            for(ValueCollection row : subscriptions.getRows()) {
	        		String name = row.getStringValue("edgeName");
	        		// The threshold is cast straight to Double; it feeds the VALUE comparison in
	        		// setPropertyVTQ.
	        		Double threshold = (Double)row.getValue("pushThreshold");
	        		String type = row.getStringValue("pushType");
	        		_subscribedProperties.addSubscription(name, new PropertySubscription(threshold, type));
	            }
	    	}
	    	catch(Exception ex) {
	    		LOG.warn("Unable to get property subscriptions.  {}",ex.getMessage());
	    	}
    	}
    }
    
    public void loadEventSubscriptions() {
    	if(this._isBound) {
	    	// As with properties, the collection is replaced before the call, so a failure leaves
	    	// no event subscriptions and queueEvent drops everything.
	    	this._subscribedEvents = new EventSubscriptionCollection();
	    	try {
	            InfoTable subscriptions = this._client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, this.getBindingName(), "GetEventSubscriptions", 
	            													new ValueCollection(), 60000);
	            
	            for(ValueCollection row : subscriptions.getRows()) {
	        		// Only the edge name is read for events; there is no threshold or push type.
	        		String name = row.getStringValue("edgeName");
	        		_subscribedEvents.addSubscription(name);
	            }
	    	}
	    	catch(Exception ex) {
	    		LOG.warn("Unable to get event subscriptions.  {}",ex.getMessage());
	    	}
    	}
    }
    
    
    
    // ####################################################################
    // 							PROPERTY METHODS
    // ####################################################################
    public final void handlePropertyWrite(String propertyName, ValueCollection parameters) throws Exception {
    	// Make Sure Thing Is Enabled
    	if(!this.isEnabled()) {
    		// Disabled things reject writes with a service-unavailable status before any property
    		// is looked up.
    		throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
    	
    	// Wildcard, Write All Properties
    	if(propertyName.equals("*")) {
    		// Each parameter key is written in turn; an unknown key throws partway through,
    		// leaving properties written earlier in the loop already changed.
    		for(String propToWrite : parameters.keySet()) {
    			Property property = this.getProperty(propToWrite);
	 	   		if(property == null) {
	 	   			throw new InvalidRequestException("Property [" + propToWrite + "] Does Not Exist On Thing [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	 	   		}
	 	   		
	 	   		// Null values in the parameters are skipped without error.
	 	   		IPrimitiveType newValue = parameters.get(propToWrite);
	 	   		if(newValue != null) {
	 	   			// The hook runs before the stored value changes, so a subclass can act on the
	 	   			// device first, and an exception it throws stops the write.
	 	   			this.processPropertyWrite(property.getPropertyDefinition(), newValue);
		 	   		this.setPropertyValue(propToWrite, newValue);
	 	   		}    			
    		}
    	}
    	else {
	 	   	Property property = this.getProperty(propertyName);
	 	   	if(property == null) {
	 	   		throw new InvalidRequestException("Property [" + propertyName + "] Does Not Exist On Thing [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	 	   	}
	 	   	
	 	   	// The value is taken from the parameters under the property's own name; a missing
	 	   	// entry leaves the property unchanged.
	 	   	IPrimitiveType newValue = parameters.get(propertyName);
	 	   	if(newValue != null) {	 	   		
	 	   		this.processPropertyWrite(property.getPropertyDefinition(), newValue);
	 	   		this.setPropertyValue(propertyName, newValue);
	 	   	}
    	}
    }
 
    public final InfoTable handlePropertyRead(String propertyName) throws Exception {
    	// Make Sure Thing Is Enabled
    	if(!this.isEnabled()) {
    		throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
    	
	   	// The result holds one field per property read and exactly one row carrying their values.
	   	InfoTable result = new InfoTable();
	   	ValueCollection values = new ValueCollection();
	   	
    	// The wildcard reads every property of the thing; with no properties the table has no
    	// fields and a single empty row.
    	if(propertyName.equals("*")) {
    		for(Property property : this.getProperties().values()) {
	 	   		// The read hook runs before the value is taken, so a subclass can refresh the
	 	   		// Property from the device in processPropertyRead.
	 	   		this.processPropertyRead(property.getPropertyDefinition());
	 	   		result.addField(property.getPropertyDefinition());
	 	   		values.put(property.getPropertyDefinition().getName(), property.getValue());
    		}
    	}
    	else {
	 	   	Property property = this.getProperty(propertyName);
	 	   	if(property == null) {
	 	   		throw new InvalidRequestException("Property [" + propertyName + "] Does Not Exist On Thing [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	 	   	}
	 	   	this.processPropertyRead(property.getPropertyDefinition());
	 	   	result.addField(property.getPropertyDefinition());
	 	   	values.put(property.getPropertyDefinition().getName(), property.getValue());
    	}
    	
    	result.addRow(values);
    	return result;
    }    
    
    
    
    // ####################################################################
    // 							SERVICE METHODS
    // ####################################################################
    public final InfoTable handleServiceRequest(String serviceName, ValueCollection parameters) throws Exception {
    	// Make Sure Thing Is Enabled
    	if(!this.isEnabled()) {
    		throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}    	

        // Does Service Exist?
        ServiceDefinition serviceDefinition = this.getThingShape().getServiceDefinition(serviceName);
        // An unknown service is rejected with not-found before any processor is consulted.
        if(serviceDefinition == null) {
        	throw new InvalidRequestException("Service [" + serviceName + "] Does Not Exist On Thing [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // Is There A Service Processor?
        ReflectionProcessor serviceProcessor = this.getServiceProcessor(serviceName);
        // Annotated services run through their reflection processor with this thing as the target;
        // everything else goes to processServiceRequest.
        if(serviceProcessor != null) {
        	return serviceProcessor.processService(this, parameters);
        }
        
        return processServiceRequest(serviceDefinition, parameters);
    }    
    
    public ServiceProcessorCollection getServiceProcessors() {
    	return _serviceProcessors;
    }
    
    public ReflectionProcessor getServiceProcessor(String serviceName) {
    	return _serviceProcessors.get(serviceName);
    }    
    
    
    public InfoTable processServiceRequest(ServiceDefinition serviceDefinition, ValueCollection parameters) throws Exception {
    	// Default handler that rejects every service with not-found; subclasses that add services
    	// with defineService override it.
    	throw new InvalidRequestException("Service Handler For [" + serviceDefinition.getName() + "] Does Not Exist On Thing [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }

    /**
     * Hook called by handlePropertyWrite before the new value is stored; empty by default.
     */
    public void processPropertyWrite(PropertyDefinition propertyDefinition, IPrimitiveType value) throws Exception {
    }
    
    /**
     * Hook called by handlePropertyRead before the value is read; empty by default.
     */
    public void processPropertyRead(PropertyDefinition propertyDefinition) throws Exception {
    }
    
    
    // ####################################################################
    // 						PUSH SUBSCRIBED PROPERTIES METHODS
    // ####################################################################
    public void updateSubscribedProperties(int timeout) throws TimeoutException, ConnectionException, Exception {
    	// An empty queue means no server call at all.
    	if(this.getPendingPropertyUpdates().size() > 0) {
        	ValueCollection parameters = new ValueCollection();
        	// The queue is drained before sending so updates queued during the call go to the live
        	// queue; the drained copy is kept so it can be handed back if the push fails.
        	PendingPropertyUpdatesByProperty propertyUpdates = this.getPendingPropertyUpdates().drainPendingPropertyUpdates();
        	try {
        		// All drained updates travel as one InfoTable under the values parameter of the
        		// server's UpdateSubscribedPropertyValues service.
        		parameters.put("values", new InfoTablePrimitive(propertyUpdates.toInfoTable()));
        	
        		// The JSON dump is built only when trace logging is on, so the serialization cost
        		// is paid only then.
        		if(LOG.isTraceEnabled()) {
	        		String valuesDump = parameters.toJSON().toString();
	        		LOG.trace("PUSHING PROPERTIES = {}",valuesDump);        	
        		}
        	
        		this.getClient().invokeService(RelationshipTypes.BrilabexEntityTypes.Things, this.getBindingName(),
        									   "UpdateSubscribedPropertyValues", parameters, timeout);
        	}
        	catch(Exception ex) {
                LOG.error("Unable To Update Subscribed Properties For " + this.getName() + " : " + ex.getMessage());
                // Hands the drained updates back to the pending collection so a later call can
                // send them again instead of losing them.
                this.getPendingPropertyUpdates().replacePropertyUpdates(propertyUpdates);
        	}
    	}
    }     
    
    
    // ####################################################################
    // 						PUSH SUBSCRIBED EVENTS METHODS
    // ####################################################################
    public void updateSubscribedEvents(int timeout) throws TimeoutException, ConnectionException, Exception {
    	if(this.getPendingEvents().size() > 0) {
        	ValueCollection parameters = new ValueCollection();
        	// Drained before sending for the same reason as property updates, and kept so it can
        	// be handed back on failure.
        	PendingEvents pendingEvents = this.getPendingEvents().drainPendingEvents();
        	try {
        		parameters.put("values", new InfoTablePrimitive(pendingEvents.toInfoTable()));
        		// Events go to the server's ProcessRemoteEvents service as one InfoTable under the
        		// values parameter.
        		this.getClient().invokeService(RelationshipTypes.BrilabexEntityTypes.Things, this.getBindingName(), "ProcessRemoteEvents", parameters, timeout);
        	}
        	catch(Exception ex) {
                LOG.error("Unable To Update Subscribed Events For " + this.getName() + " : " + ex.getMessage());
                // Hands the drained events back to the pending queue so a later call can retry
                // them.
                this.getPendingEvents().replaceEvents(pendingEvents);
        	}
    	}
    }    
    
   
	public static VirtualThing fromJSON(JSONObject jsonObject) {
    	return new VirtualThing();
	}
	
	public JSONObject toJSON() {
        return JSONUtilities.createJSON();
	}
	

    /*
     * Data Shape Definitions
     */
    public DataShapeDefinitionCollection getDataShapeDefinitions() {
		return _dataShapeDefinitions;
	}   
	
	@Override
	public DataShapeDefinition getDataShapeDefinition(String name) {
		// Local definitions take precedence; only a miss here asks the client, which must
		// therefore be set.
		DataShapeDefinition dsd = this.getDataShapeDefinitions().get(name);
		if(dsd == null) {
			dsd = this.getClient().getDataShapeDefinition(name);
		}
		return dsd;
	}
	
	
    
    

    // ####################################################################
    // 							METADATA METHODS
    // ####################################################################
	public InfoTable createJSONMetadata() throws Exception {
        // Passes this thing both as the entity whose metadata is described and as the provider
        // used to resolve data shapes, so shape lookups go through getDataShapeDefinition above.
        return MetadataUtilities.createJSONMetadata(this, this);
    }	
}

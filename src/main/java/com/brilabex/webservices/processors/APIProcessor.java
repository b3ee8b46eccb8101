/*
 * Routes REST API requests to property reads, property writes, event firing and service calls on
 * platform entities. dispatchRequest starts a transaction, checks that the server is running, then
 * picks a helper from the HTTP method and the request characteristic. Each helper looks up the
 * entity by type and name, checks that it implements the matching provider interface, builds typed
 * values from URL parameters or the request content, and hands them to the provider. The
 * transaction is committed in a finally block. Events queued on the thread-local context are
 * dispatched only when the success flag was set, and the context is then cleaned up.
 */
package com.brilabex.webservices.processors;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.GenericExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.security.InvalidParameterException;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/*
 * This class will process API calls that are dispatched to the API Module
 */
public class APIProcessor {
	
	/**
	 * One logger shared by every static method; it records dispatch failures and post-commit event
	 * errors.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(APIProcessor.class);
	
    /**
     * Returns a table only for GET properties and POST services; property writes, events and
     * unmatched method/characteristic pairs return null.
     */
    public static InfoTable dispatchRequest(GenericExecutionContext context) throws Exception {
    	
    	InfoTable result = null;
        // The transaction is created before the try, so the finally block can commit it even when
        // start or the running check throws.
        ITransactionState transaction = TransactionFactory.createTransactionState();
        try {
            transaction.start();
            
            if(!BrilaBexServer.getInstance().isRunning()){
            	throw new Exception("BrilaBex Is Not Running");
            }
            
            // Check the context for the request characteristic so that we can dispatch the request.
            // A PUT falls through to the POST handling.
    		switch(context.getRequestContext().getMethod()){
	    		// A GET with any characteristic other than Properties matches nothing and returns
	    		// null.
	    		case GET:
	    			if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Properties){
	    				result = readProperties(context);
	    			}
	    			break;
	    		// After a property write the POST checks still run, but with the Properties
	    		// characteristic neither matches. A PUT therefore fires an event or runs a service
	    		// only when its characteristic is Events or Services.
	    		case PUT:
	    			if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Properties){
	    				writeProperties(context, context.getRequestContext().isForceWrites());
	    			}
	    		case POST:
	    			if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Events){
		   	    		fireEvent(context);
	    			}
	    			else if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Services){
	    				result = executeService(context);
	    			} 
		    		break;
		    	default:
		    		break;
		    }		
            // Both success markers are reached only when no handler threw, which gates event
            // dispatch in the finally block.
            transaction.success();
            ThreadLocalContext.setTransactionSuccess(true);
        }
        catch(InvalidRequestException ire) {
            // InvalidRequestException is rethrown unchanged so its status code reaches the caller.
            String msg = "Unable to dispatch [ uri = " + context.getRequestContext().toURI() + "]: " + ire.getMessage();
            _logger.error(msg);
            throw ire;
        } catch(Exception eExecute) {
            // Every other exception, including InvalidParameterException from the helpers, is
            // replaced by a plain Exception whose message adds the request URI, so the caller
            // loses the original type.
            String msg = "Unable to dispatch [ uri = " + context.getRequestContext().toURI() + "]: " + eExecute.getMessage();
            _logger.error(msg);
            throw new Exception(msg);
        }
        finally {
            // Commit is called on the failure path as well as the success path.
            transaction.commit();
            // Queued events go out only after the commit and only for a successful request. Errors
            // here are logged, not thrown, so they never change the result already computed.
            if(ThreadLocalContext.getTransactionSuccessStatus()) {
                try{
                    ThreadLocalContext.dispatchQueuedEvents();
                } catch(Exception ePostProcessEvents) {
                    _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                }
            }
            // Clears the per-thread state so the next request on this thread starts fresh.
            ThreadLocalContext.cleanupContext();
        }
        return result;
    }	

    
    /**
     * Returns all property values when the target is null, empty or a wildcard, otherwise the
     * value of the one named property.
     */
    private static InfoTable readProperties(GenericExecutionContext context) throws Exception{
		
    	InfoTable result = null;
		
		// Make sure that the entity exists
		RootEntity rootEntity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(), context.getRequestContext().getEntityName());
		// A missing entity and an entity without properties both map to STATUS_NOT_IMPLEMENTED
		// rather than a not-found status.
		if(rootEntity == null) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
		
		// Make sure that the entity provides properties
        if(!(rootEntity instanceof IPropertyProvider)) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide properties ", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
		
		IPropertyProvider pp = (IPropertyProvider) rootEntity;
		
		if(StringUtilities.isNullOrEmptyOrWildcard(context.getRequestContext().getTarget())){
			result = pp.getPropertyValuesAsInfoTable();
		} else {
			result = pp.getPropertyValueAsInfoTable(context.getRequestContext().getTarget());
		}
		return result;
	}
    
    /**
     * useForce selects forcePropertiesVTQ over setPropertiesVTQ; both receive a map from property
     * name to a list of value/time/quality entries.
     */
    private static void writeProperties(GenericExecutionContext context, boolean useForce) throws Exception{
		
		// Make sure that the entity exists
		RootEntity rootEntity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(), context.getRequestContext().getEntityName());
		if(rootEntity == null) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
		
		// Make sure that the entity provides properties
        if(!(rootEntity instanceof IPropertyProvider)) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide properties ", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
		
		IPropertyProvider pp = (IPropertyProvider) rootEntity;
		
		// Only the literal "*" selects the bulk path, unlike readProperties, which also treats
		// null and empty targets as all properties.
		if(context.getRequestContext().getTarget().equals("*")) {
			HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();
			
			// Parameter names that are not properties of the entity are skipped. For example, with
			// parameters {temp, foo} where only temp is a property, the map holds just temp.
			for(String prop : context.getRequestContext().getParameters().keySet()) {
				if(pp.hasProperty(prop)) {
					BaseTypes baseType = pp.getPropertyType(prop);
				
					// A URL parameter wins over a value in the request content.
					IPrimitiveType value = context.getRequestContext().getTypedParameter(prop, baseType);
					if(value == null)
						// fall back to the value supplied in the request content
						value = context.getRequestContext().getTypedContentParameter(prop, baseType);
					// One matching property with no usable value aborts the whole request before
					// any property is written.
					if(value != null) {
						VTQ vtq = new VTQ();
						vtq.setValue(BaseTypes.ConvertToPrimitive(value, baseType));
						// Every written value is stamped GOOD quality and the current server time,
						// whatever the request held.
						vtq.setQuality(QualityStatus.GOOD);
						vtq.setTime(new DateTime());
					
						// Keys come from a key set, so each property's list ends up with exactly
						// one entry.
						if(!pendingWrites.containsKey(prop))
							pendingWrites.put(prop, new VTQList());
					
						VTQList writeQueue = pendingWrites.get(prop);
						writeQueue.add(vtq);
					} else {
						throw new InvalidParameterException("JSON Content for " + prop + " was not valid");
					}
				}
			}
			// All collected writes go to the provider in a single call.
			if(useForce) {
				pp.forcePropertiesVTQ(pendingWrites);
			} else {
				pp.setPropertiesVTQ(pendingWrites);
			}
		} else {
			// Single-property path: the target names the property to write.
			String prop = context.getRequestContext().getTarget();
						
			if(pp.hasProperty(prop)) {
				BaseTypes baseType = pp.getPropertyType(prop);
			
				IPrimitiveType value = context.getRequestContext().getTypedParameter(prop, baseType);
				if(value == null)
					// fall back to the value supplied in the request content
					value = context.getRequestContext().getTypedContentParameter(prop, baseType);
				// A value missing from both the parameters and the content is rejected instead of
				// skipped.
				if(value == null) {
					throw new InvalidParameterException("Property value for " + context.getRequestContext().getTarget() + " was not valid");
				}
			
				VTQ vtq = null;
			
				vtq = new VTQ();
				vtq.setValue(BaseTypes.ConvertToPrimitive(value, baseType));
				vtq.setQuality(QualityStatus.GOOD);
				vtq.setTime(new DateTime());
				if(vtq!=null) {
					HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();
															
					VTQList values = new VTQList();
					values.add(vtq);
					
					// The map is keyed by the target string, the same name checked with
					// hasProperty.
					pendingWrites.put(context.getRequestContext().getTarget(), values);
					if(useForce) {
						pp.forcePropertiesVTQ(pendingWrites);
					} else {
						pp.setPropertiesVTQ(pendingWrites);
					}
				}
			} else {
				// Unlike the bulk path, an unknown property name is an error here.
				throw new InvalidParameterException("Unable To dispatch property write to: [thing = " + pp.getName() + ", property = " + context.getRequestContext().getTarget() + "].  Property NOT FOUND!");
			}
		}
	}
    
	/**
	 * Builds the service's inputs from its declared parameters and returns the provider's result
	 * table.
	 */
	private static InfoTable executeService(GenericExecutionContext context) throws Exception{
				
		InfoTable result = null;
				
		// Make sure that the entity exists
		RootEntity rootEntity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(), context.getRequestContext().getEntityName());
		if(rootEntity == null) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
		
		// Make sure that the entity provides services
        if(!(rootEntity instanceof IServiceProvider)) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide services ", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
        
        IServiceProvider sp = (IServiceProvider) rootEntity;
        
		// Input Parameters
		String serviceName = context.getRequestContext().getTarget();
		
		// The definition is looked up on the instance, so a null result means the entity has no
		// service with that name.
		ServiceDefinition serviceDefinition = sp.getInstanceServiceDefinition(serviceName);
		
		if(serviceDefinition == null) {
			throw new InvalidParameterException("Invalid service name: " + serviceName);
		}
				
		ValueCollection values = new ValueCollection();
		
		// Only declared parameters are read; extra request parameters are ignored. For each
		// declared parameter the URL value is used first, then the content, then the default
		// aspect, and a parameter with none of these is left out of the collection.
		for(FieldDefinition field : serviceDefinition.getParameters().values()) {
			IPrimitiveType value = context.getRequestContext().getTypedParameter(field.getName(), field.getBaseType());
			if(value != null) {
				values.put(field.getName(), BaseTypes.ConvertToPrimitive(value, field.getBaseType()));
			} else {
				// fall back to the request content, then to the parameter's default value
				value = context.getRequestContext().getTypedContentParameter(field.getName(), field.getBaseType());
				if(value != null) {
					values.put(field.getName(), BaseTypes.ConvertToPrimitive(value, field.getBaseType()));
				} else if(field.getAspects().getDefaultValueAspect() != null) {
					// The default aspect object is stored as it is, without the ConvertToPrimitive
					// step that the request values get.
					values.put(field.getName(), field.getAspects().getDefaultValueAspect());
				}				
			}
		}
		
		// A service failure is rethrown with the service and entity names. dispatchRequest then
		// wraps it again with the URI.
		try {
			result = sp.processServiceRequest(serviceName, values);
			return result;
		} catch (Exception ex) {
			String msg = "Unable to Invoke Service " + serviceDefinition.getName() + " on " + sp.getName() + " : " + ex.getMessage();
			throw new Exception(msg);
		}
		
	}

	/**
	 * Fires the named event on the entity, stamped with the current time.
	 */
	private static void fireEvent(GenericExecutionContext context) throws Exception{
		
		// Make sure that the entity exists
		RootEntity rootEntity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(), context.getRequestContext().getEntityName());
		if(rootEntity == null) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
		
		// Make sure that the entity provides events
        if(!(rootEntity instanceof IEventProvider)) {
            throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide events ", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        }
        
        IEventProvider ep = (IEventProvider) rootEntity;
        
		// Input Parameters
		String eventName = context.getRequestContext().getTarget();
		
		EventDefinition eventDefinition = ep.getInstanceEventDefinition(eventName);
		
		if(eventDefinition == null) {
			// This exception is thrown before the try block, so it keeps its own message instead
			// of the generic parse message below.
			throw new InvalidParameterException("Invalid event name: " + eventName);
		}
				
		ValueCollection values = new ValueCollection();
		
		try {
			// Parameters on the URL take precedence; otherwise the content is parsed against the event's data shape
			if(CollectionUtilities.isNonEmpty(context.getRequestContext().getParameters())) {				
				values=context.getRequestContext().getParameters();
			} else {
				values = context.getRequestContext().getContentAsValueCollection(MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),eventDefinition));
			}
			// Because this call sits inside the try, a failure raised by the event itself is also
			// reported as a parse error.
			ep.fireEvent(eventDefinition, new DateTime(), values);
		} catch(Exception eParse) {
			throw new InvalidParameterException("Unable To Parse Content");
		}
	}
	
}

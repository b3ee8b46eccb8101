package com.brilabex.implementation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represent a service and subscription implementation for a ThingShape. 
 */
public class ThingShapeImplementation extends ThingShapeDefinition {

	/**
	 * Both collections start empty. A new shape, or one parsed from input that lacks these
	 * sections, then serializes them as empty containers rather than as null.
	 */
	protected ServiceImplementationCollection _serviceImplementationCollection = new ServiceImplementationCollection();
	protected SubscriptionCollection _subscriptionCollection = new SubscriptionCollection();

	/**
	 * Returns the service implementation collection of this shape implementation instance.
	 * 
	 * @return ServiceImplementationCollection - The service implementation collection of this shape implementation instance.
	 */
	public ServiceImplementationCollection getServiceImplementations() {
		return _serviceImplementationCollection;
	}

	/**
	 * Sets the service implementation collection of this shape implementation instance.
	 * 
	 * @param ServiceImplementationCollection serviceImplementations - The service implementation collection to set for this shape implementation instance.
	 */
	public void setServiceImplementations(ServiceImplementationCollection serviceImplementations) {
		// Stores the given reference as is, so later changes the caller makes to that collection
		// show up in this shape.
		_serviceImplementationCollection = serviceImplementations;
	}

	/**
	 * Returns the service implementation matching the name parameter.
	 * 
	 * @param String name

	 * @return ServiceImplementation - The requested service implementation instance.
	 *          If no matching service implementation exists, a null value returns.
	 */
	public ServiceImplementation getServiceImplementation (String name) {
		return _serviceImplementationCollection.get(name);
	}

	/**
	 * Returns the subscription collection of this shape implementation instance.
	 * 
	 * @return SubscriptionCollection - The subscription collection of this shape implementation instance.
	 */
	public SubscriptionCollection getSubscriptions() {
		return _subscriptionCollection;
	}

	/**
	 * Sets the subscription collection of this shape implementation intance.
	 * 
	 * @param SubscriptionCollection values - The subscription collection to set for this shape implementation instance.
	 */
	public void setSubscriptions(SubscriptionCollection values) {
		// Stores the given reference as is, so later changes the caller makes to that collection
		// show up in this shape.
		_subscriptionCollection = values;
	}
	
	/**
	 * Returns a value collection of this shape implementation instance parameters.
	 * 
	 * @return ValueCollection - The value collection of this shape implementation instance parameters.
	 */
	public ValueCollection toValueCollection() {
		// Base metadata comes first. The two relationship entries below are put afterwards under
		// the enum names, and each wraps its whole collection as an info table.
		ValueCollection values = EntityMetadataUtilities.toValueCollection(this);
		
        values.put(BrilabexRelationshipTypes.ServiceImplementations.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getServiceImplementations())));
        values.put(BrilabexRelationshipTypes.Subscriptions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getSubscriptions())));
		
		return values;
	}

	/**
	 * Returns an instance of ThingShapeImplementation based on data from the supplied Element.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with files on the file system.
	 *
	 * @param Element element - An XML element to use.
	 *
	 * @return ThingShapeImplementation - The resulting ThingShapeImplementation instance.
	 * @throws Exception 
	 */
	public static ThingShapeImplementation fromXML(Element element) throws Exception {
		// Starts from the default instance, so any section missing from the element keeps its
		// default collection instead of becoming null.
		ThingShapeImplementation thingShape = new ThingShapeImplementation();
		
		// Sections are found by tag name rather than by position. The tags are the relationship
		// enum names that toXMLGeneric writes, which keeps export and import symmetric.
		Element ePropertyDefinitions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyDefinitions.name());
		if (ePropertyDefinitions != null) {
			PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromXML(ePropertyDefinitions);
			thingShape.setPropertyDefinitions(thingPropertyDefinitions);
		}
		
		Element eServiceDefinitions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ServiceDefinitions.name());
		if (eServiceDefinitions != null) {
			ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromXML(eServiceDefinitions);
			thingShape.setServiceDefinitions(thingServiceDefinitions);
		}
		
		Element eEventDefinitions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.EventDefinitions.name());
		if (eEventDefinitions != null) {
			EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromXML(eEventDefinitions);
			thingShape.setEventDefinitions(thingEventDefinitions);
		}
        
        Element eServiceMappings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ServiceMappings.name());
        if (eServiceMappings != null) {
			ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromXML(eServiceMappings);
			thingShape.setServiceMappings(thingServiceMappings);
        }
        
        // Implementations and subscriptions are read the same way whether the XML came from toXML
        // or toXMLExport, because both write them with plain toXML.
        Element eServiceImplementations = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ServiceImplementations.name());
        if (eServiceImplementations != null) {
			ServiceImplementationCollection thingServiceImplementations = ServiceImplementationCollection.fromXML(eServiceImplementations);
			thingShape.setServiceImplementations(thingServiceImplementations);
        }
        
        Element eSubscriptions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.Subscriptions.name());
        if (eSubscriptions != null) {
			SubscriptionCollection thingSubscriptions = SubscriptionCollection.fromXML(eSubscriptions);
			thingShape.setSubscriptions(thingSubscriptions);
        }
        
		return thingShape;
	}

	/**
	 * Returns an Element filled in with data from this ThingShape object.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with files on the file system.
	 *
	 * @param Document doc - The document to use when creating the XML.
	 *
	 * @param String name - The name of this element.
	 *
	 * @return Element - The XML representation.
	 * @throws Exception 
	 */
	@Override
	public Element toXML(Document doc, String name) throws Exception {
		return this.toXMLGeneric(doc, name, false);
	}
	
	/**
	 * Returns an Element filled in with data from this ThingShape object.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with files on the file system.
	 *
	 * @param Document doc - The document to use when creating the XML.
	 *
	 * @param String name - The name of this element.
	 *
	 * @return Element - The XML representation.
	 * @throws Exception 
	 */
	@Override
	public Element toXMLExport(Document doc, String name) throws Exception {
		return this.toXMLGeneric(doc, name, true);
	}
	
	/**
	 * Returns an Element filled in with data from this ThingShape object.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with files on the file system.
	 *
	 * @param Document doc - The document to use when creating the XML.
	 *
	 * @param String name - The name of this element.
	 *
	 * @param boolean exportFlag - Toggle representing whether this result is for use in an export file.
	 *
	 * @return Element - The XML representation.
	 * @throws Exception 
	 */
	@Override
	public Element toXMLGeneric(Document doc, String name, boolean exportFlag) throws Exception {
		// All six sections are always written, even when empty, in this order: properties,
		// services, events, mappings, implementations, subscriptions. fromXML therefore finds
		// every section in its own output.
		Element element = doc.createElement(name);

		Element ePropertyDefinitions;
		// exportFlag only chooses between toXMLExport and toXML for the three definition
		// collections. Mappings, implementations and subscriptions below always use plain toXML.
		if (exportFlag) {
			ePropertyDefinitions = getPropertyDefinitions().toXMLExport(doc, BrilabexRelationshipTypes.PropertyDefinitions.name());
		} else {
			ePropertyDefinitions = getPropertyDefinitions().toXML(doc, BrilabexRelationshipTypes.PropertyDefinitions.name());
		}
		element.appendChild(ePropertyDefinitions);
		
		Element eServiceDefinitions;
		if (exportFlag) {
			eServiceDefinitions = getServiceDefinitions().toXMLExport(doc, BrilabexRelationshipTypes.ServiceDefinitions.name());
		} else {
			eServiceDefinitions = getServiceDefinitions().toXML(doc, BrilabexRelationshipTypes.ServiceDefinitions.name());
		}
		element.appendChild(eServiceDefinitions);
		
		Element eEventDefinitions;
		if (exportFlag) {
			eEventDefinitions = getEventDefinitions().toXMLExport(doc, BrilabexRelationshipTypes.EventDefinitions.name());
		} else {
			eEventDefinitions = getEventDefinitions().toXML(doc, BrilabexRelationshipTypes.EventDefinitions.name());
		}
		element.appendChild(eEventDefinitions);
        
		Element eServiceMappings = getServiceMappings().toXML(doc, BrilabexRelationshipTypes.ServiceMappings.name());
		element.appendChild(eServiceMappings);
        
		Element eServiceImplementations = getServiceImplementations().toXML(doc, BrilabexRelationshipTypes.ServiceImplementations.name());
		element.appendChild(eServiceImplementations);
        
		Element eSubscriptions = getSubscriptions().toXML(doc, BrilabexRelationshipTypes.Subscriptions.name());
		element.appendChild(eSubscriptions);
        
		return element;
	}

    /**
     * Creates a new instance of ThingShapeImplementation based on the contents of the 
     * JSON object ({@link JSONObject} provided.
     *
     * This method should be used for all import and export functionality that deals 
     * with either a string result, or files on the file system.
     * 
     * @param object {@link Object} - Root JSON object. 
     *
     * @return ThingShapeImplementation - The created instance.
     *
     * @throws Exception if an error occurs.
     */
    public static ThingShapeImplementation fromJSON(Object object) throws Exception {
        
    	// The argument must be a JSONObject, and anything else fails here with a
    	// ClassCastException. Null passes the cast but fails on the first optJSONObject call.
    	JSONObject jsonObject = (JSONObject)object;
    	ThingShapeImplementation thingShape = new ThingShapeImplementation();
		
		// optJSONObject returns null both for a missing key and for a value that is not an object,
		// so either case silently keeps the default collection. These camelCase keys must match
		// the ones toJSONGeneric writes.
		JSONObject jsonPropertyDefinitions = jsonObject.optJSONObject("propertyDefinitions");
		if (jsonPropertyDefinitions != null) {
			PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(jsonPropertyDefinitions);
			thingShape.setPropertyDefinitions(thingPropertyDefinitions);
		}
		
		JSONObject jsonServiceDefinitions = jsonObject.optJSONObject("serviceDefinitions");
		if (jsonServiceDefinitions != null) {
			ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(jsonServiceDefinitions);
			thingShape.setServiceDefinitions(thingServiceDefinitions);
		}
		
		JSONObject jsonEventDefinitions = jsonObject.optJSONObject("eventDefinitions");
		if(jsonEventDefinitions != null) {
			EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(jsonEventDefinitions);
			thingShape.setEventDefinitions(thingEventDefinitions);
		}
        
		// A shape read from JSON gets its mappings, implementations and subscriptions back whether
		// the JSON came from toJSON or toJSONExport, since both write them the same way.
		JSONObject jsonServiceMappings = jsonObject.optJSONObject("serviceMappings");
	    if(jsonServiceMappings != null) {
			ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(jsonServiceMappings);
			thingShape.setServiceMappings(thingServiceMappings);
	    }
		
        JSONObject jsonServiceImplementations = jsonObject.optJSONObject("serviceImplementations");
        if (jsonServiceImplementations != null) {
        	ServiceImplementationCollection thingServiceImplementations = ServiceImplementationCollection.fromJSON(jsonServiceImplementations);
			thingShape.setServiceImplementations(thingServiceImplementations);
        }
        
        JSONObject jsonSubscriptions = jsonObject.optJSONObject("subscriptions");
        if (jsonSubscriptions != null) {
			SubscriptionCollection thingSubscriptions = SubscriptionCollection.fromJSON(jsonSubscriptions);
			thingShape.setSubscriptions(thingSubscriptions);
        }
		
        return thingShape;
    }

	/**
	 * Returns an instance of JSONObject filled in with data from this ThingShape object.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with strings and files on the file system.
	 *
	 * @return JSONObject - The JSON representation.
	 * @throws Exception 
	 */
	@Override
	public JSONObject toJSON() throws Exception {
		return this.toJSONGeneric(false);
	}

	/**
	 * Returns an instance of JSONObject filled in with data from this ThingShape object.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with strings and files on the file system.
	 *
	 * @return JSONObject - The JSON representation.
	 * @throws Exception 
	 */
	@Override
	public JSONObject toJSONExport() throws Exception {
		return this.toJSONGeneric(true);
	}
	
	/**
	 * Returns an instance of JSONObject filled in with data from this ThingShape object.
	 * This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with strings and files on the file system.
	 *
	 * @param exportFlag - Toggle representing whether this result is for use in an export file.
	 *
	 * @return JSONObject - The JSON representation.
	 * @throws Exception 
	 */
	@Override
	public JSONObject toJSONGeneric(boolean exportFlag) throws Exception  {
		JSONObject jsonObject = JSONUtilities.createJSON();

		// Every key is always written, even for empty collections, so fromJSON on this output
		// finds all six sections.
		if (exportFlag) {
			JSONObject jsonPropertyDefinitions = getPropertyDefinitions().toJSONExport();
			jsonObject.put("propertyDefinitions", jsonPropertyDefinitions);
		} else {
			JSONObject jsonPropertyDefinitions = getPropertyDefinitions().toJSON();
			jsonObject.put("propertyDefinitions", jsonPropertyDefinitions);
		}
		
		if (exportFlag) {
			// toXMLGeneric writes getServiceDefinitions, but JSON output takes
			// getPublicServiceDefinitions. XML and JSON forms of one shape therefore need not list
			// the same services, and reading the JSON back sets only those it carries.
			JSONObject jsonServiceDefinitions = getPublicServiceDefinitions().toJSONExport();
			jsonObject.put("serviceDefinitions", jsonServiceDefinitions);
		} else {
			JSONObject jsonServiceDefinitions = getPublicServiceDefinitions().toJSON();
			jsonObject.put("serviceDefinitions", jsonServiceDefinitions);
		}
		
		if (exportFlag) {
			JSONObject jsonEventDefinitions = getEventDefinitions().toJSONExport();
			jsonObject.put("eventDefinitions", jsonEventDefinitions);
		} else {
			JSONObject jsonEventDefinitions = getEventDefinitions().toJSON();
			jsonObject.put("eventDefinitions", jsonEventDefinitions);
		}
		
		// this one should never export
		JSONObject jsonServiceMappings = getServiceMappings().toJSON();
		jsonObject.put("serviceMappings", jsonServiceMappings);
		
		// this one should never export
		JSONObject jsonServiceImplementations = getServiceImplementations().toJSON();
		jsonObject.put("serviceImplementations", jsonServiceImplementations);	
		
		// this one should never export
		JSONObject jsonSubscriptions = getSubscriptions().toJSON();
		jsonObject.put("subscriptions", jsonSubscriptions);
		        
		return jsonObject;
	}
}

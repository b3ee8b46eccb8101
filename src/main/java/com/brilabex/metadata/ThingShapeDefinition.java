/*
 * Holds the four collections that make up a thing shape (property, service and event definitions,
 * and service mappings) and converts them to and from XML and JSON. Each collection starts empty.
 * The name lookups, the XML and JSON writers and the data shape helper all read whichever
 * collection is current, so a setter call or a fromXML/fromJSON load changes what they see. The
 * XML reader and writer share tag names taken from BrilabexRelationshipTypes, while the JSON pair
 * use fixed lowerCamel keys. MetadataAnnotationParser fills a shape by putting entries into the
 * collections the getters return.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ThingShapeDefinition {

	/**
	 * Each field starts as an empty collection, so the getters return a usable collection before
	 * any setter or loader runs. The setters store the caller's instance itself in place of it.
	 */
	protected PropertyDefinitionCollection _propertyDefinitionCollection = new PropertyDefinitionCollection();
	protected ServiceDefinitionCollection _serviceDefinitionCollection = new ServiceDefinitionCollection();
	protected ServiceMappingCollection _serviceMappingCollection = new ServiceMappingCollection();
	protected EventDefinitionCollection _eventDefinitionCollection = new EventDefinitionCollection();

	/**
	 * The getters hand back the stored collection, not a copy, so putting into the result changes
	 * this shape. createInternalShape fills shapes that way.
	 */
	public ServiceMappingCollection getServiceMappings() {
		return this._serviceMappingCollection;
	}

	public void setServiceMappings(ServiceMappingCollection serviceMappings) {
		this._serviceMappingCollection = serviceMappings;
	}

	public void setEventDefinitions(EventDefinitionCollection collection) {
		this._eventDefinitionCollection = collection;
	}

	public void setServiceDefinitions(ServiceDefinitionCollection collection) {
		this._serviceDefinitionCollection = collection;
	}

	public void setPropertyDefinitions(PropertyDefinitionCollection collection) {
		this._propertyDefinitionCollection = collection;
	}

	public EventDefinitionCollection getEventDefinitions() {
		return _eventDefinitionCollection;
	}

	public PropertyDefinitionCollection getPropertyDefinitions() {
		return _propertyDefinitionCollection;
	}

	public ServiceDefinitionCollection getServiceDefinitions() {
		return _serviceDefinitionCollection;
	}

	/**
	 * Builds a new collection on each call, keyed by service name, holding the same
	 * ServiceDefinition objects whose isPrivate() is false. For example, a public A and a private
	 * B yield a collection with only A. toJSONGeneric uses this, so private services never appear
	 * in JSON output.
	 */
	public ServiceDefinitionCollection getPublicServiceDefinitions() {
		ServiceDefinitionCollection services = new ServiceDefinitionCollection();
		for (ServiceDefinition service : getServiceDefinitions().values()) {
			if (service.isPrivate() == false) {
				services.put(service.getName(), service);
			}
		}
		return services;
	}

	public ServiceMapping getServiceMapping(String name) {
		return _serviceMappingCollection.get(name);
	}

	public PropertyDefinition getPropertyDefinition(String name) {
		return _propertyDefinitionCollection.get(name);
	}

	public EventDefinition getEventDefinition(String name) {
		return _eventDefinitionCollection.get(name);
	}

	public ServiceDefinition getServiceDefinition(String name) {
		return _serviceDefinitionCollection.get(name);
	}

	public DataShapeDefinition propertiesToDataShape() {
		return propertyCollectionToDataShape(getPropertyDefinitions());
	}

	/**
	 * Turns each property into a field of a new data shape, in the order values() yields them, and
	 * an empty collection yields a shape with no fields. propertiesToDataShape applies this to the
	 * shape's own properties.
	 */
	public static DataShapeDefinition propertyCollectionToDataShape(
			PropertyDefinitionCollection properties) {
		DataShapeDefinition dataShape = new DataShapeDefinition();

		for (PropertyDefinition propertyDefinition : properties.values()) {
			dataShape.addFieldDefinition(propertyDefinition);
		}

		return dataShape;
	}

	/**
	 * Each of the four child elements is optional. A missing one leaves that collection empty,
	 * never null. The tag names are the BrilabexRelationshipTypes constant names, the same ones
	 * toXMLGeneric writes.
	 */
	public static ThingShapeDefinition fromXML(Element element)
			throws Exception {
		// Starts from the default empty collections. Each child found below is parsed by its own
		// collection's fromXML and replaces the default through the setter, and an exception from
		// any of them ends the whole load.
		ThingShapeDefinition thingShape = new ThingShapeDefinition();

		Element ePropertyDefinitions = XMLUtilities
				.getChildElementByTagName(
						element,
						BrilabexRelationshipTypes.PropertyDefinitions.name());
		if (ePropertyDefinitions != null) {
			PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection
					.fromXML(ePropertyDefinitions);
			thingShape.setPropertyDefinitions(thingPropertyDefinitions);
		}

		Element eServiceDefinitions = XMLUtilities
				.getChildElementByTagName(
						element,
						BrilabexRelationshipTypes.ServiceDefinitions.name());
		if (eServiceDefinitions != null) {
			ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection
					.fromXML(eServiceDefinitions);
			thingShape.setServiceDefinitions(thingServiceDefinitions);
		}

		Element eEventDefinitions = XMLUtilities
				.getChildElementByTagName(element,
						BrilabexRelationshipTypes.EventDefinitions.name());
		if (eEventDefinitions != null) {
			EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection
					.fromXML(eEventDefinitions);
			thingShape.setEventDefinitions(thingEventDefinitions);
		}

		Element eServiceMappings = XMLUtilities
				.getChildElementByTagName(element,
						BrilabexRelationshipTypes.ServiceMappings.name());
		if (eServiceMappings != null) {
			ServiceMappingCollection thingServiceMappings = ServiceMappingCollection
					.fromXML(eServiceMappings);
			thingShape.setServiceMappings(thingServiceMappings);
		}

		return thingShape;
	}

	public Element toXML(Document doc, String name) throws Exception {
		return toXMLGeneric(doc, name, false);
	}

	public Element toXMLExport(Document doc, String name) throws Exception {
		return toXMLGeneric(doc, name, true);
	}
	
	/**
	 * The name argument becomes the root tag. The four children are always written, empty or not,
	 * in the order properties, services, events, mappings, under the tag names fromXML looks up.
	 * isExport picks toXMLExport over toXML for the first three, while service mappings use toXML
	 * either way. Unlike the JSON form, private services are included here.
	 */
	public Element toXMLGeneric(Document doc, String name, boolean isExport) throws Exception {
		Element element = doc.createElement(name);

		Element ePropertyDefinitions;
		if (isExport) {
			ePropertyDefinitions = getPropertyDefinitions().toXMLExport(
				doc,
				BrilabexRelationshipTypes.PropertyDefinitions.name());
		}else {
			ePropertyDefinitions = getPropertyDefinitions().toXML(
					doc,
					BrilabexRelationshipTypes.PropertyDefinitions.name());				
		}
		element.appendChild(ePropertyDefinitions);
		
		Element eServiceDefinitions;
		if (isExport) {
			eServiceDefinitions = getServiceDefinitions().toXMLExport(doc,
					BrilabexRelationshipTypes.ServiceDefinitions.name());
		}
		else {
			eServiceDefinitions = getServiceDefinitions().toXML(doc,
					BrilabexRelationshipTypes.ServiceDefinitions.name());				
		}
		
		element.appendChild(eServiceDefinitions);

		Element eEventDefinitions;
		if (isExport) {
			eEventDefinitions = getEventDefinitions().toXMLExport(doc,
					BrilabexRelationshipTypes.EventDefinitions.name());
		}else {
			eEventDefinitions = getEventDefinitions().toXML(doc,
					BrilabexRelationshipTypes.EventDefinitions.name());
		}
		
		element.appendChild(eEventDefinitions);

		Element eServiceMappings = getServiceMappings().toXML(doc,
				BrilabexRelationshipTypes.ServiceMappings.name());
		element.appendChild(eServiceMappings);

		return element;
	}

	public static ThingShapeDefinition fromJSON(Object object) throws Exception {
		// The cast fails with ClassCastException for anything that is not a JSONObject.
		// optJSONObject gives null when a key is absent or holds something other than an object,
		// and in that case the matching collection stays empty.
		JSONObject jsonObject = (JSONObject) object;
		ThingShapeDefinition thingShape = new ThingShapeDefinition();

		JSONObject jsonPropertyDefinitions = jsonObject
				.optJSONObject("propertyDefinitions");
		if (jsonPropertyDefinitions != null) {
			PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection
					.fromJSON(jsonPropertyDefinitions);
			thingShape.setPropertyDefinitions(thingPropertyDefinitions);
		}

		JSONObject jsonServiceDefinitions = jsonObject
				.optJSONObject("serviceDefinitions");
		if (jsonServiceDefinitions != null) {
			ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection
					.fromJSON(jsonServiceDefinitions);
			thingShape.setServiceDefinitions(thingServiceDefinitions);
		}

		JSONObject jsonEventDefinitions = jsonObject
				.optJSONObject("eventDefinitions");
		if (jsonEventDefinitions != null) {
			EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection
					.fromJSON(jsonEventDefinitions);
			thingShape.setEventDefinitions(thingEventDefinitions);
		}

		JSONObject jsonServiceMappings = jsonObject
				.optJSONObject("serviceMappings");
		if (jsonServiceMappings != null) {
			ServiceMappingCollection thingServiceMappings = ServiceMappingCollection
					.fromJSON(jsonServiceMappings);
			thingShape.setServiceMappings(thingServiceMappings);
		}

		return thingShape;
	}

	public JSONObject toJSON() throws Exception {
		return toJSONGeneric(false);
	}
	
	public JSONObject toJSONExport() throws Exception {
		return toJSONGeneric(true);
	}

	/**
	 * Writes the four collections under the same keys fromJSON reads. Services come from
	 * getPublicServiceDefinitions, so a shape with private services loses them on a toJSON then
	 * fromJSON round trip.
	 */
	public JSONObject toJSONGeneric(boolean isExport) throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();

		JSONObject jsonPropertyDefinitions = getPropertyDefinitions().toJSON();
		jsonObject.put("propertyDefinitions", jsonPropertyDefinitions);

		JSONObject jsonServiceDefinitions = getPublicServiceDefinitions()
				.toJSON();
		jsonObject.put("serviceDefinitions", jsonServiceDefinitions);

		JSONObject jsonEventDefinitions = getEventDefinitions().toJSON();
		jsonObject.put("eventDefinitions", jsonEventDefinitions);

		JSONObject jsonServiceMappings = getServiceMappings().toJSON();
		jsonObject.put("serviceMappings", jsonServiceMappings);

		return jsonObject;
	}
}

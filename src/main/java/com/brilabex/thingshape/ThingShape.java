/*
 * Defines a platform entity that bundles a reusable set of property, service, event and
 * subscription definitions with binding and alert settings, and publishes query, metadata, alert
 * and binding services on top of them. Its state is an instance shape read from XML or JSON, an
 * annotated shape that initializeEntity builds by reflection from the configured class name, and
 * five collections holding local and remote bindings and alert configurations. The metadata
 * methods merge these shapes with the platform's default thing shape, the XML and JSON serializers
 * write and read the same set of fields, and the alert and binding service methods forward to
 * helper objects created around this entity. The class name has to be set, for example by fromXML
 * or fromJSON, before initializeEntity runs, since that is what the annotated shape is built from.
 */
package com.brilabex.thingshape;

import java.util.Iterator;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.helpers.AlertHelper;
import com.brilabex.entities.helpers.BindingHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.alerts.AlertDefinition;
import com.brilabex.things.alerts.AlertDefinitionCollection;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.events.EventHandlerCollection;
import com.brilabex.things.services.ServiceHandlerCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.ux.mashups.Mashup;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entity that other things implement; the effective getters required by the binding and alert
 * provider interfaces return the configured collections themselves, because a shape has nothing
 * further to merge in.
 */
public class ThingShape extends ServiceProviderEntity implements IImplementableEntity, IBindingProvider, IAlertProvider, 
																														IEventMetadataProvider{
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingShape.class);
	
	/**
	 * Fully qualified Java class name whose annotations supply extra definitions; the empty
	 * default means no annotated shape is built and validateConfiguration skips the class check.
	 */
	protected String _className = "";
	/**
	 * Binding and alert collections start empty and are swapped wholesale by their setters during
	 * deserialization, so a setter replaces the reference rather than merging entries into the
	 * existing collection.
	 */
	protected LocalPropertyBindingCollection _localPropertyBindingCollection = new LocalPropertyBindingCollection();
	protected RemotePropertyBindingCollection _remotePropertyBindingCollection = new RemotePropertyBindingCollection();
	protected RemoteServiceBindingCollection _remoteServiceBindingCollection = new RemoteServiceBindingCollection();
	protected RemoteEventBindingCollection _remoteEventBindingCollection = new RemoteEventBindingCollection();
	protected AlertConfigurationCollection _alertConfigurationCollection = new AlertConfigurationCollection();
	/**
	 * Definitions read from configuration; the handler lookups, validation, dependency scan and
	 * serializers all work on this object.
	 */
	protected ThingShapeInstance _thingShape = new ThingShapeInstance();
	/**
	 * Definitions built from the annotations on the configured class; stays an empty instance
	 * until initializeEntity succeeds with a non-empty class name, and is consulted by
	 * getEffectiveEventDefinition and merged last by getInstanceMetadata.
	 */
	protected ThingShapeInstance _annotatedShape = new ThingShapeInstance();
	
	/**
	 * Both helpers are constructed with this entity, and every alert and binding service method
	 * further down forwards its arguments to one of them unchanged.
	 */
	protected BindingHelper _bindingHelper = new BindingHelper(this);
	protected AlertHelper _alertHelper = new AlertHelper(this);
		
	/**
	 * Runs the base initialization first, then, when a class name is set, loads that class and
	 * turns its annotations into the annotated shape; with an empty class name the annotated shape
	 * keeps its empty default.
	 */
	public void initializeEntity() throws Exception {
		super.initializeEntity();
		if(StringUtilities.isNonEmpty(getClassName())) {
			try {
				// Class.forName resolves the name through the class loader, so the class has to be
				// present on the runtime classpath, which is why the failure message below
				// mentions an extension package.
				_annotatedShape = new ThingShapeInstance(AnnotationParser.createInternalShape(Class.forName(getClassName()), false));
			}
			catch(Exception ex) {
				// Any failure, whether loading the class or parsing its annotations, is replaced
				// by this message naming the shape and the class; the original exception is not
				// attached, so its details are only visible if reproduced separately.
				throw new Exception("Validation Failure: ThingShape " + getName() + " Had An Invalid Class Name : [" + getClassName() + "] - Possibly Missing Extension Package");
			}
		}
	}
	
	/**
	 * Validation of the definitions themselves is delegated to the instance shape; the annotated
	 * shape is not validated here.
	 */
	public void validateShape(ImportedEntityCollection importedEntities) throws Exception {
		getInstanceShape().validateShape(importedEntities);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first exception: the instance shape first, then
	 * whether the class name loads, then each alert name.
	 */
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		validateShape(importedEntities);
		if(StringUtilities.isNonEmpty(getClassName())) {
			try {
				// Only checks that the class loads; the returned class is discarded, and the
				// annotated shape is built separately in initializeEntity.
				Class.forName(getClassName());
			}
			catch(Exception ex) {
				throw new Exception("Validation Failure: ThingShape " + getName() + " Had An Invalid Class Name : [" + getClassName() + "] - Possibly Missing Extension Package");
			}
		}
		
		// Alert configurations are keyed by property name, and each key maps to a collection of
		// alert definitions; every alert name across all properties must pass the entity name rule
		// or the whole configuration fails.
		for(String propertyName : getAlertConfigurations().keySet()) {
			AlertDefinitionCollection alerts = getAlertConfigurations().get(propertyName);
			for(AlertDefinition alertDefinition : alerts.values()) {
				ThingUtilities.validateEntityName(alertDefinition.getName());
			}
		}
	}
	
	/**
	 * Subscription validation looks only at the instance shape; subscriptions from the annotated
	 * shape are not checked here.
	 */
	public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception {
		_thingShape.validateSubscriptions(importedEntities);
	}
	
	public void initializeThingShape () throws Exception {
		// Handlers are set up with the first three arguments null and a reference to this entity
		// as the last, so the instance shape's handlers are tied to the shape itself rather than
		// to any implementing thing.
		_thingShape.initializeHandlers (null,null,null,new EntityReference(this));		
	}
	
	/**
	 * Looks in the configured instance shape first and falls back to the annotated shape; a name
	 * defined in both resolves to the instance version, and a name in neither returns null.
	 */
	public EventDefinition getEffectiveEventDefinition(String eventName) {
		EventDefinition eventDefinition = _thingShape.getEventDefinition(eventName);
		if(eventDefinition == null) {
			eventDefinition = _annotatedShape.getEventDefinition(eventName);
		}
		return eventDefinition;
	}
	
	/**
	 * Frees runtime state held by the instance shape only; the annotated shape and the binding and
	 * alert collections are left as they are.
	 */
	public void cleanupRuntimeMemory() {
		_thingShape.cleanupRuntimeMemory();
	}

	public String getClassName() {
		return _className;
	}
	public void setClassName(String value) {
		_className = value;
	}
	
	/**
	 * Returns the live object, not a copy, so changes made through it affect this entity directly.
	 */
	public ThingShapeInstance getInstanceShape() {
		return _thingShape;
	}
	
	public ThingShapeInstance getAnnotatedShape() {
		return _annotatedShape;
	}
	
	/**
	 * The handler lookups further down read from whichever instance is set here, so replacing it
	 * also changes where services and events are resolved.
	 */
	public void setInstanceShape(ThingShapeInstance value) {
		_thingShape = value;
	}
	
	/**
	 * Returns the same object as getInstanceShape; a shape has no inherited definitions to combine
	 * into a separate extended shape.
	 */
	public ThingShapeImplementation getExtendedShape() {
		return getInstanceShape();
	}
	
	/**
	 * The effective alert configuration is the configured one itself, the same object returned by
	 * getAlertConfigurations.
	 */
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {
		return getAlertConfigurations();
	}
	
	public AlertConfigurationCollection getAlertConfigurations() {
		return _alertConfigurationCollection;
	}
	
	public void setAlertConfigurations(AlertConfigurationCollection value) {
		_alertConfigurationCollection = value;
	}
	
	/**
	 * These four effective-binding getters return the same collections as their plain
	 * counterparts, so the effective sections written by the serializers duplicate the configured
	 * ones.
	 */
	public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() throws Exception {
		return getLocalPropertyBindings();
	}
	
	public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() throws Exception {
		return getRemotePropertyBindings();
	}
	
	public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() throws Exception {
		return getRemoteServiceBindings();
	}
	
	public RemoteEventBindingCollection getEffectiveRemoteEventBindings() throws Exception {
		return getRemoteEventBindings();
	}
	
	/**
	 * Service and event handler lookups consult only the instance shape; unlike
	 * getEffectiveEventDefinition they never fall back to the annotated shape.
	 */
	public ServiceHandlerCollection getServiceHandlerCollection() {
		return _thingShape.getServiceHandlerCollection();
	}
	
	public IServiceHandler getServiceHandler(String serviceName) {
		return _thingShape.getServiceHandler(serviceName);
	}
	
	public EventHandlerCollection getEventHandlerCollection() {
		return _thingShape.getEventHandlerCollection();
	}
	
	public IServiceHandler getEventHandler(String eventName) {
		return _thingShape.getEventHandler(eventName);
	}
	
	/**
	 * Resolves the handler for a subscription by delegating to the instance shape, which owns the
	 * subscription definitions.
	 */
	public IServiceHandler getEventHandlerForSubscription(Subscription subscription) {
		return _thingShape.getEventHandlerForSubscription(subscription);
	}

	/**
	 * Builds the metadata this shape exposes as an entity: its public services, with the two "with
	 * data" query services given an output data shape extended by the shape's own properties, so
	 * callers can see the property columns those services return.
	 */
	@Override
	public ThingShapeDefinition getMetadata() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();

		metadata.getServiceDefinitions().putAll(getInstancePublicServiceDefinitions());
		
		// Cloned so that changing the output data shape below alters only this metadata copy and
		// not the shared service definition it came from.
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("QueryImplementingThingsWithData").clone();
		// The service's declared output data shape is resolved through the data shape manager and
		// cloned, so the property fields added next do not change the registered data shape.
		DataShapeDefinition dataShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),effectiveServiceDefinition).clone();
		
		// Each property of the instance shape becomes an extra field; for example, a shape with
		// properties Temperature and Pressure yields the base result columns plus Temperature and
		// Pressure. Annotated properties are not included.
		for(PropertyDefinition propertyDefinition : getInstanceShape().getPropertyDefinitions().values()){
			dataShape.addFieldDefinition(propertyDefinition.clone());
		}
		
		effectiveServiceDefinition.setOutputDataShape(dataShape);
		
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		// The same dataShape object is assigned to both query services, so the two definitions
		// share one field list.
		effectiveServiceDefinition = metadata.getServiceDefinition("GetImplementingThingsWithData").clone();
		effectiveServiceDefinition.setOutputDataShape(dataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		return metadata;
	}
	
	public PropertyDefinition getInstancePropertyDefinition(String propertyName) {
		return getInstanceShape().getPropertyDefinition(propertyName);
	}
	
	/**
	 * Builds the full set of definitions a thing implementing this shape would expose: the
	 * instance shape's definitions, the platform default thing shape's definitions, and finally
	 * the annotated shape's, merged in that order into one ThingShapeDefinition.
	 */
	public ThingShapeDefinition getInstanceMetadata() throws Exception {
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
				
		// The default shape is merged after the instance shape, so a definition with the same name
		// in both ends up as the default shape's version.
		ThingShapeInstance defaultShape = ThingUtilities.getDefaultThingShape();
		metadata.getPropertyDefinitions().putAll(defaultShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(defaultShape.getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(defaultShape.getEventDefinitions());
				
		// Built from the merged instance and default properties before the annotated ones are
		// added, so annotated properties do not appear in the GetPropertyValues output shape.
		DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
		DataShapeDefinition defaultPropertyDataShape = defaultShape.getPropertyDefinitions().toDataShape();
		
		// The default shape's property fields are added to the property data shape once more,
		// after it was built from the merged collection.
		for(FieldDefinition fieldDefinition : defaultPropertyDataShape.getFields().values()) {
			propertyDataShape.addFieldDefinition(fieldDefinition);
		}
		
		// GetPropertyValues is cloned before its output shape is changed, then put back under its
		// own name, replacing the entry copied from the default shape in this metadata only.
		ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		
		// The value, time and quality variant is built the same way from the merged properties,
		// again before annotated properties are merged.
		DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
		effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
		effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
		metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
	
		// Annotated definitions are merged last and win on name clashes; services come from
		// getServiceDefinitions here, not the public-only list used for the other two shapes.
		metadata.getPropertyDefinitions().putAll(_annotatedShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(_annotatedShape.getServiceDefinitions());
		metadata.getEventDefinitions().putAll(_annotatedShape.getEventDefinitions());
		
		return metadata;
	}
	
	@Override
	@BrilabexServiceDefinition(name="QueryImplementingThings", description="Return a list of all the things that implement this shape", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable QueryImplementingThings(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"})	Double maxItems,
			@BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception {
		// A missing maxItems falls back to 500, matching the defaultValue aspect declared on the
		// parameter.
		if(maxItems == null)
			maxItems = new Double(500);

		// The JSON query is wrapped only when supplied; a null query is passed through as null so
		// no query filtering is applied by this method.
		Query rawQuery = null;
		if(query != null) {
			rawQuery = new Query(query);
		}
		
		// The double is truncated toward zero, so a maxItems of 12.9 becomes 12; the sixth
		// argument false selects the variant without property values, and the seventh is the
		// permissions flag, off here.
		return  ThingShapeUtilities.queryImplementingThings(this, maxItems.intValue(), tags, nameMask, rawQuery, false, false);
	}
	
	@Override
	@BrilabexServiceDefinition(name="QueryImplementingThingsWithData", description="Return a list of all the things that implement this shape along with the thing properties and values", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable QueryImplementingThingsWithData(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception {
		if(maxItems == null)
			maxItems = new Double(500);

		Query rawQuery = null;
		if(query != null) {
			rawQuery = new Query(query);
		}
		// Same as QueryImplementingThings except that the sixth argument is true, which is what
		// makes this the with-data variant.
		return  ThingShapeUtilities.queryImplementingThings(this, maxItems.intValue(), tags, nameMask, rawQuery, true, false);
	}
	
	@Override
	@BrilabexServiceDefinition(name="GetImplementingThings", description="Return a list of all the things that implement this shape", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable GetImplementingThings() throws Exception {			
		// No tags, name mask or query, with a fixed cap of 500 results; equivalent to
		// QueryImplementingThings called with every parameter left empty.
		return  ThingShapeUtilities.queryImplementingThings(this, 500, null, null, null, false, false);
	}
	
	@Override
	@BrilabexServiceDefinition(name="GetImplementingThingsWithData", description="Return a list of all the things that implement this shape along with the thing properties and values", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Implementing Things", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
	public InfoTable GetImplementingThingsWithData() throws Exception {
		// With-data counterpart of GetImplementingThings, also capped at 500 with no filtering.
		return  ThingShapeUtilities.queryImplementingThings(this, 500, null, null, null, true, false);
	}
	
	@BrilabexServiceDefinition(
		name = "GetInstancePropertyDefinitions",
		description = "Get the current property definitions for this thing",
		category = "Metadata")
	@BrilabexServiceResult(
		name = "result",
		description = "Property values",
		baseType = "INFOTABLE",
		aspects = { "dataShape:PropertyDefinition" })
	public InfoTable GetInstancePropertyDefinitions(
		@BrilabexServiceParameter(
			name = "type",
			description = "Type to filter on",
			baseType = "STRING")
		String type) throws Exception {

		// Rows are created with the column layout of the PropertyDefinition relationship type,
		// matching the dataShape aspect declared for the result.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);

		// The full merged metadata is used, so the result lists instance, default and annotated
		// properties together.
		ThingShapeDefinition netShape = this.getInstanceMetadata();

		PropertyDefinitionCollection propertyDefinitions = netShape.getPropertyDefinitions();

		// A null or empty type returns every property; otherwise only properties whose base type
		// name matches, ignoring case, so "string" matches a property with base type STRING.
		for(PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
			if(StringUtilities.isNullOrEmpty(type) == true)
				result.addRow(propertyDefinition.toValueCollection());
			else {
				if(propertyDefinition.getBaseType().name().equalsIgnoreCase(type) == true)
					result.addRow(propertyDefinition.toValueCollection());
			}
		}
		
		// Rows are sorted on the name column before returning, so output order does not depend on
		// the order of the merged collection.
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows(sorts);
		
		return result;
	}

	@BrilabexServiceDefinition(
		name = "GetInstanceEventDefinitions",
		description = "Get the current event definitions for this thing",
		category = "Metadata")
	@BrilabexServiceResult(
		name = "result",
		description = "Event definitions",
		baseType = "INFOTABLE",
		aspects = { "dataShape:EventDefinition" })
	public InfoTable GetInstanceEventDefinitions() throws Exception {

		// Like GetInstancePropertyDefinitions but with no type filter: every event from the merged
		// metadata, sorted on name.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.EventDefinition);

		ThingShapeDefinition netShape = this.getInstanceMetadata();

		EventDefinitionCollection eventDefinitions = netShape.getEventDefinitions();

		for(EventDefinition eventDefinition : eventDefinitions.values()) {
			result.addRow(eventDefinition.toValueCollection());
		}
		
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows(sorts);
		
		return result;
	}

	@BrilabexServiceDefinition(
		name = "GetInstanceServiceDefinitions",
		description = "Get the current service definitions for this thing",
		category = "Metadata")
	@BrilabexServiceResult(
		name = "result",
		description = "Service definitions",
		baseType = "INFOTABLE",
		aspects = { "dataShape:ServiceDefinition" })
	public InfoTable GetInstanceServiceDefinitions() throws Exception {

		// Every service from the merged metadata, including the GetPropertyValues and VTQ
		// definitions rewritten by getInstanceMetadata, sorted on name.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceDefinition);

		ThingShapeDefinition netShape = this.getInstanceMetadata();

		ServiceDefinitionCollection serviceDefinitions = netShape.getServiceDefinitions();

		for(ServiceDefinition serviceDefinition : serviceDefinitions.values()) {
			result.addRow(serviceDefinition.toValueCollection());
		}
		
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true));
		result.sortRows(sorts);
		
		return result;
	}
	
	@BrilabexServiceDefinition(name="GetMashups", description="Get the mashups related to this thing shape", category="Mashups")
	@BrilabexServiceResult(name="result", description="Mashups",  baseType="INFOTABLE", aspects={"dataShape:MashupList"})
	public InfoTable GetMashups() throws Exception {
		// Rows follow the MashupList data shape, and only its name and description columns are
		// filled.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");
		
		// Mashups are looked up by this entity's name and entity type.
		EntityReferenceCollection mashups = MashupUtilities.getMashups(getName(), getEntityType());
	
		for(EntityReference mashupReference : mashups) 	{
			// References that resolve to null are skipped rather than failing the call, so the
			// result can hold fewer rows than the lookup found.
			Mashup mashup = (Mashup)mashupReference.getReference();
			if(mashup == null)
				continue;
			
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(mashup.getName()));
			values.put("description", new StringPrimitive(mashup.getDescription()));
			result.addRow(values);
		}
		
		return result;
	}

	@Override
	public InfoTable queryImplementingThings(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception 
	{
		// The programmatic variant takes a ready filter instead of JSON; it is placed in a fresh
		// Query, the name mask is always null, and the caller's permissions flag is passed
		// through.
		Query query = new Query();
		query.setFilters(filters);
		
		return  ThingShapeUtilities.queryImplementingThings(this, nMaxItems, tagsToCompare, null, query, false, withPermissions);
	}
	
	@Override
	public InfoTable queryImplementingThingsWithData(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception {
		Query query = new Query();
		query.setFilters(filters);
		
		return  ThingShapeUtilities.queryImplementingThings(this, nMaxItems, tagsToCompare, null, query, true, withPermissions);
	}
	
	@Override
	public ValueCollection toValueCollection () {
		ValueCollection values  = super.toValueCollection();
		values.put(BrilabexRelationshipTypes.PropertyDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getInstanceShape().getPropertyDefinitions())));
		values.put(BrilabexRelationshipTypes.ServiceDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getInstanceShape().getServiceDefinitions())));
		values.put(BrilabexRelationshipTypes.EventDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getInstanceShape().getEventDefinitions())));
		values.put(BrilabexRelationshipTypes.ServiceImplementations.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getInstanceShape().getServiceImplementations())));
		values.put(BrilabexRelationshipTypes.Subscriptions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getInstanceShape().getSubscriptions())));
		return values;
	}
	
	@Override
	public InfoTable toInfoTable() 	{
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ThingShape);
			it.addRow(this.toValueCollection());
			return it;
		} catch(Exception ex) {
			// Any failure building the table yields null instead of an exception, so callers must
			// check for null.
			return null;
		}
	}
	
	/**
	 * Delegates to the instance shape, so only configured properties become fields.
	 */
	public DataShapeDefinition propertiesToDataShape() {	
		return getInstanceShape().propertiesToDataShape();
	}
	
	/**
	 * Turns a property collection into a data shape with one field per property, passing each
	 * definition as is, without the clone() that getMetadata applies; an empty collection yields a
	 * data shape with no fields.
	 */
	public static DataShapeDefinition propertyCollectionToDataShape(PropertyDefinitionCollection properties) {			
		DataShapeDefinition dataShape = new DataShapeDefinition();
		
		Iterator<PropertyDefinition> propertyDefinitions = properties.values().iterator();
		while(propertyDefinitions.hasNext()) 	{
			PropertyDefinition propertyDefinition = propertyDefinitions.next();
			dataShape.addFieldDefinition(propertyDefinition);
		}
		
		return dataShape;
	}
	
	public RemoteEventBindingCollection getRemoteEventBindings() {
		return _remoteEventBindingCollection;
	}
	
	public RemoteEventBinding getRemoteEventBinding(String name) {

		return _remoteEventBindingCollection.get(name);
	}

	public void setRemoteEventBindings(RemoteEventBindingCollection value) {
		_remoteEventBindingCollection = value;
	}
	
	public RemoteServiceBindingCollection getRemoteServiceBindings() {
		return _remoteServiceBindingCollection;
	}
	
	public RemoteServiceBinding getRemoteServiceBinding(String name) {

		return _remoteServiceBindingCollection.get(name);
	}

	public void setRemoteServiceBindings(RemoteServiceBindingCollection value) {
		_remoteServiceBindingCollection = value;
	}
	
	public LocalPropertyBindingCollection getLocalPropertyBindings() {
		return _localPropertyBindingCollection;
	}

	public LocalPropertyBinding getLocalPropertyBinding(String name) {

		return _localPropertyBindingCollection.get(name);
	}
	
	public void setLocalPropertyBindings(LocalPropertyBindingCollection value) {
		_localPropertyBindingCollection = value;
	}

	public RemotePropertyBindingCollection getRemotePropertyBindings() {
		return _remotePropertyBindingCollection;
	}

	public RemotePropertyBinding getRemotePropertyBinding(String name) {
		return _remotePropertyBindingCollection.get(name);
	}

	public void setRemotePropertyBindings(RemotePropertyBindingCollection value) {
		_remotePropertyBindingCollection = value;
	}
	
	/**
	 * Collects the entities the instance shape refers to and removes this shape itself, so a shape
	 * never lists itself among its own dependencies.
	 */
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = ThingShapeUtilities.getThingShapeDependencies(getInstanceShape());
		dependencies.removeMember(new EntityReference(this));
		return dependencies;
	}
	
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.ThingShape;
	}
	
	/**
	 * Builds a shape from its XML element: base entity data, class name, instance shape, the four
	 * binding collections, then alert configurations. initializeEntity is not called here, so the
	 * annotated shape is still empty when this returns.
	 */
	public static ThingShape fromXML (Element element) throws Exception {
		ThingShape entity = new ThingShape();

		//call the base XML method
		entity.readRootEntityFromXML(element);
		
		// A missing attribute reads as an empty string under the DOM API, which leaves the shape
		// with no annotated class.
		String className = element.getAttribute("className");
		entity.setClassName(className);
		
		// The instance shape is parsed from the same element, since toXMLGeneric writes the
		// definitions and this entity's own fields onto one element.
		ThingShapeInstance thingShape = new ThingShapeInstance(ThingShapeImplementation.fromXML(element));
		entity.setInstanceShape(thingShape);

		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		
		Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
		if(eLocalPropertyBindings != null)
			localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings);
		
		// The PropertyBindings element is read twice: once for local bindings and once for remote
		// property bindings stored there in the legacy layout.
		RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
		if(eLocalPropertyBindings != null)
			oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
		
		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
		if(eRemotePropertyBindings != null)
			remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings);
		// Legacy entries are added after the new-format ones, so a property present in both ends
		// up with its legacy binding. When neither element exists the collection stays empty.
		remotePropertyBindings.putAll(oldRemotePropertyBindings);
		
		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
		if(eRemoteServiceBindings != null)
			remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
		
		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
		if(eRemoteEventBindings != null)
			remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
		
		// Every collection is set even when its element was absent, so a missing element leaves an
		// empty collection rather than keeping a previous value.
		entity.setLocalPropertyBindings(localPropertyBindings);
		entity.setRemotePropertyBindings(remotePropertyBindings);
		entity.setRemoteServiceBindings(remoteServiceBindings);
		entity.setRemoteEventBindings(remoteEventBindings);
		
		// Alert configurations default to an empty collection when their element is absent.
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
		if(eAlertConfigurationSettings != null)
			alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings);
		entity.setAlertConfigurations(alertConfigurationSettings);
		
		return entity;
	}
	
	@Override
	 public Element toXML(Document doc, String name) throws Exception {
		return toXMLGeneric(doc, name, false);
	 }
	 
	@Override
	 public Element toXMLExport(Document doc, String name) throws Exception {
		 return toXMLGeneric(doc, name, true);
	 }
	
	/**
	 * Writes this shape to XML. The element is created by the instance shape, then the base entity
	 * data, class name, bindings and alert settings are added to it; the non-export form also
	 * appends the effective runtime sections, which the export form leaves out.
	 */
	public Element toXMLGeneric(Document doc, String name, boolean isExport) throws Exception {	
		Element element;
		
		// The export and plain forms of the instance shape are chosen here, and the same flag
		// later decides whether configuration changes or runtime sections are written.
		if(isExport) {
			element = getInstanceShape().toXMLExport(doc, name);
		}
		else {
			element = getInstanceShape().toXML(doc, name);
		}
		
		//call the base XML method
		writeRootEntityToXML(element);
		
		// Configuration changes are recorded only in export output.
		if(isExport) {		
			writeConfigurationChangesToXML(element);
		}
		// An empty class name is written as an empty attribute, which fromXML reads back as no
		// class.
		element.setAttribute("className", getClassName());
		
		//local property bindings
		Element eLocalPropertyBindings = getLocalPropertyBindings().toXML(doc, BrilabexRelationshipTypes.PropertyBindings.name());
		// Local bindings are written under PropertyBindings, the element fromXML also scans for
		// legacy remote bindings; remote property bindings go only to their own element in the new
		// format.
		element.appendChild(eLocalPropertyBindings);

		//export remote property bindings to new format
		Element eRemotePropertyBindings = getRemotePropertyBindings().toXML(doc, BrilabexRelationshipTypes.RemotePropertyBindings.name());
		element.appendChild(eRemotePropertyBindings);
		
		Element eRemoteServiceBindings = getRemoteServiceBindings().toXML(doc, BrilabexRelationshipTypes.RemoteServiceBindings.name());
		element.appendChild(eRemoteServiceBindings);
		
		Element eRemoteEventBindings = getRemoteEventBindings().toXML(doc, BrilabexRelationshipTypes.RemoteEventBindings.name());
		element.appendChild(eRemoteEventBindings);
		
		Element eAlertConfigurationSettings = getAlertConfigurations().toXML(doc, BrilabexRelationshipTypes.AlertConfigurations.name());
		element.appendChild(eAlertConfigurationSettings);
		
		// Runtime sections are written only for the non-export form; fromXML does not read them.
		// Because the effective getters return the configured collections, these sections repeat
		// what was already written above.
		if(isExport == false) {
			//runtime values
			 Element eEffectiveShape = getExtendedShape().toXML(doc, "effectiveShape"); 
			 element.appendChild(eEffectiveShape);
			
			Element eEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration");
			element.appendChild(eEffectiveAlertConfigurations);
			
			Element eEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings");
			element.appendChild(eEffectiveLocalPropertyBindings);
			
			Element eEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings");
			element.appendChild(eEffectiveRemotePropertyBindings);
			
			Element eEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
			element.appendChild(eEffectiveRemoteServiceBindings);
			
			Element eEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
			element.appendChild(eEffectiveRemoteEventBindings);
		}
		
		return element;
	 }
	
	/**
	 * JSON counterpart of fromXML, reading the same fields in the same order; unlike the XML path
	 * there is no legacy remote binding step, and the annotated shape stays empty until
	 * initializeEntity runs.
	 */
	public static ThingShape fromJSON(JSONObject jsonObject) throws Exception {

        ThingShape entity = new ThingShape();

        //call the base JSON method
        entity.readRootEntityFromJSON(jsonObject);

        // optString returns "" when the key is missing, which means no annotated class.
        String className = jsonObject.optString("className", "");
        entity.setClassName(className);

        ThingShapeInstance thingShape = new ThingShapeInstance(ThingShapeImplementation.fromJSON(jsonObject));
        entity.setInstanceShape(thingShape);

        LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();

        // optJSONObject returns null when the key is missing or not an object, so either case
        // falls back to an empty collection.
        JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
        if(jsonLocalPropertyBindings != null)
            localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings);

        RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
        JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
        if(jsonRemotePropertyBindings != null)
            remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings);

        RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
        JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
        if(jsonRemoteServiceBindings != null)
            remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);

        RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
        JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
        if(jsonRemoteEventBindings != null)
            remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);

        entity.setLocalPropertyBindings(localPropertyBindingCollection);
        entity.setRemotePropertyBindings(remotePropertyBindingCollection);
        entity.setRemoteServiceBindings(remoteServiceBindingCollection);
        entity.setRemoteEventBindings(remoteEventBindingCollection);

        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();

        // A missing alertConfigurations key leaves an empty alert configuration collection.
        JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
        if(jsonAlertConfigurationSettings != null)
            alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings);
        entity.setAlertConfigurations(alertConfigurationSettings);

        return entity;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        return toJSONGeneric(false);
    }

    @Override
    public JSONObject toJSONExport() throws Exception {
        return toJSONGeneric(true);
    }

    /**
     * JSON counterpart of toXMLGeneric, with the same ordering: the instance shape's JSON first,
     * then the base entity fields, export-only configuration changes, class name, bindings and
     * alerts, and for non-export output the effective runtime sections.
     */
    public JSONObject toJSONGeneric(boolean isExport) throws Exception {

        JSONObject jsonObject;

        if(isExport == true) {
            jsonObject = getInstanceShape().toJSONExport();
        } else {
            jsonObject = getInstanceShape().toJSON();
        }

        //call the base JSON method
        writeRootEntityToJSON(jsonObject);

        if(isExport == true) {
            writeConfigurationChangesToJSON(jsonObject);
        }

        // The key names written below match the ones fromJSON reads, so toJSON output can be read
        // back; the runtime keys are ignored on read.
        jsonObject.put("className", getClassName());

        //local property bindings
        JSONObject jsonLocalPropertyBindings = getLocalPropertyBindings().toJSON();
        jsonObject.put("propertyBindings", jsonLocalPropertyBindings);

        //remote property bindings
        JSONObject jsonRemotePropertyBindings = getRemotePropertyBindings().toJSON();
        jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);

        JSONObject jsonRemoteServiceBindings = getRemoteServiceBindings().toJSON();
        jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);

        JSONObject jsonRemoteEventBindings = getRemoteEventBindings().toJSON();
        jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);

        JSONObject jsonAlertConfigurationSettings = getAlertConfigurations().toJSON();
        jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);

        // As in the XML form, the effective sections repeat the configured collections because the
        // effective getters return the same objects.
        if(isExport == false) {
            //runtime values
            JSONObject jsonEffectiveShape = getExtendedShape().toJSON();
            jsonObject.put("effectiveShape", jsonEffectiveShape);

            JSONObject jsonEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toJSON();
            jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);

            JSONObject jsonEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toJSON();
            jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);

            JSONObject jsonEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toJSON();
            jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);

            JSONObject jsonEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toJSON();
            jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);

            JSONObject jsonEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toJSON();
            jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);
        }

        return jsonObject;
    }
	
	public AlertHelper getAlertHelper() {
		return _alertHelper;
	}
	
	/**
	 * Stores the alert configuration as a JSON string on this entity's persisted node, under the
	 * same key name the JSON serializer uses.
	 */
	public void persistAlertConfiguration() throws Exception {
		// An entity without an ID has no stored node, so nothing is written and the call returns
		// quietly.
		if(this.hasID()) {
			NodeUtilities.setPropertyFromID(this.getID(), "alertConfigurations", JSONUtilities.writeJSON(getAlertConfigurations().toJSON()));
		}
	}

	/**
	 * Alert services are all local-only and forward to the alert helper; the persistent flag is
	 * passed through, and the helper decides whether the change is saved.
	 */
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "AddOrUpdateAlert", 
			description = "Add or update an alert for a property", 
			category = "Alerts")
	public void AddOrUpdateAlert(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertType", 
			description = "Alert type", 
			baseType = "STRING")
		String alertType,
		@BrilabexServiceParameter(
			name = "name", 
			description = "Alert name", 
			baseType = "STRING") 
		String name,
		@BrilabexServiceParameter(
			name = "description", 
			description = "Alert description", 
			baseType = "STRING",
			aspects = { "defaultValue:" }) 
		String description,
		@BrilabexServiceParameter(
			name = "enabled", 
			description = "Alert enabled", 
			baseType = "BOOLEAN",
			aspects = { "defaultValue:false" })
		Boolean enabled,
		@BrilabexServiceParameter(
			name = "priority", 
			description = "Alert priority", 
			baseType = "INTEGER",
			aspects = { "defaultValue:1" })
		Integer priority,
		@BrilabexServiceParameter(
			name = "attributes", 
			description = "Alert attributes", 
			baseType = "INFOTABLE") 
		InfoTable attributes,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Persist this change", 
			baseType = "BOOLEAN",
			aspects = { "defaultValue:false" })
		Boolean persistent
		) throws Exception {		
		// Every argument, including nulls for parameters left empty, is handed to the helper
		// unchanged; the annotation defaults such as priority 1 are applied by whatever invokes
		// the service, not here.
		getAlertHelper().AddOrUpdateAlert(property, alertType, name, description, enabled, priority, attributes, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "RemoveAlert", 
			description = "Remove an alert for a property", 
			category = "Alerts")
	public void RemoveAlert(
			@BrilabexServiceParameter(
				name = "property", 
				description = "Property name", 
				baseType = "STRING") String property,
			@BrilabexServiceParameter(
				name = "name", 
				description = "Alert name", 
				baseType = "STRING") String name,
			@BrilabexServiceParameter(
					name = "persistent", 
					description = "Persist this change", 
					baseType = "BOOLEAN",
					aspects = { "defaultValue:false" })
			Boolean persistent) throws Exception {
		// Removes the named alert for a property through the helper, passing the persistent flag
		// through.
		getAlertHelper().RemoveAlert(property, name, persistent);
	}
	
	@BrilabexServiceDefinition(
			 isLocalOnly = true,
			 name = "GetAlertDefinitions", 
			 description = "Get alert definitions for a property", 
			 category = "Alerts")
	@BrilabexServiceResult(
		name="AlertDefinitions", 
		description = "Alert definition", 
		baseType = "INFOTABLE", 
		aspects= {"dataShape:AlertDefinition"})	 
	public InfoTable GetAlertDefinitions(
			@BrilabexServiceParameter(
					name = "property", 
					description = "Property name", 
					baseType = "STRING") String property
			) throws Exception {			
		// Returns the helper's table of alert definitions for one property, shaped by the
		// AlertDefinition data shape.
		return getAlertHelper().GetAlertDefinitions(property);
	}
	
	@BrilabexServiceDefinition(
			 isLocalOnly = true,
			 name = "HasAlertDefinition", 
			 description = "Get alert definition for a property", 
			 category = "Alerts")
	@BrilabexServiceResult(
		name="result", 
		description = "Has alert definition", 
		baseType = "BOOLEAN" )	 
	public Boolean HasAlertDefinition(
			@BrilabexServiceParameter(
					name = "property", 
					description = "Property name", 
					baseType = "STRING") 
				String property,
			@BrilabexServiceParameter(
					name = "name", 
					description = "Alert name", 
					baseType = "STRING") 
				String name
			) throws Exception {			
		// Reports through the helper whether the property has an alert with the given name.
		return getAlertHelper().HasAlertDefinition(property, name);
	}
	
	@BrilabexServiceDefinition(
			 isLocalOnly = true,
			 name = "GetAlertDefinition", 
			 description = "Get alert definition for a property", 
			 category = "Alerts")
	@BrilabexServiceResult(
		name="AlertDefinitions", 
		description = "Alert definition", 
		baseType = "INFOTABLE", 
		aspects= {"dataShape:AlertDefinition"})	 
	public InfoTable GetAlertDefinition(
			@BrilabexServiceParameter(
					name = "property", 
					description = "Property name", 
					baseType = "STRING") 
				String property,
			@BrilabexServiceParameter(
					name = "name", 
					description = "Alert name", 
					baseType = "STRING") 
				String name
			) throws Exception {			
		// Returns the single named alert for a property as an AlertDefinition-shaped table.
		return getAlertHelper().GetAlertDefinition(property, name);
	}
	
	/**
	 * Typed parameter setters address a value by property, alert name and parameter name; each
	 * type has its own setter and getter pair, and all of them forward to the same-named helper
	 * method.
	 */
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SetNumberAlertParameter", 
			description = "Set a numeric alert parameter", 
			category = "Alerts")
	public void SetNumberAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName,
		@BrilabexServiceParameter(
			name = "value", 
			description = "Parameter value", 
			baseType = "NUMBER") 
		Double value,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Make it persistent", 
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) 
		Boolean persistent)
			throws Exception {			
		getAlertHelper().SetNumberAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetNumberAlertParameter", 
			description = "Get a numeric alert parameter", 
			category = "Alerts")
	@BrilabexServiceResult(
		name = "value",
		description = "Alert parameter value",
		baseType = "NUMBER")
	public Double GetNumberAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName) throws Exception {			
		// Reads back a numeric parameter through the helper, addressed by the same three names as
		// the setter.
		return getAlertHelper().GetNumberAlertParameter(property, alertName, parameterName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SetIntegerAlertParameter", 
			description = "Set a numeric alert parameter", 
			category = "Alerts")
	public void SetIntegerAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName,
		@BrilabexServiceParameter(
			name = "value", 
			description = "Parameter value", 
			baseType = "INTEGER") 
		Integer value,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Make it persistent", 
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) 
		Boolean persistent)
			throws Exception {			
		// Integer form of the parameter setter, forwarded with its persistent flag.
		getAlertHelper().SetIntegerAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetIntegerAlertParameter", 
			description = "Get a numeric alert parameter", 
			category = "Alerts")
	@BrilabexServiceResult(
		name = "value",
		description = "Alert parameter value",
		baseType = "INTEGER")
	public Integer GetIntegerAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName) throws Exception {			
		// Integer form of the parameter getter.
		return getAlertHelper().GetIntegerAlertParameter(property, alertName, parameterName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SetBooleanAlertParameter", 
			description = "Set a boolean alert parameter", 
			category = "Alerts")
	public void SetBooleanAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName,
		@BrilabexServiceParameter(
			name = "value", 
			description = "Parameter value", 
			baseType = "BOOLEAN") 
		Boolean value,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Make it persistent", 
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) 
		Boolean persistent)
			throws Exception {			
		// Boolean form of the parameter setter.
		getAlertHelper().SetBooleanAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetBooleanAlertParameter", 
			description = "Get a boolean alert parameter", 
			category = "Alerts")
	@BrilabexServiceResult(
		name = "value",
		description = "Alert parameter value",
		baseType = "BOOLEAN")
	public Boolean GetBooleanAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName) throws Exception {			
		// Boolean form of the parameter getter.
		return getAlertHelper().GetBooleanAlertParameter(property, alertName, parameterName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SetDateTimeAlertParameter", 
			description = "Set a date alert parameter", 
			category = "Alerts")
	public void SetDateTimeAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName,
		@BrilabexServiceParameter(
			name = "value", 
			description = "Parameter value", 
			baseType = "DATETIME") 
		DateTime value,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Make it persistent", 
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) 
		Boolean persistent)
			throws Exception {			
		// Date and time form of the parameter setter, taking a Joda DateTime value.
		getAlertHelper().SetDateTimeAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetDateTimeAlertParameter", 
			description = "Get a date alert parameter", 
			category = "Alerts")
	@BrilabexServiceResult(
		name = "value",
		description = "Alert parameter value",
		baseType = "DATETIME")
	public DateTime GetDateTimeAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName) throws Exception {			
		// Date and time form of the parameter getter.
		return getAlertHelper().GetDateTimeAlertParameter(property, alertName, parameterName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SetLocationAlertParameter", 
			description = "Set a location alert parameter", 
			category = "Alerts")
	public void SetLocationAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName,
		@BrilabexServiceParameter(
			name = "value", 
			description = "Parameter value", 
			baseType = "LOCATION") 
		Location value,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Make it persistent", 
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) 
		Boolean persistent)
			throws Exception {			
		// Location form of the parameter setter.
		getAlertHelper().SetLocationAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetLocationAlertParameter", 
			description = "Get a location alert parameter", 
			category = "Alerts")
	@BrilabexServiceResult(
		name = "value",
		description = "Alert parameter value",
		baseType = "LOCATION")
	public Location GetLocationAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName) throws Exception {			
		// Location form of the parameter getter.
		return getAlertHelper().GetLocationAlertParameter(property, alertName, parameterName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "SetStringAlertParameter", 
			description = "Set a string alert parameter", 
			category = "Alerts")
	public void SetStringAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName,
		@BrilabexServiceParameter(
			name = "value", 
			description = "Parameter value", 
			baseType = "STRING") 
		String value,
		@BrilabexServiceParameter(
			name = "persistent", 
			description = "Make it persistent", 
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) 
		Boolean persistent)
			throws Exception {			
		// String form of the parameter setter.
		getAlertHelper().SetStringAlertParameter(property, alertName, parameterName, value, persistent);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true,
			name = "GetStringAlertParameter", 
			description = "Get a string alert parameter", 
			category = "Alerts")
	@BrilabexServiceResult(
		name = "value",
		description = "Alert parameter value",
		baseType = "STRING")
	public String GetStringAlertParameter(
		@BrilabexServiceParameter(
			name = "property", 
			description = "Property name", 
			baseType = "STRING") 
		String property,
		@BrilabexServiceParameter(
			name = "alertName", 
			description = "Alert name", 
			baseType = "STRING") 
		String alertName,
		@BrilabexServiceParameter(
			name = "parameterName", 
			description = "Parameter name", 
			baseType = "STRING") 
		String parameterName) throws Exception {			
		// String form of the parameter getter.
		return getAlertHelper().GetStringAlertParameter(property, alertName, parameterName);
	}
	
	public BindingHelper getBindingHelper() {
		return _bindingHelper;
	}

	/**
	 * Binding services are local-only and forward to the binding helper, which works on the
	 * binding collections held by this entity; a getter returns a table shaped by the matching
	 * binding data shape.
	 */
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetLocalPropertyBinding", 
			description = "Get the property binding for a property", 
			category = "Bindings")
	@BrilabexServiceResult(
			name = "result", 
			description = "Property binding", 
			baseType = "INFOTABLE", 
			aspects = {"dataShape:LocalPropertyBinding"})
	public InfoTable GetLocalPropertyBinding(
		@BrilabexServiceParameter(
			name = "propertyName", 
			description = "Property name", 
			baseType = "STRING") 
		String propertyName) throws Exception {

		return getBindingHelper().GetLocalPropertyBinding(propertyName);		
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "RemoveLocalPropertyBinding", 
			description = "Remove the local property binding for a property", 
			category = "Bindings")
	public void RemoveLocalPropertyBinding(
		@BrilabexServiceParameter(
			name = "propertyName", 
			description = "Property name", 
			baseType = "STRING") 
		String propertyName) throws Exception {
			
		// Removes the local binding for one property through the helper.
		getBindingHelper().RemoveLocalPropertyBinding(propertyName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "SetLocalPropertyBinding", 
			description = "Set the property binding for a property", 
			category = "Bindings")
	public void SetLocalPropertyBinding(
			@BrilabexServiceParameter(
				name = "propertyName", 
				description = "Property name", 
				baseType = "STRING") 
			String propertyName,
			@BrilabexServiceParameter(
				name = "sourceThingName", 
				description = "Thing name to bind to", 
				baseType = "STRING") 
			String sourceThingName,
			@BrilabexServiceParameter(
				name = "sourcePropertyName", 
				description = "Source property name", 
				baseType = "STRING") 
			String sourcePropertyName) throws Exception {
		
		// Binds a property of this shape to a property of another named thing, passing the three
		// names through unchanged.
		getBindingHelper().SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName);
	}

	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetRemotePropertyBinding", 
			description = "Get the remote property binding for a property", 
			category = "Bindings")
	@BrilabexServiceResult(
			name = "result", 
			description = "Property binding", 
			baseType = "INFOTABLE", 
			aspects = {"dataShape:RemotePropertyBinding"})
	public InfoTable GetRemotePropertyBinding(
			@BrilabexServiceParameter(
					name = "propertyName", 
					description = "Property name", 
					baseType = "STRING") 
				String propertyName) throws Exception {
		// Returns the remote binding for a property, shaped by the RemotePropertyBinding data
		// shape.
		return getBindingHelper().GetRemotePropertyBinding(propertyName);
	}	
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "RemoveRemotePropertyBinding", 
			description = "Remove the remote property binding for a property", 
			category = "Bindings")
	public void RemoveRemotePropertyBinding(
		@BrilabexServiceParameter(
			name = "propertyName", 
			description = "Property name", 
			baseType = "STRING") 
		String propertyName) throws Exception {
		// Removes the remote binding for one property through the helper.
		getBindingHelper().RemoveRemotePropertyBinding(propertyName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "SetRemotePropertyBinding", 
			description = "Set the remote property binding for a property")
	public void SetRemotePropertyBinding(
			@BrilabexServiceParameter(
				name = "propertyName", 
				description = "Property name", 
				baseType = "STRING") 
			String propertyName,
			@BrilabexServiceParameter(
					name = "sourcePropertyName", 
					description = "Source property name", 
					baseType = "STRING") 
				String sourcePropertyName,
			@BrilabexServiceParameter(
				name = "timeout", 
				description = "Request timeout", 
				baseType = "INTEGER", 
				aspects = { "defaultValue:0" }) 
			Integer timeout,
			@BrilabexServiceParameter(
				name = "pushType", 
				description = "Push type", 
				baseType = "STRING") 
			String pushType,
			@BrilabexServiceParameter(
				name = "pushThreshold", 
				description = "Push threshold", 
				baseType = "NUMBER") 
			Double pushThreshold) throws Exception {
		// Timeout, push type and push threshold are passed through as given; a null from an
		// omitted argument reaches the helper as null.
		getBindingHelper().SetRemotePropertyBinding(propertyName, sourcePropertyName,timeout,pushType,pushThreshold);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetRemoteServiceBinding", 
			description = "Get the remote service binding for a service", 
			category = "Bindings")
	@BrilabexServiceResult(
			name = "result", 
			description = "Service binding", 
			baseType = "INFOTABLE", 
			aspects = {"dataShape:RemoteServiceBinding"})
	public InfoTable GetRemoteServiceBinding(
			@BrilabexServiceParameter(
					name = "serviceName", 
					description = "Service name", 
					baseType = "STRING") 
				String serviceName) throws Exception {
		// Returns the remote binding for a service, shaped by the RemoteServiceBinding data shape.
		return getBindingHelper().GetRemoteServiceBinding(serviceName);
	}	
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "RemoveRemoteServiceBinding", 
			description = "Remove the remote service binding for a service", 
			category = "Bindings")
	public void RemoveRemoteServiceBinding(
		@BrilabexServiceParameter(
			name = "serviceName", 
			description = "Service name", 
			baseType = "STRING") 
		String serviceName) throws Exception {
		// Removes the remote binding for one service through the helper.
		getBindingHelper().RemoveRemoteServiceBinding(serviceName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "SetRemoteServiceBinding", 
			description = "Set the remote service binding for a service", 
			category = "Bindings")
	public void SetRemoteServiceBinding(
			@BrilabexServiceParameter(
				name = "serviceName", 
				description = "Service name", 
				baseType = "STRING") 
			String serviceName,
			@BrilabexServiceParameter(
					name = "sourceServiceName", 
					description = "Source service name", 
					baseType = "STRING") 
				String sourceServiceName,
			@BrilabexServiceParameter(
				name = "timeout", 
				description = "Request timeout", 
				baseType = "INTEGER", 
				aspects = { "defaultValue:0" }) 
			Integer timeout) throws Exception {
		// Maps a local service to a remote service name, with the timeout passed through
		// unchanged.
		getBindingHelper().SetRemoteServiceBinding(serviceName, sourceServiceName, timeout);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetRemoteEventBinding", 
			description = "Get the remote event binding for a event", 
			category = "Bindings")
	@BrilabexServiceResult(
			name = "result", 
			description = "Event binding", 
			baseType = "INFOTABLE", 
			aspects = {"dataShape:RemoteEventBinding"})
	public InfoTable GetRemoteEventBinding(
			@BrilabexServiceParameter(
					name = "eventName", 
					description = "Event name", 
					baseType = "STRING") 
				String eventName) throws Exception {
		// Returns the remote binding for an event, shaped by the RemoteEventBinding data shape.
		return getBindingHelper().GetRemoteEventBinding(eventName);
	}	
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "RemoveRemoteEventBinding", 
			description = "Remove the remote event binding for a event", 
			category = "Bindings")
	public void RemoveRemoteEventBinding(
		@BrilabexServiceParameter(
			name = "eventName", 
			description = "Event name", 
			baseType = "STRING") 
		String eventName) throws Exception {
		// Removes the remote binding for one event through the helper.
		getBindingHelper().RemoveRemoteEventBinding(eventName);
	}
	
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "SetRemoteEventBinding", 
			description = "Set the remote event binding for a event", 
			category = "Bindings")
	public void SetRemoteEventBinding(
			@BrilabexServiceParameter(
				name = "eventName", 
				description = "Event name", 
				baseType = "STRING") 
			String eventName,
			@BrilabexServiceParameter(
					name = "sourceEventName", 
					description = "Source event name", 
					baseType = "STRING") 
				String sourceEventName) throws Exception {
		// Maps a local event to a remote event name; unlike the property and service forms it
		// takes no timeout.
		getBindingHelper().SetRemoteEventBinding(eventName, sourceEventName);
	}
}

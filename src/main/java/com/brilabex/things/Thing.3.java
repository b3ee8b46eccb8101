package com.brilabex.things;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import java.util.HashMap;
import org.slf4j.Logger;

// This file is an excerpt of the Thing class. It holds the shape and metadata
// resolution logic: merging definitions, bindings and handlers from the instance,
// its implemented thing shapes and its template, and caching those shapes.
// Members used here but declared elsewhere in the class:
//   public ThingShapeInstance getInstanceShape()
//   public RemoteEventBindingCollection getRemoteEventBindings()
//   public RemoteServiceBindingCollection getRemoteServiceBindings()
//   public LocalPropertyBindingCollection getLocalPropertyBindings()
//   public RemotePropertyBindingCollection getRemotePropertyBindings()
//   public HashMap<String, ThingShape> getImplementedThingShapeReferences()
//   protected void enrichMetadata(ThingShapeDefinition metadata) throws Exception
//   public ThingTemplate getThingTemplate()
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" })
	})
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name="DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable=false, isPropertyEvent=true, isLocalOnly = true),
		@BrilabexEventDefinition(name="AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable=false, isPropertyEvent=false, isLocalOnly = true),
		@BrilabexEventDefinition(name="ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable=false, isPropertyEvent=false, isLocalOnly = true),
		@BrilabexEventDefinition(name="Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable=false, isPropertyEvent=true, isLocalOnly = true),
		@BrilabexEventDefinition(name="AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable=false, isPropertyEvent=true, isLocalOnly = true),
		@BrilabexEventDefinition(name="AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable=false, isPropertyEvent=true, isLocalOnly = true)
	})
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name="Script", description = "Script handler", isUserDefinable=true, className="com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name="Reflection", description = "Reflection handler", isUserDefinable=false, className="com.brilabex.handlers.ReflectionServiceHandler")
	} )
public class Thing extends RootEntity implements
					IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	// Shape references declared directly on this Thing. Resolved by
	// cacheImplementedThingShapeReferences.
	protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();
	// Derived union of the template's effective shapes and this Thing's own shapes. Rebuilt by
	// cacheImplementedThingShapeReferences.
	protected EntityReferenceCollection _allImplementedThingShapes = new EntityReferenceCollection();
	protected ThingTemplate _thingTemplate = null;
	// Resolved shapes keyed by shape name, filled only from _implementedThingShapes.
	protected HashMap<String, ThingShape> _thingShapes = new HashMap<String, ThingShape>();

	// Cached snapshot used by isPropertyRemote, filled by initializeRemotePropertyBindings.
	protected RemotePropertyBindingCollection _effectiveRemotePropertyBindings = new RemotePropertyBindingCollection();
	// Cached snapshot used by isServiceRemote, filled by initializeRemoteServiceBindings.
	protected RemoteServiceBindingCollection _effectiveRemoteServiceBindings = new RemoteServiceBindingCollection();
	
	// Lookup table holds pairs of external and internal property names
	protected HashMap<String, String> _propertyBindingLookup = new HashMap<>();
	
	// Builds the full merged shape, including private services, implementations, mappings and
	// subscriptions. A new object is built on each call, and exceptions from the template or
	// enrichMetadata propagate.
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
		
		// Template entries are merged last and replace instance and shape entries with the same
		// name. The getInstance* collection methods use the opposite order, where instance entries
		// win. _thingTemplate must be set, because a null template throws here.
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

	@Override
	public ThingShapeDefinition getInstanceMetadata() throws Exception {
		// Same merged result as getMetadata, rebuilt on each call.
		return getMetadata();
	}

	@Override
	public ThingShapeDefinition getMetadata() throws Exception {
		// Unlike getExtendedShape, only public service definitions are included. Implementations,
		// mappings and subscriptions are left out.
		ThingShapeDefinition metadata = new ThingShapeDefinition();
		metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());

		for (ThingShape shape : getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getInstanceShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getInstanceShape().getPublicServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getInstanceShape().getEventDefinitions());
		}

		// Template definitions replace same-named instance and shape definitions here as well.
		ThingShapeDefinition thingTemplateShape = _thingTemplate.getInstanceMetadata();
		metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingTemplateShape.getPublicServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());

		enrichMetadata(metadata);

		return metadata;
	}

	

	// True if the instance, the template or any implemented shape defines the name.
	public boolean hasPropertyDefinition(String name) {
		return (getInstancePropertyDefinition(name) != null);
	}

	public boolean hasServiceDefinition(String name) {
		return (getInstanceServiceDefinition(name) != null);
	}

	public boolean hasEventDefinition(String name) {
		return (getInstanceEventDefinition(name) != null);
	}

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

		// Lookup order is instance, then template, then shapes. This differs from the merge order
		// of the collection methods. When two shapes define the same name, the first one found
		// wins, and HashMap iteration order is unspecified.
		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			propertyDefinition = thingShape.getInstanceShape().getPropertyDefinition(name);
			if (propertyDefinition != null) {
				return propertyDefinition;
			}
		}
		// Reaching here means nothing matched, so the result is null.
		return propertyDefinition;
	}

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
			// Asks the shape itself rather than its instance shape, unlike the definition lookups.
			serviceHandler = thingShape.getServiceHandler(name);
			if (serviceHandler != null) {
				return serviceHandler;
			}
		}
		return serviceHandler;
	}

	

	@Override
	public EventDefinition getEffectiveEventDefinition(String name) {
		// Effective and instance lookups are the same for a Thing: both search instance, template
		// and shapes.
		return getInstanceEventDefinition(name);
	}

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

	@Override
	public PropertyDefinitionCollection getInstancePropertyDefinitions() {
		PropertyDefinitionCollection metadata = new PropertyDefinitionCollection();

		try {
			// Template definitions go in first, so shapes and then the instance can replace them.
			metadata.putAll(getThingTemplate().getEffectivePropertyDefinitions().getPropertyDefinitions());
		} catch (Exception eMetadata) {
			// The exception is swallowed, and its message is not logged. The result then holds
			// only shape and instance definitions. A null template also lands here as a
			// NullPointerException.
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			metadata.putAll(thingShape.getInstanceShape().getPropertyDefinitions());
		}

		// Instance definitions go in last, so they replace same-named template and shape
		// definitions.
		metadata.putAll(getInstanceShape().getPropertyDefinitions());

		return metadata;
	}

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

	@Override
	public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
		ServiceDefinitionCollection metadata = new ServiceDefinitionCollection();

		try {
			// Only public definitions are merged from all three levels.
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
		SubscriptionCollection metadata = new SubscriptionCollection();

		try {
			// Merge order: template first, then shapes, then instance, so the later level wins on
			// a name clash.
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

	protected void initializeRemotePropertyBindings() {
		_effectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings();
		// A new map replaces the old one instead of clearing it, so a stale source name from an
		// earlier run does not survive.
		_propertyBindingLookup = new HashMap<>();
		for (RemotePropertyBinding binding : _effectiveRemotePropertyBindings.values()) {
			String name = binding.getName();
			String sourceName = binding.getSourceName();
			if (StringUtilities.isNullOrEmpty(sourceName)) {
				sourceName = name;
			}
			// Maps the external source name to the local property name. For example, a binding
			// "Temp" with source "t1" stores t1 -> Temp, and a binding with no source stores Temp
			// -> Temp. If two bindings share a source name, the one iterated last wins.
			_propertyBindingLookup.put(sourceName, name);
		}
	}
	
	protected void initializeRemoteServiceBindings() {
		// Snapshot. Later binding changes are not seen by isServiceRemote until this runs again.
		_effectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings();
	}
	
	// Checks the local property name, not the source name. Reads the snapshot taken by
	// initializeRemotePropertyBindings, so it is stale until that runs again.
	protected boolean isPropertyRemote(String propertyName) {
		return _effectiveRemotePropertyBindings.containsKey(propertyName);
	}
	
	// A service counts as remote if its definition says so, or if a cached remote service binding
	// exists under its name.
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
		LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();

		try {
			// Same precedence as the other effective bindings: template, then shapes, then this
			// Thing last.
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
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();

		try {
			bindings.putAll(getThingTemplate().getEffectiveRemoteServiceBindings());
		} catch (Exception eMetadata) {
			_logger.error("Error obtaining metadata for thing template in Thing " + this.getName());
		}

		// Adds the Thing's own bindings before the shapes' bindings, not last.
		bindings.putAll(getRemoteServiceBindings());
		// Shape bindings are merged after this Thing's own bindings, so a shape's remote service
		// binding replaces the Thing's binding with the same name. The other effective-binding
		// methods apply the Thing's own entries last.
		for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
			bindings.putAll(thingShape.getRemoteServiceBindings());
		}

		return bindings;
	}


	// Rebuilds both shape caches from scratch. Run it again whenever implemented shapes or the
	// template change. getThingTemplate() is not guarded here, so a null template throws.
	public void cacheImplementedThingShapeReferences() {
		_thingShapes = new HashMap<String, ThingShape>();
		_allImplementedThingShapes = new EntityReferenceCollection();

		// add in the effective shapes from the thing template
		_allImplementedThingShapes.addMembers(getThingTemplate().getEffectiveImplementedShapes());

		for (EntityReference implementedShape : _implementedThingShapes) {
			// The cast throws ClassCastException if the reference resolves to something other than
			// a ThingShape.
			ThingShape shape = (ThingShape) implementedShape.getReference();
			// Unresolvable references are logged and skipped, so later metadata merges ignore them
			// rather than fail.
			if (shape == null) {
				_logger.warn("Invalid Implemented ThingShape in Thing " + this.getName() + " : " + implementedShape.getName());
			} else {
				// Keyed by shape name, so a duplicate reference to the same shape keeps a single
				// entry.
				_thingShapes.put(shape.getName(), shape);
				// _allImplementedThingShapes also holds the template's effective shapes, while
				// _thingShapes holds only shapes declared on this Thing.
				_allImplementedThingShapes.addMember(new EntityReference(shape));
			}
		}
	}
}

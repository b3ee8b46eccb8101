package com.brilabex.things;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.helpers.BindingHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.bindings.IncomingPropertyBindingProcessor;
import com.brilabex.things.bindings.OutgoingPropertyBindingProcessor;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.events.ActiveEventHandlerCollection;
import com.brilabex.things.events.ActiveSubscriptionCollection;
import com.brilabex.things.events.EventHandlerList;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.subscriptions.IncomingSubscriptionProcessor;
import com.brilabex.things.subscriptions.OutgoingSubscriptionProcessor;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import org.slf4j.Logger;

// Thing Properties
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true,
		aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true,
		aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),

		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),

		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true,
		aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})})
// Thing Events
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false,
				isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data",
				isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false,
				isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent",
				category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent",
				category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent",
				category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true) })
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler") })
public class Thing extends RootEntity implements
		IServiceProvider,
		IPropertyProvider,
		IEventProvider, IEventMetadataProvider,
		IBindingProvider,
		IAlertProvider {
	// These names match the property definitions in the annotations above, and isBuiltInProperty
	// relies on them being the same.
	protected static final HashSet<String> BUILT_IN_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] { "name", "description", "tags", "thingTemplate" }));

	// These names match the event definitions in the annotations above, and isBuiltInEvent relies
	// on them being the same.
	protected static final HashSet<String> BUILT_IN_EVENTS = new HashSet<String>(Arrays.asList(new String[] { "DataChange", "AnyDataChange", "ThingStart", AlertConstants.ALERT_EVENT,
			AlertConstants.ALERTACK_EVENT, AlertConstants.ALERTRESET_EVENT }));

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	/** A collection of ThingShapes implemented directly by this Thing */
	protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();

	/** A collection of property bindings made to remote things */
	protected RemotePropertyBindingCollection _remotePropertyBindingCollection = new RemotePropertyBindingCollection();

	/** An optional identifier for the Thing */
	protected String _identifier = "";

	/** A cached identifier for internal processing */
	protected String _effectiveIdentifier = null;

	/** A collection of ThingShapes implemented directly by this Thing and by the ThingTemplate */
	protected EntityReferenceCollection _allImplementedThingShapes = new EntityReferenceCollection();

	// A map of full implemented ThingShapes
	protected HashMap<String, ThingShape> _thingShapes = new HashMap<String, ThingShape>();

	/** This Things binding processor */
	protected OutgoingPropertyBindingProcessor _outgoingPropertyBindingProcessor;

	/** This Things binding processor */
	protected IncomingPropertyBindingProcessor _incomingPropertyBindingProcessor;

	/** The Things subscription processor */
	protected IncomingSubscriptionProcessor _incomingSubscriptionProcessor;

	/** The Things subscription processor */
	protected OutgoingSubscriptionProcessor _outgoingSubscriptionProcessor;

	/** A set of subscription identifiers added at run-time */
	protected HashSet<String> _dynamicSubscriptions = new HashSet<String>();

	/** The local EventHandlers used to subscribe to various Events */
	protected ActiveEventHandlerCollection _activeLocalEventHandlers = new ActiveEventHandlerCollection();

	/** A collection of event handler collections keyed by source */
	protected ActiveSubscriptionCollection _activeExternalSubscriptionCollection = new ActiveSubscriptionCollection();

	protected BindingHelper _bindingHelper;

	@Override
	public RemotePropertyBinding getRemotePropertyBinding(String name) {
		return _remotePropertyBindingCollection.get(name);
	}

	@Override
	public void setRemotePropertyBindings(RemotePropertyBindingCollection value) {
		// The given collection is stored as is and replaces all existing remote bindings.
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

	public EntityReferenceCollection getBoundThingList() {
		// Requires the outgoing binding processor to be set already.
		return this.getOutgoingPropertyBindingProcessor().getBoundThingList();
	}

	public IncomingSubscriptionProcessor getIncomingSubscriptionProcessor() {
		return _incomingSubscriptionProcessor;
	}

	public OutgoingSubscriptionProcessor getOutgoingSubscriptionProcessor() {
		return _outgoingSubscriptionProcessor;
	}

	// Returns the live set itself, so changes made by callers affect this Thing.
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
			// Only enabled subscriptions with a non-empty source count here. Local subscriptions,
			// with no source, add no Thing to the list.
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
			// Failures while reading the template's effective subscriptions are swallowed. The
			// list then lacks those sources, plus any not yet added when the failure occurred, and
			// the other steps still run.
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

	public boolean implementsShape(String thingShape) {
		// Checks both the shapes implemented directly and those that come through the
		// ThingTemplate.
		return _allImplementedThingShapes.containsMember(thingShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
	}

	// Returns the live map itself, keyed by shape name, not a copy.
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

	public HashSet<String> getImplementedThingTemplates() {
		HashSet<String> templates = new HashSet<String>();
		ThingTemplate template = this.getThingTemplate();
		// Walks the base-template chain up to its root. The result is empty when the Thing has no
		// template.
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
		// The collections are replaced rather than cleared, so calling this again does not stack
		// duplicate handlers. Anyone still holding the previous collections keeps seeing the old
		// handlers.
		_activeLocalEventHandlers = new ActiveEventHandlerCollection();
		_activeExternalSubscriptionCollection = new ActiveSubscriptionCollection();

		// Add subscriptions defined locally for this Thing
		for (Iterator<Subscription> iterator = this.getInstanceShape().getSubscriptions().values().iterator(); iterator.hasNext();) {
			subscription = iterator.next();
			// Only enabled subscriptions become active
			if (subscription.isEnabled()) {
				// Handlers are looked up on the same level that defines the subscription: the
				// instance shape, a ThingShape, the ThingPackage shape or the ThingTemplate.
				IServiceHandler handler = this.getInstanceShape().getEventHandler(subscription.getEventDescriptor());
				if (handler != null) {
					addActiveSubscription(subscription, handler, RelationshipTypes.BrilabexRelationshipTypes.Thing);
				} else {
					// A missing handler is logged and the subscription is skipped. The remaining
					// subscriptions are still loaded.
					_logger.error("No Event Handler was defined in Thing " + this.getName() + " for " + subscription.getEventDescriptor());
				}
			}
		}

		// Add Subscriptions defined in ThingShapes directly implemented by this Thing
		for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
			for (Subscription iSub : thingShape.getInstanceShape().getSubscriptions().values()) {
				// Only enabled subscriptions become active
				if (iSub.isEnabled()) {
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
		// A null or empty source means the event comes from this Thing itself, so the handler goes
		// into the local collection. Any other source gets its own collection, which is created
		// when first needed.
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
		// The handler list for an event descriptor is created on first use.
		if (eventHandlerList == null) {
			eventHandlerList = new EventHandlerList();
			eventCollection.put(subscription.getEventDescriptor(), eventHandlerList);
		}

		// Place the event in the collection
		eventHandlerList.add(handler);
	}

	// Remove an active subscription
	private void removeActiveSubscription(Subscription subscription, IServiceHandler handler, RelationshipTypes.BrilabexRelationshipTypes type) {
		String source = subscription.getSource();

		ActiveEventHandlerCollection eventCollection;

		// Find the general Collection
		if (StringUtilities.isNullOrEmpty(source)) {
			eventCollection = _activeLocalEventHandlers;
		} else {
			// Nothing is registered for this source, so there is nothing to remove.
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

	public boolean isSubscribed(String eventName) {
		return isLocallySubscribed(eventName) || isExternallySubscribed(eventName);
	}

	public boolean isLocallySubscribed(String eventName) {
		SubscriptionStatus localSubscriptionStatus = this.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(eventName);

		// A null status means no subscription is known for the event, which counts as not
		// subscribed.
		if (localSubscriptionStatus != null) {
			return localSubscriptionStatus.isSubscribed();
		} else {
			return false;
		}
	}

	public boolean isExternallySubscribed(String eventName) {
		// This checks subscriptions made to this Thing's event from outside. The method above
		// checks subscriptions made within this Thing.
		SubscriptionStatus eventSubscriptionStatus = this.getIncomingSubscriptionProcessor().getEventSubscriptionStatus(eventName);

		if (eventSubscriptionStatus != null) {
			return eventSubscriptionStatus.isSubscribed();
		} else {
			return false;
		}
	}

	public String getEffectiveIdentifier() {

		// The identifier is computed once and cached. setIdentifier does not reset this cache, so
		// changing the identifier after the first call leaves the old value in use. For example,
		// identifier "Pump7" gives "*Pump7", and an empty identifier gives the Thing name.
		if (_effectiveIdentifier == null) {
			if (StringUtilities.isNonEmpty(_identifier)) {
				// The '*' prefix keeps an identifier-based value apart from a name-based one.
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

	public void setIdentifier(String value) {
		// A null value is ignored and the previous identifier kept. An empty string is accepted,
		// and the effective identifier then falls back to the name.
		if (value != null) {
			_identifier = value;
		}
	}

	protected boolean isBuiltInProperty(String name) {
		return BUILT_IN_PROPERTIES.contains(name);
	}

	protected boolean isBuiltInEvent(String name) {
		return BUILT_IN_EVENTS.contains(name);
	}

	public boolean isPropertyEvent(String eventName) {
		EventDefinition definition = getInstanceEventDefinition(eventName);
		// Unknown event names give false rather than an error.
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

		// Each of the six property-value services is required here, since its definition is
		// dereferenced with no null check. The definition is cloned before its output shape
		// changes, so the shared original is left alone, and the clone replaces it under the same
		// name.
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

		// Only Things that are IDynamicServiceShape get their entity data shapes replaced by their
		// own data shape. Other Things stop after the six property-value services.
		if (this instanceof IDynamicServiceShape) {
			// We need to enhance the Result Type for all ServiceDefinitions and their Parameters with an
			// EntityDataShapeDefinition if our Thing is of that type.

			for (ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values()) {
				boolean wasCloned = false;

				// A service is cloned at most once. The result type and every entity-data-shape
				// parameter are then changed on that single copy, which the wasCloned flag tracks
				// across both steps.
				if (serviceDefinition.getResultType().isEntityDataShape()) {
					serviceDefinition = serviceDefinition.clone();
					wasCloned = true;
					serviceDefinition.getResultType().setLocalDataShape(((IDynamicServiceShape) this).getDataShape());
				}

				FieldDefinitionCollection params = serviceDefinition.getParameters();
				ArrayList<FieldDefinition> enhancedFields = new ArrayList<FieldDefinition>();
				for (FieldDefinition paramDefinition : params.values()) {
					if (paramDefinition.isEntityDataShape()) {
						if (!wasCloned) {
							serviceDefinition = serviceDefinition.clone();
							wasCloned = true;
						}
						FieldDefinition enhancedParamDefinition = paramDefinition.clone();
						// The data shape is fetched again for each replaced field rather than
						// cached once per service.
						enhancedParamDefinition.setLocalDataShape(((IDynamicServiceShape) this).getDataShape());
						enhancedFields.add(enhancedParamDefinition);
					}
				}

				// We don't want to try to iterate the Parameters and replace the Field Definitions otherwise we get a concurrent modification exception
				for (FieldDefinition enhancedParamDefinition : enhancedFields) {
					serviceDefinition.getParameters().put(enhancedParamDefinition.getName(), enhancedParamDefinition);
				}

				// Services with nothing to replace are put back unchanged under their own name.
				metadata.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
			}
		}
	}

}

package com.brilabex.things;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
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
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.things.alerts.AlertDefinition;
import com.brilabex.things.alerts.AlertDefinitionCollection;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

import java.util.ArrayList;
import org.slf4j.Logger;

/**
 * The built-in metadata properties are local only, not persisted, and read-only.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(
				name = "name",
				description = "Thing name",
				baseType = "STRING",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}

		),
		@BrilabexPropertyDefinition(
				name = "description",
				description = "Thing description",
				baseType = "STRING",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}

		),
		@BrilabexPropertyDefinition(
				name = "thingTemplate",
				description = "Thing Template",
				baseType = "THINGTEMPLATENAME",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}

		),
		@BrilabexPropertyDefinition(
				name = "tags",
				description = "Thing Tags",
				baseType = "TAGS",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"}

		)
})
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(
				name = "DataChange",
				description = "Data change event",
				dataShape = "DataChangeEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnyDataChange",
				description = "Data change event for any property",
				dataShape = "AnyDataChangeEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "ThingStart",
				description = "Thing start event",
				dataShape = "ThingStartEvent",
				category = "Lifecycle",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "Alert",
				description = "Alert event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AlertReset",
				description = "Alert reset event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AlertAck",
				description = "Alert acknowledge event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		)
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
				className = "com.brilabex.handlers.ReflectionServiceHandler"
		)
})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {
	protected static Logger _logger = com.brilabex.logging.LogUtilities.getInstance().getApplicationLogger(Thing.class);

	protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();

	// New Things start disabled until setEnabled(true) is called.
	protected boolean _isEnabled = false;

	// Stays null until setThingTemplate is called.
	protected ThingTemplate _thingTemplate = null;

	protected ThingPropertyCollection _propertyCollection = new ThingPropertyCollection();

	// Referenced entities are looked up in the running system first, then in the import set, so
	// entities imported together may refer to each other. A missing template, implemented shape or
	// binding source Thing throws. Bindings whose target is not defined are logged and removed, so
	// this method changes the Thing.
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
		// A binding is kept if any one of these shapes defines its name: the instance shape, the
		// template's instance metadata, or the implemented shapes.
		shapesToValidate.add(this.getInstanceShape());
		shapesToValidate.add(this.getThingTemplate().getInstanceMetadata());

		for (EntityReference implementedShape : _implementedThingShapes) {
			ThingShape shape = ThingShapeManager.getInstance().getEntityDirect(implementedShape.getName());
			if (shape == null) {
				shape = (ThingShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShape).get(implementedShape);
				if (shape == null) {
					// Here a shape that cannot be found only logs a warning and is left out of the
					// list. Bindings that only it would satisfy are then removed below.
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
	
	// An empty source means the subscription is on this Thing itself. Its property and event must
	// then exist in this Thing's instance definitions. For another Thing, only that Thing's
	// existence is checked, in the system or the import set, not its properties or events.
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

	// Disabling runs deactivate() first. A failure there is only logged, and the flag is still
	// cleared. Enabling only sets the flag and starts nothing here.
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

	// Permission is checked on the Thing, then its template, then the Thing collection. The first
	// grant wins, and the request is refused only when all three refuse.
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
			// Any exception raised while checking is reported as unauthorized, so callers never
			// see the underlying error.
			generateSecurityException(permission, resource);
		}
	}

	// Visibility uses the same Thing, template, collection order. The system-user allowance is
	// always false here.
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

	// Always throws, with status unauthorized. The message names the permission, the resource and
	// this Thing.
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

	// Returns a new list, so callers can modify it without touching the property collection.
	public ScriptFriendlyArrayList<String> getPropertyNames() {
		ScriptFriendlyArrayList<String> result = new ScriptFriendlyArrayList<String>();
		result.addAll(_propertyCollection.getNames());
		return result;
	}

	// Builds a one-row table whose only field is the property's own definition. An unknown name
	// throws not-found before any demand check.
	@Override
	public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception {
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);

		if (prop == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		it.addField(prop.getPropertyDefinition());
		ValueCollection values = new ValueCollection();
		// The demand check runs before the value is read, so the returned value reflects whatever
		// it does.
		checkDemandRead(prop); // property demand check

		// The value is cloned, so the returned table does not share the live property value.
		values.put(propertyName, prop.getValue().clone());
		it.addRow(values);

		return it;
	}

	// Unlike the plain variant, the single field is typed INFOTABLE and named after the property,
	// with the property's description. Its value is the table built by createInfoTableFromVTQ.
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


}

package com.brilabex.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * These four built-in metadata properties are not persistent and are read-only;
 * initializeProperties fills their values from the entity itself after the normal initialization.
 */
@BrilabexPropertyDefinitions(properties = {
    @BrilabexPropertyDefinition(name="name",          description="Thing name",        baseType="STRING",           category="Metadata", isLocalOnly=true, aspects={ "isPersistent:false", "isReadOnly:true", "isBuiltIn:true", }),
    @BrilabexPropertyDefinition(name="description",   description="Thing description", baseType="STRING",           category="Metadata", isLocalOnly=true, aspects={ "isPersistent:false", "isReadOnly:true", "isBuiltIn:true", }),
    @BrilabexPropertyDefinition(name="thingTemplate", description="Thing Template",    baseType="THINGTEMPLATENAME", category="Metadata", isLocalOnly=true, aspects={ "isPersistent:false", "isReadOnly:true", "isBuiltIn:true", }),
    @BrilabexPropertyDefinition(name="tags",          description="Thing Tags",        baseType="TAGS",             category="Metadata", isLocalOnly=true, aspects={ "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true", }),
})
@BrilabexEventDefinitions(events = {
    @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable=false, isPropertyEvent=true, isLocalOnly=true),
    @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable=false, isPropertyEvent=false, isLocalOnly=true),
    @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable=false, isPropertyEvent=false, isLocalOnly=true),
    @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable=false, isPropertyEvent=true, isLocalOnly=true),
    @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable=false, isPropertyEvent=true, isLocalOnly=true),
    @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable=false, isPropertyEvent=true, isLocalOnly=true),
})
@BrilabexHandlerDefinitions(handlers = {
    @BrilabexHandlerDefinition(name = "Script", description = "Script handler", className = "com.brilabex.dsl.DSLServiceHandler", isUserDefinable = true),
    @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", className = "com.brilabex.handlers.ReflectionServiceHandler", isUserDefinable = false),
})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider,
        IBindingProvider, IAlertProvider {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
	protected ThingPropertyCollection _propertyCollection = new ThingPropertyCollection();

	/**
	 * A convenience method to add custom properties to the Thing.  Use of this method requires that developers know what they're  doing. The property returned
	 * from the method must be made available to client access through the instance shape of the Thing, and values must be set when appropriate by calling the
	 * property's "setValue" method.
	 * @param propertyDefinition A property definition representing the property to add
	 * @param withInitialization Whether to initialize the property's value, time and quality
	 */
	public ThingProperty addProperty(PropertyDefinition propertyDefinition, boolean withInitialization) {
		// Builds a property and, when withInitialization is set, seeds its value, time and quality
		// along one of three paths: non-persistent, persistent with a stored node, or persistent
		// without one. Without initialization, the property is registered with no state.
		ThingProperty prop = new ThingProperty();
		prop.setPropertyDefinition(propertyDefinition);
		if (withInitialization) {
			if (!propertyDefinition.isPersistent()) {
				IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
				if (propertyDefinition.getDefaultValue() != null) {
					if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								// The cast assumes that an INFOTABLE property's default is an
								// InfoTablePrimitive. A reshape failure is only logged, and the
								// default is still used below.
								ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
							} catch(Exception e) {
								_logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							}
						}
					}

					// clone() is called rather than handing the definition's default object to the
					// property. Time is now and quality is GOOD because the default counts as a
					// real value.
					prop.setValue(defaultValue.clone());
					prop.setQuality(QualityStatus.GOOD);
					prop.setTime(new DateTime());
				}
				else if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
					String infoTableDataShape = propertyDefinition.getDataShapeName();
					if(infoTableDataShape != null) {
						try {
							// With no default, the value is an empty table built from the data
							// shape. Epoch 0 with UNKNOWN quality marks it as never set; if the
							// shape cannot be built, a shapeless empty table is used.
							prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0),  QualityStatus.UNKNOWN);
						} catch(Exception e) {
							_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
						}
					}
					else prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
				} else
					prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0), QualityStatus.UNKNOWN);
			} else if(hasID() && NodeUtilities.nodeExists(getID())) {
				// A persistent property whose node already exists is restored from three stored
				// entries (value, time and quality), each keyed by createPersistentPropertyName.
				// Any failure here, including a missing time (unboxing null throws
				// NullPointerException) or a quality string that is not a QualityStatus constant
				// (valueOf throws), falls through to the default handling in the catch below.
				try {
					Object value = NodeUtilities.getPropertyFromID(getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "value"));
					long time = (Long)NodeUtilities.getPropertyFromID(getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "time"));
					QualityStatus quality = QualityStatus.valueOf((String)NodeUtilities.getPropertyFromID(getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "quality")));
					if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								InfoTablePrimitive infoTable = (InfoTablePrimitive)BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType());
								// reconfigureInfoTable reshapes the stored table in place against
								// the current data shape. When it returns true, the reshaped table
								// is written back so the stored form matches what is loaded.
								boolean bPersist = ConfigurationTableUtilities.reconfigureInfoTable(infoTable.getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
								if(bPersist)
									NodeUtilities.setPropertyFromID(getID(), Aspects.createQualifiedName(propertyDefinition.getName(), "value"), infoTable.getSerializedValue());
								prop.initializeState(infoTable, new DateTime(time), quality);
							} catch(Exception e) {
								// If the data shape cannot be resolved, the stored value is still
								// loaded, just without being reshaped.
								_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
								prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
							}
						}
						else
							prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
					}
					else
						prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
				} catch(Exception eInitialize) {
					// This fallback is the same as for a persistent property with no stored node:
					// the default value with the current time and GOOD quality, otherwise an empty
					// value at epoch 0 with UNKNOWN quality.
					IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
					if(defaultValue != null) {
						if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
							String infoTableDataShape = propertyDefinition.getDataShapeName();
							if(infoTableDataShape != null) {
								try {
									ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
								} catch(Exception e) {
									_logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
								}
							}
						}
						prop.initializeState(defaultValue.clone(), new DateTime(), QualityStatus.GOOD);
					} else if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0),  QualityStatus.UNKNOWN);
							} catch(Exception e) {
								_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
								prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
							}
						}
						else prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
					} else
						prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0), QualityStatus.UNKNOWN);
				}
			} else {
				// A persistent property with no ID yet, or whose node does not exist, starts from
				// defaults as if it were new.
				IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
				if(defaultValue != null) {
					if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
						String infoTableDataShape = propertyDefinition.getDataShapeName();
						if(infoTableDataShape != null) {
							try {
								ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue() ,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),propertyDefinition));
							} catch(Exception e) {
								_logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							}
						}
					}
					prop.initializeState(defaultValue.clone(), new DateTime(), QualityStatus.GOOD);
				} else if(propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
					String infoTableDataShape = propertyDefinition.getDataShapeName();
					if(infoTableDataShape != null) {
						try {
							prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0),  QualityStatus.UNKNOWN);
						} catch(Exception e) {
							_logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
						}
					}
					else prop.initializeState(new InfoTablePrimitive(), new DateTime(0),  QualityStatus.UNKNOWN);
				} else
					prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0), QualityStatus.UNKNOWN);
			}
		}

		// Registration happens whether or not the property was initialized, keyed by the
		// definition name.
		getProperties().put(propertyDefinition.getName(), prop);
		return prop;
	}

	public boolean isLocalProperty(String property) {
		return getInstanceShape().getPropertyDefinition(property) != null;
	}
	
	public void initializeProperties() {
		// The collection is replaced before repopulating, so properties from any earlier call are
		// dropped.
		_propertyCollection = new ThingPropertyCollection();
		
		for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
			ThingProperty prop = addProperty(propertyDefinition, true);
			// Built-in metadata properties are overwritten with the entity's current name,
			// description, tags and template after the generic initialization.
			if (propertyDefinition.getName().equals("name"))
				prop.setVTQ(new VTQ(new StringPrimitive(getName())));
			else if (propertyDefinition.getName().equals("description"))
				prop.setVTQ(new VTQ(new StringPrimitive(getDescription())));
			else if (propertyDefinition.getName().equals("tags"))
				prop.setVTQ(new VTQ(new TagCollectionPrimitive(getTags())));
			else if (propertyDefinition.getName().equals("thingTemplate"))
				prop.setVTQ(new VTQ(new StringPrimitive(getThingTemplate().getName())));
		}
	}

	// Uses the properties in _propertyCollection, so this must run after initializeProperties.
	// Only persistent properties are visited, and a property with no alerts is skipped.
	public void initializeAlertStates() {
    	for(ThingProperty property : _propertyCollection.values()) {
    		if(property.getPropertyDefinition().isPersistent()) {
	    		AlertList alerts = this.getAlertsForProperty(property.getPropertyDefinition().getName());
	    		if(CollectionUtilities.isNonEmpty(alerts))
	    			alerts.initializeAlertStates(property);
    		}
    	}
	}

	@SuppressWarnings("rawtypes")
	public ThingProperty getProperty(String propertyName) throws Exception{
		// This is the permission-checked lookup. It checks PropertyRead against the current
		// thread's security context before reading; internalGetProperty skips that check.
		checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		return internalGetProperty(propertyName);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public IPrimitiveType getPropertyValue(String propertyName) throws Exception {
		ThingProperty prop = getProperty(propertyName);
		// A missing property is reported as an InvalidRequestException with a not-found status
		// rather than returning null.
		if(prop == null) throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		
		// checkDemandRead does nothing in this class; it is the per-read hook that subclasses can
		// override.
		checkDemandRead(prop);
		return prop.getValue();
	}
	

	@SuppressWarnings("rawtypes")
	public IPrimitiveType getPropertyValue(ThingProperty prop) throws Exception {
		checkDemandRead(prop);
		return prop.getValue();
	}
	
	@SuppressWarnings({ "rawtypes" })
	public IPrimitiveType internalGetPropertyValue(String propertyName) throws Exception {
		// This skips the PropertyRead permission check but still runs checkDemandRead.
		ThingProperty prop = internalGetProperty(propertyName);
		if(prop == null) throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		
		return internalGetPropertyValue(prop);
	}


	@SuppressWarnings({ "rawtypes" })
	public IPrimitiveType internalGetPropertyValue(ThingProperty prop) throws Exception {
		checkDemandRead(prop);
		return prop.getValue();
	}

	// Any exception, including a failed permission check, yields epoch 0. A missing property makes
	// prop null, and the resulting NullPointerException is caught here too.
	public DateTime getPropertyTime(String propName){
		try{
			ThingProperty prop = getProperty(propName);
			return prop.getTime();
		}
		catch(Exception eGet){
			return new DateTime(0);
		}
	}

	// As with getPropertyTime, any failure, including a missing property, yields UNKNOWN.
	public QualityStatus getPropertyQuality(String propName){
		try{
			ThingProperty prop = getProperty(propName);
			return prop.getQuality();
		}
		catch(Exception eGet){
			return QualityStatus.UNKNOWN;
		}
	}

	@Override
	public boolean hasProperty(String propertyName) {
		// This does no permission check.
		return _propertyCollection.containsKey(propertyName);
	}
	
	public void checkDemandRead(ThingProperty property) throws Exception{
		
	}

	@Override
	@SuppressWarnings("rawtypes")
	public BaseTypes getPropertyType(String propertyName) {
		// This does no permission check; an unknown name yields NOTHING rather than an error.
		ThingProperty prop = internalGetProperty(propertyName);
		if(prop != null) return prop.getPropertyDefinition().getBaseType();
		return BaseTypes.NOTHING;
	}

	@SuppressWarnings({ "rawtypes" })
	public ThingProperty internalGetProperty(String propertyName) {
		return _propertyCollection.get(propertyName);
	}
}

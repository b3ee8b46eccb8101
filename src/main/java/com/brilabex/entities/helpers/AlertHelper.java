/*
 * Exposes alert management as named services on an entity that implements IAlertProvider, with the
 * entity acting as the single store for all alert state. Every service resolves the property, or
 * the property and alert, against the provider, checks the inputs, and then reads or changes the
 * provider's alert configurations in memory. A change reaches the provider's persisted node only
 * when the caller passes persistent as true, which serialises the whole configuration to JSON. The
 * typed Set and Get parameter services share one path: getAlertParameter to find and check the
 * existing value, a base-type check, then setAlertParameter or a cast of the stored value.
 */
package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertDefinition;
import com.brilabex.things.alerts.AlertDefinitionCollection;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.things.alerts.AlertTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;

/**
 * implementation of basic alerting functions
 */
public class AlertHelper {

  //The entity that holds the alert configurations and exposes the Alerts Services
  protected IAlertProvider _provider;

  /**
   * Save the provider.
   */
  public AlertHelper (IAlertProvider provider) {
    // The helper keeps no alert state of its own; everything it reads or writes goes through this
    // provider, so the provider must be non-null before any service is called.
    _provider = provider;
  }

  /**
   * Persist alert configuration changes as a JSON property of the provider's node.
   *
   * @throws Exception if there is an error.
   */
public void persistAlertConfiguration() throws Exception {
    
	// Writes the whole alert configuration of the provider, not only the last change, under the
	// node property alertConfigurations; a later call with persistent true therefore also stores
	// any earlier in-memory changes made with persistent false.
	NodeUtilities.setPropertyFromID (_provider.getID(), "alertConfigurations", JSONUtilities.writeJSON(_provider.getAlertConfigurations().toJSON()));
	
}

  /**
   * Validates and stores one alert definition for a property, replacing an existing one through
   * the provider's add-or-update rule; the checks run in order and the first failure ends the call
   * with an InvalidRequestException.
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
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertType",
          description = "Alert type",
          baseType = "STRING") String alertType,
      @BrilabexServiceParameter(
          name = "name",
          description = "Alert name",
          baseType = "STRING") String name,
      @BrilabexServiceParameter(
          name = "description",
          description = "Alert description",
          baseType = "STRING",
          aspects = { "defaultValue:" }) String description,
      @BrilabexServiceParameter(
          name = "enabled",
          description = "Alert enabled",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean enabled,
      @BrilabexServiceParameter(
          name = "priority",
          description = "Alert priority",
          baseType = "INTEGER",
          aspects = { "defaultValue:1" }) Integer priority,
      @BrilabexServiceParameter(
          name = "attributes",
          description = "Alert attributes",
          baseType = "INFOTABLE") InfoTable attributes,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Persist this change",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
      ) throws Exception {
    // The attributes table is required because its data shape is compared with the default shape
    // below and its first row is later edited in place by setAlertParameter.
    if (attributes == null) {
        throw new InvalidRequestException(
            "Invalid Attributes",
            RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    // Exactly one row is allowed; setAlertParameter reads and writes getFirstRow, so a table with
    // zero rows or several rows would break that later editing.
    if (attributes.getRowCount() != 1) {
        throw new InvalidRequestException(
            "Invalid Attributes",
            RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);  	  
    }
    
    // The property must be a property of this provider instance, because its base type decides
    // which attribute shape is valid below.
    PropertyDefinition  thingProperty = _provider.getInstancePropertyDefinition(property);
    // An unknown property is reported with STATUS_NOT_FOUND, while bad attributes and alert types
    // use STATUS_NOT_ACCEPTABLE.
    if(thingProperty == null) {
    	throw new InvalidRequestException(
    			"Property ["+property+"] not found in ["+_provider.getName()+"]",
    			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }
    
    // The Unknown value is only a starting value; a successful valueOf replaces it and any failure
    // leaves the method through the throw below.
    AlertTypes.AlertType actualAlertType = AlertTypes.AlertType.Unknown;
    try {
      // Enum valueOf needs the exact constant name, so a different letter case or extra spaces
      // fail; a null alertType also fails here, and catching Exception covers both outcomes.
      actualAlertType = AlertTypes.AlertType.valueOf(alertType);
    } catch (Exception eParseAlertType) {
        // The parsing error is replaced by a request error that quotes the alert type the caller
        // sent.
        throw new InvalidRequestException(
                "Alert Type ["+alertType+"] is not valid",
                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    
    // The default configuration for this base type and alert type supplies the reference data
    // shape; for example, a NUMBER property with a given alert type is checked against the fields
    // that default table defines.
    InfoTable attributeShape = Alert.getDefaultConfiguration(thingProperty.getBaseType(), actualAlertType);
    // Only the data shape is compared, not the values, so any values are accepted once the field
    // layout matches.
    if (!attributeShape.getDataShape().matches(attributes.getDataShape())) {
        throw new InvalidRequestException(
                "Alert Attributes For ["+alertType+"] are not valid",
                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    
    // The definition is built only after every check has passed, so a rejected request leaves the
    // provider's configuration unchanged.
    AlertDefinition alertDefinition = new AlertDefinition();
    alertDefinition.setName(name);
    alertDefinition.setDescription(description);
    alertDefinition.setAlertType(actualAlertType);
    // enabled and priority are passed through as given; their declared defaults of false and 1
    // apply only where the calling layer fills in omitted parameters.
    alertDefinition.setEnabled(enabled);
    alertDefinition.setPriority(priority);
    // The caller's table is stored as the attributes, so its single row becomes the row that
    // setAlertParameter later edits.
    alertDefinition.setAttributes(attributes);
    
    // Adding or updating the definition happens in memory first; persisting is a separate step
    // that needs that change in place.
    addOrUpdateAlertDefinition(thingProperty, alertDefinition);
    // persistent must be non-null here because the test unboxes it; when it is false the new alert
    // lasts only as long as the in-memory configuration.
    if(persistent) {
    	persistAlertConfiguration();
    }
  }
  /**
   * Removes a named alert from a property after confirming the property exists on this provider;
   * the outcome when the alert name is absent depends on the provider's deleteAlertDefinition.
   */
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
          aspects = { "defaultValue:false" }) Boolean persistent
      ) throws Exception {
    // The property lookup gives a STATUS_NOT_FOUND error for a bad property name instead of
    // passing an unknown property on to the delete.
    PropertyDefinition  thingProperty = _provider.getInstancePropertyDefinition(property);
    if(thingProperty == null) {
    	throw new InvalidRequestException(
    			"Property ["+property+"] not found in ["+_provider.getName()+"]",
    			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }
    // The delete goes through the PropertyDefinition found above, not the raw name, matching the
    // add path.
    deleteAlertDefinition(thingProperty, name);
    if(persistent) {
    	persistAlertConfiguration();
    }
  }

  /**
   * Returns every alert definition of a property as an AlertDefinition-shaped table, or an empty
   * table of that shape when the property has no alerts.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetAlertDefinitions",
      description = "Get alert definitions for a property",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "AlertDefinitions",
      description = "Alert definition",
      baseType = "INFOTABLE",
      aspects = { "dataShape:AlertDefinition" }
  )
  public InfoTable GetAlertDefinitions(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property)   throws Exception {
	  
	  // An unknown property is an error here, so an empty result always means a known property
	  // with no alerts.
	  PropertyDefinition  thingProperty = _provider.getInstancePropertyDefinition(property);
	  if(thingProperty == null) {
		  throw new InvalidRequestException(
				  "Property ["+property+"] not found in ["+_provider.getName()+"]",
				  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	  }
	  
	  // Starting with an empty table of the right shape means callers get the same columns whether
	  // or not alerts exist.
	  InfoTable it = AlertList.createAlertDefinitionInfoTable();
	  // The lookup returns null when no alerts exist for the property, which the check below
	  // handles.
	  AlertDefinitionCollection alerts = getAlertDefinitionsForProperty(property);
	  // When a collection exists its own table replaces the empty one; otherwise the empty table
	  // is returned.
	  if(alerts!=null) {
		  it = alerts.toInfoTable();
	  }
	  return it;
  }
  /**
   * Answers whether a named alert exists for a property.
   */
  @BrilabexServiceDefinition(
	      isLocalOnly = true,
	      name = "HasAlertDefinition",
	      description = "Get alert definition for a property",
	      category = "Alerts")
	  @BrilabexServiceResult(
	      name = "result",
	      description = "Has alert definition",
	      baseType = "BOOLEAN"
	  )
	  public Boolean HasAlertDefinition(@BrilabexServiceParameter(
	          name = "property",
	          description = "Property name",
	          baseType = "STRING") String property,
	          @BrilabexServiceParameter(
	                  name = "name",
	                  description = "Alert name",
	                  baseType = "STRING") String name
			  ) throws Exception {
		  // Unlike the other services this one does not check the property on the provider first;
		  // the answer comes straight from the configuration lookup.
		  return _provider.getAlertConfigurations().hasAlertDefinition(property, name);
	  }

/**
 * Shared lookup for one alert that never returns null: it throws STATUS_NOT_FOUND for an unknown
 * property or an unknown alert name, so callers may use the result directly.
 */
public AlertDefinition getAlertDefinition(String property, String name
	  		  ) throws Exception {
	  
	  // The property is checked first so that a bad property name and a bad alert name give
	  // different messages.
	  PropertyDefinition  thingProperty = _provider.getInstancePropertyDefinition(property);
	  if(thingProperty == null) {
		  throw new InvalidRequestException(
				  "Property ["+property+"] not found in ["+_provider.getName()+"]",
				  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	  }
	  
	  // The lookup uses the property name string, while add and delete use the PropertyDefinition.
	  AlertDefinition alertDefinition = _provider.getAlertConfigurations().getAlertDefinition(property, name);
	  // A missing alert becomes a request error here, which is why GetAlertDefinition and the
	  // parameter methods never test for null.
	  if(alertDefinition == null) {
		  throw new InvalidRequestException(
				  "Alert ["+name+"] not found in ["+_provider.getName()+"] for property ["+ property+"]",
				  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	  }
	  // The returned object is the live definition held by the provider, so changes made to it
	  // affect the in-memory configuration.
	  return alertDefinition;
  }
  /**
   * Returns one named alert as a single-row table in the AlertDefinition shape, using the same
   * columns as GetAlertDefinitions.
   */
  @BrilabexServiceDefinition(
	      isLocalOnly = true,
	      name = "GetAlertDefinition",
	      description = "Get alert definition for a property",
	      category = "Alerts")
	  @BrilabexServiceResult(
	      name = "AlertDefinitions",
	      description = "Alert definition",
	      baseType = "INFOTABLE",
	      aspects = { "dataShape:AlertDefinition" }
	  )
	  public InfoTable GetAlertDefinition(@BrilabexServiceParameter(
	          name = "property",
	          description = "Property name",
	          baseType = "STRING") String property,
	          @BrilabexServiceParameter(
	                  name = "name",
	                  description = "Alert name",
	                  baseType = "STRING") String name
			  ) throws Exception {
		  // Any missing property or alert has already thrown inside getAlertDefinition, so alert
		  // is non-null below.
		  AlertDefinition alert = getAlertDefinition(property, name);
		  
		  // An empty AlertDefinition table supplies the columns before the single row is added.
		  InfoTable it = AlertList.createAlertDefinitionInfoTable();
		  // The alert is converted to a value collection so it fits as one row of the table.
		  it.addRow(alert.toValueCollection());
		  
		  return it;
	  }
  /**
   * Get an alert parameter from an alert definition
   */
  public IPrimitiveType getAlertParameter(String property, String alertName, String parameterName) throws Exception  {
	  // Finds the alert through getAlertDefinition, so an unknown property or alert fails before
	  // the parameter is checked.
	  AlertDefinition alert = getAlertDefinition(property, alertName);
	  // Every typed getter and setter relies on this check: asking for a parameter name the alert
	  // does not define fails with STATUS_NOT_FOUND instead of returning nothing.
	  if(!alert.hasAttribute(parameterName)) {
		  throw new InvalidRequestException(
				  "Alert ["+alertName+"] does not have a parameter named ["+ parameterName +"]",
				  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	  }
	  // The value returned may still be null if the attribute exists without a value; the typed
	  // services treat that case separately.
	  return alert.getAttribute(parameterName);
  }

  /**
   * Set an alert parameter
   */
  protected void setAlertParameter(String property, String alertName, String parameterName, IPrimitiveType value, Boolean persistent) throws Exception {
	  // The alert returned is the live in-memory definition, so the attribute change below takes
	  // effect at once.
	  AlertDefinition alert = getAlertDefinition(property, alertName);
	  // Only existing parameters can be set; this method does not add new attribute names to an
	  // alert.
	  if(!alert.hasAttribute(parameterName)) {
		  throw new InvalidRequestException(
				  "Alert ["+alertName+"] does not have a parameter named ["+ parameterName +"]",
				  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	  }
	  // set the attribute on the actual in memory instance
	  alert.setAttribute(parameterName, value);
	  
	  // now set the value on the definitions list to be serialized (if needed)
	  AlertDefinitionCollection overrides = _provider.getAlertConfigurations().get(property);
	  // When the configuration has no collection for the property yet, an empty one is created and
	  // registered so that the override has somewhere to live.
	  if (overrides == null) {
		// The new collection is put into the provider's configuration straight away, so later
		// lookups of this property find it.
		overrides = new AlertDefinitionCollection();
		_provider.getAlertConfigurations().put(property, overrides);
	  }
	  // The override collection is keyed by alert name, the same name used to find the live alert
	  // above.
	  AlertDefinition alertDefinition = overrides.get(alertName);
	  // When the collection has no entry for this alert, a clone of the live alert is added; the
	  // clone is taken after the attribute has been set, so it already carries the new value.
	  if (alertDefinition == null) {
		// Cloning keeps the stored entry separate from the live alert object passed back by
		// getAlertDefinition.
		alertDefinition = alert.clone();
		overrides.put(alertName, alertDefinition);
	  }
	  	  
	  // Writes the value into the first and only attribute row of the stored definition, which
	  // holds both for a new clone and for an entry that already existed; AddOrUpdateAlert
	  // enforces that single row.
	  alertDefinition.getAttributes().getFirstRow().put(parameterName, value);		  
	  // As in the other services, a false persistent value leaves the change only in memory until
	  // a later call persists the whole configuration.
	  if(persistent) {
	  	persistAlertConfiguration();
	  }
	  
  }

  // region services for all types of alert parameters
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "SetNumberAlertParameter",
      description = "Set a numeric alert parameter",
      category = "Alerts")
  public void SetNumberAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName,
	  @BrilabexServiceParameter(
	          name = "value",
	          description = "Parameter value",
	          baseType = "NUMBER") Double value,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Make it persistent",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
	  ) throws Exception {
    
    // The current value is read first to confirm the alert and parameter exist and to learn the
    // stored type.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    // A null current value passes this check, so a parameter with no value yet can be set; a
    // stored value of another type, such as INTEGER, is rejected even though both are numeric.
    if (currentValue != null && currentValue.getBaseType() != BaseTypes.NUMBER) {
    	throw new InvalidRequestException(
  			"Property ["+property+"] in Alert ["+ alertName + "] is not a number",
  			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
    }

    // For example, SetNumberAlertParameter with value 75.0 on a parameter currently holding a
    // NUMBER wraps 75.0 in a NumberPrimitive and stores it, persisting the whole configuration if
    // persistent is true.
    NumberPrimitive newValue = new NumberPrimitive(value);
    setAlertParameter(property, alertName, parameterName, newValue, persistent);
  }

  /**
   * Reads a NUMBER parameter and returns it as a Double after the same existence and type checks
   * as the setter.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetNumberAlertParameter",
      description = "Get a numeric alert parameter",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "value",
      description = "Alert parameter value",
      baseType = "NUMBER"
  )
  public Double GetNumberAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName
  	  ) throws Exception {
    
    // Missing property, alert or parameter names fail inside getAlertParameter before any type
    // check.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    // A parameter that exists but holds no value falls through to the not-found error at the end,
    // so this service never returns null.
    if (currentValue != null) {
      if (currentValue.getBaseType() != BaseTypes.NUMBER) {
    	throw new InvalidRequestException(
      			"Property ["+property+"] in Alert ["+ alertName + "] is not a number",
      			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
      }
      // The cast is only reached once the base type is NUMBER, so the stored value is expected to
      // be a Double.
      return (Double)currentValue.getValue();
    }
    // Reached only when the parameter exists but its value is null.
    throw new InvalidRequestException(
            "Alert ["+alertName+"] not found for property ["+ property +"]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
  }

  /**
   * Same flow as SetNumberAlertParameter, but the stored value must be of base type INTEGER and
   * the new value is wrapped in an IntegerPrimitive.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "SetIntegerAlertParameter",
      description = "Set a numeric alert parameter",
      category = "Alerts")
  public void SetIntegerAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName,
	  @BrilabexServiceParameter(
	          name = "value",
	          description = "Parameter value",
	          baseType = "INTEGER") Integer value,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Make it persistent",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
	  ) throws Exception {
    
    // The existing value decides the allowed type, so an INTEGER parameter cannot be set through
    // the NUMBER service and the reverse.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    // As with the other setters, a null current value passes and the new value is stored.
    if (currentValue != null && currentValue.getBaseType() != BaseTypes.INTEGER) {
    	throw new InvalidRequestException(
  			"Property ["+property+"] in Alert ["+ alertName + "] is not a number",
  			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
    }

    // The Integer passed in is stored as given; there is no range check beyond what the Integer
    // type holds.
    IntegerPrimitive newValue = new IntegerPrimitive(value);
    setAlertParameter(property, alertName, parameterName, newValue, persistent);
  }

  /**
   * Reads an INTEGER parameter as an Integer, throwing instead of returning null when no value is
   * stored.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetIntegerAlertParameter",
      description = "Get a numeric alert parameter",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "value",
      description = "Alert parameter value",
      baseType = "INTEGER"
  )
  public Integer GetIntegerAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName
  	  ) throws Exception {
    
    // Existence of the property, alert and parameter is checked inside getAlertParameter.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null) {
      if (currentValue.getBaseType() != BaseTypes.INTEGER) {
    	throw new InvalidRequestException(
      			"Property ["+property+"] in Alert ["+ alertName + "] is not an integer",
      			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
      }
      // Reached only after the base-type check confirms INTEGER, so the cast matches the stored
      // type.
      return (Integer)currentValue.getValue();
    }
    // Raised when the parameter exists but has no stored value.
    throw new InvalidRequestException(
            "Alert ["+alertName+"] not found for property ["+ property +"]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
  }

  /**
   * Stores a BOOLEAN parameter through the shared setAlertParameter path after checking the
   * current type.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "SetBooleanAlertParameter",
      description = "Set a boolean alert parameter",
      category = "Alerts")
  public void SetBooleanAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName,
	  @BrilabexServiceParameter(
	          name = "value",
	          description = "Parameter value",
	          baseType = "BOOLEAN") Boolean value,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Make it persistent",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
	  ) throws Exception {
    
    // Rejects the call when the stored value has a base type other than BOOLEAN; a null stored
    // value is accepted.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null && currentValue.getBaseType() != BaseTypes.BOOLEAN) {
    	throw new InvalidRequestException(
  			"Property ["+property+"] in Alert ["+ alertName + "] is not a boolean",
  			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
    }

    // The Boolean is wrapped in a BooleanPrimitive so it can sit in the attribute row with the
    // other primitive types.
    BooleanPrimitive newValue = new BooleanPrimitive(value);
    setAlertParameter(property, alertName, parameterName, newValue, persistent);
  }

  /**
   * Reads a BOOLEAN parameter, following the same three outcomes as the other getters: value, type
   * error or not-found error.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetBooleanAlertParameter",
      description = "Get a boolean alert parameter",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "value",
      description = "Alert parameter value",
      baseType = "BOOLEAN"
  )
  public Boolean GetBooleanAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName
  	  ) throws Exception {
    
    // An unknown property, alert or parameter name has already thrown by the time this returns.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null) {
      if (currentValue.getBaseType() != BaseTypes.BOOLEAN) {
    	throw new InvalidRequestException(
      			"Property ["+property+"] in Alert ["+ alertName + "] is not a boolean",
      			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
      }
      // The cast follows the BOOLEAN base-type check, so the stored object is expected to be a
      // Boolean.
      return (Boolean)currentValue.getValue();
    }
    throw new InvalidRequestException(
            "Alert ["+alertName+"] not found for property ["+ property +"]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
  }

  /**
   * Stores a DATETIME parameter; the value is a Joda DateTime wrapped in a DatetimePrimitive.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "SetDateTimeAlertParameter",
      description = "Set a date alert parameter",
      category = "Alerts")
  public void SetDateTimeAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName,
	  @BrilabexServiceParameter(
	          name = "value",
	          description = "Parameter value",
	          baseType = "DATETIME") DateTime value,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Make it persistent",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
	  ) throws Exception {
    
    // A stored value of any other base type, such as STRING, blocks the update even when it holds
    // a date-like text.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null && currentValue.getBaseType() != BaseTypes.DATETIME) {
    	throw new InvalidRequestException(
  			"Property ["+property+"] in Alert ["+ alertName + "] is not a date",
  			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
    }

    // The DateTime is passed to DatetimePrimitive unchanged, so any time zone it carries goes with
    // it.
    DatetimePrimitive newValue = new DatetimePrimitive(value);
    setAlertParameter(property, alertName, parameterName, newValue, persistent);
  }

  /**
   * Reads a DATETIME parameter as a Joda DateTime after the shared checks.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetDateTimeAlertParameter",
      description = "Get a date alert parameter",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "value",
      description = "Alert parameter value",
      baseType = "DATETIME"
  )
  public DateTime GetDateTimeAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName
  	  ) throws Exception {
    
    // The lookup throws for unknown names, so only the null-value and type cases remain below.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null) {
      if (currentValue.getBaseType() != BaseTypes.DATETIME) {
    	throw new InvalidRequestException(
      			"Property ["+property+"] in Alert ["+ alertName + "] is not a date",
      			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
      }
      // The cast to DateTime is reached only after the base type is confirmed as DATETIME.
      return (DateTime)currentValue.getValue();
    }
    throw new InvalidRequestException(
            "Alert ["+alertName+"] not found for property ["+ property +"]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
  }

  /**
   * Stores a LOCATION parameter by wrapping the Location value in a LocationPrimitive.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "SetLocationAlertParameter",
      description = "Set a location alert parameter",
      category = "Alerts")
  public void SetLocationAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName,
	  @BrilabexServiceParameter(
	          name = "value",
	          description = "Parameter value",
	          baseType = "LOCATION") Location value,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Make it persistent",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
	  ) throws Exception {
    
    // Location parameters can only replace a LOCATION value or an empty one.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null && currentValue.getBaseType() != BaseTypes.LOCATION) {
    	throw new InvalidRequestException(
  			"Property ["+property+"] in Alert ["+ alertName + "] is not a location",
  			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
    }

    // The Location struct is wrapped as given; its coordinates are not checked here.
    LocationPrimitive newValue = new LocationPrimitive(value);
    setAlertParameter(property, alertName, parameterName, newValue, persistent);
  }

  /**
   * Reads a LOCATION parameter as a Location after the shared existence and type checks.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetLocationAlertParameter",
      description = "Get a location alert parameter",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "value",
      description = "Alert parameter value",
      baseType = "LOCATION"
  )
  public Location GetLocationAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName
  	  ) throws Exception {
    
    // Unknown names fail inside getAlertParameter before the checks below.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null) {
      if (currentValue.getBaseType() != BaseTypes.LOCATION) {
    	throw new InvalidRequestException(
      			"Property ["+property+"] in Alert ["+ alertName + "] is not a location",
      			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
      }
      // The stored object is cast to the Location struct only after its base type is confirmed as
      // LOCATION.
      return (Location)currentValue.getValue();
    }
    throw new InvalidRequestException(
            "Alert ["+alertName+"] not found for property ["+ property +"]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
  }

  /**
   * Stores a STRING parameter; unlike the other setters the value needs no conversion beyond
   * wrapping in a StringPrimitive.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "SetStringAlertParameter",
      description = "Set a string alert parameter",
      category = "Alerts")
  public void SetStringAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName,
	  @BrilabexServiceParameter(
	          name = "value",
	          description = "Parameter value",
	          baseType = "STRING") String value,
      @BrilabexServiceParameter(
          name = "persistent",
          description = "Make it persistent",
          baseType = "BOOLEAN",
          aspects = { "defaultValue:false" }) Boolean persistent
	  ) throws Exception {
    
    // Strings can only replace a STRING value or an empty one, so a numeric parameter cannot be
    // set from text here.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null && currentValue.getBaseType() != BaseTypes.STRING) {
    	throw new InvalidRequestException(
  			"Property ["+property+"] in Alert ["+ alertName + "] is not a string",
  			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
    }

    // The string is wrapped as given, with no trimming or length check.
    StringPrimitive newValue = new StringPrimitive(value);
    setAlertParameter(property, alertName, parameterName, newValue, persistent);
  }

  /**
   * Reads a STRING parameter, returning it only when the stored value is of base type STRING.
   */
  @BrilabexServiceDefinition(
      isLocalOnly = true,
      name = "GetStringAlertParameter",
      description = "Get a string alert parameter",
      category = "Alerts")
  @BrilabexServiceResult(
      name = "value",
      description = "Alert parameter value",
      baseType = "STRING"
  )
  public String GetStringAlertParameter(@BrilabexServiceParameter(
          name = "property",
          description = "Property name",
          baseType = "STRING") String property,
      @BrilabexServiceParameter(
          name = "alertName",
          description = "Alert name",
          baseType = "STRING") String alertName,
      @BrilabexServiceParameter(
          name = "parameterName",
          description = "Parameter name",
          baseType = "STRING") String parameterName
  	  ) throws Exception {
    
    // Existence of the property, alert and parameter is checked first by getAlertParameter.
    IPrimitiveType currentValue = getAlertParameter(property, alertName, parameterName);
    if (currentValue != null) {
      if (currentValue.getBaseType() != BaseTypes.STRING) {
    	throw new InvalidRequestException(
      			"Property ["+property+"] in Alert ["+ alertName + "] is not a string",
      			RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
      }
      // The cast to String follows the STRING base-type check above.
      return (String)currentValue.getValue();
    }
    throw new InvalidRequestException(
            "Alert ["+alertName+"] not found for property ["+ property +"]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);      	
  }
  // endregion services for all types of alert parameters
  

  /**
   * Get an alert definition collection for a particular property.  Returns null if no alert exists.
   */
  public AlertDefinitionCollection getAlertDefinitionsForProperty(String propertyName) {
  	// Looks the collection up by property name without checking that the property exists on the
  	// provider; GetAlertDefinitions does that check itself before calling this.
  	return _provider.getAlertConfigurations().getAlertDefinitionsForProperty(propertyName);
  }

  /**
   * Add a new or update an existing alert for a property.
   */
  public void addOrUpdateAlertDefinition(PropertyDefinition property, AlertDefinition alertDefinition) {
	 // Delegates to the provider's configuration, which decides whether the definition is added or
	 // replaces an existing one; nothing is persisted here.
	 _provider.getAlertConfigurations().addOrUpdateAlertDefinition(property, alertDefinition);
  }

  /**
   * Delete an alert for a property.
   */
  public void deleteAlertDefinition(PropertyDefinition property, String alertName) {
	  // Removes the alert from the in-memory configuration only; RemoveAlert persists separately
	  // when asked.
	  _provider.getAlertConfigurations().deleteAlertDefinition(property, alertName);
  }

} //class

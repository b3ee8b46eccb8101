/*
 * Maps property names to the alert definitions configured for them, and each inner collection is
 * keyed by alert name. fromXML and toXML read and write one AlertDefinitions element per property,
 * carrying the property name in its name attribute. fromJSON and toJSON use one JSON array per
 * property key. Lookup, add and delete all go through getAlertDefinitionsForProperty, and
 * mergeAlertConfigurations folds another collection into this one.
 */
package com.brilabex.things.alerts;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertConfigurationCollection extends HashMap<String, AlertDefinitionCollection> {
	
	/**
	 * Each matching child element becomes one entry keyed by its name attribute; if two elements
	 * share a name, the later one replaces the earlier.
	 */
	public static AlertConfigurationCollection fromXML(Element element) throws Exception {
		AlertConfigurationCollection alertConfigurationCollection = new AlertConfigurationCollection();
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.AlertDefinitions.name());
		for(int i = 0; i < nlElements.size(); i++ ) {			
			Element eAlertConfiguration = nlElements.get(i);
			String propertyName = eAlertConfiguration.getAttribute("name");
			AlertDefinitionCollection alertConfiguration = AlertDefinitionCollection.fromXML(eAlertConfiguration);
			
			alertConfigurationCollection.put(propertyName, alertConfiguration);
		}
		return alertConfigurationCollection ;
	}
	
	public AlertDefinitionCollection getAlertDefinitionsForProperty(String propertyName) {
		// if for some reason the alerts reference a deleted property, then it just returns null
		return this.get(propertyName);
	}
	
	/**
	 * Returns null when the property has no collection or when its collection has no definition of
	 * that name.
	 */
	public AlertDefinition getAlertDefinition(String property, String name) throws Exception {
		AlertDefinitionCollection alerts = getAlertDefinitionsForProperty(property);		
		if(alerts != null) {
			AlertDefinition alert = alerts.get(name);
			if(alert != null) {
				return alert;
			}
		} 
		return null;
	}

	public Boolean hasAlertDefinition(String property, String name) throws Exception {
		return this.getAlertDefinition(property, name) != null;
	}

	/**
	 * Creates the inner collection the first time a property is used, then stores the definition
	 * under its own name, replacing any definition with that name.
	 */
	public void addOrUpdateAlertDefinition(PropertyDefinition property, AlertDefinition alertDefinition) {
		AlertDefinitionCollection alerts = getAlertDefinitionsForProperty(property.getName());
		if (alerts == null) {
			alerts = new AlertDefinitionCollection();
			this.put(property.getName(), alerts);
		}
		alerts.put(alertDefinition.getName(), alertDefinition);
	}
	
	/**
	 * Does nothing when the property has no collection; a collection emptied by the removal stays
	 * in the map.
	 */
	public void deleteAlertDefinition(PropertyDefinition property, String alertName) {
		AlertDefinitionCollection alerts = getAlertDefinitionsForProperty(property.getName());
		if(alerts != null) {
			alerts.remove(alertName);
		}
	}
	
	/**
	 * Writes properties in the map's iteration order, not in insertion order.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		
		Iterator<String> propertyNames = this.keySet().iterator();
		while( propertyNames.hasNext()) {
			String propertyName = propertyNames.next();
			AlertDefinitionCollection alertConfiguration = this.get(propertyName);
			
			Element eAlertConfiguration = alertConfiguration.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertDefinitions.name());
			eAlertConfiguration.setAttribute("name", propertyName);
			
			element.appendChild(eAlertConfiguration);
		}
		
		return element;
	}
	
	/**
	 * JSONObject.getNames returns null for an object with no keys, which the guard handles. Keys
	 * whose value is not a JSON array give null from optJSONArray and are skipped.
	 */
	public static AlertConfigurationCollection fromJSON(JSONObject jsonObject) throws Exception {
		AlertConfigurationCollection alertConfigurationCollection = new AlertConfigurationCollection();
		
		String[] propertyNames = JSONObject.getNames(jsonObject);
		if (propertyNames != null) {
			for(String key : propertyNames) {				
				JSONArray jsonAlertConfiguration = jsonObject.optJSONArray(key);
				if (jsonAlertConfiguration != null) {
					AlertDefinitionCollection alertConfiguration = AlertDefinitionCollection.fromJSON(jsonAlertConfiguration);
					alertConfigurationCollection.put(key, alertConfiguration);
				}
			}
		}
		
		return alertConfigurationCollection;
	}
	
	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		
		Iterator<String> propertyNames = this.keySet().iterator();
		while( propertyNames.hasNext()) {
			String propertyName = propertyNames.next();
			AlertDefinitionCollection alertConfiguration = this.get(propertyName);
			
			JSONArray jsonAlertConfiguration = alertConfiguration.toJSON();
			
			json.put(propertyName, jsonAlertConfiguration);
		}
		
		return json;
	}

	/**
	 * Incoming definitions win. For a property already present, putAll overwrites definitions with
	 * the same name and keeps the rest. For a new property, a fresh map is built so later changes
	 * to the source map do not touch this one, though both maps hold the same definition objects.
	 */
	public void mergeAlertConfigurations(AlertConfigurationCollection alerts) {
		for(String propName : alerts.keySet()) {
			AlertDefinitionCollection alertConfiguration = alerts.get(propName);
			if(this.containsKey(propName)) {
				AlertDefinitionCollection existingCollection = this.get(propName);
				existingCollection.putAll(alertConfiguration);
			} else {
				// clone the contents of the alert configuration collection 
				// that way if the source is discarded it does not affect this alert data
				AlertDefinitionCollection clonedConfiguration = new AlertDefinitionCollection();
				for(String definitionName : alertConfiguration.keySet()) {
					clonedConfiguration.put(definitionName, alertConfiguration.get(definitionName));
				}
				this.put(propName, clonedConfiguration);
			}
		}
	}
}

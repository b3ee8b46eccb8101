/*
 * Holds local property bindings keyed by bound property name, and converts them to and from an
 * InfoTable, XML elements and JSON objects. The readers build a fresh collection from serialized
 * input and keep only entries that are not marked remote. The writers emit the name, source thing
 * and source name, which the readers accept back. Because the map is a HashMap, the writers'
 * output follows hash order, not the order in which entries were read or added.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocalPropertyBindingCollection extends HashMap<String, LocalPropertyBinding> {

	/**
	 * Builds one row per binding from that binding's own value collection. If the data shape
	 * lookup throws, the rows go into a bare InfoTable instead, so the caller never sees that
	 * exception.
	 */
	public InfoTable toInfoTable() {
		InfoTable it;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilabexRelationshipTypes.PropertyBinding.name());
		} catch (Exception ex) {
			it = new InfoTable();
		}
		for(LocalPropertyBinding binding: this.values()) {
			it.addRow(binding.toValueCollection());
		}
		return it;
	}

	/**
	 * Reads each PropertyBinding child of element. A later element with the same bound name
	 * replaces the earlier one in the map.
	 */
	public static LocalPropertyBindingCollection fromXML(Element element) throws Exception {
		LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();

		// Gather property bindings of this kind
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.PropertyBinding.name());
		// Only an isRemote attribute of exactly "true" skips an element. DOM returns an empty
		// string for an absent attribute, so elements without one are read as local.
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// check that the isRemote is not true
			if (!eBinding.getAttribute("isRemote").equals("true")) {
				// Instantiate and populate the binding
				LocalPropertyBinding binding = new LocalPropertyBinding();

				// Each field tries its current attribute first and falls back to an older one when
				// it is empty: name then propertyName, sourceThingName then thingReference, and
				// sourceName then sourcePropertyName. For example, propertyName="temp" with no
				// name attribute yields the key "temp".
				String boundName = eBinding.getAttribute("name");
				if(StringUtilities.isNullOrEmpty(boundName)){
					boundName = eBinding.getAttribute("propertyName");
				}
				binding.setName(boundName);
				String boundThing = eBinding.getAttribute("sourceThingName");
				if(StringUtilities.isNullOrEmpty(boundThing)){
					boundThing = eBinding.getAttribute("thingReference");
				}
				binding.setSourceThingName(boundThing);
				String sourceName = eBinding.getAttribute("sourceName");
				if(StringUtilities.isNullOrEmpty(sourceName)){
					sourceName = eBinding.getAttribute("sourcePropertyName");
				}
				binding.setSourceName(sourceName);

				// Place the binding into the collection
				bindings.put(boundName, binding);
			}
		}
		return bindings;
	}

	/**
	 * Writes one PropertyBinding child per entry under a new element called name. No isRemote
	 * attribute is written, so fromXML reads the output back as local.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);

		// Build xml for all serializable bindings
		for (String boundName : this.keySet()) {
			Element eBinding = doc.createElement(BrilabexRelationshipTypes.PropertyBinding.name());
			LocalPropertyBinding binding = this.get(boundName);
			eBinding.setAttribute("name",boundName);
			eBinding.setAttribute("sourceThingName",binding.getSourceThingName());
			eBinding.setAttribute("sourceName",binding.getSourceName());
			element.appendChild(eBinding);
		}
		return element;
	}
	/**
	 * Uses each top-level key as the bound name and ignores any inner name field. An empty object
	 * makes JSONObject.getNames return null, which yields an empty collection. An isRemote value
	 * of true skips the entry, and a missing isRemote defaults to false.
	 */
	public static LocalPropertyBindingCollection fromJSON(JSONObject jsonObject) throws Exception {
		LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();

		// Gather property bindings of this kind
		String[] keyNames = JSONObject.getNames(jsonObject);
		if(keyNames != null){
			for(String key : keyNames){
				// getJSONObject throws when a value is not a JSON object, so one malformed entry
				// aborts the whole read.
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				//check if it isRemote is false
				if (!jsonBinding.optBoolean("isRemote",false)) {
					// Instantiate and populate the binding
					LocalPropertyBinding binding = new LocalPropertyBinding();
					binding.setName(key);
					// optString returns an empty string for a missing key, so the fallback to
					// thingReference runs whenever sourceThingName is absent or empty.
					String boundThing = jsonBinding.optString("sourceThingName");
					if(StringUtilities.isNullOrEmpty(boundThing)){
						boundThing = jsonBinding.optString("thingReference");
						
					}
					if( null == boundThing ) {
						boundThing = "";
					}
					binding.setSourceThingName(boundThing);
	
					String sourceName = jsonBinding.optString("sourceName");
					if(StringUtilities.isNullOrEmpty(sourceName)){
						sourceName = jsonBinding.optString("sourcePropertyName");
					}
					if(null == sourceName) {
						sourceName = "";
					}
					binding.setSourceName(sourceName);
	
					// Place the binding into the collection
					bindings.put(key, binding);
				}
			}
		}
		return bindings;
	}

	/**
	 * Writes one object per entry, keyed by bound name. sourceThingName and sourceName are left
	 * out when empty, and fromJSON reads them back as empty strings through optString.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		// Build json for bindings
		for (String boundName : this.keySet()) {
			LocalPropertyBinding binding = this.get(boundName);
			JSONObject jsonBinding = JSONUtilities.createJSON();
			jsonBinding.put("name",boundName);
			if(StringUtilities.isNonEmpty(binding.getSourceThingName())){
				jsonBinding.put("sourceThingName",binding.getSourceThingName());
			}
			if(StringUtilities.isNonEmpty(binding.getSourceName())){
				jsonBinding.put("sourceName",binding.getSourceName());
			}
			json.put(boundName,jsonBinding);
		}
		return json;
	}

}

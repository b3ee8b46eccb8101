/*
 * Holds remote event bindings keyed by bound name, and moves them between an InfoTable, two XML
 * layouts and JSON. fromLegacyXML pulls entries out of GenericBinding elements, while fromXML
 * reads the dedicated RemoteEventBinding elements that toXML writes. Only the name and source name
 * are carried. The writers iterate a HashMap, so their output order is not insertion order.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteEventBindingCollection extends HashMap<String, RemoteEventBinding> {

	/**
	 * Fills one row per binding from toValueCollection. If the data shape lookup fails, this falls
	 * back to a bare InfoTable rather than passing the exception on.
	 */
	public InfoTable toInfoTable() {
		InfoTable it;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilabexRelationshipTypes.RemoteEventBinding.name());
		} catch (Exception ex) {
			it = new InfoTable();
		}
		for(RemoteEventBinding binding: this.values()) {
			it.addRow(binding.toValueCollection());
		}
		return it;
	}

	/**
	 * Reads GenericBinding children, the same elements the remote property and remote service
	 * legacy readers scan. It keeps every element whose isRemote attribute is anything other than
	 * exactly "false", including an absent one, which DOM reports as an empty string.
	 */
	public static RemoteEventBindingCollection fromLegacyXML(Element element) throws Exception {
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();

		// Gather event bindings of this kind
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.GenericBinding.name());
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// check that the isRemote is not false
			if (!eBinding.getAttribute("isRemote").equals("false")) {
				// Instantiate and populate the binding
				RemoteEventBinding binding = new RemoteEventBinding();

				// The bound name falls back to propertyName, and the source name to
				// sourcePropertyName, when the newer attribute is empty. A repeated bound name
				// overwrites the earlier entry.
				String boundName = eBinding.getAttribute("name");
				if(StringUtilities.isNullOrEmpty(boundName)){
					boundName = eBinding.getAttribute("propertyName");
				}
				binding.setName(boundName);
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
	 * Reads RemoteEventBinding children with no isRemote filter, since the tag alone marks them as
	 * remote. Fields use the same fallbacks as the legacy reader, and a repeated name replaces the
	 * earlier binding.
	 */
	public static RemoteEventBindingCollection fromXML(Element element) throws Exception {
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();

		// Gather event bindings of this kind
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.RemoteEventBinding.name());
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// Instantiate and populate the binding
			RemoteEventBinding binding = new RemoteEventBinding();

			String boundName = eBinding.getAttribute("name");
			if(StringUtilities.isNullOrEmpty(boundName)){
				boundName = eBinding.getAttribute("propertyName");
			}
			binding.setName(boundName);
			String sourceName = eBinding.getAttribute("sourceName");
			if(StringUtilities.isNullOrEmpty(sourceName)){
				sourceName = eBinding.getAttribute("sourcePropertyName");
			}
			binding.setSourceName(sourceName);

			// Place the binding into the collection
			bindings.put(boundName, binding);
		}
		return bindings;
	}

	/**
	 * Writes only the name and sourceName attributes for each entry, which is exactly what fromXML
	 * reads.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);

		// Build xml for all serializable bindings
		for (String boundName : this.keySet()) {
			Element eBinding = doc.createElement(BrilabexRelationshipTypes.RemoteEventBinding.name());
			RemoteEventBinding binding = this.get(boundName);
			eBinding.setAttribute("name",boundName);
			eBinding.setAttribute("sourceName",binding.getSourceName());
			element.appendChild(eBinding);
		}
		return element;
	}
	/**
	 * Top-level keys become bound names, and any inner name field is ignored. getNames returns
	 * null for an empty object, which leaves the collection empty. A value that is not a JSON
	 * object makes getJSONObject throw and aborts the read.
	 */
	public static RemoteEventBindingCollection fromJSON(JSONObject jsonObject) throws Exception {
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
		// Gather event bindings of this kind
		String[] keyNames = JSONObject.getNames(jsonObject);
		if(keyNames != null){
			for(String key : keyNames){
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				// Instantiate and populate the binding
				RemoteEventBinding binding = new RemoteEventBinding();
				binding.setName(key);
				// A missing sourceName key reads as an empty string through optString, so
				// sourcePropertyName is tried next.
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
		return bindings;
	}

	/**
	 * Emits name for each entry, and sourceName only when it is non-empty. fromJSON reads an
	 * omitted sourceName back as an empty string.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();

		// Build json for bindings
		for (String boundName : this.keySet()) {
			RemoteEventBinding binding = this.get(boundName);
			JSONObject jsonBinding = JSONUtilities.createJSON();
			jsonBinding.put("name",boundName);
			if(StringUtilities.isNonEmpty(binding.getSourceName())){
				jsonBinding.put("sourceName",binding.getSourceName());
			}
			json.put(boundName,jsonBinding);
		}
		return json;
	}

}

/*
 * Holds remote service bindings keyed by bound name, and converts them between an InfoTable,
 * legacy and current XML, and JSON. Besides the name and source name, the current XML and JSON
 * forms carry a queue flag and a timeout. The readers default these to false and 0 when a value is
 * missing or unreadable. The legacy reader takes only the name and source name from GenericBinding
 * elements. The writers follow HashMap iteration order.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteServiceBindingCollection extends HashMap<String, RemoteServiceBinding> {

	/**
	 * Adds one row per binding from toValueCollection. If the data shape lookup throws, the rows
	 * go into a bare InfoTable instead.
	 */
	public InfoTable toInfoTable() {
		InfoTable it;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilabexRelationshipTypes.RemoteServiceBinding.name());
		} catch (Exception ex) {
			it = new InfoTable();
		}
		for(RemoteServiceBinding binding: this.values()) {
			it.addRow(binding.toValueCollection());
		}
		return it;
	}

	/**
	 * Keeps each GenericBinding child whose isRemote is not exactly "false", including elements
	 * with no such attribute, since DOM returns an empty string for it. enableQueue and timeout
	 * are not set here.
	 */
	public static RemoteServiceBindingCollection fromLegacyXML(Element element) throws Exception {
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();

		// Gather generic bindings
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.GenericBinding.name());
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// check that the isRemote is not false
			if (!eBinding.getAttribute("isRemote").equals("false")) {
				// Instantiate and populate the binding
				RemoteServiceBinding binding = new RemoteServiceBinding();

				// The bound name falls back to propertyName, and the source name to
				// sourcePropertyName, when empty. A repeated bound name replaces the earlier
				// binding.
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
	 * Reads RemoteServiceBinding children with no isRemote filter. It uses the same name fallbacks
	 * as the legacy reader and also reads enableQueue and timeout.
	 */
	public static RemoteServiceBindingCollection fromXML(Element element) throws Exception {
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();

		// Gather service bindings of this kind
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.RemoteServiceBinding.name());
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// Instantiate and populate the binding
			RemoteServiceBinding binding = new RemoteServiceBinding();

			String boundName = eBinding.getAttribute("name");
			if(StringUtilities.isNullOrEmpty(boundName)){
				boundName = eBinding.getAttribute("propertyName");
			}
			binding.setName(boundName);
			String sourceName = eBinding.getAttribute("sourceName");
			if(StringUtilities.isNullOrEmpty(sourceName)){
				sourceName = eBinding.getAttribute("sourcePropertyName");
			}
			try{
				// Boolean.valueOf returns true only for "true", ignoring case, so an absent or
				// misspelled value gives false.
				binding.setEnableQueue(Boolean.valueOf(eBinding.getAttribute("enableQueue")));
			} catch(Exception ex){
				binding.setEnableQueue(false);
			}
			try{
				// An absent or non-numeric timeout fails Integer.valueOf and becomes 0. For
				// example, "15" gives 15.
				binding.setTimeout(Integer.valueOf(eBinding.getAttribute("timeout")));
			} catch(Exception ex){
				binding.setTimeout(0);
			}
			binding.setSourceName(sourceName);

			// Place the binding into the collection
			bindings.put(boundName, binding);
		}
		return bindings;
	}

	/**
	 * Writes enableQueue as "true" or "false" and timeout as a decimal integer, which fromXML
	 * parses back to the same values.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);

		// Build xml for all serializable bindings
		for (String boundName : this.keySet()) {
			Element eBinding = doc.createElement(BrilabexRelationshipTypes.RemoteServiceBinding.name());
			RemoteServiceBinding binding = this.get(boundName);
			eBinding.setAttribute("name",boundName);
			eBinding.setAttribute("sourceName",binding.getSourceName());
			eBinding.setAttribute("enableQueue",Boolean.toString(binding.getEnableQueue()));
			eBinding.setAttribute("timeout",Integer.toString(binding.getTimeout()));

			element.appendChild(eBinding);
		}
		return element;
	}

	/**
	 * Keys become bound names. An empty object yields null from getNames and therefore an empty
	 * collection. optBoolean and optInt supply false and 0 when enableQueue or timeout is missing.
	 */
	public static RemoteServiceBindingCollection fromJSON(JSONObject jsonObject) throws Exception {
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
		// Gather service bindings of this kind
		String[] keyNames = JSONObject.getNames(jsonObject);
		if(keyNames != null){
			for(String key : keyNames){
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				// Instantiate and populate the binding
				RemoteServiceBinding binding = new RemoteServiceBinding();
				binding.setName(key);
				// optString gives an empty string for a missing sourceName, so sourcePropertyName
				// is tried next.
				String sourceName = jsonBinding.optString("sourceName");
				if(StringUtilities.isNullOrEmpty(sourceName)){
					sourceName = jsonBinding.optString("sourcePropertyName");
				}
				if(null == sourceName) {
					sourceName = "";
				}
				binding.setEnableQueue(jsonBinding.optBoolean("enableQueue",false));
				binding.setTimeout(jsonBinding.optInt("timeout",0));
				binding.setSourceName(sourceName);

				// Place the binding into the collection
				bindings.put(key, binding);
			}
		}
		return bindings;
	}

	/**
	 * Always writes name, enableQueue and timeout, and writes sourceName only when it is
	 * non-empty. fromJSON reads an omitted sourceName back as an empty string.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		// Build json for bindings
		for (String boundName : this.keySet()) {
			RemoteServiceBinding binding = this.get(boundName);
			JSONObject jsonBinding = JSONUtilities.createJSON();
			jsonBinding.put("name",boundName);
			if(StringUtilities.isNonEmpty(binding.getSourceName())){
				jsonBinding.put("sourceName",binding.getSourceName());
			}
			jsonBinding.put("enableQueue",binding.getEnableQueue());
			jsonBinding.put("timeout",binding.getTimeout());
			json.put(boundName,jsonBinding);
		}
		return json;
	}

}

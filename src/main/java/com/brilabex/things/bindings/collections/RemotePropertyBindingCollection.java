/*
 * Holds remote property bindings keyed by bound name, and converts them between an InfoTable,
 * legacy and current XML, and JSON. Beyond the name and source name, the current XML and JSON
 * forms carry push type, push threshold, fold type and timeout. Each reader substitutes a default
 * when one of those values is missing or does not parse, so bad values do not fail the read. The
 * legacy reader sets only the name and source name. The writers follow HashMap iteration order.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.FoldTypes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemotePropertyBindingCollection extends HashMap<String, RemotePropertyBinding> {

	/**
	 * Adds one row per binding from toValueCollection. If the data shape cannot be created, the
	 * rows go into a bare InfoTable instead.
	 */
	public InfoTable toInfoTable() {
		InfoTable it;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilabexRelationshipTypes.RemotePropertyBinding.name());
		} catch (Exception ex) {
			it = new InfoTable();
		}
		for(RemotePropertyBinding binding: this.values()) {
			it.addRow(binding.toValueCollection());
		}
		return it;
	}

	/**
	 * Scans GenericBinding children and keeps those whose isRemote is not exactly "false". An
	 * absent attribute reads as empty and is kept. The push settings and timeout are not set here.
	 */
	public static RemotePropertyBindingCollection fromLegacyXML(Element element) throws Exception {
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();

		// Gather property bindings of this kind
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.GenericBinding.name());
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// check that the isRemote is not false
			if (!eBinding.getAttribute("isRemote").equals("false")) {
				// Instantiate and populate the binding
				RemotePropertyBinding binding = new RemotePropertyBinding();

				// Attribute fallbacks are name then propertyName, and sourceName then
				// sourcePropertyName. A repeated bound name overwrites the earlier binding.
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
	 * Reads RemotePropertyBinding children without an isRemote filter. Each of the four extra
	 * settings is parsed inside its own guard, so a bad value falls back to a default instead of
	 * failing the read.
	 */
	public static RemotePropertyBindingCollection fromXML(Element element) throws Exception {
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();

		// Gather property bindings of this kind
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.RemotePropertyBinding.name());
		for (int i = 0; i < nlElements.size(); i++) {
			// Expecting a binding entity
			Element eBinding = nlElements.get(i);
			// Instantiate and populate the binding
			RemotePropertyBinding binding = new RemotePropertyBinding();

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
			try{
				// An absent or non-numeric timeout makes Integer.valueOf throw, which gives 0. For
				// example, "30" gives 30.
				binding.setTimeout(Integer.valueOf(eBinding.getAttribute("timeout")));
			} catch(Exception ex){
				binding.setTimeout(0);
			}
			try{
				// pushType must match a DataChangeType constant name exactly, with no case
				// conversion, or it becomes VALUE.
				binding.setPushType(DataChangeType.valueOf(eBinding.getAttribute("pushType")));
			} catch(Exception ex){
				binding.setPushType(DataChangeType.VALUE);
			}

			try{
				// Double.parseDouble reads back what toXML writes, for example "0.5". An absent
				// attribute reads as empty, fails to parse, and becomes 0.
				binding.setPushThreshold(Double.parseDouble(eBinding.getAttribute("pushThreshold")));
			} catch(Exception ex){
				binding.setPushThreshold(0d);
			}
			try{
				// foldType is uppercased before the lookup, so "none" resolves to NONE. An unknown
				// name throws and also gives NONE.
				binding.setFoldType(FoldTypes.valueOf(eBinding.getAttribute("foldType").toUpperCase()));
			} catch(Exception ex){
				binding.setFoldType(FoldTypes.NONE);
			}

			// Place the binding into the collection
			bindings.put(boundName, binding);
		}
		return bindings;
	}

	/**
	 * Writes every field that fromXML reads, with pushThreshold as a decimal string and timeout as
	 * an integer string. A null push type, threshold or fold type makes the method call on it
	 * throw here.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);

		// Build xml for all serializable bindings
		for (String boundName : this.keySet()) {
			Element eBinding = doc.createElement(BrilabexRelationshipTypes.RemotePropertyBinding.name());
			RemotePropertyBinding binding = this.get(boundName);
			eBinding.setAttribute("name",boundName);
			eBinding.setAttribute("sourceName",binding.getSourceName());
			eBinding.setAttribute("pushType",binding.getPushType().name());
			eBinding.setAttribute("pushThreshold",binding.getPushThreshold().toString());
			eBinding.setAttribute("foldType", binding.getFoldType().toString());
			eBinding.setAttribute("timeout",Integer.toString(binding.getTimeout()));
			element.appendChild(eBinding);
		}

		return element;
	}

	/**
	 * Keys become bound names, and getNames returns null for an empty object, which leaves the
	 * collection empty. A missing threshold or timeout defaults to 0 through optDouble and optInt.
	 */
	public static RemotePropertyBindingCollection fromJSON(JSONObject jsonObject) throws Exception {
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();

		// Gather property bindings of this kind
		String[] keyNames = JSONObject.getNames(jsonObject);
		if(keyNames != null){
			for(String key : keyNames){
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				// Instantiate and populate the binding
				RemotePropertyBinding binding = new RemotePropertyBinding();
				binding.setName(key);
				String sourceName = jsonBinding.optString("sourceName");
				if(StringUtilities.isNullOrEmpty(sourceName)){
					sourceName = jsonBinding.optString("sourcePropertyName");
				}
				if(null == sourceName) {
					sourceName = "";
				}
				binding.setSourceName(sourceName);
				try{
					// optString returns an empty string for a missing key, and valueOf rejects it,
					// so an absent pushType becomes VALUE. A present value must match a constant
					// name exactly.
					binding.setPushType(DataChangeType.valueOf(jsonBinding.optString("pushType")));
				} catch(Exception ex){
					binding.setPushType(DataChangeType.VALUE);
				}

				binding.setPushThreshold(jsonBinding.optDouble("pushThreshold",0));
				try{
					// Uppercased like the XML reader, so "none" maps to NONE. Absent or unknown
					// values also give NONE.
					binding.setFoldType(FoldTypes.valueOf(jsonBinding.optString("foldType").toUpperCase()));
				} catch(Exception ex){
					binding.setFoldType(FoldTypes.NONE);
				}
				binding.setTimeout(jsonBinding.optInt("timeout",0));

				// Place the binding into the collection
				bindings.put(key, binding);
			}
		}
		return bindings;
	}

	/**
	 * Always writes name, pushType, pushThreshold, timeout and foldType, using enum names for the
	 * two enums. sourceName is left out when empty, and fromJSON reads it back as an empty string.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();

		// Build json for bindings
		for (String boundName : this.keySet()) {
			RemotePropertyBinding binding = this.get(boundName);
			JSONObject jsonBinding = JSONUtilities.createJSON();
			jsonBinding.put("name",boundName);
			jsonBinding.put("pushType",binding.getPushType().name());
			jsonBinding.put("pushThreshold",binding.getPushThreshold());
			jsonBinding.put("timeout",binding.getTimeout());
			if(StringUtilities.isNonEmpty(binding.getSourceName())){
				jsonBinding.put("sourceName",binding.getSourceName());
			}
			jsonBinding.put("foldType",binding.getFoldType().name());
			json.put(boundName,jsonBinding);
		}
		return json;
	}

}

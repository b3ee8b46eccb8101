/*
 * Holds a named library of script functions: a class name and a collection of function
 * definitions, on top of the root-entity fields the base class reads and writes. fromXML/toXML and
 * fromJSON/toJSON are the persistence round trips. Each hands the root fields to base-class
 * helpers and the definitions to FunctionDefinitionCollection. createXMLMetadata and
 * createJSONMetadata build a separate description of the library and its functions, exposed as the
 * two annotated services. toValueCollection feeds toInfoTable, which wraps those values as a
 * single row.
 */
package com.brilabex.scriptfunctionlibraries;

import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

import org.slf4j.Logger;

public class ScriptFunctionLibrary extends ExtensibleRootEntity {
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ScriptFunctionLibrary.class);
	/**
	 * Starts as an empty collection, so getFunctionNames and the serializers work on a new
	 * library; fromXML and fromJSON replace it only when the source holds definitions.
	 */
	protected FunctionDefinitionCollection _functionDefinitions;
	protected String _className;

	public ScriptFunctionLibrary() {
		_functionDefinitions = new FunctionDefinitionCollection();
		_className = "";
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String value) {
		_className = value;
	}

	public FunctionDefinitionCollection getFunctionDefinitions() {
		return _functionDefinitions;
	}

	public void setFunctionDefinitions(FunctionDefinitionCollection value) {
		_functionDefinitions = value;
	}

	/**
	 * Names come in the iteration order of the collection's values; an empty collection gives an
	 * empty list.
	 */
	public ArrayList<String> getFunctionNames() {
		ArrayList<String> functions = new ArrayList<String>();
		for (FunctionDefinition function : _functionDefinitions.values())
			functions.add(function.getName());
		return functions;
	}

	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();
		values.put("className", new com.brilabex.types.primitives.StringPrimitive(getClassName()));
		return values;
	}

	/**
	 * Builds a one-row table shaped by the ScriptFunctionLibrary type and filled from
	 * toValueCollection. If creating the table or adding the row throws, the exception is dropped
	 * and null is returned, so callers must handle null.
	 */
	public InfoTable toInfoTable() {
		try {
			InfoTable it = com.brilabex.data.util.InfoTableInstanceFactory
					.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibrary);
			it.addRow(toValueCollection());
			return it;
		} catch (Exception ex) {
		}
		return null;
	}

	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibrary;
	}

	@BrilabexServiceDefinition(name = "GetFunctionDefinitionsAsJSON", description = "Get the function metadata in JSON format", category = "ScriptFunctions")
	@BrilabexServiceResult(name = "Result", description = "Instance metadata", baseType = "JSON")
	public org.json.JSONObject GetFunctionDefinitionsAsJSON() throws Exception {
		return createJSONMetadata();
	}

	@BrilabexServiceDefinition(name = "GetFunctionDefinitionsAsXML", description = "Get the function metadata in XML format", category = "ScriptFunctions")
	@BrilabexServiceResult(name = "Result", description = "Function metadata", baseType = "XML")
	public org.w3c.dom.Document GetFunctionDefinitionsAsXML() throws Exception {
		return createXMLMetadata();
	}

	/**
	 * Produces a Metadata root carrying name, description, type and isSystemObject attributes,
	 * with the flag written as the text "true" or "false". Each function definition becomes one
	 * child element, nested under a FunctionDefinitions element.
	 */
	public org.w3c.dom.Document createXMLMetadata() throws Exception {
		org.w3c.dom.Document doc = com.brilabex.common.utils.XMLUtilities.createDocument();
		org.w3c.dom.Element elementMetadata = doc.createElement("Metadata");
		doc.appendChild(elementMetadata);

		elementMetadata.setAttribute("name", getName());
		elementMetadata.setAttribute("description", getDescription());
		elementMetadata.setAttribute("type", getEntityType().name());
		elementMetadata.setAttribute("isSystemObject", Boolean.toString(isSystemObject()));

		org.w3c.dom.Element elementFunctions = doc
				.createElement(RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinitions.name());
		elementMetadata.appendChild(elementFunctions);

		for (FunctionDefinition functionDefinition : getFunctionDefinitions().values()) {
			org.w3c.dom.Element elementFunctionDefinition = functionDefinition.toXML(doc,
					RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinition.name());
			elementFunctions.appendChild(elementFunctionDefinition);
		}
		return doc;
	}

	public org.json.JSONObject createJSONMetadata() throws Exception {
		org.json.JSONObject jsonObject = com.brilabex.common.utils.JSONUtilities.createJSON();
		org.json.JSONObject jsonFunctions = com.brilabex.common.utils.JSONUtilities.createJSON();

		jsonObject.put("name", getName());
		jsonObject.put("description", getDescription());
		jsonObject.put("type", getEntityType().name());
		jsonObject.put("isSystemObject", isSystemObject());
		// The nested functions object is attached before it is filled. This works because org.json
		// keeps the object reference, so the puts in the loop below appear in the result.
		jsonObject.put("functionDefinitions", jsonFunctions);

		for (FunctionDefinition functionDefinition : getFunctionDefinitions().values()) {
			org.json.JSONObject jsonFunctionDefinition = functionDefinition.toJSON();
			// Functions are keyed by name, so two definitions with the same name leave only the
			// one iterated last.
			jsonFunctions.put(functionDefinition.getName(), jsonFunctionDefinition);
		}

		return jsonObject;
	}

	/**
	 * Root fields are read first, then className; DOM getAttribute yields an empty string when the
	 * attribute is absent. Without a FunctionDefinitions child, the empty collection created by
	 * the constructor stays in place.
	 */
	public static ScriptFunctionLibrary fromXML(org.w3c.dom.Element element) throws Exception {
		ScriptFunctionLibrary entity = new ScriptFunctionLibrary();
		entity.readRootEntityFromXML(element);
		entity.setClassName(element.getAttribute("className"));

		org.w3c.dom.Element eFunctionDefinitions = com.brilabex.common.utils.XMLUtilities.getChildElementByTagName(
				element, RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinitions.name());
		if (eFunctionDefinitions != null) {
			entity.setFunctionDefinitions(FunctionDefinitionCollection.fromXML(eFunctionDefinitions));
		}
		entity.readFileResourceCollectionsFromXML(element);
		return entity;
	}

	/**
	 * Always writes a FunctionDefinitions child, even for an empty collection, which is the
	 * element fromXML looks for.
	 */
	public org.w3c.dom.Element toXML(org.w3c.dom.Document doc, String name) throws Exception {
		org.w3c.dom.Element element = doc.createElement(name);
		writeRootEntityToXML(element);
		element.setAttribute("className", getClassName());
		element.appendChild(getFunctionDefinitions()
				.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinitions.name()));
		return element;
	}

	/**
	 * className is read with getString, so a missing key throws a JSONException.
	 * functionDefinitions is optional, and when it is absent the library has no functions.
	 */
	public static ScriptFunctionLibrary fromJSON(org.json.JSONObject jsonObject) throws Exception {
		ScriptFunctionLibrary entity = new ScriptFunctionLibrary();
		entity.readRootEntityFromJSON(jsonObject);
		entity.setClassName(jsonObject.getString("className"));
		org.json.JSONObject jsonFunctionDefinitions = jsonObject.optJSONObject("functionDefinitions");
		if (jsonFunctionDefinitions != null) {
			entity.setFunctionDefinitions(FunctionDefinitionCollection.fromJSON(jsonFunctionDefinitions));
		}
		return entity;
	}

	public org.json.JSONObject toJSON() throws Exception {
		org.json.JSONObject jsonObject = com.brilabex.common.utils.JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);
		jsonObject.put("className", getClassName());
		jsonObject.put("functionDefinitions", getFunctionDefinitions().toJSON());
		return jsonObject;
	}
}

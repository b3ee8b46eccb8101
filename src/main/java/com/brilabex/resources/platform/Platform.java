/*
 * Exposes platform metadata as services: every style and state definition serialized to JSON keyed
 * by name, entity counts per type, and the base types and aspects valid for a given kind of
 * definition. The base-type and aspect services compare a characteristic string case-insensitively
 * against relationship type names to pick one predefined list. They hand that list to a protected
 * helper that builds a two-column InfoTable sorted by name. An unrecognized characteristic yields
 * an InfoTable created with no fields and no rows.
 */
package com.brilabex.resources.platform;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.states.StateDefinition;
import com.brilabex.ux.styles.StyleDefinition;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Platform extends Resource {

	@BrilabexServiceDefinition(name = "GetAllStyleDefinitions", description = "Return a list of all style definitions", category = "StyleDefinitions")
	@BrilabexServiceResult(name = "result", description = "List of style definitions", baseType = "JSON")
	public JSONObject GetAllStyleDefinitions() throws Exception {
		// Each definition becomes one property named after the definition; JSONObject.put replaces
		// an earlier entry with the same name, so the last one iterated wins.
		JSONObject jsonResult = JSONUtilities.createJSON();
		JSONObject jsonObject;
		for (Object entity : StyleDefinitionManager.getInstance().getEntityCollection().values()) {
			// The cast expects the style manager's collection to hold StyleDefinition objects; any
			// other entry would raise ClassCastException.
			StyleDefinition styleDefinition = (StyleDefinition) entity;
			jsonObject = styleDefinition.toJSON();
			jsonResult.put(styleDefinition.getName(), jsonObject);
		}
		return jsonResult;
	}

	@BrilabexServiceDefinition(name = "GetAllStateDefinitions", description = "Return a list of all state definitions", category = "StateDefinitions")
	@BrilabexServiceResult(name = "result", description = "List of state definitions", baseType = "JSON")
	public JSONObject GetAllStateDefinitions() throws Exception {
		// Same shape as GetAllStyleDefinitions, reading the state definition manager instead of
		// the style one.
		JSONObject jsonResult = JSONUtilities.createJSON();
		JSONObject jsonObject;
		for (Object entity : StateDefinitionManager.getInstance().getEntityCollection().values()) {
			StateDefinition stateDefinition = (StateDefinition) entity;
			jsonObject = stateDefinition.toJSON();
			jsonResult.put(stateDefinition.getName(), jsonObject);
		}
		return jsonResult;
	}
	
	@BrilabexServiceDefinition(name = "GetEntityCount", description = "Return a list of entity types and a count of how many are implemented", category = "Entities")
	@BrilabexServiceResult(name = "result", description = "List of entity types", baseType = "INFOTABLE", aspects = { "dataShape:EntityCount" })
	public InfoTable GetEntityCount(@BrilabexServiceParameter(name = "type", description = "Entity type (*, Things, DataShapes, etc.)", baseType = "STRING") String type, @BrilabexServiceParameter(name = "modelTags", description = "Model Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection modelTags) throws Exception {
		// A null, empty or wildcard type asks for counts of every entity type; modelTags is passed
		// on unchanged in both branches.
		if (StringUtilities.isNullOrEmptyOrWildcard(type)) {
			return BrilaBexEntityManager.getInstance().getAllEntityCounts(modelTags);
		}
		return BrilaBexEntityManager.getInstance().getEntityCount(type, modelTags);
	}

	@BrilabexServiceDefinition(name = "GetBaseTypes", description = "Return a list of valid base types", category = "BaseTypes")
	@BrilabexServiceResult(name = "result", description = "List of base types", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
	public InfoTable GetBaseTypes(@BrilabexServiceParameter(name = "characteristic", description = "Usage type (PropertyDefinition, FieldDefinition, etc.)", baseType = "STRING") String characteristic) throws Exception {
		// A literal asterisk returns the full base type list. Any other value is compared
		// case-insensitively against relationship type names, so fielddefinitions matches
		// FieldDefinitions.
		if (characteristic.equalsIgnoreCase("*")) {
			return createBaseTypeInfoTableFromList(BaseTypes.GetBaseTypeList());
		}
		if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
			return createBaseTypeInfoTableFromList(BaseTypes.GetPropertyDefinitionBaseTypeList());
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name())) {
			return createBaseTypeInfoTableFromList(BaseTypes.GetParameterDefinitionBaseTypeList());
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name())) {
			return createBaseTypeInfoTableFromList(BaseTypes.GetFieldDefinitionBaseTypeList());
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ResultTypes.name())) {
			return createBaseTypeInfoTableFromList(BaseTypes.GetResultTypeBaseTypeList());
		}
		else
			return (new InfoTable());
	}

	@BrilabexServiceDefinition(name = "GetAspects", description = "Return a list of valid aspects", category = "Aspects")
	@BrilabexServiceResult(name = "result", description = "List of aspects", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
	public InfoTable GetAspects(@BrilabexServiceParameter(name = "baseType", description = "Base type (STRING, NUMBER, BOOLEAN, etc.)", baseType = "STRING") String baseType, @BrilabexServiceParameter(name = "characteristic", description = "Usage type (PropertyDefinition, FieldDefinition, etc.)", baseType = "STRING") String characteristic) throws Exception {
		// The wildcard and RootEntities pass a null base type, so their tables hold only the
		// listed aspects. The other characteristics also add the aspects specific to baseType.
		if (characteristic.equalsIgnoreCase("*")) {
			return createAspectInfoTableFromList(Aspects.ALL_ASPECTS, null);
		}
		if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
			return createAspectInfoTableFromList(Aspects.PROPERTY_DEFINITION_ASPECTS, baseType);
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name())) {
			return createAspectInfoTableFromList(Aspects.EVENT_DEFINITION_ASPECTS, baseType);
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name())) {
			return createAspectInfoTableFromList(Aspects.SERVICE_DEFINITION_ASPECTS, baseType);
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name())) {
			return createAspectInfoTableFromList(Aspects.PARAMETER_DEFINITION_ASPECTS, baseType);
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name())) {
			return createAspectInfoTableFromList(Aspects.FIELD_DEFINITION_ASPECTS, baseType);
		}
		else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.RootEntities.name())) {
			return createAspectInfoTableFromList(Aspects.ROOT_ENTITY_ASPECTS, null);
		}
		else
			return (new InfoTable());
	}

	/**
	 * Builds a name/description table with one row per list entry, then sorts the rows by name.
	 * For example, NUMBER gives the name NUMBER and the description Built In Base Type: NUMBER.
	 */
	protected InfoTable createBaseTypeInfoTableFromList(ArrayList<String> list) {
		InfoTable infoTable = new InfoTable();
		infoTable.addField(new com.brilabex.metadata.FieldDefinition("name", BaseTypes.STRING));
		infoTable.addField(new com.brilabex.metadata.FieldDefinition("description", BaseTypes.STRING));
		
		for (String baseType : list) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(baseType));
			values.put("description", new StringPrimitive("Built In Base Type: " + baseType));
			infoTable.addRow(values);
		}
		
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true));
		infoTable.sortRows(sorters);
		
		return infoTable;
	}

	/**
	 * Builds a name/baseType table from the given aspect map, where each row's baseType is the
	 * name of the BaseTypes value that aspect maps to. A non-null baseType appends a second batch
	 * of rows taken from ASPECTS_BY_BASETYPE for that type.
	 */
	protected InfoTable createAspectInfoTableFromList(HashMap<String, BaseTypes> list, String baseType) {
		InfoTable infoTable = new InfoTable();
		infoTable.addField(new com.brilabex.metadata.FieldDefinition("name", BaseTypes.STRING));
		infoTable.addField(new com.brilabex.metadata.FieldDefinition("baseType", BaseTypes.STRING));
		
		// HashMap key order is unspecified, so the insertion order of these rows carries no
		// meaning until the sort at the end.
		for (String aspectName : list.keySet()) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(aspectName));
			values.put("baseType", new StringPrimitive(list.get(aspectName).name()));
			infoTable.addRow(values);
		}
		
		// Add the aspects specific to the requested base type
		if (baseType != null) {
			// baseType must spell a BaseTypes constant exactly as declared; unlike the
			// characteristic checks, this lookup is case-sensitive.
			BaseTypes actualBaseType = BaseTypes.valueOf(baseType);
			HashMap<String, BaseTypes> aspectCollection = Aspects.ASPECTS_BY_BASETYPE.get(actualBaseType);
			
			// This loop does not check whether a name was already added from the first map, so an
			// aspect present in both maps is added as a second row.
			for (String aspectName : aspectCollection.keySet()) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(aspectName));
				values.put("baseType", new StringPrimitive(aspectCollection.get(aspectName).name()));
				infoTable.addRow(values);
			}
		}
		
		// Sorting after both batches interleaves the category aspects and the base-type aspects by
		// name.
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true));
		infoTable.sortRows(sorters);
		
		return infoTable;
	}

}

/*
 * Defines a data shape entity: a named, ordered set of field definitions held in one
 * DataShapeDefinition that every accessor reads or replaces. Annotated services build info tables
 * in this shape, list or fetch its fields, and report entities that use it. validateConfiguration
 * and getDependencies walk the fields to resolve other entities named by a field, such as nested
 * data shapes, thing shapes, templates, things and mashups. The entity round-trips through JSON
 * and XML, where the fields are serialized under "fieldDefinitions" and FieldDefinitions
 * respectively after the root entity properties.
 */
package com.brilabex.datashape;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.ux.mashups.Mashup;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps the FieldDefinitions collection to the GetFieldDefinition and GetFieldDefinitions services
 * defined below. No delete service is named.
 */
@BrilabexServiceMappings ( 
	mappings = {
		@BrilabexServiceMapping(
			name="FieldDefinitions", 
			description="Field definitions",
			queryService="GetFieldDefinition",
			deleteService="",
			listService="GetFieldDefinitions"
		)
	}
)
public class DataShape extends ServiceProviderEntity implements Cloneable {

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PROTECTED FIELDS 
	////////////////////////////////////////////////////////////////////////////////////////////////////

	protected DataShapeDefinition _dataShape = new DataShapeDefinition();

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Data Shape Services 																						
	////////////////////////////////////////////////////////////////////////////////////////////////////	

	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		// For each field, the name must pass entity-name validation. A nested data shape named by
		// the field must exist either in DataShapeManager or among the DataShapes being imported
		// in the same batch. A field whose nested shape is this shape's own name is accepted
		// without a lookup.
		for (FieldDefinition field : _dataShape.getFields().values()) {
			ThingUtilities.validateEntityName(field.getName());

			String dataShapeName = field.getDataShapeName();
			if (dataShapeName != null && !dataShapeName.equals(this.getName())) {
				DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				
				if (dataShape == null) {
					dataShape = (DataShape)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).
							get(dataShapeName);
					if (dataShape == null) {
						throw new Exception("Validation Failure: DataShape " + this.getName() + " Had An Invalid DataShape [" + dataShapeName + "] "
								+ "assigned to field [" + field.getName() + "]");		
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Local services
	////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public DataShapeDefinition getDataShape() {
		// Returns the held definition itself, so changes made through it change this entity.
		return _dataShape;
	}

	public boolean hasField(String name) {
		return _dataShape.hasField(name);
	}

	public boolean hasPrimaryKey() {
		return _dataShape.hasPrimaryKey();
	}

	public void addFieldDefinition(FieldDefinition field) {
		_dataShape.addFieldDefinition(field);
	}

	public FieldDefinition getFieldDefinition(String name) {
		return _dataShape.getFieldDefinition(name);
	}

	public FieldDefinitionCollection getFields() {
		return _dataShape.getFields();
	}

	// Replaces the whole field collection of the held definition.
	public void setFields(FieldDefinitionCollection fields) {
		_dataShape.setFields(fields);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	////////////////////////////////////////////////////////////////////////////////////////////////////////	
	/**
	 * Deep clone of root entity data
	 */
	@Override
	public DataShape clone() {

		// The copy sets only name, description and fields. Fields are cloned one by one in
		// getOrderedList order, so the copy keeps the field order and shares no FieldDefinition
		// objects with this shape.
		DataShape td = new DataShape();
		td.setName(this.getName());
		td.setDescription(this.getDescription());

		ArrayList<FieldDefinition> fields = _dataShape.getFields().getOrderedList();
		for (FieldDefinition field : fields)
			td.addFieldDefinition(field.clone());

		return td;
	}

	// Unlike clone, returns only a copy of the field definition, not an entity.
	public DataShapeDefinition toSimpleDataShape() {
		return _dataShape.clone();
	}

	public boolean matches(DataShapeDefinition ds1) {
		return _dataShape.matches(ds1);
	}

	// Create empty data table
	@BrilabexServiceDefinition(
			name="CreateValues", 
			description="Create an empty info table of the correct datashape for this data table",
			category="Values"
			)
	@BrilabexServiceResult(
			name="Values",
			description="Created Infotable",
			baseType="INFOTABLE",
			aspects={"isEntityDataShape:true"}
			)
	public InfoTable CreateValues() throws Exception {
		// The factory clones the definition, so the empty table's shape is independent of this
		// entity.
		return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
	}
	
	
	// Create data table with one row of the given values
	@BrilabexServiceDefinition(
			name="CreateValuesWithData", 
			description="Create an info table of the correct datashape for this stream and include data values",
			category="Crawl"
			)
	@BrilabexServiceResult(
			name="Values",
			description="Created Infotable",
			baseType="INFOTABLE",
			aspects={"isEntityDataShape:true"}
			)
	public InfoTable CreateValuesWithData(
			@BrilabexServiceParameter(
					name = "values", 
					description = "Data values (JSON Object)", 
					baseType = "JSON"
					) JSONObject values
		) throws Exception {

		InfoTable it =InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
		ValueCollection valueCollection;

		valueCollection = new ValueCollection();
		// Only fields present as keys in the JSON object are filled, each converted to the field's
		// base type. JSON keys that match no field are ignored. With fields {a, b} and values
		// {"a":1,"z":2}, the row holds only a.
		for(FieldDefinition field : getDataShape().getFields().values()) {
			if (values.has(field.getName()))
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
		}
		// Exactly one row is added, even if no key matched.
		it.addRow(valueCollection);

		return it;	
	}

	
	@BrilabexServiceDefinition(
			name="GetRelatedEntities", 
			description="Get the entities that use this data shape",
			category="Queries"
			)
	@BrilabexServiceResult(
			name="result",
			description="Related entities",
			baseType="INFOTABLE",
			aspects={"dataShape:EntityDescriptor"}
			)
	public InfoTable GetRelatedEntities(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return", 
					baseType = "NUMBER",
					aspects = {"defaultValue:500"}
					) Double maxItems
	) throws Exception {
		// A missing maxItems falls back to 500. intValue then truncates, so 12.9 becomes 12.
		if (maxItems == null)
			maxItems = new Double(500);
		return EntityUtilities.getIncomingDependenciesAsInfoTable(this, maxItems.intValue());
	}
	
	
	@BrilabexServiceDefinition(
			name="GetFieldDefinitions", 
			description="Get the fields for this data shape",
			category="Fields"
	)
	@BrilabexServiceResult(
			name="result",
			description="Field definitions",
			baseType="INFOTABLE",
			aspects={"dataShape:FieldDefinition"}
	)
	public InfoTable GetFieldDefinitions(
	) throws Exception {

		InfoTable result;

		// Returns one row per field in the FieldDefinition layout named by the service result
		// aspect.
		result = EntityMetadataUtilities.toInfoTable(getFields());

		return result;
	}
	
	@BrilabexServiceDefinition(
			name="GetFieldDefinition", 
			description="Get a field definition by name for this data shape",
			category="Fields"
	)
	@BrilabexServiceResult(
			name="result",
			description="Field definitions",
			baseType="INFOTABLE",
			aspects={"dataShape:FieldDefinition"}
	)
	public InfoTable GetFieldDefinition(
			@BrilabexServiceParameter(
					name = "name", 
					description = "Field name", 
					baseType = "STRING"
				) String name
	) throws Exception {
		FieldDefinition field = getFieldDefinition(name);
		
		// An unknown name is reported as a not-found request error rather than as an empty table.
		if (field != null)
			return EntityMetadataUtilities.toInfoTable(field);
		else			
			throw new InvalidRequestException("Field " + name + " does not exist in data shape " + getName(), StatusCode.STATUS_NOT_FOUND);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Local Utility Methods
	////////////////////////////////////////////////////////////////////////////////////////////////////////	

	public boolean hasTextContent() {
		for (FieldDefinition fieldDefinition : this.getFields().values()) {
			// Returns on the first TEXT or HTML field. A shape with no fields yields false.
			if (fieldDefinition.getBaseType() == BaseTypes.TEXT || fieldDefinition.getBaseType() == BaseTypes.HTML) {
				return true;
			}
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	////////////////////////////////////////////////////////////////////////////////////////////////////////	

	@Override
	public EntityReferenceTypeMap getDependencies() {
		// Collects entities that this shape's fields point to. Names that do not resolve are
		// skipped silently, not reported.
		EntityReferenceTypeMap reverseMap = new EntityReferenceTypeMap();
		RootEntity dataShape;
		DataShape defaultDataShape;
		
		for (FieldDefinition fieldDefinition : this.getFields().values()) {
			String fieldDataShape = fieldDefinition.getDataShapeName();
			if (fieldDataShape != null) {
				dataShape = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(
						BrilabexRelationshipTypes.DataShape, fieldDataShape);
				// IDs are compared so a field nested in this same shape does not list the shape as
				// its own dependency.
				if ((dataShape != null) && !dataShape.getID().equals(this.getID())) {
					reverseMap.addMember(dataShape);
				}
			}
			
			// For DATASHAPENAME fields, the default value is read as a data shape name. A default
			// naming this shape is excluded, as above.
			if (fieldDefinition.getBaseType() == BaseTypes.DATASHAPENAME && fieldDefinition.getDefaultValue() != null) {
				String dataShapeName = fieldDefinition.getDefaultValue().getStringValue();
				defaultDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				if ((defaultDataShape != null) && !defaultDataShape.getID().equals(this.getID())) {
					reverseMap.addMember(defaultDataShape);
				}
			}
			
			if (fieldDefinition.getBaseType() == BaseTypes.THINGSHAPENAME && fieldDefinition.getDefaultValue() != null) {
				String thingShapeName = fieldDefinition.getDefaultValue().getStringValue();
				ThingShape defaultThingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
				if (defaultThingShape != null) {
					reverseMap.addMember(defaultThingShape);
				}
			}
			
			// For THINGNAME fields, the thingShape aspect wins. The thingTemplate aspect is
			// consulted only when no thingShape aspect is set. The default thing is added in
			// either case.
			if (fieldDefinition.getBaseType() == BaseTypes.THINGNAME) {
				String thingShapeName = fieldDefinition.getAspects().getStringAspect("thingShape");
				if (thingShapeName != null) {
					ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
					if (thingShape != null) {
						reverseMap.addMember(thingShape);
					}
				} else {
					String thingTemplateName = fieldDefinition.getAspects().getStringAspect("thingTemplate");
					if (thingTemplateName != null) {
						ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplateName);
						if (thingTemplate != null) {
							reverseMap.addMember(thingTemplate);
						}
					}
				}
				
				if (fieldDefinition.getDefaultValue() != null) {
					String thingName = fieldDefinition.getDefaultValue().getStringValue();
					Thing defaultThing = ThingUtilities.findThingDirect(thingName);
					if (defaultThing != null) {
						reverseMap.addMember(defaultThing);
					}
				}
			}
			
			if (fieldDefinition.getBaseType() == BaseTypes.MASHUPNAME && fieldDefinition.getDefaultValue() != null) {
				String mashupName = fieldDefinition.getDefaultValue().getStringValue();
				Mashup defaultMashup = MashupManager.getInstance().getEntityDirect(mashupName);
				if (defaultMashup != null) {
					reverseMap.addMember(defaultMashup);
				}
			}
		}
		return reverseMap;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Entity Services 																						
	////////////////////////////////////////////////////////////////////////////////////////////////////	

	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values;

		values = super.toValueCollection();
		// The fields are embedded as a nested info table under "fieldDefinitions", next to the
		// root entity values from the superclass.
		values.put("fieldDefinitions", new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getFields()) ) );

		return values;
	}

	@Override
	public InfoTable toInfoTable() {
		// Any exception, for example the DataShape type not being registered, makes this return
		// null instead of throwing.
		try {
			InfoTable dt = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.DataShape);
			dt.addRow(toValueCollection());
			return dt;
		} catch(Exception ex) {
			return null;
		}
	}

	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.DataShape;
	}


	// *************************************************
	// *** ENTITY SERIALIZATION
	// *************************************************

	@Override
	public Element toXML(Document doc, String name) throws Exception {

		Element elementFields;
		Element eField;
		Element element = doc.createElement(name);

		writeRootEntityToXML(element);

		// Fields are written under one FieldDefinitions child element, which fromXML reads back by
		// that same tag name.
		elementFields = doc.createElement(BrilabexRelationshipTypes.FieldDefinitions.name());
		for (FieldDefinition field : getFields().values()) {
			eField = field.toXML(doc, BrilabexRelationshipTypes.FieldDefinition.name());
			elementFields.appendChild(eField);
		}

		element.appendChild(elementFields);

		return element;
	}

	public static DataShape fromJSON(JSONObject jsonObject) throws Exception {
		DataShape entity;

		entity = new DataShape();
		entity.readRootEntityFromJSON(jsonObject);

		JSONObject jsonFields;
		// "fieldDefinitions" must be present as a JSON object, in the form toJSON writes with each
		// field keyed by its name. Otherwise getJSONObject throws.
		jsonFields = jsonObject.getJSONObject("fieldDefinitions");
		FieldDefinitionCollection fields;
		fields = FieldDefinitionCollection.fromJSON(jsonFields);
		entity.setFields(fields);

		return entity;
	}

	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject;
		JSONObject jsonFields;

		jsonObject = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);

		jsonFields = JSONUtilities.createJSON();
		for (FieldDefinition field : getFields().values()) {
			jsonFields.put(field.getName(),field.toJSON());
		}
		jsonObject.put("fieldDefinitions",jsonFields);

		return jsonObject;
	}

	public static DataShape fromXML(Element element) throws Exception {
		DataShape entity;
		Element eFields;

		entity = new DataShape();
		// Runs outside the try block, so failures reading root entity properties propagate without
		// the shape-name wrapping below.
		entity.readRootEntityFromXML(element);

		try {

			eFields = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.FieldDefinitions.name());
			// Without a FieldDefinitions element, the entity keeps the definition it was created
			// with.
			if (eFields != null) {
				FieldDefinitionCollection fields = FieldDefinitionCollection.fromXML(eFields);
				entity.setFields(fields);
			}

		} catch(Exception err) {		
			// The failure is rethrown with the shape's name and the original message. The original
			// exception is not attached as the cause.
			throw new Exception("Error reading datashape " + element.getAttribute("name").trim() + " from XML : " + err.getMessage());
		}

		return entity;
	}

}

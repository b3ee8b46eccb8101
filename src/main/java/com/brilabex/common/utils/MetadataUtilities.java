/*
 * Builds descriptive metadata for services, events, properties and whole entities in three forms:
 * DOM XML elements, org.json objects and InfoTable rows. The getDataShapeDefinition overloads work
 * out which data shape applies to each definition. They ask the IDataShapeDefinitionProvider for
 * named shapes and for the StreamEntry and DataTableEntry shapes, whose fields are appended. The
 * JSON and InfoTable forms expand a shape field by field through toJSONMetadataRecursive and
 * toInfoTableRecursive, nesting referenced shapes up to MAX_RECURSION_DEPTH levels; the XML forms
 * write each shape only through its own toXML. createJSONMetadata and createMetadata walk a
 * ThingShapeDefinition and gather the output for each definition into a single-row InfoTable.
 */
package com.brilabex.common.utils;

import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static members; the one piece of shared state is MAX_RECURSION_DEPTH, which every
 * recursive expansion reads.
 */
public class MetadataUtilities 
{
	
	/**
	 * Resolves the shape describing a service's output. An INFOTABLE result takes its declared
	 * shape, or an empty one if none is declared. The StreamEntry or DataTableEntry fields are
	 * appended after it, and then the fields of entityDataShape when the result is marked as an
	 * entity data shape. Any other result type becomes a one-field shape holding the result field
	 * itself, and NOTHING gives an empty shape.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition, DataShapeDefinition entityDataShape)
	{
		// First get the output data shape.
		DataShapeDefinition output = null;
		// Only INFOTABLE results carry a tabular shape; every other base type is handled by the
		// single-field branch further down.
		if (serviceDefinition.getResultType().getBaseType() == BaseTypes.INFOTABLE)
		{
            if(serviceDefinition.getResultType().hasDataShape())
            {
    			// Delegates to the field overload, so a local shape on the result field wins over
    			// a named one.
    			output = getDataShapeDefinition(dataShapeProvider, serviceDefinition.getResultType());
    			// A named shape that the provider could not supply is replaced by an empty
    			// definition, so the appending steps below always have an object to clone.
    			if(output == null) {
    				output = new DataShapeDefinition();
    			}
    			
                // Entry fields are added to the result of clone() rather than to the shape
                // obtained from the lookup, so a shared definition does not gain StreamEntry
                // fields as a side effect.
                if(serviceDefinition.getResultType().isStreamEntry())
                {
                	output = output.clone();
                	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.StreamEntry.name());
                	for(FieldDefinition entryField : entryDataShape.getFields().values())
                	{
                		output.addFieldDefinition(entryField);
                	}		
                }
                else if(serviceDefinition.getResultType().isDataTableEntry())
                {
                	output = output.clone();
                	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.DataTableEntry.name());
                	for(FieldDefinition entryField : entryDataShape.getFields().values())
                	{
                		output.addFieldDefinition(entryField);
                	}		
                }
            }else{
            	// Without a declared shape the stream or data-table entry fields alone make up the
            	// output; for example, a stream result with no data shape yields exactly the
            	// StreamEntry fields.
            	output = new DataShapeDefinition();
            	if(serviceDefinition.getResultType().isStreamEntry())
	            {
	            	output = output.clone();
	            	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.StreamEntry.name());
	            	for(FieldDefinition entryField : entryDataShape.getFields().values())
	            	{
	            		output.addFieldDefinition(entryField);
	            	}		
	            }
	            else if(serviceDefinition.getResultType().isDataTableEntry())
	            {
	            	output = output.clone();
	            	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.DataTableEntry.name());
	            	for(FieldDefinition entryField : entryDataShape.getFields().values())
	            	{
	            		output.addFieldDefinition(entryField);
	            	}		
	            }
            }
            // Entity fields are appended last, after any entry fields, and only when the caller
            // supplied an entity shape; the two-argument overload passes null, so this step is
            // skipped there.
            if(serviceDefinition.getResultType().isEntityDataShape() && entityDataShape != null)
            {
            	output = output.clone();
            	for(FieldDefinition field : entityDataShape.getFields().values())
            	{
            		output.addFieldDefinition(field);
            	}
            }
		}
		else
		{
			output = new DataShapeDefinition();
			// A NOTHING result describes no value, so the shape stays empty instead of gaining a
			// field.
			if(serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)
			{
				// The result field is cloned before being added, so the returned shape does not
				// hold the service's own result-type object.
				output.addFieldDefinition(serviceDefinition.getResultType().clone());
			}
		}

		return output;
	}
	
	/**
	 * Convenience form without an entity shape; all serializers in this class call this form, so
	 * their output never includes entity fields.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition)
	{
		return getDataShapeDefinition(dataShapeProvider, serviceDefinition, null);
	}	
	/**
	 * Returns the shape an INFOTABLE field refers to, or null for any other base type or when the
	 * field has neither a local shape nor a non-empty shape name.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, FieldDefinition fieldDefinition)
	{
		if(fieldDefinition.getBaseType() == BaseTypes.INFOTABLE)
		{
			// First take the local data shape if present.
			if(fieldDefinition.getLocalDataShape() != null)
			{
				return fieldDefinition.getLocalDataShape();
			}
			// Then try and get a named data shape from the aspect
			String aspectDataShape = fieldDefinition.getDataShapeName();
			// An empty or missing name means no named shape, so the provider is not consulted and
			// null is returned.
			if(StringUtilities.isNonEmpty(aspectDataShape))
			{
				return dataShapeProvider.getDataShapeDefinition(aspectDataShape);
			}
		}
		// Non-INFOTABLE fields fall through to here; callers use null to mean "no nested shape to
		// expand".
		return null;
	}
	/**
	 * Events name their payload shape only by name, so there is no local-shape step; an empty name
	 * gives null without calling the provider.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, EventDefinition eventDefinition)
	{
		if(StringUtilities.isNonEmpty(eventDefinition.getDataShapeName()))
		{
			return dataShapeProvider.getDataShapeDefinition(eventDefinition.getDataShapeName());
		}
		return null;
	}

	/**
	 * Caps how many levels of nested data shapes the recursive serializers expand; it is public
	 * and not final, so changing it at runtime affects every later call.
	 */
	public static int MAX_RECURSION_DEPTH = 5;
	/**
	 * Serializes a shape as {"fieldDefinitions": {name: fieldJSON}}. Each INFOTABLE field that
	 * resolves to a shape gets a nested "dataShape" object built by calling this method again one
	 * level deeper. Starting at depth 0, nested calls run at depths 1 through 5; the depth-5 call
	 * still lists its fields but expands none of them, so at most six levels of fieldDefinitions
	 * appear. The cap also stops self-referencing shapes from recursing without end.
	 */
	public static JSONObject toJSONMetadataRecursive(IDataShapeDefinitionProvider dataShapeProvider, DataShapeDefinition entity, int depth) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		JSONObject jsonFields = JSONUtilities.createJSON();
		// Remembered so that each sibling field starts recursing from the same level instead of
		// from wherever the previous field left depth.
		int startingDepth = depth;
		for(FieldDefinition field : entity.getFields().values())
    	{
    		JSONObject jsonField = field.toJSON();
    		// At or beyond the cap the field is still written, just without its nested
    		// "dataShape".
    		if(depth < MAX_RECURSION_DEPTH)
            {
                // Check if we have a field with a data shape, and recurse if so
				DataShapeDefinition fieldDataShape = getDataShapeDefinition(dataShapeProvider, field );
				DataShapeDefinition effectiveDataShape = fieldDataShape;
				if(fieldDataShape != null)
				{

                    // The same StreamEntry/DataTableEntry merge as for service results, applied to
                    // nested fields so their expansion shows the entry columns too.
                    if(field.isStreamEntry())
                    {
                    	
                    	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.StreamEntry.name());
                    	// Cloned before adding fields so the shape held by the field or returned
                    	// by the provider is not extended.
                    	effectiveDataShape = fieldDataShape.clone();
                    	for(FieldDefinition entryField : entryDataShape.getFields().values())
                    	{
                    		effectiveDataShape.addFieldDefinition(entryField);
                    	}		
                    }
                    else if(field.isDataTableEntry())
                    {
                    	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.DataTableEntry.name());
                    	effectiveDataShape = fieldDataShape.clone();
                    	for(FieldDefinition entryField : entryDataShape.getFields().values())
                    	{
                    		effectiveDataShape.addFieldDefinition(entryField);
                    	}		
                    }			    					
					// Incremented once per expanded field and undone below; the recursive call
					// receives the deeper level.
					depth++;
					JSONObject jsonFieldDataShape = toJSONMetadataRecursive(dataShapeProvider, effectiveDataShape, depth);
					jsonField.put("dataShape", jsonFieldDataShape);
				}
            }
            jsonFields.put(field.getName(), jsonField);	
            // Resets depth after each field; without this a second INFOTABLE sibling would recurse
            // from depth+1 and the third from depth+2, cutting expansion short.
            depth = startingDepth;
    	}
		jsonObject.put("fieldDefinitions", jsonFields);
		return jsonObject;
	}
	/**
	 * InfoTable counterpart of toJSONMetadataRecursive: one row per field with name, description,
	 * baseType, ordinal, its aspects as a nested table, and for INFOTABLE fields a nested table of
	 * the referenced shape. It uses the same depth cap and the same per-field reset of depth.
	 */
	public static InfoTable toInfoTableRecursive(IDataShapeDefinitionProvider dataShapeProvider, DataShapeDefinition entity, int depth) throws Exception
	{
		InfoTable it = new InfoTable();
		// The columns are fixed here, so every row has the same layout whether or not its field
		// has a nested shape.
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("baseType", BaseTypes.STRING));
		it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
		it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
		it.addField(new FieldDefinition("dataShape", BaseTypes.INFOTABLE));
		int startingDepth = depth;
		for(FieldDefinition field : entity.getFields().values())
    	{
    		ValueCollection values = field.toValueCollection();
    		// Aspects are turned into their own InfoTable so they fit the INFOTABLE column
    		// declared above.
    		values.put("aspects", new InfoTablePrimitive(field.getAspects().toInfoTable()));
    		if(depth < MAX_RECURSION_DEPTH)
            {
                // Check if we have a field with a data shape, and recurse if so
				DataShapeDefinition fieldDataShape = getDataShapeDefinition(dataShapeProvider, field );
				DataShapeDefinition effectiveDataShape = fieldDataShape;
				if(fieldDataShape != null)
				{

                    if(field.isStreamEntry())
                    {
                    	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.StreamEntry.name());
                    	effectiveDataShape = fieldDataShape.clone();
                    	for(FieldDefinition entryField : entryDataShape.getFields().values())
                    	{
                    		effectiveDataShape.addFieldDefinition(entryField);
                    	}		
                    }
                    else if(field.isDataTableEntry())
                    {
                    	DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(BrilabexRelationshipTypes.DataTableEntry.name());
                    	effectiveDataShape = fieldDataShape.clone();
                    	for(FieldDefinition entryField : entryDataShape.getFields().values())
                    	{
                    		effectiveDataShape.addFieldDefinition(entryField);
                    	}		
                    }			    					
					depth++;
					// "dataShape" is filled only when the field resolved to a shape and the cap
					// was not reached; otherwise the column is left without a value for that row.
					values.put("dataShape", new InfoTablePrimitive(toInfoTableRecursive(dataShapeProvider, effectiveDataShape, depth)));
				}
            }
            it.addRow(values);
            // Restores the starting level so the next field recurses from the same depth as this
            // one.
            depth = startingDepth;
    	}
		return it;
	}

	/**
	 * Writes an event as an XML element with the caller's tag name, carrying name, category,
	 * aspects and source attributes. The payload shape, if one is named, goes in as an EventData
	 * child written by the shape's own toXML, without recursive expansion.
	 */
	public static Element toXMLSimpleMetadata(IDataShapeDefinitionProvider dataShapeProvider, EventDefinition eventDefinition, Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, eventDefinition);
		SerializationUtilities.writeCategoryToXML(element, eventDefinition);
		SerializationUtilities.writeAspectsToXML(element, eventDefinition);
		element.setAttribute("sourceName", eventDefinition.getSourceName());
		element.setAttribute("sourceType", eventDefinition.getSourceType().name());
		// First get the data shape
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, eventDefinition);
		if(dsd != null)
		{
			// The child is created through the element's owner document, which is the doc passed
			// in, so it can be appended without importing.
			Element ePayload = dsd.toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.EventData.name());
			element.appendChild(ePayload);
		}
		return element;
	}
	/**
	 * JSON form of an event. Unlike the XML form, the payload object also carries an aspects entry
	 * naming its data shape, so a reader can tell which named shape the fields came from.
	 */
	public static JSONObject toJSONSimpleMetadata(IDataShapeDefinitionProvider dataShapeProvider, EventDefinition eventDefinition) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, eventDefinition);
		SerializationUtilities.writeCategoryToJSON(jsonObject, eventDefinition);
		SerializationUtilities.writeAspectsToJSON(jsonObject, eventDefinition);
		jsonObject.put("sourceName", eventDefinition.getSourceName());
		jsonObject.put("sourceType", eventDefinition.getSourceType().name());
		// First get the data shape
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, eventDefinition);
		if(dsd != null)
		{
			JSONObject jsonPayload = dsd.toJSON();
			// A fresh AspectCollection holds only the dataShape entry; the event's own aspects
			// were already written at the top level.
			AspectCollection aspects = new AspectCollection();
			aspects.put("dataShape",new StringPrimitive(eventDefinition.getDataShapeName()));
			jsonPayload.put("aspects", aspects.toJSON());
			jsonObject.put(BrilabexRelationshipTypes.EventData.name(), jsonPayload);
		}
		return jsonObject;
	}
	
	/**
	 * Extends the event's own value collection with the shape name and an EventData table expanded
	 * from depth 0. Nothing is added when the event names no shape.
	 */
	public static ValueCollection toValueCollection(IDataShapeDefinitionProvider dataShapeProvider, EventDefinition eventDefinition) throws Exception
	{
		ValueCollection values = eventDefinition.toValueCollection();
		// First get the data shape
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, eventDefinition);
		if(dsd != null)
		{
			// The lookup above succeeds only for a non-empty name, so this records that name; the
			// empty-string branch keeps the value a string.
			if(eventDefinition.getDataShapeName() != null)
			{
				values.put("dataShape",new StringPrimitive(eventDefinition.getDataShapeName()));
			}else{
				values.put("dataShape",new StringPrimitive(""));
			}
			values.put(BrilabexRelationshipTypes.EventData.name(), new InfoTablePrimitive(toInfoTableRecursive(dataShapeProvider, dsd, 0)));
		}
		return values;
	}
	
	/**
	 * XML form of a property: the common name, category, aspects and source attributes plus
	 * baseType and ordinal. For INFOTABLE properties the resolved shape is appended as a DataShape
	 * child.
	 */
	public static Element toXMLSimpleMetadata(IDataShapeDefinitionProvider dataShapeProvider,PropertyDefinition propertyDefinition, Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, propertyDefinition);
		SerializationUtilities.writeCategoryToXML(element, propertyDefinition);
		SerializationUtilities.writeAspectsToXML(element, propertyDefinition);
		element.setAttribute("sourceName", propertyDefinition.getSourceName());
		element.setAttribute("sourceType", propertyDefinition.getSourceType().name());
		element.setAttribute("baseType", propertyDefinition.getBaseType().name());
		element.setAttribute("ordinal", Integer.toString(propertyDefinition.getOrdinal()));
		// First get the data shape
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, propertyDefinition);
		// The shape comes from the field overload, so a property's local shape is used before its
		// named one.
		if(dsd != null)
		{
			Element eDataShape = dsd.toXML(doc, BrilabexRelationshipTypes.DataShape.name());
			element.appendChild(eDataShape);
		}
		return element;
	}
	/**
	 * JSON form of a property, mirroring the XML attributes as keys. The shape, when present, is
	 * stored under DataShape.
	 */
	public static JSONObject toJSONSimpleMetadata(IDataShapeDefinitionProvider dataShapeProvider, PropertyDefinition propertyDefinition) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, propertyDefinition);
		SerializationUtilities.writeCategoryToJSON(jsonObject, propertyDefinition);
		SerializationUtilities.writeAspectsToJSON(jsonObject, propertyDefinition);
		jsonObject.put("sourceName", propertyDefinition.getSourceName());
		jsonObject.put("sourceType", propertyDefinition.getSourceType().name());
		jsonObject.put("baseType", propertyDefinition.getBaseType().name());
		jsonObject.put("ordinal", propertyDefinition.getOrdinal());

		// First get the data shape
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, propertyDefinition);
		if(dsd != null)
		{
			JSONObject jsonDataShape = dsd.toJSON();
			String aspectDataShape = propertyDefinition.getDataShapeName();
			// An aspects entry is added only for a named shape; a property with just a local shape
			// gets a DataShape object with no aspects key.
			if(StringUtilities.isNonEmpty(aspectDataShape))
			{
				AspectCollection aspects = new AspectCollection();
				aspects.put("dataShape",new StringPrimitive(aspectDataShape));
				jsonDataShape.put("aspects",aspects.toJSON());
			}
			jsonObject.put(BrilabexRelationshipTypes.DataShape.name(), jsonDataShape);
		}
		return jsonObject;
	}	
	/**
	 * Adds to the property's value collection its shape name and its shape expanded as a nested
	 * table from depth 0. For non-INFOTABLE properties nothing is added.
	 */
	public static ValueCollection toValueCollection(IDataShapeDefinitionProvider dataShapeProvider, PropertyDefinition propertyDefinition) throws Exception
	{
		ValueCollection values = propertyDefinition.toValueCollection();
		// First get the data shape
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, propertyDefinition);
		if(dsd != null)
		{
			// A property with only a local shape may have no name; an empty string is stored then,
			// so the column always holds a string.
			if(propertyDefinition.getDataShapeName() != null)
			{
				values.put("dataShape",new StringPrimitive(propertyDefinition.getDataShapeName()));
			}else{
				values.put("dataShape",new StringPrimitive(""));
			}
			values.put(BrilabexRelationshipTypes.DataShape.name(), new InfoTablePrimitive(toInfoTableRecursive(dataShapeProvider,dsd,0)));
		}
		return values;
	}	
	
	
	/**
	 * XML form of a service: the common attributes, an Inputs child from the input shape, and an
	 * Outputs child from the resolved result shape. The result's base type, aspects, name and
	 * shape name are attributes on the Outputs child.
	 */
	public static Element toXMLSimpleMetadata(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition, Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, serviceDefinition);
		SerializationUtilities.writeCategoryToXML(element, serviceDefinition);
		SerializationUtilities.writeAspectsToXML(element, serviceDefinition);
		element.setAttribute("sourceName", serviceDefinition.getSourceName());
		element.setAttribute("sourceType", serviceDefinition.getSourceType().name());

		// Add the inputs 
		Element eInputs = serviceDefinition.getInputDataShape().toXML(element.getOwnerDocument(),BrilabexRelationshipTypes.Inputs.name());
		element.appendChild(eInputs);		
		
		// For a non-INFOTABLE result this is a one-field shape, so Outputs still lists the single
		// result field.
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, serviceDefinition);
		if(dsd != null)
		{
			Element eOutputs = dsd.toXML(element.getOwnerDocument(),BrilabexRelationshipTypes.Outputs.name());
			eOutputs.setAttribute("baseType", serviceDefinition.getResultType().getBaseType().name());
            // Each result aspect becomes its own attribute whose name is built by
            // Aspects.createQualifiedName with the "aspect" prefix, keeping aspect names apart
            // from the fixed attributes set here.
            for(String aspectName : serviceDefinition.getResultType().getAspects().keySet())
            {
				eOutputs.setAttribute(Aspects.createQualifiedName("aspect", aspectName), serviceDefinition.getResultType().getAspects().getPrimitive(aspectName).getStringValue());
            }
			// A NOTHING result gets an empty name attribute, so the attribute is present in every
			// case.
			if(serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)
			{
				eOutputs.setAttribute("name", serviceDefinition.getResultType().getName());
			}else{
				eOutputs.setAttribute("name", "");
			}
			
            // An empty string stands in for a missing shape name so the attribute is always
            // written.
            if(serviceDefinition.getResultType().getDataShapeName() != null)
            {
				eOutputs.setAttribute("dataShape", serviceDefinition.getResultType().getDataShapeName());
            }else{
				eOutputs.setAttribute("dataShape", "");
            }
			element.appendChild(eOutputs);
        }
		return element;
	}
	/**
	 * JSON form of a service. Unlike the XML form, both inputs and outputs are expanded through
	 * toJSONMetadataRecursive, so nested INFOTABLE fields show their shapes down to the depth cap.
	 */
	public static JSONObject toJSONSimpleMetadata(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition) throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, serviceDefinition);
		SerializationUtilities.writeCategoryToJSON(jsonObject, serviceDefinition);
		SerializationUtilities.writeAspectsToJSON(jsonObject, serviceDefinition);
		jsonObject.put("sourceName", serviceDefinition.getSourceName());
		jsonObject.put("sourceType", serviceDefinition.getSourceType().name());
		// Each expansion starts at depth 0, so inputs and outputs each get the full depth budget.
		JSONObject jsonInputs = toJSONMetadataRecursive(dataShapeProvider, serviceDefinition.getInputDataShape(), 0);
		jsonObject.put(BrilabexRelationshipTypes.Inputs.name(), jsonInputs);
		
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, serviceDefinition);
		if(dsd != null)
		{
			// Keys added afterwards sit next to "fieldDefinitions" in the same object, describing
			// the result as a whole.
			JSONObject jsonOutputs = toJSONMetadataRecursive(dataShapeProvider, dsd, 0);
			jsonOutputs.put("baseType", serviceDefinition.getResultType().getBaseType().name());
			jsonOutputs.put("aspects",serviceDefinition.getResultType().getAspects().toJSON());
			if(serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)
			{
				jsonOutputs.put("name", serviceDefinition.getResultType().getName());
			}else{
				jsonOutputs.put("name", "");
			}
			
            if(serviceDefinition.getResultType().getDataShapeName() != null)
            {
            	jsonOutputs.put("dataShape", serviceDefinition.getResultType().getDataShapeName());
            }else{
            	jsonOutputs.put("dataShape", "");
            }
			jsonObject.put(BrilabexRelationshipTypes.Outputs.name(), jsonOutputs);
        }
		return jsonObject;
	}
	/**
	 * InfoTable-row form of a service: the service's own values plus Inputs and Outputs as nested
	 * tables, each expanded from depth 0, and the result's base type, aspects, name and shape
	 * name.
	 */
	public static ValueCollection toValueCollection(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition) throws Exception
	{
		ValueCollection values = serviceDefinition.toValueCollection();
		// Inputs are expanded unconditionally, before the output shape is resolved.
		values.put(BrilabexRelationshipTypes.Inputs.name(), new InfoTablePrimitive(toInfoTableRecursive(dataShapeProvider, serviceDefinition.getInputDataShape(), 0)));
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, serviceDefinition);
		if(dsd != null)
		{
			values.put("baseType", new StringPrimitive(serviceDefinition.getResultType().getBaseType().name()));
			values.put("aspects",new InfoTablePrimitive(serviceDefinition.getResultType().getAspects().toInfoTable()));
			if(serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)
			{
				// Stored as resultName, where the JSON and XML forms use name; NOTHING results get
				// an empty string.
				values.put("resultName", new StringPrimitive(serviceDefinition.getResultType().getName()));
			}else{
				values.put("resultName", new StringPrimitive(""));
			}
			if(serviceDefinition.getResultType().getDataShapeName() != null)
            {
				values.put("dataShape", new StringPrimitive(serviceDefinition.getResultType().getDataShapeName()));
            }
            else
            {
            	values.put("dataShape", new StringPrimitive(""));
            }
			values.put(BrilabexRelationshipTypes.Outputs.name(), new InfoTablePrimitive(toInfoTableRecursive(dataShapeProvider,dsd,0)));
                    
        }
		return values;
	}
	/**
	 * One-row table describing a single field with the four basic columns; nested shapes and
	 * aspects are not included.
	 */
	public static InfoTable createInfoTable(FieldDefinition fieldDefinition)
	{
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("baseType", BaseTypes.STRING));
		it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
		ValueCollection values = fieldDefinition.toValueCollection();
		it.addRow(values);
		return it;
	}
	/**
	 * Same four columns with one row per field; an empty collection gives a table with columns and
	 * no rows.
	 */
	public static InfoTable createInfoTable(FieldDefinitionCollection fieldDefinitionCollection)
	{
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("baseType", BaseTypes.STRING));
		it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
		
		for(FieldDefinition fieldDefinition : fieldDefinitionCollection.values())
		{
			ValueCollection values = fieldDefinition.toValueCollection();
			it.addRow(values);
		}
		// Rows are sorted by ordinal after all are added, so the output order does not depend on
		// the collection's iteration order.
		it.sortRows(new GenericSorter("ordinal", true));
		return it;
	}
	
	/**
	 * Returns a one-row, one-column table whose "result" cell holds the entity's whole JSON
	 * description. Services, events and properties are each keyed by name, and definitions marked
	 * local-only are always left out.
	 */
	public static InfoTable createJSONMetadata(IDataShapeDefinitionProvider dataShapeProvider, IEntityDefinition thingDefinition) throws Exception
	{
		InfoTable itResult = new InfoTable();
		itResult.addField(new FieldDefinition("result", BaseTypes.JSON));
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("name", thingDefinition.getName());
		jsonObject.put("description", thingDefinition.getDescription());
		jsonObject.put("type", BrilabexRelationshipTypes.Thing.name());
		// The type is always Thing and isSystemObject always false, whatever entity is passed.
		jsonObject.put("isSystemObject",false);
		
		
	
		JSONObject jsonServices = JSONUtilities.createJSON();
		JSONObject jsonEvents = JSONUtilities.createJSON();
		JSONObject jsonProperties = JSONUtilities.createJSON();
		// The three child objects are attached before they are filled; org.json stores the object
		// reference, so the entries added in the loops below appear in the result.
		jsonObject.put("serviceDefinitions", jsonServices);
		jsonObject.put("eventDefinitions", jsonEvents);
		jsonObject.put("propertyDefinitions",jsonProperties);
		ThingShapeDefinition metadata = thingDefinition.getMetadata();
		for(ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values())
		{
			// A local-only definition is dropped here with no option to include it, unlike
			// createMetadata's externalOnly flag.
			if(!serviceDefinition.isLocalOnly())
			{
				JSONObject jsonServiceDefinition = toJSONSimpleMetadata(dataShapeProvider, serviceDefinition);
				jsonServices.put(serviceDefinition.getName(), jsonServiceDefinition);
			}
		}
		for(EventDefinition eventDefinition : metadata.getEventDefinitions().values())
		{
			if(!eventDefinition.isLocalOnly())
			{				
				JSONObject jsonEventDefinition = toJSONSimpleMetadata(dataShapeProvider, eventDefinition);
				jsonEvents.put(eventDefinition.getName(), jsonEventDefinition);
			}
		}
		for(PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values())
		{
			if(!propertyDefinition.isLocalOnly())
			{				
				JSONObject jsonPropertyDefinition = toJSONSimpleMetadata(dataShapeProvider, propertyDefinition);
				jsonProperties.put(propertyDefinition.getName(), jsonPropertyDefinition);
			}
		}
		ValueCollection values = new ValueCollection();
		// The JSON is wrapped in a single row so callers receive the same InfoTable type as the
		// other metadata builders.
		values.put("result", new JSONPrimitive(jsonObject));
		itResult.addRow(values);
		return itResult;
		
	}	
	
	/**
	 * Builds a one-row table describing an entity: name, description, the given type name, and
	 * nested tables of services, events and properties built with the toValueCollection overloads.
	 * When externalOnly is true, local-only definitions are skipped; when false, all are included.
	 */
	public static InfoTable createMetadata(IDataShapeDefinitionProvider dataShapeProvider, NamedObject entity,BrilabexRelationshipTypes entityType, ThingShapeDefinition metadata, boolean externalOnly) throws Exception 
	{		
		InfoTable itResult = new InfoTable();
		itResult.addField(new FieldDefinition("name", BaseTypes.STRING));
		itResult.addField(new FieldDefinition("description", BaseTypes.STRING));
		itResult.addField(new FieldDefinition("type", BaseTypes.STRING));
		itResult.addField(new FieldDefinition("propertyDefinitions", BaseTypes.INFOTABLE));
		itResult.addField(new FieldDefinition("serviceDefinitions", BaseTypes.INFOTABLE));
		itResult.addField(new FieldDefinition("eventDefinitions", BaseTypes.INFOTABLE));
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(entity.getName()));
		values.put("description", new StringPrimitive(entity.getDescription()));
		values.put("type", new StringPrimitive(entityType.name()));
		
		// The nested tables come from each definition class's createInfoTable, so their columns
		// are set there; the rows added below must match them.
		InfoTable itServices = ServiceDefinition.createInfoTable();
		InfoTable itEvents = EventDefinition.createInfoTable();
		InfoTable itProperties = PropertyDefinition.createInfoTable();
		values.put("serviceDefinitions", new InfoTablePrimitive(itServices));
		values.put("eventDefinitions", new InfoTablePrimitive(itEvents));
		values.put("propertyDefinitions",new InfoTablePrimitive(itProperties));
		for(ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values())
		{
			// With externalOnly false every service is added; with true only those not marked
			// local-only.
			if(externalOnly)
			{
				if(!serviceDefinition.isLocalOnly())
				{
					itServices.addRow(toValueCollection(dataShapeProvider, serviceDefinition));
				}
			}else{
				itServices.addRow(toValueCollection(dataShapeProvider, serviceDefinition));
			}
		}
		for(EventDefinition eventDefinition : metadata.getEventDefinitions().values())
		{
			if(externalOnly)
			{
				if(!eventDefinition.isLocalOnly())
				{
					itEvents.addRow(toValueCollection(dataShapeProvider, eventDefinition));
				}
			}else{
				itEvents.addRow(toValueCollection(dataShapeProvider, eventDefinition));
			}
		}
		for(PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values())
		{
			if(externalOnly)
			{
				if(!propertyDefinition.isLocalOnly())
				{
					itProperties.addRow(toValueCollection(dataShapeProvider, propertyDefinition));
				}
			}else{
				itProperties.addRow(toValueCollection(dataShapeProvider, propertyDefinition));
			}
		}
		// The single row is added last, after the nested tables have been filled through the loops
		// above.
		itResult.addRow(values);
		return itResult;
	}	
}

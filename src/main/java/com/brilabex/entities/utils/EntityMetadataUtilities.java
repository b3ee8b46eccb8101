/*
 * Converts metadata definitions (services, events, properties, fields, thing shapes), plus
 * collections of service implementations and subscriptions, into ValueCollections and InfoTables.
 * A single definition becomes a one-row table, and a collection becomes one row per element. Each
 * table gets its columns from InfoTableInstanceFactory for a relationship type. Rows come from
 * each object's own toValueCollection, except for thing shapes, which use this class's
 * toValueCollection to nest three collection tables. Exceptions inside the table builders are
 * swallowed and come back as null, and the ordered variants re-sort property or field tables by
 * ordinal.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class EntityMetadataUtilities {
	
	public static int MAX_RECURSION_DEPTH = 5;
	
	/**
	 * @param serviceDefinition
	 * @return
	 */
	public ValueCollection toValueCollection( ServiceDefinition serviceDefinition )
	{
		// Name and description are put before the try, so they stay in the collection even when
		// the nested tables fail.
		ValueCollection values = new ValueCollection();
		
		//Service name
		values.put("name", new StringPrimitive(serviceDefinition.getName()));
		
		//Service description
		values.put("description", new StringPrimitive(serviceDefinition.getDescription()));
		
		//Service parameter definitions and result type
		try
		{
			// Both puts share one try block, so an exception here also skips resultType and leaves
			// only name and description.
			values.put("parameterDefinitions", new InfoTablePrimitive(toInfoTable(serviceDefinition.getParameters())));
			values.put("resultType", new InfoTablePrimitive(toInfoTable(serviceDefinition.getResultType())));
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */
		}
		
		return values;
	}
	
	/**
	 * @param eventDefinition
	 * @return
	 */
	public static ValueCollection toValueCollection( EventDefinition eventDefinition )
	{
		ValueCollection values = new ValueCollection();
		
		//Event name
		values.put("name", new StringPrimitive(eventDefinition.getName()));
		
		//Event description
		values.put("description", new StringPrimitive(eventDefinition.getDescription()));
		
		//Event Data Shape Name
		if (StringUtilities.isNonEmpty(eventDefinition.getDataShapeName())) {
			values.put("dataShape", new StringPrimitive(eventDefinition.getDataShapeName()));
		}
		
		return values;
	}
	
	/**
	 * @param propertyDefinition
	 * @return
	 */
	public static ValueCollection toValueCollection( PropertyDefinition propertyDefinition )
	{
		// Properties carry the field keys plus isReadOnly and isPersistent.
		ValueCollection values = new ValueCollection();
		
		//Property Name
		values.put("name", new StringPrimitive(propertyDefinition.getName()));
		
		//Property description
		values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
		
		//Property Base type
		values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
		
		//Property Ordinal
		values.put("ordinal", new NumberPrimitive(propertyDefinition.getOrdinal()));
		
		//Property is primary key
		values.put("isPrimaryKey", new BooleanPrimitive(propertyDefinition.isPrimaryKey()));
		
		//Property isReadOnly
		values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
		
		//Property isPersistent
		values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
		
		return values;
	}
	
	/**
	 * @param fieldDefinition
	 * @return
	 */
	public static ValueCollection toValueCollection( FieldDefinition fieldDefinition )
	{
		// Carries name, description, baseType, ordinal and isPrimaryKey, the same keys the
		// property version starts with.
		ValueCollection values = new ValueCollection();
		
		//Field name
		values.put("name", new StringPrimitive(fieldDefinition.getName()));
		
		//Field description
		values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
		
		//Field base type
		values.put("baseType", new StringPrimitive(fieldDefinition.getBaseType().name()));
		
		//Field ordinal
		values.put("ordinal", new NumberPrimitive(fieldDefinition.getOrdinal()));
		
		//Field is primary key
		values.put("isPrimaryKey", new BooleanPrimitive(fieldDefinition.isPrimaryKey()));
		
		return values;
	}
	
	/**
	 * @param eventDefinition
	 * @return
	 */
	public static InfoTable toInfoTable( EventDefinition eventDefinition )
	{
		try
		{
			// The row comes from the definition's own toValueCollection, not from the static
			// overload in this class.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.EventDefinition);
			it.addRow(eventDefinition.toValueCollection());
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		// Reached only after table creation or addRow has thrown, so callers get null instead of
		// an exception.
		return null;
	}
	
	/**
	 * @param fieldDefinition
	 * @return
	 */
	public static InfoTable toInfoTable( FieldDefinition fieldDefinition )
	{
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.FieldDefinition);
			it.addRow(fieldDefinition.toValueCollection());
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param serviceDefinition
	 * @return
	 */
	public static InfoTable toInfoTable( ServiceDefinition serviceDefinition )
	{
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceDefinition);
			it.addRow(serviceDefinition.toValueCollection());
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param propertyDefinition
	 * @return
	 */
	public static InfoTable toInfoTable( PropertyDefinition propertyDefinition )
	{
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);
			it.addRow(propertyDefinition.toValueCollection());
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	public static InfoTable toInfoTable( ThingShapeDefinition thingShapeDefinition )
	{
		
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ThingShape);
			// Unlike the other single-definition overloads, the row is built by this class's
			// toValueCollection, which holds three nested tables.
			it.addRow(EntityMetadataUtilities.toValueCollection(thingShapeDefinition));
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public static InfoTable toInfoTable(ServiceDefinitionCollection collection)
	{
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceDefinition);
			
			// Adds one row per definition in the order values() gives them. An empty collection
			// gives a table with no rows, and a null collection throws inside the try and returns
			// null.
			for( ServiceDefinition definition : collection.values() )
			{
				it.addRow(definition.toValueCollection());
			}
			
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public static InfoTable toInfoTable( PropertyDefinitionCollection collection )
	{
		try
		{
			// Same pattern as the service version: the columns come from the PropertyDefinition
			// type and each row comes from the definition itself.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.PropertyDefinition);
			
			for( PropertyDefinition definition : collection.values() )
			{
				it.addRow(definition.toValueCollection());
			}
			
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param collection
	 * @return
	 * Converting EventDefinitionCollection to InfoTable
	 */
	public static InfoTable toInfoTable( EventDefinitionCollection collection )
	{
		try
		{
			// Same pattern for events: one row per definition under the EventDefinition column
			// layout.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.EventDefinition);
			
			for( EventDefinition definition : collection.values() )
			{
				it.addRow(definition.toValueCollection());
			}
			
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public static InfoTable toInfoTable( FieldDefinitionCollection collection )
	{
		try
		{
			// Same pattern for fields: one row per definition under the FieldDefinition column
			// layout.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.FieldDefinition);
			
			for( FieldDefinition definition : collection.values() )
			{
				it.addRow(definition.toValueCollection());
			}
			
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public static InfoTable toOrderedInfoTable( PropertyDefinitionCollection collection )
	{
		// The rows are re-sorted by their ordinal column after conversion, so the final order no
		// longer follows the collection's iteration order.
		InfoTable it = toInfoTable(collection);
		it.sortRows(new GenericSorter("ordinal", true));
		return it;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public InfoTable toOrderedInfoTable( FieldDefinitionCollection collection )
	{
		// Same ordinal re-sort as the property version, applied to field rows.
		InfoTable it = toInfoTable(collection);
		it.sortRows(new GenericSorter("ordinal", true));
		return it;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public static InfoTable toInfoTable(ServiceImplementationCollection collection)
	{
		try
		{
			// Service implementations have their own column layout, keyed by the
			// ServiceImplementation relationship type.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ServiceImplementation);
			
			for( ServiceImplementation serviceImplementation : collection.values() )
			{
				it.addRow(serviceImplementation.toValueCollection());
			}
			
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * @param collection
	 * @return
	 */
	public static InfoTable toInfoTable(SubscriptionCollection collection)
	{
		try
		{
			// Subscriptions are converted with the same row-per-element pattern under the
			// Subscription column layout.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Subscription);
			
			for( Subscription subscription : collection.values() )
			{
				it.addRow(subscription.toValueCollection());
			}
			
			return it;
		}
		catch(Exception eIgnore)
		{
			/* Do nothing */	
		}
		
		return null;
	}
	
	/**
	 * Builds the single row used by the thing shape table, with one nested table each for
	 * properties, services and events.
	 */
	public static ValueCollection toValueCollection(ThingShapeDefinition thingShapeDefinition )
	{
		ValueCollection result = new ValueCollection();
		
		// Each key is a relationship type's name, and each value wraps the table from the matching
		// collection overload. A conversion that failed there wraps null rather than stopping the
		// other two.
		result.put(BrilabexRelationshipTypes.PropertyDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(thingShapeDefinition.getPropertyDefinitions())));
		result.put(BrilabexRelationshipTypes.ServiceDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(thingShapeDefinition.getServiceDefinitions())));
		result.put(BrilabexRelationshipTypes.EventDefinitions.name(), new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(thingShapeDefinition.getEventDefinitions())));
		
		return result;
	}
}

/*
 * Builds an event announcing that a property of a thing changed. A static block builds a
 * three-field data shape once, when the class loads; createDataChangeEvent fills a one-row table
 * in that shape with the property name and the old and new values, each turned into a nested
 * table, then attaches that table to an event whose source is the thing's name.
 */
package com.brilabex.things.events;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * This class represents an any data change event
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class AnyDataChangeEvent {

	public static final String ANY_DATA_CHANGE_EVENT = "AnyDataChange"; 
	public static final String TYPE_DATA_CHANGE = "DataChangeEvent";

	public static DataShapeDefinition _dataShape = null;
	
	static {
		_dataShape = new DataShapeDefinition();
		_dataShape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		_dataShape.addFieldDefinition(new FieldDefinition("newValue", BaseTypes.INFOTABLE));
		_dataShape.addFieldDefinition(new FieldDefinition("oldValue", BaseTypes.INFOTABLE));
	}

	public static DataShapeDefinition getDataShape()
	{
		return _dataShape;
	}

	public static BrilabexEvent createDataChangeEvent(Thing thing, PropertyDefinition propertyDefinition, VTQ oldValue, VTQ newValue) throws Exception
	{
		InfoTable table = new InfoTable();
		table.setDataShape(AnyDataChangeEvent.getDataShape());
		ValueCollection values = new ValueCollection();
		// The keys put here must match the field names defined in the static block above.
		values.put("name", new StringPrimitive(propertyDefinition.getName()));
		values.put("newValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(newValue)));
		values.put("oldValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(oldValue)));
		table.addRow(values);
				
		BrilabexEvent event = new BrilabexEvent();
		// No source property is set on this event, so the property name reaches handlers only
		// through the row's name field.
		event.setSource(thing.getName());
		event.setEventName(ANY_DATA_CHANGE_EVENT);
		event.setEventData(table);
		
		return event;
	}
}

/*
 * Builds an event announcing that one property of a thing changed. A static block builds a
 * two-field data shape once, when the class loads; createDataChangeEvent fills a one-row table in
 * that shape with the old and new values, each turned into a nested table, and attaches it to an
 * event whose source is the thing's name and whose source property is the property's name.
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
import com.brilabex.types.primitives.structs.VTQ;

/**
 * This class represents an data change event
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class DataChangeEvent {

	public static final String DATA_CHANGE_EVENT = "DataChange"; 
	public static final String TYPE_DATA_CHANGE = "DataChangeEvent";

	public static DataShapeDefinition _dataShape = null;
	
	static {
		_dataShape = new DataShapeDefinition();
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
		table.setDataShape(DataChangeEvent.getDataShape());
		ValueCollection values = new ValueCollection();
		// The keys newValue and oldValue must match the fields defined in the static block.
		values.put("newValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(newValue)));
		values.put("oldValue", new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(oldValue)));
		table.addRow(values);
				
		BrilabexEvent event = new BrilabexEvent();
		event.setSource(thing.getName());
		// The property name travels on the event itself rather than in the table, which is why the
		// data shape has no name field.
		event.setSourceProperty(propertyDefinition.getName());
		event.setEventName(DATA_CHANGE_EVENT);
		event.setEventData(table);
		
		return event;
	}
}

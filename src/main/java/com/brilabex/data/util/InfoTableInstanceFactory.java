/*
 * Builds InfoTable instances whose column layout comes from a data shape definition, a field list,
 * a single field, a VTQ sample or a data shape registered with DataShapeManager. Overloads that
 * take a leading name ignore it and delegate to the name-less variant. Lookups by type or name
 * throw when the manager has no such shape. convertInfoTableUsingDataShape re-types an existing
 * table against another definition, converting values only when some base types differ.
 */
package com.brilabex.data.util;

import com.brilabex.datashape.DataShape;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * This class will create a new InfoTable instance based on well known instances, and should be
 * used when creating an instance for the first time.
 */
public class InfoTableInstanceFactory {

    /**
     * The name argument is not used; the result is the same as the single-argument overload.
     */
    public static InfoTable createInfoTableFromDataShape(String name, DataShapeDefinition t) throws Exception {
		return createInfoTableFromDataShape(t);
    }

    public static InfoTable createInfoTableFromDataShape(DataShapeDefinition t) throws Exception {

		InfoTable dt = null;
		
		// The definition is cloned before it is set on the table.
		if ( t == null ) throw new Exception("No Data Shape Provided");
		dt = new InfoTable();
		dt.setDataShape(t.clone());
		return dt;
	}

	/**
	 * A null target definition returns the input table itself, with no checks. Otherwise fields
	 * are matched by name, and counts must be equal. With fields {a, b} against {a, c}, the counts
	 * match (2 = 2), but "b" is not found, so the method throws.
	 */
	public static InfoTable convertInfoTableUsingDataShape(InfoTable t, DataShapeDefinition ds) throws Exception {
		if ( ds == null ) return t;

		if ( t.getDataShape().getFields().size() != ds.getFields().size() )
			throw new Exception("Data Shape Does Not Match - Number of Fields Are Different");

		FieldDefinition f2;
		boolean baseTypesMatch = true;
		for ( FieldDefinition f1 : t.getDataShape().getFields().values() ) {
			f2 = ds.getFieldDefinition(f1.getName());
			if ( f2 == null )
				throw new Exception("Field names do not match : Field [" + f1.getName() + "] Not Found in Data Shape");

			// One incompatible pair is enough to switch to per-value conversion for every field of
			// every row, so the loop stops there.
			if ( !BaseTypes.areCompatible(f2.getBaseType(),f1.getBaseType()) ) {
				baseTypesMatch = false;
				break;
			}
		}

		InfoTable convertedTable = new InfoTable();
		convertedTable.setDataShape(ds);

		if (baseTypesMatch) {
			// When all base types are compatible, the rows from t are set on the new table without
			// converting any value.
			convertedTable.setRows(t.getRows());
			return convertedTable;
		}

		ValueCollection newRow;
        for ( ValueCollection row : t.getRows() ) {
            newRow = new ValueCollection();
			for ( FieldDefinition fieldDefinition : ds.getFields().values() ) {
				try {
						// Each value is converted to the target field's base type. A value whose
						// conversion throws is left out of that row, so a converted row can have
						// fewer entries than the shape has fields.
						newRow.put(
						fieldDefinition.getName(),
						BaseTypes.ConvertToPrimitive(row.getPrimitive(fieldDefinition.getName()),fieldDefinition.getBaseType())
				);} catch(Exception eConvert) {}
			}
			convertedTable.addRow(newRow);
		}

		return convertedTable;
	}
	
	public static InfoTable convertToFacetTable(InfoTable t) throws Exception {
		InfoTable			it;
		
		// The FieldDefinition shape is looked up without cloning. The result has one row per field
		// of t, built by field.toValueCollection().
		it = createInfoTableFromType(BrilabexRelationshipTypes.FieldDefinition);
		for ( FieldDefinition field : t.getDataShape().getFields().values() )
			it.addRow(field.toValueCollection());
		
		return it; 
	}
	
	public static InfoTable convertToFacetTable(DataShapeDefinition dataShape) throws Exception {
		InfoTable it;
		
		it = createInfoTableFromType(BrilabexRelationshipTypes.FieldDefinition);
		for ( FieldDefinition field : dataShape.getFields().values() )
			it.addRow(field.toValueCollection());
		
		return it; 
	}

	/**
	 * Builds a table with exactly one column, the given field, and no rows.
	 */
	public static InfoTable createInfoTableFromFieldDefinition(FieldDefinition field) throws Exception {
		InfoTable dt = null;
		
		if ( field == null ) throw new Exception("No Field Provided");
		dt = new InfoTable();
		dt.addField(field);
		return dt;
	}

	public static InfoTable createInfoTableFromParameters(FieldDefinitionCollection t) throws Exception {

		InfoTable dt = null;
		
		if ( t == null ) throw new Exception("No Type Provided");
		dt = new InfoTable();
		dt.setDataShape(t.toDataShape());
		return dt;
	}

	public static InfoTable createInfoTableFromVTQ(String name, VTQ vtq) throws Exception {
		return createInfoTableFromVTQ(vtq);
	}

	/**
	 * Builds a one-row table with columns value, time and quality. The value column takes the base
	 * type of the sample's own value. The quality column stores the enum constant's name as a
	 * string.
	 */
	public static InfoTable createInfoTableFromVTQ(VTQ vtq) throws Exception {
		
		DataShapeDefinition		t;
		InfoTable				table;
		ValueCollection			values;
		
		t	= new DataShapeDefinition();

		t.addFieldDefinition(new FieldDefinition("value", vtq.getValue().getBaseType()));
		t.addFieldDefinition(new FieldDefinition("time", BaseTypes.DATETIME));
		t.addFieldDefinition(new FieldDefinition("quality", BaseTypes.STRING));
		
		table	= new InfoTable();
		table.setDataShape(t);
		
		values	= new ValueCollection();
		values.put("value", vtq.getValue());
		values.put("time", new DatetimePrimitive(vtq.getTime()));
		values.put("quality", new StringPrimitive(vtq.getQuality().name()));
		
		table.addRow(values);
		
		return table;	
	}
		
	public static InfoTable createInfoTableFromDataShape(String name, String type) throws Exception {	
		return createInfoTableFromDataShape(type);
	}
		
	/**
	 * The named shape must already be registered. Its definition then goes through the cloning
	 * overload, so the table never holds the registered definition object.
	 */
	public static InfoTable createInfoTableFromDataShape(String type) throws Exception {
		DataShape			ds;
		ds		= DataShapeManager.getInstance().getEntityDirect(type);
		if ( ds == null ) throw new Exception("Type not found: [" + type + "]");
		return createInfoTableFromDataShape(ds.getDataShape());
	}
	
	/**
	 * Unlike the one-argument createInfoTableFromType, this overload uses the cloning variant.
	 */
	public static InfoTable createInfoTableFromType(String name, BrilabexRelationshipTypes type) throws Exception {
		return createInfoTableFromTypeWithClone(type);
	}
	
	public static InfoTable createInfoTableFromType(BrilabexRelationshipTypes type) throws Exception {
		DataShape			ds;
		InfoTable			t;
		
		ds		= DataShapeManager.getInstance().getEntityDirect(type.name());
		if ( ds == null ) throw new Exception("Type not found: [" + type + "]");
		t = new InfoTable();
		// The registered definition is passed as is, not a clone. createInfoTableFromTypeWithClone
		// differs only in cloning it.
		t.setDataShape(ds.getDataShape());
		return t;
	}
	
	public static InfoTable createInfoTableFromTypeWithClone(BrilabexRelationshipTypes type) throws Exception {
		DataShape			ds;
		InfoTable			t;
		
		ds		= DataShapeManager.getInstance().getEntityDirect(type.name());
		if ( ds == null ) throw new Exception("Type not found: [" + type + "]");
		t = new InfoTable();
		t.setDataShape(ds.getDataShape().clone());
		return t;
	}
}

package com.brilabex.types.data.projections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

/**
 * A class containing the set union implementation for use with INFOTABLE data.
 * Sets can be represented as infotables, with records corresponding to set
 * elements. This method combines the two infotables into one; every field of
 * the first infotable must exist in the second with the same base type.
 * Duplicate records are not removed.
 */
public class Union 
{

	 /**
     * Union
     *
     * @param t1 - the first table to include in the union
     * @param t2 - the second table to include in the union
     * @return the union infotable of t1 and t2
     */
    public static InfoTable union(InfoTable t1, InfoTable t2) throws Exception {
        // The datasets must have the same field names
        for (FieldDefinition field : t1.getDataShape().getFields().values()) {
            // Only t1's fields are checked. t2 may carry extra fields, and the result keeps t1's
            // structure.
            FieldDefinition f2 = t2.getDataShape().getFieldDefinition(field.getName());
            if (f2 == null) {
                throw new Exception("Unable to Execute Union: Field [" + field.getName() + "] was not found in both infotables");
            }
            else if (f2.getBaseType() != field.getBaseType()) {
                throw new Exception("Unable to Execute Union: Field [" + field.getName() + "] has incompatible data types between the infotables");
            }
        }

        // Create a new infotable from the first one
        InfoTable result = t1.clone();
        
        // Add all of the rows from the second one
        for (ValueCollection row : t2.getRows()) {
            // Rows are added without comparison, so duplicates between the tables are kept.
            result.addRow(row.clone());
        }

        return result;
    }
}

package com.brilabex.types.data.projections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * A class for renaming INFOTABLE fields. Renamer takes an infotable, the column
 * name to change from and the column name to change to, and renames both the
 * field definition and the values in every row of the given infotable.
 */
public class Renamer 
{

	/**
     * Will update the field name identified by the "from" String with the "to" String, updating
     * the field definition and the values of every row.
     *
     * @param t - the infotable to modify
     * @param from - the field name to change
     * @param to - the new name of the field
     * @return the modified infotable  
     */
    public static InfoTable rename(InfoTable t, String from, String to) throws Exception {
        // Update the field definition - find the old definition
        FieldDefinition f = t.getDataShape().getFields().get(from).clone();
        // The definition is cloned and renamed, then the old entry is removed. The field named
        // from must exist in the data shape.
        f.setName(to);
        t.getDataShape().getFields().remove(from);
        t.getDataShape().addFieldDefinition(f);

        // Rows are changed in place, and the same infotable t is returned.
        for (ValueCollection row : t.getRows()) {
            IPrimitiveType value = row.get(from);
            row.remove(from);
            row.put(to, value);
        }
        return t;
    }
}

/*
 * Builds a table holding one row per distinct combination of the named columns, keeping only those
 * columns' definitions. The text form splits the names with StringUtilities.stringToList. One
 * scratch collection is refilled for each row and cloned before insertion, so stored rows never
 * share it.
 */
package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class Distinct {
	
	public static InfoTable distinct(InfoTable t, String columns){
		
		String[] columnList = StringUtilities.stringToList(columns);
		return distinct(t, columnList);
	}
	
	public static InfoTable distinct(InfoTable t, String[] columnList) {
		InfoTable result = new InfoTable();
		for(String column : columnList) {
			FieldDefinition field = t.getField(column);
			if(field != null) {
				result.addField(field.clone());				
			}
		}
		ValueCollection valuesToMatch = new ValueCollection();
		for(ValueCollection row : t.getRows()) {
			for(String column : columnList) {
				valuesToMatch.put(column, row.get(column));
			}
			if(result.find(valuesToMatch) == null) {
				result.addRow(valuesToMatch.clone());
			}
		}
		
		
		
		
		return result;
	}

}

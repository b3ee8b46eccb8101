/*
 * Builds a new table holding every source row plus extra computed columns. Column names, base type
 * names and expressions arrive as three parallel list strings. Each expression is compiled once,
 * before any row is read. Each cloned source row then runs through the processors in column order,
 * and each returned value is stored under its new column name.
 */
package com.brilabex.dsl.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.dsl.engine.DSLCompiledExpressionProcessor;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class DerivedFields {
    public static InfoTable deriveFields(InfoTable t, String columns, String types, String expressions) throws Exception {
        InfoTable result = t.cloneStructure();

        // The three lists are matched by position, so types and expressions need at least as many
        // entries as columns, or the loop below fails with an index error.
        String[] derivedColumns = StringUtilities.stringToList(columns);
        String[] columnExpressions = StringUtilities.stringToList(expressions);
        String[] columnTypes = StringUtilities.stringToList(types);

        DSLCompiledExpressionProcessor[] processors = new DSLCompiledExpressionProcessor[derivedColumns.length];
        FieldDefinitionCollection parameters = new FieldDefinitionCollection();
        
        // Only the source table's own fields are declared as expression parameters. An expression
        // can therefore name the existing columns of a row, for example price and qty.
        for (FieldDefinition field : t.getDataShape().getFields().values()) {
            parameters.addFieldDefinition(new FieldDefinition(field.getName(),field.getBaseType()));
        }
        
        int columnNo = 0;
        for (columnNo=0; columnNo < derivedColumns.length; columnNo++) {
            String column = derivedColumns[columnNo];
            String expression = columnExpressions[columnNo];
            String type = columnTypes[columnNo];
            
            FieldDefinition newField = new FieldDefinition();
            newField.setName(column);
            newField.setDescription(column);
            // The type text must spell a BaseTypes constant exactly, or valueOf throws and no
            // table is returned.
            newField.setBaseType(BaseTypes.valueOf(type));
            result.addField(newField);
            // The assignment prefix makes the script store its value in result, so an expression
            // of price * qty becomes the script result = price * qty.
            DSLCompiledExpressionProcessor processor = new DSLCompiledExpressionProcessor("result = " + expression, parameters, newField);
            processors[columnNo] = processor;
        }
        
        for (ValueCollection row: t.getRows()) {
            ValueCollection resultRow = row.clone();
            for (columnNo=0; columnNo < derivedColumns.length; columnNo++) {
                String column = derivedColumns[columnNo];
                // The processor returns a table whose first row carries the value under the new
                // field's name, and the next line reads it from there.
                InfoTable rowResult = processors[columnNo].executeService(resultRow);
                // The value is written into a copy of the source row, so the rows of t are left
                // as they were.
                resultRow.put(column, rowResult.getRow(0).getPrimitive(column));
            }
            result.addRow(resultRow);
        }

        return result;
    }
}

package com.brilabex.things.database;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * This class helps with converting a SQL result set into an Info Table.
 */
public class SQLToInfoTableConversion {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SQLToInfoTableConversion.class);

	/**
	 * This function converts a SQL Resultset into an info table using the datashape specified
	 * @param resultset
	 * @param td
	 * @param columnAliases
	 * @return the InfoTable that has been constructed from the ResultSet obj
	 * @throws Exception
	 */
	public static InfoTable createTypedInfoTableFromResultset(ResultSet resultset, DataShapeDefinition td, HashMap<String,String> columnAliases) throws Exception 
	{
		// Builds the table's fields from the result set metadata, using td only to choose each
		// column's stored type, then copies every row.
		InfoTable table = new InfoTable();
        ResultSetMetaData rsMetaData = resultset.getMetaData();

        // figure out how many columns are in the resultset
        int nColumns = rsMetaData.getColumnCount();

        // allocate the array of types indicating their JDBC-defined types and the internal types
        BaseTypes[] jdbcTypes = new BaseTypes[nColumns];
        BaseTypes[] types = new BaseTypes[nColumns];
        String[] names = new String[nColumns];

        // set the dataShape for the InfoTable being returned
        for (int col = 1; col <= nColumns; col++) 
        {
            // JDBC columns are 1-based and the arrays are 0-based, hence col-1. The label includes
            // any SQL AS alias, and columnAliases can rename it again.
            names[col-1] = rsMetaData.getColumnLabel(col);
            if (columnAliases != null && columnAliases.containsKey(names[col-1])) {
                names[col-1] = columnAliases.get(names[col-1]);
            }
        	// The lookup uses the final, aliased name, so td must name its fields that way. A
        	// column with no matching field gets a new field typed from its JDBC type.
        	FieldDefinition fd = td.getFieldDefinition(names[col-1]);
        	if (fd != null)
        	{
        		types[col-1] = fd.getBaseType();
        	}
        	else
        	{
        		types[col-1] = BaseTypes.JDBCTypeToBaseType(rsMetaData.getColumnType(col));
        		fd = new FieldDefinition(names[col-1], types[col-1]);
        	}
    		// Ordinals follow result set column order, starting at 0.
    		fd.setOrdinal(col-1);
    		table.addField(fd);
    		// jdbcTypes decides how each value is read; types decides how it is stored. When they
    		// differ, the value read is passed through ConvertToPrimitive.
    		jdbcTypes[col-1] = BaseTypes.JDBCTypeToBaseType(rsMetaData.getColumnType(col)); 
        }

        // Copy data from the result set into the info table
        while (resultset.next()) 
        {
            // A fresh collection per row. A SQL NULL leaves the key absent rather than storing a
            // null value.
            ValueCollection values = new ValueCollection();
            for (int col = 1; col <= nColumns; col++) 
            {
            	// The try is per column. A value that fails to read or convert is dropped and the
            	// rest of the row is still processed.
            	try
            	{
                    // convert data into the correct type in the InfoTable
                    switch(jdbcTypes[col-1]) 
                    {
                        case BOOLEAN:
                            Boolean boolVal = resultset.getBoolean(col);

                            // getBoolean returns false for SQL NULL, so wasNull is what tells NULL
                            // from false.
                            if (!resultset.wasNull()) 
                            {
                            	if (jdbcTypes[col - 1] == types[col - 1]) 
                            	{
                            		values.put(names[col - 1],new BooleanPrimitive(boolVal));
                            	}
                            	else
                            	{
                        			values.put(names[col - 1], BaseTypes.ConvertToPrimitive(boolVal, types[col-1]));                            		
                            	}
                            }
                            break;

                        case NUMBER:
                            // getDouble returns 0 for SQL NULL; wasNull separates that from a real
                            // zero.
                            double doubleVal = resultset.getDouble(col);
                            if (!resultset.wasNull()) 
                            {
                            	if (jdbcTypes[col - 1] == types[col - 1]) 
                            	{
                            		values.put(names[col-1], new NumberPrimitive(Double.valueOf(doubleVal)));
                            	}
                            	else
                            	{
                        			values.put(names[col - 1], BaseTypes.ConvertToPrimitive(doubleVal, types[col-1]));                            		
                            	}
                            }
                            break;

                        case DATETIME:
                            Timestamp dateVal = resultset.getTimestamp(col);
                            // getTimestamp returns null for SQL NULL, which the null check already
                            // covers.
                            if (dateVal != null && !resultset.wasNull()) 
                            {
                                long timeVal = dateVal.getTime();
                            	if (jdbcTypes[col - 1] == types[col - 1]) 
                            	{
	                                values.put(names[col-1], new DatetimePrimitive(Long.valueOf(timeVal)));
                            	}
                            	else
                            	{
                        			values.put(names[col - 1], BaseTypes.ConvertToPrimitive(timeVal, types[col-1]));                            		
                            	}
                            }
                            break;

                        case STRING:
                        // Any base type other than boolean, number or datetime is read as a
                        // string.
                        default:
                        	 String stringVal = resultset.getString(col);
                        	 if ( !resultset.wasNull()) 
                        	 {
                            	if (types[col - 1] == BaseTypes.STRING) 
                            	{
                    				values.put(names[col-1], new StringPrimitive(stringVal));
                            	}
                            	else
                            	{
                        			values.put(names[col - 1], BaseTypes.ConvertToPrimitive(stringVal, types[col-1]));                            		
                            	}
                        	 }
                            break;
                    }                		
            	}
            	catch(Exception eConvert) 
            	{
            		_logger.warn("Unable to read or convert column [{}] to {}: {}", names[col-1], types[col-1], eConvert.getMessage());
            	}
            }
            
            // The row is added even if every column was NULL or failed, so row count always
            // matches the result set.
            table.addRow(values);
        }

        // An empty result set yields a table with all fields and no rows.
        return table;
	}

	/**
	 * This function converts a SQL Resultset into an info table whose datashape
	 * is generated from the result set metadata
	 * @param resultset
	 * @param columnAliases
	 * @return the InfoTable constructed from the SQL ResultSet obj
	 * @throws Exception
	 */
	public static InfoTable createInfoTableFromResultset(ResultSet resultset, HashMap<String,String> columnAliases) throws Exception 
	{
		// Like the typed variant, but every field type comes only from JDBC metadata.
		InfoTable table = new InfoTable();
        ResultSetMetaData rsMetaData = resultset.getMetaData();

        // figure out how many columns are in the resultset
        int nColumns = rsMetaData.getColumnCount();

        // allocate an array of types indicating their types
        BaseTypes[] types = new BaseTypes[nColumns];
        String[] names = new String[nColumns];

        // set the dataShape for the InfoTable being returned
        for (int col = 1; col <= nColumns; col++) 
        {
            names[col-1] = rsMetaData.getColumnLabel(col);
            if (columnAliases != null && columnAliases.containsKey(names[col-1])) {
                names[col-1] = columnAliases.get(names[col-1]);
            }
        	types[col-1] = BaseTypes.JDBCTypeToBaseType(rsMetaData.getColumnType(col)); 
        	FieldDefinition fd = new FieldDefinition(names[col-1], types[col-1]);
    		fd.setOrdinal(col-1);
    		table.addField(fd);
        }

        // Copy data from the result set into the info table
        while (resultset.next()) 
        {
            ValueCollection values = new ValueCollection();
            for (int col = 1; col <= nColumns; col++) 
            {
                // convert data into the correct type in the InfoTable
                switch(types[col-1]) 
                {
                    case BOOLEAN:
                        Boolean boolVal = resultset.getBoolean(col);

                        if (!resultset.wasNull()) 
                        {
                            values.put(names[col-1],new BooleanPrimitive(boolVal));
                        }
                        break;

                    case NUMBER:
                        double doubleVal = resultset.getDouble(col);
                        if (!resultset.wasNull()) 
                        {
                            values.put(names[col-1], new NumberPrimitive(Double.valueOf(doubleVal)));
                        }
                        break;

                    case DATETIME:
                        Timestamp dateVal = resultset.getTimestamp(col);
                        if (dateVal != null && !resultset.wasNull()) 
                        {
                            long timeVal = dateVal.getTime();
                            values.put(names[col-1], new DatetimePrimitive(Long.valueOf(timeVal)));
                        }
                        break;

                    case STRING:
                    default:
                    	// read the column so that wasNull reflects it
                    	resultset.getObject(col);
                    	if ( !resultset.wasNull()) 
                    	{
                    		// Only SQLException is swallowed here, leaving the column absent. A
                    		// conversion failure of another kind propagates and aborts the whole
                    		// table.
                    		try 
                    		{
                				String stringVal = resultset.getString(col);
                				// ConvertToPrimitive is needed because this branch also serves
                				// base types other than STRING.
                				values.put(names[col-1], BaseTypes.ConvertToPrimitive(stringVal, types[col-1]));
                    		}
                    		catch(SQLException x) 
                    		{
                    			//Do nothing!
                    		}
                    	}
                        break;
                }                
            }
            table.addRow(values);

        }
        return table;
	}

}

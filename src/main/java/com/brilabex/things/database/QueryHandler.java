/*
 * Runs a SQL query for a service call and turns its result sets into info tables. processService
 * gathers the data source, the column aliases and the service's output data shape from the owning
 * DatabaseSystem, then passes them to internalExecute together with the handler's query, parameter
 * list and row limit. internalExecute substitutes tokens, binds each QueryParam in list order,
 * executes the query and converts each result set in turn. A single result set is returned as
 * converted, while several are packed as info-table fields of one row.
 */
package com.brilabex.things.database;

import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.DataSource;

import org.joda.time.DateTime;

public class QueryHandler extends QueryHandlerBase {
	
	/**
	 * The cast below throws ClassCastException unless the provider is a DatabaseSystem, and
	 * getDataSource throws if that thing has no pool yet, so in either case no query runs.
	 */
	@Override
	public final InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
		
		InfoTable result = null;
				
		// Set up Brilabex objects
		DatabaseSystem databaseThing = (DatabaseSystem) serviceProvider;
        result = internalExecute(databaseThing.getDataSource(), _query, _queryParams, params, _maxItems, MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), getServiceDefinition()), databaseThing.getColumnAliases());

		return result;
	}
	
	protected InfoTable internalExecute(DataSource dataSource, String query, ArrayList<QueryParam> queryParams, ValueCollection params, Double maxItems, DataShapeDefinition dataShape, HashMap<String,String> columnAliases) throws Exception {
        InfoTable result = null;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement queryStatement = null;
        
        try {
            
            // get connection
            conn = dataSource.getConnection();
            // replace query tokens
            String parsedQuery = DBUtilities.replaceQueryTokens(query, params);
            // prepare query statement
            queryStatement = conn.prepareStatement(parsedQuery);

            // A missing timeout becomes 60 seconds and is stored on the handler, so later calls
            // reuse it; intValue drops fractions, so 2.5 gives 2 seconds.
            if(_timeout == null) {
                // set the query timeout to 60 seconds default
                _timeout = new Double(60);
            }
            queryStatement.setQueryTimeout(_timeout.intValue());
            
            // Binding must come after prepareStatement and before executeQuery, because it fills
            // the placeholders of the parsed query.
            prepareParameterizedQuery(params, queryStatement, queryParams);
            
            // A null limit caps results at 500 rows, while zero or a negative value leaves the
            // driver's default with no cap set.
            if (maxItems == null){
                maxItems = new Double(500);
            }
            if (maxItems > 0){
                try{
                    queryStatement.setMaxRows(maxItems.intValue());
                }
                catch (Exception eMaxRows){ // ignore error - setMaxRows may not be supported by the driver
                }
            }
            
            // execute query
            rs = queryStatement.executeQuery();
            // rsNumber counts result sets placed in the combined table, and orderedFields supplies
            // their names in ordinal order when a data shape is given.
            int rsNumber = 0;
            boolean doneProcessing = false;
            boolean isMultiResult = false;
            ArrayList<FieldDefinition> orderedFields = new ArrayList<FieldDefinition>();
            if(dataShape != null)
                orderedFields = dataShape.getFields().getOrderedFieldsByOrdinal();

            // create result
            while (!doneProcessing) {
                // create infotable of current resultset
                InfoTable queryResult;
                if(dataShape != null)
                    queryResult = SQLToInfoTableConversion.createTypedInfoTableFromResultset(rs, dataShape, columnAliases);
                else
                    queryResult = SQLToInfoTableConversion.createInfoTableFromResultset(rs, columnAliases);
                    
                // move to next resultset
                if (queryStatement.getMoreResults()) {
                    // The container is created the first time a second result set appears. The
                    // first set is still stored in this same pass, because it was converted before
                    // the check.
                    if (!isMultiResult) {
                        result = new InfoTable();
                        // there is only 1 row in the result - it tabulates the remaining infotables
                        result.addRow(new ValueCollection());
                        isMultiResult = true;
                    }
                    rs = queryStatement.getResultSet();
                }
                else
                    doneProcessing = true;
                    
                if (isMultiResult) {
                    String tableName;
                    // For example, three result sets with a data shape whose fields are A and B
                    // produce fields A, B and Table2, the last with ordinal 2.
                    if(rsNumber < orderedFields.size()) {
                        FieldDefinition field = orderedFields.get(rsNumber);
                        tableName = field.getName();
                        result.addField(field);
                    }
                    else {
                        tableName = "Table" + Integer.toString(rsNumber);
                        FieldDefinition field = new FieldDefinition(tableName, BaseTypes.INFOTABLE);
                        field.setOrdinal(rsNumber);
                        result.addField(field);
                    }
                    result.getRow(0).put(tableName, new InfoTablePrimitive(queryResult));
                    rsNumber++;
                }
                else {
                    // With one result set the converted table is returned directly, without a
                    // wrapping row.
                    result = queryResult;
                }
            } 

        } finally {
            // Only the last result set is still open here, because getMoreResults closed the
            // earlier ones.
            cleanupConnection(conn, queryStatement, rs);
        }
        
        return result;
	}
	
    /**
     * Binds placeholders 1, 2, 3 and so on in the order of queryParams, looking each value up by
     * name in params. A value of the wrong Java type throws ClassCastException, and an empty list
     * binds nothing.
     */
    protected void prepareParameterizedQuery(ValueCollection params, PreparedStatement queryStatement, ArrayList<QueryParam> queryParams) throws SQLException {
        
        queryStatement.clearParameters();
        
        int index = 1;
        for (QueryParam qp : queryParams) {
            Object rawValue = params.getValue(qp.name);
            // numeric values will always be wrapped in a Number type so doubleValue should be safe
            switch(qp.basetype){
            // INTEGER and NUMBER both bind as double; they differ only in the SQL type given when
            // the value is null.
            case INTEGER:
                if (rawValue != null){
                    double numericValue = ((Number)rawValue).doubleValue();
                    queryStatement.setDouble(index, numericValue);
                }
                else {
                    queryStatement.setNull(index, Types.INTEGER);
                }                   
                break;
            case NUMBER:
                if (rawValue != null){
                    double numericValue = ((Number)rawValue).doubleValue();
                    queryStatement.setDouble(index, numericValue);
                }
                else {
                    queryStatement.setNull(index, Types.DOUBLE);
                }                   
                break;
            case DATETIME: 
                if (rawValue != null) {
                    // DATETIME values arrive as Joda DateTime and are converted through epoch
                    // milliseconds into a JDBC Timestamp.
                    Long longValue = ((DateTime)rawValue).getMillis();
                    Timestamp timestamp = new Timestamp(longValue);
                    queryStatement.setTimestamp(index, timestamp);
                }
                else {
                    queryStatement.setNull(index,Types.TIMESTAMP);
                }
                break;
            case BOOLEAN:
                if (rawValue != null) {
                    Boolean boolValue = (Boolean)rawValue;
                    queryStatement.setBoolean(index, boolValue);
                }
                else {
                    queryStatement.setNull(index,Types.BOOLEAN);
                }
                break;
            // STRING and any other base type take the string path, so the value must be a String
            // or null.
            case STRING: 
            default:
                if (rawValue != null) {
                    String defaultStringValue = (String)rawValue;
                    queryStatement.setString(index, defaultStringValue);
                }
                else {
                    queryStatement.setNull(index,Types.VARCHAR);
                }                   
                break;
            }
            // increment parameter counter
            index++;
        }
    }
}

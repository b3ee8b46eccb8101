package com.brilabex.things.database;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.DataSource;

/**
 * Implements the RDBMS Thing ExecuteCommand service
 *
 */
public class CommandHandler extends QueryHandler {

	/**
	 * Runs a statement through executeUpdate and returns its update count.
	 */
	@Override
	protected InfoTable internalExecute(DataSource dataSource, String query, ArrayList<QueryParam> queryParams, ValueCollection params, Double maxItems, 
			DataShapeDefinition dataShape, HashMap<String, String> columnAliases) throws Exception {
		
		InfoTable result = null;
		Connection conn = null;
		PreparedStatement queryStatement = null;
		
		/*
		 * get a valid connection
		 * IMPORTANT: Any code paths that retrieve a connection must be within try
		 * blocks, and in the finally clause, call cleanupConnection(...), with
		 * the current connection as an argument.
		 */
		try {
			
			conn = dataSource.getConnection();
			
			// Tokens change the SQL text, so they must be replaced before the statement is
			// prepared. Bound parameters are set afterwards.
			String parsedQuery = DBUtilities.replaceQueryTokens(query,params);
			queryStatement = conn.prepareStatement(parsedQuery);
			
			// The JDBC query timeout is in seconds. The default of 60 is written back to the
			// field, so later calls keep it.
			if (_timeout == null)
				_timeout = new Double(60);
			queryStatement.setQueryTimeout(_timeout.intValue());
		
			// setup static and bound parameters
			this.prepareParameterizedQuery(params, queryStatement, queryParams);
			int queryResult = queryStatement.executeUpdate();
			
			result = new InfoTable();
			
			// The single column takes its name from the service's declared result type. The table
			// has one row.
			String fieldName = this.getServiceDefinition().getResultType().getName();
			result.getDataShape().addFieldDefinition(new FieldDefinition(fieldName, BaseTypes.NUMBER));
			
			ValueCollection values = new ValueCollection();
			values.put(fieldName,  new NumberPrimitive(Double.valueOf(queryResult)));
			result.addRow(values);
			
		} finally {
			// No ResultSet is passed, because executeUpdate does not produce one.
			this.cleanupConnection(conn,queryStatement,null);
		}
		
		return result;
	}
}

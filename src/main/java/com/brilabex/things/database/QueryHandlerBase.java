/*
 * Turns a configured SQL text with named placeholders into a JDBC query with "?" markers, and
 * records each placeholder name, in order, with a type taken from the service's parameter
 * definitions. initializeHandler reads the query, item limit and timeout from the "Query"
 * configuration table, then runs parseQuery and findParamType, leaving _query and _queryParams as
 * shared state. cleanupConnection is a static helper that closes JDBC resources and logs failures
 * instead of throwing.
 */
package com.brilabex.things.database;

import com.brilabex.handlers.ServiceHandlerBase;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class QueryHandlerBase extends ServiceHandlerBase {
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(QueryHandlerBase.class);
    
    protected static final String QUERY_CONFIG_TABLE = "Query";
    protected static final String QUERY_STRING_FIELD = "sql";
    protected static final String MAX_ITEMS_FIELD = "maxItems";
    protected static final String TIMEOUT_FIELD = "timeout";
    
    protected String _rawQuery;
    protected String _query;
    protected Double _maxItems;
    protected Double _timeout;
    
    protected String prefixPattern = "\\[\\[|<<";
    protected String suffixPattern = "\\]\\]|>>";
    protected String nullPattern = "";
    protected String jdbcParamPattern = "\\?";
    
    /**
     * A placeholder is a name of word characters between [[ ]] or << >>. The prefix and suffix
     * alternatives are independent, so "[[id>>" also matches.
     */
    protected Pattern _paramPattern = Pattern.compile("(?:" + prefixPattern + ")\\w+(?:" + suffixPattern + ")");
    protected ArrayList<QueryParam> _queryParams = new ArrayList<QueryParam>();
    
	@Override
	protected void initializeHandler() throws Exception {
		
	    _queryParams = new ArrayList<QueryParam>();
	    _rawQuery = (String)_serviceImplementation.getConfigurationData().getValue(QUERY_CONFIG_TABLE, QUERY_STRING_FIELD);
	    _maxItems = (Double)_serviceImplementation.getConfigurationData().getValue(QUERY_CONFIG_TABLE, MAX_ITEMS_FIELD);
	    // Each setting defaults only when it is absent: 500 items and 60 for the timeout.
	    if(_maxItems == null)
	        _maxItems = new Double(500);
	    _timeout = (Double)_serviceImplementation.getConfigurationData().getValue(QUERY_CONFIG_TABLE, TIMEOUT_FIELD);
	    if(_timeout == null)
	        _timeout = new Double(60);
	    _query = parseQuery(_rawQuery,_queryParams);
	    // Types are looked up after parsing, so each list entry lines up with its "?" by position.
	    for(QueryParam qp : _queryParams) {
	        qp.basetype = findParamType(qp.name);
	    }
	    
	}
	
	/**
	 * Closes in the order result set, statement, connection, skipping nulls. Each failure is only
	 * logged, so the remaining resources are still closed.
	 */
	public static void cleanupConnection(Connection conn, PreparedStatement queryStatement, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                _logger.warn("Error Closing ResultSet : " + e.getMessage());
            }
        }
        if (queryStatement != null) {
            try {
                queryStatement.close();
            } catch (Exception e) {
                _logger.warn("Error Closing Query Statement : " + e.getMessage());
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                _logger.warn("Error Closing Database Connection: "
                        + e.getMessage());
            }
        }
    }
	
    protected String parseQuery(String rawQuery, ArrayList<QueryParam> queryParams) {
        String parsedQuery;
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("BEFORE parse: " + rawQuery);
        }
        
        // Clearing first keeps a repeated parse from appending to earlier results.
        queryParams.clear();
        
        Matcher matches = _paramPattern.matcher(rawQuery);
        while(matches.find()) {
            String match = matches.group();
            // Removes the delimiters to leave the bare name, so "[[id]]" becomes "id".
            String scrubbed = match.replaceAll(prefixPattern, nullPattern).replaceAll(suffixPattern, nullPattern);
            QueryParam qp = new QueryParam();
            qp.name = scrubbed;
            // A name used twice yields two entries, one for each "?" it becomes.
            queryParams.add(qp);
            if (_logger.isDebugEnabled()) {
                _logger.debug("\tFound query parameter [ name = " + scrubbed + "]");
            }
        }
        
        // The replacement "\\?" inserts a literal "?". For example, "where a = [[a]] and b =
        // <<b>>" becomes "where a = ? and b = ?" with params [a, b].
        parsedQuery = matches.replaceAll(jdbcParamPattern);
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("AFTER parse: " + parsedQuery);
        }
        
        return parsedQuery;
    }
    
    protected BaseTypes findParamType(String paramName) {
        // STRING is used when the service defines no parameter with this name.
        BaseTypes basetype = BaseTypes.STRING;
        // find the FieldDefinition for the specified param
        FieldDefinition fieldDef = this._serviceDefinition.getParameters().getFieldDefinition(paramName);
        // if we found the field, get its type
        if (fieldDef != null) {
            basetype = fieldDef.getBaseType();
        }
        return basetype;
    }
}

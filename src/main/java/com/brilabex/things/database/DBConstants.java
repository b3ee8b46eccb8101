package com.brilabex.things.database;

/**
 * Shared constants for the database things
 *
 */
public class DBConstants {
	
	// Configuration constants
	public static final String TABLES = "Tables";
	public static final String COLUMNS = "Columns";
	
	// Service definition constants
	public static final String TYPE_DATABASE_TABLE = "DatabaseTable";
	public static final String TYPE_DATABASE_COLUMN = "DatabaseColumn";
	
	// GetTables Service
	public static final String GET_TABLES_SERVICE = "GetTables";
	/**
	 * These values are the service and parameter names callers use, so changing one changes that
	 * name.
	 */
	public static final String PARAM_TABLENAME_MASK = "tableNameMask";
	
	// GetColumns Service
	public static final String GET_COLUMNS_SERVICE = "GetColumns";
	public static final String PARAM_TABLENAME = "tableName";
	public static final String PARAM_COLUMNNAME_MASK = "columnNameMask";
	
	// ExecuteQuery Service
	public static final String EXEC_QUERY_SERVICE = "ExecuteQuery";
	// ExecuteCommand Service
	public static final String EXEC_COMMAND_SERVICE = "ExecuteCommand";
	
	// Query Services (QueryHandler, CommandHandler)
	public static final String PARAM_QUERY = "query";
	/**
	 * Shared by QueryHandler and CommandHandler, so both read parameters under these names.
	 */
	public static final String PARAM_PARAMETERS = "parameters";
	public static final String PARAM_MAXITEMS = "maxItems";

}

/*
 * Turns the ConnectionInfo and ColumnAliases configuration tables into a pooled JDBC DataSource
 * and a map from column names to field names, which the query and command handlers then use to run
 * SQL. initializeConnectableThing fills the settings fields and builds the pool, so getDataSource
 * throws until it has run or setDataSource has supplied a source. isConnected tests the link by
 * running the verification query through a QueryHandler. The GetTables and GetColumns services
 * read JDBC metadata through the same pool into info tables. Services backed by QueryHandler or
 * CommandHandler are reported as remote.
 */
package com.brilabex.things.database;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.things.connections.ConnectableThing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;

/**
 * The annotations declare the configuration tables read in initializeConnectableThing:
 * ConnectionInfo is a single row and ColumnAliases may have many rows. They also declare the two
 * handler types that isRemoteService looks for.
 */
@SuppressWarnings("deprecation")
@BrilabexConfigurationTableDefinitions
(
	tables = { 
        
		@BrilabexConfigurationTableDefinition(
		        name = DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE,
		        description = "JDBC Settings",
		        isMultiRow = false,
		        ordinal = 0,
		        dataShape = @BrilabexDataShapeDefinition(
		            fields = {
		                @BrilabexFieldDefinition(name = DatabaseSystem.JDBCDRIVERCLASS_FIELD, description = "JDBC Driver Class Name", baseType = "STRING", aspects = { "defaultValue:com.yourdatabase.yourDriver", "friendlyName:JDBC Driver Class Name" }, ordinal = 0),
		                @BrilabexFieldDefinition(name = DatabaseSystem.JDBCCONNECTIONURL_FIELD, description = "JDBC Connection URL", baseType = "STRING", aspects = { "defaultValue:jdbc:mydb:/server:port/database?param=value", "friendlyName:JDBC Connection String" }, ordinal = 1),
		                @BrilabexFieldDefinition(name = DatabaseSystem.CONNECTION_VERIFICATION, description = "Connection test string/query", baseType = "STRING", aspects = {"defaultValue:SELECT NOW()" }, ordinal = 2),
		                @BrilabexFieldDefinition(name = DatabaseSystem.MAX_CONNECTIONS, description = "Maximum number of connections in the pool", baseType = "NUMBER", aspects = { "defaultValue:5", "friendlyName:Maxium Number of Connections" }, ordinal = 3),
		                @BrilabexFieldDefinition(name = DatabaseSystem.USERNAME_FIELD, description = "Database user name", baseType = "STRING", ordinal = 4, aspects = { "friendlyName:Database User Name" }),
		                @BrilabexFieldDefinition(name = DatabaseSystem.PASSWORD_FIELD, description = "Database password", baseType = "PASSWORD", ordinal = 5, aspects = { "friendlyName:Database Password" })
		            }
		        )
		    ),    
		        
		@BrilabexConfigurationTableDefinition(
		        name = DatabaseSystem.COLUMN_ALIAS_TABLE,
		        description = "Field/Column Name Aliases",
                isMultiRow = true,
                ordinal = 1,
                dataShape = @BrilabexDataShapeDefinition(
                    fields = {
                        @BrilabexFieldDefinition(name = DatabaseSystem.COLUMNNAME_FIELD, description = "Database column name", baseType = "STRING", aspects = { "friendlyName:Database Column Name" }, ordinal = 0),
                        @BrilabexFieldDefinition(name = DatabaseSystem.FIELDNAME_FIELD, description = "Brilabex field name", baseType = "STRING", aspects = { "friendlyName:Brilabex Field Name" }, ordinal = 1)
		            }
		        )
		    )      
	}
)
@BrilabexHandlerDefinitions
(
    handlers = { 
       @BrilabexHandlerDefinition(name="SQLQuery", description = "SQL query handler", isUserDefinable = true, className="com.brilabex.things.database.QueryHandler"),
       @BrilabexHandlerDefinition(name="SQLCommand", description = "SQL command handler", isUserDefinable = true, className="com.brilabex.things.database.CommandHandler") 
    }
)
public class DatabaseSystem extends ConnectableThing {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DatabaseSystem.class);
	
    // Each constant is both the name declared in the annotations and the key used to read the
    // value back, so changing a value also changes the stored table or field name.
    protected static final String COLUMN_ALIAS_TABLE = "ColumnAliases";
    protected static final String COLUMNNAME_FIELD = "columnName";
    protected static final String FIELDNAME_FIELD = "fieldName";
	
	protected static final String CONNECTION_INFO_CONFIG_TABLE = "ConnectionInfo";
    protected static final String JDBCDRIVERCLASS_FIELD = "jDBCDriverClass";
    protected static final String JDBCCONNECTIONURL_FIELD = "jDBCConnectionURL";
    protected static final String CONNECTION_VERIFICATION = "connectionValidationString";
    protected static final String MAX_CONNECTIONS = "maxConnections";
    protected static final String USERNAME_FIELD = "userName";
    protected static final String PASSWORD_FIELD = "password";

	// Stays null until initializeConnectableThing or setDataSource assigns it, and getDataSource
	// throws while it is null.
	private DataSource _dataSource;
    private String _connectionVerificationQuery = "";
	private String _connectionUrl = "";
    private String _driverClassName = "";
    private String _userName = "";
    private String _password = "";
    // Keys are database column names and values are field names; the map starts empty and is
    // replaced only when the alias table exists.
    private HashMap<String,String> _columnAliases = new HashMap<String,String>();
    // Kept at 5, the same as the annotated default, when the configured value is missing.
    private long _maxConnections = 5;
    
    public DatabaseSystem() {
        super();
    }

    @Override
    protected void initializeConnectableThing() throws Exception {
        _driverClassName = (String) getConfigurationData().getValue(CONNECTION_INFO_CONFIG_TABLE, JDBCDRIVERCLASS_FIELD);
        _connectionVerificationQuery = (String) getConfigurationData().getValue(CONNECTION_INFO_CONFIG_TABLE, CONNECTION_VERIFICATION);
        _connectionUrl = (String) getConfigurationData().getValue(CONNECTION_INFO_CONFIG_TABLE, JDBCCONNECTIONURL_FIELD);
        _userName = (String) getConfigurationData().getValue(CONNECTION_INFO_CONFIG_TABLE, USERNAME_FIELD);
        _password = (String) getConfigurationData().getValue(CONNECTION_INFO_CONFIG_TABLE, PASSWORD_FIELD);
        // NUMBER fields come back as Double. A missing value keeps the current limit, and
        // longValue truncates fractions, so 7.9 gives a pool of 7.
        Double maxConnections = (Double) getConfigurationData().getValue(CONNECTION_INFO_CONFIG_TABLE, MAX_CONNECTIONS);
        if (maxConnections != null)
        	_maxConnections =  maxConnections.longValue();
        
        // The pool is built before the aliases are read. If the driver class cannot be loaded, the
        // exception ends the method here and the alias map keeps its earlier contents.
        _dataSource = setupDataSource(_connectionUrl, _driverClassName, _maxConnections, _connectionVerificationQuery, _userName, _password);
        
		InfoTable columnAliases = getConfigurationData().get(COLUMN_ALIAS_TABLE);

		if(columnAliases != null) {
			// A fresh map is used on each initialization so that aliases removed from
			// configuration do not linger. Rows with a null or empty name on either side are
			// skipped, and if a column name repeats, the later row wins.
			_columnAliases = new HashMap<String,String>();
			for(ValueCollection values : columnAliases.getRows()) {
				String columnName = values.getStringValue(COLUMNNAME_FIELD);
				String fieldName = values.getStringValue(FIELDNAME_FIELD);
				
				if(StringUtilities.isNonEmpty(columnName) && StringUtilities.isNonEmpty(fieldName))
					_columnAliases.put(columnName, fieldName);
			}
		}
    }
    
    // Returns the live map rather than a copy; processService passes it to the result-set
    // conversion.
    public HashMap<String, String> getColumnAliases() {
		return _columnAliases;
	}

	@Override
	public boolean isConnected() throws Exception {
    	boolean isConnected = false;
    	try {
            QueryHandler handler = new QueryHandler();
            ArrayList<QueryParam> queryParams = new ArrayList<QueryParam>();
    		// Runs the verification query with no bound parameters, no parameter collection, no
    		// data shape and no aliases. Passing a maxItems of 0 means no row limit is applied,
    		// because internalExecute calls setMaxRows only for positive values.
    		handler.internalExecute(getDataSource(), _connectionVerificationQuery, queryParams, null, new Double(0), null, null);
    		isConnected = true;
    	}
    	catch(Exception x) {
    		// Any failure counts as disconnected, including a query error or the exception
    		// getDataSource throws when no pool exists; only its message is logged, at debug
    		// level.
    		isConnected = false;
    		LogUtilities.logInstanceDebug(getName(), _logger, "connection validation failed: {}", x.getMessage());
    	}
    	return isConnected;
    }
	
    @BrilabexServiceDefinition(name="GetTables", description="Get tables", isPrivate = true, category="Metadata")
    @BrilabexServiceResult(name = "Result", description = "Result", baseType = "INFOTABLE")
    public InfoTable GetTables(
            @BrilabexServiceParameter(name = "tableNameMask", description = "Name mask", baseType = "STRING") String tableNameMask) throws Exception {
        // Rows carry two text fields: name and type.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("DatabaseTable");
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = _dataSource.getConnection();
            String tableTypes[] = {"TABLE","VIEW"};
            // Null catalog and schema search across all of them, and only tables and views are
            // listed. The mask uses JDBC pattern syntax, where % matches any run of characters and
            // _ matches one character.
            rs = conn.getMetaData().getTables(null, null, tableNameMask, tableTypes);
            while (rs.next()) {
                ValueCollection values = new ValueCollection();
                // In the JDBC getTables result, column 3 is TABLE_NAME and column 4 is TABLE_TYPE.
                values.put("name", new StringPrimitive(rs.getString(3)));
                values.put("type", new StringPrimitive(rs.getString(4)));
                result.addRow(values);
            }
        } catch (SQLException e) {
            // SQL errors are only logged, so the caller gets whatever rows were added before the
            // failure, possibly none. Other exception types propagate.
            _logger.error("Error Getting Tables : " + e.getMessage());
        } finally {
            // Null is passed for the statement because metadata calls prepare none here.
            QueryHandlerBase.cleanupConnection(conn, null, rs);
        }
        return result;
    }
    
    @BrilabexServiceDefinition(name="GetColumns", description="Get columns", isPrivate = true, category="Metadata")
    @BrilabexServiceResult(name="Result", description="Result", baseType="INFOTABLE")
    public InfoTable GetColumns(
        @BrilabexServiceParameter(name="tableName", description="Table name", baseType="STRING") String tableName,
        @BrilabexServiceParameter(name="columnNameMask", description="Name mask", baseType="STRING") String columnNameMask) throws Exception {
        InfoTable columns = InfoTableInstanceFactory.createInfoTableFromDataShape("DatabaseColumn");
        
        // A null or empty table name returns the empty table without borrowing a connection.
        if(tableName == null || tableName.length() == 0)
            return columns;
        
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = _dataSource.getConnection();
            rs = conn.getMetaData().getColumns(null, null, tableName, columnNameMask);
            while (rs.next()) {
                ValueCollection values = new ValueCollection();
                // In the JDBC getColumns result, column 4 is COLUMN_NAME and column 5 is
                // DATA_TYPE, a java.sql.Types code. That code is mapped to a base type, whose enum
                // constant name is stored as text.
                values.put("name", new StringPrimitive(rs.getString(4)));
                BaseTypes baseType = BaseTypes.JDBCTypeToBaseType(rs.getInt(5));
                values.put("baseType", new StringPrimitive(baseType.name()));
                columns.addRow(values);
            }
        } catch (SQLException e) {
            _logger.error("Error Getting Columns : " + e.getMessage());
        } finally {
            QueryHandlerBase.cleanupConnection(conn, null, rs);
        }
        return columns;
    }
    
	// Throws rather than returning null, so callers fail with a message that names this thing.
	public DataSource getDataSource() throws Exception {
		if(_dataSource == null)
			throw new Exception("Unable To Obtain JDBC Connection/Data Source On " + this.getName());
		else
			return _dataSource;
	}
	
	public void setDataSource(DataSource value) {
	    _dataSource = value;
	}
	
    // Builds a commons-dbcp2 chain. A DriverManager factory opens raw connections, a poolable
    // factory wraps them, and a GenericObjectPool bounds how many exist. Loading the driver class
    // first lets DriverManager find it, and a missing class is rethrown as a plain Exception that
    // names the class.
    private DataSource setupDataSource(String connectionUrl, String driverClassName, long maxConnections, 
            String verificationQuery, String userName, String password) throws Exception {
        
        Properties dataSourceProperties = new Properties();
        
        try {
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new Exception("JDBC Driver Class Not Found: " + driverClassName);
        }
        
        // Credentials are added only when a user name is set, and the password goes in together
        // with it.
        if(StringUtilities.isNonEmpty(userName)){
            dataSourceProperties.setProperty("user", userName);
            dataSourceProperties.setProperty("password", password);
        }
        
        // These entries travel with the credentials to DriverManager as connection properties. The
        // pool's own limits are set separately on GenericObjectPool and AbandonedConfig below.
        dataSourceProperties.setProperty("maxActive", Long.toString(maxConnections));

        dataSourceProperties.setProperty("maxWait", "30000");
        dataSourceProperties.setProperty("zeroDateTimeBehavior", "convertToNull");
        
        dataSourceProperties.setProperty("removeAbandoned", "true");
        dataSourceProperties.setProperty("logAbandoned", "false");
        dataSourceProperties.setProperty("removeAbandonedTimeout", "60");
        
        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectionUrl, dataSourceProperties);
        // The null argument means the factory is registered under no JMX name.
        PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
        GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(poolableConnectionFactory);
        // For example, with maxConnections of 5, at most 5 connections are out at once, and a
        // sixth borrower waits up to 30000 ms before the borrow fails.
        connectionPool.setMaxTotal((int) maxConnections);
        connectionPool.setMaxWaitMillis(30000);
        AbandonedConfig abandonedConfig = new AbandonedConfig();
        // When a borrow happens, connections that have been out unused for more than 60 seconds
        // are reclaimed, and no stack trace is logged for them.
        abandonedConfig.setRemoveAbandonedOnBorrow(true);
        abandonedConfig.setLogAbandoned(false);
        abandonedConfig.setRemoveAbandonedTimeout(60);
        connectionPool.setAbandonedConfig(abandonedConfig);
        // The factory needs this back-reference so that closing a pooled connection returns it to
        // this pool; it must be set before any connection is handed out.
        poolableConnectionFactory.setPool(connectionPool);
        return new PoolingDataSource<>(connectionPool);
    }

    @Override
    public boolean isRemoteService(String serviceName) {
        // Returns true only when the named service has a handler that is a QueryHandler or
        // CommandHandler, including subclasses. An unknown service, whose handler is null, gives
        // false.
        IServiceHandler serviceHandler = this.getInstanceShape().getServiceHandler(serviceName);
        if(serviceHandler != null) {
            if(serviceHandler instanceof QueryHandler || serviceHandler instanceof CommandHandler)
                return true;
        }
        return false;
    }
}

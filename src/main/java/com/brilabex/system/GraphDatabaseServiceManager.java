package com.brilabex.system;

import com.brilabex.common.utils.PathUtilities;
import com.brilabex.logging.LogUtilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.neo4j.backup.OnlineBackup;
import org.neo4j.consistency.ConsistencyCheckService;
import org.neo4j.consistency.ConsistencyCheckSettings;
import org.neo4j.consistency.checking.full.ConsistencyCheckIncompleteException;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.graphdb.index.Index;
import org.neo4j.helpers.collection.MapUtil;
import org.neo4j.helpers.progress.ProgressMonitorFactory;
import org.neo4j.kernel.EmbeddedGraphDatabase;
import org.neo4j.kernel.configuration.Config;
import org.neo4j.kernel.impl.util.StringLogger;
import org.slf4j.Logger;

/**
 * This class is responsible for managing the data directory and Neo Graph
 * Database Service.
 **/
public class GraphDatabaseServiceManager
{
	public static final String MODEL_INDEX_NAME = "model";

	public static final String MODEL_TAGS_INDEX_NAME = "modeltaglinks";

	public static final String DATA_TAGS_INDEX_NAME = "datataglinks";

	public static final String METADATA_TAGS_INDEX_NAME = "metadatataglinks";

	public static final String MODEL_TAG_TERMS_INDEX_NAME = "modeltagterms";

	public static final String DATA_TAG_TERMS_INDEX_NAME = "datatagterms";
	
	public static final String CONTRIBUTORS_INDEX_NAME = "contributors";

	public static final String ONLINE_BACKUP_ADDRESS = "localhost";

	public static final String ONLINE_BACKUP_PORT = "6362";

	public enum DatabaseManagerStateEnum
	{
		ON,
		OFF,
		ERROR,
		RESTORE_INPROGRESS
	}
	
	//internal enumeration of available backup types
	public enum DatabaseBackupEnum
	{
		FULL,
		INCREMENTAL
	}
	
	//internal enumeration for available backup status options
	public enum LastBackupStatus
	{
		PASSED,
		FAILED,
		NONE
	}
 
	/**
	 * Resolves to "localhost:6362", the address the embedded backup server listens on when online
	 * backup is enabled.
	 */
	public static final String ONLINE_BACKUP_SERVER = String.format("%s:%s", ONLINE_BACKUP_ADDRESS, ONLINE_BACKUP_PORT);

	public static final String STORAGE_DIRECTORY_PARAMETER = "store_dir";

	public static final String NODE_STORE_MAPPED_MEMORY_PARAMETER = "neostore.nodestore.db.mapped_memory";
	
	public static final String RELATIONSHIP_STORE_MAPPED_MEMORY_PARAMETER = "neostore.relationshipstore.db.mapped_memory";
	
	public static final String STRING_STORE_MAPPED_MEMORY_PARAMETER = "neostore.propertystore.db.strings.mapped_memory";
	
	public static final String ARRAY_STORE_MAPPED_MEMORY_PARAMETER = "neostore.propertystore.db.arrays.mapped_memory";
	
	public static final String PRIMITIVE_STORE_MAPPED_MEMORY_PARAMETER = "neostore.propertystore.db.mapped_memory";

	public static final String USE_MAPPED_MEMORY_PARAMETER = "use_memory_mapped_buffers";

	public static final String CACHE_TYPE_PARAMETER = "cache_type";

	public static final String NODE_CACHE_SIZE_PARAMETER = "node_cache_size";

	public static final String RELATIONSHIP_CACHE_SIZE_PARAMETER = "relationship_cache_size";

	public static final String SOFT_CACHE = "soft";

	public static final String ENABLE_ONLINE_BACKUP_PARAMETER = "online_backup_enabled";

	public static final String ONLINE_BACKUP_SERVER_PARAMETER = "online_backup_server";

	public static final String KEEP_LOGICAL_LOGS_PARAMETER = "keep_logical_logs";

	public static final String INDEX_TYPE_PARAMETER = "type";

	public static final String INDEX_PROVIDER_PARAMETER = "provider";

	public static final String LUCENE_PROVIDER = "lucene";

	public static final String FULLTEXT_TYPE = "fulltext";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GraphDatabaseServiceManager.class);
	
	public static final String LAST_BACKUP_STATUS_PROPERTY = "LastBackupStatus";

	/**
	 * Path settings required to create and retrieve the location of the
	 * datastore application data.
	 **/
	private static final String DATA_DB_PATH = "./data";
	private static final String DATA_INDEX_PATH = "./index";

	private static GraphDatabaseServiceManager singleton = null;

	// Note: Embedded neo db instance.
	private static GraphDatabaseService neoDataInstance = null;

	// Note: Lucene indexes
	private static Index<Node> modelIndexService = null;

	private static Index<Node> modeltagsIndexService = null;

	private static Index<Node> datatagsIndexService = null;
	
	private static Index<Node> metadatatagsIndexService = null;

	private static Index<Node> modeltagtermsIndexService = null;

	private static Index<Node> datatagtermsIndexService = null;

	//Internal lock to prevent concurrent backups
	private final Lock backupLock= new ReentrantLock();
	
	private static DatabaseManagerStateEnum dbManagerState = DatabaseManagerStateEnum.OFF;

	private String _dbRoot = "";
	
	//Database backup root location
	private String _backupRoot = "";
	
	/**
	 * Database Manager default constructor
	 */
	private GraphDatabaseServiceManager()
	{
		// Start failures never escape. They leave the state ERROR, and because the singleton is
		// already assigned, getInstance never retries the start.
		try
		{
			/* set flag to off */
			dbManagerState = DatabaseManagerStateEnum.OFF;

			// ApplicationContext must already be initialized; otherwise this throws and the
			// manager ends in ERROR.
			ApplicationContext appContext = ApplicationContext.getInstance();
			
			_dbRoot = appContext.getDataDirectory();
			
			_backupRoot = appContext.getBackupDirectory();
			
			/* start the db */
			String dbPath = PathUtilities.concatPaths(_dbRoot, DATA_DB_PATH);
			initializeGraphDatabaseService(dbPath);
			
			/* set flag to on */
			dbManagerState = DatabaseManagerStateEnum.ON;
			if (_logger.isDebugEnabled()) _logger.debug("Datastore Started successfully ***");
		}
		catch(Exception eStart)
		{
			eStart.printStackTrace();
			if (eStart.getCause() != null) eStart.getCause().printStackTrace();
			dbManagerState = DatabaseManagerStateEnum.ERROR;

			boolean dumpStack = true;
			String context = "starting Neo graph db";
			LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, eStart, context, dumpStack);
		}
	}

	/**
	 * getInstance is for retrieving the GraphDatabase manager singleton
	 * 
	 * @see GraphDatabaseServiceManager
	 */
	public synchronized static GraphDatabaseServiceManager getInstance()
	{
		// Synchronized, so only one manager and one embedded database are created.
		if(null == singleton)
		{
			singleton = new GraphDatabaseServiceManager();
		}
		DatabaseManagerStateEnum currentState = singleton.getDatabaseManagerState();
		// A state other than ON is only logged. The caller still gets the instance and must check
		// getDatabaseManagerState itself.
		if (DatabaseManagerStateEnum.ON != currentState)
		{
			String msg = "Database is unavailable because the current state is [" + currentState + "]";
			try {
				throw new Exception(msg);
			} 
			catch (Exception e) 
			{
				_logger.error(e.getMessage());
			}			
		}
		return singleton;
	}
	
	/**
	 *  Returns the file path for the directory where neo app data is stored.  
	 */
	public String getDataLocation()
			throws IOException
	{
		// Backups use the same layout: _backupRoot joined with the same DATA_DB_PATH.
		return PathUtilities.concatPaths(_dbRoot, DATA_DB_PATH);
	}
	
	/**
	 *  Returns the file path for the directory where neo index app data is stored.
	 *  The folder to store the indexes is defined as a hard coded string. 
	 */
	public String getDataIndexLocation()
			throws IOException
	{
		String dataLocation = getDataLocation();
		return PathUtilities.concatPaths(dataLocation, DATA_INDEX_PATH);
	}
	
	/*
	 *  Start neo4j graph database and indexing engine (lucene)
	 */
	private void initializeGraphDatabaseService(String dbPath)
	{
		// memory properties for neo 
		HashMap<String, String> memoryProperties = new HashMap<String, String>();
		
		// enable hot backup
		Boolean backupIsEnabled = ApplicationContext.getInstance().isBackupEnabled();
		// The online backup server exists only if it is enabled here at startup. backup() copies
		// from it.
		if (backupIsEnabled)
		{
			memoryProperties.put(ENABLE_ONLINE_BACKUP_PARAMETER, "true");
			memoryProperties.put(ONLINE_BACKUP_SERVER_PARAMETER, ONLINE_BACKUP_SERVER);
		}
		else
		{
			memoryProperties.put(ENABLE_ONLINE_BACKUP_PARAMETER, "false");
		}

		// set cache type to soft
		memoryProperties.put(CACHE_TYPE_PARAMETER, SOFT_CACHE);

		// configure logical log retention timespan
		Integer logRetentionPolicy = ApplicationContext.getInstance().getNeoLogRetentionPolicy();
		// The policy is passed in days; for example, a policy of 7 becomes "7 days".
		memoryProperties.put(KEEP_LOGICAL_LOGS_PARAMETER, logRetentionPolicy + " days");
			
		// memory map byte array: allocate xx MB RAM to arrays
		memoryProperties.put(ARRAY_STORE_MAPPED_MEMORY_PARAMETER, "50M");

		// memory map other chains of data: allocate xx MB RAM to data chains
		memoryProperties.put(PRIMITIVE_STORE_MAPPED_MEMORY_PARAMETER, "20M");
		
		// memory map strings: allocate xx MB RAM to strings
		memoryProperties.put(STRING_STORE_MAPPED_MEMORY_PARAMETER, "20M");
		
		// memory map the node store: allocate xx MB of RAM
		memoryProperties.put(NODE_STORE_MAPPED_MEMORY_PARAMETER, "10M");
		
		// memory map the relationship store: allocate xx MB RAM
		memoryProperties.put(RELATIONSHIP_STORE_MAPPED_MEMORY_PARAMETER, "20M");	

		// start neo graph database with specific memory parameters
		neoDataInstance = new GraphDatabaseFactory().newEmbeddedDatabaseBuilder(dbPath).setConfig(memoryProperties).newGraphDatabase();

		// create indices for database
		modelIndexService = neoDataInstance.index().forNodes("model",
				MapUtil.stringMap(INDEX_PROVIDER_PARAMETER, LUCENE_PROVIDER, INDEX_TYPE_PARAMETER, FULLTEXT_TYPE));
		// The five mapped-memory settings above total 120M. Index names must stay stable, because
		// a different name opens a separate, empty index instead of the stored one. The analyzer
		// class is named as a string and must be loadable when the index opens.
		modeltagsIndexService = neoDataInstance.index().forNodes("modeltaglinks",
				MapUtil.stringMap(INDEX_PROVIDER_PARAMETER, LUCENE_PROVIDER, "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer"));
		datatagsIndexService = neoDataInstance.index().forNodes("datataglinks",
				MapUtil.stringMap(INDEX_PROVIDER_PARAMETER, LUCENE_PROVIDER, "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer"));
		metadatatagsIndexService = neoDataInstance.index().forNodes(METADATA_TAGS_INDEX_NAME,
				MapUtil.stringMap(INDEX_PROVIDER_PARAMETER, LUCENE_PROVIDER, "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer"));
		modeltagtermsIndexService = neoDataInstance.index().forNodes("modeltagterms",
				MapUtil.stringMap(INDEX_PROVIDER_PARAMETER, LUCENE_PROVIDER, "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer"));
		datatagtermsIndexService = neoDataInstance.index().forNodes("datatagterms",
				MapUtil.stringMap(INDEX_PROVIDER_PARAMETER, LUCENE_PROVIDER, "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer"));

		//Load the last backup status so that we know if the next backup must be a FULL backup
		loadLastBackupStatus();
	}

	/**
	 * Shutdown graph database service and lucene indexing engine
	 */
	private void stopGraphDatabaseService()
	{
		// shutdown the data instance
		if(neoDataInstance != null)
		{
			try
			{
				neoDataInstance.shutdown();
				// Clearing the handle makes a second Stop do nothing. If shutdown throws, the
				// handle is kept.
				neoDataInstance = null;
				_logger.info("Datastore data instance shutdown successfully ***");
			}
			catch(Exception eStop)
			{
				_logger.error("Unable to stop datastore data instance: {}", eStop.getMessage());
			}
		}
	}

	//returns database manager operating state
	public DatabaseManagerStateEnum getDatabaseManagerState()
	{
		return dbManagerState;
	}

	//returns a handle to the embedded database
	public GraphDatabaseService getGraphDatabaseService()
	{
		return neoDataInstance;
	}
	
	//returns a handle to the models lucene index service
	public Index<Node> getModelIndexService()
	{
		return modelIndexService;
	}

	//returns a handle to the tag terms lucene index service
	public Index<Node> getModelTagTermsIndexService()
	{
		return modeltagtermsIndexService;
	}
	
	//returns a handle to the data tag terms lucene index service
	public Index<Node> getDataTagTermsIndexService()
	{
		return datatagtermsIndexService;
	}
	
	//returns a handle to the model tags lucene index service
	public Index<Node> getModelTagsIndexService()
	{
		return modeltagsIndexService;
	}
	
	//returns a handle to the data tags lucene index service
	public Index<Node> getDataTagsIndexService()
	{
		return datatagsIndexService;
	}
	
	//returns a handle to the metadata tags lucene index service
	public Index<Node> getMetaDataTagsIndexService()
	{
		return metadatatagsIndexService;
	}
	
	//internal function for explicitly shutting down the graph database
	public synchronized void Stop()
	{
		// The manager state is left unchanged. After a successful stop, getGraphDatabaseService
		// returns null.
		stopGraphDatabaseService();
	}
	
	//returns the internal status for the last backup
	private LastBackupStatus _lastBackupStatus = LastBackupStatus.NONE;
	public LastBackupStatus getLastBackupStatus()
	{
		return _lastBackupStatus;
	}
	
	/**
	 *  Function to set the last backup status.  This value is stored as the
	 *  lastBackupStatus property of the reference node.
	 */
	protected void setLastBackupStatus(LastBackupStatus value)
	{
		//get brilabex graph database
		GraphDatabaseService neo = getGraphDatabaseService();
		
		//start a transaction
		Transaction tx = neo.beginTx();
		// If setting the property throws, the error is only logged and the cached status keeps its
		// previous value.
		try
		{
			//set reference node property
			getGraphDatabaseService().getReferenceNode().setProperty("lastBackupStatus", value.name());
				
			//update internal cache
			_lastBackupStatus = value; 
			
			//finish the transaction
			tx.success();
		}
		catch (Exception x)
		{
			LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, x, "setting lastBackupStatus", true);
		}
		finally
		{
			tx.finish();
		}
	}
	
	/**
	 *  Function for retrieving the backup status from the graph database
	 */
	protected void loadLastBackupStatus()
	{
		//read the database backup status property or default to none
		String propValue = (String)getGraphDatabaseService().getReferenceNode().getProperty("lastBackupStatus", LastBackupStatus.NONE.name());
		// valueOf throws on a stored name that is not a LastBackupStatus constant. At startup,
		// that puts the manager into ERROR.
		LastBackupStatus status = LastBackupStatus.valueOf(propValue);
		
		//update internal status variable		
		_lastBackupStatus = status;
	}
	
	//Function for initiating a system backup
	public void backup(DatabaseBackupEnum backupMode) 
		throws Exception
	{
		// tryLock does not wait: a call made while another backup runs returns at once without
		// error.
		if (backupLock.tryLock())
		{
			//create a path to store the backup
			String backupLocation = PathUtilities.concatPaths(_backupRoot, DATA_DB_PATH);
			
			EmbeddedGraphDatabase dataDb = (EmbeddedGraphDatabase)getGraphDatabaseService();
			
			//Perform the backup but retry if failure occurs the first time
			try
			{	
				//Perform the backup and consistency check
				backupGraphDatabase(backupLocation, dataDb, backupMode);
			}
			catch (Exception x)
			{
				//something unexpected happened, retry the backup
				_logger.warn("System backup failed, retrying 1 time...");
				// The failed first attempt has already stored FAILED, so this retry deletes the
				// backup directory and takes a full copy. An exception here propagates after the
				// lock is released.
				backupGraphDatabase(backupLocation, dataDb, backupMode);
			}
			finally{
				backupLock.unlock();
			}
		}
		else
		{
			//in this case, a system backup is already in progress.  Warn the user so all is understood
			_logger.warn("BACKUP request ignored, a system backup is already in progress");
		}
	}
	
	private void backupGraphDatabase(String backupLocation, EmbeddedGraphDatabase graphDb, DatabaseBackupEnum backupMode)
			throws Exception
	{
		try 
		{
			// Initiate the backup
			final OnlineBackup backup = OnlineBackup.from(ONLINE_BACKUP_ADDRESS);
			
			//track the time required to perform the backup
			DateTime start = new DateTime();
			_logger.info("STARTING system backup to: {}", backupLocation);
			
			//Backup cannot be incremental if the last backup failed.  If the last backup failed, perform a FULL backup.
			LastBackupStatus lastBackupStatus = getLastBackupStatus();
			// Only FAILED forces a fresh copy. NONE and PASSED keep the existing backup directory
			// in place.
			if (lastBackupStatus.equals(LastBackupStatus.FAILED))
			{
				_logger.warn("Last system backup [to: {}, status: {}].  Preparing to delete and perform a FULL backup!", backupLocation, lastBackupStatus);
				
				//cleanup the old backup
				removeBackupLocation(backupLocation);
			}
			
			//perform a backup and verify its state
			backup.backup(backupLocation, false);
			
			//perform a full consistency check
			performFullConsistencyCheck(backupLocation);
			
			// Report the status
			DateTime stop = new DateTime();
			Period span = new Period(start, stop);
			// PASSED is recorded only after the consistency check succeeds, so a backup that fails
			// the check counts as FAILED.
			setLastBackupStatus(LastBackupStatus.PASSED);			
			_logger.info("COMPLETED system backup to: [{}] in {}", backupLocation, PeriodFormat.getDefault().print(span));
		}
		catch (Exception x) 
		{
			setLastBackupStatus(LastBackupStatus.FAILED);			
			LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, x, true);
			String msg = "EXCEPTION trying to perform Backup: " + x.getMessage();
			throw new Exception(msg, x);
		}
		//errors that are not exceptions also mark the backup as failed
		catch (Throwable t) 
		{
			// Errors are also turned into an Exception, so the single retry in backup() applies to
			// them as well.
			setLastBackupStatus(LastBackupStatus.FAILED);
			LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, t, true);
			String msg = "ERROR trying to perform Backup: " + t.toString();
			throw new Exception(msg, t);
		}
	}
	
	/**
	 *  Function that performs a full consistency check
	 */
	private void performFullConsistencyCheck(String backupLocation)
			throws ConsistencyCheckIncompleteException, IOException
	{
			//prepare a logger instance
			StringLogger logger = StringLogger.SYSTEM;
			try 
			{
			    //define overrides to the default consistency checks
			    Map<String, String> specifiedProperties = new HashMap<String, String>();
			    specifiedProperties.put(STORAGE_DIRECTORY_PARAMETER, getDataLocation());
	
			    //create a configuration using default settings and any updates to the defaults
			    Config tuningConfiguration = new Config(specifiedProperties, GraphDatabaseSettings.class, ConsistencyCheckSettings.class);
			    
			    //consistency check the backup
			    ConsistencyCheckService consistencyChecker = new ConsistencyCheckService();
			    
			    _logger.info("Performing FULL Neo consistency check [backup location: {}]", backupLocation);
			    
			    // Progress goes to standard error. Findings go to StringLogger.SYSTEM, which is
			    // flushed in finally even when the check throws.
			    consistencyChecker.runFullConsistencyCheck(backupLocation, tuningConfiguration, ProgressMonitorFactory.textual(System.err), logger);	
			} 
			finally 
			{
			    logger.flush();
			}
	}
	
	/**
	 *  Function for removing a backup folder and all contents
	 */
	private void removeBackupLocation(String backupLocation)
			throws IOException
	{
		if (_logger.isDebugEnabled()) _logger.debug("Removing backup directory [location: {}]...", backupLocation);

		File backupDirectory = new File(backupLocation);
		// A missing directory is not an error. forceDelete removes the directory and everything
		// inside it.
		if (backupDirectory.exists())
		{
			FileUtils.forceDelete(backupDirectory);
		}
	}
}

/*
 * Holds the platform's storage roots, backup and logging switches, log retention days and initial
 * administrator password, built once per process by getInstance. getInstance reads
 * platform-settings.json from the directory named by the BRILABEX_PLATFORM_SETTINGS environment
 * variable, or /BrilabexPlatform when that is unset or empty. When the file is absent or
 * unreadable it starts from an empty collection, fills in the table structure for this class, and
 * passes the result to the constructor. The constructor copies each setting over the field
 * defaults and sets both storage roots last, which creates the directories beneath them. The
 * location getters derive paths from the current roots, not from the DefaultValues constants.
 */
package com.brilabex.system.configuration;

import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares one single-row table, Settings, with six typed fields whose defaultValue aspects match
 * the instance field initializers below. The field names are the ConfigurationData constants, so
 * the constructor's lookups use the same keys.
 */
@BrilabexConfigurationTableDefinitions(
		tables = {
				
				@BrilabexConfigurationTableDefinition(
						name = PlatformSettings.ConfigurationData.Settings,
						description = "Platform settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition( 
										name = PlatformSettings.ConfigurationData.Storage, 
										description = "Storage directory",
										baseType = "STRING",
										aspects = "defaultValue:/BrilabexStorage"
										),
										@BrilabexFieldDefinition( 
										name = PlatformSettings.ConfigurationData.BackupStorage, 
										description = "Backup Storage directory",
										baseType = "STRING",
										aspects = "defaultValue:/BrilabexBackupStorage"
										),
											@BrilabexFieldDefinition(
									                name = PlatformSettings.ConfigurationData.DatabaseLogRetentionPolicy, 
									                description = "Database Log Retention Policy in Days",
									                baseType = "INTEGER",
									                aspects = "defaultValue:7"
									            ),
										@BrilabexFieldDefinition(
							                name = PlatformSettings.ConfigurationData.EnableSystemLogging, 
							                description = "Enable system logging",
							                baseType = "BOOLEAN",
							                aspects = "defaultValue:false"
											),
										@BrilabexFieldDefinition(
							                name = PlatformSettings.ConfigurationData.EnableBackup, 
							                description = "Enable backup",
							                baseType = "BOOLEAN",
							                aspects = "defaultValue:true"
											),
										@BrilabexFieldDefinition(
							                name = PlatformSettings.ConfigurationData.AdministratorPassword, 
							                description = "Password given to the Administrator account of a fresh installation",
							                baseType = "STRING",
							                aspects = "defaultValue:admin"
											)
								}
						)
				)
		}
)
public class PlatformSettings
{
	// CONSTANTS AND STATIC ATTRIBUTES
	// Static attributes
    protected static Logger _logger = LoggerFactory.getLogger(PlatformSettings.class);
    // Cached result of getInstance; it is null until the first call completes, after which every
    // call returns this same object.
    private static PlatformSettings _INSTANCE = null;
    
    // Configuration table structure for Platform Settings
    public static final class ConfigurationData {
        /**
         * Table name under which the constructor looks up every field below.
         */
        public static final String Settings = "Settings";

        public static final String Storage             = "Storage";
        public static final String BackupStorage       = "BackupStorage";
        /**
         * Integer field holding a number of days.
         */
        public static final String DatabaseLogRetentionPolicy = "DatabaseLogRetentionPolicy";
        
        public static final String EnableBackup        = "EnableBackup";
        public static final String EnableSystemLogging        = "EnableSystemLogging";
        public static final String AdministratorPassword        = "AdministratorPassword";
    }
    
    // Configuration File
    private static final String EnvVar       = "BRILABEX_PLATFORM_SETTINGS";
    // Directory searched for the settings file when the environment variable named by EnvVar is
    // unset or empty.
    private static final String DefaultLocation  = "/BrilabexPlatform";
    private static final String ConfigFile   = "platform-settings.json";
    
    // Storage defaults
    public static final class DefaultValues {
        /**
         * Root used when the stored Storage value is null. The instance getters build paths from
         * the current root, so the Location constants below only describe the default layout.
         */
        public static final String StorageRoot       = "/BrilabexStorage";
        public static final String BackupStorageRoot       = "/BrilabexBackupStorage";
        /**
         * Subdirectory names, each appended to a root with File.separator by both the constants
         * below and the instance getters.
         */
        public static final String DataDirectory     = "database";
        public static final String LogDirectory      = "logs";
        public static final String ExportDirectory   = "exports";
        public static final String SourceControlDirectory   = "sourcecontrol";
        public static final String ExtensionDirectory   = "extensions";
        public static final String RepositoryDirectory   = "repository";
        public static final String CertificateDirectory = "certificates";
        public static final String BackupDirectory = "backups";
        
        /**
         * Derived default paths. With '/' as separator this is /BrilabexStorage/database.
         */
        public static final String DataLocation      = StorageRoot + File.separator + DataDirectory;
        public static final String LogLocation       = StorageRoot + File.separator + LogDirectory;
        public static final String ExportLocation    = StorageRoot + File.separator + ExportDirectory;
        /**
         * Source control sits inside the export directory, e.g.
         * /BrilabexStorage/exports/sourcecontrol.
         */
        public static final String SourceControlLocation  = StorageRoot + File.separator + ExportDirectory + File.separator + SourceControlDirectory;
        public static final String ExtensionLocation    = StorageRoot + File.separator + ExtensionDirectory;
        public static final String RepositoryLocation    = StorageRoot + File.separator + RepositoryDirectory;
        public static final String CertificateLocation = StorageRoot + File.separator + CertificateDirectory;
        /**
         * Backups use their own root, e.g. /BrilabexBackupStorage/backups.
         */
        public static final String BackupLocation = BackupStorageRoot + File.separator + BackupDirectory;
    }
    
    // Instance attributes
    private String _storageRoot = DefaultValues.StorageRoot;
    // Initial values match the annotation defaults and stay in force whenever a setter ignores its
    // input.
    private String _backupStorageRoot = DefaultValues.BackupStorageRoot;
   	private Boolean _enableBackup = true;
    private Boolean _enableSystemLogging = false;
    private Integer _databaseLogRetentionPolicy = 7;
    private String _administratorPassword = "admin";
    
    /**
     * @param configurationData
     * @throws IOException
     */
    public PlatformSettings(ConfigurationTableCollection configurationData)
        throws IOException
    {
        // Each getValue result is cast to the annotated base type, and a value of any other
        // runtime type throws ClassCastException here. A null reaches the setter, which keeps the
        // field default for the Boolean and String settings.
        this.backupIsEnabled((Boolean)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.EnableBackup));
        this.enableSystemLogging((Boolean)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.EnableSystemLogging));
        this.setDatabaseLogRetentionPolicy((Integer) configurationData.getValue(ConfigurationData.Settings, ConfigurationData.DatabaseLogRetentionPolicy));
        this.setAdministratorPassword((String) configurationData.getValue(ConfigurationData.Settings, ConfigurationData.AdministratorPassword));
        // Both roots are read first and set last, because setting a root creates directories
        // beneath it.
        String storageRoot = (String)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.Storage);
        String backupStorageRoot = (String)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.BackupStorage);
        
        // A null root falls back to the default. An empty string passes this check and is then
        // ignored by the setter, which keeps the current root, the same default.
        if (storageRoot == null)
        {
            storageRoot = DefaultValues.StorageRoot;
        }
        if (backupStorageRoot == null)
        {
        	backupStorageRoot = DefaultValues.BackupStorageRoot;
        }
        // Storage is set before backup storage, so a failure creating a storage directory throws
        // IOException out of the constructor before any backup directory is touched.
        this.setStorageRoot(storageRoot);
        this.setBackupStorageRoot(backupStorageRoot);
    }
    
    /**
     * @return EnableBackup
     */
    public Boolean backupIsEnabled()
    {
        return this._enableBackup;
    }
    
    /**
     * @param value EnableBackup
     */
    private void backupIsEnabled(Boolean value)
    {
        // This overload takes a value and is the setter; null leaves the current value, so a
        // missing EnableBackup stays true.
        if (value != null)
        	_enableBackup = value;
    }
    
    /**
     * @return EnableSystemLogging
     */
    public Boolean enableSystemLogging()
    {
        return this._enableSystemLogging;
    }
    /**
     * @param value EnableSystemLogging
     */
    private void enableSystemLogging(Boolean value)
    {
        // Null keeps the default, so logging stays disabled.
        if (value != null)
        	_enableSystemLogging = value;
    }

    /**
     * @return AdministratorPassword
     */
    public String getAdministratorPassword()
    {
        return this._administratorPassword;
    }
    /**
     * @param value AdministratorPassword
     */
    private void setAdministratorPassword(String value)
    {
        // Null or empty is ignored, so the default of admin stays.
        if (!StringUtilities.isNullOrEmpty(value))
        	_administratorPassword = value;
    }

    /**
     * @return Storage
     */
    public String getStorageRoot()
    {
        return this._storageRoot;
    }
    
    /**
     * @param value Storage
     * @throws IOException
     */
    protected void setStorageRoot(String value)
        throws IOException
    {
        // Null or empty keeps the current root, but the directories are still prepared from
        // whichever root is in effect.
        if (!StringUtilities.isNullOrEmpty(value))
            _storageRoot = value;
        
        // Creates data, logs, exports, extensions, repository and certificates under the root in
        // that order; the first failure throws and stops the rest.
        this.prepareLocation(this.getDataLocation());
        this.prepareLocation(this.getLogLocation());
        this.prepareLocation(this.getExportLocation());
        this.prepareLocation(this.getExtensionLocation());
        this.prepareLocation(this.getRepositoryLocation());
        this.prepareLocation(this.getCertificateLocation());
    }
    
    /**
     * @return Backup Storage
     */
    public String getBackupStorageRoot()
    {
        return this._backupStorageRoot;
    }
    
    /**
     * @param value Backup Storage
     * @throws IOException
     */
    protected void setBackupStorageRoot(String value)
        throws IOException
    {
        // Null or empty keeps the current backup root; the backups directory below it is created
        // either way.
        if (!StringUtilities.isNullOrEmpty(value))
        	_backupStorageRoot = value;
        
        this.prepareLocation(this.getBackupLocation());
    }
    
    /**
     * @return data location
     */
    public String getDataLocation()
    {
        // Computed on each call from the current root; for example, a root of /data gives
        // /data/database with '/' as separator.
        return this.getStorageRoot() + File.separator + DefaultValues.DataDirectory;
    }
    /**
     * @return log location
     */
    public String getLogLocation()
    {
        return this.getStorageRoot() + File.separator + DefaultValues.LogDirectory;
    }
    /**
     * @return export location
     */
    public String getExportLocation()
    {
        return this.getStorageRoot() + File.separator + DefaultValues.ExportDirectory;
    }
    /**
     * @return source control location
     */
    public String getSourceControlLocation()
    {
        // Nested under exports, so a root of /data gives /data/exports/sourcecontrol.
        return this.getStorageRoot() + File.separator + DefaultValues.ExportDirectory + File.separator + DefaultValues.SourceControlDirectory;
    }
    /**
     * @return extension location
     */
    public String getExtensionLocation()
    {
        return this.getStorageRoot() + File.separator + DefaultValues.ExtensionDirectory;
    }
    
    /**
     * @return repository location
     * **/
    public String getRepositoryLocation()
    {
        return this.getStorageRoot() + File.separator + DefaultValues.RepositoryDirectory;
    }
    /**
     * @return certificate location
     */
    public String getCertificateLocation()
    {
        return this.getStorageRoot() + File.separator + DefaultValues.CertificateDirectory;
    }
    
    /**
     * @return backup location
     */
    public String getBackupLocation()
    {
        // Built on the backup root, not the storage root, so /BrilabexBackupStorage gives
        // /BrilabexBackupStorage/backups.
        return this.getBackupStorageRoot() + File.separator + DefaultValues.BackupDirectory;
    }
    
    /**
     * Creates the directory for the given location.
     * @param location directory to create
     * @throws IOException
     */
    private void prepareLocation(String location)
        throws IOException
    {
        try
        {
            // Any IOException is rethrown with the failing path in the message and the original as
            // cause, so callers see which directory could not be prepared.
            PathUtilities.createPath(location);
        }
        catch (IOException x)
        {
            String msg = String.format("error trying to initialize Platform storage [setting: %s]", location);
            throw new IOException(msg, x);
        }
    }
    
    /**
     * @return  instance
     * @throws IOException
     */
    public static PlatformSettings getInstance()
    		throws IOException
    {
        // Created on the first call only. Later calls reuse the cached object, so changes to the
        // file or environment variable after that point have no effect.
        if (_INSTANCE == null)
        {
            ConfigurationTableCollection configurationData = null;
            
            String configDir = getConfigurationLocation();
            
            // With the default location this is /BrilabexPlatform/platform-settings.json.
            File serverConfig = new File(configDir, ConfigFile);
            // A missing file is not an error: configurationData stays null and the defaults are
            // used.
            if (serverConfig.exists())
            {
            	FileInputStream fis = null;
                // Any exception while opening, reading or parsing is caught and ignored, leaving
                // configurationData null. The stream is still closed in finally, and an
                // IOException from close propagates to the caller.
                try
                {
                    fis = new FileInputStream(serverConfig);
                    JSONObject jsonConfig = JSONUtilities.readJSON(fis);
                    configurationData = ConfigurationTableCollection.fromJSON(jsonConfig);
                }
                catch (Exception eConfigFile) { /* Ignore */ }
                finally
                {
                    if (fis != null) fis.close();
                }
            }
            
            // Covers both the missing file and a failed read.
            if (configurationData == null)
            {
                configurationData = new ConfigurationTableCollection();
            }
            try
			{
				// Fills the collection with the table structure for this class. A failure here is
				// only logged, and construction still proceeds with whatever the collection holds.
				ConfigurationTableUtilities.populateConfigurationTableStructure(configurationData, PlatformSettings.class);
			}
			catch (Exception e)
			{
				_logger.error("Error loading platform settings configuration: {}", e.getMessage());
			}
            
            // The constructor can throw IOException while creating directories; _INSTANCE then
            // stays null and the next call starts over.
            _INSTANCE = new PlatformSettings(configurationData);
        }
        
        return _INSTANCE;
    }
    
    public static String getConfigurationLocation()
    {
        // An unset or empty environment variable falls back to /BrilabexPlatform.
        String configLocation = System.getenv(EnvVar);

        if (StringUtilities.isNullOrEmpty(configLocation))
            configLocation = DefaultLocation;    
        
        return configLocation;
    }
	/**
	 * @return the _databaseLogRetentionPolicy
	 */
	public Integer getDatabaseLogRetentionPolicy() {
		return _databaseLogRetentionPolicy;
	}
	/**
	 * @param value the DatabaseLogRetentionPolicy to set
	 */
	private void setDatabaseLogRetentionPolicy(Integer value) throws IOException{

		// Stored as given with no null check, so a null read from the configuration replaces the
		// default of 7.
		_databaseLogRetentionPolicy = value;
	}
}

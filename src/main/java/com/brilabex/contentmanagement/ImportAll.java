/*
 * Runs a two-phase import from files in the application's export directory, on whatever thread
 * executes it. The entity phase reads "<name>Entities.xml", parses and migrates it, and processes
 * it inside one transaction with the thread's import mode on. It then copies the imported
 * collection permissions onto the stored collections. The data phase runs only when data import
 * was requested: it feeds "<name>Data.json" to the JSON data importer and rejects an XML data
 * file. A static flag reports whether a run is in progress; it is set at the start and cleared on
 * the completion and error paths.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.migration.MigrationProcessor;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.neo4j.factories.entities.collections.RootEntityCollectionFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;

public class ImportAll implements Runnable {
    
	/**
	 * Shared by every instance and read through isImportActive; true from the start of run until
	 * it completes or one of its phases fails.
	 */
	private static boolean importActive = false;

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ImportAll.class);
	
	/**
	 * Base name only: "Entities.xml" or "Data.json" is appended and the result resolved against
	 * the export directory by getFilePath.
	 */
	private String _exportFileName;
	/**
	 * When false, run stops after the entity phase and logs that data is not imported.
	 */
	private Boolean _withData;
	/**
	 * Installed into the thread-local context at the start of each phase, because the cleanup
	 * after the entity phase clears it.
	 */
	private SecurityContext _securityContext;
	
	public ImportAll(String exportFileName, Boolean withData, SecurityContext securityContext) {
		_exportFileName = exportFileName;
		_withData = withData;
		_securityContext = securityContext;
	}
	
	public String getExportFileName() {
		return _exportFileName;
	}
	
	public Boolean isWithData() {
		return _withData;
	}
	
	public SecurityContext getSecurityContext() {
		return _securityContext;
	}
	
	/**
	 * Static, so callers can check for a running import without holding the instance.
	 */
	public static boolean isImportActive() {
	    return importActive;
	}
	
	@Override
    public void run() {
    	// Set before any work so a check made during startup already sees the import as active.
    	importActive = true;
        
        // Import Entities first
        _logger.warn("Import All Started at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
		// This transaction covers only the entity phase; the data phase runs after it has been
		// committed.
		ITransactionState transaction = TransactionFactory.createTransactionState();
		try {
			transaction.start();
		    ThreadLocalContext.setSecurityContext(getSecurityContext());
		    
			// With an empty name the entity phase does nothing, but the transaction still succeeds
			// and commits, and the data phase is still attempted.
			if (StringUtilities.isNonEmpty( getExportFileName() )) {
				String entityfilepath = getFilePath(getExportFileName() + "Entities.xml");
				File entityFile = new File(entityfilepath);
				if (entityFile.exists()) {
					_logger.warn("Import Entities Started at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
				    Document docEntities = XMLUtilities.getDocument(entityFile);
					
					// Set Import Mode
					ThreadLocalContext.setImportActive(true);

					ImportedEntityCollection importedEntityCollections = Import.parseImportDocument(docEntities);
					
					// Handle Special cases

					importedEntityCollections.put(BrilabexRelationshipTypes.ScriptFunctionLibraries, new RootEntityCollection(BrilabexRelationshipTypes.ScriptFunctionLibraries));
					// Together with the put above, this gives script function libraries, widgets,
					// thing packages and extension packages an empty collection each before
					// migration and processing.
					importedEntityCollections.put(BrilabexRelationshipTypes.Widgets, new RootEntityCollection(BrilabexRelationshipTypes.Widgets));
					importedEntityCollections.put(BrilabexRelationshipTypes.ThingPackages, new RootEntityCollection(BrilabexRelationshipTypes.ThingPackages));
					importedEntityCollections.put(BrilabexRelationshipTypes.ExtensionPackages, new RootEntityCollection(BrilabexRelationshipTypes.ExtensionPackages));
					
					// Migrate
					MigrationProcessor.getInstance().migrate(importedEntityCollections, docEntities);
					
					ImportProcessor importProcessor = new ImportProcessor();
					// Runs while import mode is on; the mode is switched off below only if this
					// returns normally.
					importProcessor.processImport(importedEntityCollections, true, true, null);
					
					// Return to normal mode
					ThreadLocalContext.setImportActive(false);
					

					// Write the imported collection permissions to the stored collections
					for(BrilabexRelationshipTypes entityType : importedEntityCollections.keySet()) {

						// For each imported type, its manager supplies the live collection, and
						// the imported collection's permissions are written onto that collection's
						// node, looked up by ID.
						RootEntityCollection importedEntityCollection = importedEntityCollections.get(entityType);

			            BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(entityType);
			        	RootEntityCollection entityCollection = manager.getEntityCollection();
			        	RootEntityCollectionFactory baseFactory = new RootEntityCollectionFactory(manager.getCollectionType(), manager.getEntityType());

		    			baseFactory.writeCollectionPermissionsToNeo( NodeUtilities.getNodeFromID(entityCollection.getID()), importedEntityCollection);
					}
					_logger.warn("Import Entities Completed at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
				} else {
					_logger.warn("Entity Import File [" + entityfilepath + "] Not Found");
				}
	        } else {
	        	_logger.warn("Entity Import File Not Specified");
	        }
			// Marks the transaction successful; the commit itself happens in the finally block.
			transaction.success();
		} 
		catch(Exception e) {
			_logger.error("Import Entities error: {}", e.toString());
			importActive = false;
			// Returning here skips the data phase, but the finally block below still cleans up the
			// context and attempts the commit.
			return;
		}
		finally {
			ThreadLocalContext.cleanupContext();
			try { 
				// Commit failures are only logged, so the data phase still runs after a failed
				// commit.
				transaction.commit();
			} 
			catch(Exception eCommit) {
				_logger.error("Unable to commit transaction : " + eCommit.getMessage());
			}
		}
        // Import Data
        if (isWithData()) {			
			try {
				// Reinstalled because cleanupContext in the previous finally cleared the thread
				// context.
				ThreadLocalContext.setSecurityContext(getSecurityContext());
	    	
				if (StringUtilities.isNonEmpty( getExportFileName() )) {
					String datafilepath = getFilePath(getExportFileName() + "Data.json");
					File dataFile = new File(datafilepath);
					if (dataFile.exists()) {
						_logger.warn("Import Data Started at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
						BufferedReader reader = new BufferedReader(new FileReader(dataFile));
						try {
				        	JSONDataImportProcessor dataImporter = new JSONDataImportProcessor();
				        	dataImporter.processDataImport(reader);
						} finally {
				        	// The reader is closed even when processDataImport throws; the
				        	// exception then reaches the outer catch.
				        	reader.close();
						}
						_logger.warn("Import Data Completed at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
					} else {
						datafilepath = getFilePath(getExportFileName() + "Data.xml");
						dataFile = new File(datafilepath);
						if (dataFile.exists()) {
							// The XML file is checked only to report a clear error; the exception
							// is caught below, logged, and ends the run.
							throw new InvalidRequestException("XML Data Import Not Supported", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						} else {
							_logger.warn("Data Import File [" + datafilepath + "] Not Found");
						}
					}
		        } else {
		        	_logger.warn("Entity Import File Not Specified");
		        }
			}
			catch(Exception e) {
				_logger.error("Import Data error: {}", e.toString());
				importActive = false;
				return;
			}
			finally {
				ThreadLocalContext.cleanupContext();
			}
        }
		else {
			_logger.warn("Not importing data...");
		}
		_logger.warn("Import All Completed at " + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
        // Reached only when neither phase hit its catch block.
        importActive = false;
    }
    
	/**
	 * Joins the export directory and name with exactly one separating slash. For example,
	 * "/exports" and "/exports/" with "xEntities.xml" both give "/exports/xEntities.xml".
	 */
	protected String getFilePath(String name) {
			String rootPath = ApplicationContext.getInstance().getExportDirectory();
			if (rootPath.endsWith("/")) {
				rootPath += name;
			} else {
				rootPath += "/" + name;
			}
			return rootPath; 
	}
}

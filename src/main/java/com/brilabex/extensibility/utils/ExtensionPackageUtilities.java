package com.brilabex.extensibility.utils;

import com.brilabex.common.VersionInfo;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.Import;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensibilityException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.ExtensionPackageManagementPhase;
import com.brilabex.extensibility.JarFileFilter;
import com.brilabex.extensibility.collections.ExtensionsInUseCollection;
import com.brilabex.extensibility.manifest.AssociatedEntityCollection;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.ExtensionPackageFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;

/**
 * Static-only helper; the logger is its only field, so calls share no other state.
 */
public class ExtensionPackageUtilities {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageUtilities.class);
	
	/**
	 * packageName is used only in log messages, and the installTo argument is replaced by the
	 * package's own install location before use. Validation runs before any file is copied, and
	 * deploy runs before the metadata import; the rollback below covers only failures in the
	 * import and UI registration steps.
	 */
	public static synchronized void installExtensionPackage(String packageName, File installFrom, File installTo) throws Exception {
		_logger.info("BEGIN - installing uploaded ExtensionPackage [{}]...", packageName);
		// metadata.xml must sit at the root of the extracted folder; if it is missing, the
		// FileInputStream in loadExtensionMetadata throws before anything else is done.
		File metadataLocation = new File(installFrom + File.separator + "metadata.xml");
		ImportedEntityCollection metadataCollections = loadExtensionMetadata(metadataLocation);
		ExtensionPackage xPackage = initializeExtensionPackage(metadataCollections);
		validateExtensionPackage(xPackage);
		// deploy and uninstall find the files under the package's own name, not the zip's
		installTo = new File(xPackage.getInstallLocation());
		
		// The previous install folder is removed first because copyDirectory merges into an
		// existing folder, so files dropped by an update would otherwise remain.
		if (installTo.exists()) {
			_logger.info("Removing existing ExtensionPackage install contents: {}", installTo);
			deleteExtensionPackageFiles(installTo);
		}
		org.apache.commons.io.FileUtils.copyDirectory(installFrom, installTo);
		// deploy runs outside the try below, so a failure here propagates without the entity
		// rollback and with the thread's security context unchanged.
		xPackage.deploy();
		
		//import the new ExtensionPackage metadata as super user
		boolean alreadyInstalled = false;
		try {
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
			ExtensionPackageManager manager = ExtensionPackageManager.getInstance(); 
			try {
				// Looked up under the super-user context, so the result does not depend on the
				// caller's permissions.
				ExtensionPackage existing = manager.getEntityDirect(xPackage.getName());
				if (existing != null) {
					alreadyInstalled = true;
				}				
				importMetadata(metadataCollections);
				RootEntityCollection allPackages = manager.getEntityCollection();
				// Registration is rebuilt from the full package collection read after the import,
				// so it includes the package just installed.
				registerAllUIResources(allPackages);
			} 
			catch (Exception x) {
				String msg = "";
				// An update keeps the existing entity and only reports the error, while a failed
				// new install tries to delete the package entity it just imported.
				if (alreadyInstalled) {
					msg = "ERROR - trying to update existing Extension Package [" + xPackage.getName() + "]: " + x.getMessage();
					msg += ".  A file may have been locked, please retry upload.";
					_logger.error(msg);
				} 
				else {
					msg = "ERROR - installing new Extension Package [" + xPackage.getName() + "]: " + x.getMessage();
					msg += ".  Attempting to remove all uploaded content.";
					_logger.error(msg);
					
					try {
						manager.deleteEntity(xPackage.getName(), "Deleting Extension Package", false);
					}
					catch (Exception e) {
						msg = "ERROR - trying to remove uploaded Extension Package contents for [" + xPackage.getName() + "]: " + e.getMessage();
						// A failure during cleanup replaces the original error; its message is the
						// only text the caller receives.
						throw new Exception(msg);
					}
				}
				// Only the message text is carried over; the original exception is not attached as
				// the cause.
				throw new Exception(msg);
			}
		}
		finally {
			// The security context is cleared rather than restored to a saved one.
			ThreadLocalContext.clearSecurityContext();
		}
		
		_logger.info("COMPLETE - processing uploaded ExtensionPackage [{}]", packageName);
	}
	
	/**
	 * Picks the one ExtensionPackage entity, gives it a fresh manifest, and records every other
	 * entity in that manifest as an associated entity. The entities inside metadataCollections are
	 * modified in place (flagged as extension objects), so a later importMetadata on the same
	 * collections persists that flag.
	 */
	public static synchronized ExtensionPackage initializeExtensionPackage(ImportedEntityCollection metadataCollections) throws Exception {
		ExtensionPackage xPackage = null;
		
		//first get the ExtensionPackage entity - the metadata must contain exactly one
		RootEntityCollection xpCollection = getExtensionEntityCollection(metadataCollections,RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages);
		// Zero or more than one package entity is rejected before any manifest work is done.
		if (xpCollection.size() != 1) {
			throw new IllegalArgumentException("ExtensionPackage ZIP must have 1 (and only 1) ExtensionPackage entity!");
		}
		xPackage = (ExtensionPackage)xpCollection.getOrderedList().get(0);
		xPackage.initializeNewManifest();
		
		//create the Manifest for the Extension Package
		AssociatedEntityCollection associatedEntities = new AssociatedEntityCollection();
		for (RootEntityCollection collection : metadataCollections.values()) {
			RelationshipTypes.BrilabexRelationshipTypes collectionType = collection.getCollectionType();
			for (RootEntity entity : collection.values()) {
				// This check runs over every collection, including the ExtensionPackages one, so
				// the package entity itself must not be a system object either.
				if (entity.isEditableSystemObject() || entity.isSystemObject()) {
					throw new IllegalArgumentException("ExtensionPackage Cannot Contain System Objects or Editable System Objecdts");
				}
			}
			if (collectionType != RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages) {				
				for (RootEntity entity:  collection.values()) {
					RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();					
					JarResourceCollection entityJarFiles = new JarResourceCollection();
					UIResourceCollection entityUIFiles = new UIResourceCollection();
					// Only ExtensibleRootEntity instances carry JAR and UI resources; they are
					// recorded with the package's relative install location, while other entities
					// are recorded by name and type only.
					if (entity instanceof ExtensibleRootEntity) {
						ExtensibleRootEntity ere = (ExtensibleRootEntity)entity;
						entityJarFiles = ere.getJarResources();
						entityUIFiles = ere.getUIResources();
						String relativeInstallLocation = xPackage.getRelativeInstallLocation();
						associatedEntities.addExtensionEntity(entity.getName(), entityType, relativeInstallLocation, entityJarFiles, entityUIFiles);
					}
					else {
						associatedEntities.addExtensionEntity(entity.getName(), entityType);
					}					
					// Marks the entity in the shared collection, which is the same object later
					// passed to the import.
					entity.setExtensionObject(true);
				}
			}
		}
		ExtensionPackageManifest manifest = xPackage.getManifest();
		manifest.setAssociatedEntities(associatedEntities);
		// The manifest JSON is written to standard output, and only when debug logging is enabled.
		if (_logger.isDebugEnabled()) {
			_logger.debug("Dumping ExtensionPackage Manifest [package: {}]", xPackage.getName());
			if (xPackage.getManifest() != null) {
				System.out.println(xPackage.getManifest().toJSON());
			}
		}
		
		return xPackage;
	}
	
	/**
	 * Recursive delete through commons-io; a directory that does not exist is returned from
	 * without error.
	 */
	public static synchronized void deleteExtensionPackageFiles(File zipLocation) throws IOException {
		FileUtils.deleteDirectory(zipLocation);
	}
	
	/**
	 * Order is undeploy, delete metadata from the database, delete the install folder, then
	 * rebuild UI registration. The caller's security context is saved and restored around all of
	 * it. Only ExtensibilityException is wrapped with a package message; any other exception
	 * propagates unchanged.
	 */
	public static synchronized void uninstallExtensionPackage(ExtensionPackage xPackage) throws Exception {
		try {
			_logger.info("BEGIN - un-installing Extension Package: {}", xPackage.getName());
			SecurityContext previousContext = null;
			try {
				previousContext = ThreadLocalContext.getSecurityContext();
				SecurityContext overrideContext = SecurityContext.createSuperUserContext();
				ThreadLocalContext.setSecurityContext(overrideContext);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Undeploying Extension Package [name: {}] file resources...", xPackage.getName());
				}								
				//remove the Extension Package file resources
				xPackage.undeploy();
				if (_logger.isDebugEnabled()) {
					_logger.debug("Deleting Extension Package [name: {}] metadata...", xPackage.getName());
				}								
				//remove the Extension Package metadata from the database 
				ExtensionPackageFactory factory = new ExtensionPackageFactory();				
				factory.deleteMetadata(xPackage);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Deleting Extension Package [name: {}] files...", xPackage.getName());
				}								
				//remove the Extension Package files from the file system
				File packageLocation = new File(xPackage.getInstallLocation());
				deleteExtensionPackageFiles(packageLocation);			

				//need to remove all UI registration for the package being deleted!
				ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
				String removedPackageName = xPackage.getName();
				// The removed package is filtered out by name, so the rebuilt registration
				// excludes it whether or not the manager's collection still lists it.
				RootEntityCollection existingPackages = new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages);
				for (RootEntity entity : manager.getEntityCollection().getOrderedList()) {
					ExtensionPackage packageEntity = (ExtensionPackage)entity;
					if (!packageEntity.getName().equals(removedPackageName)) {
						existingPackages.put(packageEntity.getName(), packageEntity);
					}					
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug("Updating all UI Resource registration...", xPackage.getName());
				}								
				registerAllUIResources(existingPackages);
			}
			finally {
				// Clearing and then restoring the saved context returns the thread to the caller's
				// identity instead of leaving super user in place.
				ThreadLocalContext.clearSecurityContext();
				ThreadLocalContext.setSecurityContext(previousContext);
			}
			_logger.info("COMPLETED - un-installing Extension Package: {}", xPackage.getName());
		}
		catch (ExtensibilityException x) {
			String msg = "ERROR - un-installing Extension Package: " + xPackage.getName();
			_logger.error(msg);
			throw new Exception(msg,x);
		}
	}
	
	/**
	 * Builds four aggregates (script and style, each for Composer and Runtime) by appending each
	 * package's content in ordered-list order, then writes all four. Registration is rebuilt from
	 * scratch, so the collection passed in must hold every package that should stay registered; an
	 * empty collection writes four empty registrations.
	 */
	public static void registerAllUIResources(RootEntityCollection packages) throws IOException {
		UIResourceRegistrationContent composerJSContent = new UIResourceRegistrationContent();
		UIResourceRegistrationContent runtimeJSContent = new UIResourceRegistrationContent();
		UIResourceRegistrationContent composerCSSContent = new UIResourceRegistrationContent();
		UIResourceRegistrationContent runtimeCSSContent = new UIResourceRegistrationContent();

		for (RootEntity rootEntity : packages.getOrderedList()) {
			ExtensionPackage xp = (ExtensionPackage)rootEntity;
			composerJSContent.addContent(xp.getUIScriptResourceContent(UIResourceUtilities.UITarget.Composer));
			runtimeJSContent.addContent(xp.getUIScriptResourceContent(UIResourceUtilities.UITarget.Runtime));
			composerCSSContent.addContent(xp.getUIStyleResourceContent(UIResourceUtilities.UITarget.Composer));
			runtimeCSSContent.addContent(xp.getUIStyleResourceContent(UIResourceUtilities.UITarget.Runtime));	
		}
		
		UIResourceUtilities.updateUIScriptRegistration(UIResourceUtilities.UITarget.Composer, composerJSContent);
		UIResourceUtilities.updateUIScriptRegistration(UIResourceUtilities.UITarget.Runtime, runtimeJSContent); 		
		UIResourceUtilities.updateUIStyleRegistration(UIResourceUtilities.UITarget.Composer, composerCSSContent);  
		UIResourceUtilities.updateUIStyleRegistration(UIResourceUtilities.UITarget.Runtime, runtimeCSSContent);
	}
	
	public static synchronized String generatePackageUploadDirectoryName(String packageName) {
		
		// A random UUID suffix keeps repeated uploads of the same package name in distinct
		// folders, e.g. "demo" becomes "demo_" followed by a 36-character UUID.
		UUID guid = UUID.randomUUID();
		String uploadDirectoryName = packageName + "_" + guid.toString();
		
		return uploadDirectoryName;
	}
			
	/**
	 * Makes one retry; the first exception is discarded, and a second failure propagates. Because
	 * extractExtensionContents deletes and recreates the target folder, the retry starts from an
	 * empty folder.
	 */
	public static synchronized void extractExtensionPackage(File file, File location) throws ExtensibilityException {
		try {
			extractExtensionContents(file, location);
		}
		catch (Exception x) {
			_logger.info("RETRY extracting extension package contents...");
			//try one more time
			extractExtensionContents(file, location);
			_logger.info("SUCCEEDED extracting extension package contents");
		}
	}	
	
	public static synchronized List<File> getContainedPackageZipFiles(File containerLocation) {
		List<File> zipFiles = new ArrayList<File>();
		ZipFileFilter filter = new ZipFileFilter();
		// Only files directly inside containerLocation that pass ZipFileFilter are listed;
		// subfolders are not searched.
		File [] zips = containerLocation.listFiles(filter);
		for (File f: zips) {
			zipFiles.add(f);
		}
		//a metadata.xml next to contained package ZIPs means an incompatible package layout
		File metadataFile = new File(containerLocation,"metadata.xml");
		// A folder holding only metadata.xml, or only nested ZIPs, passes; having both is
		// rejected.
		if (metadataFile.exists() && zipFiles.size() > 0) {
			String msg = "Attempt to install an incompatible ExtensionPackage.  Please make sure ExtensionPackages are compatible with BrilaBex v4 (or later).";
			throw new IllegalArgumentException(msg);
		}
		return zipFiles;
	}
	
	/**
	 * Returns package name to extracted folder. With no nested ZIPs the single entry is keyed by
	 * the upload's file name without extension; otherwise each nested ZIP is extracted into a
	 * sibling folder named after it. Example: bundle.zip holding a.zip and b.zip gives a mapped to
	 * uploadLocation/a and b mapped to uploadLocation/b, and bundle itself is not a key. HashMap
	 * order is unspecified.
	 */
	public static synchronized Map<String,File> extractPackageZipFiles(File uploadZip, File uploadLocation) throws ExtensibilityException {
		Map<String,File> extractedPackageLocations = new HashMap<String,File>();
		String packageName = getPackageNameFromZip(uploadZip.getName());
		_logger.info("Extracting uploaded ExtensionPackage ZIP [zip: {}]...", uploadZip.getName());	
		extractExtensionPackage(uploadZip, uploadLocation);
		
		List<File> zipFiles = getContainedPackageZipFiles(uploadLocation);
		if (zipFiles.size() == 0) {
			//the ZIP file being processed is a single Extension Package
			extractedPackageLocations.put(packageName, uploadLocation);
		}
		else {
			//the ZIP file contains multiple Extension Package ZIPs
			for (File zip : zipFiles) {
				String zipName = zip.getName();
				// Overwrites the upload-level name, so only the nested ZIP names appear as keys in
				// this branch.
				packageName = getPackageNameFromZip(zipName);
				File targetZipFile = new File(uploadLocation, zipName);
				File extractTo = new File(uploadLocation, packageName);
				extractExtensionPackage(targetZipFile, extractTo);
				extractedPackageLocations.put(packageName, extractTo);
			}
		}
		return extractedPackageLocations;
	}
	
	public static synchronized void extractExtensionContents (File txp, File packageLocation) throws ExtensibilityException {
		ExtensionPackageManagementPhase currentPhase = ExtensionPackageManagementPhase.EXTRACT;
		ZipFile zipFile = null;
		try {
			try {
				// createDir deletes any existing folder first, so no files from an earlier
				// extraction remain.
				createDir(packageLocation);
				zipFile = new ZipFile(txp);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry zipEntry = entries.nextElement();				
					extractZipEntry(zipFile, zipEntry, packageLocation);			
				}
			} 
			finally {
				if (zipFile != null) {
					zipFile.close();
				}
			}
		}
		catch (Exception e) {
			// Every failure, including the I/O errors and the outside-target check, surfaces as an
			// EXTRACT-phase ExtensibilityException.
			throw new ExtensibilityException(currentPhase, e);
		}
	}


	/**
	 * Writes one entry under targetLocation, creating parent folders as needed. Directory entries
	 * go through createDir, which deletes an existing directory of that name before recreating it.
	 */
	public static synchronized void extractZipEntry(ZipFile zip, ZipEntry entry, File targetLocation) throws IOException {

		//reject entries that would be written outside the target location
		String targetRoot = targetLocation.getCanonicalPath();
		String entryPath = new File(targetLocation, entry.getName()).getCanonicalPath();
		if (!entryPath.equals(targetRoot) && !entryPath.startsWith(targetRoot + File.separator)) {
			throw new IOException("ZIP entry is outside of the target location: " + entry.getName());
		}

		if (entry.isDirectory()) {
			createDir(new File(targetLocation, entry.getName()));
		} else {
			File targetFile = new File(targetLocation, entry.getName());
			// Parent folders are created here because an archive need not list directory entries
			// before their files.
			if (!targetFile.getParentFile().exists()) {
				createDir(targetFile.getParentFile());
			}

			BufferedInputStream inputStream = null;
			BufferedOutputStream outputStream = null;

			try {
				inputStream = new BufferedInputStream(zip.getInputStream(entry));
				outputStream =  new BufferedOutputStream(new FileOutputStream(targetFile));
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop; each pass copies up to
				// 1024 bytes.
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}				
			} 
			finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
	}	
		
	/**
	 * Strips the text after the last dot: "pkg.v1.zip" gives "pkg.v1". A name with no dot makes
	 * lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	public static synchronized String getPackageNameFromZip(String zipfileName) {
		int ext = zipfileName.lastIndexOf(".");
		String archiveName = zipfileName.substring(0, ext);
		return archiveName;
	}
	
	/**
	 * checkExistingManifest deletes the entities an update drops, so this validation has side
	 * effects. It runs after the version, JAR and dependency checks, so a failure in any of those
	 * stops the install before anything is deleted. The existing manifest is read before that step.
	 */
	public static synchronized void validateExtensionPackage(ExtensionPackage xPackage) throws ExtensibilityException 	{
		ExtensionPackageManagementPhase currentPhase = ExtensionPackageManagementPhase.VALIDATE;
		try {
			ExtensionPackageManifest manifest = xPackage.getManifest();
			checkVersionRequirements(manifest);
			ExtensionPackageManifest existingManifest = getExistingManifest(xPackage);
			// Passing the installed manifest lets an update ship JARs that its previous version
			// already deployed.
			checkJarManifest(manifest, existingManifest);
			checkDependencies(manifest);
			checkExistingManifest(xPackage);
		}
		catch(ExtensibilityException x) {
			throw x;
		}
		catch (Exception x) {
			throw new ExtensibilityException(currentPhase,x);
		}
	}	
	
	/**
	 * An empty collection skips the import entirely. The thread-local import flag is set only for
	 * the duration of processImport and reset in finally, even when the import throws.
	 */
	public static synchronized void importMetadata(ImportedEntityCollection metadataCollections) throws Exception {
		if (metadataCollections.size() > 0) 
		{
			boolean activate = true;
			ImportProcessor metadataProcessor = new ImportProcessor();
			ThreadLocalContext.setImportActive(true);
			try {
				metadataProcessor.processImport(metadataCollections, activate, false, "Importing Extension Package Metadata");
			}
			finally {
				ThreadLocalContext.setImportActive(false);
			}
		}
	}	
	
	public static synchronized ImportedEntityCollection loadExtensionMetadata(File metadataLocation) throws Exception {
		ImportedEntityCollection metadataCollections = new ImportedEntityCollection();
		// try-with-resources closes the stream whether parsing succeeds or throws; the empty
		// collection created above is replaced by the parse result.
		try (FileInputStream fis = new FileInputStream(metadataLocation)) {
			Document metadataDoc = XMLUtilities.createDocumentFromStream(fis);
			metadataCollections = Import.parseImportDocument(metadataDoc);
		}
		return metadataCollections;
	}
	
	/**
	 * Plain lookup by collection type; no copy is made.
	 */
	public static synchronized RootEntityCollection getExtensionEntityCollection(ImportedEntityCollection metadataCollections, RelationshipTypes.BrilabexRelationshipTypes collectionType ) throws Exception {
		RootEntityCollection collection = metadataCollections.get(collectionType);
		return collection;
	}
	
	private static List<File> getJarFileList(File sourceLocation) {
		List<File> jarList = new ArrayList<File>();
		JarFileFilter jarFilter = new JarFileFilter();
		// listFiles returns null when the folder does not exist or is not a directory; that case
		// yields an empty list.
		File [] jars = sourceLocation.listFiles(jarFilter);
		if (jars != null) {
			for (File f: jars) {
				jarList.add(f);
			}
		}
		return jarList;
	}	
	
	/**
	 * Opens the sibling archive named after the folder: location /up/pkg with extension "zip"
	 * opens /up/pkg.zip. A missing or unreadable file surfaces as an IOException from the ZipFile
	 * constructor.
	 */
	public static synchronized ZipFile getPackageFileFromLocation(File packageLocation, String fileExtension) throws ZipException, IOException {
		ZipFile txp = null;
		try {
			String parentPath = packageLocation.getParent();
			String txpFileName = packageLocation.getName() + "." + fileExtension;
			File txpFile = new File(parentPath, txpFileName);
			txp = new ZipFile(txpFile);
		} 
		finally {
			if (txp != null) {
				txp.close();
			}
		}
		return txp;
	}
		
	/**
	 * An existing folder is deleted and recreated; if the delete fails, the warning is logged and
	 * the existing folder is reused as it is.
	 */
	private static synchronized void createDir(File directory) {
		if (directory.exists()) {
			_logger.info("Existing ExtensionPackage folder [ {} ] is being deleted and re-created", directory.getName());
			try {
				FileUtils.deleteDirectory(directory);
			}
			catch (IOException x) {
				_logger.warn("Error trying to delete [{}]: {} - will try using existing directory", directory.getName(), x.getMessage());
			}
		}

		directory.mkdirs();
	}
	
	/**
	 * Returns the text after the last dot, without the dot: "pkg.zip" gives "zip". A name without
	 * a dot returns the default ".zip", which includes the dot.
	 */
	public static String getFileExtension(File txp) {
		String ext = ".zip";
		int index = txp.getName().lastIndexOf(".");
		if (index != -1) {
			ext = txp.getName().substring(index + 1);
		}
		return ext;
	}	
	
	/**
	 * Requires at least MAJOR.MINOR.REVISION; parts beyond the third are ignored. With platform
	 * 8.4.2, a minimum of "8.5.0" fails on minor (4 < 5), while "8.4.1" passes because minor is
	 * equal and revision 2 is at least 1. A non-numeric part throws NumberFormatException, which
	 * validation wraps as VALIDATE.
	 */
	private static void checkVersionRequirements(ExtensionPackageManifest manifest) throws Exception {
		//check if minimum Brilabex platform version is satisfied
		String minimumBrilabexVersion = manifest.getMinimumPlatformVersion();
		String[] versionParts = minimumBrilabexVersion.split("\\.");
		if (versionParts.length >= 3) {
			Integer major = Integer.valueOf(versionParts[0]);
			Integer minor = Integer.valueOf(versionParts[1]);
			Integer revision = Integer.valueOf(versionParts[2]);
			if (VersionInfo.MAJOR_VERSION < major) {
				generateVersionException(minimumBrilabexVersion);
			}
			else if (VersionInfo.MAJOR_VERSION == major) {
				if (VersionInfo.MINOR_VERSION < minor) {
					generateVersionException(minimumBrilabexVersion);
				}
				else {
					if ((VersionInfo.MINOR_VERSION == minor) && (VersionInfo.REVISION < revision)) {
						generateVersionException(minimumBrilabexVersion);
					}
				}
			}
		}
		else {								
			throw new Exception("Invalid minimumBrilabexVersion specified.  Must include MAJOR.MINOR.REVISION");
		}
	}
	
	private static void generateVersionException(String minRequiredVersion) throws Exception {
		String msg = "Minimum Brilabex Version [ " + minRequiredVersion + "] requirements are not met because current version is: " + VersionInfo.toString(false);					
		throw new Exception (msg);

	}

	/**
	 * Both comparisons always run, so every conflict is logged before a single exception is
	 * thrown. Platform JARs are checked with no exceptions allowed; deployed extension JARs allow
	 * an identical file name and skip JARs owned by this package's installed version.
	 */
	private static void checkJarManifest(ExtensionPackageManifest manifest, ExtensionPackageManifest existingManifest) throws Exception {
		boolean ok = false;
		List<String> packageJars = manifest.getJarResourceManifest();		
		List<String> existingPackageJars = new ArrayList<String>();
		if (existingManifest != null) {
			existingPackageJars = existingManifest.getJarResourceManifest();
		}
		
		//first check if any of the new ExtensionPackage's required JARs are already deployed in the Brilabex system
		boolean allowDuplicateOverride = false;
		String comparisonContext = "Checking BrilaBex system JARS";
		List<String> systemJars = getBrilabexJarNames();
		ok = compareSystemJarManifests(comparisonContext, systemJars, packageJars, allowDuplicateOverride);
						
		//now check if any of the new ExtensionPackage's required JARs are already deployed on the Brilabex extensions JAR location
		allowDuplicateOverride = true;
		comparisonContext = "Checking deployed extension JARS";
		List<String> deployedExtensionJars = getDeployedExtensionJarNames();
		// The new comparison is the left operand of &&, so it runs even when the platform check
		// already failed.
		ok = compareExtensionJarManifests(comparisonContext, deployedExtensionJars, packageJars, existingPackageJars, allowDuplicateOverride) && ok;
		
		if (!ok) {
			String errorMsg = "JAR conflict(s) detected [package: " + manifest.getName() + "].  Check application log for details!";
			throw new Exception(errorMsg);
		}
	}
	
	/**
	 * dependsOn names a single package; a null or empty value skips the check. Only presence of
	 * that package is checked, not its version.
	 */
	private static void checkDependencies(ExtensionPackageManifest manifest) throws ExtensibilityException {
		String dependsOn = manifest.getDependsOn();
		
		if (StringUtilities.isNonEmpty(dependsOn)) {
			_logger.info("Checking ExtensionPackage dependencies [package: {}, dependsOn: {}]", manifest.getName(), dependsOn);
			ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
			ExtensionPackage dependencyPackage = manager.getEntityDirect(dependsOn);
			if (dependencyPackage == null) {
				String errorMsg = String.format("ExtensionPackage [%s] depends on [%s] which is not installed!", manifest.getName(), dependsOn);
				throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, errorMsg);
			}
		}
	}
		
	/**
	 * Applies only to updates. Entities in the installed package but absent from the new one are
	 * found; if any are still in use the install stops, otherwise they are deleted right away,
	 * before any file is copied.
	 */
	private static void checkExistingManifest(ExtensionPackage xPackage) throws Exception {  
		String packageName = xPackage.getName();
		ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
		ExtensionPackage existingPackage = manager.getEntityDirect(packageName);
		if (existingPackage != null ) {
			List<RootEntity> removedEntities = xPackage.getRemovedRootEntities(existingPackage);
			if (removedEntities.size() > 0) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Checking if removed Extension Entities are IN USE [package: {}]...", packageName);
				}
				ExtensionsInUseCollection extensionsInUse = xPackage.getRemovedEntitiesStillInUse(removedEntities);				
				if (extensionsInUse.size() != 0) {
					//removed Extension Entities from existing ExtensionPackage are in use, so throw an Exception to stop the install
					ExtensionPackageManagementPhase phase = ExtensionPackageManagementPhase.VALIDATE;					
					StringBuilder buffer = new StringBuilder();
					buffer.append("Cannot update existing ExtensionPackage [").append(packageName)
						  .append("] because the updated ExtensionPackage is trying to remove the following Entities that are still in use: ");					
					buffer.append(extensionsInUse.generateInUseExceptionMessage());
					throw new ExtensibilityException(phase, buffer.toString());
				}
				deleteRemovedEntities(packageName, removedEntities);
			}
		}
	}

	/**
	 * Returns null for a package that is not yet installed, which checkJarManifest treats as an
	 * empty JAR list.
	 */
	private static ExtensionPackageManifest getExistingManifest(ExtensionPackage xPackage) throws Exception {  
		String packageName = xPackage.getName();
		ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
		ExtensionPackage existingPackage = manager.getEntityDirect(packageName);
		if (existingPackage != null) {
			return existingPackage.getManifest();
		}
		return null;
	}

	/**
	 * Runs the deletes as super user and restores the caller's context afterwards, even on
	 * failure.
	 */
	private static void deleteRemovedEntities(String packageName, List<RootEntity> removedEntities) throws Exception {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Attempting to delete removed Extension Entities from Extension Package [name: {}]...", packageName);
		}										
		//delete the removed Extension Entities as super user
		SecurityContext previousContext = ThreadLocalContext.getSecurityContext();
		SecurityContext overrideContext = SecurityContext.createSuperUserContext();
		ThreadLocalContext.setSecurityContext(overrideContext);
		try {
			deleteRemovedEntities(removedEntities);
		}
		finally {
			ThreadLocalContext.clearSecurityContext();
			ThreadLocalContext.setSecurityContext(previousContext);
		}
	}
	
	
	/**
	 * Matches by root name only. For pending "commons-io-2.6.jar" the root is "commons-io-", so a
	 * platform "commons-io-2.4.jar" matches; the first matching platform JAR is the one logged.
	 */
	private static boolean compareSystemJarManifests(String comparisonContext, List<String> system, List<String> pending, boolean allowDuplicateOverride) {
		boolean ok = true;
		for (String pendingJarName: pending) {
			String matchedJarName = null;
			//look for duplicate JAR names just based on root name versions aren't considered here
			String rootName = getRootName(pendingJarName);
			matchedJarName = collectionContainsValue(system, rootName);
			if (!StringUtilities.isNullOrEmpty(matchedJarName)) {				
				if (!allowDuplicateOverride || !matchedJarName.equals(pendingJarName)) {
					ok = false; 
					Object[] logParams = {comparisonContext, matchedJarName, pendingJarName };
					_logger.error("JAR conflict {} [existing: {}, package: {}]", logParams);
				}				
			}
		}
		return ok;
	}

	/**
	 * Installed "foo-1.0.jar" with pending "foo-1.1.jar" shares root "foo-" and, the names
	 * differing, is a conflict; pending "foo-1.0.jar" is accepted because override is on and the
	 * names are equal. A pending JAR whose root appears in the existing list is skipped before
	 * this comparison.
	 */
	private static boolean compareExtensionJarManifests(String comparisonContext, List<String> installed, List<String> pending, List<String> existing, boolean allowDuplicateOverride) {
		boolean ok = true;
		for (String pendingJarName: pending) {
			String matchedJarName = null;			
			String rootName = getRootName(pendingJarName);
			//look if a variant of the Extension Package JAR already exists in this package, if so ignore the duplicate (same package)
			String existingJarName = collectionContainsValue(existing, rootName);
			if (StringUtilities.isNonEmpty(existingJarName) && allowDuplicateOverride) {
				continue;
			}
			//look for duplicate JAR names just based on root name versions aren't considered here
			matchedJarName = collectionContainsValue(installed, rootName);
			if (StringUtilities.isNonEmpty(matchedJarName)) {				
				if (!allowDuplicateOverride || !matchedJarName.equals(pendingJarName)) {
					ok = false; 
					Object[] logParams = {comparisonContext, matchedJarName, pendingJarName };
					_logger.error("JAR conflict {} [existing: {}, package: {}]", logParams);
				}				
			}
		}
		return ok;
	}

	/**
	 * Copies characters up to the first digit that is followed by a non-letter or ends the string;
	 * a digit followed by a letter is kept. "log4j-1.2.jar" gives "log4j-", and "abc.jar" has no
	 * such digit and is returned whole. A name starting with such a digit gives "", which
	 * prefix-matches the first name of any non-empty list.
	 */
	private static String getRootName(String fullName) {
		int length = fullName.length();
		StringBuilder buffer = new StringBuilder();
		for (int index = 0; index < length; index++) {
			char current = fullName.charAt(index);
			if ((index + 1) < length) {
				char next = fullName.charAt(index + 1);
				if (Character.isDigit(current) && !Character.isLetter(next)) {
					break;
				}				
			}
			else if (Character.isDigit(current)) {
				break;
			}

			buffer.append(current);
		}
		return buffer.toString();
	}

	/**
	 * Prefix match, returning the first match in iteration order, or null when none match or the
	 * collection is empty.
	 */
	private static String collectionContainsValue(Collection<String> collection, String value) {
		String matchedValue = null;
		for (String s: collection) {
			if (s.startsWith(value)) {
				matchedValue = s;
				break;
			}
		}
		return matchedValue;
	}	
	
	/**
	 * Exact file-name match against the platform library folder, re-read from disk on every call.
	 */
	public static boolean isBrilabexJar(String jarName) throws FileNotFoundException {
		boolean ok = false;
		if (getBrilabexJarNames().contains(jarName)) {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Exact file-name match against the JAR deployment folder, re-read from disk on every call.
	 */
	public static boolean isExtensionJar(String jarName) throws FileNotFoundException {
		boolean ok = false;
		if (getDeployedExtensionJarNames().contains(jarName)) {
			ok = true;
		}
		return ok;
	}
		
	public static List<String> getBrilabexJarNames() {
		List<String> jarList = new ArrayList<String>();
		List<File> jarFiles = getBrilabexJarFiles();
		for (File f: jarFiles) {
			jarList.add(f.getName());
		}
		return jarList;
	}
	
	public static void cleanJarDeploymentLocation () {
		//clean out leftovers from previous installed Extension JARs to avoid issues with duplicate uploaded JAR manifest checks
		File deploymentDir = new File(ExtensionPackageConstants.getJarResourceDeploymentLocation());
		JarFileFilter jarFilter = new JarFileFilter();
		// Every JAR in the folder is removed; a failed delete is logged and the loop moves on to
		// the next file.
		File [] jars = deploymentDir.listFiles(jarFilter);
		if (jars != null) {
			for (File jar: jars) {
				try {
					_logger.info("Removing Extension JAR FileResource [jar: {}], which was probably loaded when associated ExtensionPackage was uninstalled.", jar.getName());
					FileUtils.forceDelete(jar);
				} 
				catch (IOException x) {
					_logger.warn("Problem removing Extension JAR FileResource [jar: {}]", jar.getName());
				}
			}	
		}
	}
	
	public static List<File> getBrilabexJarFiles() {
		// Platform JARs are those directly in the WEB-INF lib location, listed through
		// JarFileFilter.
		File tworxLibDir = new File(ExtensionPackageConstants.getWebInfLibLocation());
		List<File> jarFiles = getJarFileList(tworxLibDir);
		return jarFiles;
	}	
	
	public static List<String> getDeployedExtensionJarNames() {
		List<String> jarList = new ArrayList<String>();
		List<File> jarFiles = getDeployedExtensionJarFiles();
		for (File f: jarFiles) {
			jarList.add(f.getName());
		}
		return jarList;
	}	
	
	public static List<File> getDeployedExtensionJarFiles() {
		File deploymentDir = new File(ExtensionPackageConstants.getJarResourceDeploymentLocation());
		List<File> jarFiles = getJarFileList(deploymentDir);
		return jarFiles;
	}
	
	/**
	 * For each platform JAR, writes the Implementation-Title, Vendor and Version main manifest
	 * attributes to a fixed text file, writing an empty value where an attribute is absent.
	 */
	public static void listBrilabexJarInfo() throws IOException {
		File out = new File("c:\\tworx_jars.txt");
		List<File> jarFiles = getBrilabexJarFiles();
		Writer output = new BufferedWriter(new FileWriter(out));
		for (File f: jarFiles) {
			output.write("JAR [" + f.getName() + "] Manifest:\n");
			@SuppressWarnings("resource")
			JarFile j = new JarFile(f);
			Manifest manifest = j.getManifest();			
			Attributes attrs = manifest.getMainAttributes();
			String a_title = "Implementation-Title";
			String a_vendor = "Implementation-Vendor";
			String a_version = "Implementation-Version";
			String v_title = attrs.getValue(a_title);
			String v_vendor = attrs.getValue(a_vendor);
			String v_version = attrs.getValue(a_version);
			output.write("\t" + a_title + " = " + (v_title != null? v_title: "") + "\n");
			output.write("\t" + a_vendor + " = " + (v_vendor != null? v_vendor: "") + "\n");
			output.write("\t" + a_version + " = " + (v_version != null? v_version: "") + "\n");
			j.close();
		}
		output.close();
	}
		
    /**
     * Deletes each extension entity of the package through the manager for its type; the first
     * failure stops the loop and leaves later entities in place.
     */
    public static void deleteExtensionsMetadata(ExtensionPackage entity) throws Exception {
        List<RootEntity> extensionEntities = entity.getExtensionEntities();
        for (RootEntity extensionEntity: extensionEntities) {
        	deleteExtensionMetadataByManager(extensionEntity);
        }
    }

	/**
	 * Public variant without a security switch; the private overload taking a package name runs
	 * this under a super-user context.
	 */
	public static void deleteRemovedEntities(List<RootEntity> removedEntities) throws Exception {
    	for (RootEntity extensionEntity: removedEntities) {
        	deleteExtensionMetadataByManager(extensionEntity);
        }
	}

	protected static void deleteExtensionMetadataByManager(RootEntity entity) throws Exception {
		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();
		BaseManager manager = null;
		_logger.info("Deleting [{}] Extension [{}] metadata...", entityType.toString(), entityName);
		// The manager is chosen by entity type; a type with no registered manager throws instead
		// of skipping the entity.
		manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(entityType);
		if (manager != null) {
			manager.deleteEntity(entityName, "Deleting Extension Entity", false);
		}
		else {
			String errorMsg = String.format("No EntityManager could be found [type: %s, entity: %s]", entityType.name(), entityName);
			throw new Exception(errorMsg);
		}
	}
}

/*
 * Exports platform entities as formatted XML files into a file repository and builds zip archives
 * from files in a repository. ExportSourceControlledEntities checks the repository and file names
 * and resolves the target folder. It then deletes any earlier log of the same name and calls
 * writeFiles for one named collection manager or for every registered manager. writeFiles filters
 * each manager's entities by tags and last-modified window, writes one XML file per entity through
 * getFilePath, and appends per-entity failures to the shared log file. CreateZipArchive works on
 * its own, copying listed files into a new deflated archive.
 */
package com.brilabex.resources.sourcecontrol;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.resources.Resource;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.AbstractMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SourceControlFunctions extends Resource
{
    /**
     * Indentation passed to XMLUtilities.outputXMLDocFormatted for every exported entity file.
     */
    public static final Integer INDENT_LEVEL = 4;
    /**
     * Appended to the base name, so name "backup" gives "backup.zip" and "backup.log".
     */
    public static final String ZIP_EXT = ".zip";
    public static final String LOG_EXT = ".log";

    /**
     * Shared by both services; records each collection and entity being exported and any failure
     * to write the export log.
     */
    protected static Logger    _logger         = LogUtilities.getInstance().getApplicationLogger(SourceControlFunctions.class);


    /**
     * Returns an empty string once the chosen managers are processed; the output is
     * basePath/<collection type>/<entity>.xml files plus basePath/<name>.log holding per-entity
     * failures.
     */
    @BrilabexServiceDefinition(
            name = "ExportSourceControlledEntities",
            description = "Export a list of entities for source control",
            aspects = { "isAsync:true" },
            category = "Exports"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Path to exported entities",
            baseType = "HYPERLINK")

    public String ExportSourceControlledEntities(
            @BrilabexServiceParameter(
                    name = "repositoryName",
                    description = "File repository to which to export the content",
                    baseType = "THINGNAME",
                    aspects = {"thingTemplate:FileRepository"}
            )
                    String repositoryName,
            @BrilabexServiceParameter(
                    name = "path",
                    description = "Path to which to write the content",
                    baseType = "STRING"
            )
                    String path,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "File name to which to write the content",
                    baseType = "STRING"
            )
                    String name,
            @BrilabexServiceParameter(
                    name = "collection",
                    description = "collection name you wish to export (optional)",
                    baseType = "STRING"
            )
                    String collection,
            @BrilabexServiceParameter(
                    name = "tags", description = "Tags (optional)",
                    baseType = "TAGS",
                    aspects = { "tagType:ModelTags" })
                    TagCollection tags,
            @BrilabexServiceParameter(
                    name = "startDate",
                    description = "Date and time from which to export entities by their last modified date (optional)",
                    baseType = "DATETIME"
            )
                    DateTime startDate,
            @BrilabexServiceParameter(
                    name = "endDate",
                    description = "Date and time to which to export entities by their last modified date (optional)",
                    baseType = "DATETIME"
            )
                    DateTime endDate) throws Exception
    {
        // The repository name is required before lookup; null or empty gives a bad-request error.
        if (StringUtilities.isNullOrEmpty(repositoryName))
        {
            throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        FileRepositoryThing fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntity(repositoryName);
        // A null lookup result means no thing of that name exists, reported as not found.
        if (fileRepo == null)
        {
            throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (StringUtilities.isNullOrEmpty(name))
        {
            // Without a name, a 14-digit timestamp down to the second is used, so unnamed runs get
            // distinct log names unless started within the same second.
            name = DateUtilities.formatDate(new DateTime(), "yyyyMMddHHmmss");
        }

        if(path == null)
        {
            // A null path becomes empty so concatPaths still gets a string and output lands in the
            // repository root.
            path = "";
        }
        if (StringUtilities.isNonEmpty(path))
            PathUtilities.validatePath(path);
        // The name is always validated because it becomes part of file names, while the path is
        // only validated when non-empty.
        PathUtilities.validatePath(name);

        String zipFileName = name + ZIP_EXT;
        String logFileName = name + LOG_EXT;

        // All export output is written below this folder, the repository root joined with the
        // requested path.
        String basePath = PathUtilities.concatPaths(fileRepo.getRootPath(),path);
        // writeFiles appends to the log, so the previous log of this name is removed first;
        // otherwise old messages would stay ahead of new ones. deleteQuietly does not throw when
        // the file is absent.
        FileUtils.deleteQuietly(new File(PathUtilities.concatPaths(basePath, logFileName)));

        // A collection name limits the export to that manager; an unknown name fails with not
        // found before any file is written.
        if (StringUtilities.isNonEmpty(collection))
        {
            BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
            if (manager == null)
                throw new InvalidRequestException("Entity Type [" + collection + "] Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

            _logger.info("*** Exporting " + manager.getCollectionType().name());
            writeFiles(manager, basePath, zipFileName, logFileName, tags, startDate, endDate);
        }
        else
        {
            // With no collection given, each registered manager is exported in turn, and all of
            // them append to the same log file.
            for (BaseManager manager : BrilaBexEntityManager.getInstance().getEntityManagers().values())
            {
                _logger.info("*** Exporting " + manager.getCollectionType().name());

                writeFiles(manager, basePath, zipFileName, logFileName, tags, startDate, endDate);
            }
        }
        return "";
    }

    /**
     * For each key in the manager's entity collection it reads the entity and keeps it only when
     * its tags match and its last-modified date lies in the start/end window. Each failure is
     * caught per entity and added to the log text, so one bad entity does not stop the rest. The
     * collected text is appended to the log file at the end.
     */
    private void writeFiles(BaseManager manager, String basePath, String zipFileName,
                            String logFileName, TagCollection tags, DateTime startDate,
                            DateTime endDate) {
        StringBuilder logBuffer = new StringBuilder();

        PathUtilities.concatPaths(basePath, zipFileName);
        // Same log file the caller deleted before the first manager ran.
        String logFilePath = PathUtilities.concatPaths(basePath, logFileName);
        // The entity collection is treated as a map whose keys are entity names, each cast to
        // String below.
        for (Object entityName : ((AbstractMap)manager.getEntityCollection()).keySet())
        {
            RootEntityFactory factory = manager.getEntityFactory();
            RootEntity rootEntity = null;
            try
            {
                // A null result and a thrown exception both end up as the same "not Found" log
                // message.
                rootEntity = manager.readEntity((String) entityName, false);
                if (rootEntity !=null){
                        if(rootEntity.getTags().matches(tags))
                        {
                            Timespan timePeriod = new Timespan(startDate,endDate,"");
                            // Entities outside the window, or any entity when the manager has no
                            // factory, are skipped without a log entry.
                            if(factory!=null && timePeriod.containsInstant(rootEntity.getLastModifiedDate()))
                            {
                                _logger.info("*** Exporting " + rootEntity.getName());
                                // Each entity gets its own document, Entities > collection type >
                                // entity, so every file stands alone.
                                Document doc = XMLUtilities.createDocument();
                                Element rootElement = doc.createElement("Entities");
                                doc.appendChild(rootElement);
                                Element collectionElement = doc.createElement(manager.getCollectionType().name());
                                rootElement.appendChild(collectionElement);
                                // log failures to build or write the export instead of aborting
                                try
                                {
                                    Element entityElement = rootEntity.toXMLExport(doc, manager.getEntityType().name());
                                    collectionElement.appendChild(entityElement);
                                    // getFilePath makes sure the collection subfolder exists and
                                    // returns, e.g., basePath/Things/Pump.xml for entity "Pump" in
                                    // collection "Things".
                                    String filepath = getFilePath(basePath,entityName + ".xml",manager.getCollectionType().name());
                                    // Write failures are caught separately from XML-building
                                    // failures, so the log says which step failed.
                                    try
                                    {
                                        XMLUtilities.outputXMLDocFormatted(doc, filepath, INDENT_LEVEL);
                                    }
                                    catch (Exception docWriteErr)
                                    {
                                        logBuffer.append("Failed to write xml export file for entity: ").append((String) entityName).append(", because: ").append(docWriteErr);
                                    }
                                }
                                catch (Exception getXMLErr){
                                    logBuffer.append("Failed to get xml for export for entity: ").append((String) entityName).append(", because: ").append(getXMLErr);
                                }
                            }
                        }
                }
                else{
                    logBuffer.append("Entity ").append((String) entityName).append(" not Found");
                }
            }
            catch (Exception rootEntityErr)
            {
                logBuffer.append("Entity ").append((String) entityName).append(" not Found");
            }
        }

        //Write log file
        try
        {
            // Append mode keeps earlier managers' messages from this run; the file is written even
            // when the buffer is empty.
            FileUtils.writeStringToFile(new File(logFilePath), logBuffer.toString(), true);
            logBuffer = null;
        }
        catch(Exception ioErr)
        {
            // A failed log write is only logged, so the service still returns normally.
            _logger.error("Failed to write export log file to " + logFilePath + ", because: " + ioErr);
        }
        finally
        {
            logBuffer = null;
        }
    }

    /**
     * Joins basePath and collectionName with "/" and creates that directory tree if missing. It
     * then appends the file name, adding "/" only when the folder path does not already end with
     * one. For example, "/r/exp", "Things" and "A.xml" give "/r/exp/Things/A.xml".
     */
    private String getFilePath(String basePath, String fileName, String collectionName)
    {
        basePath = basePath + "/" + collectionName;
        File directory = new File(basePath);
        if (! directory.exists())  {
           directory.mkdirs();
        }
        if (basePath.endsWith("/"))
            basePath = basePath + fileName;
        else
            basePath = basePath + "/" + fileName;

        return basePath;
    }

    /**
     * Writes a deflated zip at rootPath/path/newFileName holding each listed file, read relative
     * to rootPath. It returns true once the archive is closed. Any failure is thrown again as a
     * plain Exception carrying only the original message.
     */
    @BrilabexServiceDefinition(
            name = "CreateZipArchive",
            description = "Create a zip file archive within this File Repository.  Is specified path does not exist, it will be created.",
            category = "Compression")
    @BrilabexServiceResult(
            name = "result",
            description = "success or failure of the archive creation",
            baseType = "BOOLEAN")
    public Boolean CreateZipArchive(@BrilabexServiceParameter(
            name = "newFileName",
            description = "Name of zip file to be created",
            baseType = "STRING") String newFileName
            , @BrilabexServiceParameter(
            name = "rootPath",
            description = "Path within the File Repository to create the zip file",
            baseType = "STRING") String rootPath
            , @BrilabexServiceParameter(
            name = "path",
            description = "Path within the File Repository to create the zip file",
            baseType = "STRING") String path
            , @BrilabexServiceParameter(
            name = "files",
            description = "Comma seperated list of full path names for files in the repository to add to the archive",
            baseType = "STRING") String files
    ) throws Exception
    {
        boolean bSuccess = false;

        // Both the archive name and its folder are required; rootPath is only checked through the
        // validation below.
        if (StringUtilities.isNullOrEmpty(newFileName) || StringUtilities.isNullOrEmpty(path)) {
            throw new Exception("Zip file and path must be specified");
        }

        PathUtilities.validatePath(rootPath);
        PathUtilities.validatePath(path);
        PathUtilities.validatePath(newFileName);
        // Path.startsWith compares whole name elements, so a rootPath of "/repo2" does not count
        // as inside "/repo".
        if (!new File(PathUtilities.scrub(rootPath)).toPath().startsWith(PathUtilities.scrub(ApplicationContext.getInstance().getRepositoryDirectory())))
            throw new InvalidRequestException("Path [" + rootPath + "] is outside of the File Repositories", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        ZipOutputStream out = null;
        FileOutputStream zipTarget = null;
        BufferedInputStream bis = null;
        try {
            int bufferSize = 2048;
            // For example, rootPath "/repo/A", path "arch" and newFileName "out.zip" produce
            // "/repo/A/arch/out.zip".
            String zipPathName = PathUtilities.concatPaths(path, newFileName);

            zipTarget = new FileOutputStream(PathUtilities.concatPaths(rootPath, zipPathName));
            out = new ZipOutputStream(new BufferedOutputStream(zipTarget));
            out.setMethod(ZipOutputStream.DEFLATED);

            byte[] data = new byte[bufferSize];

            // Files are given as a comma separated list of repository paths
            String[] filenames = com.brilabex.common.utils.StringUtilities.stringToList(files);
            for (int i = 0; i < filenames.length; i++) {
                // Each listed name is validated before it is resolved against rootPath and opened.
                PathUtilities.validatePath(filenames[i]);
                String fName = PathUtilities.concatPaths(rootPath, filenames[i]);
                FileInputStream fis = new FileInputStream(fName);
                bis = new BufferedInputStream(fis, bufferSize);
                // The entry is named with the resolved path including rootPath, so the archive
                // stores that full path for each file.
                ZipEntry entry = new ZipEntry(fName);
                out.putNextEntry(entry);
                int count;
                // Copies in 2048-byte chunks until read returns -1; only count bytes are written,
                // since the last chunk is usually shorter.
                while ((count = bis.read(data, 0, bufferSize)) != -1) {
                    out.write(data, 0, count);
                }
                bis.close();
            }

            // Closing finishes the archive before success is recorded; a failure before this point
            // leaves bSuccess false.
            out.close();
            bSuccess = true;
        }
        catch (Exception e)
        {
            // Callers get the original message but not the original exception type or cause.
            throw new Exception(e.getMessage());
        }
        finally
        {
            // Both streams are closed on error paths too, so the archive file handle is released
            // even when copying fails.
            if (out != null)
                out.close();
            if (zipTarget != null)
                zipTarget.close();
        }
        return bSuccess;
    }

}

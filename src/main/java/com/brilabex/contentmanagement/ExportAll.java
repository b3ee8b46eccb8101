/*
 * Runs a full database export on its own thread: it writes every entity as XML to a timestamped
 * file in the export directory and, when asked, also writes all data as JSON to a second file with
 * the same timestamp. The work runs under a superuser security context inside one transaction, and
 * a static flag reports whether an export is running. Failures are logged rather than thrown, and
 * the transaction is committed in every case.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;

public class ExportAll implements Runnable {
    /**
     * Static, so it is shared by all instances; run sets it at the start and clears it at the end,
     * and isExportActive reads it.
     */
    private static boolean exportActive = false;

    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExportAll.class);
    private boolean _withData = false;
    public ExportAll(boolean withData) {
        _withData = withData;
    }
    public Boolean isWithData() {
        return _withData;
    }
    
    public static boolean isExportActive() {
        return exportActive;
    }

    @Override
    public void run()
    {
        exportActive = true;
        
        // The export reads every collection, so the thread gets a superuser context before any
        // entity is read.
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        // Null start and end dates are passed to the Timespan the exporter builds for each
        // collection.
        Export exporter = new Export(null,null);
        JSONDataExportProcessor dataExporter = new JSONDataExportProcessor();
        ITransactionState transaction = TransactionFactory.createTransactionState();
        try {
            transaction.start();
            _logger.warn("Export Database Started at " +  DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
            Document docEntities = exporter.exportAllEntities();
            checkExportDirectory();
            // One timestamp, formatted to the second, is taken once so the entities file and the
            // data file share the same name prefix and can be paired.
            String dateString = DateUtilities.formatDate(new DateTime(), "yyyyMMddHHmmss");
            String filepath = getFilePath(dateString + "Entities.xml");
            XMLUtilities.outputXMLDoc(docEntities,filepath);
            if(isWithData())
            {
                String datafilepath = getFilePath(dateString + "Data.json");
                // A failure here stops the export after the entities XML has already been written,
                // so the XML file can exist without its data file.
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(datafilepath)));
                try {
                    dataExporter.exportAllData(writer);
                }
                finally {
                    // Closing in finally flushes the buffered writer and releases the file even if
                    // exportAllData throws.
                    writer.close();
                }
            }
            // Only reached when every step above succeeded, so a failed export commits without
            // having marked success.
            transaction.success();
            ThreadLocalContext.setTransactionSuccess(true);
            _logger.warn("Export Database Completed at " +  DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));

        } catch (Exception e) {
            // The exception is logged and not rethrown, so a caller of run sees no failure.
            _logger.error("Unable to Export Database: " + e.getMessage());
        }
        finally {
            try {
                // Commit runs in finally, after a success or a failure; a commit error is logged
                // and swallowed as well.
                transaction.commit();
            } catch (Exception eCommit) {
                _logger.error("Unable to commit transaction : " + eCommit.getMessage());
            }
        }
        exportActive = false;

    }
    
    /**
     * Joins the configured export directory and the file name with exactly one slash:
     * "/data/exports" and "/data/exports/" both give "/data/exports/x.xml" for "x.xml".
     */
    protected String getFilePath(String name) {
        String rootPath = ApplicationContext.getInstance().getExportDirectory();
        if (rootPath.endsWith("/"))
            rootPath += name;
        else
            rootPath += "/" + name;
        return rootPath;
    }
    
    /**
     * mkdirs also creates any missing parent directories; an existing directory is left as it is.
     */
    protected void checkExportDirectory() {
        String rootPath = ApplicationContext.getInstance().getExportDirectory();
        File directory = new File(rootPath);
        if (!directory.exists())
            directory.mkdirs();
    }

}

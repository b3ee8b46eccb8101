/*
 * Starts a full database import on a background thread when an administrator calls the list
 * handler, and refuses if an import or export is already running. The request supplies the export
 * file name and an optional data flag. Whether a run is active is read through static checks on
 * ImportAll and ExportAll.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.contentmanagement.ExportAll;
import com.brilabex.contentmanagement.ImportAll;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

public class ImportDatabase extends BaseService {
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public static constants
    ////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final String SERVLET_NAME = "ImportDatabase";
    /**
     * Request parameter names read by handleList: the file to import and whether to include data.
     */
    public static final String EXPORT_FILE_NAME = "ExportFileName";
	public static final String WITH_DATA = "WithData";

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getServletName() {
        return ImportDatabase.SERVLET_NAME;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Handler Methods
    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start the import or send error message if already in progress
     * 
     * @throws Exception
     */
    @Override
    protected void handleList(HttpExecutionContext context) throws Exception {
        // is the caller an administrator?
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Non-administrators are rejected with an unauthorized status before any parameter is read
        // or any thread is started.
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("Import Can Only Executed By Administrators",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        
        // Both flags are checked, so an import is not started while an export or another import is
        // reported active.
        if (!ImportAll.isImportActive() && !ExportAll.isExportActive()) {
        	String exportFileName = context.getRequestContext().getStringParameter(EXPORT_FILE_NAME);
        	boolean withData = false;
        	// A missing or unparsable WithData value is treated as false instead of failing the
        	// request.
        	try {
        		withData = context.getRequestContext().getBooleanParameter(WITH_DATA);
        	} catch (Exception eParse) {
        		withData = false;
        	}
        	// The caller's security context is passed explicitly to the task that runs on the new
        	// thread.
        	Thread t = new Thread(new ImportAll(exportFileName, withData, securityContext));
        	// As a daemon, this thread does not keep the JVM alive at shutdown.
        	t.setDaemon(true);
        	t.start();
        	// The reply only confirms the start; completion is reported through the log.
        	context.getWriter().println("Database Import Started...Please check the log for completion status.");
        } else {
        	_logger.error("Unable to Import Database: Another Export or Import Is Already Running");
        	context.getWriter().println("Unable to Import Database: Another Export or Import Is Already Running");
        }
    }
}

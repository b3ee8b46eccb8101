/*
 * Starts a full database export on a background daemon thread for an administrative account, and
 * answers the request at once with a status message. An export starts only when neither an import
 * nor an export is already active; otherwise the refusal is logged and written to the response.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.contentmanagement.ExportAll;
import com.brilabex.contentmanagement.ImportAll;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

/**
 * A servlet that starts an export of the database in a background thread
 */
public class ExportDatabase extends BaseService {

	public static final String SERVLET_NAME = "ExportDatabase";

	public static final String WITH_DATA = "WithData";

	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/**
	 * Performs a database export from the web service call
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount())
			throw new InvalidRequestException("Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

		if (!ImportAll.isImportActive() && !ExportAll.isExportActive()) {

			boolean bWithData = false;

			// A missing or unparsable WithData parameter is treated as false, so an export runs
			// without data unless the parameter asks for it.
			try {
				bWithData = context.getRequestContext().getBooleanParameter(WITH_DATA);
			} catch (Exception e) {
				bWithData = false;
			}

			Thread ExportThread = new Thread(new ExportAll(bWithData));
			// As a daemon thread, the export does not keep the JVM alive at shutdown, and the
			// request does not wait for it to finish.
			ExportThread.setDaemon(true);

			ExportThread.start();
			context.getWriter().println("Database Export Started...Please check the log for completion status.");
		} else {
			_logger.error("Unable to Import Database: Another Export or Import Is Already Running");
			context.getWriter().println("Unable to Import Database: Another Export or Import Is Already Running");
		}
	}
}

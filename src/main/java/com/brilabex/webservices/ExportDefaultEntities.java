package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ExportSystemContent;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.w3c.dom.Document;

/**
 * A servlet for exporting the system (default) entities as an xml document
 */
public class ExportDefaultEntities extends BaseService {

	public static final String SERVLET_NAME = "ExportDefaultEntities";
	
	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/**
	 * Handles a servlet list request and triggers the default entity export;
	 * only allowed for administrators in internal development mode
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// Both conditions are required: an administrator account and internal development mode. If
		// either fails, the caller gets UNAUTHORIZED with the same message.
		if (!securityContext.isAdministrativeAccount() || !ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE)
			throw new InvalidRequestException("Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		
		ExportSystemContent exporter = new ExportSystemContent();
		Document exportDoc = null;
		
		// The whole document is built before the content type is set or anything is written, so an
		// exception here leaves the response untouched.
		exportDoc = exporter.exportSystemObjects();
			
		context.getResponse().setContentType("text/xml");
		XMLUtilities.outputXMLDoc(exportDoc, context.getWriter());
	}
}

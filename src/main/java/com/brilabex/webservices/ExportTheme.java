/*
 * On a list request, returns the theme objects as a single XML document for an administrative
 * account; non-administrators receive an unauthorized error before any output.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ExportThemeContent;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.w3c.dom.Document;

/**
 * A servlet for exporting themes as an xml document
 */
public class ExportTheme extends BaseService {

	public static final String SERVLET_NAME = "ExportTheme";

	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/**
	 * Exports the theme objects as an xml document
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount())
			throw new InvalidRequestException("Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

		ExportThemeContent exporter = new ExportThemeContent();
		Document exportDoc = null;

		// The whole export is built as a DOM document before the content type is set or anything
		// is written, so a failure here happens before any output.
		exportDoc = exporter.exportThemeObjects();

		context.getResponse().setContentType("text/xml");
		XMLUtilities.outputXMLDoc(exportDoc, context.getWriter());
	}
}

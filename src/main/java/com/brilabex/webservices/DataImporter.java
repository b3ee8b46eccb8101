/*
 * Imports uploaded JSON data through a multipart POST, and only for administrative accounts. Each
 * file part of the upload is streamed as UTF-8 text into a JSON import processor. Form fields are
 * skipped, and a part whose content type mentions XML ends the request with a bad-request error.
 * Failures are reported as a status code plus the exception message in the body. The thread-local
 * context is cleaned up and the writer closed in every case.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.contentmanagement.JSONDataImportProcessor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;

/**
 * A servlet used for importing data in to a collection from the web client
 */
public class DataImporter extends HttpServlet {

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataImporter.class);
    public static final String SERVLET_NAME = "DataImporter";
    
    /**
     * Gets the name of the servlet
     */
    @Override
    public String getServletName()
    {
        return SERVLET_NAME;
    }
    
    @SuppressWarnings("resource")
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The writer is taken up front so the error handlers and the finally block can all use it.
        PrintWriter sw = resp.getWriter();

        req.setCharacterEncoding("UTF-8");
        resp.setCharacterEncoding("UTF-8");

        // These headers stop browsers and proxies from caching the import response.
        resp.setHeader("Expires", "0");
    	resp.setHeader("Cache-Control", "no-store, no-cache");   // HTTP 1.1
    	resp.addHeader("Cache-Control", "post-check=0, pre-check=0");
    	resp.setHeader("Pragma", "no-cache");                     // HTTP 1.0

        try {
        	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			if (!securityContext.isAdministrativeAccount())
				throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

			boolean isMultipart = ServletFileUpload.isMultipartContent(req);
			if (!isMultipart)
				throw new InvalidRequestException("No Content Was Posted" , RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

			ServletFileUpload upload = new ServletFileUpload();

			// The streaming iterator reads each part directly from the request body in order, so
			// each part's stream is consumed before the next part is fetched.
			FileItemIterator iter = upload.getItemIterator(req);
			while ( iter.hasNext() ) {
				FileItemStream item = iter.next();
				InputStream stream = item.openStream();

				if (item.isFormField()) {
					continue;
				} else {
					// only JSON data can be imported, XML uploads are rejected
					if(item.getContentType().contains("xml")) {
						throw new InvalidRequestException("XML Data Import Not Supported" , RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
					}
					else {
						BufferedReader inputReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
						JSONDataImportProcessor importer = new JSONDataImportProcessor();
						importer.processDataImport(inputReader);
						inputReader.close();
					}
				}
			}
        }
        catch(InvalidRequestException ire) {
            try {
            	_logger.error("Invalid request: {}", ire.toString());
                
            	// The status comes from the exception itself, for example the bad-request code for
            	// a post that is not multipart.
            	resp.setStatus(ire.getStatusCode().httpCode());
                sw.write(ire.getMessage());
            }
            catch(Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString());
            }
        }
        catch(Exception e) {    
            try {
                _logger.error("Internal error: {}", e.toString());
                
                // Any other failure, including errors raised by the import processor, is reported
                // as not acceptable.
                resp.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
                sw.write(e.getMessage());
            }
            catch(Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString());
            }
        } finally {
        	// Servlet threads are reused across requests, so the thread-local context must be
        	// cleared here.
        	ThreadLocalContext.cleanupContext();
        	if (sw != null) {
	            sw.flush();
	            sw.close();
        	}
        }
   }
}

/*
 * Imports an uploaded XML document within one transaction, for administrator callers only. The
 * service method checks the caller's security context, starts the transaction, and then streams
 * each multipart item with Commons FileUpload. Form fields are skipped. Each file item is parsed
 * to a DOM document, turned into entity collections, migrated and handed to ImportProcessor, with
 * the thread's import flag raised around that work. Errors become a status code and a message on
 * the writer. The finally block clears the thread-local context, commits the transaction and
 * closes the writer.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.Import;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.migration.MigrationProcessor;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.w3c.dom.Document;

public class Importer extends HttpServlet {
	////////////////////////////////////////////////////////////////////////////////////////////
	// Private variables
	////////////////////////////////////////////////////////////////////////////////////////////

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Importer.class);

	////////////////////////////////////////////////////////////////////////////////////////////
	// Public static constants
	////////////////////////////////////////////////////////////////////////////////////////////

	public static final String SERVLET_NAME = "Importer";

	////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////////////////////

	public Importer() {
	}

	public String getServletName() {
		return Importer.SERVLET_NAME;
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Fetched up front so both catch branches can write to it directly.
		PrintWriter sw = response.getWriter();
		// Set the default encodings
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		// Set response headers
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "no-store, no-cache");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");

		// Get access to a transaction state
		ITransactionState transaction = TransactionFactory.createTransactionState();
		try 
		{
			// is the caller an administrator?
			SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			// The caller is rejected before the transaction starts or any body is read.
			if (!securityContext.isAdministrativeAccount()) {
				throw new InvalidRequestException("Import/Export Can Only Executed By Administrators",
						RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
			}

			// start the transaction
			transaction.start();

			// check for multipart forms
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// A body that is not multipart is answered with bad request.
			if (!isMultipart) {
				throw new InvalidRequestException("No Content Was Posted",
						RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			} else {
				// an import request
				ServletFileUpload upload = new ServletFileUpload();
				// The streaming iterator yields items in request order, and each item's stream
				// must be read before the iterator advances.
				FileItemIterator iter = upload.getItemIterator(request);
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					InputStream stream = item.openStream();

					if (item.isFormField()) {
						// form fields are ignored
					} else {
						// Each file item is parsed as XML. Several file items are imported one
						// after another within the same transaction.
						Document doc = XMLUtilities.createDocumentFromStream(stream);

						// flag the thread as importing while the import runs
						ThreadLocalContext.setImportActive(true);

						ImportedEntityCollection importedEntityCollections;						
						// After parsing, empty root collections for four relationship types are
						// put into the result before migration and processing.
						importedEntityCollections = Import.parseImportDocument(doc);

						// add empty collections
						importedEntityCollections.put(
								RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries,
								new RootEntityCollection(
										RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries));
						importedEntityCollections.put(
								RelationshipTypes.BrilabexRelationshipTypes.Widgets,
								new RootEntityCollection(
                                    RelationshipTypes.BrilabexRelationshipTypes.Widgets));
						importedEntityCollections.put(
								RelationshipTypes.BrilabexRelationshipTypes.ThingPackages,
								new RootEntityCollection(
										RelationshipTypes.BrilabexRelationshipTypes.ThingPackages));
						importedEntityCollections.put(
								RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages,
								new RootEntityCollection(
										RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages));

						// Migration runs on the parsed collections, with the source document also
						// passed in, before the processor sees them.
						MigrationProcessor.getInstance().migrate(importedEntityCollections, doc);

						ImportProcessor processor = new ImportProcessor();
						// If processing throws, the flag reset below is skipped and the import
						// flag stays set until cleanupContext runs in finally.
						processor.processImport(importedEntityCollections, true, false, null);

						// make sure to take the hooks off after the import
						ThreadLocalContext.setImportActive(false);

						// mark the transaction as successful
						transaction.success();
					}
				}
			}
		} catch (InvalidRequestException ire) {
			try {    
				_logger.error("Invalid request: {}",ire.toString());
				// The exception carries its own status, for example unauthorized for a
				// non-administrator or bad request for a non-multipart body.
				response.setStatus(ire.getStatusCode().httpCode());
				sw.write(ire.getMessage());
			} catch(Exception ioe) {
				_logger.error("Error sending response: {}",ioe.toString());
			}
		} catch (Exception e) {
			try {
				_logger.error("Internal error: {}",e.toString());
				// Any other failure, whether in parsing, migration or import, is reported as not
				// acceptable with the exception message.
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
				sw.write(e.getMessage());
			} catch(Exception ioe) {
				_logger.error("Error sending response: {}",ioe.toString());
			}
		} finally {
			// cleanup the context after every thread
			ThreadLocalContext.cleanupContext();			
			try {
				// Commit runs after the context is cleared, whether or not success was marked. A
				// commit failure is only logged.
				transaction.commit();
			} catch (Exception eCommit) {
				_logger.error("Unable to commit transaction : " + eCommit.getMessage());
			}
			if (sw != null) {
				sw.flush();
				sw.close();
			}
		}
	}
}

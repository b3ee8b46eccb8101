/*
 * Exports stored data to the web client as a downloadable XML or JSON attachment, and only for
 * administrative accounts. A read request exports one collection named by the request's entity
 * name. A list request exports all data objects, or one entity when a characteristic name is
 * present. Search tags and the start and end dates filter the collection and all-object exports,
 * while the entity export uses only the dates. XML output is built as a whole Document and then
 * written, whereas the JSON processor writes straight to the response writer.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.JSONDataExportProcessor;
import com.brilabex.contentmanagement.XMLDataExportProcessor;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.w3c.dom.Document;

/**
 * Exports data from the Brilabex database to the web client
 */
public class DataExporter extends BaseService {
    public static final String SERVLET_NAME = "DataExporter";
    
    public DataExporter() {
        
    }
    
	/**
	 * Gets the name of the servlet
     * @return String
     */
    @Override
    public String getServletName() {
        return SERVLET_NAME;
    }
    
    /**
     * Exports an individual collection to the web client, either as XML or JSON depending on the requested response type
     */
    @Override
    protected void handleRead(HttpExecutionContext context) throws Exception {
    	// The admin check comes first, so a non-administrator gets the unauthorized error before
    	// any header or body is written.
    	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount())
			throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        
        String collectionName = context.getRequestContext().getEntityName();
        
        // Any response type other than XML falls through to the JSON branch.
        if (context.getResponseType() == HttpExecutionContext.ResponseType.XML) {
            XMLDataExportProcessor exporter = new XMLDataExportProcessor();
            // The content type and the attachment header are set before the body is written, since
            // headers cannot change once the response is committed.
            context.getResponse().setContentType("application/xml");
            context.getResponse().setHeader("Content-Disposition", "attachment;filename=dataexport.xml");
            // The whole collection is held in memory as a DOM document before output begins.
            Document exportDoc = exporter.exportCollection(collectionName, context.getSearchTags(), context.getStartDate(), context.getEndDate());
            XMLUtilities.outputXMLDoc(exportDoc, context.getWriter());
        }
        else {
            JSONDataExportProcessor exporter = new JSONDataExportProcessor();
            context.getResponse().setContentType("application/json");
            context.getResponse().setHeader("Content-Disposition", "attachment;filename=dataexport.json");
            // The processor streams the JSON to the writer itself, so no intermediate document is
            // built.
            exporter.exportCollection(context.getWriter(), collectionName, context.getSearchTags(), context.getStartDate(), context.getEndDate());
        }
        
    }
    
    /**
     * Exports all data objects, or a single entity of a collection when a characteristic is given, to the web client,
     * either as XML or JSON depending on the requested response type
     */
    @Override
    protected void handleList(HttpExecutionContext context)  throws Exception {
    	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (!securityContext.isAdministrativeAccount())
			throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		
        String objectType = context.getRequestContext().getCharacteristicName();
        
        // A null or empty characteristic name selects the export of all data objects; otherwise
        // the request names a single entity.
        if (StringUtilities.isNullOrEmpty(objectType)) {
            if (context.getResponseType() == HttpExecutionContext.ResponseType.XML) {
                XMLDataExportProcessor exporter = new XMLDataExportProcessor();
                context.getResponse().setContentType("application/xml");
                context.getResponse().setHeader("Content-Disposition", "attachment;filename=dataexport.xml");
                Document exportDoc = exporter.exportAllDataObjects(context.getSearchTags(), context.getStartDate(), context.getEndDate());
                XMLUtilities.outputXMLDoc(exportDoc, context.getWriter());
            }
            else {
                JSONDataExportProcessor exporter = new JSONDataExportProcessor();
                context.getResponse().setContentType("application/json");
                context.getResponse().setHeader("Content-Disposition", "attachment;filename=dataexport.json");
                exporter.exportAllDataObjects(context.getWriter(), context.getSearchTags(), context.getStartDate(), context.getEndDate());
            }
        }
        else {
            // For a single entity, the request's entity name is the collection and the
            // characteristic name is the entity within it; for example, a characteristic of Pump1
            // under the collection Things exports only Pump1.
            String collectionName = context.getRequestContext().getEntityName();
            String entityName = context.getRequestContext().getCharacteristicName();
            if (context.getResponseType() == HttpExecutionContext.ResponseType.XML) {
                XMLDataExportProcessor exporter = new XMLDataExportProcessor();
                context.getResponse().setContentType("application/xml");
                context.getResponse().setHeader("Content-Disposition", "attachment;filename=dataexport.xml");
                // Unlike the other exports, this call passes no search tags; only the date range
                // narrows the entity's data.
                Document exportDoc = exporter.exportEntity(collectionName, entityName, context.getStartDate(), context.getEndDate());
                XMLUtilities.outputXMLDoc(exportDoc, context.getWriter());
            }
            else {
                JSONDataExportProcessor exporter = new JSONDataExportProcessor();
                context.getResponse().setContentType("application/json");
                context.getResponse().setHeader("Content-Disposition", "attachment;filename=dataexport.json");
                exporter.exportEntity(context.getWriter(), collectionName, entityName, context.getStartDate(), context.getEndDate());
            }
        }
    }
    
}

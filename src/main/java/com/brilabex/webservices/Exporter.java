package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.Export;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.w3c.dom.Document;

/**
 * Serves XML exports of collections and entities. Both handlers require an administrative account
 * before any export work is done.
 */
public class Exporter extends BaseService
{
    public static final String SERVLET_NAME = "Exporter";
    
    @Override
    public String getServletName()
    {
        return SERVLET_NAME;
    }
    
    @Override
    protected void handleRead(HttpExecutionContext context) throws Exception
    {
        // Make sure the caller is an admin account
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // This is checked before the Export is built, so a non-admin caller gets an unauthorized
        // status and nothing is queried.
        if( !securityContext.isAdministrativeAccount() ) {
            throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        // Get the name of the collection to export
        String collectionName = context.getRequestContext().getEntityName();
        
        // First, create the XML Representation of this collection
        Export exporter = new Export(context.getStartDate(), context.getEndDate());
        
        // Perform the export
        Document doc = exporter.exportCollection(collectionName, context.getSearchTags());
        
        // Send it back on the response
        context.getResponse().setContentType("text/xml"); 
        // The collection name is placed in the Content-Disposition header, so it is checked before
        // that header is set.
        RESTAPIConstants.checkResponseString(collectionName);
        // The file name is the collection name plus ".xml". For example, collection "Things"
        // downloads as "Things.xml".
        context.getResponse().setHeader("Content-Disposition","attachment;filename=" + collectionName + ".xml");

        XMLUtilities.outputXMLDoc(doc, context.getWriter());
    }
    

    @Override
    protected void handleList(HttpExecutionContext context) throws Exception
    {
        // Make sure the caller is an admin account
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if( !securityContext.isAdministrativeAccount() ) {
            throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
                
        // List is used in two cases
        //   All Entities in the system
        //   An individiual entity is returned
        
        // First, create the XML Representation of this collection
        Export exporter = new Export(context.getStartDate(), context.getEndDate());

        // Determine which operation to process: all entities or a single entity
        String characteristic = context.getRequestContext().getCharacteristicName();

        Document doc = null;
        // With no characteristic in the request, every entity is exported. Otherwise only the
        // named entity of the collection is exported.
        if( StringUtilities.isNullOrEmpty(characteristic) )
        {
            // If a tag was specified, then we use this as a filter on all entities.  Otherwise, we export everything.
            TagCollection tags = context.getSearchTags();
            // A non-empty tag set narrows the export and names the attachment Entities.xml. Null
            // or empty tags export everything as AllEntities.xml.
            if( CollectionUtilities.isNonEmpty(tags) )
            {
                // Send it back on the response as an attachment
                context.getResponse().setHeader("Content-Disposition","attachment;filename=Entities.xml");

                // Perform an filtered export of the Entities by tag
                doc = exporter.exportAllDatabaseObjects(context.getSearchTags());
            }
            else
            {
                // Send it back on the response as an attachment
                context.getResponse().setHeader("Content-Disposition","attachment;filename=AllEntities.xml");

                // Perform the export of all Entities
                doc = exporter.exportAllEntities();
            }
            
            context.getResponse().setContentType("text/xml");
            XMLUtilities.outputXMLDoc(doc, context.getWriter());
        }
        else
        {
            String collectionName = context.getRequestContext().getEntityName();
            // The characteristic name doubles as the entity name. The branch above guarantees it
            // is non-empty here.
            String entityName = context.getRequestContext().getCharacteristicName();
                    
                // Export the single entity
                doc = exporter.exportEntity(collectionName, entityName);
                                
                // Send it back on the response
                RESTAPIConstants.checkResponseString(collectionName);
                // Both names go into the attachment name, for example "Things_Pump1.xml", so both
                // are checked first.
                RESTAPIConstants.checkResponseString(entityName);
                context.getResponse().setContentType("text/xml");
                context.getResponse().setHeader("Content-Disposition","attachment;filename=" + collectionName + "_" + entityName + ".xml");

                XMLUtilities.outputXMLDoc(doc, context.getWriter());
        }        
    }
    
}

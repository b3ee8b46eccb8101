/*
 * Builds XML export documents of stored entities, either for every collection or for one
 * collection or one entity. Each public method creates a document whose root element carries the
 * schema and product version numbers, then adds one child element per collection type holding each
 * entity's toXMLExport output. Entities are included only if their manager reports them visible
 * and not ephemeral, and only if their last-modified date falls in the Timespan made from this
 * instance's start and end dates. Tag filtering applies to the collection-level exports, and only
 * exportAllEntities adds each collection's permission sets.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.SchemaVersionInfo;
import com.brilabex.common.VersionInfo;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Timespan;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Export {
    // XML Constants
    public static final String ROOT_ELEMENT = "Entities";
    public static final String EXPORTS_STORAGE_PATH = "exports";
    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Export.class);
    
    /**
     * These bounds are fixed at construction and used to build a fresh Timespan for each
     * collection or entity exported.
     */
    private DateTime startDate = null;
    private DateTime endDate = null;

    public Export(DateTime start, DateTime end) {
        startDate = start;
        endDate = end;
    }

    
    /**
     * Exports every manager's collection with the tag filter and date window, but without the
     * permission elements that exportAllEntities adds.
     */
    public Document exportAllDatabaseObjects(TagCollection tags) throws Exception {
        Document doc = XMLUtilities.createDocument();

        Element rootElement = doc.createElement(ROOT_ELEMENT);
        // These version attributes are written the same way by each export method, so every
        // document records the schema and build that produced it.
        rootElement.setAttribute("schemaVersion", Integer.toString(SchemaVersionInfo.SCHEMA_VERSION));
        rootElement.setAttribute("majorVersion", Integer.toString(VersionInfo.MAJOR_VERSION));
        rootElement.setAttribute("minorVersion", Integer.toString(VersionInfo.MINOR_VERSION));
        rootElement.setAttribute("revision", Integer.toString(VersionInfo.REVISION));
        rootElement.setAttribute("build", Integer.toString(VersionInfo.BUILD));
        doc.appendChild(rootElement);

        for(BaseManager manager :  BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            exportCollectionSubset(doc, rootElement, manager, tags);
        }
        return doc;
    }

    /**
     * Passes null tags to exportCollectionSubset, so the tag check there is called with null for
     * every entity.
     */
    public Document exportAllEntities() throws Exception {
        Document doc = XMLUtilities.createDocument();

        Element rootElement = doc.createElement(ROOT_ELEMENT);
        rootElement.setAttribute("schemaVersion", Integer.toString(SchemaVersionInfo.SCHEMA_VERSION));
        rootElement.setAttribute("majorVersion", Integer.toString(VersionInfo.MAJOR_VERSION));
        rootElement.setAttribute("minorVersion", Integer.toString(VersionInfo.MINOR_VERSION));
        rootElement.setAttribute("revision", Integer.toString(VersionInfo.REVISION));
        rootElement.setAttribute("build", Integer.toString(VersionInfo.BUILD));
        doc.appendChild(rootElement);

        for(BaseManager manager :  BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            Element collectionElement = exportCollectionSubset(doc, rootElement, manager, null);
            // Export the permissions ...
            Element elementRunTimePermissions = manager.getEntityCollection().getRunTimePermissions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RunTimePermissions.name());
            // Permission elements are appended after the entity elements, so they follow the
            // entities inside each collection element.
            collectionElement.appendChild(elementRunTimePermissions);
            Element elementDesignTimePermissions = manager.getEntityCollection().getDesignTimePermissions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions.name());
            collectionElement.appendChild(elementDesignTimePermissions);
            Element elementVisibilityPermissions = manager.getEntityCollection().getVisibilityPermissions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.VisibilityPermissions.name());
            collectionElement.appendChild(elementVisibilityPermissions);

            // exportCollectionSubset has already attached collectionElement to the root, and DOM
            // appendChild moves a node that is already in the tree, so this leaves one copy of the
            // element, placed last.
            rootElement.appendChild(collectionElement);
            
        }
        return doc;
    }
    
    /**
     * The root element is built before the lookup, so an unknown collection name still fails with
     * a not-found InvalidRequestException and the partly built document is dropped.
     */
    public Document exportCollection(String collection, TagCollection tags) throws Exception {
        Document doc = XMLUtilities.createDocument();

        Element rootElement = doc.createElement(ROOT_ELEMENT);
        rootElement.setAttribute("schemaVersion", Integer.toString(SchemaVersionInfo.SCHEMA_VERSION));
        rootElement.setAttribute("majorVersion", Integer.toString(VersionInfo.MAJOR_VERSION));
        rootElement.setAttribute("minorVersion", Integer.toString(VersionInfo.MINOR_VERSION));
        rootElement.setAttribute("revision", Integer.toString(VersionInfo.REVISION));
        rootElement.setAttribute("build", Integer.toString(VersionInfo.BUILD));
        doc.appendChild(rootElement);
        
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
        if (manager != null) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            exportCollectionSubset(doc, rootElement, manager, tags);
            
            return doc;
        }
        else
            throw new InvalidRequestException("Entity Type Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }

    /**
     * No tag filter applies here. A hidden or ephemeral entity, or one modified outside the date
     * window, yields a document with an empty collection element and no error, while a visible
     * entity that reads as null throws not-found.
     */
    public Document exportEntity(String collection, String entityName) throws Exception {
        Timespan timePeriod = new Timespan(startDate, endDate, "");
        
        Document doc = XMLUtilities.createDocument();

        Element rootElement = doc.createElement(ROOT_ELEMENT);
        rootElement.setAttribute("schemaVersion", Integer.toString(SchemaVersionInfo.SCHEMA_VERSION));
        rootElement.setAttribute("majorVersion", Integer.toString(VersionInfo.MAJOR_VERSION));
        rootElement.setAttribute("minorVersion", Integer.toString(VersionInfo.MINOR_VERSION));
        rootElement.setAttribute("revision", Integer.toString(VersionInfo.REVISION));
        rootElement.setAttribute("build", Integer.toString(VersionInfo.BUILD));
        doc.appendChild(rootElement);
        
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
        if (manager != null) {

            Element collectionElement = doc.createElement(manager.getCollectionType().name());
            // The collection element is added before the visibility check, so the returned
            // document always holds it, even when it has no children.
            rootElement.appendChild(collectionElement);

            if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
                RootEntity rootEntity = manager.readEntity(entityName, false);
                if (rootEntity == null)
                    throw new InvalidRequestException("Entity " + entityName + " Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                _logger.info("*** Exporting " + rootEntity.getName());
                if (timePeriod.containsInstant(rootEntity.getLastModifiedDate())) {
                    org.w3c.dom.Element entityElement = rootEntity.toXMLExport(doc, manager.getEntityType().name());
                    collectionElement.appendChild(entityElement);
                }
            }
            
            return doc;
        }
        throw new InvalidRequestException("Entity Collection " + collection + " Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }
    
     /**
      * Creates and attaches the collection element first, then appends each qualifying entity
      * under the manager's entity type name. It returns the element so exportAllEntities can add
      * more children to it. An entity must be visible, not ephemeral, match the tags, and have a
      * last-modified date inside the window.
      */
     protected org.w3c.dom.Element exportCollectionSubset(Document doc, Element rootElement, BaseManager manager, TagCollection tags) throws Exception {
        Element collectionElement = doc.createElement(manager.getCollectionType().name());
        rootElement.appendChild(collectionElement);

        // One Timespan serves the whole collection, so every entity is tested against the same
        // bounds.
        Timespan timePeriod = new Timespan(startDate, endDate, "");
        
        for(String entityName : manager.getEntityCollection().keySet()) {
            if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
                RootEntity rootEntity = manager.readEntity(entityName, false);
                if (rootEntity.getTags().matches(tags) && timePeriod.containsInstant(rootEntity.getLastModifiedDate())) {
                    org.w3c.dom.Element entityElement = rootEntity.toXMLExport(doc, manager.getEntityType().name());
                    collectionElement.appendChild(entityElement);
                }
            }
        }
        return collectionElement;
    }
}

/*
 * Builds one XML document holding the theme entities that are not system objects. It walks every
 * entity manager and, within each, every visible, non-ephemeral entity, appending its full export
 * element unchanged, tags and configuration changes included. There is no date or tag filtering,
 * and every collection type gets an element even when it stays empty.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.SchemaVersionInfo;
import com.brilabex.common.VersionInfo;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportThemeContent  {
    // XML Constants
    public static final String ROOT_ELEMENT = "Entities";
    public static final String EXPORTS_STORAGE_PATH = "exports";
    
    /**
     * Uses the logger registered for Export, so these messages appear under that class's name.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Export.class);
    
    public ExportThemeContent()
    {
    
    }

    
    public Document exportThemeObjects() throws Exception {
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
            exportCollectionSubset(doc, rootElement, manager);
        }
        return doc;
    }

     /**
      * Keeps an entity only if isThemeObject is true and isSystemObject is false. An entity
      * flagged only as an editable system object is still kept when it is a theme object, since
      * that flag is not tested here.
      */
     protected org.w3c.dom.Element exportCollectionSubset(Document doc, Element rootElement, BaseManager manager) throws Exception {
        Element collectionElement = doc.createElement(manager.getCollectionType().name());
        rootElement.appendChild(collectionElement);
        
        for(String entityName : manager.getEntityCollection().keySet()) {
            if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
                RootEntity rootEntity = manager.readEntity(entityName, false);
                // Unlike the system export, no attributes or children are stripped from the
                // element before it is appended.
                if (rootEntity.isThemeObject()&& !rootEntity.isSystemObject()) {
                    org.w3c.dom.Element entityElement = rootEntity.toXMLExport(doc, manager.getEntityType().name());
                    collectionElement.appendChild(entityElement);
                }
            }
        }
        return collectionElement;
    }
}

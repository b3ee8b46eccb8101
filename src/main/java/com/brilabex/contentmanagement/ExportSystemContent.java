/*
 * Builds one XML document holding only system entities, so they can be carried to another
 * installation. It walks every entity manager and, within each, every visible, non-ephemeral
 * entity, keeping those flagged as system or editable system objects. Each kept entity's export
 * element has its "tags" attribute and its "configurationChanges" child removed before it is
 * added. There is no date or tag filtering, and every collection type gets an element even when
 * none of its entities qualify.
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

public class ExportSystemContent  {
    // XML Constants
    public static final String ROOT_ELEMENT = "Entities";
    public static final String EXPORTS_STORAGE_PATH = "exports";
    
    /**
     * Uses the logger registered for Export, so these messages appear under that class's name.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Export.class);
    
    public ExportSystemContent()
    {
    
    }

    
    public Document exportSystemObjects() throws Exception {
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
      * Creates and attaches the collection element, then appends each system or editable system
      * entity in the manager's key order.
      */
     protected org.w3c.dom.Element exportCollectionSubset(Document doc, Element rootElement, BaseManager manager) throws Exception {
        Element collectionElement = doc.createElement(manager.getCollectionType().name());
        rootElement.appendChild(collectionElement);
        
        for(String entityName : manager.getEntityCollection().keySet()) {
            if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
                RootEntity rootEntity = manager.readEntity(entityName, false);
                if (rootEntity.isSystemObject() || rootEntity.isEditableSystemObject()) {
                    org.w3c.dom.Element entityElement = rootEntity.toXMLExport(doc, manager.getEntityType().name());
                    // DOM removeAttribute does nothing when the attribute is absent; any exception
                    // is ignored so the entity is still exported.
                    try {
                        entityElement.removeAttribute("tags");
                    } catch (Exception ex) {}
                    try {
                        // Only the child returned by getChildElementByTagName is removed; a null
                        // result means there is nothing to strip, and errors are ignored so the
                        // entity is still added.
                        Element configChanges = XMLUtilities.getChildElementByTagName(entityElement, "configurationChanges");
                        if(configChanges != null)
                            entityElement.removeChild(configChanges);
                    } catch (Exception ex) {}
                    
                    collectionElement.appendChild(entityElement);
                }
            }
        }
        return collectionElement;
    }
}

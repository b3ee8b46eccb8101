/*
 * Parses an export document into one RootEntityCollection per collection type, visiting managers
 * in the order getOrderedManagers returns them. Each collection is looked up as a child of the
 * document root named after the manager's collection type, which is the element name the export
 * classes write. The result is only parsed, not saved.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Import {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Import.class);
    
    /**
     * Every manager gets an entry, an empty RootEntityCollection when its element is missing, so
     * callers can look up any collection type without a null check.
     */
    public static ImportedEntityCollection parseImportDocument(Document docImport) throws Exception {
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();

        try {
            _logger.info("*** Importing entities");
            for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                String collectionName = manager.getCollectionType().name();
                // The child is matched by the collection type name, so an element with any other
                // name under the root is never read.
                Element eCollection = XMLUtilities.getChildElementByTagName(docImport.getDocumentElement(), collectionName);
                if (eCollection != null) {
                    _logger.info("*** Importing " + collectionName);
                    RootEntityCollection entityCollection = RootEntityCollection.fromXML(manager, eCollection);
                    importedEntityCollections.put(manager.getCollectionType(), entityCollection);
                } else {
                    importedEntityCollections.put(manager.getCollectionType(), new RootEntityCollection(manager.getCollectionType()));
                }

            }
            _logger.info("*** Initial import of entities completed successfully");
        } catch (Exception eImport) {
            _logger.error("Unable to process import: {}", eImport.getMessage());
            // Any failure ends the whole import with no partial result; the new exception carries
            // only the original message, not the original exception as its cause.
            throw new Exception("Import Failed: " + eImport.getMessage());
        }
        return importedEntityCollections;
    }
}

/*
 * Keeps the cached set of localization tables, keyed by table name, in step with storage through
 * LocalizationTableFactory, and hands out one shared manager through getInstance. Create, update
 * and delete each look up the cached entry first, perform the storage write or delete, and only
 * then change the cache, so a thrown storage error leaves the cache unchanged. Incoming entities
 * are parsed by LocalizationTable's own JSON and XML readers, and getEntity and getEntityDirect
 * narrow the base lookups to LocalizationTable.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.LocalizationTableFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class LocalizationTableManager extends BaseManager {
    /**
     * Volatile so the unlocked read in getInstance never sees a reference to a partly constructed
     * manager.
     */
    private static volatile LocalizationTableManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LocalizationTableManager.class);

    private LocalizationTableManager() {
        _collectionType = BrilabexRelationshipTypes.LocalizationTables;
        _entityType = BrilabexRelationshipTypes.LocalizationTable;

        initializeAvatar();
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonSource) throws Exception {
        return LocalizationTable.fromJSON(jsonSource);
    }

    @Override
    public RootEntity fromXML(Element source) throws Exception {
        return LocalizationTable.fromXML(source);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new LocalizationTable();
    }

    /**
     * The first null test avoids locking once the manager exists; the second, inside the lock,
     * keeps two racing threads from each creating one.
     */
    public static LocalizationTableManager getInstance() {
        if (singleton == null) {
            synchronized (LocalizationTableManager.class) {
                if (singleton == null) {
                    singleton = new LocalizationTableManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new LocalizationTableFactory();
    }

    @Override
    public LocalizationTable getEntity(String entityName) {
        // Casts the base lookup to LocalizationTable; null passes through unchanged.
        return (LocalizationTable) super.getEntity(entityName);
    }

    @Override
    public LocalizationTable getEntityDirect(String entityName) {
        return (LocalizationTable) super.getEntityDirect(entityName);
    }

    @Override
    protected void handleDeleteEntity(String name) throws Exception {
        // Existence is judged from the cache alone, so a table that is stored but not cached
        // cannot be deleted through this method.
        LocalizationTable localizationTable = (LocalizationTable) getEntityCollection().get(name);
        if (localizationTable == null) throw new Exception("LocalizationTable " + name + " Does Not Exist - Cannot Delete");

        try {
            LocalizationTableFactory factory = new LocalizationTableFactory();
            // Storage is deleted before the cache entry. Failures are logged and rethrown, so
            // if the storage delete throws, the entry stays cached and the caller sees the error.
            factory.deleteFromStorage(localizationTable);
            getEntityCollection().remove(name);
        }
        catch (Exception ex) {
            _logger.warn("Unable to delete localizationTable: [" + name + "] " + ex.getMessage());
            throw new Exception("Unable to delete localizationTable: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity rootEntity) throws Exception {
        LocalizationTable localizationTable = (LocalizationTable) rootEntity;
        LocalizationTable collectionEntry = (LocalizationTable) getEntityCollection().get(localizationTable.getName());
        // A duplicate name fails here, before the factory is created or storage is touched.
        if (collectionEntry != null) throw new Exception("LocalizationTable " + localizationTable.getName() + " Already Exists");

        try {
            LocalizationTableFactory factory = new LocalizationTableFactory();
            // Storage is written first; if it throws, the table is not cached and the caller gets
            // "Unable to create localizationTable" with the factory's message.
            factory.toStorage(localizationTable);

            getEntityCollection().put(localizationTable.getName(), localizationTable);
            _logger.debug("*** LocalizationTable added successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to create localizationTable: " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updateEntity) throws Exception {
        LocalizationTable localizationTable = (LocalizationTable) updateEntity;
        // The lookup uses the incoming table's name, so the update applies to the cached table
        // with that same name.
        LocalizationTable collectionEntry = (LocalizationTable) getEntityCollection().get(localizationTable.getName());
        if (collectionEntry == null) throw new Exception("LocalizationTable " + localizationTable.getName() + " Does Not Exist");

        try {
            LocalizationTableFactory factory = new LocalizationTableFactory();

            // Only the cached entry's ID is carried over before storing; no other field of the
            // cached table is merged into the incoming one.
            localizationTable.setID(collectionEntry.getID());
            factory.toStorage(localizationTable);

            // Replaces the cached object with the updated instance under the same name.
            getEntityCollection().put(localizationTable.getName(), localizationTable);
            _logger.debug("*** LocalizationTable updated successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to update localizationTable: " + ex.getMessage());
        }
    }
}

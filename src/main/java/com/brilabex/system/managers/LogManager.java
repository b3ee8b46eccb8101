/*
 * Keeps the cached set of log entities, keyed by name, in step with storage through LogFactory,
 * and hands out one shared manager through getInstance. Create, update and delete each check the
 * cache first, then write or remove the stored record, and change the cache only after storage
 * succeeds. An update takes its ID from the cached entry of the same name.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.Log;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.LogFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class LogManager extends BaseManager {
    /**
     * Volatile so the unlocked check in getInstance sees a completely constructed manager.
     */
    private static volatile LogManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LogManager.class);

    private LogManager() {
        _collectionType = BrilabexRelationshipTypes.Logs;
        _entityType = BrilabexRelationshipTypes.Log;

        initializeAvatar();
    }

    /**
     * Double-checked locking: at most one LogManager is built even when several threads call this
     * at the same time.
     */
    public static LogManager getInstance() {
        if (singleton == null) {
            synchronized (LogManager.class) {
                if (singleton == null) {
                    singleton = new LogManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonSource) throws Exception {
        return Log.fromJSON(jsonSource);
    }

    @Override
    public RootEntity fromXML(Element source) throws Exception {
        return Log.fromXML(source);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new Log();
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new LogFactory();
    }

    @Override
    public Log getEntity(String entityName) {
        return (Log) super.getEntity(entityName);
    }

    @Override
    public Log getEntityDirect(String entityName) {
        return (Log) super.getEntityDirect(entityName);
    }

    @Override
    protected void handleDeleteEntity(String name) throws Exception {
        // The cache decides existence; a missing name fails before any storage call.
        Log log = (Log) getEntityCollection().get(name);
        if (log == null) throw new Exception("Log " + name + " Does Not Exist - Cannot Delete");

        try {
            LogFactory factory = new LogFactory();
            // Failures are logged and rethrown. If the storage delete throws, the entry stays
            // cached.
            factory.deleteFromStorage(log);
            getEntityCollection().remove(name);
        }
        catch (Exception ex) {
            _logger.warn("Unable to delete log: [" + name + "] " + ex.getMessage());
            throw new Exception("Unable to delete log: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity rootEntity) throws Exception {
        Log log = (Log) rootEntity;
        Log collectionEntry = (Log) getEntityCollection().get(log.getName());
        // Rejects a name already cached before anything is written.
        if (collectionEntry != null) throw new Exception("Log " + log.getName() + " Already Exists");

        try {
            LogFactory factory = new LogFactory();
            // If this throws, the log is not added to the cache; the error is wrapped as "Unable
            // to create log".
            factory.toStorage(log);

            getEntityCollection().put(log.getName(), log);
            _logger.debug("*** Log added successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to create log: " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updateEntity) throws Exception {
        Log log = (Log) updateEntity;
        // Found by the incoming log's name; the stored record is updated only when that name is
        // already cached.
        Log collectionEntry = (Log) getEntityCollection().get(log.getName());
        if (collectionEntry == null) throw new Exception("Log " + log.getName() + " Does Not Exist");

        try {
            LogFactory logFactory = new LogFactory();

            // The incoming log gets the cached entry's ID, so toStorage receives the existing ID
            // rather than whatever the parsed object held.
            log.setID(collectionEntry.getID());
            logFactory.toStorage(log);

            // Runs only after toStorage succeeds, so a storage failure leaves the old cached log
            // in place.
            getEntityCollection().put(log.getName(), log);
            _logger.debug("*** Log updated successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to update log: " + ex.getMessage());
        }
    }
}

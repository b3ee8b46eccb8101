/*
 * Keeps a process-wide cache of DataShape entities keyed by name. Create, update and delete go
 * through a DataShapeFactory, and the storage write comes before the cache change. The one
 * instance comes from getInstance. Its constructor sets the collection and entity relationship
 * types before it calls initializeAvatar. JSON and XML input become DataShape objects through the
 * matching static parsers. getDataShapeDefinition lets IDataShapeDefinitionProvider callers read a
 * shape's definition by ID. Each handler checks the cache by name first, and it wraps factory
 * failures in a new Exception that keeps only the cause's message.
 */
package com.brilabex.system.managers;

import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.neo4j.factories.entities.DataShapeFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class DataShapeManager extends BaseManager implements IDataShapeDefinitionProvider {

    /**
     * Volatile, so a thread that passes the unlocked null check in getInstance sees a fully built
     * instance and not a partly constructed one.
     */
    private volatile static DataShapeManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataShapeManager.class);

    /**
     * Private, so getInstance is the only way to get an instance. Both relationship types are
     * assigned before initializeAvatar is called.
     */
    private DataShapeManager() {
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.DataShapes;
        _entityType = RelationshipTypes.BrilabexRelationshipTypes.DataShape;
        initializeAvatar();
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return DataShape.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element xmlElement) throws Exception {
        return DataShape.fromXML(xmlElement);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new DataShape();
    }

    /**
     * Double-checked locking. Once the instance exists, the outer check skips the lock. The inner
     * check stops two threads that both saw null from each building their own manager.
     */
    public static DataShapeManager getInstance() {
        if (singleton == null) {
            synchronized (DataShapeManager.class) {
                if (singleton == null) {
                    singleton = new DataShapeManager();
                }
            }
        }

        return singleton;
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new DataShapeFactory();
    }

    @Override
    public DataShape getEntity(String ID) {
        // Narrows the base class result. If the collection held an entry of another type, the cast
        // would throw ClassCastException.
        return (DataShape) super.getEntity(ID);
    }

    @Override
    public DataShape getEntityDirect(String ID) {
        return (DataShape) super.getEntityDirect(ID);
    }

    /**
     * Returns null when no entity is found for the ID, and otherwise returns the definition held
     * by that shape. The lookup goes through getEntityDirect.
     */
    @Override
    public DataShapeDefinition getDataShapeDefinition(String ID) {
        DataShapeDefinition definition = null;
        DataShape ds = getEntityDirect(ID);
        if (ds != null) {
            definition = ds.getDataShape();
        }
        return definition;
    }

    @Override
    protected void handleDeleteEntity(String dataShapeName) throws Exception {
        // The name is the key for both this lookup and the later remove. A missing name fails
        // before storage is touched.
        DataShape dataShape = (DataShape) getEntityCollection().get(dataShapeName);
        if (dataShape == null) {
            throw new Exception("DataShape " + dataShapeName + " Does Not Exist - Cannot Delete");
        }
        // Storage is deleted before the cached entry is removed. A failure is logged and rethrown, and the
        // entry stays in the collection if the storage delete threw.
        try {
            DataShapeFactory factory = new DataShapeFactory();
            factory.deleteFromStorage(dataShape);
            this.getEntityCollection().remove(dataShapeName);
        } catch (Exception ex) {
            _logger.warn("Unable to delete datashape: [" + dataShapeName + "] " + ex.getMessage());
            throw new Exception("Unable to delete datashape: " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity sourceEntity, RootEntity entity) throws Exception {
        DataShape dataShape = (DataShape) entity;
        // The existing entry is found by the incoming shape's name, so renaming through update is
        // not possible. An unknown name throws before any write.
        DataShape existingDataShape = (DataShape) getEntityCollection().get(dataShape.getName());
        if (existingDataShape == null) {
            throw new Exception("DataShape " + dataShape.getName() + " Does Not Exist");
        }
        try {
            DataShapeFactory factory = new DataShapeFactory();
            // The incoming object takes the cached entry's ID before it is stored. The replacement
            // therefore keeps the identity of the object it overwrites in storage and in the
            // cache.
            dataShape.setID(existingDataShape.getID());
            factory.toStorage(dataShape);
            // Reached only if toStorage returned normally. On failure the old cached object stays
            // in place.
            this.getEntityCollection().put(dataShape.getName(), dataShape);
            _logger.debug("*** DataShape updated successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to update data shape: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        DataShape dataShape = (DataShape) entity;
        DataShape existingDataShape = (DataShape) getEntityCollection().get(dataShape.getName());
        // A name already in the cache is rejected before any storage write, so a duplicate name
        // never reaches the factory.
        if (existingDataShape != null) {
            throw new Exception("DataShape " + dataShape.getName() + " Already Exists");
        }
        try {
            DataShapeFactory factory = new DataShapeFactory();
            factory.toStorage(dataShape);
            // The cache gets the new shape only after storage accepted it.
            this.getEntityCollection().put(dataShape.getName(), dataShape);
            _logger.debug("*** DataShape added successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to create data shape: " + ex.getMessage());
        }
    }

}

/*
 * Holds the system's media entities in one shared manager over the name-keyed entity collection
 * inherited from BaseManager. Each change to that collection is paired with a write to storage or
 * a delete from storage through a MediaEntityFactory. Create, update and delete first look the
 * entity up in the collection, then call the factory, and change the map only after the factory
 * call returns, so a storage failure leaves the cached state as it was. The other overrides tell
 * the base class how to build a MediaEntity from JSON, from XML or empty, and which factory and
 * relationship types to use.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.MediaEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.media.MediaEntity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class MediaEntityManager extends BaseManager {

    /**
     * Volatile, so a thread reading this field outside the lock in getInstance sees a fully
     * constructed instance once it is non-null.
     */
    private static volatile MediaEntityManager singleton = null;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MediaEntityManager.class);


    /**
     * Base Constructor
     */
    private MediaEntityManager() {

        // These two relationship types mark what this manager holds, and they are assigned before
        // initializeAvatar so they are already in place when it runs.
        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.MediaEntities;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.MediaEntity;

        initializeAvatar();
    }

    @Override
    public RootEntity getSkeletonInstance()  throws Exception{
        return new MediaEntity();
    }

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each building one.
     */
    public static MediaEntityManager getInstance()
    {
        if (singleton == null)
        {
            synchronized (MediaEntityManager.class)
            {
                if (singleton == null)
                {
                    singleton = new MediaEntityManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return MediaEntity.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element element) throws Exception {
        return MediaEntity.fromXML(element);
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new MediaEntityFactory();
    }

    @Override
    public MediaEntity getEntity(String ID) {
        // Narrows the base lookup to MediaEntity; the cast holds because the create and update
        // paths here put only MediaEntity objects into the collection.
        return (MediaEntity)super.getEntity(ID);
    }

    @Override
    public MediaEntity getEntityDirect(String ID){
        return (MediaEntity)super.getEntityDirect(ID);
    }

    @Override
    protected void handleDeleteEntity(String mediaEntityID) throws Exception {

        // The argument is used as the map key, which is the same key create and update store
        // entries under: the entity's name.
        MediaEntity theExistingEntity = (MediaEntity)this.getEntityCollection().get(mediaEntityID);
        if(theExistingEntity == null)
            throw new Exception("MediaEntity " + mediaEntityID + " Does Not Exist - Cannot Delete");

        // Storage is deleted before the map entry is removed. If storage fails, the entry stays
        // cached and the failure is logged and rethrown to the caller.
        try{
            MediaEntityFactory theFactory = new MediaEntityFactory();
            theFactory.deleteFromStorage(theExistingEntity);
            this.getEntityCollection().remove(mediaEntityID);
        }catch(Exception ex){
            _logger.warn("Unable to delete mediaEntity: [" + mediaEntityID + "] " + ex.getMessage());
            // The caller receives a new Exception that carries only the message text of the
            // storage error.
            throw new Exception("Unable to delete mediaEntity: " + ex.getMessage());
        }
    }


    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {

        MediaEntity entityToUpdate = (MediaEntity)entity;
        // The cached entry is found by the incoming entity's name, and an update for a name that
        // is not cached is rejected rather than turned into a create.
        MediaEntity theExistingEntity = (MediaEntity)this.getEntityCollection().get(entityToUpdate.getName());
        if(theExistingEntity == null)
            throw new Exception("MediaEntity " + entityToUpdate.getName() + " Does Not Exist");

        try
        {
            MediaEntityFactory theFactory = new MediaEntityFactory();

            // The incoming object replaces the cached one, so the cached entity's ID is copied
            // onto it before storing and the replacement keeps the same ID.
            entityToUpdate.setID(theExistingEntity.getID());

            theFactory.toStorage(entityToUpdate);

            // Update our map...
            this.getEntityCollection().put(entityToUpdate.getName(), entityToUpdate);

            _logger.debug("*** MediaEntity updated successfully ***..");

        }catch(Exception ex)
        {
            // The cached entry is replaced only if toStorage returns normally; otherwise the
            // caller gets this prefixed message and the map is unchanged.
            throw new Exception("Unable to update mediaEntity: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        MediaEntity entityToAdd = (MediaEntity)entity;
        // Names are unique in the collection, so a second create for a cached name throws before
        // anything is stored.
        MediaEntity theExistingEntity = (MediaEntity)this.getEntityCollection().get(entityToAdd.getName());
        if(theExistingEntity != null)
            throw new Exception("MediaEntity " + entityToAdd.getName() + " Already Exists");

        try
        {
            MediaEntityFactory theFactory = new MediaEntityFactory();

            // Storage is written first; if it throws, nothing is added to the map and the caller
            // gets the wrapped message.
            theFactory.toStorage(entityToAdd);

            // Update our map
            this.getEntityCollection().put(entityToAdd.getName(),entityToAdd);

            _logger.debug("*** MediaEntity added successfully ***..");

        }catch (Exception  ex)
        {
            throw new Exception("Unable to create mediaEntity: " + ex.getMessage());
        }
    }
}

/*
 * Manages networks as one shared manager over the name-keyed collection inherited from
 * BaseManager, keeping that cache and storage in step through a NetworkFactory. Each create,
 * update or delete first checks the cache, then calls the factory, and changes the map only when
 * the factory call returns. A storage failure therefore surfaces as an exception with a prefixed
 * message and leaves the cache as it was. The remaining overrides supply the JSON, XML and empty
 * constructors, the factory and the relationship types that the base class uses.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.networks.Network;
import com.brilabex.persistence.neo4j.factories.entities.NetworkFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class NetworkManager  extends BaseManager {

    // SINGLETON
    private static volatile NetworkManager singleton = null;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NetworkManager.class);


    /**
     * Base Constructor
     */
    private NetworkManager() {

        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Networks;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Network;

        initializeAvatar();
    }


    @Override
    public RootEntity getSkeletonInstance()  throws Exception{
        return new Network();
    }

    // Get an instance of our class...
    public static NetworkManager getInstance()
    {
        // Double-checked locking on the volatile field, so at most one NetworkManager is built
        // even when the first calls race.
        if (singleton == null)
        {
            synchronized (NetworkManager.class)
            {
                if (singleton == null)
                {
                    singleton = new NetworkManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return Network.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element element) throws Exception {
        return Network.fromXML(element);
    }

    @Override
    public Network getEntity(String nameNetwork) {
        // Casts the base lookup to Network; the collection holds only Network objects because
        // create and update here put nothing else.
        return (Network)super.getEntity(nameNetwork);
    }

    @Override
    public Network getEntityDirect(String nameNetwork){
        return (Network)super.getEntityDirect(nameNetwork);
    }



    @Override
    public RootEntityFactory getEntityFactory() {
        return new NetworkFactory();
    }

    @Override
    protected void handleDeleteEntity(String networkID) throws Exception {

        // The lookup uses the argument as a name key. The map entry is removed only after storage
        // deletion succeeds, and a failure is logged and rethrown.
        Network theExistingEntity = (Network)this.getEntityCollection().get(networkID);
        if(theExistingEntity == null)
            throw new Exception("Network " + networkID + " Does Not Exist - Cannot Delete");

        try{
            NetworkFactory theFactory = new NetworkFactory();
            theFactory.deleteFromStorage(theExistingEntity);
            this.getEntityCollection().remove(networkID);
        }catch(Exception ex){
            _logger.warn("Unable to delete network: [" + networkID + "] " + ex.getMessage());
            throw new Exception("Unable to delete network: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        Network entityToAdd = (Network)entity;
        // Network names are unique in the collection, so a create for a cached name throws before
        // storage is written.
        Network theExistingEntity = (Network)this.getEntityCollection().get(entityToAdd.getName());
        if(theExistingEntity != null)
            throw new Exception("Network " + entityToAdd.getName() + " Already Exists");

        try
        {
            NetworkFactory theFactory = new NetworkFactory();

            // Storage comes before the map put; if it throws, the network is not cached and the
            // caller gets the wrapped message.
            theFactory.toStorage(entityToAdd);

            // Update our map
            this.getEntityCollection().put(entityToAdd.getName(),entityToAdd);

            _logger.debug("*** Network added successfully ***..");

        }catch (Exception  ex)
        {
            throw new Exception("Unable to create network: " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {

        Network entityToUpdate = (Network)entity;
        // The existing network is found by the incoming network's name, and an unknown name is
        // rejected rather than created.
        Network theExistingEntity = (Network)this.getEntityCollection().get(entityToUpdate.getName());
        if(theExistingEntity == null)
            throw new Exception("Network " + entityToUpdate.getName() + " Does Not Exist");

        try
        {
            NetworkFactory theFactory = new NetworkFactory();

            // Copies the cached network's ID onto the replacement, so the object stored and cached
            // keeps the same ID.
            entityToUpdate.setID(theExistingEntity.getID());

            theFactory.toStorage(entityToUpdate);

            // Update our map...
            this.getEntityCollection().put(entityToUpdate.getName(), entityToUpdate);

            _logger.debug("*** Network updated successfully ***..");

        }catch(Exception ex)
        {
            // The caller receives only the storage error's message text under this prefix; the map
            // entry is replaced only on success.
            throw new Exception("Unable to update network: " + ex.getMessage());
        }
    }
}

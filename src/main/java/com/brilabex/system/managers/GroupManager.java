/*
 * Keeps the cached set of security groups, keyed by group name, in step with storage through
 * GroupFactory, and hands out one shared manager through getInstance. Create, update and delete
 * each look up the cached entry first, then write or remove the stored record, and only then
 * change the cache, so a storage error leaves the cache as it was. Every successful change ends by
 * calling UserManager's invalidateAllSecurityContexts. When the collection is initialized, the
 * collection's own permissions are reloaded from storage.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.GroupFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.collections.RootEntityCollectionFactory;
import com.brilabex.persistence.neo4j.relationships.Neo4JRelationships;
import com.brilabex.persistence.neo4j.utils.GraphDatabaseUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.groups.Group;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class GroupManager extends BaseManager {
    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * manager rather than a partly published reference.
     */
    private static volatile GroupManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GroupManager.class);

    /**
     * Private so that getInstance is the only way to obtain a manager; both relationship types are
     * set before initializeAvatar is called.
     */
    private GroupManager() {
        _collectionType = BrilabexRelationshipTypes.Groups;
        _entityType = BrilabexRelationshipTypes.Group;

        initializeAvatar();
    }

    @Override
    public void initializeCollection() {
        // Base initialization runs before permissions are read into getEntityCollection(); errors
        // while loading permissions are only logged as warnings, so they do not stop
        // initialization.
        super.initializeCollection();

        try {
        	// reload the collection permissions from the persistent storage
            RootEntityCollectionFactory collectionFactory = new RootEntityCollectionFactory(getCollectionType(), getEntityType());
            // Finds the storage root node for the collection's relationship type and reads the
            // permissions stored there into the in-memory collection.
            collectionFactory.readCollectionPermissionsFromNeo(GraphDatabaseUtilities.getRootNodeForRelationship(Neo4JRelationships.getEntityRelationshipType(getCollectionType())), getEntityCollection());
        }
        catch (Exception ex) {
            _logger.warn("Error Initializing Permissions for Groups: " + ex.getMessage());
        }
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonSource) throws Exception {
        return Group.fromJSON(jsonSource);
    }

    @Override
    public RootEntity fromXML(Element source) throws Exception {
        return Group.fromXML(source);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new Group();
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner one stops two threads that both saw null from each building a manager.
     */
    public static GroupManager getInstance() {
        if (singleton == null) {
            synchronized (GroupManager.class) {
                if (singleton == null) {
                    singleton = new GroupManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        // Returns a new factory on each call; the handle methods below build their own
        // GroupFactory directly.
        return new GroupFactory();
    }

    @Override
    public Group getEntity(String entityName) {
        // Narrows the base result to Group; a null result passes through, and an entry of any
        // other type would raise ClassCastException.
        return (Group) super.getEntity(entityName);
    }

    @Override
    public Group getEntityDirect(String entityName) {
        return (Group) super.getEntityDirect(entityName);
    }

    @Override
    protected void handleDeleteEntity(String name) throws Exception {
        // Only the cached collection is consulted, so a group that is stored but not cached is
        // reported as not existing.
        Group group = (Group) getEntityCollection().get(name);
        if (group == null) throw new Exception("Group " + name + " Does Not Exist - Cannot Delete");

        try {
            // The storage record is removed before the group is disposed. Any failure here is
            // logged and rethrown, so the caller sees the error. If the storage delete throws,
            // the entry stays in the collection and is not disposed.
            GroupFactory factory = new GroupFactory();
            factory.deleteFromStorage(group);
            getEntityCollection().remove(name);
            group.dispose();

            // Runs only after removal and dispose; if it throws, the catch still reports "Unable
            // to delete group" even though the group is already gone.
            UserManager.getInstance().invalidateAllSecurityContexts();
        }
        catch (Exception ex) {
            _logger.warn("Unable to delete group: [" + name + "] " + ex.getMessage());
            throw new Exception("Unable to delete group: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity rootEntity) throws Exception {
        Group group = (Group) rootEntity;
        Group collectionEntry = (Group) getEntityCollection().get(group.getName());
        // Duplicate names are rejected before anything is written, so create never overwrites an
        // existing group's stored record.
        if (collectionEntry != null) throw new Exception("Group " + group.getName() + " Already Exists");

        try {
            GroupFactory factory = new GroupFactory();
            // Stored before caching: if toStorage throws, the group never enters the collection
            // and the wrapped exception carries the factory's message.
            factory.toStorage(group);

            getEntityCollection().put(group.getName(), group);

            // If invalidation throws, the group is already stored and cached, yet the caller still
            // receives "Unable to create group".
            UserManager.getInstance().invalidateAllSecurityContexts();
            _logger.debug("*** Group added successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to create group: " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updateEntity) throws Exception {
        Group group = (Group) updateEntity;
        // The existing entry is found by the incoming object's name, so an update that changes the
        // name fails with "Does Not Exist" unless a group with the new name is already cached.
        Group collectionEntry = (Group) getEntityCollection().get(group.getName());
        if (collectionEntry == null) throw new Exception("Group " + group.getName() + " Does Not Exist");

        try {
            GroupFactory factory = new GroupFactory();

            // The incoming group takes the cached entry's members and ID before it is stored, so
            // existing members are kept: cached members {a, b} plus an update listing {c} gives a
            // stored group with a, b and c.
            group.addMembers(collectionEntry.getMembers());
            group.setID(collectionEntry.getID());
            factory.toStorage(group);

            // The new object replaces the cached one under the same name, so later lookups return
            // the updated group.
            getEntityCollection().put(group.getName(), group);

            UserManager.getInstance().invalidateAllSecurityContexts();
            _logger.debug("*** Group updated successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to update group: " + ex.getMessage());
        }
    }
}

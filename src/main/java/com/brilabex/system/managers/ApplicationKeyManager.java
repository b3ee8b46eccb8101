/*
 * Manages application-key entities through a lazily created singleton that keeps two in-memory
 * maps over the same objects: the inherited collection keyed by entity name, and a second
 * collection keyed by key ID. initializeCollection loads the name-keyed collection from storage
 * and then rebuilds the ID map from it. Create, update and delete write through
 * ApplicationKeyFactory first and then adjust both maps, so the maps change only after storage
 * succeeds. getUserForKey resolves a key ID through the ID map to the key's associated user.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.ApplicationKeyFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.users.User;

import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class ApplicationKeyManager extends BaseManager {
    /**
     * Declared volatile so the double-checked locking in getInstance does not let another thread
     * see a partly constructed manager.
     */
    private static volatile ApplicationKeyManager singleton = null;
    /**
     * Secondary index keyed by getKeyID that holds the same objects as the name-keyed collection;
     * initializeCollection replaces it wholesale.
     */
    private RootEntityCollection _applicationKeyCollectionByID = new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ApplicationKeys);
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ApplicationKeyManager.class);

    @Override
    public void initializeCollection(){
        super.initializeCollection();
        // Built fresh so ID entries from an earlier load do not survive; it must run after
        // super.initializeCollection so it reads the newly loaded entities. If the base load
        // failed, the base only logs, and this loop indexes whatever collection was already
        // present.
        _applicationKeyCollectionByID = new RootEntityCollection(this.getCollectionType());
        for(RootEntity entity : this.getEntityCollection().values()){
            this._applicationKeyCollectionByID.put(((ApplicationKey)entity).getKeyID(), (ApplicationKey)entity);
        }
    }

    /**
     * The constructor does not load entities; initializeCollection must be called separately. The
     * types are set before initializeAvatar because the avatar resource name comes from
     * getEntityType().
     */
    private ApplicationKeyManager() {
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.ApplicationKeys;
        _entityType =  RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey;
        initializeAvatar();
    }

    public static ApplicationKeyManager getInstance(){
        if(singleton == null){
            synchronized (ApplicationKeyManager.class) {
                if(singleton == null)
                    singleton = new ApplicationKeyManager();
            }
        }
        return singleton;
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return ApplicationKey.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element element) throws Exception {
        return ApplicationKey.fromXML(element);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new ApplicationKey();
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new ApplicationKeyFactory();
    }

    /**
     * An unknown key ID throws here rather than returning null; a known key returns its associated
     * user as is.
     */
    public User getUserForKey(String applicationKeyID) throws Exception {
        ApplicationKey key = this.getApplicationKeyByID(applicationKeyID);
        if(key == null)
            throw new Exception("Invalid Application Key");
        return key.getAssociatedUser();
    }

    public RootEntityCollection getApplicationKeyCollectionByID(){
        return _applicationKeyCollectionByID;
    }

    public ApplicationKey getApplicationKeyByID(String id){
        // Returns null for an unknown ID and does not apply the visibility filter that getEntity
        // uses.
        return (ApplicationKey)_applicationKeyCollectionByID.get(id);
    }

    @Override
    public ApplicationKey getEntity(String name){
        return (ApplicationKey)super.getEntity(name);
    }

    @Override
    public ApplicationKey getEntityDirect(String name){
        return (ApplicationKey)super.getEntityDirect(name);
    }

    @Override
    protected void handleDeleteEntity(String entityName) throws Exception {
        // getEntity returns null for entities that are not visible, so a hidden key is reported as
        // not existing and cannot be deleted here.
        ApplicationKey applicationKey = getEntity(entityName);
        if(applicationKey == null)
            throw new Exception("ApplicationKey " + entityName + " Does Not Exist - Cannot Delete");

        // Storage is deleted before either map is touched. If storage deletion throws, both maps
        // are left unchanged and the error is logged and rethrown.
        try{
            ApplicationKeyFactory factory = new ApplicationKeyFactory();
            factory.deleteFromStorage(applicationKey);
            this._applicationKeyCollectionByID.remove(applicationKey.getKeyID());
            this.getEntityCollection().remove(entityName);
        }catch(Exception ex){
            _logger.warn("Unable to delete applicationKey: [" + entityName + "] " + ex.getMessage());
            // The rethrown exception carries only the message, not the original exception as its
            // cause.
            throw new Exception("Unable to delete applicationKey: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        ApplicationKey applicationKey = (ApplicationKey) entity;
        // getEntityDirect ignores visibility, so a hidden key with the same name still blocks
        // creation.
        ApplicationKey existingApplicationKey = getEntityDirect(applicationKey.getName());

        if(existingApplicationKey != null)
            throw new Exception("ApplicationKey "+applicationKey.getName()+" Already Exists");

        try{
            // A key ID is generated only when none is supplied, so an entity arriving with an ID
            // keeps it; it is set before toStorage so the stored record includes it.
            if(StringUtilities.isNullOrEmpty(applicationKey.getKeyID()))
                applicationKey.setKeyID(this.generateSecureKey());
            ApplicationKeyFactory factory = new ApplicationKeyFactory();
            factory.toStorage(applicationKey);
            // Both maps are updated only after toStorage returns, so a storage failure leaves them
            // unchanged.
            this.getEntityCollection().put(applicationKey.getName(), applicationKey);
            this._applicationKeyCollectionByID.put(applicationKey.getKeyID(), applicationKey);
            _logger.debug("*** ApplicationKey added successfully ***..");
        }catch(Exception eStart){
            throw new Exception("Unable to create applicationKey: " + eStart.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
        ApplicationKey applicationKey = (ApplicationKey) entity;
        ApplicationKey existingApplicationKey = getEntityDirect(applicationKey.getName());

        if(existingApplicationKey == null){
            throw new Exception("ApplicationKey " + applicationKey.getName() + " Does Not Exist");
        }

        try{
            ApplicationKeyFactory factory = new ApplicationKeyFactory();
            // Carries the existing entity's storage ID over to the replacement object before it is
            // persisted.
            applicationKey.setID(existingApplicationKey.getID());
            factory.toStorage(applicationKey);
            this.getEntityCollection().put(applicationKey.getName(), applicationKey);
            // The old key ID is removed before the new one is added, so a changed key ID leaves no
            // stale entry; if the ID is unchanged, the put simply restores it.
            this._applicationKeyCollectionByID.remove(existingApplicationKey.getKeyID());
            this._applicationKeyCollectionByID.put(applicationKey.getKeyID(), applicationKey);
        }catch(Exception ex){
            throw new Exception("Unable to update applicationKey: " + ex.getMessage());
        }
    }

    protected String generateSecureKey(){
        // A random version-4 UUID in its 36-character hyphenated text form, 8-4-4-4-12 hex digits.
        return UUID.randomUUID().toString();
    }
}

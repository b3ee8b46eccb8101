/*
 * Manages model tag vocabularies as one shared manager over the inherited name-keyed collection,
 * persisting each change through a VocabularyFactory built for the model tag vocabulary
 * relationship type. Every vocabulary held here is stamped with the manager's collection type:
 * once after the base class loads the collection, and again on each create and update before
 * storing. Create and update check the cache by name, write to storage, and only then put the
 * entity in the map. Delete removes the entry only after the storage delete returns.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.VocabularyFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.vocabularies.Vocabulary;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

//*******************************************************************************
// Brilabex Model Tag Vocabulary Manager
//*******************************************************************************
public class ModelTagManager extends BaseManager {

    /**
     * Volatile, so the instance published inside the lock in getInstance is fully constructed when
     * read outside it.
     */
    private static volatile ModelTagManager singleton = null;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ModelTagManager.class);


    /**
     * Base Constructor for ModelTagManager
     *
     */
    private ModelTagManager() {

        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.ModelTags;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary;

        initializeAvatar();
    }

    @Override
    public void initializeCollection(){
        // The base loading runs first, so the loop below sees the loaded vocabularies and
        // overwrites each one's vocabulary type with this manager's collection type; an empty
        // collection leaves nothing to stamp.
        super.initializeCollection();

        for (RootEntity rootEntity : this.getEntityCollection().values()) {
            Vocabulary theVocabulary = (Vocabulary)rootEntity;
            theVocabulary.setVocabularyType(this.getCollectionType());
        }
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return Vocabulary.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element element) throws Exception {
        return Vocabulary.fromXML(element);
    }

    @Override
    public RootEntity getSkeletonInstance()  throws Exception{
        return new Vocabulary();
    }


    /**
     * Double-checked locking: only the first callers take the lock, and the inner test stops a
     * second instance when two threads both saw null.
     */
    public static ModelTagManager getInstance()
    {
        if (singleton == null)
        {
            synchronized (ModelTagManager.class)
            {
                if (singleton == null)
                {
                    singleton = new ModelTagManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        // The factory is built with the model tag vocabulary type, the same type the create,
        // update and delete paths here use for their own factories.
        return new VocabularyFactory(RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
    }


    @Override
    public Vocabulary getEntity(String vocabularyName) {
        return (Vocabulary)super.getEntity(vocabularyName);
    }

    @Override
    public Vocabulary getEntityDirect(String vocabularyName) {
        return (Vocabulary)super.getEntityDirect(vocabularyName);
    }


    @Override
    protected void handleDeleteEntity(String vocabularyID) throws Exception {

        // The argument is used as the map key, the name under which create and update cache
        // vocabularies.
        Vocabulary theExistingEntity = (Vocabulary)this.getEntityCollection().get(vocabularyID);
        if(theExistingEntity == null)
            throw new Exception("Vocabulary " + vocabularyID + " Does Not Exist - Cannot Delete");


        // A storage failure is logged and reported to the caller. The vocabulary stays cached.
        try{
            VocabularyFactory theFactory = new VocabularyFactory(RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
            theFactory.deleteFromStorage(theExistingEntity);
            this.getEntityCollection().remove(vocabularyID);
        }catch(Exception ex){
            _logger.warn("Unable to delete vocabulary: [" + vocabularyID + "] " + ex.getMessage());
            throw new Exception("Unable to delete vocabulary [ " + vocabularyID + " ]: " + ex.getMessage());
        }
    }


    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        Vocabulary entityToAdd = (Vocabulary)entity;
        // Vocabulary names are unique in the collection, so creating a cached name throws before
        // the vocabulary is touched or stored.
        Vocabulary  theExistingEntity = (Vocabulary)this.getEntityCollection().get(entityToAdd.getName());
        if(theExistingEntity != null)
            throw new Exception("Vocabulary " + entityToAdd.getName() + " Already Exists");


        try
        {
            // The type is set before storing, so both the stored and the cached vocabulary carry
            // it; if storage fails, the cache is unchanged, but the incoming object already has
            // the new type.
            entityToAdd.setVocabularyType(this.getCollectionType());
            VocabularyFactory theFactory = new VocabularyFactory(RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
            theFactory.toStorage(entityToAdd);
            // Update our map
            this.getEntityCollection().put(entityToAdd.getName(),entityToAdd);

            _logger.debug("*** Vocabulary added successfully ***..");

        }catch (Exception  ex)
        {
            throw new Exception("Unable to create vocabulary: " + ex.getMessage());
        }
    }


    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
        Vocabulary entityToUpdate = (Vocabulary)entity;
        // The cached vocabulary is found by the incoming name, so an update cannot rename a
        // vocabulary or create one.
        Vocabulary theExistingEntity = (Vocabulary)this.getEntityCollection().get(entityToUpdate.getName());
        if(theExistingEntity == null)
            throw new Exception("Vocabulary " + entityToUpdate.getName() + " Does Not Exist");


        try
        {
            entityToUpdate.setVocabularyType(this.getCollectionType());
            // The replacement takes the cached vocabulary's ID, so it keeps the same ID in storage
            // and in the map.
            entityToUpdate.setID(theExistingEntity.getID());
            VocabularyFactory theFactory = new VocabularyFactory(RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
            theFactory.toStorage(entityToUpdate);
            // Update our map...
            this.getEntityCollection().put(entityToUpdate.getName(), entityToUpdate);

            _logger.debug("*** Vocabulary updated successfully ***..");

        }catch(Exception ex)
        {
            // Unlike the create message, this one includes the vocabulary name ahead of the
            // storage error text.
            throw new Exception("Unable to update vocabulary [ " + entityToUpdate.getName() + " ]: " + ex.getMessage());
        }
    }
}

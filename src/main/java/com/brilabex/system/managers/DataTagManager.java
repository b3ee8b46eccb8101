/*
 * Manages data tag vocabularies as a cached collection of Vocabulary entities. Every Vocabulary
 * that passes through it is stamped with the manager's collection type: those loaded at
 * initialization, those created and those updated. Persistence goes through a VocabularyFactory
 * built for the DataTagVocabulary relationship type, both in getEntityFactory and inside each
 * handler. Create and update look up the cache by vocabulary name. Each writes to storage before
 * it puts the object in the cache. getInstance provides a single lazily built instance guarded by
 * double-checked locking.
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

public class DataTagManager extends BaseManager {

    /**
     * Volatile, so the double-checked read in getInstance cannot observe a half-constructed
     * manager.
     */
    private volatile static DataTagManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTagManager.class);

    /**
     * The collection is DataTags while the entity type is DataTagVocabulary. getCollectionType
     * later returns the first of these, and that value becomes each vocabulary's type.
     */
    private DataTagManager() {
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.DataTags;
        _entityType = RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary;
        initializeAvatar();
    }

    /**
     * The base class loads the entries first. The loop then sets each loaded vocabulary's type to
     * the collection type, so loaded entries carry the same type that the create and update
     * handlers set.
     */
    @Override
    public void initializeCollection() {
        super.initializeCollection();

        for (RootEntity rootEntity : getEntityCollection().values()) {
            Vocabulary vocabularyEntity = (Vocabulary) rootEntity;
            vocabularyEntity.setVocabularyType(getCollectionType());
        }
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return Vocabulary.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element xmlElement) throws Exception {
        return Vocabulary.fromXML(xmlElement);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new Vocabulary();
    }

    public static DataTagManager getInstance() {
        if (singleton == null) {
            synchronized (DataTagManager.class) {
                if (singleton == null) {
                    singleton = new DataTagManager();
                }
            }
        }

        return singleton;
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        // Bound to DataTagVocabulary, the same type the handlers pass when they build their own
        // factories.
        return new VocabularyFactory(
                RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary);
    }

    @Override
    public Vocabulary getEntity(String ID) {
        return (Vocabulary) super.getEntity(ID);
    }

    @Override
    public Vocabulary getEntityDirect(String ID) {
        return (Vocabulary) super.getEntityDirect(ID);
    }

    @Override
    protected void handleDeleteEntity(String vocabularyID) throws Exception {
        // The same key is used for this lookup and for the removal below. An unknown key throws
        // before any storage delete.
        Vocabulary vocabulary = (Vocabulary) getEntityCollection().get(vocabularyID);
        if (vocabulary == null) {
            throw new Exception("Vocabulary " + vocabularyID
                    + " Does Not Exist - Cannot Delete");
        }
        // Storage delete runs first. A failure is logged and rethrown, and then the entry stays in
        // the collection.
        try {
            VocabularyFactory factory = new VocabularyFactory(
                    RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary);
            factory.deleteFromStorage(vocabulary);
            this.getEntityCollection().remove(vocabularyID);
        } catch (Exception ex) {
            _logger.warn("Unable to delete vocabulary: [" + vocabularyID + "] "
                    + ex.getMessage());
            throw new Exception("Unable to delete vocabulary: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        Vocabulary vocabulary = (Vocabulary) entity;
        // A cached entry with the same name makes creation fail at once, with nothing written.
        Vocabulary existingVocabulary = (Vocabulary) getEntityCollection().get(vocabulary.getName());
        if (existingVocabulary != null) {
            throw new Exception("Vocabulary " + vocabulary.getName() + " Already Exists");
        }
        try {
            // The type is set on the object before toStorage, so the stored and cached vocabulary
            // both carry it.
            vocabulary.setVocabularyType(getCollectionType());
            VocabularyFactory factory = new VocabularyFactory(
                    RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary);
            factory.toStorage(vocabulary);
            // Runs only after a successful storage write. On failure the cache is unchanged and
            // the error is rethrown with the cause's message.
            this.getEntityCollection().put(vocabulary.getName(), vocabulary);
            _logger.debug("*** Vocabulary added successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to create vocabulary: " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity sourceEntity, RootEntity entity) throws Exception {
        Vocabulary vocabulary = (Vocabulary) entity;
        // Update needs an existing entry under the same name. A missing name throws before the
        // type, ID or storage are touched.
        Vocabulary existingVocabulary = (Vocabulary) getEntityCollection().get(vocabulary.getName());
        if (existingVocabulary == null) {
            throw new Exception("Vocabulary " + vocabulary.getName() + " Does Not Exist");
        }
        try {
            vocabulary.setVocabularyType(getCollectionType());
            // The new object takes the existing entry's ID. The write then applies to the same
            // identity, and the put below replaces the cached object under the unchanged name.
            vocabulary.setID(existingVocabulary.getID());
            VocabularyFactory factory = new VocabularyFactory(
                    RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary);
            factory.toStorage(vocabulary);
            this.getEntityCollection().put(vocabulary.getName(), vocabulary);
            _logger.debug("*** Vocabulary updated successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to update vocabulary: " + ex.getMessage());
        }
    }
}

/*
 * Serves style definitions from one lazily created manager. StyleDefinition's static readers build
 * objects from JSON or XML. Each write handler first checks the name-keyed collection inherited
 * from BaseManager, then persists or deletes through StyleDefinitionFactory. It changes that
 * collection only once storage has succeeded, so a storage exception leaves the collection
 * unchanged.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.StyleDefinitionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.styles.StyleDefinition;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class StyleDefinitionManager extends BaseManager
{	
	/**
	 * Assigned only under the lock in getInstance; volatile makes the constructed manager visible
	 * to readers that skip the lock.
	 */
	private static volatile StyleDefinitionManager singleton = null;
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StyleDefinitionManager.class);
	
    private StyleDefinitionManager()
	{
		this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions;
		this._entityType = RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition;
		
		// Create the related avatar object for the StyleDefinitionManager
		initializeAvatar();
	}

	public RootEntity fromJSON(JSONObject JSONForm) throws Exception{
		return StyleDefinition.fromJSON(JSONForm);
	}

	public RootEntity fromXML(Element XMLElementForm) throws Exception {
		return StyleDefinition.fromXML(XMLElementForm);
	}

	/**
	 * Gets the singleton instance of the style definition manager
	 */
	public static StyleDefinitionManager getInstance(){
		// Checked twice, outside and inside the lock, so that concurrent first calls still create
		// exactly one manager.
		if (singleton == null){
			synchronized(StyleDefinitionManager.class){
				if (singleton == null){
					singleton =  new StyleDefinitionManager();
				}
			}
		}
		return singleton;
	}
	
	public RootEntity getSkeletonInstance() throws Exception{
		return new StyleDefinition();
	}
	
	@Override
	public RootEntityFactory getEntityFactory() {
		return new StyleDefinitionFactory();
	}

	@Override
	public StyleDefinition getEntity(String entityName) {
		// Casts the base result: null passes through, and any other entity type raises
		// ClassCastException.
		return (StyleDefinition) super.getEntity(entityName);
	}
	
	@Override
	public StyleDefinition getEntityDirect(String entityName) {
		return (StyleDefinition) super.getEntityDirect(entityName);
	}
	
	@Override
	protected void handleDeleteEntity(String name) throws Exception {	
		StyleDefinition std = (StyleDefinition) this.getEntityCollection().get(name);
		if (std == null) {
			throw new Exception("StyleDefinition " + name + " Does Not Exist - Cannot Delete");
		}
		// The cache entry goes only after the storage delete succeeds. A storage failure is logged
		// as a warning and passed on to the caller, and the definition stays cached.
		try {
			StyleDefinitionFactory factory = new StyleDefinitionFactory();
			factory.deleteFromStorage(std);
			this.getEntityCollection().remove(name);
		} catch (Exception ex) {
		    _logger.warn("Unable to delete styleDefinition: [" + name + "] " + ex.getMessage());
		    // Rethrows the factory's own exception rather than wrapping it, so callers see its
		    // original type.
		    throw ex;
		}

	}
	
	@Override
	protected void handleCreateEntity(RootEntity entityToCreate) throws Exception {
		StyleDefinition newStd = (StyleDefinition) entityToCreate;
		StyleDefinition existing = (StyleDefinition) this.getEntityCollection().get(newStd.getName());
		// The duplicate-name check runs on the cache alone, before StyleDefinitionFactory is asked
		// to write.
		if (existing != null) {
			throw new Exception("StyleDefinition " + newStd.getName() + " Already Exists");
		}
		try {			
			// Use the StyleDefinitionFactory to persist this style definition
			StyleDefinitionFactory factory = new StyleDefinitionFactory();
			factory.toStorage(newStd);
			this.getEntityCollection().put(newStd.getName(), newStd);
			_logger.debug("*** StyleDefinition added successfully ***..");
		} catch (Exception ex) {
			// Only the message survives this wrap; the original exception is not attached as a
			// cause.
			throw new Exception("Unable to create styleDefinition: " + ex.getMessage());
		}

	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updatedEntityJSON) throws Exception {
		StyleDefinition updatedStd = (StyleDefinition) updatedEntityJSON;
		// Because the lookup uses the incoming name, the update target is always the entry with
		// that same name, and a changed name fails here.
		StyleDefinition existing = (StyleDefinition) this.getEntityCollection().get(updatedStd.getName());
		if (existing == null) {
			throw new Exception("StyleDefinition " + updatedStd.getName() + " Does Not Exist");
		}
		try {
			
			// Use the StyleDefinitionFactory to update persistence
			StyleDefinitionFactory factory = new StyleDefinitionFactory();
			// The new object inherits the cached entry's ID before storage, then overwrites that
			// entry under the same key.
			updatedStd.setID(existing.getID());
			factory.toStorage(updatedStd);
			this.getEntityCollection().put(updatedStd.getName(), updatedStd);
			_logger.debug("*** StyleDefinition updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update styleDefinition: " + ex.getMessage());
		}

	}
}

/*
 * Manages state definitions through a single lazily built instance. StateDefinition's static
 * readers turn JSON or XML into objects. The create, update and delete handlers write through
 * StateDefinitionFactory to storage before touching the name-keyed collection from BaseManager.
 * Because the cache changes only after storage succeeds, a failed write or delete leaves the
 * cached entries unchanged, and each storage failure reaches the caller as a new Exception holding
 * the original message.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.StateDefinitionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.states.StateDefinition;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class StateDefinitionManager extends BaseManager
{	
	/**
	 * Volatile, so a manager assigned inside the lock is seen fully built by threads that check it
	 * without the lock.
	 */
	private static volatile StateDefinitionManager singleton = null;
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StateDefinitionManager.class);
	
    private StateDefinitionManager()
	{
		this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.StateDefinitions;
		this._entityType = RelationshipTypes.BrilabexRelationshipTypes.StateDefinition;
		
		// Create the related avatar object for the StateDefinitionManager
		initializeAvatar();
	}

	public RootEntity fromJSON(JSONObject JSONForm) throws Exception{
		return StateDefinition.fromJSON(JSONForm);
	}

	public RootEntity fromXML(Element XMLElementForm) throws Exception {
		return StateDefinition.fromXML(XMLElementForm);
	}

	/**
	 * Gets the singleton instance of the state definition manager
	 */
	public static StateDefinitionManager getInstance(){
		// The first check avoids taking the class lock on every call; the second, under the lock,
		// ensures that only one manager is constructed.
		if (singleton == null){
			synchronized(StateDefinitionManager.class){
				if (singleton == null){
					singleton =  new StateDefinitionManager();
				}
			}
		}
		return singleton;
	}
	
	/**
	 * A fresh, empty StateDefinition is built on every call.
	 */
	public RootEntity getSkeletonInstance() throws Exception{
		return new StateDefinition();
	}
	
	@Override
	public RootEntityFactory getEntityFactory() {
		return new StateDefinitionFactory();
	}

	@Override
	public StateDefinition getEntity(String entityName) {
		// Narrows the base lookup by cast: null stays null, and a different entity type throws
		// ClassCastException.
		return (StateDefinition) super.getEntity(entityName);
	}
	
	@Override
	public StateDefinition getEntityDirect(String entityName) {
		return (StateDefinition) super.getEntityDirect(entityName);
	}
	
	@Override
	protected void handleDeleteEntity(String name) throws Exception {	
		StateDefinition std = (StateDefinition) this.getEntityCollection().get(name);
		if (std == null) {
			throw new Exception("StateDefinition " + name + " Does Not Exist - Cannot Delete");
		}
		// Storage is deleted before the cache entry is removed. If storage fails, the warning is
		// logged and rethrown, so the caller sees the failure while the entry remains cached.
		try {
			StateDefinitionFactory factory = new StateDefinitionFactory();
			factory.deleteFromStorage(std);
			this.getEntityCollection().remove(name);
		} catch (Exception ex) {
		    _logger.warn("Unable to delete stateDefinition: [" + name + "] " + ex.getMessage());
		    // The wrapped exception keeps only the message, so the original exception type and
		    // stack trace do not reach the caller.
		    throw new Exception("Unable to delete stateDefinition: " + ex.getMessage());
		}

	}
	
	@Override
	protected void handleCreateEntity(RootEntity entityToCreate) throws Exception {
		StateDefinition newStd = (StateDefinition) entityToCreate;
		StateDefinition existing = (StateDefinition) this.getEntityCollection().get(newStd.getName());
		// Any cached entry with the same name blocks the create before storage is touched.
		if (existing != null) {
			throw new Exception("StateDefinition " + newStd.getName() + " Already Exists");
		}
		try {			
			// Use the StateDefinitionFactory to persist this state definition
			StateDefinitionFactory factory = new StateDefinitionFactory();
			factory.toStorage(newStd);
			// Caching after toStorage means a failed write leaves no half-created entry in the
			// collection.
			this.getEntityCollection().put(newStd.getName(), newStd);
			_logger.debug("*** StateDefinition added successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to create stateDefinition: " + ex.getMessage());
		}

	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updatedEntityJSON) throws Exception {
		StateDefinition updatedStd = (StateDefinition) updatedEntityJSON;
		// The update finds its target by the new object's name, so a renamed definition is
		// reported as not existing.
		StateDefinition existing = (StateDefinition) this.getEntityCollection().get(updatedStd.getName());
		if (existing == null) {
			throw new Exception("StateDefinition " + updatedStd.getName() + " Does Not Exist");
		}
		try {
			
			// Use the StateDefinitionFactory to update persistence
			StateDefinitionFactory factory = new StateDefinitionFactory();
			// Carrying the existing ID over before storing ties the replacement to the same ID as
			// the entry it then replaces in the cache.
			updatedStd.setID(existing.getID());
			factory.toStorage(updatedStd);
			this.getEntityCollection().put(updatedStd.getName(), updatedStd);
			_logger.debug("*** StateDefinition updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update stateDefinition: " + ex.getMessage());
		}

	}
}

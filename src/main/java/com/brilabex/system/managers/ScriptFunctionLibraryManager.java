/*
 * Keeps script function libraries behind one lazily built manager. ScriptFunctionLibrary's static
 * readers turn JSON and XML forms into objects. The create, update and delete handlers keep a
 * persistent store, reached through ScriptFunctionLibraryFactory, in step with the name-keyed
 * entity collection inherited from BaseManager. Each handler checks that collection, then changes
 * storage, and only then updates the cache, so a storage failure leaves the cache as it was.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.ScriptFunctionLibraryFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class ScriptFunctionLibraryManager extends BaseManager
{	
	/**
	 * Set only inside the lock in getInstance; volatile lets threads that read it without the lock
	 * see a fully constructed manager.
	 */
	private static volatile ScriptFunctionLibraryManager singleton = null;
	
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ScriptFunctionLibraryManager.class);

    /**
     * Private so that getInstance is the only way in; both relationship types are assigned before
     * initializeAvatar is called.
     */
    private ScriptFunctionLibraryManager()
	{
		this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries;
		this._entityType = RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibrary;
		
		// Create the related avatar object for the ScriptFunctionLibraryManager
		initializeAvatar();
	}

	public RootEntity fromJSON(JSONObject JSONForm) throws Exception{
		return ScriptFunctionLibrary.fromJSON(JSONForm);
	}

	public RootEntity fromXML(Element XMLElementForm) throws Exception {
		return ScriptFunctionLibrary.fromXML(XMLElementForm);
	}

	/**
	 * Gets the singleton instance of the script function library manager
	 */
	public static ScriptFunctionLibraryManager getInstance(){
		// Double-checked locking: the outer test skips the lock once the manager exists, and the
		// inner one stops two threads that both saw null from building two managers.
		if (singleton == null){
			synchronized(ScriptFunctionLibraryManager.class){
				if (singleton == null){
					singleton =  new ScriptFunctionLibraryManager();
				}
			}
		}
		return singleton;
	}
	
	public RootEntity getSkeletonInstance() throws Exception{
		return new ScriptFunctionLibrary();
	}
	
	@Override
	public RootEntityFactory getEntityFactory() {
		return new ScriptFunctionLibraryFactory();
	}

	@Override
	public ScriptFunctionLibrary getEntity(String entityName) {
		// A null lookup result passes through the cast as null; any other entity type would throw
		// ClassCastException.
		return (ScriptFunctionLibrary) super.getEntity(entityName);
	}
	
	@Override
	public ScriptFunctionLibrary getEntityDirect(String entityName) {
		return (ScriptFunctionLibrary) super.getEntityDirect(entityName);
	}
	
	@Override
	protected void handleDeleteEntity(String name) throws Exception {	
		ScriptFunctionLibrary stf = (ScriptFunctionLibrary) this.getEntityCollection().get(name);
		if (stf == null) {
			throw new Exception("ScriptFunctionLibrary " + name + " Does Not Exist - Cannot Delete");
		}
		// The storage delete runs first and the cache entry is dropped only if it succeeds. A
		// failure is logged and rethrown, so the caller gets the exception and the library stays cached.
		try {
			ScriptFunctionLibraryFactory factory = new ScriptFunctionLibraryFactory();
			factory.deleteFromStorage(stf);
			this.getEntityCollection().remove(name);
		} catch (Exception ex) {
		    _logger.warn("Unable to delete scriptFunctionLibrary: [" + name + "] " + ex.getMessage());
		    // Here the original exception is rethrown unchanged, whereas create and update wrap
		    // only its message in a new Exception.
		    throw ex;
		}

	}
	
	@Override
	protected void handleCreateEntity(RootEntity entityToCreate) throws Exception {
		ScriptFunctionLibrary newStf = (ScriptFunctionLibrary) entityToCreate;
		ScriptFunctionLibrary existing = (ScriptFunctionLibrary) this.getEntityCollection().get(newStf.getName());
		// Names are the collection keys, so a duplicate name is rejected before anything is
		// written to storage.
		if (existing != null) {
			throw new Exception("ScriptFunctionLibrary " + newStf.getName() + " Already Exists");
		}
		try {			
			// Use the ScriptFunctionLibraryFactory to persist this script function library
			ScriptFunctionLibraryFactory factory = new ScriptFunctionLibraryFactory();
			factory.toStorage(newStf);
			this.getEntityCollection().put(newStf.getName(), newStf);
			_logger.debug("*** ScriptFunctionLibrary added successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to create scriptFunctionLibrary: " + ex.getMessage());
		}

	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updatedEntityJSON) throws Exception {
		ScriptFunctionLibrary updatedStf = (ScriptFunctionLibrary) updatedEntityJSON;
		// The entry is looked up by the incoming object's name, so changing a library's name makes
		// the update fail as if the library did not exist.
		ScriptFunctionLibrary existing = (ScriptFunctionLibrary) this.getEntityCollection().get(updatedStf.getName());
		if (existing == null) {
			throw new Exception("ScriptFunctionLibrary " + updatedStf.getName() + " Does Not Exist");
		}
		try {
			
			// Use the ScriptFunctionLibraryFactory to update persistence
			ScriptFunctionLibraryFactory factory = new ScriptFunctionLibraryFactory();
			// The replacement takes the cached entry's ID before it is stored, and then replaces
			// that entry under the same name.
			updatedStf.setID(existing.getID());
			factory.toStorage(updatedStf);
			this.getEntityCollection().put(updatedStf.getName(), updatedStf);
			_logger.debug("*** ScriptFunctionLibrary updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update scriptFunctionLibrary: " + ex.getMessage());
		}

	}
}

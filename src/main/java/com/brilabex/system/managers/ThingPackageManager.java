/*
 * Keeps the in-memory collection of thing packages in step with storage through a
 * ThingPackageFactory. Create, update and delete write to storage first and change the collection
 * only after the write succeeds, so a storage failure leaves memory as it was. There is no
 * identifier map and no federation notice. Bulk initialization stops at the first package that
 * throws. A single instance is reached through getInstance.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.thingpackages.ThingPackage;

import org.slf4j.Logger;

public class ThingPackageManager extends BaseManager {

    /**
     * Only getInstance calls this constructor; it sets the collection and entity relationship
     * types before initializeAvatar runs.
     */
    private ThingPackageManager() {
		_collectionType = com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ThingPackages;		
		_entityType = com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ThingPackage;
		initializeAvatar();
    }
    
	public RootEntity fromJSON(org.json.JSONObject jsonObject) throws Exception {
		return ThingPackage.fromJSON(jsonObject);
	}

	public RootEntity fromXML(org.w3c.dom.Element element) throws Exception {
		return ThingPackage.fromXML(element);
	}

	public RootEntity getSkeletonInstance() throws Exception  {
		return new ThingPackage();
	}
	
	/**
	 * Declaring this volatile, together with the second null check inside the lock in getInstance,
	 * means the instance is built once and other threads see it fully constructed.
	 */
	private static volatile ThingPackageManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingPackageManager.class);
	public static ThingPackageManager getInstance() {
        if(singleton == null) {
            synchronized(ThingPackageManager.class) {
                if(singleton == null) {
                    singleton = new ThingPackageManager();
                }
            }
        }
        return singleton;
	}

    /**
     * Initialize all managed Thing Packages in the collection
     */    
    public void initializeAllThingPackages() throws Exception{
		// Every package is initialized, with no enabled check. The first exception from
		// initializeThingPackage propagates and leaves the remaining packages uninitialized.
		for(RootEntity entity : this.getEntityCollection().values()) {
			ThingPackage thingPackage = (ThingPackage)entity;
			if(_logger.isDebugEnabled()) _logger.debug("Initializing " + thingPackage.getName());
			thingPackage.initializeThingPackage();
		}
    }    

    
	 /**
     * Cleanup the runtime memory of all ThingPackages
     */    
    public void cleanupRuntimeMemory() throws Exception {
		for(RootEntity entity : this.getEntityCollection().values()) {
			if(_logger.isDebugEnabled()) _logger.debug("Cleaning runtime memory for " + entity.getName());
			entity.cleanupRuntimeMemory();
		}
    }
    
    /**
     * Returns a new factory on each call, while the create, update and delete handlers here build
     * their own factories directly.
     */
    public com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory getEntityFactory() {
    	return new com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory();
    }


	/**
	 * Narrows the base result to ThingPackage and uses the name exactly as given, with no
	 * identifier translation.
	 */
	public ThingPackage getEntity(String entityName) {
		return (ThingPackage)super.getEntity(entityName);
	}

	public ThingPackage getEntityDirect(String entityName) {
		return (ThingPackage)super.getEntityDirect(entityName);
	}

    protected void handleDeleteEntity(String entityName) throws Exception {
        ThingPackage thingPackage = (ThingPackage)this.getEntityCollection().get(entityName);
        if(thingPackage == null) throw new Exception("ThingPackage " + entityName + " Does Not Exist - Cannot Delete");
        // A storage failure is logged and rethrown. The package then stays in the collection,
        // because removal happens after the storage delete succeeds.
        try { 
        	com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory factory = new com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory();
        	factory.deleteFromStorage(thingPackage);
			getEntityCollection().remove(entityName);
        }
        catch(Exception ex) {
            _logger.warn("Unable to delete thingPackage: [" + entityName + "] " + ex.getMessage());
            throw new Exception("Unable to delete thingPackage: " + ex.getMessage());
        }
    }

	protected void handleCreateEntity(RootEntity entity) throws Exception {
	    ThingPackage thingPackage = (ThingPackage)entity;
		// A name already in the collection is rejected before any storage write.
		ThingPackage existingThingPackage = (ThingPackage)getEntityCollection().get(thingPackage.getName());
        if(existingThingPackage != null) throw new Exception("ThingPackage " + thingPackage.getName() + " Already Exists");

        try {
        	com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory factory = new com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory();
            factory.toStorage(thingPackage);
	        // The package is put in the collection only after toStorage succeeds, so a failed
	        // write leaves the collection unchanged and the message is wrapped in a new Exception.
	        getEntityCollection().put(thingPackage.getName(), thingPackage);
			if(_logger.isDebugEnabled()) _logger.debug("*** ThingPackage added successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to create thingPackage: " + ex.getMessage());
		}
	}

    protected void handleUpdateEntity(RootEntity oldEntity, RootEntity newEntity) throws Exception {
    	ThingPackage thingPackage = (ThingPackage)newEntity;
        ThingPackage existingThingPackage = (ThingPackage)getEntityCollection().get(thingPackage.getName());
        if(existingThingPackage == null) throw new Exception("ThingPackage " + thingPackage.getName() + " Does Not Exist");

        try {
        	com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory factory = new com.brilabex.persistence.neo4j.factories.entities.ThingPackageFactory();
        	// Copies the stored ID of the current package to the new definition before writing,
        	// and the new object then replaces the old one under the same name. Unlike delete,
        	// failures here are not logged, only rethrown.
        	thingPackage.setID(existingThingPackage.getID());
            factory.toStorage(thingPackage);
	        getEntityCollection().put(thingPackage.getName(), thingPackage);
			if(_logger.isDebugEnabled()) _logger.debug("*** ThingPackage updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update thingPackage: " + ex.getMessage());
		}
    }
}

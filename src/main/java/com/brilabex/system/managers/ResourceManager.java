package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.ResourceFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * ResourceManager is responsible for managing requests for resources in twx 
 */
public class ResourceManager extends BaseManager
{	
	/* Singleton object for ResourceManager */
	private static volatile ResourceManager singleton = null;
	
	/* Logger */
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ResourceManager.class);
	
	/**
	 * Constructor 
	 */
	private ResourceManager()
	{
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Resources;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Resource;
		
		// Create the related avatar object for the ResourceManager
		initializeAvatar();
	}
	
	/**
	 * Returns an instance of the singleton ResourceManager
	 * @return An instance of the singleton ResourceManager object
	 */
	public static ResourceManager getInstance(){
		// The first check skips locking once the instance exists. The second check, inside the
		// lock, stops two racing threads from each building one. The field is volatile so no
		// thread sees a partly built instance.
		if (singleton == null){
			synchronized(ResourceManager.class){
				if (singleton == null){
					singleton =  new ResourceManager();
				}
			}
		}
		return singleton;
	}
	
	
	@Override
	public RootEntity fromJSON(JSONObject JSONForm) throws Exception{
		return Resource.fromJSON(JSONForm);
	}

	@Override
	public RootEntity fromXML(Element XMLElementForm) throws Exception {
		return Resource.fromXML(XMLElementForm);
	}

	@Override
	public RootEntity getSkeletonInstance() throws Exception{
		return new Resource();
	}

	@Override
	public RootEntityFactory getEntityFactory() {
		return new ResourceFactory();
	}
	
	@Override
	public Resource getEntity(String entityName) {
		return (Resource) super.getEntity(entityName);
	}
	
	@Override
	public Resource getEntityDirect(String entityName) {
		return (Resource) super.getEntityDirect(entityName);
	}
	
	@Override
	protected void handleDeleteEntity(String name) throws Exception {	
		// Deleting a name that is not cached is an error, not a no-op.
		Resource res = (Resource) this.getEntityCollection().get(name);
		if (res == null) {
			throw new Exception("Resource " + name + " Does Not Exist - Cannot Delete");
		}
		// The cache entry is removed only after the storage delete succeeds. A storage failure is
		// logged as a warning and rethrown, so the caller sees the failure and the resource stays
		// cached.
		try {
			ResourceFactory factory = new ResourceFactory();
			factory.deleteFromStorage(res);
			this.getEntityCollection().remove(name);
		} catch (Exception ex) {
			_logger.warn("Unable to delete resource: [" + name  + "] " + ex.getMessage());		
			throw new Exception("Unable to delete resource: " + ex.getMessage());
		}

	}
	
	@Override
	protected void handleCreateEntity(RootEntity entityToCreate) throws Exception {
		Resource newRes = (Resource) entityToCreate;
		Resource existing = (Resource) this.getEntityCollection().get(newRes.getName());
		// Names are unique, so a create for a cached name is refused before anything is written.
		if (existing != null) {
			throw new Exception("Resource " + newRes.getName() + " Already Exists");
		}
		try {			
			// Use the resource factory to update the persistence of this resource
			ResourceFactory factory = new ResourceFactory();
			// Writing to storage before caching means a failed write leaves the cache unchanged.
			// The rethrown exception keeps only the original message.
			factory.toStorage(newRes);
			this.getEntityCollection().put(newRes.getName(), newRes);
			_logger.debug("*** Resource added successfully ***..");
			
		} catch (Exception ex) {
			throw new Exception("Unable to create resource: " + ex.getMessage());
		}

	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updatedEntityJSON) throws Exception {
		Resource updatedRes = (Resource) updatedEntityJSON;
		Resource existing = (Resource) this.getEntityCollection().get(updatedRes.getName());
		if (existing == null) {
			throw new Exception("Resource " + updatedRes.getName() + " Does Not Exist");
		}
		try {
			
			// Use the resourcefactory to update persistence
			ResourceFactory factory = new ResourceFactory();
			// The replacement takes the cached entry's ID before it is written, so the stored
			// record keeps its original ID.
			updatedRes.setID(existing.getID());
			factory.toStorage(updatedRes);
			this.getEntityCollection().put(updatedRes.getName(), updatedRes);
			_logger.debug("*** Resource updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update resource: " + ex.getMessage());
		}


	}

	
}

package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.ThingTemplateFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Singleton manager for ThingTemplate entities. It keeps the in-memory collection, keyed by name,
 * in step with storage.
 */
public class ThingTemplateManager extends BaseManager {
	/*** CLASS STATIC*********************************************/
	private static volatile ThingTemplateManager singleton = null;
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			ThingTemplateManager.class);

	/** PRIVATE CONSTRUCTOR **/
	private ThingTemplateManager() {
		// Both relationship types are set before initializeAvatar() runs.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;

		initializeAvatar();
	}

	public void initializeAllThingTemplates() throws Exception {
		/* Initialize the ThingTemplates */
		for (RootEntity entity : getEntityCollection().values()) {
			ThingTemplate thingTemplate = (ThingTemplate) entity;
			if (_logger.isDebugEnabled()) {
				_logger.debug("Initializing " + thingTemplate.getName());
			}
			// A template that fails to initialize is logged and skipped, so the remaining
			// templates are still initialized.
			try {
				thingTemplate.initializeThingTemplate();
			} catch (Exception ex) {
				_logger.error("Unable to initialize thing template" + thingTemplate.getName());
			}
		}
	}

	public void cleanupRuntimeMemory() throws Exception {
		for (RootEntity entity : getEntityCollection().values()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Cleaning runtime memory for " + entity.getName());
			}
			entity.cleanupRuntimeMemory();
		}
	}

	@Override
	public RootEntity fromJSON(JSONObject sourceJson) throws Exception {
		return ThingTemplate.fromJSON(sourceJson);
	}

	@Override
	public RootEntity fromXML(Element sourceXml) throws Exception {
		return ThingTemplate.fromXML(sourceXml);
	}

	@Override
	public RootEntity getSkeletonInstance() throws Exception {
		return new ThingTemplate();
	}

	/**
	 * Get the instance of this avatar in the namespace
	 */
	public static ThingTemplateManager getInstance() {
		// Double-checked locking. The volatile field keeps a thread outside the lock from seeing a
		// partly built instance.
		if (singleton == null) {
			synchronized (ThingTemplateManager.class) {
				if (singleton == null) {
					singleton = new ThingTemplateManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public RootEntityFactory getEntityFactory() {
		/** my custom class - for reading an writing **/
		return new ThingTemplateFactory();
	}

	@Override
	public ThingTemplate getEntity(String name) {
		return (ThingTemplate) super.getEntity(name);
	}

	@Override
	public ThingTemplate getEntityDirect(String name) {
		return (ThingTemplate) super.getEntityDirect(name);
	}

	/**
	 * Helper routine - read this thing directly from database
	 * 
	 * @param name
	 */
	@Override
	public ThingTemplate handleReadEntity(String name) {
		/** retrieve the in-memory entity **/
		RootEntity entity = getEntityCollection().get(name);
		ThingTemplate readThingTemplate = null;
		if (entity != null) {
			ThingTemplateFactory factory = new ThingTemplateFactory();
			try {
				readThingTemplate = factory.fromStorage(entity.getID());

				/** have it initialize itself - its fresh! **/
				readThingTemplate.initializeEntity();
			} catch (Exception e) {
				// The error is logged and null is returned. Null is also returned when the name is
				// not in memory.
				_logger.error("Unable to read thing template : " + name + " : " + e.getMessage());
			}
		}
		return readThingTemplate;
	}

	/**
	 * Delete this thing from the collection and database
	 * 
	 * @param ThingTemplateID
	 * @throws Exception
	 */
	@Override
	protected void handleDeleteEntity(String ThingTemplateID) throws Exception {
		// The parameter serves as the collection key for both the lookup and the removal.
		ThingTemplate thingTemplate = (ThingTemplate) getEntityCollection().get(ThingTemplateID);
		if (thingTemplate == null) {
			throw new Exception("ThingTemplate " + ThingTemplateID
					+ " Does Not Exist - Cannot Delete");
		}

		/** delete from store **/
		try {
			// Storage is deleted first. On failure the template stays in the collection and the
			// exception is logged and rethrown.
			ThingTemplateFactory factory = new ThingTemplateFactory();
			factory.deleteFromStorage(thingTemplate);

			/** delete from live collection table **/
			getEntityCollection().remove(ThingTemplateID);

		} catch (Exception ex) {
			_logger.warn("Unable to delete ThingTemplate: [" + ThingTemplateID + "] "
					+ ex.getMessage());
			throw new Exception("Unable to delete thing template: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		ThingTemplate thingTemplate = (ThingTemplate) entity;

		ThingTemplate existingThingTemplate = (ThingTemplate) getEntityCollection().get(
				thingTemplate.getName());
		if (existingThingTemplate == null) {
			throw new Exception("ThingTemplate " + thingTemplate.getName() + " Does Not Exist");
		}

		// When importing, merge the permissions of the existing template into the new one
		if (ThreadLocalContext.isImportActive()) {
			// The merge runs before toStorage, so both the stored and the in-memory versions carry
			// the merged permissions. Outside an import, the incoming template is stored with only
			// its own permissions.
			thingTemplate.mergePermissions(existingThingTemplate);
			thingTemplate.mergeInstancePermissions(existingThingTemplate);
		}

		try {
			// The existing ID is reused so the stored record is replaced. The collection is
			// updated only after storage succeeds.
			ThingTemplateFactory factory = new ThingTemplateFactory();
			/** set the database id of the existing object **/
			thingTemplate.setID(existingThingTemplate.getID());

			/** store the new version in the db **/
			factory.toStorage(thingTemplate);

			/** save the new version over the old in collection table **/
			getEntityCollection().put(thingTemplate.getName(), thingTemplate);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** ThingTemplate updated successfully ***..");
			}
		} catch (Exception ex) {
			throw new Exception("Unable to update thing template: " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {

		ThingTemplate thingTemplate = (ThingTemplate) entity;
		/* get reference to collection table */
		ThingTemplate existingThingTemplate = (ThingTemplate) getEntityCollection().get(
				thingTemplate.getName());
		// Names are unique. A duplicate is rejected before any write.
		if (existingThingTemplate != null) {
			throw new Exception("ThingTemplate " + thingTemplate.getName() + " Already Exists");
		}

		/* otherwise - put the new one in */
		try {
			/* create the entity */
			ThingTemplateFactory factory = new ThingTemplateFactory();
			// If toStorage throws, the collection is left unchanged.
			factory.toStorage(thingTemplate);

			/* save the new entity in collection table */
			getEntityCollection().put(thingTemplate.getName(), thingTemplate);
			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Thing Template added successfully ***..");
			}
		} catch (Exception eStart) {
			throw new Exception("Unable to create Thing Template: " + eStart.getMessage());
		}
	}
}

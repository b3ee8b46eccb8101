package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.ThingShapeFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.users.User;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.thingshape.ThingShape;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Singleton manager for ThingShape entities. It keeps the in-memory collection, keyed by name, in
 * step with storage for create, update and delete.
 */
public class ThingShapeManager extends BaseManager {
	/*** CLASS STATIC*********************************************/
	private static volatile ThingShapeManager singleton = null;
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			ThingShapeManager.class);

	/** PRIVATE CONSTRUCTOR **/
	private ThingShapeManager() {
		// Both relationship types are assigned before initializeAvatar() so they are already set
		// when it runs.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.ThingShapes;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.ThingShape;

		initializeAvatar();
	}

	@Override
	public RootEntity fromJSON(JSONObject sourceJson) throws Exception {
		return ThingShape.fromJSON(sourceJson);
	}

	@Override
	public RootEntity fromXML(Element sourceXml) throws Exception {
		return ThingShape.fromXML(sourceXml);
	}

	public void initializeAllThingShapes() throws Exception {
		// Every entry is cast to ThingShape. Nothing here catches exceptions, so a failure on one
		// shape ends the loop and the shapes after it stay uninitialized.
		for (RootEntity entity : getEntityCollection().values()) {
			ThingShape thingShape = (ThingShape) entity;
			// The guard skips building the message string when debug logging is off.
			if (_logger.isDebugEnabled()) {
				_logger.debug("Initializing " + thingShape.getName());
			}
			thingShape.initializeThingShape();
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

	/**
	 * Get the instance of this avatar in the namespace
	 */
	public static ThingShapeManager getInstance() {
		// Double-checked locking. The field is volatile, so a thread that skips the lock never
		// sees a partly built instance.
		if (singleton == null) {
			synchronized (ThingShapeManager.class) {
				if (singleton == null) {
					singleton = new ThingShapeManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public RootEntity getSkeletonInstance() throws Exception {
		return new ThingShape();
	}

	@Override
	public RootEntityFactory getEntityFactory() {
		/** my custom class - for reading an writing **/
		return new ThingShapeFactory();
	}

	@Override
	public ThingShape getEntity(String name) {
		return (ThingShape) super.getEntity(name);
	}

	@Override
	public ThingShape getEntityDirect(String name) {
		return (ThingShape) super.getEntityDirect(name);
	}

	/**
	 * Helper routine - read this thing directly from database
	 * 
	 * @param name
	 */
	@Override
	public ThingShape handleReadEntity(String name) {
		/** retrieve the in-memory entity **/
		RootEntity entity = getEntityCollection().get(name);
		// Stays null when the name is not in memory, and also when the storage read or
		// initializeEntity() fails.
		ThingShape readThingShape = null;
		if (entity != null) {
			ThingShapeFactory factory = new ThingShapeFactory();
			try {
				readThingShape = factory.fromStorage(entity.getID());

				/** have it initialize itself - its fresh! **/
				readThingShape.initializeEntity();
			} catch (Exception e) {
				// ignored - null is returned
			}
		}
		return readThingShape;
	}

	/**
	 * Delete this thing from the collection and database
	 * 
	 * @param thingShapeName
	 * @throws Exception
	 */
	@Override
	protected void handleDeleteEntity(String thingShapeName) throws Exception {
		ThingShape thingShape = (ThingShape) getEntityCollection().get(thingShapeName);
		if (thingShape == null) {
			throw new Exception("ThingShape " + thingShapeName + " Does Not Exist - Cannot Delete");
		}

		/** delete from store **/
		try {
			// Storage is deleted before the collection entry. If deleteFromStorage throws, the
			// shape stays in the collection, and the exception is logged and rethrown.
			ThingShapeFactory factory = new ThingShapeFactory();
			factory.deleteFromStorage(thingShape);

			/** delete from live collection table **/
			getEntityCollection().remove(thingShapeName);

			// If the ThingShape that is deleted is a Session Shape adjust
			UserManagementSubsystem sub = UserManagementSubsystem.getSubsystemInstance();
			// Session result types are rebuilt only when the removed shape is a session shape.
			if (sub.isSessionShape(thingShape.getName())) {

				// Reset the result types
				SessionInfo session = (SessionInfo) ResourceManager.getInstance().getEntity(
						"CurrentSessionInfo");
				session.initializeResultTypes();
			}

		} catch (Exception ex) {
			_logger.warn("Unable to delete ThingShape: [" + thingShapeName + "] " + ex.getMessage());
			throw new Exception("Unable to delete thing shape: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		ThingShape thingShape = (ThingShape) entity;

		ThingShape existingThingShape = (ThingShape) getEntityCollection().get(thingShape.getName());
		if (existingThingShape == null) {
			throw new Exception("ThingShape " + thingShape.getName() + " Does Not Exist");
		}

		try {
			// Reusing the existing ID means the stored record is replaced rather than a second one
			// added. The collection is updated only after toStorage succeeds, so a failed write
			// leaves the old version in memory.
			ThingShapeFactory factory = new ThingShapeFactory();
			/** set the database id of the existing object **/
			thingShape.setID(existingThingShape.getID());

			/** store the new version in the db **/
			factory.toStorage(thingShape);

			/** save the new version over the old in collection table **/
			getEntityCollection().put(thingShape.getName(), thingShape);

			// If the ThingShape that is updated is a UserExtension Shape
			if (entity.getName().equals("UserExtensions")) {
				// Flush out the cached "User" results and recalculate
				UserManager userManager = UserManager.getInstance();

				for (RootEntity userEntity : userManager.getEntityCollection().values()) {
					User user = (User) userEntity;
					user.initializeEntity();
				}

				SessionInfo session = (SessionInfo) ResourceManager.getInstance().getEntity(
						"CurrentSessionInfo");
				session.initializeResultTypes();
			}
			UserManagementSubsystem sub = UserManagementSubsystem.getSubsystemInstance();
			if (sub.isSessionShape(entity.getName())) {
				SessionInfo session = (SessionInfo) ResourceManager.getInstance().getEntity(
						"CurrentSessionInfo");
				session.initializeResultTypes();
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** ThingShape updated successfully ***..");
			}
		} catch (Exception ex) {
			// The cause is rethrown as a new Exception that carries only its message.
			throw new Exception("Unable to update thing shape: " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		ThingShape thingShape = (ThingShape) entity;
		/* get reference to collection table */
		ThingShape existingThingShape = (ThingShape) getEntityCollection().get(thingShape.getName());
		// Names are unique. An existing entry stops the create before anything is written.
		if (existingThingShape != null) {
			throw new Exception("ThingShape " + thingShape.getName() + " Already Exists");
		}

		/* otherwise - put the new one in */
		try {
			/* create the entity */
			ThingShapeFactory factory = new ThingShapeFactory();
			// Storage is written first. If it throws, nothing is put in the collection.
			factory.toStorage(thingShape);

			/* save the new entity in collection table */
			getEntityCollection().put(thingShape.getName(), thingShape);
			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Thing Shape added successfully ***..");
			}
		} catch (Exception eStart) {
			throw new Exception("Unable to create Thing Shape: " + eStart.getMessage());
		}
	}

}

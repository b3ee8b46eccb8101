/*
 * A singleton server entity that carries out platform startup and shutdown for the servlet
 * listener. Initialize builds the entity collections, sets the root ID and creates the scheduler.
 * It then initializes entities manager by manager, deletes legacy entities and grants default read
 * permissions. After that it loads shapes, packages, templates and things, and builds the
 * relationship caches. Start runs the scheduler, subsystems and things, then frees runtime memory.
 * Stop deactivates them in roughly reverse order, and Cleanup asks every manager to release its
 * entities. The running flag is set only from outside through setRunning.
 */
package com.brilabex.system;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.things.scheduler.Scheduler;

import org.slf4j.Logger;

public class BrilaBexServer extends RootEntity {

	/**
	 * Static initializers run in textual order, so this logger is assigned before INSTANCE is
	 * constructed.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BrilaBexServer.class);
	/**
	 * Boxed flag that starts false and changes only through setRunning.
	 */
	private Boolean _isRunning = false;
	
	/**
	 * Eager singleton built at class initialization; the private constructor prevents any other
	 * instance.
	 */
	private static final BrilaBexServer INSTANCE = new BrilaBexServer();
	
	private BrilaBexServer() {
	}
	
	public static BrilaBexServer getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Steps run in a fixed order, and exceptions from them propagate to the caller; only legacy
	 * cleanup swallows its own errors.
	 */
	public void Initialize() throws Exception {
		//Initialize the entity collections
		_logger.info("Initializing Collections...");
		BrilaBexEntityManager.getInstance().initializeCollections();

	    // The root ID is assigned after the collections exist.
	    setID(NodeUtilities.getRootID());
		
		//Initialize our scheduleEngine
		_logger.info("Initializing Scheduler Engine...");
		// Only creates the scheduler here; it is started later in Start.
		Scheduler.getInstance();
		
		_logger.info("Initializing Entities...");
		//Initialize the managers
		for (BaseManager entityManager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			entityManager.initializeAllEntities();
		}
		
		_logger.info("Cleaning up legacy entities...");
		//Get rid of any deprecated system entities
		cleanupLegacyObjects();
		
		// Runs after legacy cleanup and after every manager has initialized its entities, so the
		// Users group lookup sees loaded entities.
		_logger.info("Checking default permissions...");
		//Add default permissions, after all entities are initialized
		checkDefaultPermissions();
		
		// Shapes, packages, templates and things are initialized in this order after the generic
		// manager pass.
		_logger.info("Initializing Thing Shapes...");
		ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
		thingShapeManager.initializeAllThingShapes();
		
		_logger.info("Initializing Thing Packages...");
		ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
		thingPackageManager.initializeAllThingPackages();
		
		_logger.info("Initializing Thing Templates...");
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
		thingTemplateManager.initializeAllThingTemplates();
		
		ThingManager thingManager = ThingManager.getInstance();
		_logger.info("Initializing Things...");
		thingManager.initializeAllThings();

		//Initialize the relationship caches in our entity manager
		_logger.info("Initializing Reference Caches...");
		// The dependency, subscription and property-binding caches are built last, once all things
		// exist.
		BrilaBexEntityManager.getInstance().initializeDependencyRelationships();
		BrilaBexEntityManager.getInstance().initializeSubscriptionRelationships();
		BrilaBexEntityManager.getInstance().initializePropertyBindingRelationships();
	}
	
	/**
	 * Each of two templates and four packages is deleted only if getEntityDirect finds it. The
	 * first exception ends the sequence silently, leaving any later entities in place.
	 */
	public void cleanupLegacyObjects() {
		try {
			//Remove deprecated templates and packages if they are present
			ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
			if (thingTemplateManager.getEntityDirect("WSEdge") != null) {
				thingTemplateManager.deleteEntity("WSEdge", "Deprecated", false);		
			}
			
			if (thingTemplateManager.getEntityDirect("FederatedServer") != null) {
				thingTemplateManager.deleteEntity("FederatedServer", "Deprecated", false);		
			}
			
			ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
			if (thingPackageManager.getEntityDirect("WSEdgeThing") != null) {
				thingPackageManager.deleteEntity("WSEdgeThing", "Deprecated", false);		
			}
			
			if (thingPackageManager.getEntityDirect("FederatedServerThing") != null) {
				thingPackageManager.deleteEntity("FederatedServerThing", "Deprecated", false);		
			}
			
			if (thingPackageManager.getEntityDirect("RemoteStreamThing") != null) {
				thingPackageManager.deleteEntity("RemoteStreamThing", "Deprecated", false);		
			}

			if (thingPackageManager.getEntityDirect("RemoteDataTableThing") != null) {
				thingPackageManager.deleteEntity("RemoteDataTableThing", "Deprecated", false);		
			}
		}
		catch(Exception ex) {
			//Errors during legacy cleanup are ignored
		}
	}
	
	/**
	 * A scheduler failure is logged and startup continues. Subsystem failures are absorbed in
	 * startSubsystem, but exceptions from the thing steps propagate.
	 */
	public void Start() throws Exception {
        _logger.info("Starting Scheduler Engine...");
		try {
			Scheduler.getInstance().start();
		}
		catch(Exception ex) {
			_logger.error("Error Attempting To Start Scheduler: " + ex.getMessage());
		}
		
		_logger.info("========================================");
		_logger.info("Starting Platform Subsystems");
		_logger.info("========================================");
		// Each entity in the subsystem collection is cast to Subsystem and started, or skipped, in
		// collection order.
		for (RootEntity subsystem : SubsystemManager.getInstance().getEntityCollection().values()) {
			startSubsystem((Subsystem)subsystem);
		}
		
		_logger.info("========================================");
		// A second pass logs settings only after every subsystem has been attempted;
		// logSubsystemSettings skips those not running.
		for (RootEntity subsystem : SubsystemManager.getInstance().getEntityCollection().values()) {
			logSubsystemSettings((Subsystem)subsystem);
		}

		_logger.info("Starting All Things...");
		ThingManager thingManager = ThingManager.getInstance();
		// Things start before subscriptions and bindings are activated, and post-start
		// notifications go out last.
		thingManager.startAllThings();
		
		_logger.info("Activating Subscriptions...");
		thingManager.activateAllSubscriptions();
		
		_logger.info("Activating Property Bindings...");
		thingManager.activateAllPropertyBindings();
		
		_logger.info("Sending Post Start Notifications...");
		thingManager.sendPostStartNotifications();
		
		//Housekeeping after startup: clean up the runtime memory in our Managers
		_logger.info("Cleaning up Thing Package Runtime Memory...");
		// Runtime memory is released only after everything is running, in the order packages,
		// shapes, templates, things.
		ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
		thingPackageManager.cleanupRuntimeMemory();

		_logger.info("Cleaning up Thing Shape Runtime Memory...");
		ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
		thingShapeManager.cleanupRuntimeMemory();

		_logger.info("Cleaning up Thing Template Runtime Memory...");
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
		thingTemplateManager.cleanupRuntimeMemory();

		_logger.info("Cleaning up Thing Runtime Memory...");
		thingManager.cleanupRuntimeMemory();
	}
	
	/**
	 * The scheduler stops first, then running subsystems. Bindings and subscriptions are
	 * deactivated before things stop, reversing the activation order in Start.
	 */
	public void Stop() throws Exception {
		try {
			Scheduler.getInstance().stop();
		}
		catch(Exception ex) {
			_logger.error("Error Attempting To Stop Scheduler: " + ex.getMessage());
		}
		
		_logger.info("========================================");
		_logger.info("Stopping Platform Subsystems");
		_logger.info("========================================");
		for (RootEntity subsystem : SubsystemManager.getInstance().getEntityCollection().values()) {
			stopSubsystem((Subsystem)subsystem);
		}

		ThingManager thingManager = ThingManager.getInstance();
		thingManager.deactivateAllPropertyBindings();
		thingManager.deactivateAllSubscriptions();
		thingManager.stopAllThings();
	}
	
	/**
	 * Asks every manager returned by getEntityManagers() to clean up; any exception stops the loop
	 * and propagates.
	 */
	public void Cleanup() throws Exception {
		for (BaseManager entityManager : BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
			entityManager.cleanupAllEntities();
		}
	}
	
	/**
	 * Looks up the Users group and grants it a design-time Read permission on five entity
	 * collections.
	 */
	protected void checkDefaultPermissions() throws Exception {
		Group usersGroup = GroupManager.getInstance().getEntityDirect("Users");
		
		//Ensure these have default permissions for read
		StyleDefinitionManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(usersGroup), true));
		StateDefinitionManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(usersGroup), true));
		MashupManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(usersGroup), true));
		MenuManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(usersGroup), true));
		MediaEntityManager.getInstance().getEntityCollection().addDesignTimePermission(PermissionTypes.Read, new Permission(new EntityReference(usersGroup), true));
	}
	
	public Boolean isRunning() {
		return _isRunning;
	}
	
	public void setRunning(Boolean value) {
		_isRunning = value;
	}
	
	/**
	 * Identifies this entity as the Server type among the relationship entity types.
	 */
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.Server;
	}
	
	/**
	 * Only enabled subsystems with autostart on are started; for example, a disabled one logs "is
	 * disabled" and its autostart flag is never read. Start failures are logged with details and
	 * not rethrown.
	 */
	private void startSubsystem(Subsystem subsystem) throws Exception {
		String name = subsystem.getName();
		if (subsystem.isEnabled()) {
			if (subsystem.isAutoStart()) {
				try {
					_logger.info("Subsystem {} is starting", name);
					subsystem.startInternal();
					_logger.info("Subsystem {} is started", name);
				} catch (Exception e) {
					_logger.error("Subsystem {} failed to start: {}", name, e.getMessage());
					LogUtilities.logExceptionDetails(this.getClass(), e);
					// Not rethrown so that one failing subsystem does not stop the platform
				}
			} else {
				_logger.info("Subsystem {} autostart is off", name);
			}
		} else {
			_logger.info("Subsystem {} is disabled", name);
		}

	}

	/**
	 * Only subsystems reporting isRunning are stopped; a failure is logged with details and the
	 * caller moves on to the next.
	 */
	private void stopSubsystem(Subsystem subsystem) throws Exception {
		String name = subsystem.getName();
		if (subsystem.isRunning()) {
			try {
				_logger.info("Subsystem {} is stopping", name);
				subsystem.stopInternal();
				_logger.info("Subsystem {} is stopped", name);
			} catch (Exception e) {
				LogUtilities.logExceptionDetails(this.getClass(), e);
			}

		} else {
			_logger.info("Subsystem {} is not running", name);
		}
	}

	/**
	 * Subsystems that are not running produce no settings output.
	 */
	private void logSubsystemSettings(Subsystem subsystem) {
		if (subsystem.isRunning()) {
			subsystem.logSubsystemSettings();
		}
	}

}

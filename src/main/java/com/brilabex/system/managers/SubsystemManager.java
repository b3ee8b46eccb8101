/*
 * Manages subsystems through one lazily created instance and reports their status. Subsystem's
 * static readers parse JSON or XML forms. The create, update and delete handlers check the
 * name-keyed collection inherited from BaseManager, write or delete through SubsystemFactory, and
 * alter the collection only after storage succeeds. getSubsystemStatus reads that same collection
 * to build a status table with one row per cached subsystem.
 */
package com.brilabex.system.managers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.SubsystemFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class SubsystemManager extends BaseManager {
	/**
	 * Volatile, so the manager assigned under the lock in getInstance is seen fully built by
	 * threads that skip the lock.
	 */
	private static volatile SubsystemManager singleton = null;

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SubsystemManager.class);

	/**
	 * The relationship types are set first, so they already hold their values when
	 * initializeAvatar runs.
	 */
	private SubsystemManager() {
		this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Subsystems;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Subsystem;

		initializeAvatar();
	}

	public RootEntity fromJSON(JSONObject JSONForm) throws Exception {
		return Subsystem.fromJSON(JSONForm);
	}

	public RootEntity fromXML(Element XMLElementForm) throws Exception {
		return Subsystem.fromXML(XMLElementForm);
	}

	public RootEntity getSkeletonInstance() throws Exception {
		return new Subsystem();
	}

	public static SubsystemManager getInstance() {
		// Double-checked locking: only calls made while singleton is still null take the class
		// lock, and the inner test prevents a second construction.
		if (singleton == null) {
			synchronized (SubsystemManager.class) {
				if (singleton == null) {
					singleton = new SubsystemManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public RootEntityFactory getEntityFactory() {
		return new SubsystemFactory();
	}

	@Override
	public Subsystem getEntity(String entityName) {
		// A null lookup stays null; an entity of another type makes the cast throw
		// ClassCastException.
		return (Subsystem) super.getEntity(entityName);
	}

	@Override
	public Subsystem getEntityDirect(String entityName) {
		return (Subsystem) super.getEntityDirect(entityName);
	}

	@Override
	protected void handleDeleteEntity(String name) throws Exception {
		Subsystem subsystem = (Subsystem) getEntityCollection().get(name);
		if (subsystem == null) {
			throw new Exception("Subsystem " + name + " Does Not Exist - Cannot Delete");
		}

		// The cache entry is removed only after the storage delete succeeds. A storage failure is
		// logged and rethrown, so the caller sees the failure while the subsystem stays cached.
		try {
			SubsystemFactory factory = new SubsystemFactory();

			factory.deleteFromStorage(subsystem);
			getEntityCollection().remove(name);
		} catch (Exception ex) {
			_logger.warn("Unable to delete subsystem : [" + name + "] " + ex.getMessage());
			// Only the message is carried into the new exception; the original exception's type
			// and stack trace are dropped.
			throw new Exception("Unable to delete subsystem: " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entityToCreate) throws Exception {
		Subsystem subsystem = (Subsystem) entityToCreate;
		Subsystem existingSubsystem = (Subsystem) getEntityCollection().get(subsystem.getName());
		// Duplicate names are refused using the cache alone, before storage is reached.
		if (existingSubsystem != null) {
			throw new Exception("Subsystem " + subsystem.getName() + " Already Exists");
		}

		try {
			SubsystemFactory factory = new SubsystemFactory();
			factory.toStorage(subsystem);
			// Caching follows the successful write, so a toStorage failure leaves no entry behind.
			getEntityCollection().put(subsystem.getName(), subsystem);
			_logger.debug("*** Subsystem added successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to create subsystem: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existing, RootEntity updatedEntityJSON) throws Exception {
		Subsystem updatedSubsystem = (Subsystem) updatedEntityJSON;
		// The target is found by the updated subsystem's name, so a renamed subsystem fails as not
		// existing.
		Subsystem existingSubsystem = (Subsystem) this.getEntityCollection().get(updatedSubsystem.getName());
		if (existingSubsystem == null) {
			throw new Exception("Subsystem " + updatedSubsystem.getName() + " Does Not Exist");
		}

		try {
			// Copying the ID before toStorage makes the replacement carry the ID of the cached
			// subsystem it overwrites.
			updatedSubsystem.setID(existingSubsystem.getID());
			SubsystemFactory factory = new SubsystemFactory();
			factory.toStorage(updatedSubsystem);
			this.getEntityCollection().put(updatedSubsystem.getName(), updatedSubsystem);
			_logger.debug("*** Subsystem updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update subsystem: " + ex.getMessage());
		}
	}

	public InfoTable getSubsystemStatus() throws Exception {
		// The table's columns come from the SubsystemStatus data shape; each row below puts values
		// under seven field names.
		InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SubsystemStatus");

		// Produces one row per cached subsystem, in the collection's iteration order; an empty
		// collection yields a table with no rows.
		for (RootEntity entityData : getEntityCollection().values()) {
			Subsystem subsystem = (Subsystem) entityData;
			ValueCollection valueCollection = new ValueCollection();

			valueCollection.put("name", new StringPrimitive(subsystem.getName()));
			valueCollection.put("description", new StringPrimitive(subsystem.getDescription()));
			valueCollection.put("friendlyName", new StringPrimitive(subsystem.getFriendlyName()));
			valueCollection.put("isRunning", new BooleanPrimitive(Boolean.valueOf(subsystem.isRunning())));
			valueCollection.put("autoStart", new BooleanPrimitive(Boolean.valueOf(subsystem.isAutoStart())));
			valueCollection.put("enabled", new BooleanPrimitive(Boolean.valueOf(subsystem.isEnabled())));
			// The state is stored as its name() string; a null state would throw
			// NullPointerException here.
			valueCollection.put("state", new StringPrimitive(subsystem.getSubsystemState().name()));

			infoTable.addRow(valueCollection);
		}

		return infoTable;
	}
}

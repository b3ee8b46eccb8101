package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.WidgetFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.widgets.Widget;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Singleton manager for Widget entities. It keeps the in-memory collection, keyed by name, in step
 * with storage.
 */
public class WidgetManager extends BaseManager {
	/*** CLASS STATIC*********************************************/
	private static volatile WidgetManager singleton = null;
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			WidgetManager.class);

	private WidgetManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Widgets;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Widget;

		initializeAvatar();
	}

	/**
	 * Get the instance of this avatar in the namespace
	 */
	public static WidgetManager getInstance() {
		// Double-checked locking. The volatile field keeps other threads from seeing a partly
		// built instance.
		if (singleton == null) {
			synchronized (WidgetManager.class) {
				if (singleton == null) {
					singleton = new WidgetManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public RootEntity fromJSON(JSONObject sourceJson) throws Exception {
		return Widget.fromJSON(sourceJson);
	}

	@Override
	public RootEntity fromXML(Element sourceXml) throws Exception {
		return Widget.fromXML(sourceXml);
	}

	@Override
	public RootEntity getSkeletonInstance() throws Exception {
		return new Widget();
	}

	@Override
	public RootEntityFactory getEntityFactory() {
		/** my custom class - for reading an writing **/
		return new WidgetFactory();
	}

	@Override
	public Widget getEntity(String name) {
		return (Widget) super.getEntity(name);
	}

	@Override
	public Widget getEntityDirect(String name) {
		return (Widget) super.getEntityDirect(name);
	}

	/**
	 * Delete this widget from the collection and database
	 * 
	 * @param widgetID
	 * @throws Exception
	 */
	@Override
	protected void handleDeleteEntity(String widgetID) throws Exception {
		Widget widget = (Widget) getEntityCollection().get(widgetID);
		if (widget == null) {
			throw new Exception("Widget " + widgetID + " Does Not Exist - Cannot Delete");
		}

		/** delete from store **/
		try {
			// Storage is deleted first. If that throws, the widget stays in the collection and the
			// error is logged and rethrown.
			WidgetFactory factory = new WidgetFactory();
			factory.deleteFromStorage(widget);

			/** delete from live collection table **/
			getEntityCollection().remove(widgetID);
		} catch (Exception ex) {
			_logger.warn("Unable to delete widget: [" + widgetID + "] " + ex.getMessage());
			throw new Exception("Unable to delete widget: " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		Widget widget = (Widget) entity;
		/* get reference to collection table */
		Widget existingWidget = (Widget) getEntityCollection().get(widget.getName());
		// Names are unique. A duplicate is rejected before anything is written.
		if (existingWidget != null) {
			throw new Exception("Widget " + widget.getName() + " Already Exists");
		}
		/* otherwise - put the new one in */
		try {
			/* create the entity */
			WidgetFactory factory = new WidgetFactory();
			// If toStorage throws, the widget is not added to the collection.
			factory.toStorage(widget);

			/* save the new entity in collection table */
			getEntityCollection().put(widget.getName(), widget);
			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Widget added successfully ***..");
			}
		} catch (Exception ex) {
			throw new Exception("Unable to create widget: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		Widget widget = (Widget) entity;

		Widget existingWidget = (Widget) getEntityCollection().get(widget.getName());
		if (existingWidget == null) {
			throw new Exception("Widget " + widget.getName() + " Does Not Exist");
		}

		try {
			// The existing ID is reused so the stored record is replaced. The collection is
			// updated only after the write succeeds.
			WidgetFactory factory = new WidgetFactory();
			/** set the database id of the existing object **/
			widget.setID(existingWidget.getID());

			/** store the new version in the db **/
			factory.toStorage(widget);

			/** save the new version over the old in collection table **/
			getEntityCollection().put(widget.getName(), widget);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** Widget updated successfully ***..");
			}
		} catch (Exception ex) {
			// The cause is rethrown as a new Exception that carries only its message.
			throw new Exception("Unable to update widget: " + ex.getMessage());
		}
	}
}

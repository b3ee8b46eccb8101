package com.brilabex.system.managers;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.UserFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Singleton manager for User entities. It also answers name, tag and query searches over the
 * in-memory users.
 */
public class UserManager extends BaseManager {
	/*** CLASS STATIC*********************************************/
	private static volatile UserManager singleton = null;
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			UserManager.class);

	private UserManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Users;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.User;

		initializeAvatar();
	}

	@Override
	public RootEntity fromJSON(JSONObject sourceJson) throws Exception {
		return User.fromJSON(sourceJson);
	}

	@Override
	public RootEntity fromXML(Element sourceXml) throws Exception {
		return User.fromXML(sourceXml);
	}

	@Override
	public RootEntity getSkeletonInstance() throws Exception {
		return new User();
	}

	/**
	 * Get the instance of this avatar in the namespace
	 */
	public static UserManager getInstance() {
		// Double-checked locking on a volatile field, so the instance is built once and seen fully
		// built.
		if (singleton == null) {
			synchronized (UserManager.class) {
				if (singleton == null) {
					singleton = new UserManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public RootEntityFactory getEntityFactory() {
		/** my custom class - for reading an writing **/
		return new UserFactory();
	}

	@Override
	public User getEntity(String name) {
		return (User) super.getEntity(name);
	}

	@Override
	public User getEntityDirect(String name) {
		return (User) super.getEntityDirect(name);
	}

	/**
	 * Delete this user from the collection and database
	 * 
	 * @param userID
	 * @throws Exception
	 */
	@Override
	protected void handleDeleteEntity(String userID) throws Exception {
		User user = (User) getEntityCollection().get(userID);
		if (user == null) {
			throw new Exception("User " + userID + " Does Not Exist - Cannot Delete");
		}

		/** delete from store **/
		try {
			// dispose() runs only after the storage delete and the collection removal succeed.
			// A failed delete leaves the user in place and is reported to the caller.
			UserFactory factory = new UserFactory();
			factory.deleteFromStorage(user);

			/** delete from live collection table **/
			getEntityCollection().remove(userID);

			user.dispose();
		} catch (Exception ex) {
			_logger.warn("Unable to delete user: [" + userID + "] " + ex.getMessage());
			throw new Exception("Unable to delete user: [" + userID + "] " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		User user = (User) entity;
		/* get reference to collection table */
		User existingUser = (User) getEntityCollection().get(user.getName());
		// Names are unique. A duplicate is rejected before storage is touched.
		if (existingUser != null) {
			throw new Exception("User " + user.getName() + " Already Exists");
		}
		/* otherwise - put the new one in */
		try {
			/* create the entity */
			UserFactory factory = new UserFactory();
			// Storage is written first. If it throws, the user is not added to the collection.
			factory.toStorage(user);

			/* save the new entity in collection table */
			getEntityCollection().put(user.getName(), user);
			if (_logger.isDebugEnabled()) {
				_logger.debug("*** User added successfully ***..");
			}
		} catch (Exception ex) {
			throw new Exception("ERROR adding User with name = [" + user.getName() + "]: "
					+ ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity)
			throws Exception {
		User user = (User) entity;

		User existingUser = (User) getEntityCollection().get(user.getName());
		if (existingUser == null) {
			throw new Exception("User " + user.getName() + " Does Not Exist");
		}

		try {
			// The existing ID is reused so the stored record is replaced. The collection entry
			// changes only after toStorage succeeds.
			UserFactory factory = new UserFactory();
			/** set the database id of the existing object **/
			user.setID(existingUser.getID());

			/** store the new version in the db **/
			factory.toStorage(user);

			/** save the new version over the old in collection table **/
			getEntityCollection().put(user.getName(), user);

			if (_logger.isDebugEnabled()) {
				_logger.debug("*** User updated successfully ***..");
			}
		} catch (Exception ex) {
			throw new Exception("Unable to update user: " + ex.getMessage());
		}
	}

	/**
	 * Query the users in the in-memory entity collection, filtered by tags, name mask and query.
	 * 
	 * @param nMaxItems
	 * @param tagsToCompare
	 * @param nameMask
	 * @param query
	 * @param withData
	 * @param withNode
	 * @throws Exception 
	 */
	public InfoTable rawQueryPeople(int nMaxItems, TagCollection tagsToCompare, String nameMask,
			Query query, boolean withData, boolean withNode) throws Exception {
		// Both stay null when there is no query and no name mask. Then every tag-matched user is
		// returned and the rows are sorted on name.
		IFilter filters = null;
		ISort sorters = null;

		/** create the definitions for the field names **/
		InfoTable userEntries = InfoTableInstanceFactory
				.createInfoTableFromDataShape("RootEntityList");

		/**
		 * For WithData add the Fields in the UserExtensions ThingShape
		 **/
		ThingShape userExtensions = ThingShapeManager.getInstance().getEntityDirect("UserExtensions");

		// Extension fields are added before the query is parsed so that a query can filter or sort
		// on them. Fields already in RootEntityList are not added twice.
		if (withData) {
			for (PropertyDefinition prop : userExtensions.getInstanceShape().getPropertyDefinitions()
					.values()) {
				if (!userEntries.getDataShape().getFields().containsKey(prop.getName()))
					userEntries.getDataShape().addFieldDefinition(
							new FieldDefinition(prop.getName(), prop.getBaseType()));
			}
		}

		/** parse the query - if there is one **/
		if (query != null) {
			/** resolve the query against the fields of the result table **/
			query.parseQuery(userEntries);

			/**
			 * Get the filters and sorters of the parsed query
			 **/
			filters = query.getFilters();
			sorters = query.getSorters();
		}

		/** add the mask filter on the name field **/
		if (StringUtilities.isNonEmpty(nameMask)) {
			/** create a new wrapper around the user defined filters **/
			AndFilterCollection filtersWithNameMask = new AndFilterCollection();

			/**
			 * if there is a user defined filter - make that the wrapped sub filter
			 **/
			if (filters != null) {
				// The query's filters become one child of the AND, so a row must pass both them
				// and the name mask.
				filtersWithNameMask.addFilter(filters);
			}

			/**
			 * Add the LIKE filter to the OUTSIDE of the wrapper filter list
			 **/
			filtersWithNameMask.addFilter(new LikeFilter("name", nameMask, true, true, false));

			/**
			 * and set the filters to be evaluated to the new wrapper. This ensure the name filter
			 * is seperate from any user defined name filter configuration
			 **/
			filters = filtersWithNameMask;

			// The wrapper is resolved here because it was built after parseQuery resolved the
			// query's own filters.
			filters.resolveFields(userEntries.getDataShape());
		}

		/** number of rows added so far **/
		int nItemCount = 0;

		/** query the entity collection **/
		try {
			// Rows are taken in collection order and cut off at nMaxItems before sorting. The
			// result is therefore not necessarily the first nMaxItems users by name.
			for (RootEntity entity : getEntityCollection().values()) {
				User user = (User) entity;

				/** only include users matching the tags **/
				if (user.getTags().matches(tagsToCompare)) {
					/** this is where the values for this thing are stored **/
					ValueCollection values = new ValueCollection();

					/** baseline values for all things **/
					values.put("name", new StringPrimitive(user.getName()));
					values.put("description", new StringPrimitive(user.getDescription()));
					values.put("isSystemObject", new BooleanPrimitive(user.isSystemObject()));
					values.put("tags", new TagCollectionPrimitive(user.getTags()));

					/** optionally return the thing ID **/
					if (withNode) {
						values.put("id", new StringPrimitive(user.getID()));
					}

					/** optionally return the current property values **/
					if (withData) {
						// Property values go in with the baseline fields, so filters can test
						// extension fields when withData is set.
						values.putAll(user.getPropertyValues());
					}

					/** apply the filters, if there are any **/
					if (filters != null) {
						/** save the object to the outbound list if compliant **/
						if (filters.evaluateFilter(values)) {
							userEntries.addRow(values);
							// The limit is checked only after a row is added. A limit of 0 or less
							// therefore still returns one row.
							nItemCount++;

							/** stop when we reach a max on return items **/
							if (nItemCount >= nMaxItems) {
								break;
							}
						}
					} else {
						userEntries.addRow(values);
						nItemCount++;

						/** stop when we reach a max on return items **/
						if (nItemCount >= nMaxItems) {
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new Exception("Unable to query users : " + ex.getMessage());
		}

		/**
		 * If the query has a sorter then sort the entries before returning them
		 **/
		if (sorters == null) {
			/** default on name **/
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter("name", true, false));

			/** sort entries default **/
			userEntries.sortRows(sorts);
		} else {
			/** sort entries by the query sorters **/
			userEntries.sortRows(sorters);
		}

		return userEntries;
	}

	/**
	 * Query all user entities, including their property values, as matched to a filter in the
	 * in-memory collection of known entities.
	 * 
	 * @param maxItems
	 * @param tags
	 * @param nameMask
	 * @param query
	 * @throws Exception 
	 */
	public InfoTable QueryPeopleWithData(Double maxItems, TagCollection tags, String nameMask,
			JSONObject query) throws Exception {
		// Defaults to 500. intValue() truncates, so 12.9 becomes 12.
		if (maxItems == null) {
			maxItems = new Double(500);
		}

		Query rawQuery = null;
		if (query != null) {
			// The JSON is only wrapped here. rawQueryPeople parses it against the result table
			// once extension fields are in place.
			rawQuery = new Query(query);
		}

		return rawQueryPeople(maxItems.intValue(), tags, nameMask, rawQuery, true, false);
	}

	/**
	 * Query all user entities as a list of names as matched to a filter in the in-memory
	 * collection of known entities. This is a simple list.
	 * 
	 * @param maxItems
	 * @param tags
	 * @param nameMask
	 * @param query
	 * @throws Exception 
	 */
	public InfoTable QueryPeople(Double maxItems, TagCollection tags, String nameMask,
			JSONObject query) throws Exception {
		if (maxItems == null) {
			maxItems = new Double(500);
		}

		Query rawQuery = null;
		if (query != null) {
			rawQuery = new Query(query);
		}

		// Same search as QueryPeopleWithData, but without property values or IDs.
		return rawQueryPeople(maxItems.intValue(), tags, nameMask, rawQuery, false, false);
	}

	/**
	 * Invalidates the security context of every user currently in memory.
	 */
	public void invalidateAllSecurityContexts() {
		for (RootEntity entity : getEntityCollection().values()) {
			User user = (User) entity;
			user.invalidateSecurityContext();
		}
	}
}

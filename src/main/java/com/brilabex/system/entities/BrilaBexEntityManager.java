/*
 * Builds one process-wide registry that links each entity collection to its manager singleton. It
 * uses that registry to initialize the collections in a fixed order, to find entities by name or
 * by several kinds of type key, and to produce entity-count tables. getInstance creates the object
 * lazily. The constructor fills the name-keyed map first and derives the type-keyed maps from it.
 * Three pairs of EntityReferenceCache objects hold forward and reverse links for dependencies,
 * property bindings and subscriptions. Each pair is either rebuilt from scratch or patched for one
 * entity, and both caches of a pair are always written together. The lookup methods swallow
 * exceptions thrown by a manager and return null in their place.
 */
package com.brilabex.system.entities;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCache;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ScriptFunctionLibraryManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.managers.WidgetManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Central registry of the entity managers. It looks each one up by collection name, by entity type
 * or by BrilaBex entity type, and keeps forward and reverse caches for dependencies, property
 * bindings and subscriptions.
 */
public class BrilaBexEntityManager {
	// managers in the order in which their collections are initialized
	private ArrayList<BaseManager> alManagers = new ArrayList<BaseManager>();
	
	/**
	 * Keyed by BrilabexRelationshipTypes collection name. The three maps below are all derived
	 * from this one in the constructor.
	 */
	private HashMap<String,BaseManager> entityManagers = new HashMap<>();
	/**
	 * Keyed by whatever each manager returns from getEntityType. If two managers returned the same
	 * value, the one visited later in HashMap iteration order would silently replace the other.
	 */
	private HashMap<BrilabexRelationshipTypes,BaseManager> entityManagersByType = new HashMap<>();
	/**
	 * Filled by converting each manager's collection type name into a BrilabexEntityTypes constant
	 * of the same name. The conversion is name-based, so the two enums must share spellings for
	 * every registered collection.
	 */
	private HashMap<BrilabexEntityTypes,BaseManager> entityManagersByBrilabexEntityType = new HashMap<>();
	/**
	 * Maps an entity type name to a collection type name, both taken from the manager itself. The
	 * String overloads resolve a manager in two hops: this map first, then entityManagers. That
	 * chain finds a manager only when the collection type name equals the key the manager was
	 * registered under.
	 */
	private HashMap<String,String> typeCrossReference = new HashMap<String, String>();
	
	/**
	 * Reverse dependency index: the key is the entity depended on, and the members are the
	 * entities that depend on it. For example, if A depends on B, then B maps to {A}.
	 */
	private EntityReferenceCache _dependencyRelationships = new EntityReferenceCache();
	/**
	 * Forward dependency index: the key is the dependent entity, and the members are what it
	 * depends on. For example, A maps to {B}.
	 */
	private EntityReferenceCache _dependencies = new EntityReferenceCache();

	/**
	 * Reverse binding index: the key is a bound thing, and the members are the things bound to it.
	 */
	private EntityReferenceCache _propertyBindingRelationships = new EntityReferenceCache();
	/**
	 * Forward binding index: the key is a thing, and the members are the entries of its
	 * getBoundThingList.
	 */
	private EntityReferenceCache _propertyBinders = new EntityReferenceCache();

	/**
	 * Reverse subscription index: the key is the subscribed thing, and the members are its
	 * subscribers.
	 */
	private EntityReferenceCache _subscriptionRelationships = new EntityReferenceCache();
	/**
	 * Forward subscription index: the key is a thing, and the members are the entries of its
	 * getSubscribedThingList.
	 */
	private EntityReferenceCache _subscribers = new EntityReferenceCache();
	
	// INFOTABLE SHAPES
	public static final String DATASHAPE_ENTITY_COUNT = "EntityCount";
	
	
	//******************* BRILABEX ENTITY MANAGER MEMBER FUNCTIONS VARIABLES  *****************************************
	private static volatile BrilaBexEntityManager singleton = null;
	
	
    /**
     * Uses double-checked locking. The volatile field lets threads that skip the lock see a fully
     * built object. The second null check inside the lock stops two waiting threads from both
     * constructing one.
     */
    public static BrilaBexEntityManager getInstance() {
        if (singleton == null) { 
            synchronized (BrilaBexEntityManager.class) { 
                if(singleton == null)
                	{
                    // Construction calls getInstance on every manager. If any of them throws, the
                    // field stays null and the next call tries again.
                    singleton = new BrilaBexEntityManager(); //NOSONAR
                	}
                }
            }
        return singleton;
    }
    
	private BrilaBexEntityManager() {
		// register the managers by entity collection name
		entityManagers.put(BrilabexRelationshipTypes.Subsystems.name(), SubsystemManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ModelTags.name(), ModelTagManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.DataTags.name(), DataTagManager.getInstance());  
		entityManagers.put(BrilabexRelationshipTypes.Groups.name(), GroupManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Users.name(), UserManager.getInstance()); 
		entityManagers.put(BrilabexRelationshipTypes.Organizations.name(), OrganizationManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.DirectoryServices.name(), DirectoryServiceManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Logs.name(), LogManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.DataShapes.name(), DataShapeManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ThingPackages.name(), ThingPackageManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ScriptFunctionLibraries.name(), ScriptFunctionLibraryManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ThingShapes.name(), ThingShapeManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ThingTemplates.name(), ThingTemplateManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ApplicationKeys.name(), ApplicationKeyManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.LocalizationTables.name(), LocalizationTableManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Widgets.name(), WidgetManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.StyleDefinitions.name(), StyleDefinitionManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.StateDefinitions.name(), StateDefinitionManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Mashups.name(), MashupManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Menus.name(), MenuManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.MediaEntities.name(), MediaEntityManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Resources.name(), ResourceManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Things.name(), ThingManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.Networks.name(), NetworkManager.getInstance());
		entityManagers.put(BrilabexRelationshipTypes.ExtensionPackages.name(), ExtensionPackageManager.getInstance());
		// load pointer to managers by the collections entity type
		for(BaseManager em : entityManagers.values()) {
			// Gives one entry per manager, keyed by its entity type; a duplicate key overwrites
			// the earlier entry.
			entityManagersByType.put(em.getEntityType(), em);
		}
		// load pointer to managers by the brilabex entity type
		for(BaseManager em : entityManagers.values()) {
			// valueOf throws IllegalArgumentException if a collection type name has no matching
			// BrilabexEntityTypes constant. That exception aborts the constructor, so getInstance
			// throws.
			entityManagersByBrilabexEntityType.put(BrilabexEntityTypes.valueOf(em.getCollectionType().name()), em);
		}
		// now initialize the cross reference from entity type name to entity collection name
		for(String em : entityManagers.keySet()) {
			BaseManager baseManager = entityManagers.get(em);
			// The key is the entity type name and the value is the collection type name.
			// getEntityManagerByEntityType(String) and the String entity-type lookups read this
			// entry back.
			typeCrossReference.put(baseManager.getEntityType().name(), baseManager.getCollectionType().name());
		}
		
        // load the ordered list of managers
		alManagers.add(GroupManager.getInstance());
		// This list holds the same 25 managers as entityManagers, in a fixed order. Data shapes
		// come before thing shapes and templates, and ThingManager comes last. This order drives
		// initializeCollections, the full dependency rebuild, and the search order of
		// getEntityByName and getEntityByNameDirect.
		alManagers.add(ModelTagManager.getInstance());
		alManagers.add(DataTagManager.getInstance());
		alManagers.add(UserManager.getInstance());
		alManagers.add(OrganizationManager.getInstance());
		alManagers.add(LogManager.getInstance());
		alManagers.add(DataShapeManager.getInstance());
		alManagers.add(ThingShapeManager.getInstance());
		alManagers.add(ThingPackageManager.getInstance());
		alManagers.add(ThingTemplateManager.getInstance());
		alManagers.add(ApplicationKeyManager.getInstance());
		alManagers.add(LocalizationTableManager.getInstance());
		alManagers.add(StateDefinitionManager.getInstance());
		alManagers.add(StyleDefinitionManager.getInstance());
		alManagers.add(WidgetManager.getInstance());
		alManagers.add(MashupManager.getInstance());
		alManagers.add(MenuManager.getInstance());
		alManagers.add(MediaEntityManager.getInstance());
		alManagers.add(NetworkManager.getInstance());
		alManagers.add(ExtensionPackageManager.getInstance());
		alManagers.add(DirectoryServiceManager.getInstance());
		alManagers.add(ResourceManager.getInstance());
		alManagers.add(ScriptFunctionLibraryManager.getInstance());
		alManagers.add(SubsystemManager.getInstance());
		alManagers.add(ThingManager.getInstance());
	}
	
	/**
	 * Must run before any lookup can be expected to find entities. An exception from one manager
	 * ends the loop, so every manager after it in the list stays uninitialized.
	 */
	public void initializeCollections() {
		// Initialize each manager's collection in the order of the ordered manager list
		for(BaseManager em : alManagers) {
			em.initializeCollection();
		}
	}
	
	/**
	 * entitiesCache is the forward cache and relationshipsCache is its reverse. Example: if A has
	 * forward members {B, C}, the loop removes A from B's and C's reverse sets, and then A's own
	 * forward entry is cleared. The forward entry must be read before it is cleared, because it is
	 * the only record of which reverse sets hold A.
	 */
	public void removeCollectionRelationships(EntityReferenceCache entitiesCache, EntityReferenceCache relationshipsCache, EntityReference reference) {
		EntityReferenceCollection relationships = entitiesCache.getEntityReferenceCollection(reference);
		
		for(EntityReference relationship : relationships) {
			relationshipsCache.removeMember(relationship, reference);
		}
		
		entitiesCache.removeAllMembers(reference);	
	}
	//******************* RELATIONSHIP AND DEPENDENCY FUNCTIONS  *****************************************
	
	public EntityReferenceCache getDependencyRelationships() {
		return _dependencyRelationships;
	}

	public EntityReferenceCache getDependencies() {
		return _dependencies;
	}

	public EntityReferenceCache getPropertyBindingRelationships() {
		return _propertyBindingRelationships;
	}

	public EntityReferenceCache getSubscriptionRelationships() {
		return _subscriptionRelationships;
	}

	public EntityReferenceCache getPropertyBinders() {
		return _propertyBinders;
	}

	public EntityReferenceCache getSubscribers() {
		return _subscribers;
	}
	
	/**
	 * Unlinks the entity in both directions, using the dependency pair of caches.
	 */
	public void removeDependencyRelationshipsForEntity(EntityReference reference) {
		removeCollectionRelationships(getDependencies(), getDependencyRelationships(), reference);
	}
	
	/**
	 * Clears the entity's old links before adding the new ones. Calling this again after an entity
	 * changes therefore replaces its dependency links rather than adding to them.
	 */
	public void initializeDependencyRelationshipsForEntity(RootEntity rootEntity) {
		EntityReference reference = new EntityReference(rootEntity);
		// First remove any previous dependency relationships for the entity
		removeCollectionRelationships(getDependencies(), getDependencyRelationships(), reference);
		
		for(EntityReference relReference : rootEntity.getDependencies().getEntityCollection()) {
			// Both caches are written in the same iteration, so the reverse index always mirrors
			// the forward one for this entity.
			_dependencyRelationships.addMember(relReference, reference);
			_dependencies.addMember(reference, relReference);
		}
	}
	
	/**
	 * Swaps in new empty caches and then refills them from every manager in list order. Any cache
	 * object obtained earlier from a getter is left with the old data.
	 */
	public void initializeDependencyRelationships() {
		_dependencyRelationships = new EntityReferenceCache();
    	_dependencies = new EntityReferenceCache();
		for(BaseManager em : alManagers) {
			for(Object rootEntity : em.getEntityCollection().values()) {
				// Collection values arrive as Object, and the cast to RootEntity assumes every
				// stored value is a RootEntity.
				initializeDependencyRelationshipsForEntity((RootEntity) rootEntity);
			}			
		}
	}

	/**
	 * Unlinks the thing in both directions, using the property-binding pair of caches.
	 */
	public void removePropertyBindingRelationshipsForThing(EntityReference reference) {
		removeCollectionRelationships(getPropertyBinders(), getPropertyBindingRelationships(), reference);
	}
	
	/**
	 * Adds links without clearing the thing's earlier ones. When a thing is being refreshed, its
	 * old links stay unless removePropertyBindingRelationshipsForThing runs first.
	 */
	public void initializePropertyBindingRelationshipsForThing(Thing thing) {
		EntityReference reference = new EntityReference(thing);

		for(EntityReference relReference : thing.getBoundThingList()) {
			_propertyBinders.addMember(reference, relReference);
			_propertyBindingRelationships.addMember(relReference, reference);
		}		
	}

	/**
	 * Rebuilds both binding caches from scratch, reading only the entities held by ThingManager,
	 * each of which is cast to Thing.
	 */
	public void initializePropertyBindingRelationships() {
		_propertyBindingRelationships = new EntityReferenceCache();
    	_propertyBinders = new EntityReferenceCache();

    	for(RootEntity entity : ThingManager.getInstance().getEntityCollection().values()) {
    		Thing thing = (Thing) entity;
    		initializePropertyBindingRelationshipsForThing(thing);
		}
	}
	
	/**
	 * Unlinks the thing in both directions, using the subscription pair of caches.
	 */
	public void removeSubscriptionRelationshipsForThing(EntityReference reference) {
		removeCollectionRelationships(getSubscribers(), getSubscriptionRelationships(), reference);
	}
	
	/**
	 * Adds links without clearing the thing's earlier ones. A refresh needs
	 * removeSubscriptionRelationshipsForThing first, or the old links remain.
	 */
	public void initializeSubscriptionRelationshipsForThing(Thing thing) {
		EntityReference reference = new EntityReference(thing);

		for(EntityReference relReference : thing.getSubscribedThingList()) {
			_subscribers.addMember(reference, relReference);
			_subscriptionRelationships.addMember(relReference, reference);
		}		
	}

	/**
	 * Rebuilds both subscription caches from scratch, reading only the things held by
	 * ThingManager.
	 */
	public void initializeSubscriptionRelationships() {
		_subscriptionRelationships = new EntityReferenceCache();
    	_subscribers = new EntityReferenceCache();

    	for(RootEntity entity : ThingManager.getInstance().getEntityCollection().values()) {
    		Thing thing = (Thing) entity;
    		initializeSubscriptionRelationshipsForThing(thing);
		}
	}
	
	//******************* Entity Manager Functions *****************************************
	
	public ArrayList<BaseManager> getOrderedManagers() {
		// Returns the live list, so a change made through it alters both the initialization order
		// and the search order.
		return alManagers;
	}

	/**
	 * Returns the live map; the derived type maps are not updated if it is changed.
	 */
	public HashMap<String, BaseManager> getEntityManagers() {
		return entityManagers;
	}

	public BaseManager getEntityManagerByEntityCollectionName(String entityCollectionName) {
		return entityManagers.get(entityCollectionName);
	}
	
	public BaseManager getEntityManagerByBrilabexEntityType(BrilabexEntityTypes brilabexEntityType) {
		return entityManagersByBrilabexEntityType.get(brilabexEntityType);
	}
	
	/**
	 * Uses the enum constant's name as the key, which is the same key the constructor registered.
	 */
	public BaseManager getEntityManagerByEntityCollectionType(BrilabexRelationshipTypes entityCollectionType) {
		return entityManagers.get(entityCollectionType.name());
	}

	public BaseManager getEntityManagerByEntityType(BrilabexRelationshipTypes entityType) {
		return entityManagersByType.get(entityType);
	}

	/**
	 * Returns null when the type name has no cross-reference entry, before entityManagers is ever
	 * consulted.
	 */
	public BaseManager getEntityManagerByEntityType(String entityType) {
		String collectionType = typeCrossReference.get(entityType);
		if(collectionType == null) {
			return null;
		}
		return entityManagers.get(collectionType);
	}

	/**
	 * Searches managers in list order, and the first non-null result wins. A name that exists in
	 * both the group and thing collections therefore resolves to the group. An exception from one
	 * manager is ignored and the search moves on to the next.
	 */
	public RootEntity getEntityByName(String name) {
		for(BaseManager em : getOrderedManagers()) {
			try {
				RootEntity retEntity = em.getEntity(name);
				if(retEntity != null) {
					return retEntity;
				}
			} catch(Exception ex) { // NOSONAR
			}
		}		
		return null;
	}

	/**
	 * Returns null both when no manager is registered for the type and when getEntity throws.
	 */
	public RootEntity getEntityByEntityType(BrilabexRelationshipTypes entityType, String name) {
		RootEntity retEntity = null;
		BaseManager em = entityManagersByType.get(entityType);
		if(em != null) {
			try {
				retEntity = em.getEntity(name);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}

	/**
	 * Resolves the manager through typeCrossReference, then behaves like the enum overload.
	 */
	public RootEntity getEntityByEntityType(String entityType, String name) {
		RootEntity retEntity = null;
		String collectionType = typeCrossReference.get(entityType);
		if(collectionType == null) {
			return null;
		}
		BaseManager em = entityManagers.get(collectionType);
		if(em != null) {
			try {
				retEntity = em.getEntity(name);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}
	
	/**
	 * Despite its name, entityType here is a collection name and is looked up directly in
	 * entityManagers.
	 */
	public RootEntity getEntityByEntityCollectionType(String entityType, String entityName) {
		RootEntity retEntity = null;
		BaseManager em = entityManagers.get(entityType);
		if(em != null) {
			try {
				retEntity = em.getEntity(entityName);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}
	
	/**
	 * Returns null when the type has no manager or when the manager's getEntity throws.
	 */
	public RootEntity getEntityByBrilabexEntityType(BrilabexEntityTypes brilabexEntityType, String entityName) {
		RootEntity retEntity = null;
		BaseManager em = entityManagersByBrilabexEntityType.get(brilabexEntityType);
		if(em != null) {
			try {
				retEntity = em.getEntity(entityName);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}

	/**
	 * Same list-order search as getEntityByName, but it calls each manager's getEntityDirect.
	 */
	public RootEntity getEntityByNameDirect(String name) {
		for(BaseManager em : getOrderedManagers()) {
			try {
				RootEntity retEntity = em.getEntityDirect(name);
				if(retEntity != null) {
					return retEntity;
				}
			} catch(Exception ex) { // NOSONAR
			}
		}		
		return null;
	}

	/**
	 * Same as getEntityByEntityType, calling getEntityDirect.
	 */
	public RootEntity getEntityByEntityTypeDirect(BrilabexRelationshipTypes entityType, String name) {
		RootEntity retEntity = null;
		BaseManager em = entityManagersByType.get(entityType);
		if(em != null) {
			try {
				retEntity = em.getEntityDirect(name);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}

	/**
	 * Uses the same two-hop resolution as the String getEntityByEntityType, calling
	 * getEntityDirect.
	 */
	public RootEntity getEntityByEntityTypeDirect(String entityType, String name) {
		RootEntity retEntity = null;
		String collectionType = typeCrossReference.get(entityType);
		if(collectionType == null) {
			return null;
		}
		BaseManager em = entityManagers.get(collectionType);
		if(em != null) {
			try {
				retEntity = em.getEntityDirect(name);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}

	/**
	 * Same as getEntityByEntityCollectionType, calling getEntityDirect.
	 */
	public RootEntity getEntityByEntityCollectionTypeDirect(String entityType, String name) {
		RootEntity retEntity = null;
		BaseManager em = entityManagers.get(entityType);
		if(em != null) {
			try {
				retEntity = em.getEntityDirect(name);
			} catch(Exception ex) { // NOSONAR
			}
		}
		return retEntity ;
	}

	// Begin methods for EntityCount Datashape

	public InfoTable getAllEntityCounts(TagCollection tags) throws Exception {
		InfoTable retVal;

		// The table is built from the EntityCount data shape, whose columns "name" and "count" are
		// filled in below.
		retVal = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilaBexEntityManager.DATASHAPE_ENTITY_COUNT);

		// Adds one row per registered manager, 25 in all. The count is whatever countNames returns
		// for the given tags.
		for(BaseManager bm : getEntityManagers().values()) {
			RootEntityCollection rec = bm.getEntityCollection();

			ValueCollection row = new ValueCollection();

			row.put("name", new StringPrimitive(bm.getCollectionType().name()));
			row.put("count", new IntegerPrimitive(rec.countNames(tags)));

			retVal.addRow(row);

		}

		// Sort the table by name before returning
		SortCollection sorter = new SortCollection();
		sorter.addSort(new GenericSorter("name", true));
		// HashMap iteration order is not fixed, so sorting on "name" gives callers the same row
		// order every time.
		retVal.sortRows(sorter);

		return retVal;
	}

	public InfoTable getEntityCount(String entityType, TagCollection tags) throws Exception {
		BaseManager bm = getEntityManagerByEntityCollectionName(entityType);
		// The lookup key is a collection name, and an unknown name raises an exception rather than
		// returning an empty table.
		if(bm == null) throw new Exception("Invalid Entity Collection Name [" + entityType + "]");

		InfoTable retVal = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilaBexEntityManager.DATASHAPE_ENTITY_COUNT);

		RootEntityCollection rec = bm.getEntityCollection();
		ValueCollection row = new ValueCollection();

		row.put("name", new StringPrimitive(bm.getCollectionType().name()));
		row.put("count", new IntegerPrimitive(rec.countNames(tags)));

		// The result always holds exactly one row.
		retVal.addRow(row);

		return retVal;
	}

}

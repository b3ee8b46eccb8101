/*
 * Manages the system's menus as one shared manager over the inherited name-keyed collection,
 * persisting each create, update and delete through a MenuFactory before the cached map changes.
 * On create and update, each menu's effective menu is loaded under a super-user security context
 * before the menu is stored. rawQueryMenus builds an InfoTable of name, description, system flag
 * and tags for the cached menus whose tags match, optionally narrowed by a parsed Query and a name
 * mask, capped at a maximum count and then sorted. QueryMenus accepts a JSON query and a nullable
 * count, converts both, and delegates to rawQueryMenus.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.navigation.Menu;
import com.brilabex.persistence.neo4j.factories.entities.MenuFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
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

public class MenuManager extends BaseManager {

    // SINGLETON
    private static volatile MenuManager singleton = null;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MenuManager.class);


    /**
     * Base Constructor
     */
    private MenuManager() {

        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Menus;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Menu;

        initializeAvatar();
    }

    // Get an instance of our class...
    public static MenuManager getInstance()
    {
        // Double-checked locking on the volatile field, so at most one MenuManager is built even
        // when threads race on the first call.
        if (singleton == null)
        {
            synchronized (MenuManager.class)
            {
                if (singleton == null)
                {
                    singleton = new MenuManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return Menu.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element element) throws Exception {
        return Menu.fromXML(element);
    }

    @Override
    public RootEntity getSkeletonInstance()  throws Exception{
        return new Menu();
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new MenuFactory();
    }

    @Override
    public Menu getEntity(String nameMenu) {
        // Casts the base result to Menu; the key is the menu's name, as in the create and update
        // paths.
        return (Menu)super.getEntity(nameMenu);
    }

    @Override
    public Menu getEntityDirect(String nameMenu){
        return (Menu)super.getEntityDirect(nameMenu);
    }

    @Override
    protected void handleDeleteEntity(String menuID) throws Exception {

        // A failed storage delete is logged and reported to the caller. The cached menu remains.
        Menu theExistingEntity = (Menu)this.getEntityCollection().get(menuID);
        if(theExistingEntity == null)
            throw new Exception("Menu " + menuID + " Does Not Exist - Cannot Delete");

        try{
            MenuFactory theFactory = new MenuFactory();
            theFactory.deleteFromStorage(theExistingEntity);
            // The entry is removed only after the storage delete returns, so a failed delete
            // cannot drop a menu from the map.
            this.getEntityCollection().remove(menuID);
        }catch(Exception ex){
            _logger.warn("Unable to delete menu: [" + menuID + "] " + ex.getMessage());
            throw new Exception("Unable to delete menu: [" + menuID + "] " + ex.getMessage());
        }
    }


    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {

        Menu entityToUpdate = (Menu)entity;
        // The cached menu is looked up by the incoming menu's name, so an update cannot rename a
        // menu or create a new one.
        Menu theExistingEntity = (Menu)this.getEntityCollection().get(entityToUpdate.getName());
        if(theExistingEntity == null)
            throw new Exception("Menu " + entityToUpdate.getName() + " Does Not Exist");

        try
        {
            // The effective menu is loaded with a super-user context, so the result does not
            // depend on the caller's rights; if loading throws, the exception is caught below and
            // reported as an update failure before anything is stored.
            entityToUpdate.loadEffectiveMenu(SecurityContext.createSuperUserContext());
            MenuFactory theFactory = new MenuFactory();

            // Copies the cached menu's ID onto the replacement, so the stored and cached menu keep
            // the same ID.
            entityToUpdate.setID(theExistingEntity.getID());

            theFactory.toStorage(entityToUpdate);

            // Update our map...
            this.getEntityCollection().put(entityToUpdate.getName(), entityToUpdate);

            _logger.debug("*** Menu updated successfully ***..");

        }catch(Exception ex)
        {
            throw new Exception("Unable to update menu: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        Menu entityToAdd = (Menu)entity;
        Menu theExistingEntity = (Menu)this.getEntityCollection().get(entityToAdd.getName());
        if(theExistingEntity != null)
            throw new Exception("Menu " + entityToAdd.getName() + " Already Exists");

        try
        {
            // Same loading as in update, so a menu whose effective menu cannot be loaded is
            // neither stored nor cached.
            entityToAdd.loadEffectiveMenu(SecurityContext.createSuperUserContext());
            MenuFactory theFactory = new MenuFactory();

            theFactory.toStorage(entityToAdd);

            // Update our map
            this.getEntityCollection().put(entityToAdd.getName(),entityToAdd);

            _logger.debug("*** Menu added successfully ***..");

        }catch (Exception  ex)
        {
            throw new Exception("Unable to create menu [" + entityToAdd.getName() + "]: " + ex.getMessage());
        }
    }


    /**
     * raw Query for menus
     */
    public InfoTable rawQueryMenus(int nMaxItems, TagCollection tagsToCompare, String nameMask, Query query) throws Exception {
        IFilter filters = null;
        ISort sorters = null;
        // Rows follow the RootEntityList data shape, and both the query parsing and the name-mask
        // filter resolution below work against this table.
        InfoTable menuEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");

        if(query != null){
            // The query is parsed against the result table, and its filters and sorters are read
            // afterwards; a null query leaves both null, which later means no filtering and the
            // default sort by name.
            query.parseQuery(menuEntries);
            filters = query.getFilters();
            sorters = query.getSorters();
        }

        if(StringUtilities.isNonEmpty(nameMask)){
            // With a name mask, any query filters and a LikeFilter on name are joined in an AND
            // collection, so a menu must pass both, for example a query filter on description and
            // the mask on name.
            AndFilterCollection filtersWithNameMask = new AndFilterCollection();
            if(filters != null){
                filtersWithNameMask.addFilter(filters);
            }

            filtersWithNameMask.addFilter(new LikeFilter("name",nameMask, true, true, false));
            filters = filtersWithNameMask;
            // Field resolution happens only on this path and covers the combined collection;
            // filters taken from the query without a mask are used as the query produced them.
            filters.resolveFields(menuEntries.getDataShape());
        }

        int nItemCount=0;
        try {
            // Menus are visited in the order the collection's values() yields them, and only those
            // whose tags match tagsToCompare become rows.
            for (RootEntity rootEntity : this.getEntityCollection().values()) {

                Menu entity = (Menu) rootEntity;
                if (entity.getTags().matches(tagsToCompare)) {
                    // Create a value collection from our root entity
                    ValueCollection parsedEntity = new ValueCollection();
                    parsedEntity.put("name", new StringPrimitive(entity.getName()));
                    parsedEntity.put("description", new StringPrimitive(entity.getDescription()));
                    parsedEntity.put("isSystemObject", new BooleanPrimitive(entity.isSystemObject()));
                    parsedEntity.put("tags", new TagCollectionPrimitive(entity.getTags()));

                    // Without any filter, every tag-matching menu is added; both branches count
                    // only added rows toward the cap.
                    if (filters != null) {

                        if (filters.evaluateFilter(parsedEntity)) {
                            // The counter is incremented before the comparison, so with nMaxItems
                            // of 2 the loop stops right after the second added row, and with 0 or
                            // less it stops after the first.
                            menuEntries.addRow(parsedEntity);
                            // Make sure we stop when we have enough....
                            if (++nItemCount >= nMaxItems)
                                break;
                        }

                    } else {
                        menuEntries.addRow(parsedEntity);
                        // Make sure we stop when we have enough....
                        if (++nItemCount >= nMaxItems)
                            break;
                    }
                }
            }
        }catch(Exception ex){
            // Any failure while building rows, including a filter evaluation error, reaches the
            // caller with only its message.
            throw new Exception("Unable to query menus : " + ex.getMessage());
        }

        // The cap is applied before sorting, so when more menus match than nMaxItems, the rows
        // kept are the first in collection order, which are then sorted.
        if(sorters == null) {
            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("name", true, false));
            menuEntries.sortRows(sorts);
        }else
        {
            menuEntries.sortRows(sorters);
        }

        return menuEntries;
    }

    /**
     * query for menus
     */
    public InfoTable QueryMenus(Double maxItems, TagCollection tags, String nameMask, JSONObject query) throws Exception{
        // A missing count defaults to 500 rows.
        if(maxItems == null)
            maxItems = new Double(500);

        Query q = null;
        // The JSON is wrapped in a Query only when present; null passes through as no query
        // filters or sorters.
        if(query != null)
            q = new Query(query);

        // intValue truncates the fraction, so a maxItems of 10.9 yields at most 10 rows.
        return rawQueryMenus(maxItems.intValue(), tags, nameMask, q);
    }
}

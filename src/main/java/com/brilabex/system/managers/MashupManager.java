/*
 * Keeps the cached set of mashups, keyed by name, in step with storage through MashupFactory, and
 * adds two listing queries that scan that cache. rawQueryMashups, with QueryMashups as its JSON
 * and Double front end, turns mashups that match the tags, a parsed query filter and an optional
 * name mask into RootEntityList rows and then sorts them. QueryMashupsByType filters by a
 * ';'-separated type list, a name mask and tags, and can add per-row read, update and delete flags
 * from the inherited permission checks. Both stop once maxItems rows have been added and only sort
 * afterwards.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.MashupFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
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
import com.brilabex.ux.mashups.Mashup;

import java.util.HashSet;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class MashupManager extends BaseManager {
    /**
     * Volatile so the unlocked read in getInstance cannot observe a partly built manager.
     */
    private static volatile MashupManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MashupManager.class);

    private MashupManager() {
        _collectionType = BrilabexRelationshipTypes.Mashups;
        _entityType = BrilabexRelationshipTypes.Mashup;

        initializeAvatar();
    }

    /**
     * The outer null check skips the lock after creation; the inner one prevents two threads that
     * both saw null from each creating a manager.
     */
    public static MashupManager getInstance() {
        if (singleton == null) {
            synchronized (MashupManager.class) {
                if (singleton == null) {
                    singleton = new MashupManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonSource) throws Exception {
        return Mashup.fromJSON(jsonSource);
    }

    @Override
    public RootEntity fromXML(Element source) throws Exception {
        return Mashup.fromXML(source);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new Mashup();
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new MashupFactory();
    }

    @Override
    public Mashup getEntity(String entityName) {
        return (Mashup) super.getEntity(entityName);
    }

    @Override
    public Mashup getEntityDirect(String entityName) {
        return (Mashup) super.getEntityDirect(entityName);
    }

    @Override
    protected void handleDeleteEntity(String name) throws Exception {
        // Only the cached collection is checked, so an uncached name fails here with "Does Not
        // Exist".
        Mashup mashup = (Mashup) getEntityCollection().get(name);
        if (mashup == null) throw new Exception("Mashup " + name + " Does Not Exist - Cannot Delete");

        try {
            MashupFactory factory = new MashupFactory();
            // If the storage delete throws, the entry stays cached and the error is passed on
            // to the caller.
            factory.deleteFromStorage(mashup);
            getEntityCollection().remove(name);
        }
        catch (Exception ex) {
            // Nothing is logged on this path; the caller learns of the failure only through the
            // wrapped exception, which includes the mashup name.
            throw new Exception("Unable to delete mashup: [" + name + "] " + ex.getMessage());
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity updateEntity) throws Exception {
        Mashup mashup = (Mashup) updateEntity;
        // The lookup uses the incoming mashup's name, so only a mashup already cached under that
        // name can be updated.
        Mashup collectionEntry = (Mashup) getEntityCollection().get(mashup.getName());
        if (collectionEntry == null) throw new Exception("Mashup " + mashup.getName() + " Does Not Exist");

        try {
            MashupFactory factory = new MashupFactory();

            // The cached entry's ID goes onto the incoming mashup before it is stored; nothing
            // else from the cached entry is carried over.
            mashup.setID(collectionEntry.getID());
            factory.toStorage(mashup);

            getEntityCollection().put(mashup.getName(), mashup);
            _logger.debug("*** Mashup updated successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to update mashup: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity rootEntity) throws Exception {
        Mashup mashup = (Mashup) rootEntity;
        Mashup collectionEntry = (Mashup) getEntityCollection().get(mashup.getName());
        // A name that is already cached is refused before any storage write.
        if (collectionEntry != null) {
            throw new Exception("Mashup " + mashup.getName() + " Already Exists");
        }

        try {
            MashupFactory factory = new MashupFactory();
            // Storage is written before the cache; if it throws, the mashup is not cached and the
            // error names it.
            factory.toStorage(mashup);

            getEntityCollection().put(mashup.getName(), mashup);
            _logger.debug("*** Mashup added successfully ***..");
        }
        catch (Exception ex) {
            throw new Exception("Unable to create mashup [" + mashup.getName() + "]: " + ex.getMessage());
        }
    }

    /**
     * Builds a RootEntityList table from cached mashups; a non-null query supplies a filter and
     * sorters, both parsed against that table.
     */
    public InfoTable rawQueryMashups(int maxItems, TagCollection searchTags, String nameMask, Query query) throws Exception {
        // parse the query
        IFilter filter = null;
        ISort sorters = null;
        // The table is created before the query because parseQuery takes it as its argument.
        InfoTable mashupEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        if (query != null) {
            query.parseQuery(mashupEntries);
            filter = query.getFilters();
            sorters = query.getSorters();
        }

        // Add the wild card filter
        if (StringUtilities.isNonEmpty(nameMask)) {
            // With a mask, any query filter and a LikeFilter on name are joined in an
            // AndFilterCollection, so a row must pass both; with no query filter, the mask is the
            // only filter. resolveFields is then run against the table's data shape.
            AndFilterCollection combinedFilter = new AndFilterCollection();
            if (filter != null) {
                combinedFilter.addFilter(filter);
            }
            combinedFilter.addFilter(new LikeFilter("name", nameMask, true, true, false));
            filter = combinedFilter;
            filter.resolveFields(mashupEntries.getDataShape());
        }

        int nItemCount = 0;
        try {
            for (RootEntity entity : getEntityCollection().values()) {
                Mashup mashup = (Mashup) entity;
                // The tag test runs for every mashup before any filter, with searchTags passed
                // exactly as the caller gave it.
                if (!mashup.getTags().matches(searchTags))
                    continue;

                // Filters are evaluated against this value collection, so only name, description,
                // isSystemObject and tags can be filtered on here.
                ValueCollection mashupEntryValues = new ValueCollection();
                mashupEntryValues.put("name", new StringPrimitive(mashup.getName()));
                mashupEntryValues.put("description", new StringPrimitive(mashup.getDescription()));
                mashupEntryValues.put("isSystemObject", new BooleanPrimitive(mashup.isSystemObject()));
                mashupEntryValues.put("tags", new TagCollectionPrimitive(mashup.getTags()));

                // apply any filter that has been passed in
                if (filter != null) {
                    if (filter.evaluateFilter(mashupEntryValues)) {
                        mashupEntries.addRow(mashupEntryValues);

                        // see if we have hit our max items threshold
                        ++nItemCount;
                        // The count rises only for rows actually added, and the test follows the
                        // add: with maxItems 0, the first matching row is added, nItemCount
                        // becomes 1, 1 >= 0 and the loop stops, so one row is returned.
                        if (nItemCount >= maxItems)
                            break;
                    }
                }
                else {
                    mashupEntries.addRow(mashupEntryValues);

                    // see if we have hit our max items threshold
                    ++nItemCount;
                    if (nItemCount >= maxItems)
                        break;
                }
            }
        }
        catch (Exception ex) {
            // Only errors raised during the scan are wrapped; errors from parseQuery or
            // resolveFields above propagate unchanged.
            throw new Exception("Unable to query mashups : " + ex.getMessage());
        }

        // apply the sorters
        if (sorters == null) {
            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("name", true, false));
            mashupEntries.sortRows(sorts);
        }
        else {
            mashupEntries.sortRows(sorters);
        }
        return mashupEntries;
    }

    public InfoTable QueryMashups(Double maxItems, TagCollection searchTags, String nameMask, JSONObject queryObj) throws Exception {
        // A null maxItems becomes 500; intValue truncates, so 12.9 gives 12.
        if (maxItems == null) maxItems = new Double(500);
        Query query = null;
        // With no queryObj, rawQueryMashups gets a null query, and only searchTags and nameMask
        // filter the rows.
        if (queryObj != null) query = new Query(queryObj);
        return rawQueryMashups(maxItems.intValue(), searchTags, nameMask, query);
    }

    /**
     * Takes no query object and always sorts by name; includePermissions selects the
     * RootEntityListWithPermissions shape and adds read, update and delete values to each row.
     */
    public InfoTable QueryMashupsByType(String mashupType, String maskString, TagCollection searchTags, int maxItems, boolean includePermissions) throws Exception {
        InfoTable mashupEntries;
        if (includePermissions) {
            mashupEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityListWithPermissions");
        }
        else {
            mashupEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        }

        // Add the wild card filter
        LikeFilter nameFilter = null;
        if (maskString != null) {
            nameFilter = new LikeFilter("name", maskString, true, true, false);
            // The mask is resolved against whichever data shape was chosen above.
            nameFilter.resolveFields(mashupEntries.getDataShape());
        }

        int nItemCount = 0;
        HashSet<String> mashupTypes = null;

        // check the mashup types if present.
        // they would be ";" separated
        if (StringUtilities.isNonEmpty(mashupType)) {
            mashupTypes = new HashSet<String>();
            // Types are split on ';' without trimming and matched by exact set membership, so
            // "A;B" admits mashups of type "A" or "B", while "A; B" needs the type " B" with a
            // leading space.
            String[] sTypes = mashupType.split(";");
            for (String s : sTypes) {
                mashupTypes.add(s);
            }
        }
        try {
            for (RootEntity entity : getEntityCollection().values()) {
                Mashup mashup = (Mashup) entity;

                if (mashupTypes != null) {
                    if (!mashupTypes.contains(mashup.getMashupType())) {
                        continue;
                    }
                }

                ValueCollection mashupEntryValues = new ValueCollection();
                mashupEntryValues.put("name", new StringPrimitive(mashup.getName()));
                mashupEntryValues.put("description", new StringPrimitive(mashup.getDescription()));
                mashupEntryValues.put("isSystemObject", new BooleanPrimitive(mashup.isSystemObject()));
                mashupEntryValues.put("tags", new TagCollectionPrimitive(mashup.getTags()));

                // Rejection order is type, then name mask against the row values, then tags; here
                // a null searchTags skips the tag test entirely.
                if (nameFilter != null && !nameFilter.evaluateFilter(mashupEntryValues))
                    continue;

                if (searchTags != null && !mashup.getTags().matches(searchTags))
                    continue;

                if (includePermissions) {
                    // Each check reports denial by throwing, and the empty catch turns that into
                    // false, so a denied right becomes a false value instead of dropping the row
                    // or failing the query.
                    boolean bRead = false;
                    try {
                        this.checkReadPermission(mashup, false);
                        bRead = true;
                    } catch (Exception eAuthorization) {
                    }
                    boolean bUpdate = false;
                    try {
                        this.checkUpdatePermission(mashup, false);
                        bUpdate = true;
                    } catch (Exception eAuthorization) {
                    }
                    boolean bDelete = false;
                    try {
                        this.checkDeletePermission(mashup, false);
                        bDelete = true;
                    } catch (Exception eAuthorization) {
                    }

                    // Column keys are the lowercased enum names; for example, PermissionTypes.Read
                    // gives "read".
                    mashupEntryValues.put(PermissionTypes.Read.name().toLowerCase(), new BooleanPrimitive(bRead));
                    mashupEntryValues.put(PermissionTypes.Update.name().toLowerCase(), new BooleanPrimitive(bUpdate));
                    mashupEntryValues.put(PermissionTypes.Delete.name().toLowerCase(), new BooleanPrimitive(bDelete));
                }

                mashupEntries.addRow(mashupEntryValues);

                // see if we have hit our max items threshold
                ++nItemCount;
                // As in rawQueryMashups, the limit is tested after adding, so a maxItems of 0 or
                // less still returns one row when any mashup passes.
                if (nItemCount >= maxItems)
                    break;
            }
        }
        catch (Exception ex) {
            throw new Exception("Unable to query mashups : " + ex.getMessage());
        }
        // The name sort comes after the cut, so which mashups are kept depends on the collection's
        // iteration order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true, false));
        mashupEntries.sortRows(sorts);
        return mashupEntries;
    }
}

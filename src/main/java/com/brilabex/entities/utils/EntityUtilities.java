package com.brilabex.entities.utils;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

public class EntityUtilities 
{    
    public static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
    public static final String TYPE_ENTITYNETWORK = "EntityNetwork";
    
    public static final int MAX_NETWORK_DEPTH = 20;
    
    /**
     * Adds a configuration change item to the entity change log
     * @param entity
     * @param change
     * @throws Exception
     */
    public static void addConfigurationChange(RootEntity entity, ConfigurationChange change) throws Exception
    {    
        // The change log lives in the node property "configurationChanges" as a JSON array string.
        // A null value means nothing has been logged yet, so an empty collection is used.
        String configChanges  = (String)NodeUtilities.getPropertyFromID(entity.getID(), "configurationChanges", null);
        ConfigurationChangeCollection changes;
        
        if(configChanges != null)
            changes = ConfigurationChangeCollection.fromJSON(JSONUtilities.readJSONArray(configChanges));
        else
            changes = new ConfigurationChangeCollection();
        
        // The new change goes at the end of the existing list, and the whole array is then written
        // back in one piece. Each call therefore reads and rewrites the full history.
        changes.add(change);
        
        NodeUtilities.setPropertyFromID(entity.getID(), "configurationChanges", JSONUtilities.writeJSONArray(changes.toJSON()));
    }
       
    /**
     * Retrieves an infotable containing all entity configuration changes
     * @param entity
     * @throws Exception
     */
    public static InfoTable getConfigurationChangeHistory(RootEntity entity) throws Exception
    {    
        // The table is built from the ConfigurationChange type so that its columns match the
        // fields produced by ConfigurationChange.toValueCollection().
        InfoTable configurationChanges = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChange);
        
        String configChanges  = (String)NodeUtilities.getPropertyFromID(entity.getID(), "configurationChanges", null);
        ConfigurationChangeCollection changes;
        
        if(configChanges != null)
            changes = ConfigurationChangeCollection.fromJSON(JSONUtilities.readJSONArray(configChanges));
        else
            changes = new ConfigurationChangeCollection();
        
        for(ConfigurationChange change : changes)
        {
            ValueCollection values = change.toValueCollection();
            configurationChanges.addRow(values);
        }
        
        // Rows are added in stored order and then re-sorted on timestamp. Callers should rely on
        // the sort, not on the order in which changes were logged.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("timestamp", false));
        configurationChanges.sortRows(sorts);
        
        return configurationChanges;
    }
    
    /**
     * Get a collection of entity references to all immediate outgoing dependencies
     * @return
     */
    public static EntityReferenceTypeMap getOutgoingDependencies(RootEntity entity)
    {
        return getOutgoingDependenciesForEntity(new EntityReference(entity));
    }
    
    /**
     * Get a collection of entity references to all immediate incoming dependencies
     * @return
     */
    public static EntityReferenceTypeMap getIncomingDependencies(RootEntity entity)
    {
        return getIncomingDependenciesForEntity(new EntityReference(entity));
    }
    
    /**
     * Returns true if entity has one or more immediate outgoing dependencies
     * @return
     */
    public static boolean hasOutgoingDependencies(RootEntity entity)
    {
        return hasOutgoingDependenciesForEntity(new EntityReference(entity));
    }
    
    /**
     * Return true if entity has one or more immediate incoming dependencies
     * @return
     */
    public static boolean hasIncomingDependencies(RootEntity entity)
    {       
        return hasIncomingDependenciesForEntity(new EntityReference(entity));
    }
    
    /**
     * Returns an entity reference collection of all incoming dependencies to this entity
     * @param entityReference
     * @return
     */
    public static EntityReferenceTypeMap getIncomingDependenciesForEntity(EntityReference entityReference) 
    {
        // Incoming dependencies come from the manager-wide dependency relationships. Outgoing ones
        // are read from the referenced entity itself.
        return BrilaBexEntityManager.getInstance().getDependencyRelationships().getEntityReferenceTypeMap(entityReference);
    }
    
    /**
     * Return true if these are incoming dependencies to this entity
     * @param entityReference
     * @return
     */
    public static boolean hasIncomingDependenciesForEntity(EntityReference entityReference) 
    {
        return CollectionUtilities.isNonEmpty(getIncomingDependenciesForEntity(entityReference));
    }
    
    /**
     * Returns an enity collection of all outgoing dependencies for this entity
     * @param entityReference
     * @return
     */
    public static EntityReferenceTypeMap getOutgoingDependenciesForEntity(EntityReference entityReference) 
    {                
        return entityReference.getReference().getDependencies();
    }
    
    /**
     * Return true if these are outgoing dependencies to this entity
     * @param entityReference
     * @return
     */
    public static boolean hasOutgoingDependenciesForEntity(EntityReference entityReference) 
    {
        return CollectionUtilities.isNonEmpty(getOutgoingDependenciesForEntity(entityReference));
    }
    
    /**
     * Returns designed entity dependencies as an infotable (no nesting)
     * @param entity
     * @param maxItems
     * @return
     * @throws Exception
     */
    public static InfoTable getOutgoingDependenciesAsInfoTable(RootEntity entity ,int maxItems) throws Exception
    {        
        // This is a flat list of direct dependencies only, with no children column, so it uses the
        // EntityDescriptor data shape.
        EntityReferenceTypeMap dependencies = getOutgoingDependencies(entity);
        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYDESCRIPTOR);

        int nItems = 0;
        for(EntityReference dependency : dependencies.getEntityCollection())
        {
            EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
            
            it.addRow(entityDescriptor.toValueCollection());
            
            // The row is added before the count is checked. With maxItems of 3 there are at most 3
            // rows, but a maxItems of 0 or less still gives one row whenever any dependency
            // exists.
            if(++nItems >= maxItems)
                break;
        }                        

        return it;
    }
    
    /**
     * Returns designed entity dependencies as an infotable (no nesting)
     * @param entity
     * @param maxItems
     * @return
     * @throws Exception
     */
    public static InfoTable getIncomingDependenciesAsInfoTable(RootEntity entity ,int maxItems) throws Exception
    {        
        EntityReferenceTypeMap dependencies = getIncomingDependencies(entity);
        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYDESCRIPTOR);
        
        int nItems = 0;
        for(EntityReference dependency : dependencies.getEntityCollection())
        {
            EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
            
            it.addRow(entityDescriptor.toValueCollection());
            
            // The row is added before the count is checked, so a maxItems of 0 or less still gives
            // one row whenever any dependency exists.
            if(++nItems >= maxItems)
                break;
        }                        
        
        return it;
    }
    
    /**
     * Returns all dependencies for this entity in the form of a collection.
     * @param entity
     * @return
     */
    public static EntityReferenceTypeMap getAllIncomingDependencies(RootEntity entity) throws Exception
    {
        // Entries are collected into a single map with no per-level structure. Each direct
        // dependency is added, then walked from level 0.
        EntityReferenceTypeMap allDependencies = new EntityReferenceTypeMap();        
            
        //Get the immediate dependencies
        EntityReferenceTypeMap dependencies = getIncomingDependencies(entity);        
        
        for(EntityReference dependency : dependencies.getEntityCollection())
        {                                        
            //Add the dependent child to the collection
            allDependencies.addMember(dependency);
            
            //Get any incoming dependencies for the entity
            loadIncomingDependencies(allDependencies, dependency, 0);
        }
        
        return allDependencies;
    }
                
    /**
     * Recusively searches for incoming dependencies and loads the children
     * @param dependencies
     * @param dependentChild
     * @throws Exception
     */
    private static void loadIncomingDependencies(EntityReferenceTypeMap dependencies, EntityReference dependentChild, int level) throws Exception
    {
        // Entries already in the map are not walked again, which ends a cycle. Each child is
        // expanded one level below its parent. Once the level passes MAX_NETWORK_DEPTH, children
        // are still added but not expanded.
        EntityReferenceTypeMap children = getIncomingDependenciesForEntity(dependentChild);
        for(EntityReference dependency : children.getEntityCollection())
        {
            if(dependencies.containsMember(dependency))
                continue;
            dependencies.addMember(dependency);
            
            //Allow us to traverse up to 20 levels deep before killing search (avoids recursive issues)
            if(level <= MAX_NETWORK_DEPTH)
            {
                loadIncomingDependencies(dependencies, dependency, level + 1);
            }
        }
    }
    
    /**
     * Returns all dependencies for this entity in the form of a collection.
     * @param entity
     * @return
     */
    public static EntityReferenceTypeMap getAllOutgoingDependencies(RootEntity entity) throws Exception
    {
        EntityReferenceTypeMap allDependencies = new EntityReferenceTypeMap();        
            
        //Get the immediate dependencies
        EntityReferenceTypeMap dependencies = getOutgoingDependencies(entity);        
        
        for(EntityReference dependency : dependencies.getEntityCollection())
        {                                        
            //Add the dependent child to the collection
            allDependencies.addMember(dependency);
            
            //Get any outgoing dependencies for the entity
            loadOutgoingDependencies(allDependencies, dependency, 0);
        }
        
        return allDependencies;
    }
    
    /**
     * Recursively searches for outgoing dependencies and loads the children
     * @param dependencies
     * @param dependentChild
     * @throws Exception
     */
    private static void loadOutgoingDependencies(EntityReferenceTypeMap dependencies, EntityReference dependentChild, int level) throws Exception
    {
        // Same walk as the incoming one. Each child is walked one level below its parent, and
        // entries already in the map are not walked again.
        EntityReferenceTypeMap children = getOutgoingDependenciesForEntity(dependentChild);
        for(EntityReference dependency : children.getEntityCollection())
        {
            if(dependencies.containsMember(dependency))
                continue;
            dependencies.addMember(dependency);
            
            //Allow us to traverse up to 20 levels deep before killing search (avoids recursive issues)
            if(level <= MAX_NETWORK_DEPTH)
            {
                loadOutgoingDependencies(dependencies, dependency, level + 1);
            }
        }
    }
    
    /**
     * Retrieves all dependencies from a single dependent node as an infotable, up to maxDepth levels
     * @param entity
     * @param maxItems
     * @param maxDepth
     * @return
     * @throws Exception
     */
    public static InfoTable getOutgoingDependencyNetworkAsInfoTable(RootEntity entity, int maxItems , int maxDepth) throws Exception
    {        
        EntityReferenceTypeMap dependencies = getOutgoingDependencies(entity);

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYNETWORK);
        
        int nItems = 0;
        for(EntityReference dependency : dependencies.getEntityCollection())
        {
            EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
            
            ValueCollection values = entityDescriptor.toValueCollection();
            // Each top-level row carries its own nested table, built from level 0. maxItems limits
            // each level separately, not the total across the tree.
            values.put("children",new InfoTablePrimitive(loadOutgoingDependenciesAsInfoTable(dependency, 0, maxItems, maxDepth)));
            it.addRow(values);
            
            if(++nItems >= maxItems)
                break;
        }                        
         
        //Sort our return
        SortCollection sorts = new SortCollection();
        // Sorting happens after the maxItems cut. Which entries are kept depends on the map's
        // iteration order, not on the type/name order shown.
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        it.sortRows(sorts);
        
        return it;
    }
    
    /**
     * Loads all dependencies of this entity up to N deep.
     * @param dependentChild
     * @param level
     * @return
     * @throws Exception
     */
    private static InfoTable loadOutgoingDependenciesAsInfoTable(EntityReference dependentChild, int level, int maxItems, int maxDepth) throws Exception
    {        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYNETWORK);
        
        int nItems = 0;
               
        EntityReferenceTypeMap dependencies = getOutgoingDependenciesForEntity(dependentChild);        
        for(EntityReference dependency : dependencies.getEntityCollection())
        {
            EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
            
            ValueCollection values = entityDescriptor.toValueCollection();
            
            // Expansion needs the level to be within both the fixed cap of 20 and the caller's
            // maxDepth. Every child of a node is expanded at the next level down.
            if(level <= MAX_NETWORK_DEPTH && level <= maxDepth)
            {            
                values.put("children",new InfoTablePrimitive(loadOutgoingDependenciesAsInfoTable(dependency, level + 1, maxItems, maxDepth)));
            }
            else //Add an empty infotable
            {
                // An empty table keeps the "children" column filled on every row, so consumers see
                // the same shape at the leaves.
                values.put("children",new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYNETWORK)));
            }
            it.addRow(values);
            
            if(++nItems >= maxItems)
                break;
        }
        
        //Sort our return
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        it.sortRows(sorts);
                        
        return it;
    }
    
    /**
     * Retrieves all dependencies from a single dependent node as an infotable, up to maxDepth levels
     * @param entity
     * @param maxItems
     * @param maxDepth
     * @return
     * @throws Exception
     */
    public static InfoTable getIncomingDependencyNetworkAsInfoTable(RootEntity entity, int maxItems , int maxDepth) throws Exception
    {        
        EntityReferenceTypeMap dependencies = getIncomingDependencies(entity);
        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYNETWORK);
        
        int nItems = 0;
        for(EntityReference dependency : dependencies.getEntityCollection())
        {
            EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
            
            ValueCollection values = entityDescriptor.toValueCollection();
            // Top-level rows start their nested tables at level 0. maxItems applies to each nested
            // level on its own.
            values.put("children",new InfoTablePrimitive(loadIncomingDependenciesAsInfoTable(dependency, 0, maxItems, maxDepth)));

            it.addRow(values);
            
            if(++nItems >= maxItems)
                break;
        }                        
       
        //Sort our return
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        it.sortRows(sorts);
                
        return it;
    }
    
    /**
     * Loads all dependencies of this entity up to N deep.
     * @param dependentChild
     * @param level
     * @return
     * @throws Exception
     */
    private static InfoTable loadIncomingDependenciesAsInfoTable(EntityReference dependentChild, int level, int maxItems, int maxDepth) throws Exception
    {        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYNETWORK);

        int nItems = 0;
        
        EntityReferenceTypeMap dependencies = getIncomingDependenciesForEntity(dependentChild);
        for(EntityReference dependency : dependencies.getEntityCollection())
        {
            EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
                        
            ValueCollection values = entityDescriptor.toValueCollection();
            
            // Both limits must hold. Each child is loaded at the next level down.
            if(level <= MAX_NETWORK_DEPTH && level <= maxDepth)
            {            
                values.put("children",new InfoTablePrimitive(loadIncomingDependenciesAsInfoTable(dependency, level + 1, maxItems, maxDepth)));
            }
            else //Add an empty infotable
            {
                values.put("children",new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(EntityUtilities.TYPE_ENTITYNETWORK)));
            }
            it.addRow(values);
            
            if(++nItems >= maxItems)
                break;
        }   
        
        //Sort our return
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        it.sortRows(sorts);
        
        return it;
    }
    
    /**
     * Utility method to allow getting visibilty of an entity by string name and type
     * @param name
     * @param type
     * @return
     */
    public static boolean isVisible(String name, RelationshipTypes.BrilabexRelationshipTypes type) 
    { 
        // Returns false both when no entity has that name and when the type has no manager.
        RootEntity entity = EntityUtilities.findEntity(name, type); 
        if(entity == null) 
            return false;
        else 
            return entity.isVisible(); 
    }
    
    /**
     * Utility method used to retrieve an entity by type & name
     * @param name
     * @param type
     * @return
     */
    public static RootEntity findEntity(String name, RelationshipTypes.BrilabexRelationshipTypes type) 
    {
        RootEntity entity = null;
        // Types without a registered manager give a null manager, and in that case the method
        // returns null instead of throwing.
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
        
    	if(manager != null)
    		entity = manager.getEntity(name); 
    	
    	return entity;
    }
    
    /**
     * Transfers common entity content from one entity to another
     * @param from
     * @param to
     */
    public static void transferEntityContent(RootEntity from, RootEntity to)
    {
        // The target also takes the source's ID, so afterwards both objects carry the same
        // identity.
        to.setName(from.getName());
        to.setDescription(from.getDescription());
        to.setTags(from.getTags());
        to.setID(from.getID());
        to.setOwner(from.getOwner());
        to.setAspects(from.getAspects());
        to.setLastModifiedDate(from.getLastModifiedDate());
        to.setDocumentationContent(from.getDocumentationContent());
        to.setConfigurationData(from.getConfigurationData());
        to.setDesignTimePermissions(from.getDesignTimePermissions());
        to.setRunTimePermissions(from.getRunTimePermissions());
        to.setVisibilityPermissions(from.getVisibilityPermissions());
        to.setImportedAvatar(from.getImportedAvatar());
        to.setHomeMashup(from.getHomeMashup());
    }
}

package com.brilabex.contentmanagement;

import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.DirectoryServiceUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ResourceUtilities;
import com.brilabex.entities.utils.SubsystemUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.dependencies.DependencyUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;

/**
 * Utility class for Importing All Types of Content into a BrilaBex System
 * This process is designed to be atomic. If any errors occur processing the new entities, the system is automatically
 * rolled back to its original state
 */
public class ImportProcessor {
	
	// Logging
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ImportProcessor.class);
	
    /**
     * Per collection type, the existing entities that imported ones are about to replace, keyed by
     * name. The rollback puts these back into the manager collections and reinitializes them.
     * After a successful activated import, their old dependency relationships are removed.
     */
    ImportedEntityCollection originalEntityCollections = new ImportedEntityCollection();
    /**
     * Per collection type, imported entities refused because a same-named existing entity is a
     * system object or a non-editable extension object. They are never persisted; later only their
     * permissions, and for groups their imported members, are copied onto the existing entity.
     */
    ImportedEntityCollection systemEntityCollections = new ImportedEntityCollection();
    /**
     * Names of entities created during this import, per collection type. On success their tags are
     * persisted and their dependency relationships initialized; on failure the rollback removes
     * each name from its manager's collection.
     */
    HashMap<BrilabexRelationshipTypes,HashSet<String>> addedEntityCollections = new HashMap<>();
    /**
     * Names of existing entities whose imported replacements are persisted only after dependent
     * things are stopped, per collection type. On failure each name is swapped back to the entity
     * saved in originalEntityCollections.
     */
    HashMap<BrilabexRelationshipTypes,HashSet<String>> updatedEntityCollections = new HashMap<>();
    /**
     * Property collections of things taken before they are overwritten or deactivated, keyed by
     * thing name. Entries come from updated imported things and from dependent things. Dependent
     * things whose names appear in the import are dropped before their properties are cached, so
     * the two sources never share a key. The values are written back after initialization, both on
     * success and in the rollback.
     */
    HashMap<String,ThingPropertyCollection> updatedThingProperties = new HashMap<>();
    /**
     * Incoming dependencies of every existing entity that is being replaced, merged across all
     * types. The dependent data shapes, thing shapes, templates and things are derived from it,
     * and after an activated import each of these references gets its dependency relationships
     * rebuilt.
     */
    EntityReferenceTypeMap dependencies = new EntityReferenceTypeMap();
    /**
     * The four dependent sets start empty and are replaced once the first phase finishes. A
     * failure before that leaves them empty, so every rollback loop over them does nothing.
     */
    HashSet<DataShape> dependentDataShapes = new HashSet<>();
    HashSet<ThingShape> dependentThingShapes = new HashSet<>();
    HashSet<ThingTemplate> dependentThingTemplates = new HashSet<>();
    HashSet<Thing> dependentThings = new HashSet<>();

    
    

	/**
	 * Returns true when every step finishes; any exception instead ends in the rollback and a new
	 * "Import Failed" exception, so false is never returned. The passed collections are changed in
	 * place: temporary things, subsystems, resources and directory services are swapped for
	 * created instances, and refused entities are removed. reason goes to createEntity and
	 * updateEntity. withActivation gates the whole start-up phase and the restart part of the
	 * rollback, and importingAll also replaces collection-level permissions.
	 */
	public boolean processImport(ImportedEntityCollection importedEntityCollections, boolean withActivation, boolean importingAll, String reason) throws Exception {

        // Set only on the last line of the try block; the catch always throws, so this is true
        // whenever the method returns normally.
        boolean bSuccess = false;
        // Becomes true only after every dependent thing has been deactivated. The rollback
        // initializes and restarts dependent things only when it is set, so a failure in the first
        // phase does not touch things that were never stopped.
        boolean bDependenciesDeactivated = false;
        
        // Used for the begin and end markers; the abort marker carries the exception message
        // instead.
        String logReason = "Import";
        // Everything up to the successful return sits in this try, so an exception from any phase,
        // even after updates were persisted, reaches the same rollback.
        try {
            
            // Mark the beginning of a block of configuration changes:
            LogUtilities.getInstance().logBlockConfigurationChange(ConfigurationChangeAction.BEGIN_BLOCK_CHANGE, logReason);
            
            // First phase: for each entity type, build real instances where needed and decide for
            // each entity whether it is created now, updated later or ignored. No existing entity
            // is replaced yet, so dependents can still be stopped before anything changes under
            // them.
            _logger.info("*** Processing new entities");
            // Every pass in this method and in the rollback walks the managers in this same order,
            // so entity kinds are always handled in one consistent sequence.
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                // Used only in log messages.
                String collectionName = manager.getCollectionType().name();
                
                // Fresh bookkeeping for this type is registered in the shared maps before any
                // entity is touched. If a later type throws, the rollback finds sets for every
                // type already reached and none for the rest, which its null checks skip.
                HashSet<String> updatedEntities = new HashSet<String>();
                HashSet<String> addedEntities = new HashSet<String>();
                RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
                RootEntityCollection originalEntityCollection = new RootEntityCollection(manager.getCollectionType());
                RootEntityCollection systemEntityCollection = new RootEntityCollection(manager.getCollectionType());
                
                // From here on, updatedEntityCollections and addedEntityCollections hold a set for
                // this type even if the import carries no entities of it, which the later update
                // and tag passes rely on.
                updatedEntityCollections.put(manager.getCollectionType(), updatedEntities);
                addedEntityCollections.put(manager.getCollectionType(), addedEntities);
                originalEntityCollections.put(manager.getCollectionType(), originalEntityCollection);
                systemEntityCollections.put(manager.getCollectionType(), systemEntityCollection);
                // The imported entities of this type. The creation blocks below replace some of
                // its values in place, and the entity loop after them iterates it.
                entityCollection = importedEntityCollections.get(manager.getCollectionType());

                _logger.info("*** Processing " + collectionName);
                
                // Create thing instances first:
                if (manager instanceof ThingManager) {
                    // Each imported thing is a temporary object. createThingInstance builds the
                    // real instance, and the temporary thing's initial values are copied onto it.
                    // A creation failure is only logged, unlike the subsystem, resource and
                    // directory service blocks, which rethrow; that entry then stays in the
                    // collection as the temporary object.
                    RootEntityCollection thingCollection = importedEntityCollections.get(manager.getCollectionType());
                    if (thingCollection != null) {
                        
                        _logger.info("*** Creating thing instances for " + manager.getCollectionType().name());
                        ThingManager thingManager = (ThingManager)manager;
                        ArrayList<Thing> createdThings = new ArrayList<>();
                        for(Object item : thingCollection.values()) {
                            Thing newThing = null;
                            Thing temporaryThing = (Thing)item;
                            try {
                                newThing = ThingUtilities.createThingInstance(temporaryThing);
                                newThing.setInitialValues(temporaryThing.getInitialValues());
                                createdThings.add(newThing);
                                _logger.info("*** Created thing instance in " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                            }
                            catch(Exception eCreate) {
                                _logger.error("*** Unable to create thing instance in " + thingManager.getEntityType().name() + ": [{}] ***",temporaryThing.getName());
                            }
                        }
                        
                        // Entries are replaced only after the loop so values() is not modified
                        // while it is being iterated. Putting under the same name overwrites the
                        // temporary entry.
                        for(Thing thing : createdThings)
                            thingCollection.put(thing.getName(),thing);
                    }
                }
                
                // Create subsystem instances first:
                if (manager instanceof SubsystemManager) {
                    // Subsystems follow the same create-then-replace pattern, but a creation
                    // failure is rethrown and sends the whole import into the rollback.
                    RootEntityCollection subsystemCollection = importedEntityCollections.get(manager.getCollectionType());
                    if (subsystemCollection != null) {
                        
                        _logger.info("*** Creating subsystem instances for " + manager.getCollectionType().name());
                        SubsystemManager subsystemManager = (SubsystemManager)manager;
                        ArrayList<Subsystem> createdSubsystems = new ArrayList<>();
                        for(Object item : subsystemCollection.values()) {
                            Subsystem newSubsystem = null;
                            Subsystem temporarySubsystem = (Subsystem)item;
                            // A system subsystem is refused below ("Cannot Create System Objects"), so the running one must stay as it is
                            if (temporarySubsystem.isSystemObject() && !ThreadLocalContext.getSecurityContext().isSuperUserContext()
                                    && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount()))
                                continue;
                            // A skipped subsystem stays in the collection as its temporary object.
                            // The entity loop below then refuses it under the same conditions and
                            // removes it from the import, and its running namesake is not stopped,
                            // since only created subsystems are checked below.
                            try {
                                newSubsystem = SubsystemUtilities.createSubsystemInstance(temporarySubsystem);
                                createdSubsystems.add(newSubsystem);
                                _logger.info("*** Created subsystem instance in " + subsystemManager.getEntityType().name() + ": [{}] ***",newSubsystem.getName());
                            }
                            catch(Exception eCreate) {
                                _logger.error("*** Unable to create subsystem instance in " + subsystemManager.getEntityType().name() + ": [{}] ***",temporarySubsystem.getName());
                                throw eCreate;
                            }
                        }
                        
                        for(Subsystem subsystem : createdSubsystems)
                            subsystemCollection.put(subsystem.getName(),subsystem);
                        
                        // Stop any running subsystem that has the name of a newly created one:
                        for(Subsystem subsystem : createdSubsystems) {
                            // Each newly created subsystem has its running namesake stopped before
                            // being replaced. The new one is started only in the activation phase,
                            // and only when it is enabled and auto-start. With withActivation
                            // false, nothing in this method starts a subsystem again.
                            Subsystem runningSubsystem = subsystemManager.getEntityDirect(subsystem.getName());
                            if (runningSubsystem != null)
                                runningSubsystem.stopInternal();
                        }
                    }
                }
                
                // Resources follow the subsystem pattern: each temporary entry is replaced by a
                // created instance, and a creation failure is rethrown into the rollback.
                if (manager instanceof ResourceManager) {
                    RootEntityCollection resourceCollection = importedEntityCollections.get(manager.getCollectionType());
                    if (resourceCollection != null) {
                        
                        _logger.info("*** Creating resource instances for " + manager.getCollectionType().name());
                        ResourceManager resourceManager = (ResourceManager)manager;
                        ArrayList<Resource> createdResources = new ArrayList<>();
                        for(Object item : resourceCollection.values()) {
                            Resource newResource = null;
                            Resource temporaryResource = (Resource)item;
                            try {
                                newResource = ResourceUtilities.createResourceInstance(temporaryResource);
                                createdResources.add(newResource);
                                _logger.info("*** Created resource instance in " + resourceManager.getEntityType().name() + ": [{}] ***",newResource.getName());
                            }
                            catch(Exception eCreate) {
                                _logger.error("*** Unable to create resource instance in " + resourceManager.getEntityType().name() + ": [{}] ***",temporaryResource.getName());
                                throw eCreate;
                            }
                        }
                        
                        for(Resource resource : createdResources)
                            resourceCollection.put(resource.getName(),resource);
                    }
                }
                
                // Directory services use the same pattern, with DirectoryServiceUtilities building
                // each instance and any failure rethrown.
                if (manager instanceof DirectoryServiceManager) {
                    final RootEntityCollection directoryServiceCollection = importedEntityCollections.get(manager.getCollectionType());
                    if(directoryServiceCollection != null) {
                        _logger.info("*** Creating DirectoryService instances for " + manager.getCollectionType().name());
                        final DirectoryServiceManager directoryServiceManager = (DirectoryServiceManager)manager;
                        final ArrayList<DirectoryService> createdDirectoryServices = new ArrayList<>();
                        for(final Object item : directoryServiceCollection.values()) {
                            final DirectoryService tempDirectoryService = (DirectoryService)item;
                            try {
                                final DirectoryService newDirectoryService = DirectoryServiceUtilities.createInstance(tempDirectoryService);
                                createdDirectoryServices.add(newDirectoryService);
                                _logger.info("*** Created new DirectoryService instance in " + directoryServiceManager.getEntityType().name() + ": [{}] ***",newDirectoryService.getName());
                            }
                            catch(Exception eCreate) {
                                _logger.error("*** Unable to create DirectoryService instance in " + directoryServiceManager.getEntityType().name() + ": [{}] ***",tempDirectoryService.getName());
                                throw eCreate;
                            }
                        }
                        
                        for(final DirectoryService ds : createdDirectoryServices)
                        	directoryServiceCollection.put(ds.getName(),ds);
                    }
                }
                
                // Iterate through all the new entities for the current type:
                ArrayList<String> entitiesToRemove = new ArrayList<String>();
                // Entities to drop are gathered in entitiesToRemove and removed after this loop,
                // because removing from the collection while iterating its values would disturb
                // the iteration.
                for(Object rawEntity : entityCollection.values()) {
                    boolean doImport = true;
                    RootEntity entity = (RootEntity)rawEntity;
                                              
                    _logger.info("Processing " + manager.getCollectionType().name() + " " + entity.getName());
                    
                    // Looked up by name in the manager: null means the entity will be created,
                    // otherwise the imported one will replace it.
                    RootEntity existingEntity = manager.getEntityDirect(entity.getName());
                    
                    // Don't import system/extension objects that already exists unless we are doing an internal development import
                    // and have administrator permissions. 
                    if (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) {
                        // The four checks in this block are skipped only for an administrative
                        // account in internal development mode. Otherwise, a non-superuser
                        // importing over an existing system object has the import refused. The
                        // entity is still kept in systemEntityCollection so its permissions can be
                        // copied onto the existing object later.
                        if ((existingEntity != null) && (existingEntity.isSystemObject()) && (!ThreadLocalContext.getSecurityContext().isSuperUserContext())) {
                            _logger.warn("Cannot Overwrite System Objects : Ignoring Imported Object Except for Permissions " + manager.getEntityType().name() + " [" + entity.getName() + "]");
                            doImport = false;
                            systemEntityCollection.put(entity.getName(), entity);
                        }
                        
                        // A non-editable existing extension object is treated like a system
                        // object: refused and queued for the permission transfer. An editable
                        // extension object passes this test and the later one only blocks
                        // superusers, so a non-superuser may overwrite an editable extension
                        // object.
                        if ((existingEntity != null) && (existingEntity.isExtensionObject()) && !existingEntity.isEditableExtensionObject() && 
                            !ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
                            
                            _logger.warn("Cannot Overwrite Extension Objects : Ignoring Imported Object Except for Permissions " + manager.getEntityType().name() + " [" + entity.getName() + "]");
                            doImport = false;
                            systemEntityCollection.put(entity.getName(), entity);
                        }
                        
                        // An imported entity flagged as system is refused for non-superusers
                        // whether or not it exists. It is not put into systemEntityCollection
                        // here, so a brand-new system entity contributes no permissions at all.
                        if ((entity.isSystemObject()) && (!ThreadLocalContext.getSecurityContext().isSuperUserContext())) {
                            _logger.warn("Cannot Create System Objects : Ignoring Imported Object " + manager.getEntityType().name() + " [" + entity.getName() + "]");
                            doImport = false;
                        }
                        
                        // Only creation is blocked here: an extension entity with no existing
                        // counterpart is refused, while one replacing an existing entity is left
                        // to the checks above.
                        if ((existingEntity == null) && (entity.isExtensionObject() || entity.isEditableExtensionObject()) && !ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
                            _logger.warn("Cannot Create Extension Objects : Ignoring Imported Object " + manager.getEntityType().name() + " [" + entity.getName() + "]");
                            doImport = false;
                        }
                    }

                    // If an editable system object exists and we are super user, ignore the system object. We are looking to overwite the editable object, not a user override of the system object:
                    if ((existingEntity != null) && (existingEntity.isEditableSystemObject()) && (ThreadLocalContext.getSecurityContext().isSuperUserContext())) {
                        // For a superuser an existing editable system object wins over the
                        // imported entity, however the imported one is flagged. The imported
                        // entity is dropped without any permission transfer.
                        _logger.warn("Editable System Object Already Exists: Ignoring System Imported Object " + manager.getEntityType().name() + " [" + entity.getName() + "]");
                        doImport = false;
                    }
                                        
                    // If an editable extension  object exists and we are super user, ignore the extension object:
                    if ((existingEntity != null) && existingEntity.isEditableExtensionObject() && ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
                        // The same rule for editable extension objects under a superuser: the
                        // existing one is kept and the imported one dropped.
                        _logger.warn("Editable Extension Object Already Exists: Ignoring System Imported Object " + manager.getEntityType().name() + " [" + entity.getName() + "]");
                        doImport = false;
                    }
                    
                    if (doImport) {
                        // New entities are pre-initialized and created immediately, since nothing
                        // existing depends on them yet. Their names go into addedEntities so the
                        // rollback can remove them and the success path can persist their tags.
                        if (existingEntity == null) {
                            entity.preInitializeEntity();
                            manager.createEntity(entity,reason,false);
                            _logger.info("Successfully added " + manager.getEntityType().name() + " [" + entity.getName() + "]");          
                            addedEntities.add(entity.getName());
                        }
                        else {
                        	// If importing a system object and allowed to, transfer permissions not overwritten over:
                        	if (entity.isSystemObject() && ThreadLocalContext.isImportActive()) {
                        		// Before the imported system object replaces the existing one, the
                        		// existing entity's permissions are merged into it, and for a
                        		// thing template its instance permissions too. Permissions that
                        		// the import does not carry therefore survive the later update.
                        		entity.mergePermissions(existingEntity);
                        		if (entity instanceof ThingTemplate)
                        			((ThingTemplate)entity).mergeInstancePermissions((ThingTemplate)existingEntity);
                        	}
                        	
                            // Updates are deferred: the existing entity is saved for the rollback,
                            // its incoming dependencies are merged into dependencies, and only its
                            // name is recorded. The imported entity is persisted in the update
                            // pass, after dependents are stopped.
                            originalEntityCollection.put(existingEntity.getName(),existingEntity);
                            dependencies.addMembers(EntityUtilities.getAllIncomingDependencies(existingEntity).getEntityCollection());
                            // For a thing, the existing thing's properties are cached under the
                            // same name right after this, so their values can be written onto the
                            // replacement once it initializes.
                            updatedEntities.add(entity.getName());
                            
                            // If updating a thing instance, transfer property values before overwrite:
                            if (entity instanceof Thing)
                                updatedThingProperties.put(entity.getName(), ((Thing)existingEntity).getProperties());
                        }
                    }
                    else
                        entitiesToRemove.add(entity.getName());
                }
                
                // Remove any entities that were marked for removal:
                for(String entityToRemove : entitiesToRemove) {
                    // Removal means later passes, such as persisting, validation, initialization
                    // and start, never see a refused entity. Refused entities over protected
                    // existing objects still sit in systemEntityCollections for the permission
                    // transfer.
                    ImportProcessor._logger.warn("Ignoring " + manager.getEntityType().name() + " [" + entityToRemove + "]");
                    entityCollection.remove(entityToRemove);
                }   
            }
            // At this point new entities exist, updates are only queued, and the import
            // collections hold just the entities that will be persisted.
            _logger.info("*** Initial import of entities completed successfully");
            
            // Now that the import has processed, we deactivate and prepare the entities for updating:
            _logger.info("*** Deactivating dependent things...");
            
            // Get all dependent entities that we interact with later:
            dependentDataShapes = DependencyUtilities.getDependentDataShapes(dependencies);
            // The dependent entities of each kind are computed from the merged incoming
            // dependencies of all replaced entities.
            dependentThingShapes = DependencyUtilities.getDependentThingShapes(dependencies);
            dependentThingTemplates = DependencyUtilities.getDependentThingTemplates(dependencies);
            dependentThings = DependencyUtilities.getDependentThings(dependencies);
            
            // We don't need to re-process the original imported entities since those are already ready to go
            // We only need to re-process affected entities that were not imported:
            ArrayList<DataShape> dataShapesToRemove = new ArrayList<>();
            // Dependents that are themselves in the import are dropped by name, since the import
            // passes already update, validate and start them. Example: if thing T depends on an
            // updated template and T is also in the imported Things, T leaves dependentThings. A
            // second loop removes them so the HashSet is not changed while being iterated.
            for(DataShape dataShape : dependentDataShapes) {
                RootEntityCollection entityCollection = importedEntityCollections.get(BrilabexRelationshipTypes.DataShapes);
                if (entityCollection.containsKey(dataShape.getName()))
                    dataShapesToRemove.add(dataShape);
            }
            for(DataShape dataShape : dataShapesToRemove)
                dependentDataShapes.remove(dataShape);
            
            // Same pruning for thing shapes, matched by name against the imported ThingShapes
            // collection.
            ArrayList<ThingShape> thingShapesToRemove = new ArrayList<>();
            for(ThingShape thingShape : dependentThingShapes) {
                RootEntityCollection entityCollection = importedEntityCollections.get(BrilabexRelationshipTypes.ThingShapes);
                if (entityCollection.containsKey(thingShape.getName()))
                    thingShapesToRemove.add(thingShape);
            }
            for(ThingShape thingShape : thingShapesToRemove)
                dependentThingShapes.remove(thingShape);
            
            // Same pruning for thing templates against the imported ThingTemplates collection.
            ArrayList<ThingTemplate> thingTemplatesToRemove = new ArrayList<>();
            for(ThingTemplate thingTemplate : dependentThingTemplates) {
                RootEntityCollection entityCollection = importedEntityCollections.get(BrilabexRelationshipTypes.ThingTemplates);
                if (entityCollection.containsKey(thingTemplate.getName()))
                    thingTemplatesToRemove.add(thingTemplate);
            }
            for(ThingTemplate thingTemplate : thingTemplatesToRemove)
                dependentThingTemplates.remove(thingTemplate);
            
            // After this pruning, dependentThings and the imported things share no names, which
            // keeps their cached property entries apart.
            ArrayList<Thing> thingsToRemove = new ArrayList<>();
            for(Thing thing : dependentThings) {
                RootEntityCollection entityCollection = importedEntityCollections.get(BrilabexRelationshipTypes.Things);
                if (entityCollection.containsKey(thing.getName()))
                    thingsToRemove.add(thing);
            }
            for(Thing thing : thingsToRemove)
                dependentThings.remove(thing);
            
            // Cache property values for transfer:
            for(Thing thing : dependentThings) 
                updatedThingProperties.put(thing.getName(),thing.getProperties());
            
            // Deactivate the dependent things before updating:
            for(Thing thing : dependentThings) {
                // Dependent things are stopped one by one before any update is persisted. Their
                // property values were cached just above, so they can be restored when the things
                // are initialized again.
                _logger.info("*** Deactivating Dependent Thing " + thing.getName() + "...");
                thing.deactivate();
            }
            // From here on the rollback knows dependent things are stopped and must restart them.
            bDependenciesDeactivated = true;
            
            // Now that all entities are deactivated, we can update anything that was updated during the import process:
            _logger.info("*** Persisting updated entities...");
            // Second pass: each deferred update is persisted. The first phase registered an
            // updated set for every manager's type, so the lookup below finds one.
            // Pre-initialization runs before updateEntity, the same order used for created
            // entities.
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                RootEntityCollection entityCollection = importedEntityCollections.get(manager.getCollectionType());
                if (entityCollection != null) {
                    
                    // For all updated entities, persist their relationships:
                    HashSet<String> updatedEntities = updatedEntityCollections.get(manager.getCollectionType());
                    for(Object entity : entityCollection.values()) {
                        RootEntity rootEntity = (RootEntity)entity;
                        // Only names queued as updates are persisted here. Created entities were
                        // persisted in the first phase, and refused ones are no longer in the
                        // collection.
                        if (updatedEntities.contains(rootEntity.getName())) {
                            _logger.info("Updating " + manager.getEntityType().name() + " [" + rootEntity.getName() + "]");
                            rootEntity.preInitializeEntity();
                            manager.updateEntity(rootEntity,reason,false);
                            _logger.info("Successfully persisted relationships for updated " + manager.getEntityType().name() + " [" + rootEntity.getName() + "]");
                        }
                    }
                }
            }
            
            // Pre-initialize all dependent entities that were not imported:
            for(DataShape dataShape : dependentDataShapes) {
                // Dependents that were not imported are pre-initialized in the order data shapes,
                // thing shapes, templates, things, the same order later used for their validation
                // and initialization.
                _logger.info("*** Initializing Dependent Data Shape " +dataShape.getName());
                dataShape.preInitializeEntity();
            }
            
            for(ThingShape thingShape : dependentThingShapes) {
                _logger.info("*** Initializing Dependent Thing Shape " +thingShape.getName());
                thingShape.preInitializeEntity();
            }

            for(ThingTemplate thingTemplate : dependentThingTemplates) {
                _logger.info("*** Initializing Dependent Thing Template " +thingTemplate.getName());
                thingTemplate.preInitializeEntity();
            }
            
            for(Thing thing : dependentThings) {
                _logger.info("*** Initializing Dependent Thing " +thing.getName());
                thing.preInitializeEntity();
            }
            
            _logger.info("*** Pre-initialization of entities completed successfully");
            
            // Validate the configuration of the imported entities against the import:
            _logger.info("*** Validating newly imported entities...");
            // Each imported entity is validated against the whole import, so references among
            // imported entities can be resolved. An exception from any validation goes to the
            // catch block, which swaps the already persisted updates back.
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                RootEntityCollection entityCollection = importedEntityCollections.get(manager.getCollectionType());
                if (entityCollection != null) {
                    for(Object entity : entityCollection.values()) {
                        ((RootEntity)entity).validateConfiguration(importedEntityCollections);
                        _logger.info("Successfully validated " + manager.getEntityType().name() + " [" + ((RootEntity)entity).getName() + "]");
                    }
                }
            }
            _logger.info("*** Validation of imported entities completed successfully");
            
            // Perform validation on dependent entities:
            _logger.info("*** Validating dependendent entities...");
            
            // Dependents are validated against the import as well, since they reference entities
            // that were just replaced.
            for(DataShape dataShape : dependentDataShapes) {
                _logger.info("*** Validating Dependent Data Shape " +dataShape.getName());
                dataShape.validateConfiguration(importedEntityCollections);
            }
            
            for(ThingShape thingShape : dependentThingShapes) {
                _logger.info("*** Validating Dependent Thing Shape " +thingShape.getName());
                thingShape.validateConfiguration(importedEntityCollections);
            }
            
            for(ThingTemplate thingTemplate : dependentThingTemplates) {
                _logger.info("*** Validating Dependent Thing Template " +thingTemplate.getName());
                thingTemplate.validateConfiguration(importedEntityCollections);
            }
            
            for(Thing thing : dependentThings) {
                _logger.info("*** Validating Dependent Thing " +thing.getName());
                thing.validateConfiguration(importedEntityCollections);
            }
            
            _logger.info("*** Validation of dependent entities completed successfully");
            
            // Transfer imported permissions to the existing system and extension objects that were not overwritten:
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                // Permission transfer for refused entities: design-time, run-time and, for
                // instance-securable entities, instance permissions are added one by one to the
                // live entity of the same name. A failed add is only logged, so one rejected
                // permission does not abort the import.
                RootEntityCollection entityCollection = systemEntityCollections.get(manager.getCollectionType());
                if (entityCollection != null) {
                    
                    for(Object entity : entityCollection.values()) {
                        RootEntity rootEntity = (RootEntity)entity;
                        // The live entity is fetched again because systemEntityCollections holds
                        // the imported copy, which was never persisted.
                        RootEntity existingEntity = manager.getEntityDirect(rootEntity.getName());
                        if (existingEntity != null) {
                            
                            // Take new design time permissions and assign them to the existing system object:
                            for(PermissionTypes permissionType : rootEntity.getDesignTimePermissions().getPermissions().keySet()) {
                                // Design-time permissions are grouped by permission type, and each
                                // assigned permission is added under that type.
                                AssignedPermissionCollection permissions = rootEntity.getDesignTimePermissions().getPermissions().get(permissionType);
                                for(Permission permission : permissions.values()) {
                                    try {                                       
                                        existingEntity.addDesignTimePermission(permissionType, permission);
                                    }
                                    catch(Exception eDesignTimePermission) {
                                        _logger.warn("*** Unable to assign design time permission [" + permissionType.name() + "] for [" + permission.getPrincipal().getName() + "] to [" + rootEntity.getName() + "] : " + eDesignTimePermission.getMessage());                             
                                    }
                                }
                            }
                            
                            // Take new run time permissions and assign them to the existing system object:
                            for(String resourceName : rootEntity.getRunTimePermissions().getResourcePermissionCollection().keySet()) {
                                // Run-time permissions are nested by resource name and then
                                // permission type. Each assigned permission is added with the
                                // resource name it came from.
                                for(PermissionTypes permissionType : rootEntity.getRunTimePermissions().getResourcePermissions(resourceName).getPermissions().keySet()) {
                                    AssignedPermissionCollection permissions = rootEntity.getRunTimePermissions().getAssignedPermissionCollection(permissionType,resourceName);
                                    for(Permission permission : permissions.values()) {
                                        try {                                       
                                            existingEntity.addRunTimePermission(permissionType, resourceName, permission);
                                        }
                                        catch(Exception eDesignTimePermission) {
                                            _logger.warn("*** Unable to assign run time permission [" + permissionType.name() + "] for [" + permission.getPrincipal().getName() + "] to [" + rootEntity.getName() + "] : " + eDesignTimePermission.getMessage());                             
                                        }
                                    }
                                }
                            }
                            
                            // Take new instance design time permissions and assign them to the existing system object:
                            if (existingEntity instanceof IInstanceSecurable) {
                                // Instance permissions are copied only when the existing entity is
                                // instance-securable. The imported entity is cast the same way,
                                // and its design-time instance permissions are copied first, then
                                // its run-time ones by resource.
                                for(PermissionTypes permissionType : ((IInstanceSecurable)rootEntity).getInstanceDesignTimePermissions().getPermissions().keySet()) {
                                    AssignedPermissionCollection permissions = ((IInstanceSecurable)rootEntity).getInstanceDesignTimePermissions().getPermissions().get(permissionType);
                                    for(Permission permission : permissions.values()) {
                                        try {                                       
                                            ((IInstanceSecurable)existingEntity).addInstanceDesignTimePermission(permissionType, permission);
                                        }
                                        catch(Exception eDesignTimePermission) {
                                            _logger.warn("*** Unable to assign instance design time permission [" + permissionType.name() + "] for [" + permission.getPrincipal().getName() + "] to [" + rootEntity.getName() + "] : " + eDesignTimePermission.getMessage());                             
                                        }
                                    }
                                }
                                
                                // Take new instance run time permissions and assign them to the existing system object:
                                for(String resourceName : ((IInstanceSecurable)rootEntity).getInstanceRunTimePermissions().getResourcePermissionCollection().keySet()) {
                                    for(PermissionTypes permissionType : ((IInstanceSecurable)rootEntity).getInstanceRunTimePermissions().getResourcePermissions(resourceName).getPermissions().keySet()) {
                                        AssignedPermissionCollection permissions = ((IInstanceSecurable)rootEntity).getInstanceRunTimePermissions().getAssignedPermissionCollection(permissionType,resourceName);
                                        for(Permission permission : permissions.values()) {
                                            try {                                       
                                                ((IInstanceSecurable)existingEntity).addInstanceRunTimePermission(permissionType, resourceName, permission);
                                            }
                                            catch(Exception eDesignTimePermission) {
                                                _logger.warn("*** Unable to assign instance run time permission [" + permissionType.name() + "] for [" + permission.getPrincipal().getName() + "] to [" + rootEntity.getName() + "] : " + eDesignTimePermission.getMessage());                             
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Add imported group members to any existing system groups:
            RootEntityCollection groupEntityCollection = systemEntityCollections.get(BrilabexRelationshipTypes.Groups);
            // Group members: for each refused group flagged as system or editable system, other
            // than the one named "Users", the imported members are added to the live group. A
            // failed add is only logged.
            if (groupEntityCollection != null) {
                GroupManager manager = (GroupManager)BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(BrilabexRelationshipTypes.Groups);
                for(Object entity : groupEntityCollection.values()) {
                    Group group = (Group)entity;
                    // Example: a refused group that is neither system nor editable system fails
                    // the first test and is skipped, and "Users" is skipped even when it is a
                    // system group.
                    if ((!group.isSystemObject() && !group.isEditableSystemObject()) || (group.getName().equals("Users")))
                        continue;
                    
                    Group existingGroup = manager.getEntityDirect(group.getName());
                    if (existingGroup != null) {
                        for(EntityReference member : group.getImportedMembers().getEntityCollection()) {
                            try {
                                existingGroup.addMember(member);
                            }
                            catch(Exception ex) {
                                _logger.warn("Unable to add group member [" + member.getName() + " to " + group.getName());
                            }
                        }
                    }
                }
            }
            
            // Persist all tags for new entities and entities that were updated: 
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                // Tags are persisted for every created and updated entity, read back from the
                // manager by name. Any exception for one name is swallowed and the loop moves on,
                // so tag problems never trigger the rollback.
                HashSet<String> addedEntities = addedEntityCollections.get(manager.getCollectionType());
                HashSet<String> updatedEntities = updatedEntityCollections.get(manager.getCollectionType());
                
                if (addedEntities != null) {
                    for(String entityName : addedEntities) {
                        try {
                            manager.getEntityDirect(entityName).persistTags();
                        }
                        catch(Exception eRemove) {}
                    }
                }
                
                if (updatedEntities != null) {
                    for(String entityName : updatedEntities) {
                        try {
                            manager.getEntityDirect(entityName).persistTags();
                        }
                        catch(Exception eUpdate) {}
                    }
                }
            }
            
            // Activate the imported entities:
            if (withActivation) {
                // Activation phase, run only when withActivation is true. Everything after it,
                // including the dependency refresh and memory cleanup, is skipped otherwise. First
                // every imported entity is initialized, in manager order.
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    RootEntityCollection entityCollection = importedEntityCollections.get(manager.getCollectionType());
                    if (entityCollection != null) {
                        for(Object entity : entityCollection.values()) {
                            _logger.info("*** Initializing " + manager.getCollectionType().name() + " " + ((RootEntity)entity).getName());
                            ((RootEntity)entity).initializeEntity();
                        }
                    }
                }
                
                // Now that all references between new entities have been resolved, we re-initialize any dependent entities:
                for(DataShape dataShape : dependentDataShapes) {
                    // Dependents are initialized only after all imported entities, in the order
                    // data shapes, thing shapes, templates, things.
                    _logger.info("*** Initializing Dependent Data Shape " +dataShape.getName());
                    dataShape.initializeEntity();
                }
                
                for(ThingShape thingShape : dependentThingShapes) {
                    _logger.info("*** Initializing Dependent Thing Shape " +thingShape.getName());
                    thingShape.initializeEntity();
                }
                
                for(ThingTemplate thingTemplate : dependentThingTemplates) {
                    _logger.info("*** Initializing Dependent Thing Template " +thingTemplate.getName());
                    thingTemplate.initializeEntity();
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Initializing Dependent Thing " +thing.getName());
                    thing.initializeEntity();
                }
                
                // With importingAll, the design-time and run-time permissions of each manager's
                // collection are replaced by those carried on the imported collection, for every
                // type present in the import.
                if (importingAll) {
                    _logger.info("*** Processing imported collection permissions...");
                    // If we are importing all entitites, we update all collection permissions to the imported ones:
                    for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                        _logger.info("Updating collection permissions for " + manager.getCollectionType().name());
                        
                        // Get current permissions and imported permissions:
                        RootEntityCollection entityCollection = importedEntityCollections.get(manager.getCollectionType());
                        if (entityCollection != null) {
                            // The current permissions are kept so a persistence failure can put
                            // them back on the in-memory collection before rethrowing, which then
                            // sends the import into the rollback.
                            RootEntityCollection existingEntityCollection = manager.getEntityCollection();
                            DesignTimePermissionCollection existingDesignTimePermissions = existingEntityCollection.getDesignTimePermissions();
                            RunTimePermissionCollection existingRunTimePermissions = existingEntityCollection.getRunTimePermissions();
                            
                            // Set up the new permissions:
                            existingEntityCollection.setDesignTimePermissions(entityCollection.getDesignTimePermissions());
                            existingEntityCollection.setRunTimePermissions(entityCollection.getRunTimePermissions());
                            
                            try {
                                // Both permission kinds are persisted from the manager's live
                                // collection, which now holds the imported permissions.
                                manager.getEntityCollection().persistDesignTimePermissions();
                                manager.getEntityCollection().persistRunTimePermissions();
                                _logger.info("Successfully updated collection permissions for " + manager.getCollectionType().name());                          
                            }
                            catch(Exception ePermissions) {
                                existingEntityCollection.setDesignTimePermissions(existingDesignTimePermissions);
                                existingEntityCollection.setRunTimePermissions(existingRunTimePermissions);
                                // The new exception carries only the message of the persistence
                                // failure.
                                throw new Exception("Unable to update collection permissions for " + manager.getCollectionType().name() + " : " + ePermissions.getMessage());
                            }
                        }
                    }
                    _logger.info("*** Processing imported collection permissions completed successfully");
                }
                
                // Initialize the imported thing packages, thing shapes, thing templates and subsystems:
                ThingPackageManager thingPackageManager = ThingPackageManager.getInstance();
                // Type-specific initialization follows: packages, then shapes, then templates,
                // then subsystems. For imported ones a failure is only logged. The dependent thing
                // shape and template calls are not wrapped, so a failure there goes to the
                // rollback.
                ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
                ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
                ThingManager thingManager = ThingManager.getInstance();
                
                RootEntityCollection thingPackageCollection = importedEntityCollections.get(thingPackageManager.getCollectionType());
                if (thingPackageCollection != null) {
                    for(Object item : thingPackageCollection.values()) {
                        ThingPackage newThingPackage = (ThingPackage)item;
                        _logger.info("*** Initializing " + thingPackageManager.getCollectionType().name() + " " + newThingPackage.getName());
                        try {
                            newThingPackage.initializeThingPackage();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to initialize " + thingPackageManager.getEntityType().name() + ": [{}] ***",newThingPackage.getName());
                        }
                    }
                }
                
                RootEntityCollection thingShapeCollection = importedEntityCollections.get(thingShapeManager.getCollectionType());
                if (thingShapeCollection != null) {
                    for(Object item : thingShapeCollection.values()) {
                        ThingShape newThingShape = (ThingShape)item;
                        _logger.info("*** Initializing " + thingShapeManager.getCollectionType().name() + " " + newThingShape.getName());
                        try {
                            newThingShape.initializeThingShape();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to initialize " + thingShapeManager.getEntityType().name() + ": [{}] ***",newThingShape.getName());
                        }
                    }
                }
                
                for(ThingShape thingShape : dependentThingShapes) {
                    _logger.info("*** Initializing Dependent Thing Shape " +thingShape.getName());
                    thingShape.initializeThingShape();
                }
                
                RootEntityCollection thingTemplateCollection = importedEntityCollections.get(thingTemplateManager.getCollectionType());
                if (thingTemplateCollection != null) {
                    for(Object item : thingTemplateCollection.values()) {
                        ThingTemplate newThingTemplate = (ThingTemplate)item;
                        _logger.info("*** Initializing " + thingTemplateManager.getCollectionType().name() + " " + newThingTemplate.getName());
                        try {
                            newThingTemplate.initializeThingTemplate();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to initialize " + thingTemplateManager.getEntityType().name() + ": [{}] ***",newThingTemplate.getName());
                        }
                    }
                }
                
                for(ThingTemplate thingTemplate : dependentThingTemplates) {
                    _logger.info("*** Initializing Dependent Thing Template " +thingTemplate.getName());
                    thingTemplate.initializeThingTemplate();
                }
                
                // Imported subsystems start only when enabled and auto-start. A start failure is
                // logged, and the import continues.
                RootEntityCollection subsystemCollection = importedEntityCollections.get(SubsystemManager.getInstance().getCollectionType());
                if (subsystemCollection != null) {
                    for(Object item : subsystemCollection.values()) {
                        Subsystem newSubsystem = (Subsystem)item;
                        try {
                            if (newSubsystem.isEnabled() && newSubsystem.isAutoStart())
                                newSubsystem.startInternal();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to restart subsystem during importy: [{}] ***",newSubsystem.getName());
                        }
                    }
                }
                
                // Null when the import holds no things; every block below that uses it checks
                // first.
                RootEntityCollection thingCollection = importedEntityCollections.get(thingManager.getCollectionType());
                
                // Validate all subscriptions:
                if (thingShapeCollection != null) {
                    // Subscriptions of imported and dependent shapes, templates and things are
                    // validated against the import without a try, so any exception here aborts
                    // into the rollback.
                    for(Object item : thingShapeCollection.values()) {
                        ThingShape thingShape = (ThingShape)item;
                        _logger.info("*** Validating Subscriptions For Thing Shape " + thingShape.getName());
                        thingShape.validateSubscriptions(importedEntityCollections);
                    }
                }
                
                for(ThingShape thingShape : dependentThingShapes) {
                    _logger.info("*** Validating Subscriptions For Dependent Thing Shape " +thingShape.getName());
                    thingShape.validateSubscriptions(importedEntityCollections);
                }
                
                if (thingTemplateCollection != null) {
                    for(Object item : thingTemplateCollection.values()) {
                        ThingTemplate thingTemplate = (ThingTemplate)item;
                        _logger.info("*** Validating Subscriptions For Thing Template " + thingTemplate.getName());
                        thingTemplate.validateSubscriptions(importedEntityCollections);
                    }
                }
                
                for(ThingTemplate thingTemplate : dependentThingTemplates) {
                    _logger.info("*** Validating Subscriptions For Dependent Thing Template " +thingTemplate.getName());
                    thingTemplate.validateSubscriptions(importedEntityCollections);
                }
                
                if (thingCollection != null) {
                    for(Object item : thingCollection.values()) {
                        Thing thing = (Thing)item;
                        _logger.info("*** Validating Subscriptions For Thing " + thing.getName());
                        thing.validateSubscriptions(importedEntityCollections);
                    }
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Validating Subscriptions For Dependent Thing " +thing.getName());
                    thing.validateSubscriptions(importedEntityCollections);
                }
                
                // Transfer any properties:
                if (thingCollection != null) {
                    // Initial property values from the import are moved onto each imported thing
                    // before initialization. Unlike the other per-thing steps, a failure here is
                    // rethrown.
                    _logger.info("*** Initializing properties of thing instances for " + thingManager.getCollectionType().name());
                    for(Object item : thingCollection.values()) {
                        final Thing thing = (Thing)item;
                        try {
                            ThingUtilities.transferInitializedProperties(thing);
                        }
                        catch(Exception eTransfer) {
                            _logger.error("*** Unable to transfer properties for thing instance [" + thing.getName() + "]");
                            throw eTransfer;
                        }
                    }
                }
                
                if (thingCollection != null) {
                    _logger.info("*** Initializing thing instances for " + thingManager.getCollectionType().name());
                    for(Object item : thingCollection.values()) {
                        final Thing newThing = (Thing)item;
                        _logger.info("*** Initializing " + thingManager.getCollectionType().name() + " " + newThing.getName());
                        try {
                            // Apply any cached property values:
                            ThingPropertyCollection cachedProperties = updatedThingProperties.get(newThing.getName());
                            // For an updated thing, the replaced thing's cached values are written
                            // before initialize, matched by property name. Built-in properties are
                            // skipped, and a cached name the new thing lacks is ignored. Example:
                            // a cached user property P present on the new thing takes the old VTQ,
                            // while a built-in P keeps the new instance's value.
                            if (cachedProperties != null) {
                                for(ThingProperty cachedProperty : cachedProperties.values()) {
                                    ThingProperty existingProperty = newThing.internalGetProperty(cachedProperty.getPropertyDefinition().getName());
                                    if ((existingProperty != null) && !existingProperty.getPropertyDefinition().isBuiltIn())
                                        existingProperty.setVTQ(cachedProperty);
                                }
                            }
                                                        
                            newThing.initialize();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to initialize " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                        }
                    }
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Initializing Dependent Thing " + thing.getName());
                    try {
                    	// Dependent things are initialized first and get their cached values
                    	// afterwards, built-ins included, the opposite order from the imported
                    	// things above. A failure is logged and the next thing proceeds.
                    	thing.initialize();
                    	
                    	// Apply any cached property values:
                        ThingPropertyCollection cachedProperties = updatedThingProperties.get(thing.getName());
                        if (cachedProperties != null) {
                            for(ThingProperty cachedProperty : cachedProperties.values()) { 
                                ThingProperty existingProperty = thing.internalGetProperty(cachedProperty.getPropertyDefinition().getName());
                                if (existingProperty != null) 
                                    existingProperty.setVTQ(cachedProperty);
                            }
                        }
                    }
                    catch(Exception eStart) {
                        _logger.warn("*** Unable to initialize dependent thing " + thing.getName());
                    }
                }
                                               
                if (thingCollection != null) {
                    _logger.info("*** Starting thing instances for " + thingManager.getCollectionType().name());
                    for(Object item : thingCollection.values()) {
                        final Thing newThing = (Thing)item;
                        _logger.info("*** Starting " + thingManager.getCollectionType().name() + " " + newThing.getName());
                        // Imported things start only when enabled; dependent things below are
                        // started without that check.
                        try {
                            // NOTE: Important Only start if the thing was marked enabled
                            if (newThing.isEnabled())
                                newThing.start();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to start " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                        }
                    }
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Starting Dependent Thing " + thing.getName() + "...");
                    try {
                        // Each dependent thing start is attempted regardless of its enabled flag;
                        // a failure is logged only.
                        thing.start();
                    }
                    catch(Exception eStart) {
                        _logger.warn("*** Unable to start dependent thing " + thing.getName());
                    }
                }
                
                
                if (thingCollection != null) {
                    _logger.info("*** Activating Property Bindings for " + thingManager.getCollectionType().name());
                    for(Object item : thingCollection.values()) {
                        final Thing newThing = (Thing)item;
                        _logger.info("*** Activating property bindings for " + thingManager.getCollectionType().name() + " " + newThing.getName());
                        try {
                            // Outgoing property bindings are activated only after every imported
                            // and dependent thing has had its start attempted.
                            newThing.getOutgoingPropertyBindingProcessor().activatePropertyBindings();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to activate property bindings " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                        }
                    }
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Activating property bindings for Dependent Thing " + thing.getName() + "...");
                    try {
                        thing.getOutgoingPropertyBindingProcessor().activatePropertyBindings();
                    }
                    catch(Exception eStart) {
                        _logger.warn("*** Unable to activate property bindings for dependent thing " + thing.getName());
                    }
                }
                
                if (thingCollection != null) {
                    _logger.info("*** Activating subscriptions for " + thingManager.getCollectionType().name());
                    for(Object item : thingCollection.values()) {
                        final Thing newThing = (Thing)item;
                        _logger.info("*** Activating subscriptions for " + thingManager.getCollectionType().name() + " " + newThing.getName());
                        try {
                            // Subscriptions are activated after bindings, and the entity manager's
                            // subscription relationships for the thing are initialized right
                            // after. A failure is logged without stopping the rest.
                            newThing.getOutgoingSubscriptionProcessor().activateSubscriptions();
                            BrilaBexEntityManager.getInstance().initializeSubscriptionRelationshipsForThing(newThing);
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to activate subscriptions " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                        }
                    }
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Activating subscriptions for Dependent Thing " + thing.getName() + "...");
                    try {
                        thing.getOutgoingSubscriptionProcessor().activateSubscriptions();
                        BrilaBexEntityManager.getInstance().initializeSubscriptionRelationshipsForThing(thing);
                    }
                    catch(Exception eStart) {
                        _logger.warn("*** Unable to activate subscriptions for dependent thing " + thing.getName());
                    }
                }
                
                if (thingCollection != null) {
                    _logger.info("*** Post start notifications for " + thingManager.getCollectionType().name());
                    for(Object item : thingCollection.values()) {
                        final Thing newThing = (Thing)item;
                        _logger.info("*** Post start notifications for " + thingManager.getCollectionType().name() + " " + newThing.getName());
                        // Post-start notification for imported things requires enabled and
                        // running, while dependent things below need only enabled.
                        try {
                            // NOTE: IMPORTANT Only notify if the thing is enabled and running
                            if (newThing.isEnabled() && newThing.isRunning())
                                newThing.postStartNotification();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to post start notifications " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                        }
                    }
                }
                
                for(Thing thing : dependentThings) {
                    _logger.info("*** Post start notifications  for Dependent Thing " + thing.getName() + "...");
                    try {
                        if (thing.isEnabled())
                            thing.postStartNotification();
                    }
                    catch(Exception eStart) {
                        _logger.warn("*** Unable to post start notifications for dependent thing " + thing.getName());
                    }
                }
                
                // Force refresh of dependencies for all affected entities:
                
                for(BrilabexRelationshipTypes type : this.originalEntityCollections.keySet()) {
                    // Dependency refresh: old relationships of each replaced entity are removed
                    // first. Next, each recorded incoming dependency has its relationships removed
                    // and rebuilt. Finally, relationships are built for every added and updated
                    // name. Every failure in these loops is ignored.
                    for(RootEntity entity : originalEntityCollections.get(type).values()) {
                        try {
                            EntityReference entityReference = new EntityReference(entity);
                            BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(entityReference);
                        }
                        catch(Exception ex) {}
                    }
                }
                
                for(EntityReference entityReference : this.dependencies.getEntityCollection()) {
                    try {
                        BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(entityReference);
                        BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entityReference.getReference());
                    }
                    catch(Exception ex) {}
                }
                
                for(BrilabexRelationshipTypes type : this.addedEntityCollections.keySet()) {
                    HashSet<String> entityNames = this.addedEntityCollections.get(type);
                    BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
                    for(String entityName : entityNames) {
                        try {
                            // Added and updated entities are referenced by name and entity type
                            // rather than by the objects held in the import.
                            EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
                            BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entityReference.getReference());
                        }
                        catch(Exception ex) {}
                    }
                }
                
                for(BrilabexRelationshipTypes type : this.updatedEntityCollections.keySet()) {
                    HashSet<String> entityNames = this.updatedEntityCollections.get(type);
                    BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
                    for(String entityName : entityNames) {
                        try {
                            EntityReference entityReference = new EntityReference(entityName, manager.getEntityType());
                            BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entityReference.getReference());
                        }
                        catch(Exception ex) {}
                    }
                }
                
                // Clean up the runtime memory of the imported entities:
                if (thingPackageCollection != null) {
                    // Runtime memory of the imported packages, shapes, templates and things is
                    // cleaned up as the last activation step; a failure is logged only.
                    for(Object item : thingPackageCollection.values()) {
                        ThingPackage newThingPackage = (ThingPackage)item;
                        _logger.info("*** Cleaning runtime memory for " + thingPackageManager.getCollectionType().name() + " " + newThingPackage.getName());
                        try {
                            newThingPackage.cleanupRuntimeMemory();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to clean runtime memory for " + thingPackageManager.getEntityType().name() + ": [{}] ***",newThingPackage.getName());
                        }
                    }
                }
                
                if (thingShapeCollection != null) {
                    for(Object item : thingShapeCollection.values()) {
                        ThingShape newThingShape = (ThingShape)item;
                        _logger.info("*** Cleaning runtime memory for " + thingShapeManager.getCollectionType().name() + " " + newThingShape.getName());
                        try {
                            newThingShape.cleanupRuntimeMemory();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to clean runtime memory for " + thingShapeManager.getEntityType().name() + ": [{}] ***",newThingShape.getName());
                        }
                    }
                }
                
                if (thingTemplateCollection != null) {
                    for(Object item : thingTemplateCollection.values()) {
                        ThingTemplate newThingTemplate = (ThingTemplate)item;
                        _logger.info("*** Cleaning runtime memory for " + thingTemplateManager.getCollectionType().name() + " " + newThingTemplate.getName());
                        try {
                            newThingTemplate.cleanupRuntimeMemory();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to clean runtime memory for " + thingTemplateManager.getEntityType().name() + ": [{}] ***",newThingTemplate.getName());
                        }
                    }
                }
                
                if (thingCollection != null) {
                    for(Object item : thingCollection.values()) {
                        Thing newThing = (Thing)item;
                        _logger.info("*** Cleaning runtime memory for " + thingManager.getCollectionType().name() + " " + newThing.getName());
                        try {
                            newThing.cleanupRuntimeMemory();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to clean runtime memory for " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                        }
                    }
                }
            }
             
            _logger.info("*** Import completed successfully");
            // Reached only when no step threw; the finally block still writes the end marker.
            bSuccess = true;
        }
        catch(Exception eImport) {
            
            // Mark the block of configuration changes as aborted:
            String failureReason = eImport.getMessage();
            
            // A failed import writes three markers: begin, this abort with the failure message,
            // and the end marker from the finally block, which runs after the rollback rethrows.
            LogUtilities.getInstance().logBlockConfigurationChange(ConfigurationChangeAction.ABORT_BLOCK_CHANGE, failureReason);
            
            // The full stack trace goes to standard output, while the log gets only the message.
            eImport.printStackTrace(System.out);
            ImportProcessor._logger.error("Unable to process import: {}",failureReason);
            
            // When activation was requested, every thing in the imported collection is deactivated
            // first, created and updated ones alike. Each failure is ignored.
            if (withActivation) {
                // First attempt to deactivate all imported things:
                ImportProcessor._logger.info("*** Attempting to deactivate modified entities");
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    if (manager instanceof ThingManager) {
                        ImportProcessor._logger.info("*** Deactivating " + manager.getCollectionType().name());
                        RootEntityCollection importedEntities = importedEntityCollections.get(manager.getCollectionType());
                        if (importedEntities != null) {
                            for(Object entity : importedEntities.values()) {
                                Thing newThing = (Thing)entity;
                                try {
                                    newThing.deactivate();
                                }
                                catch(Exception eDeactivate) {}
                            }
                        }
                    }
                }
                ImportProcessor._logger.info("*** Completed deactivating modified entities");
            }
            
            // Clean up any entity changes we made:
            ImportProcessor._logger.info("*** Attempting to roll back import changes");
            // In-memory rollback per type: added names are removed from the manager's collection,
            // and for updated names the imported entity is replaced by the saved original. Types
            // not reached before the failure have no sets, which the null checks skip.
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                HashSet<String> addedEntities = addedEntityCollections.get(manager.getCollectionType());
                HashSet<String> updatedEntities = updatedEntityCollections.get(manager.getCollectionType());
                RootEntityCollection originalEntities = originalEntityCollections.get(manager.getCollectionType());
                
                if (addedEntities != null) {
                    for(String entityName : addedEntities) {
                        try  {
                            manager.getEntityCollection().remove(entityName);
                        }
                        catch(Exception eRemove) {}
                    }
                }
                
                if (updatedEntities != null) {
                    for(String entityName : updatedEntities) {
                        try {
                            manager.getEntityCollection().remove(entityName); 
                            // Removing and then putting puts the original object back under its
                            // name. originalEntities is non-null whenever updatedEntities is,
                            // since both were registered together in the first phase.
                            manager.getEntityCollection().put(entityName,originalEntities.get(entityName));
                        }
                        catch(Exception eUpdate) {}
                    }
                }
            }
            ImportProcessor._logger.info("*** Initial rollback of entities completed successfully");
            
            // Restart after the rollback, only when withActivation is true. Replaced originals are
            // initialized first, then dependent shapes and templates. Original and dependent
            // things then go through initialize, start, bindings and subscriptions in that order.
            if (withActivation) {
                // Reinitialize all original entities:
                ImportProcessor._logger.info("*** Attempting to reinitialize original entities");
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    HashSet<String> updatedEntities = updatedEntityCollections.get(manager.getCollectionType());
                    RootEntityCollection originalEntities = originalEntityCollections.get(manager.getCollectionType());
                    
                    if (updatedEntities != null) {
                        for(String entityName : updatedEntities) {
                            try {
                                RootEntity originalEntity = originalEntities.get(entityName);
                                // Only replaced originals are reinitialized here; added entities
                                // were removed from their collections above.
                                originalEntity.initializeEntity();
                            }
                            catch(Exception eReinitialize) {}
                        }
                    }
                }
                ImportProcessor._logger.info("*** Reinitialization of original entities completed successfully");
                
                // Now that system has settled down, we can reinitialize all dependent entities:
                for(DataShape dataShape : dependentDataShapes) {
                    // Dependent data shapes, thing shapes and templates are reinitialized
                    // regardless of bDependenciesDeactivated. If the failure came before
                    // dependents were computed, these sets are still empty.
                    try {
                        dataShape.initializeEntity();
                    }
                    catch(Exception eReinitialize) {}
                }
                
                for(ThingShape thingShape : dependentThingShapes) {
                    try {
                        thingShape.initializeEntity();
                    }
                    catch(Exception eReinitialize) {}
                }
                
                for(ThingTemplate thingTemplate : dependentThingTemplates) {
                    try {
                        thingTemplate.initializeEntity();
                    }
                    catch(Exception eReinitialize) {}
                }
     
                // Reinitialize the original things:
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    if (manager instanceof ThingManager) {
                        ImportProcessor._logger.info("*** Initializating " + manager.getCollectionType().name());
                        RootEntityCollection originalEntities = originalEntityCollections.get(manager.getCollectionType());
                        ThingManager thingManager = (ThingManager)manager;
                        if (originalEntities != null) {
                            for(Object entity : originalEntities.values()) {
                                Thing newThing = (Thing)entity;
                                try {
                                    // Original things are initialized and then get cached values
                                    // through getProperty, with no built-in filter, unlike the
                                    // imported things on the success path.
                                    newThing.initialize();
                                    
                                    // Apply any cached property values:
                                    ThingPropertyCollection cachedProperties = updatedThingProperties.get(newThing.getName());
                                    if (cachedProperties != null) {
                                        for(ThingProperty cachedProperty : cachedProperties.values()) {
                                            ThingProperty existingProperty = newThing.getProperty(cachedProperty.getPropertyDefinition().getName());
                                            if (existingProperty != null) {
                                                existingProperty.setVTQ(cachedProperty);
                                            }
                                        }
                                    }
                                }
                                catch(Exception eStart) {
                                    _logger.warn("*** Unable to initialize original " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                                }
                            }
                        }
                    }
                }
                
                // Dependent things are stopped only once this flag is set, so only then are they
                // initialized, given their cached values and restarted.
                if (bDependenciesDeactivated) {
                    for(Thing thing : dependentThings) {
                        try {
                        	thing.initialize();
                        	
                        	// Apply any cached property values:
                            ThingPropertyCollection cachedProperties = updatedThingProperties.get(thing.getName());
                            if (cachedProperties != null) {
                                for(ThingProperty cachedProperty : cachedProperties.values()) { 
                                    ThingProperty existingProperty = thing.getProperty(cachedProperty.getPropertyDefinition().getName());
                                    if (existingProperty != null)  {
                                        existingProperty.setVTQ(cachedProperty);
                                    }
                                }
                            }
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to initialize original dependent thing " + thing.getName());
                        }
                    }
                }
                
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    if (manager instanceof ThingManager) {
                        ImportProcessor._logger.info("*** Starting " + manager.getCollectionType().name());
                        RootEntityCollection originalEntities = originalEntityCollections.get(manager.getCollectionType());
                        ThingManager thingManager = (ThingManager)manager;
                        if (originalEntities != null) {
                            for(Object entity : originalEntities.values()) {
                                Thing newThing = (Thing)entity;
                                try {
                                    // Original things are started without the enabled check used
                                    // for imported things on the success path.
                                    newThing.start();
                                }
                                catch(Exception eStart) {
                                    _logger.warn("*** Unable to start original " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                                }
                            }
                        }
                    }
                }
                
                if (bDependenciesDeactivated) {
                    for(Thing thing : dependentThings) {
                        try {
                            thing.start();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to start original dependent thing " + thing.getName());
                        }
                    }
                }
                
                // Property bindings on the original things are activated after all of them have
                // had their start attempted; failures are logged only.
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    if (manager instanceof ThingManager) {
                        ImportProcessor._logger.info("*** Activating property bindings " + manager.getCollectionType().name());
                        RootEntityCollection originalEntities = originalEntityCollections.get(manager.getCollectionType());
                        ThingManager thingManager = (ThingManager)manager;
                        if (originalEntities != null) {
                            for(Object entity : originalEntities.values()) {
                                Thing newThing = (Thing)entity;
                                try {
                                    newThing.getOutgoingPropertyBindingProcessor().activatePropertyBindings();
                                }
                                catch(Exception eStart) {
                                    _logger.warn("*** Unable to activate property bindings on original " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                                }
                            }
                        }
                    }
                }
                
                if (bDependenciesDeactivated) {
                    for(Thing thing : dependentThings) {
                        try {
                            thing.getOutgoingPropertyBindingProcessor().activatePropertyBindings();
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to activate property bindings for original dependent thing " + thing.getName());
                        }
                    }
                }
                
                // Subscriptions and their relationships are restored for original things, then for
                // dependent things, each failure logged only.
                for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
                    if (manager instanceof ThingManager) {
                        ImportProcessor._logger.info("*** Activating subscriptions " + manager.getCollectionType().name());
                        RootEntityCollection originalEntities = originalEntityCollections.get(manager.getCollectionType());
                        ThingManager thingManager = (ThingManager)manager;
                        if (originalEntities != null) {
                            for(Object entity : originalEntities.values()) {
                                Thing newThing = (Thing)entity;
                                try {
                                    newThing.getOutgoingSubscriptionProcessor().activateSubscriptions();
                                    BrilaBexEntityManager.getInstance().initializeSubscriptionRelationshipsForThing(newThing);
                                }
                                catch(Exception eStart) {
                                    _logger.warn("*** Unable to activate subscriptions on original " + thingManager.getEntityType().name() + ": [{}] ***",newThing.getName());
                                }
                            }
                        }
                    }
                }
                
                if (bDependenciesDeactivated) {
                    for(Thing thing : dependentThings) {
                        try {
                            thing.getOutgoingSubscriptionProcessor().activateSubscriptions();
                            BrilaBexEntityManager.getInstance().initializeSubscriptionRelationshipsForThing(thing);
                        }
                        catch(Exception eStart) {
                            _logger.warn("*** Unable to activate subscriptions for original dependent thing " + thing.getName());
                        }
                    }
                }
                
                // Force refresh of dependencies for all affected entities:
                for(BrilabexRelationshipTypes type : this.originalEntityCollections.keySet()) {
                    // Finally, dependency relationships are rebuilt for each restored original,
                    // with failures ignored. The catch then throws a new exception carrying only
                    // the original message, so the caller learns of the failure; the stack trace
                    // was printed earlier.
                    for(RootEntity entity : originalEntityCollections.get(type).values()) {
                        try {
                            BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(entity);
                        }
                        catch(Exception ex) {}
                    }
                }
            }
           
            // Throw new exception to cause client to know about failure:
            throw new Exception("Import Failed: " + eImport.getMessage());
        }
        finally {
            
            // Mark the end of a block of configuration changes:
            LogUtilities.getInstance().logBlockConfigurationChange(ConfigurationChangeAction.END_BLOCK_CHANGE, logReason);
        }
        // Only reached on success, so this is always true.
        return bSuccess;
	}
}

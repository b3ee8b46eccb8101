/*
 * Serves as the base for per-type entity managers, each holding an in-memory RootEntityCollection
 * keyed by entity name and loaded from graph storage. Subclasses set _collectionType and
 * _entityType, supply parsing and a factory, and override the handleCreate/Update/DeleteEntity
 * hooks that do the persisting. The public createEntity, updateEntity and deleteEntity methods run
 * the shared steps in order: permission check, existence and system-object checks, building a
 * ConfigurationChange, calling the hook, then logging the change. Permission checks consult the
 * entity's own permissions first and fall back to the collection's defaults. The static lookups
 * delegate to BrilaBexEntityManager.
 */
package com.brilabex.system.managers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceNameMap;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.factories.entities.collections.RootEntityCollectionFactory;
import com.brilabex.persistence.neo4j.relationships.Neo4JRelationships;
import com.brilabex.persistence.neo4j.utils.GraphDatabaseUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class of all entity subsystems
 */
public abstract class BaseManager {
	/**
	 * Name of the data shape used to build the descriptor table in getEntityDescriptors.
	 */
	public static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
	// Number of items to show when logging out dependencies
	public static final int MAX_DEPENDENCIES_TO_LOG = 100;

	protected static Logger _configurationLogger = LogUtilities.getInstance().getConfigurationLogger(BaseManager.class);
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseManager.class);

    /**
     * Stays an empty Unknown collection until initializeCollection replaces it; keys are entity
     * names.
     */
    protected RootEntityCollection _entityCollection = new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Unknown);
    /**
     * Unknown until a subclass constructor sets it; used for the storage lookup, avatar resource
     * names and error messages.
     */
    protected RelationshipTypes.BrilabexRelationshipTypes _collectionType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    protected RelationshipTypes.BrilabexRelationshipTypes _entityType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    /**
     * The empty array is the last fallback when neither avatar resource can be read.
     */
    protected byte[] _defaultAvatar = new byte[0];
    
    /**
     * @return Collection type
     */
    public RelationshipTypes.BrilabexRelationshipTypes getCollectionType() {
        return _collectionType;
    }

    /**
     * @return Entity type
     */
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        return _entityType;
    }

    /**
     * @return A skeleton instance of an entity
     */
    public RootEntity getSkeletonInstance() throws Exception {
        // Subclasses that support skeletons override this; the skeleton methods below call
        // initializeEntity on the result, so they need a non-null instance.
        return null;
    }

    /**
     * @return A skeleton instance of an entity in JSON form
     */
    public JSONObject getSkeletonEntityAsJSON() throws Exception {
        RootEntity entity = getSkeletonInstance();
        entity.initializeEntity();
        // The entity's JSON is returned only when the manager has an entity factory; otherwise an
        // empty JSON object is returned.
        if(getEntityFactory() != null)
            return entity.toJSON();
        else
            return JSONUtilities.createJSON();
    }

    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        // This default always throws; managers that parse entities override it, and fromXML below
        // works the same way.
        throw new Exception("BaseManager FromJSON");
    }

    public RootEntity fromXML(Element element) throws Exception {
        throw new Exception("BaseManager FromXML");
    }

    /**
     * @return A skeleton instance of an entity in XML form
     */
    public Document getSkeletonEntityAsXML() throws Exception {
        RootEntity entity = getSkeletonInstance();
        entity.initializeEntity();
        Document doc = XMLUtilities.createDocument();
        if(this.getEntityFactory() != null){
        	// The root element is named after the entity type. Without a factory, the document is
        	// returned with no root element.
        	Element element = entity.toXML(doc, getEntityType().name());
        	doc.appendChild(element);
        }
        return doc;
    }

    /**
     * Load the entity collection from storage
     */
    public void initializeCollection() {
        try {
            RootEntityCollectionFactory factory = new RootEntityCollectionFactory(getCollectionType(), getEntityType());
            // Finds the root node for this collection's relationship type, takes its ID, and loads
            // the collection under it. On failure, the error is only logged and the previous
            // collection stays in place.
            this._entityCollection = factory.fromStorage(NodeUtilities.getIDFromNode(GraphDatabaseUtilities.getRootNodeForRelationship(Neo4JRelationships.getEntityRelationshipType(getCollectionType()))));
        } catch (Exception eStart) {
            _logger.error("Unable to load collection [" + getCollectionType().name() + "] : " + eStart.getMessage());
        }
    }

    /**
     * Load the default entity avatar as bytes
     */
    public void initializeAvatar() {
        try {
            // The path is built from the entity type name, so the ApplicationKey type reads
            // /com/brilabex/images/ApplicationKeyAvatar.png. If reading throws, it falls back to
            // Unknown.png and then to an empty array.
            _defaultAvatar = StreamUtilities.readStreamToByteArray(getClass().getResourceAsStream("/com/brilabex/images/" + getEntityType().name() + "Avatar.png"));
        } catch (Exception ex) {
            try {
                _defaultAvatar = StreamUtilities.readStreamToByteArray(getClass().getResourceAsStream("/com/brilabex/images/Unknown.png"));
            } catch (Exception exDefault) {
                _defaultAvatar = new byte[0];
            }
        }
    }

    /**
     * Returns the default entity avatar contents
     */
    public byte[] getAvatarContent() {
        // Returns the shared array itself, so callers see the same bytes that every later call
        // returns.
        return _defaultAvatar;
    }

    public RootEntityCollection getEntityCollection() {
        return _entityCollection;
    }

    public void initializeAllEntities() throws Exception{
    	_logger.info("Initializing " + getCollectionType().name() + "...");
        // Each entity is initialized on its own; a failure, even an Error since Throwable is
        // caught, is logged and the loop continues with the rest.
        for (Object entity : this.getEntityCollection().values()) {
            RootEntity rootEntity = (RootEntity) entity;
        	
        	try {
             	rootEntity.initializeEntity();
            } catch (Throwable ex) {
                _logger.error("Unable To Initialize Entity " + rootEntity.getName() + " in " + getCollectionType().name() + ": " + ex.getMessage());
            }
        }
    }

    public void cleanupAllEntities(){
        for (Object entity : this.getEntityCollection().values()) {
            RootEntity rootEntity = (RootEntity) entity;
            try{
                // Only Exception is caught here, unlike initializeAllEntities, so an Error stops
                // the remaining cleanups.
                rootEntity.cleanupEntity();
            }catch(Exception ex){
                _logger.error("Unable To Cleanup Entity " + rootEntity.getName() + " in " + getCollectionType().name());
            }
        }
    }

    /**
     * No-op hooks that subclasses override to persist changes and update their maps; the public
     * create, delete and update methods call them after their checks pass.
     */
    protected void handleCreateEntity(RootEntity entity) throws Exception {
    }

    protected void handleDeleteEntity(String entityName) throws Exception {
    }

    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
    }

	public boolean checkCaseInsensitiveNameExists(RootEntity entity) throws Exception {
		String entityName = entity.getName();
		// A linear scan over every name, comparing without regard to case, so "Key1" blocks
		// "key1".
		for (String existingEntityName : getEntityCollection().keySet()) {
			if (entityName.equalsIgnoreCase(existingEntityName)) {
				return true;
			}
		}
		
		return false;
	}
	
    public void createEntity(RootEntity entity, String reason, boolean isProgrammatic) throws Exception {
        checkCreatePermission(entity, isProgrammatic);

        // A name equal, ignoring case, to "SubSystemMashup" skips the duplicate check and may be
        // created again.
        if(checkCaseInsensitiveNameExists(entity) && !entity.getName().equalsIgnoreCase("SubSystemMashup"))
            throw new Exception(entity.getEntityTypeAsString() + " [" + entity.getName() + "] Already Exists");

        ConfigurationChange change = new ConfigurationChange(entity, reason);
        change.setConfigurationChangeAction(ConfigurationChangeAction.CREATE);
        // The change is attached to the entity before the hook runs, but it is logged only after
        // the hook returns, so a failing hook logs nothing.
        entity.addConfigurationChange(change);
        handleCreateEntity(entity);
        
        // Log the change 
		LogUtilities.getInstance().logConfigurationChange(change);
    }

    public void deleteEntity(String entityName, String reason, boolean isProgrammatic) throws Exception {
        // checkExists goes through getEntity, so a hidden entity reports NOT_FOUND here.
        RootEntity existingEntity = checkExists(entityName);
        checkDeletePermission(existingEntity,  isProgrammatic);

        // System, editable system and extension objects can be deleted only in a superuser
        // security context.
        if((existingEntity.isSystemObject() || existingEntity.isEditableSystemObject() || existingEntity.isExtensionObject())) {
        	SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        	
        	if (!securityContext.isSuperUserContext())
        		throw new InvalidRequestException("System Entities and Extension Entities Cannot be Deleted [" + getEntityType().name() +"][" + entityName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        EntityReferenceTypeMap dependencies = EntityUtilities.getIncomingDependencies(existingEntity);

        int dependencyCount = dependencies.getDependencyCount();

        // Any incoming dependency blocks deletion with STATUS_FORBIDDEN; the dependent names are
        // logged only when info logging is enabled.
        if(dependencyCount > 0){
        	if (_logger.isInfoEnabled()){
        		_logger.info(new StringBuilder().append( entityName ).append(" of type ").append(existingEntity.getEntityTypeAsString()).append( " has the following incoming dependencies (maximum displayed = ").append(MAX_DEPENDENCIES_TO_LOG).append(") :").toString());
        		int nLoggedItems = 0;
        		for (RelationshipTypes.BrilabexRelationshipTypes type : dependencies.keySet()){
        			EntityReferenceNameMap entities = dependencies.get(type);
        			for (String name : entities) {
        				nLoggedItems++;
        				_logger.info(nLoggedItems + ": " + type.name() + "/" + name);
        				// The count is checked after logging, so up to MAX_DEPENDENCIES_TO_LOG + 1
        				// lines, which is 101, are written. This break leaves only the inner loop,
        				// so the check after it stops the outer loop.
        				if (nLoggedItems > MAX_DEPENDENCIES_TO_LOG)
        					break;
        			}
        			if (nLoggedItems > MAX_DEPENDENCIES_TO_LOG)
        				break;
        		}
        	}
        	throw new InvalidRequestException("Cannot Delete This Entity - It Is Referenced By " + dependencyCount + " Other Entities", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        
        // The hook removes the entity; then dependency relationships that target it are removed,
        // and the change is recorded from a reference built from the name and type, since the
        // entity no longer exists.
        handleDeleteEntity(entityName);
        
        // All dependency relationships where the target is this entity should be removed.
        BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(new EntityReference(entityName, getEntityType()));
        
        // Record the deletion
        ConfigurationChange change = new ConfigurationChange();
        change.setEntityReference(new EntityReference( entityName, this.getEntityType()));
        
        // With a null reason, the change's reason is left unset.
        if (reason != null)
        	change.setReason(reason);
        
        change.setConfigurationChangeAction(ConfigurationChangeAction.DELETE);
        LogUtilities.getInstance().logConfigurationChange(change);
    }

    public void updateEntity(RootEntity entity, String reason, boolean isProgrammatic) throws Exception {
        RootEntity existingEntity = checkExists(entity.getName());
        checkUpdatePermission(entity,  isProgrammatic);

        // Administrative accounts in internal development mode skip this block. For everyone else,
        // system objects and non-editable extension objects need a superuser context; unlike
        // delete, editable system objects are not blocked here.
        if(!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) {
        	if(existingEntity.isSystemObject() || (existingEntity.isExtensionObject() && !existingEntity.isEditableExtensionObject())) {
        		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        		
        		if (!securityContext.isSuperUserContext())
        			throw new InvalidRequestException("System Entities and Extension Entities Cannot be Updated [" + getEntityType().name() +"][" + entity.getName()+ "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        	}
        }
        
        // Assign the current editor to the entity
        entity.assignEditor(existingEntity);

        // Permissions from the stored entity are merged into the incoming one only while an import
        // is active.
        if (ThreadLocalContext.isImportActive()) {
            entity.mergePermissions(existingEntity);
        }
        

        // Create a configuration change
        ConfigurationChange change = new ConfigurationChange(entity, reason);
        change.setConfigurationChangeAction(ConfigurationChangeAction.MODIFY);
        entity.addConfigurationChange(change);


        // The hook receives both the stored entity and its replacement; the change is logged only
        // if it returns normally.
        handleUpdateEntity(existingEntity, entity);
        // Log the change 
		LogUtilities.getInstance().logConfigurationChange(change);
    }

    /**
     * An entity counts as ephemeral when it has no storage ID. Lookup ignores visibility, and a
     * missing name throws NOT_FOUND instead of returning a value.
     */
    public boolean isEphemeral(String name) throws Exception {
        RootEntity entity = getEntityDirect(name);
        if (entity == null) {
            throw new InvalidRequestException(getEntityType().name() + " " + name + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        } else {
            return !entity.hasID();
        }
    }

    /**
     * A missing name yields false instead of an exception.
     */
    public boolean isVisible(String name) {
        RootEntity entity = getEntityDirect(name);
        if (entity == null) {
            return false;
        } else {
            return entity.isVisible();
        }
    }

    public RootEntity checkExists(String entityName) throws Exception {
        RootEntity existingEntity = getEntity(entityName);

        if(existingEntity == null) {
        	throw new InvalidRequestException(getEntityType().name() + " " + entityName + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return existingEntity;
    }

    /**
     * Counts hidden entities too, unlike checkExists and getEntity.
     */
    public boolean hasEntity(String entityName) throws Exception {
        return (getEntityCollection().containsKey(entityName));
    }

    public RootEntity getEntity(String name){
		RootEntity entity = getEntityCollection().get(name);

        // Entities that are not visible are returned as null, so every check built on getEntity
        // treats them as absent.
        if(entity != null && !entity.isVisible())
        	return null;
		return entity;
    }

    public RootEntity getEntityDirect(String name){
    	return getEntityCollection().get(name);
    }
    
    public RootEntity readEntity(String entityName, boolean isProgrammatic) throws Exception {
        // Existence is checked first; read permission is checked after retrieval so the entity's
        // own permissions can be used.
        checkExists(entityName);
        RootEntity entity = handleReadEntity(entityName);

        checkReadPermission(entity,  isProgrammatic);

        return entity;
    }

    public RootEntity handleReadEntity(String entityName) throws Exception {
        return getEntity(entityName);
    }

    /**
     * @return Entity factory object for the Entity Manager
     */
    public RootEntityFactory getEntityFactory() {
        // Null means the manager has no factory; the skeleton methods check this to decide whether
        // to serialize the entity.
        return null;
    }

    public void checkDesignTimePermission(PermissionTypes permission, IDesignTimeSecurable entity, boolean isProgrammatic)
            throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

        if (entity != null) {
            DesignTimePermissionCollection entityPermissions = entity.getDesignTimePermissions();

            // Access is denied only when both the entity's own permissions and the collection
            // defaults refuse; the defaults are evaluated against the same entity.
            if(!entityPermissions.checkPermissions(entity, permission, securityContext, isProgrammatic)) {
                // Check the defaults
                RootEntityCollection collection = getEntityCollection();
                DesignTimePermissionCollection entityDefaultPermissions = collection.getDesignTimePermissions();
                if(!entityDefaultPermissions.checkPermissions(entity, permission, securityContext, isProgrammatic)) {
                    generateSecurityException(permission);
                }
            }
        } else {
            // With no entity, only the collection defaults are checked, evaluated against the
            // collection itself.
            RootEntityCollection collection = getEntityCollection();
            DesignTimePermissionCollection entityDefaultPermissions = collection.getDesignTimePermissions();
            if(!entityDefaultPermissions.checkPermissions(collection, permission, securityContext, isProgrammatic)) {
                generateSecurityException(permission);
            }
        }
    }

    /**
     * Follows the same two-level order as checkDesignTimePermission, using visibility permissions
     * instead.
     */
    public void checkVisibilityPermission(PermissionTypes permission, IVisibilitySecurable entity, boolean isProgrammatic)
            throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

        if (entity != null) {
            VisibilityPermissionCollection entityPermissions = entity.getVisibilityPermissions();

            if(!entityPermissions.checkPermissions(entity, permission, securityContext, isProgrammatic)) {
                // Check the defaults
                RootEntityCollection collection = getEntityCollection();
                VisibilityPermissionCollection entityDefaultPermissions = collection.getVisibilityPermissions();
                if(!entityDefaultPermissions.checkPermissions(entity, permission, securityContext, isProgrammatic)) {
                    generateSecurityException(permission);
                }
            }
        } else {
            RootEntityCollection collection = getEntityCollection();
            VisibilityPermissionCollection entityDefaultPermissions = collection.getVisibilityPermissions();
            if(!entityDefaultPermissions.checkPermissions(collection, permission, securityContext, isProgrammatic)) {
                generateSecurityException(permission);
            }
        }
    }

    public void generateSecurityException(PermissionTypes permission) throws Exception {
        // Always throws, with STATUS_UNAUTHORIZED and the permission name in the message.
        throw new InvalidRequestException("Not authorized for " + permission.name(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
    }

    public void checkCreatePermission(IDesignTimeSecurable entity, boolean isProgrammatic) throws Exception {
        checkDesignTimePermission(PermissionTypes.Create, entity,  isProgrammatic);
    }

    public void checkReadPermission(IDesignTimeSecurable entity, boolean isProgrammatic) throws Exception {
        checkDesignTimePermission(PermissionTypes.Read, entity,  isProgrammatic);
    }

    /**
     * Empty by default, so no metadata permission is enforced unless a subclass adds it.
     */
    public void checkMetadataPermission(IDesignTimeSecurable entity, boolean isProgrammatic) throws Exception {
    }
    
    public void checkUpdatePermission(IDesignTimeSecurable entity, boolean isProgrammatic) throws Exception {
        checkDesignTimePermission(PermissionTypes.Update, entity,  isProgrammatic);
    }
    
    public void checkDeletePermission(IDesignTimeSecurable entity, boolean isProgrammatic) throws Exception {
        checkDesignTimePermission(PermissionTypes.Delete, entity,  isProgrammatic);
    }

    /**
     * These static lookups only forward to the BrilaBexEntityManager singleton, which maps a name
     * or type to its manager.
     */
    public static BaseManager getManagerFromCollectionType(String type) {
        return BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(type);
    }

    public static BaseManager getManagerFromEntityType(String type) {
        return BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
    }

    public static BaseManager getManagerFromCollectionType(RelationshipTypes.BrilabexRelationshipTypes type) {
        return BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(type);
    }
    
    public static BaseManager getManagerFromBrilabexEntityType(RelationshipTypes.BrilabexEntityTypes type) {
        return BrilaBexEntityManager.getInstance().getEntityManagerByBrilabexEntityType(type);
    }

    /**
     * Return an infotable with entity descriptors up to the maximum
     */
    public InfoTable getEntityDescriptors(int maxItems, Timespan timespan) throws Exception {
        InfoTable modelEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);

        int nItems = 0;
        // Rows are chosen in the collection's iteration order before sorting, so which entities
        // survive the cap depends on that order.
        for (Object entityObject : this.getEntityCollection().values()) {
            RootEntity entity = (RootEntity) entityObject;

            // if the timespan has been included, filter out entries where lastModified is not in the timespan
            if(timespan != null && !timespan.containsInstant(entity.getLastModifiedDate())) {
                continue;
            }

			EntityDescriptor entityDescriptor = new EntityDescriptor(entity);
			ValueCollection values = entityDescriptor.toValueCollection();
			modelEntries.addRow(values);
			
            nItems++;

            // The counter is checked after the row is added, so up to maxItems + 1 rows are
            // returned; with maxItems 0, one matching entity is still included.
            if (nItems > maxItems) {
                break;
            }
        }
        
		// sort infotable by name
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true, false));
		// The sort runs only on the rows already selected, not on the whole collection.
		modelEntries.sortRows(sorts);
		
        return modelEntries;
    }
}

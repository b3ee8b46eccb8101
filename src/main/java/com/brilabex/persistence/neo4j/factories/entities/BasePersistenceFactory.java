/*
 * Holds the shared graph database handle and the helpers every entity factory uses to move common
 * data between an entity and its node: the type code, the owner, and three kinds of permission
 * collection (design time, run time, visibility), each in an ordinary and an instance form. Each
 * collection is kept as JSON text under its own node property. Readers fall back to an empty
 * collection when that property is absent or unreadable, and writers overwrite it. Subclasses
 * override fromStorage and toStorage, call createEntityNode for entities that have no node yet,
 * and then apply these helpers to the node.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.PersistableNamedObject;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public class BasePersistenceFactory<T> {

    /**
     * Static, so one database handle is shared by every factory instance and subclass; it stays
     * null until the first factory is constructed.
     */
    protected static GraphDatabaseService neo = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BasePersistenceFactory.class);

    public BasePersistenceFactory() {
        // Only the first construction fetches the service from the manager; later constructions
        // reuse the stored handle.
        if (neo == null) {
            neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
        }
    }

    //PUBLIC INTERFACE
    public GraphDatabaseService getDatabaseReference() {
        return neo;
    }

    /**
     * Does nothing here; deletion only happens in a subclass that overrides this.
     */
    public void deleteFromStorage(T entity) throws Exception {
    }


    /**
     * Returns null unless a subclass overrides it, so a factory without an override loads nothing.
     */
    public T fromStorage(String id) throws Exception {
        return null;
    }

    public String toStorage(T entity) throws Exception {
        return null;
    }

    /**
     * Creates the node, tags it with the type code, then copies the node's numeric ID into the
     * entity as a string; for example, node 42 gives entity ID "42". The subclasses' toStorage
     * methods return entity.getID() afterward, so for a new entity that result comes from this
     * assignment.
     */
    public Node createEntityNode(PersistableNamedObject entity, RelationshipTypes.BrilabexRelationshipTypes relType) throws Exception {
        Node node = neo.createNode();
        writeTypeToNeo(node, relType);
        entity.setID(Long.toString(node.getId()));
        return node;
    }

    /**
     * A null node is ignored, so callers can pass the result of an ID lookup that found nothing.
     */
    public void deleteNode(Node node) {
        if (node != null) {
            node.delete();
        }
    }

    //TYPE AND OWNER
    /**
     * Serializes the entity type to Neo
     */
    public static void writeTypeToNeo(Node node, RelationshipTypes.BrilabexRelationshipTypes type) {
        // Stores the enum's numeric code, not its name, as an Integer under "type".
        node.setProperty("type", new Integer(type.code()));
    }

    /**
     * Serializes the owner to Neo, defaulting to the current security context
     */
    public void writeOwnerToNeo(Node node, ISecurable entity) throws Exception {
        // The owner counts as missing when it is null, has a null or empty name, or has the
        // Unknown type; any of these is replaced before writing.
        if (entity.getOwner() == null || StringUtilities.isNullOrEmpty(entity.getOwner().getName()) || entity.getOwner().getType() == RelationshipTypes.BrilabexRelationshipTypes.Unknown) {
            // The calling thread's security context becomes the owner; when the thread has none, a
            // super user context is used instead.
            EntityReference p = ThreadLocalContext.getSecurityContext();
            if (p == null){
                p = SecurityContext.createSuperUserContext();
            }

            // The replacement is set on the entity as well as written, so the caller sees the
            // defaulted owner afterward.
            entity.setOwner(p);
        }
        // The owner is stored as JSON text under "owner".
        node.setProperty("owner", JSONUtilities.writeJSON(entity.getOwner().toJSON()));
    }

    public void readOwnerFromNeo(Node node, ISecurable entity) throws Exception {
        // No fallback here: a missing "owner" property makes getProperty throw. The stored JSON is
        // parsed with User passed as the default relationship type.
        entity.setOwner(EntityReference.fromJSONWithDefault(
                JSONUtilities.readJSON((String) node.getProperty("owner")), RelationshipTypes.BrilabexRelationshipTypes.User)
        );
    }




    //DESIGN TIME PERMISSIONS
    /**
     * Loads permissions from Neo
     */
    public void readDesignTimePermissionsFromNeo(Node node, IDesignTimeSecurable entity) throws Exception {
        // Starting from an empty collection means the entity receives an empty set of permissions
        // when loading fails.
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        try {
            // A missing property, malformed JSON or a failure inside fromJSON all land in the
            // empty catch, leaving the empty collection in place.
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("designTimePermissions"));
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setDesignTimePermissions(permissions);
    }

    /**
     * Looks the node up by ID, then writes exactly as writeDesignTimePermissionsToNeo does.
     */
    public void writeDesignTimePermissions(String id, IDesignTimeSecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        writeDesignTimePermissionsToNeo(node, entity);
    }

    /**
     * Serializes permission to Neo
     */
    public void writeDesignTimePermissionsToNeo(Node node, IDesignTimeSecurable entity) throws Exception {
        // Overwrites the stored JSON with the entity's current collection; that collection must
        // not be null, or the toJSON call throws.
        node.setProperty("designTimePermissions", JSONUtilities.writeJSON(entity.getDesignTimePermissions().toJSON()));
    }

    //VISIBILITY PERMISSIONS
    /**
     * Loads permissions from Neo
     */
    public void readVisibilityPermissionsFromNeo(Node node, IVisibilitySecurable entity) throws Exception {
        // Same fallback as the design time reader: any load failure leaves visibility permissions
        // empty.
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("visibilityPermissions"));
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setVisibilityPermissions(permissions);
    }

    public void writeVisibilityPermissions(String id, IVisibilitySecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        writeVisibilityPermissionsToNeo(node, entity);
    }

    /**
     * Serializes permission to Neo
     */
    public void writeVisibilityPermissionsToNeo(Node node, IVisibilitySecurable entity) throws Exception {
        node.setProperty("visibilityPermissions", JSONUtilities.writeJSON(entity.getVisibilityPermissions().toJSON()));
    }

    //ALL PERMISSIONS
    /**
     * Loads all permissions from Neo
     */
    public void readPermissionsFromNeo(Node node, RootEntity entity) throws Exception {
        // Design time
        readDesignTimePermissionsFromNeo(node, entity);
        // Create permissions read from the node are dropped after loading, so a loaded entity
        // never carries them, even when they were saved.
        entity.getDesignTimePermissions().deleteAllPermissions(PermissionTypes.Create); //do not use Create permissions

        // Run time
        readRunTimePermissionsFromNeo(node, entity);

        // Visibility
        readVisibilityPermissionsFromNeo(node, entity);
    }

    /**
     * Writes the same three collections that readPermissionsFromNeo reads; instance permissions go
     * through writeInstancePermissionsToNeo instead.
     */
    public void writePermissionsToNeo(Node node, RootEntity entity) throws Exception {
        writeDesignTimePermissionsToNeo(node, entity);
        writeRunTimePermissionsToNeo(node, entity);
        writeVisibilityPermissionsToNeo(node, entity);
    }

    /*
     * INSTANCE Permissions
     */
    public void readInstancePermissionsFromNeo(Node node, IInstanceSecurable entity) throws Exception {
        // Loads the three instance collections in turn, and each falls back to empty on failure
        // independently of the others.
        readInstanceDesignTimePermissionsFromNeo(node, entity);
        readInstanceRunTimePermissionsFromNeo(node, entity);
        readInstanceVisibilityPermissionsFromNeo(node, entity);
    }

    public void writeInstancePermissionsToNeo(Node node, IInstanceSecurable entity) throws Exception {
        writeInstanceDesignTimePermissionsToNeo(node, entity);
        writeInstanceRunTimePermissionsToNeo(node, entity);
        writeInstanceVisibilityPermissionsToNeo(node, entity);
    }

    //RUNTIME PERMISSIONS
    /**
     * Loads permissions from Neo
     */
    public void readRunTimePermissionsFromNeo(Node node, IRunTimeSecurable entity) throws Exception {
        // Same empty-collection fallback as the other readers.
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("runTimePermissions"));
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setRunTimePermissions(permissions);
    }

    public void writeRunTimePermissions(String id, IRunTimeSecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        writeRunTimePermissionsToNeo(node, entity);
    }

    /**
     * Serializes permission to Neo
     */
    public void writeRunTimePermissionsToNeo(Node node, IRunTimeSecurable entity) throws Exception {
        node.setProperty("runTimePermissions", JSONUtilities.writeJSON(entity.getRunTimePermissions().toJSON()));
    }

    //INSTANCE RUNTIME PERMISSIONS
    /**
     * Loads permissions from Neo
     */
    public void readInstanceRunTimePermissionsFromNeo(Node node,
                                                      IInstanceRunTimeSecurable entity) throws Exception {
        // Instance run time permissions live under their own property, separate from the ordinary
        // run time permissions, but use the same collection type and fallback.
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("instanceRunTimePermissions"));
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setInstanceRunTimePermissions(permissions);
    }

    /**
     * Writes directly by ID with the same property and JSON form as
     * writeInstanceRunTimePermissionsToNeo, so both must change together if the format changes.
     */
    public void writeInstanceRunTimePermissions(String id, IInstanceRunTimeSecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        node.setProperty("instanceRunTimePermissions", JSONUtilities.writeJSON(entity.getInstanceRunTimePermissions().toJSON()));
    }

    /**
     * Serializes permission to Neo
     */
    public void writeInstanceRunTimePermissionsToNeo(Node node, IInstanceRunTimeSecurable entity) throws Exception {
        node.setProperty("instanceRunTimePermissions", JSONUtilities.writeJSON(entity.getInstanceRunTimePermissions().toJSON()));
    }

    //INSTANCE DESIGN TIME PERMISSIONS
    /**
     * Loads permissions from Neo
     */
    public void readInstanceDesignTimePermissionsFromNeo(Node node, IInstanceDesignTimeSecurable entity) throws Exception {
        // Instance design time permissions load without the Create stripping that
        // readPermissionsFromNeo applies to ordinary design time permissions.
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("instanceDesignTimePermissions"));
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setInstanceDesignTimePermissions(permissions);
    }

    /**
     * Same property and format as writeInstanceDesignTimePermissionsToNeo, applied after an ID
     * lookup.
     */
    public void writeInstanceDesignTimePermissions(String id, IInstanceDesignTimeSecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        node.setProperty("instanceDesignTimePermissions", JSONUtilities.writeJSON(entity.getInstanceDesignTimePermissions().toJSON()));
    }

    /**
     * Serializes permission to Neo
     */
    public void writeInstanceDesignTimePermissionsToNeo(Node node, IInstanceDesignTimeSecurable entity) throws Exception {
        node.setProperty("instanceDesignTimePermissions", JSONUtilities.writeJSON(entity.getInstanceDesignTimePermissions().toJSON()));
    }

    //INSTANCE VISIBILITY PERMISSIONS
    /**
     * Loads permissions from Neo
     */
    public void readInstanceVisibilityPermissionsFromNeo(Node node, IInstanceVisibilitySecurable entity) throws Exception {
        // Any load failure leaves instance visibility permissions empty.
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("instanceVisibilityPermissions"));
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setInstanceVisibilityPermissions(permissions);
    }

    /**
     * Same property and format as writeInstanceVisibilityPermissionsToNeo, applied after an ID
     * lookup.
     */
    public void writeInstanceVisibilityPermissions(String id, IInstanceVisibilitySecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        node.setProperty("instanceVisibilityPermissions", JSONUtilities.writeJSON(entity.getInstanceVisibilityPermissions().toJSON()));
    }

    /**
     * Serializes permission to Neo
     */
    public void writeInstanceVisibilityPermissionsToNeo(Node node, IInstanceVisibilitySecurable entity) throws Exception {
        node.setProperty("instanceVisibilityPermissions", JSONUtilities.writeJSON(entity.getInstanceVisibilityPermissions().toJSON()));
    }


}

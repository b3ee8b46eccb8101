/*
 * Loads a RootEntityCollection from the graph. fromStorage resolves the collection node by ID,
 * finds the manager registered for the collection type, and uses that manager's entity factory to
 * load every node the model index lists under the entity type, keying each loaded entity by its
 * name. It then reads the permissions and owner from the collection node through helpers inherited
 * from BasePersistenceFactory. The write helper stores them back in the same order.
 */
package com.brilabex.persistence.neo4j.factories.entities.collections;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.persistence.neo4j.factories.entities.BasePersistenceFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;

import java.util.ArrayList;

import org.neo4j.graphdb.Node;

/**
 *  Utility class to build persistent representation of Entity (BrilaBex Entity classes)
 */
public class RootEntityCollectionFactory extends BasePersistenceFactory<RootEntityCollection> {

    /**
     * Sets both the type of the returned collection and which manager supplies the factory for its
     * members.
     */
    RelationshipTypes.BrilabexRelationshipTypes _collectionType;
    RelationshipTypes.BrilabexRelationshipTypes _entityType;

    public RootEntityCollectionFactory (RelationshipTypes.BrilabexRelationshipTypes collectionType, RelationshipTypes.BrilabexRelationshipTypes entityType) {
        super();

        _collectionType = collectionType;
        _entityType = entityType;
    }

    /**
     *  @see BasePersistenceFactory#fromStorage(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public RootEntityCollection fromStorage(String id) throws Exception {

        RootEntityCollection collection = new RootEntityCollection(_collectionType);

        Node node = NodeUtilities.getNodeFromID(id);
        collection.setID(id);

        BaseManager manager = BrilaBexEntityManager.getInstance()
        			.getEntityManagerByEntityCollectionType(_collectionType);

        RootEntityFactory factory = 
            manager.getEntityFactory();

        // Members come from a model index query on the lowercased entity type name, so the list
        // depends only on _entityType and not on the given ID or node.
        ArrayList<Node> entityNodes = IndexUtilities.getEntityCollection(_entityType);

        for (Node entityNode : entityNodes) {

            // Each member is reloaded in full by its own ID, so loading a collection costs one
            // factory call per indexed node.
            RootEntity entity =
            		(RootEntity)
            		factory.fromStorage(NodeUtilities.getIDFromNode(entityNode));

            collection.put(entity.getName(), entity);
        }
        
        // Runs after the members are loaded and reads only the collection node, not the member
        // nodes.
        readCollectionPermissionsFromNeo(node, collection);
        
        return collection;
    }
    
    /**
     * Read the permissions and owner for the collection from the graph DB node
     * @param node
     * @param entity
     * @throws Exception
     */
	public void readCollectionPermissionsFromNeo(Node node, RootEntityCollection entity) throws Exception {
		
		readDesignTimePermissionsFromNeo(node,entity);
		readRunTimePermissionsFromNeo(node, entity);
		readVisibilityPermissionsFromNeo(node, entity);
		readOwnerFromNeo(node, entity);
	}
	
	/**
     * Write the permissions and owner for the collection to the Graph DB node
     * @param node
     * @param entity
     * @throws Exception
     */
	
	public void writeCollectionPermissionsToNeo(Node node, RootEntityCollection entity) throws Exception {
    	
		writeDesignTimePermissionsToNeo(node,entity);
		writeRunTimePermissionsToNeo(node, entity);
		writeVisibilityPermissionsToNeo(node, entity);
		writeOwnerToNeo(node, entity);
    	
	}
}

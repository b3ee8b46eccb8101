/*
 * Maps a network to and from a graph node, storing its connections as a JSON array string beside
 * the shared root entity fields. Loading fills the root fields, the connections and the
 * permissions. Saving reuses the node found by ID, or creates a typed node, which assigns the ID.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.networks.Network;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class NetworkFactory extends RootEntityFactory<Network> {
    //PUBLIC INTERFACE
    @Override
    public Network fromStorage(String id) throws Exception {
        Network network = new Network();
        Node node = NodeUtilities.getNodeFromID(id);
        network.setID(id);
        readRootEntityFromNeo(node, network);
        // A missing or unreadable connections property is printed to standard output and skipped,
        // so the network keeps whatever connections it was constructed with, and permissions still
        // load.
        try {
            ConnectionCollection connections = ConnectionCollection.fromJSON( JSONUtilities.readJSONArray((String) node.getProperty("connections")));
            network.setConnections(connections);
        } catch (Exception eLoad) {
            System.out.println("no load" + eLoad.getMessage());
        }
        readPermissionsFromNeo(node, network);

        return network;
    }

    @Override
    public String toStorage(Network entity) throws Exception {

        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Network);
        }

        writeRootEntityToNeo(node, entity);
        node.setProperty("connections", JSONUtilities.writeJSONArray(entity.getConnections().toJSON())); // json

        return entity.getID();
    }
}

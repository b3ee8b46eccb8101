/*
 * Maps a StateDefinition to and from a graph node. The root-entity fields go through
 * RootEntityFactory, and the definition's JSON content is stored as a string under "content".
 * fromStorage reads the root fields, then the content, then the permissions. toStorage finds or
 * creates the node, writes the root fields and then the content.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.states.StateDefinition;

import org.neo4j.graphdb.Node;

public class StateDefinitionFactory extends RootEntityFactory<StateDefinition>
{
    @Override
    public StateDefinition fromStorage(String id) throws Exception
    {
        StateDefinition stateDefinition = new StateDefinition();
        Node node = NodeUtilities.getNodeFromID(id);

        stateDefinition.setID(id);
        super.readRootEntityFromNeo(node, stateDefinition);
        // No default is given, so a node without "content" makes getProperty throw and the whole
        // load fails.
        stateDefinition.setJSONContent(JSONUtilities.readJSON((String) node.getProperty("content")));
        
        this.readPermissionsFromNeo(node, stateDefinition);
        
        return stateDefinition;
    }
    
    @Override
    public String toStorage(StateDefinition entity) throws Exception
    {
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        if (node == null)
        {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.StateDefinition);
        }

        super.writeRootEntityToNeo(node, entity);

        // Serialised with writeJSON so that readJSON in fromStorage parses it back.
        node.setProperty("content", JSONUtilities.writeJSON(entity.getJSONContent()));

        return entity.getID();
    }
}

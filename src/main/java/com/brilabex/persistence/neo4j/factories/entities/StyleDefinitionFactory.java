/*
 * Maps a StyleDefinition to and from a graph node. The shared root-entity fields go through
 * RootEntityFactory, and the style's JSON content is kept as a string under "content". fromStorage
 * reads the root fields, the content and then the permissions. toStorage finds or creates the node
 * and writes the root fields before the content.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.styles.StyleDefinition;

import org.neo4j.graphdb.Node;

public class StyleDefinitionFactory extends RootEntityFactory<StyleDefinition> {

    @Override
    public StyleDefinition fromStorage(String id) throws Exception {
        StyleDefinition styleDefinition = new StyleDefinition();
        Node node = NodeUtilities.getNodeFromID(id);

        styleDefinition.setID(id);
        super.readRootEntityFromNeo(node, styleDefinition);

        // "content" has no default, so a node lacking it throws here and the load fails.
        styleDefinition.setJSONContent(JSONUtilities.readJSON((String) node.getProperty("content")));
        
        this.readPermissionsFromNeo(node, styleDefinition);
        
        return styleDefinition;

    }

    @Override
    public String toStorage(StyleDefinition entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition);
        }

        super.writeRootEntityToNeo(node, entity);

        // Written with writeJSON, matching readJSON in fromStorage.
        node.setProperty("content", JSONUtilities.writeJSON(entity.getJSONContent()));

        return entity.getID();
    }
}

/*
 * Collects facets for people search results. Each node's stored tags are grouped by model-tag
 * vocabulary and the node is counted. toInfoTable adds a facet table derived from the user data
 * shape, which does not depend on the items added.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.neo4j.graphdb.Node;

// Represents a facet of people items
public class PeopleFacets extends BaseFacets {

    MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");

    public PeopleFacets() {
        super();
    }

    public String getName() {
        return "PeopleFacets";
    }

    @Override
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {

        // Model tags will be returned in the properties of the node, so try to get them
        TagCollection tags = getNodeTags(node);
        // Tags are resolved as model tags through the model tag manager, whatever the node's type.
        if (tags != null) {
            addModelTagFacets(tags, modelTagFacets);
        }

        super.addItem(node, type);
    }

    public InfoTable toInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());
        ValueCollection tables = new ValueCollection();

        // Convert the user data shape to a facet table
        InfoTable extensionFacets = InfoTableInstanceFactory.convertToFacetTable(User.getUserDataShape());

        tables.put("count", new IntegerPrimitive(this.getCount()));
        tables.put(modelTagFacets.getName(), new InfoTablePrimitive(modelTagFacets.toInfoTable()));
        // The extension facet table is rebuilt from the user data shape on each toInfoTable call,
        // so it reflects that shape at output time and is the same for any set of added items.
        tables.put("extensionFacets", new InfoTablePrimitive(extensionFacets));

        result.addRow(tables);

        return result;
    }

}

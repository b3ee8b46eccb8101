package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.neo4j.graphdb.Node;

// Represents the facets common to all item types
public class CommonFacets extends BaseFacets {

    NamedFacetsCollection typeFacets = new NamedFacetsCollection("typeFacets", "");
    MultilevelFacetsCollection dataTagFacets = new MultilevelFacetsCollection("dataTagFacets");
    MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");

    public CommonFacets() {
        super();
    }

    public String getName() {
        return "CommonFacets";
    }


    /**
     * Every item adds its type name to typeFacets. Node tags count as data tags for data or
     * collaboration types and as model tags otherwise, so an item feeds only one of the two tag
     * facets.
     */
    @Override
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {

        // Add the type facet for the current node
        String typeName = type.name();
        typeFacets.addItem(typeName, typeName);

        // Tags will be returned in the properties of the node, so try to get them
        TagCollection tags = getNodeTags(node);
        if (tags != null) {
            // Add the tags to the proper facet using the node type to determine if it is a model or data tag
            if (type.isData() || type.isCollaboration()) {
                addDataTagFacets(tags, dataTagFacets);
            } else {
                addModelTagFacets(tags, modelTagFacets);
            }
        }

        super.addItem(node, type);
    }

    /**
     * One-row table from the "CommonFacets" data shape, holding the count and the type, model tag
     * and data tag facet tables.
     */
    public InfoTable toInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());

        ValueCollection tables = new ValueCollection();
        tables.put("count", new IntegerPrimitive(this.getCount()));
        tables.put(typeFacets.getName(), new InfoTablePrimitive(typeFacets.toInfoTable()));
        tables.put(modelTagFacets.getName(), new InfoTablePrimitive(modelTagFacets.toInfoTable()));
        tables.put(dataTagFacets.getName(), new InfoTablePrimitive(dataTagFacets.toInfoTable()));

        result.addRow(tables);

        return result;
    }
}

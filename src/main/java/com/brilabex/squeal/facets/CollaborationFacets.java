/*
 * Gathers facets for collaboration search results one item at a time. Each node passed to addItem
 * is faceted by its parent entity and by the root source named in its "source" property, with that
 * source's model tags. Its own data tags are faceted too, and the base class then counts it.
 * toValueCollection packs the count and every facet collection into one row keyed by each
 * collection's name. toInfoTable wraps that row in a table built from the data shape named by
 * getName.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.DateFacetsCollection;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.neo4j.graphdb.Node;

public class CollaborationFacets extends BaseFacets {

    /**
     * Every collection here lives as long as this object and grows with each addItem call; nothing
     * in this class resets them.
     */
    MultilevelFacetsCollection dataTagFacets = new MultilevelFacetsCollection("dataTagFacets");
    NamedFacetsCollection dataTypeFacets = new NamedFacetsCollection("dataTypeFacets", "");
    MultilevelFacetsCollection dataEntityFacets = new MultilevelFacetsCollection("dataEntityFacets");
    MultilevelFacetsCollection sourceTagFacets = new MultilevelFacetsCollection("sourceTagFacets");
    MultilevelFacetsCollection sourceFacets = new MultilevelFacetsCollection("sourceFacets");
    DateFacetsCollection dateFacets = new DateFacetsCollection("dateFacets");

    ThingManager thingManager = ThingManager.getInstance();


    public CollaborationFacets() {
        super();
    }

    public String getName() {
        return "CollaborationFacets";
    }

    @Override
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {

        // Find the parent node, if it exists
        Node parentNode = NodeUtilities.getParentNode(node, type);
        if (parentNode != null) {
            // Single-argument getProperty has no default, so a parent node without a
            // "thingTemplate" property makes Neo4j throw, and the item is then not counted.
            String parentType = (String) parentNode.getProperty("thingTemplate");
            // The template name is used as both the group key and the group label, with the
            // parent's name and description as the entry beneath it.
            dataEntityFacets.addItem(parentType, parentType, NodeUtilities.getNodeName(parentNode), NodeUtilities.getNodeDescription(parentNode));
            dataTypeFacets.addItem(parentType, parentType);
        }

        // If the item has a source, add it to the source facet list
        String source = (String)node.getProperty("source", null);
        if (source != null) {
            // The source string is resolved to its root entity; when none is found, neither the
            // source facet nor the source-tag facet gets anything from this item.
            RootEntity sourceEntity = ContributionUtilities.findSource(source);
            if (sourceEntity != null) {
                Node sourceNode = NodeUtilities.getNodeFromID(sourceEntity.getID());
                RelationshipTypes.BrilabexRelationshipTypes sourceType = NodeUtilities.getNodeType(sourceNode);

                // The entry is grouped under the name of the source node's type, with the source
                // entity's name and description as the entry.
                sourceFacets.addItem(sourceType.name(), sourceType.name(), sourceEntity.getName(), sourceEntity.getDescription());

                // Add the model tag facets of the source entity
                TagCollection sourceTags = sourceEntity.getTags();
                if (sourceTags != null)  {
                    // Source tags are resolved as model tags through the model tag manager, while
                    // the item's own tags below are resolved as data tags.
                    addModelTagFacets(sourceTags, sourceTagFacets);
                }
            }

        }

        // Data tags will be returned in the properties of the node, so try to get them
        TagCollection tags = getNodeTags(node);
        if (tags != null) {
            addDataTagFacets(tags, dataTagFacets);
        }

        // Counting comes last, so only items that got through every step above are counted.
        super.addItem(node, type);
    }

    public ValueCollection toValueCollection() throws Exception {
        ValueCollection tables = new ValueCollection();
        tables.put("count", new IntegerPrimitive(this.getCount()));
        tables.put(dataTagFacets.getName(), new InfoTablePrimitive(dataTagFacets.toInfoTable()));
        tables.put(dataTypeFacets.getName(), new InfoTablePrimitive(dataTypeFacets.toInfoTable()));
        tables.put(dataEntityFacets.getName(), new InfoTablePrimitive(dataEntityFacets.toInfoTable()));
        tables.put(sourceTagFacets.getName(), new InfoTablePrimitive(sourceTagFacets.toInfoTable()));
        tables.put(sourceFacets.getName(), new InfoTablePrimitive(sourceFacets.toInfoTable()));
        tables.put(dateFacets.getName(), new InfoTablePrimitive(dateFacets.toInfoTable()));

        return tables;

    }
    public InfoTable toInfoTable() throws Exception {
        // The table's shape is looked up by getName(), and the row from toValueCollection supplies
        // values under "count" and each collection's name.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());
        result.addRow(toValueCollection());
        return result;
    }

}

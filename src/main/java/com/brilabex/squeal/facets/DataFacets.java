package com.brilabex.squeal.facets;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import java.util.HashSet;

import org.neo4j.graphdb.Node;

// Represents the facets of data items and data shapes
public class DataFacets extends BaseFacets {

    MultilevelFacetsCollection dataTagFacets = new MultilevelFacetsCollection("dataTagFacets");
    NamedFacetsCollection dataTypeFacets = new NamedFacetsCollection("dataTypeFacets", "");
    MultilevelFacetsCollection dataEntityFacets = new MultilevelFacetsCollection("dataEntityFacets");
    MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");
    MultilevelFacetsCollection sourceTagFacets = new MultilevelFacetsCollection("sourceTagFacets");
    MultilevelFacetsCollection sourceFacets = new MultilevelFacetsCollection("sourceFacets");
    NamedFacetsCollection dataShapeFacets = new NamedFacetsCollection("dataShapeFacets", "");

    ThingManager thingManager = ThingManager.getInstance();
    DataShapeManager dataShapeManager = DataShapeManager.getInstance();

    /**
     * Each distinct source string is resolved and faceted only once per instance, however many
     * data nodes reference it.
     */
    HashSet<String> sourceNames = new HashSet<>();
    /**
     * A container with many data rows has its data shape looked up only once.
     */
    HashSet<String> containerNames = new HashSet<>();

    public DataFacets() {
        super();
    }

    public String getName() {
        return "DataFacets";
    }

    /**
     * Returns early when the data shape, or the container thing, cannot be found. super.addItem is
     * then skipped, so such items are not counted.
     */
    @Override
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {

        // Datashapes get handled differently, so check if the item is one
        if (type == RelationshipTypes.BrilabexRelationshipTypes.DataShape) {
            // See if the data shape exists
            String name = NodeUtilities.getNodeName(node);
            DataShape dataShape = dataShapeManager.getEntityDirect(name);
            if (dataShape == null) {
                return;
            }

            // Add this data shape to the facet list
            dataShapeFacets.addItem(dataShape.getName(), dataShape.getDescription());

            // Add the data shape model tags to the facet
            TagCollection modelTags = dataShape.getTags();
            if (modelTags != null) {
                // A data shape item contributes only its shape facet and its own model tags. It
                // adds nothing to the entity or type facets.
                addModelTagFacets(modelTags, modelTagFacets);
            }

        } else {

            // Split the logic on whether we are storing data or the entity itself
            Node thingNode;
            // For data items, the container is the parent reached through the node's own type. For
            // any other type, the node itself is the container.
            if (type.isData()) {
                // If its data, then find the parent node
                thingNode = NodeUtilities.getParentNode(node, NodeUtilities.getNodeType(node));
            } else {
                // otherwise, its actually the container node
                thingNode = node;
            }

            // Now that we have the containder node, find the entity associated with it. If it doesnt have one
            // then dont worry about it
            String parentName = NodeUtilities.getNodeName(thingNode);
            Thing parentThing = thingManager.getEntityDirect(parentName);
            if (parentThing == null) {
                return;
            }

            // Get the model tags - this is a container facet
            TagCollection modelTags = parentThing.getTags();
            if (modelTags != null) {
                addModelTagFacets(modelTags, modelTagFacets);
            }

            String thingDescription = parentThing.getDescription();

            // Add the container/parent entity to the entity facet
            String parentType = parentThing.getThingTemplateName();
            // Unlike the source and data shape lookups below, these facets receive one addItem per
            // item, not one per container.
            dataEntityFacets.addItem(parentType, parentType, parentName, thingDescription);
            dataTypeFacets.addItem(parentType, parentType);

            // Finally handle data specific logic
            if (type.isData()) {
                // The default-null overload returns null for a missing property instead of
                // throwing, so a sourceless node is only reported.
                String source = (String) node.getProperty("source", null);

                // Report data nodes that have no source
                if (source == null) {
                    System.out.println("Found a node with no source of type " +  type.name() + " in " + parentName);
                }

                // Check to make sure we have one
                if (source != null && !sourceNames.contains(source)) {
                    // Find the root level entity
                    RootEntity sourceEntity = ContributionUtilities.findSource(source);
                    if (sourceEntity != null) {
                        // Facet on the root source
                        Node sourceNode = NodeUtilities.getNodeFromID(sourceEntity.getID());
                        RelationshipTypes.BrilabexRelationshipTypes sourceType = NodeUtilities.getNodeType(sourceNode);
                        sourceFacets.addItem(sourceType.name(), sourceType.name(), sourceEntity.getName(), sourceEntity.getDescription());

                        // Now add the tag facets for the source entity
                        TagCollection sourceTags = sourceEntity.getTags();
                        if (sourceTags != null) {
                            addModelTagFacets(sourceTags, sourceTagFacets);
                        }
                    }

                    // The source is recorded even when findSource returned null, so an
                    // unresolvable source is not looked up again.
                    sourceNames.add(source);
                }

                // Data tags will be returned in the properties of the node, so try to get them
                TagCollection dataTags = getNodeTags(node);
                if (dataTags != null) {
                    addDataTagFacets(dataTags, dataTagFacets);
                }
            }

            // If we havent gotten the containers data shape then do so now
            if (!containerNames.contains(parentName)) {
                // Get the data shape - this is a container facet too
                if (parentThing instanceof IData) {
                    IData dataEntity = (IData) parentThing;
                    if (dataEntity != null) {
                        String dataShapeName = dataEntity.getDataShapeName();
                        if (StringUtilities.isNonEmpty(dataShapeName)) {
                            dataShapeFacets.addItem(dataShapeName, dataShapeName);
                        }
                    }
                }

                containerNames.add(parentName);
            }

        }

        super.addItem(node, type);
    }

    /**
     * One-row table from the "DataFacets" data shape, with the count and seven facet tables.
     */
    public InfoTable toInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());

        ValueCollection tables = new ValueCollection();

        tables.put("count", new IntegerPrimitive(this.getCount()));
        tables.put(dataTagFacets.getName(), new InfoTablePrimitive(dataTagFacets.toInfoTable()));
        tables.put(dataTypeFacets.getName(), new InfoTablePrimitive(dataTypeFacets.toInfoTable()));
        tables.put(dataEntityFacets.getName(), new InfoTablePrimitive(dataEntityFacets.toInfoTable()));
        tables.put(sourceFacets.getName(), new InfoTablePrimitive(sourceFacets.toInfoTable()));
        tables.put(modelTagFacets.getName(), new InfoTablePrimitive(modelTagFacets.toInfoTable()));
        tables.put(sourceTagFacets.getName(), new InfoTablePrimitive(sourceTagFacets.toInfoTable()));
        tables.put(dataShapeFacets.getName(), new InfoTablePrimitive(dataShapeFacets.toInfoTable()));

        result.addRow(tables);

        return result;
    }

}

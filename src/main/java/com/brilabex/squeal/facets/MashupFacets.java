/*
 * Collects facets for mashup search results. For each node, the mashup is loaded by the node's
 * name, and every thing shape, thing template and thing it references is listed by name and
 * description in a facet of its own. The node's stored tags are grouped by model-tag vocabulary,
 * and the base class then counts the item. toInfoTable returns one row holding the count and the
 * four facet tables, in a table built from the data shape named by getName.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.ux.mashups.Mashup;

import org.neo4j.graphdb.Node;

public class MashupFacets extends BaseFacets {

    /**
     * Flat facets, one per kind of related entity, each entry keyed by the entity's name with its
     * description.
     */
    NamedFacetsCollection thingFacets = new NamedFacetsCollection("thingFacets", "");
    NamedFacetsCollection thingShapeFacets = new NamedFacetsCollection("thingShapeFacets", "");
    NamedFacetsCollection thingTemplateFacets = new NamedFacetsCollection("thingTemplateFacets", "");
    MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");

    /**
     * Manager singletons are fetched once, when this object is built, and reused for every item.
     */
    MashupManager mashupManager = MashupManager.getInstance();
    ThingManager thingManager = ThingManager.getInstance();
    ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
    ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

    public MashupFacets() {
        super();
    }

    public String getName() {
        return "MashupFacets";
    }

    @Override
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {

        // Add the entities related to the mashup, if the mashup exists
        Mashup mashup = mashupManager.getEntity(NodeUtilities.getNodeName(node));
        // A node whose mashup cannot be loaded still has its tags faceted and is still counted;
        // only the related-entity facets are skipped.
        if (mashup != null) {
            // Thing shapes
            EntityReferenceCollection relatedThingShapes = mashup.getRelatedThingShapes();
            // References that do not resolve to an existing entity are skipped, so a facet may
            // list fewer entries than the mashup references.
            for(EntityReference thingShapeName : relatedThingShapes) {
                ThingShape thingShape = thingShapeManager.getEntity(thingShapeName.getName());
                if (thingShape != null) {
                    thingShapeFacets.addItem(thingShape.getName(), thingShape.getDescription());
                }
            }

            // Thing Templates
            EntityReferenceCollection relatedThingTemplates = mashup.getRelatedThingTemplates();
            for(EntityReference thingTemplateName : relatedThingTemplates) {
                ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName.getName());
                if (thingTemplate != null) {
                    thingTemplateFacets.addItem(thingTemplate.getName(), thingTemplate.getDescription());
                }
            }

            // Things
            EntityReferenceCollection relatedThings = mashup.getRelatedThings();
            for(EntityReference thingName : relatedThings) {
                Thing thing = thingManager.getEntity(thingName.getName());
                if (thing != null) {
                    thingFacets.addItem(thing.getName(), thing.getDescription());
                }
            }
        }

        // Now model tags should be saved on the node properties, so lets try to find them
        TagCollection tags = getNodeTags(node);
        // Tags come from the node's "tags" property and not from the mashup entity, so they are
        // read even when the lookup above returned null.
        if (tags != null) {
            addModelTagFacets(tags, modelTagFacets);
        }

        // Counted last, so an exception in any lookup above leaves this item out of the count.
        super.addItem(node, type);
    }

    public InfoTable toInfoTable() throws Exception {
        // The output shape is looked up by getName(), and the row fills it under "count" and each
        // collection's own name.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());

        ValueCollection tables = new ValueCollection();

        tables.put("count", new IntegerPrimitive(this.getCount()));
        tables.put(thingFacets.getName(), new InfoTablePrimitive(thingFacets.toInfoTable()));
        tables.put(thingTemplateFacets.getName(), new InfoTablePrimitive(thingTemplateFacets.toInfoTable()));
        tables.put(thingShapeFacets.getName(), new InfoTablePrimitive(thingShapeFacets.toInfoTable()));
        tables.put(modelTagFacets.getName(), new InfoTablePrimitive(modelTagFacets.toInfoTable()));

        result.addRow(tables);

        return result;
    }

}

/*
 * Collects facet counts for search results over a graph of things, shapes and templates. Each hit
 * node goes through addItem, which tallies its type and, depending on the type, the matching
 * shape, template or network facets plus any model tags, then hands the node to the base class.
 * All tallies live in this instance's collection fields, so one instance gathers one result set,
 * and toInfoTable then folds every collection into a single row. Entities are looked up by node
 * name through the three manager singletons; a name that resolves to nothing adds only its type
 * and tags.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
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

import org.neo4j.graphdb.Node;

public class ThingFacets extends BaseFacets
{
	/**
	 * Each collection's name becomes its column key in toInfoTable; the empty description is not
	 * used there.
	 */
	NamedFacetsCollection typeFacets = new NamedFacetsCollection("typeFacets", "");
	NamedFacetsCollection thingShapeFacets = new NamedFacetsCollection("thingShapeFacets", "");
	NamedFacetsCollection thingTemplateFacets = new NamedFacetsCollection("thingTemplateFacets", "");
	/**
	 * Groups tag-derived items by category and is filled only through addModelTagFacets.
	 */
	MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");
	NamedFacetsCollection networkFacets = new NamedFacetsCollection("networkFacets", "");
	/**
	 * Starts as an empty definition; toInfoTable builds propertyValueFacets from whatever shape is
	 * set here, not from added nodes.
	 */
	DataShapeDefinition propertyValueShape = new DataShapeDefinition(); 
	
	/**
	 * Singletons captured when the instance is built and used to resolve node names to entities.
	 */
	ThingManager thingManager = ThingManager.getInstance();
	ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
	ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

	public String getName()
	{
		return ("ThingFacets");
	}

	public NamedFacetsCollection getThingShapeFacets() 
	{
		return thingShapeFacets;
	}

	public NamedFacetsCollection getThingTemplateFacets() 
	{
		return thingTemplateFacets;
	}
	
	public void setPropertyValueShape(DataShapeDefinition dataShape)
	{
		this.propertyValueShape = dataShape;
	}

	@Override
	public void addItem(Node node, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception
	{
		
		// Add the search result type to the type facets collection
		String typeName = type.name();
		// Every node counts once under its relationship type name, which serves as both the facet
		// name and its description.
		typeFacets.addItem(typeName, typeName);
		
		// Handle ThingShapes
		if(type == RelationshipTypes.BrilabexRelationshipTypes.ThingShape)
		{
			ThingShape thingShape = thingShapeManager.getEntity(NodeUtilities.getNodeName(node));
			if(thingShape != null)
			{
				// The add-then-decrement pair lists the shape's name and description without
				// counting it. If shape S already had a count of 2 from Things, it goes to 3 and
				// back to 2, and the collection total moves the same way.
				thingShapeFacets.addItem(thingShape.getName(), thingShape.getDescription());

				// Since this was already counted for the direct result, we need to remove it
				thingShapeFacets.getFacet(thingShape.getName()).decrementCount();
				thingShapeFacets.decrementCount();
			}
		}
		
		// Handle ThingTemplates
		if(type == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)
		{
			ThingTemplate thingTemplate = thingTemplateManager.getEntity(NodeUtilities.getNodeName(node));
			if(thingTemplate != null)
			{
				// Same pattern as shapes: the template is listed, but a direct template hit leaves
				// its count unchanged.
				thingTemplateFacets.addItem(thingTemplate.getName(), thingTemplate.getDescription());

				// Since this was already counted for the direct result, we need to remove it
				thingTemplateFacets.getFacet(thingTemplate.getName()).decrementCount();
				thingTemplateFacets.decrementCount();
			}
		}

		// Handle Things
		if(type == RelationshipTypes.BrilabexRelationshipTypes.Thing)
		{
			Thing thing = thingManager.getEntity(NodeUtilities.getNodeName(node));
			if(thing != null)
			{
				// Add the ThingTemplate
				ThingTemplate thingTemplate = thing.getThingTemplate();
				// A matched Thing counts once for its template, once per implemented shape and
				// once per network row, so one node can raise several facet totals.
				thingTemplateFacets.addItem(thingTemplate.getName(), thingTemplate.getDescription());
				
				// Add the ThingShapes
				for(EntityReference thingShapeRef : thing.getAllImplementedThingShapes())
				{
					// References that resolve to null are skipped rather than counted.
					ThingShape thingShape = (ThingShape)thingShapeRef.getReference();
					if(thingShape != null)
					{
						thingShapeFacets.addItem(thingShape.getName(), thingShape.getDescription());
					}
				}

				//  Add the Networks
				InfoTable networks = thing.GetNetworks();
				for(ValueCollection networkInfo : networks.getRows())
				{
					// Each network row is read through its name and description columns; the name
					// keys the facet, so rows with the same name add to one entry.
					networkFacets.addItem(networkInfo.getPrimitive("name").getStringValue(), 
										  networkInfo.getPrimitive("description").getStringValue());
				}
			}
		}
		
		// Handle tags that need to be turned into multilevel facets
		TagCollection tags = getNodeTags(node);
		if(tags != null)
		{
			// Tags are checked whatever the type, so nodes whose entity lookup failed can still
			// add model tag facets.
			addModelTagFacets(tags, modelTagFacets);
		}
		
		// call the base class
		super.addItem(node, type);
	}

	public InfoTable toInfoTable() throws Exception
	{
		// The result uses the data shape named by getName and gets exactly one row: getCount plus
		// each facet collection as a nested table under its own name.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());
		ValueCollection tables = new ValueCollection();
		
		// Depends only on propertyValueShape, so this table is the same whatever nodes were added.
		InfoTable propertyValueFacets = InfoTableInstanceFactory.convertToFacetTable(InfoTableInstanceFactory.createInfoTableFromDataShape(propertyValueShape));

		tables.put("count", new IntegerPrimitive(getCount()));
		tables.put(typeFacets.getName(), new InfoTablePrimitive(typeFacets.toInfoTable()));
		tables.put(thingShapeFacets.getName(), new InfoTablePrimitive(thingShapeFacets.toInfoTable()));
		tables.put(thingTemplateFacets.getName(), new InfoTablePrimitive(thingTemplateFacets.toInfoTable()));
		tables.put(modelTagFacets.getName(), new InfoTablePrimitive(modelTagFacets.toInfoTable()));
		tables.put(networkFacets.getName(), new InfoTablePrimitive(networkFacets.toInfoTable()));
		tables.put("propertyValueFacets", new InfoTablePrimitive(propertyValueFacets));
		result.addRow(tables);
		return result;
	}

}

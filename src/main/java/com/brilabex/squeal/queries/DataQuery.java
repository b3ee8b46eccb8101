/*
 * Finds the ids of data entry nodes by two routes and merges them into one ordered set.
 * rawSearchDataContainerNodes runs a tag search through searchDataTagNodes when data tags are
 * given. It also runs a text search across data table things when a search expression is given.
 * Ids from both routes land in the same LinkedHashSet, so an id found twice keeps its first
 * position. searchDataTagNodes queries the data tags index with a Lucene query, then filters each
 * hit by type, source, source tags, and the parent thing's data shape and model tags.
 */
package com.brilabex.squeal.queries;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;

import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.lucene.QueryContext;

public class DataQuery {

	/**
	 * maxItems is truncated with intValue, so 2.7 becomes a limit of 2, and a null becomes 500.
	 * The limit applies to each search call on its own, so the tag search and each data table can
	 * each add up to that many ids to the merged set.
	 */
	public static LinkedHashSet<String> rawSearchDataContainerNodes(Double maxItems, String searchExpression, TagCollection dataTags, TagCollection modelTags, TagCollection sourceTags, LinkedHashSet<String> sources, LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
			LinkedHashSet<String> entityNames, LinkedHashSet<String> dataShapeNames, DateTime startDate, DateTime endDate) throws Exception {
		
		if (maxItems == null) 
			maxItems = new Double(500);
		
		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();

		// Entry types are folded into their container names, so StreamEntry and Stream both become
		// "Stream", and DataTableEntry and DataTable both become "DataTable".
		LinkedHashSet<String> entityTypeNames = new LinkedHashSet<String>();
		if (entityTypes != null) {
			for (BrilabexRelationshipTypes type : entityTypes) {
				if (type == BrilabexRelationshipTypes.StreamEntry)
					entityTypeNames.add(BrilabexRelationshipTypes.Stream.name());
				else if (type == BrilabexRelationshipTypes.DataTableEntry)
					entityTypeNames.add(BrilabexRelationshipTypes.DataTable.name());
				else
					entityTypeNames.add(type.name());
			}
		}		
		
		// The container names are mapped back to entry types for the searches. Tracing {Thing}:
		// the names are {Thing} and searchDataTypes is empty, so the tag search applies no type
		// filter. The text search below is skipped because entityTypes is non-empty yet lacks
		// DataTableEntry.
		LinkedHashSet<BrilabexRelationshipTypes> searchDataTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
		if (CollectionUtilities.isNonEmpty(entityTypes)) {
			if (entityTypeNames.contains(BrilabexRelationshipTypes.Stream.name()))
				searchDataTypes.add(BrilabexRelationshipTypes.StreamEntry);
			if (entityTypeNames.contains(BrilabexRelationshipTypes.DataTable.name()))
				searchDataTypes.add(BrilabexRelationshipTypes.DataTableEntry);
		}

		if (CollectionUtilities.isNonEmpty(dataTags)) {			
			// Runs outside the try block, so its exceptions reach the caller without the "Unable
			// to search data" wrapper.
			LinkedHashSet<String> dataTagResults = searchDataTagNodes(dataTags, modelTags, sources, sourceTags, searchDataTypes, dataShapeNames, maxItems.intValue());
			resultNodes.addAll(dataTagResults);
		}
		
		if (StringUtilities.isNonEmpty(searchExpression)) {			
			try {
				ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();				
				// Only data tables are text-searched; streams are never visited on this path. The
				// branch runs when no types were given or a DataTable type was asked for.
				if (CollectionUtilities.isEmpty(entityTypes) || searchDataTypes.contains(BrilabexRelationshipTypes.DataTableEntry)) {
					ThingTemplate template = thingTemplateManager.getEntityDirect(BrilabexRelationshipTypes.DataTable.name());
					// Walks every thing that implements the DataTable template, filtering by name,
					// data shape and model tags before searching it.
					EntityReferenceCollection allDataTables = ThingTemplateUtilities.getAllImplementingThings(template);				
					for (EntityReference entityReference : allDataTables) {				
						if (CollectionUtilities.isNonEmpty(entityNames)) {
							if (!entityNames.contains(entityReference.getName()))
								continue;
						}
						
						Thing thing = (Thing)entityReference.getReference();
						if (thing != null && thing instanceof DataTableThing) {					
							//check shapes
							if (CollectionUtilities.isNonEmpty(dataShapeNames)) {
								// With shape names given, a table that is not IData, has no data
								// shape name, or has one outside the list is skipped.
								if (!(thing instanceof IData))
									continue;
								
								String dataShapeName = ((IData)thing).getDataShapeName();
								if (StringUtilities.isNullOrEmpty(dataShapeName))
									continue;
								
								if (!dataShapeNames.contains(dataShapeName))
									continue;
							}
							
							//check tags
							DataTableThing dataTable = (DataTableThing)thing;
							if (CollectionUtilities.isNonEmpty(modelTags)) {
								if (!dataTable.getTags().matches(modelTags))
									continue;
							}
							
							// A bare "*" lists entries by the tags, sources and date range alone
							// through queryEntryNodes; any other expression goes to
							// rawSearchDataEntryNodes with the same filters.
							if (!searchExpression.equals("*")) {
								resultNodes.addAll(dataTable.getDataEngine().rawSearchDataEntryNodes(maxItems.intValue(), searchExpression, dataTags, sources, sourceTags, startDate, endDate));
							}
							else {
								resultNodes.addAll(dataTable.getEngine().queryEntryNodes(maxItems.intValue(), dataTags, sources, sourceTags, startDate, endDate));
							}
						}
					}
				}	
			
			}
			catch (Exception ex) {
				// Only the message text of the caught exception is carried into the new one.
				throw new Exception("Unable to search data: " + ex.getMessage());
			}
		}					
		
		return resultNodes;
	}	
	
	/**
	 * Returns at most maxItems ids when maxItems is neither 0 nor Integer.MAX_VALUE. Ids keep the
	 * order of the index hits.
	 */
	public static LinkedHashSet<String> searchDataTagNodes(TagCollection dataTags, TagCollection modelTags, LinkedHashSet<String> sources, TagCollection sourceTags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<String> dataShapeNames, int maxItems) throws Exception  {
		ThingManager thingManager = ThingManager.getInstance();	
		
		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();
		Index<Node> indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();

		int nItemCount = 0;
		// setMaxClauseCount is a static Lucene setting, so raising it here changes the limit for
		// every BooleanQuery in the JVM.
		BooleanQuery.setMaxClauseCount(100000);
		BooleanQuery theQuery = new BooleanQuery();
				        		
		// Each tag becomes a MUST clause, so a node has to carry every tag. Terms are lower-cased.
		// A term such as "temp*" or "*" goes through WildcardQuery, while a plain one like
		// "pressure" needs an exact TermQuery match in the tag's vocabulary field.
		for (TagLink tag : dataTags) {
			if (!tag.vocabularyTerm.equals("*") && tag.vocabularyTerm.indexOf('*') < 0 && tag.vocabularyTerm.indexOf('?') < 0)
				theQuery.add(new TermQuery(new Term(tag.vocabulary, tag.vocabularyTerm.toLowerCase())),BooleanClause.Occur.MUST);
			else
				theQuery.add(new WildcardQuery(new Term(tag.vocabulary, tag.vocabularyTerm.toLowerCase())),BooleanClause.Occur.MUST);
		}
	              
		IndexHits<Node> matches;
		// top limits the index hits for a positive finite maxItems. The filters below can still
		// drop hits, so fewer than maxItems ids may come back even when more nodes match the tags.
		if (maxItems != Integer.MAX_VALUE && maxItems != 0)
			matches = indexService.query(new QueryContext(theQuery).top(maxItems));
		else
			matches = indexService.query(new QueryContext(theQuery));		
		
		for (Node nEntry : matches) {
			// The node type serves both the type filter and the parent lookup below; with no
			// entity types given, every type passes.
			BrilabexRelationshipTypes type = NodeUtilities.getNodeType(nEntry);
			//check the type
			if (entityTypes != null && entityTypes.size() > 0) {
				if (!entityTypes.contains(type))
					continue;
			}				
			
			//check sources
			if (CollectionUtilities.isNonEmpty(sources)) {
				// Neo4j's getProperty throws NotFoundException when the node has no "source"
				// property, and that exception propagates to the caller.
				String source = (String)nEntry.getProperty("source");				
				if (!sources.contains(source))
					continue;
			}
			
			//check source tags
			if (CollectionUtilities.isNonEmpty(sourceTags)) {
				String source = (String)nEntry.getProperty("source");
				// A source that findSource cannot resolve leaves the entry in; only a resolved
				// source whose tags fail to match sourceTags removes it.
				RootEntity entity = ContributionUtilities.findSource(source);
				if (entity != null) {
					if (!entity.getTags().matches(sourceTags))
						continue;
				}
			}			
			
			//check shapes and model tags if they exist							
			if (CollectionUtilities.isNonEmpty(dataShapeNames) || CollectionUtilities.isNonEmpty(modelTags)) {
				// The parent thing is loaded only when shape or model tag filters are given. An
				// entry whose parent name has no thing in ThingManager is dropped.
				Node parentNode = NodeUtilities.getParentNode(nEntry, type);
				String parentName = NodeUtilities.getNodeName(parentNode);

				Thing parent = thingManager.getEntity(parentName);
				if (parent == null)
					continue;
				
				if (CollectionUtilities.isNonEmpty(dataShapeNames)) {
					if (!(parent instanceof IData))
						continue;
					
					String dataShapeName = ((IData)parent).getDataShapeName();
					if (StringUtilities.isNullOrEmpty(dataShapeName))
						continue;
					
					if (!dataShapeNames.contains(dataShapeName))
						continue;
				}
				
				if (CollectionUtilities.isNonEmpty(modelTags)) {
					if (!parent.getTags().matches(modelTags))
						continue;
				}				
			}
			
			resultNodes.add(NodeUtilities.getIDFromNode(nEntry));			
			nItemCount++;
			
			// Only accepted entries count toward the limit. With maxItems 0 there is no limit.
			if (maxItems != 0 && nItemCount >= maxItems)
				break;
		}		
		
		// Releases the index hits; reached after the loop ends normally or by the limit break.
		matches.close();		
		return resultNodes;		
	}	
}

/*
 * Searches the graph database's Lucene tag indexes for tagged entities and vocabulary terms, and
 * returns the results as info tables or as ordered node and ID sets. searchTagNodes does the core
 * work: it builds one boolean query in which every tag is required, then filters each hit by
 * entity type, aspects, last-modified timespan, Thing or ThingTemplate inheritance and shapes, and
 * visibility, stopping at maxItems. The searchTags overloads wrap it and turn each node into an
 * entity descriptor row. searchTermNodes queries the term index and can call searchTagNodes once
 * per found term, and searchTerm turns those IDs into rows. findTerm reads the term index directly
 * and returns vocabulary and term pairs, choosing the model or data index by vocabularyType just
 * as the other methods do.
 */
package com.brilabex.squeal.queries;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.lucene.QueryContext;

/**
 * Stateless holder of static query methods; it keeps no fields other than the two data shape
 * names.
 */
public class TagQuery 
{
	/**
	 * Data shape name passed to the info table factory for rows built from entity descriptors.
	 */
	public static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
	/**
	 * Data shape name for the two-column rows that findTerm builds.
	 */
	public static final String TYPE_VOCABULARYTERMLIST = "VocabularyTermList";
	
	/**
	 * Rows appear in the order searchTagNodes returns them, which is the index hit order after
	 * filtering.
	 */
	public static InfoTable searchTags(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
									   BrilabexRelationshipTypes vocabularyType, AspectCollection aspectsToMatch, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, 
									   LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude, int maxItems, Timespan timespan) throws Exception
	{
		// create our return info table
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		LinkedHashSet<Node> resultNodes = searchTagNodes(tags, entityTypes, entityTypesToExclude, vocabularyType, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, maxItems, timespan);
		
		for(Node resultNode : resultNodes)
		{
			// get the entity descriptor for the node
			EntityDescriptor entity = NodeUtilities.getNodeDescriptor(resultNode);
			// convert to a value collection
			ValueCollection values = entity.toValueCollection();
			// add to the return data
			it.addRow(values);
		}
		return it;
	}
	
	/**
	 * Passes null for both template and shape exclusion lists, so searchTagNodes skips those two
	 * filters entirely.
	 */
	public static InfoTable searchTags(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
									   BrilabexRelationshipTypes vocabularyType, AspectCollection aspectsToMatch, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, 
									   int maxItems, Timespan timespan) throws Exception
	{
		// create our return info table
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		LinkedHashSet<Node> resultNodes = searchTagNodes(tags, entityTypes, entityTypesToExclude, vocabularyType, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, null, null, maxItems, timespan);
		
		for(Node resultNode : resultNodes)
		{
			// get the entity descriptor for the node
			EntityDescriptor entity = NodeUtilities.getNodeDescriptor(resultNode);
			// convert to a value collection
			ValueCollection values = entity.toValueCollection();
			// add to the return data
			it.addRow(values);
		}
		return it;
	}
	
	//search for vocabulary terms and the entities tagged with them
	public static InfoTable searchTerm(String term, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, LinkedHashSet<String> entityNames, 
									   BrilabexRelationshipTypes vocabularyType, int maxItems) throws Exception
	{
		// create our return info table
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		
		// With includeTaggedEntities true, the set mixes term node IDs and the IDs of entities
		// tagged with those terms; the set keeps each ID once, at its first position.
		LinkedHashSet<String> resultNodes = searchTermNodes(term, entityTypes, entityTypesToExclude, entityNames, vocabularyType, maxItems, true);
		
		for(String resultNode : resultNodes)
		{
			// get the entity descriptor for the node id
			EntityDescriptor entity = NodeUtilities.getNodeDescriptorFromID(resultNode);
			// convert to a value collection
			ValueCollection values = entity.toValueCollection();
			// add to the return data
			it.addRow(values);
		}
		return it;
	}
	
	/**
	 * An entity type, aspect or exclusion argument that is null is not applied as a filter, and
	 * empty entity type or aspect collections are also ignored; any non-null template or shape
	 * list is applied, even when empty. A null timespan disables the date filter. Results keep
	 * index order and are capped at maxItems.
	 */
	public static LinkedHashSet<Node> searchTagNodes(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
										    BrilabexRelationshipTypes vocabularyType, AspectCollection aspectsToMatch, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, 
										    LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude, int maxItems, Timespan timespan) throws Exception 
	{
		LinkedHashSet<Node> resultNodes = new LinkedHashSet<Node>();
		ThingManager thingManager = ThingManager.getInstance();
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
		
		Index<Node> indexService;
		// Any vocabularyType other than ModelTags, including null, selects the data tags index.
		if(vocabularyType == BrilabexRelationshipTypes.ModelTags) {
			indexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
		}
		else {
			indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
		}
		
		// This is a static Lucene setting, so raising it affects every BooleanQuery in the
		// process; wildcard terms can expand into many clauses.
		BooleanQuery.setMaxClauseCount(100000);
		BooleanQuery theQuery = new BooleanQuery();
		// Each tag is added as a MUST clause, so a hit has to carry every tag in the collection.
		for(TagLink tag : tags) {
			// A term with no wildcard characters becomes an exact TermQuery, so vocabulary "Color"
			// with term "Red" searches field "Color" for "red"; "Re*" or "R?d" becomes a
			// WildcardQuery instead. Both are lowercased, so matching relies on the index holding
			// lowercase terms.
			if(!tag.vocabularyTerm.equals("*") && tag.vocabularyTerm.indexOf('*') < 0 && tag.vocabularyTerm.indexOf('?') < 0) {
				theQuery.add(new TermQuery(new Term(tag.vocabulary, tag.vocabularyTerm.toLowerCase())), Occur.MUST);
			}
			else {
				theQuery.add(new WildcardQuery(new Term(tag.vocabulary, tag.vocabularyTerm.toLowerCase())), Occur.MUST);
			}
		}
		IndexHits<Node> matches = indexService.query(new QueryContext(theQuery));
		
		for (Node nEntity : matches)
		{
			if (nEntity == null) {
				continue;
			}
			
			// If we have a list of entity types, check that the node matches
			if(CollectionUtilities.isNonEmpty(entityTypes)) {
				// The type is read only when a type filter is present; an empty or null set lets
				// every type through.
				BrilabexRelationshipTypes type = NodeUtilities.getNodeType(nEntity);
				if (!entityTypes.contains(type)) {
					continue;
				}
			}
			
			// If we have a list of entity types to exclude, check that the node does not match
			if(CollectionUtilities.isNonEmpty(entityTypesToExclude)) {
				BrilabexRelationshipTypes type = NodeUtilities.getNodeType(nEntity);
				if (entityTypesToExclude.contains(type)) {
					continue;
				}
			}
			
			if(aspectsToMatch!=null && aspectsToMatch.size()>0 ) {
				// Aspects are loaded from the node as strings separately for the match check and
				// the exclude check.
				AspectCollection entityAspects = NodeUtilities.loadAspectsFromNeo(nEntity, BaseTypes.STRING);
				// Skip if doesn't match
				if( ! entityAspects.matches(aspectsToMatch) ) {
					continue;
				}
			}
			
			if(aspectsToExclude!=null && aspectsToExclude.size()>0 ) {
				AspectCollection entityAspects = NodeUtilities.loadAspectsFromNeo(nEntity, BaseTypes.STRING);
				// Skip if does match, excluding any that are matched.
				if( entityAspects.matches(aspectsToExclude) ) {
					continue;
				}
			}
			
			// If we have a timespan, check that the node last modified value matches
			if(timespan!=null && ( ! timespan.containsInstant(NodeUtilities.getNodeLastModified(nEntity)) ) ) {
				continue;
			}
			
			// If we have any Thing related methods/conditions get the node name
			BrilabexRelationshipTypes nodeType = NodeUtilities.getNodeType(nEntity);
			String nodeName = NodeUtilities.getNodeName(nEntity);
			
			// Template and shape filters apply only to Thing and ThingTemplate nodes; other node
			// types pass this block untouched. A non-null but empty match list still counts: an
			// empty thingTemplatesToMatch leaves matched false and rejects the node, while an
			// empty thingShapesToMatch leaves matched true and lets it pass.
			if(thingTemplatesToMatch!=null || thingShapesToMatch!=null || 
			   thingTemplatesToExclude!=null || thingShapesToExclude!=null) {
				if(nodeType==BrilabexRelationshipTypes.Thing) {
					// A Thing that the manager cannot load is dropped rather than passed through.
					Thing thing = thingManager.getEntity(nodeName);
					if(thing == null) {
						continue; // can't load the thing
					}
					
					// Template matching is any-of: one template the Thing derives from is enough.
					if(thingTemplatesToMatch!=null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if( thing.IsDerivedFromTemplate(thingTemplateToMatch) ) {
								matched = true;
								break;
							}
						}
						if( ! matched) {
							continue;
						}
					}
					
					// Shape matching is all-of: the Thing must implement every listed shape.
					if(thingShapesToMatch!=null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch) {
							if( ! thing.implementsShape(thingShape) ) {
								matched = false;
								break;
							}
						}
						if( ! matched) {
							continue;
						}
					}
					
					// Exclusion compares exact names against the Thing's implemented template set;
					// one hit rejects the node.
					if(thingTemplatesToExclude!=null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thing.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude) {
							if( implementedTemplates.contains(thingTemplateToExclude) ) {
								matched = true;
								break;
							}
						}
						if( matched) {
							continue;
						}
					}
					
					// Any one excluded shape that the Thing implements rejects it.
					if(thingShapesToExclude!=null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude) {
							if( thing.implementsShape(thingShape) ) {
								matched = true;
								break;
							}
						}
						if( matched) {
							continue;
						}
					}
				}
				else if(nodeType==BrilabexRelationshipTypes.ThingTemplate) {
					String thingTemplateName = nodeName;
					ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
					if(thingTemplate == null) {
						continue; // can't load the thing template
					}
					
					if(thingTemplatesToMatch!=null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if( thingTemplate.isDerivedFromTemplate(thingTemplateToMatch) ) {
								matched = true;
								break;
							}
						}
						if( ! matched) {
							continue;
						}
					}
					
					if(thingShapesToMatch!=null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch) {
							if( ! thingTemplate.implementsShape(thingShape) ) {
								matched = false;
								break;
							}
						}
						if( ! matched) {
							continue;
						}
					}
					
					if(thingTemplatesToExclude!=null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thingTemplate.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude) {
							// Besides its implemented templates, a template is also rejected when
							// its own name is in the exclude list.
							if(thingTemplateName.equals(thingTemplateToExclude)) {
								matched = true;
								break;
							}
							if( implementedTemplates.contains(thingTemplateToExclude) ) {
								matched = true;
								break;
							}
						}
						if( matched) {
							continue;
						}
					}
					
					if(thingShapesToExclude!=null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude) {
							if( thingTemplate.implementsShape(thingShape) ) {
								matched = true;
								break;
							}
						}
						if( matched) {
							continue;
						}
					}
				}
			}
			
			// Check visibility last
			if ( EntityUtilities.isVisible(nodeName,nodeType) == false) {
				continue;
			}
			
			// We've passed all the filters, add the node to our list
			resultNodes.add(nEntity);
			// The cap is checked after each add, so the loop stops as soon as the set reaches
			// maxItems and no further hits are read.
			if(resultNodes.size() >= maxItems) {
				break;
			}
		}
		// Closes the index hits once the loop ends, whether it finished or stopped at the cap.
		matches.close();
		return resultNodes;
	}
	
	//search for vocabulary terms of a certain type
	public static LinkedHashSet<String> searchTermNodes(String term, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, LinkedHashSet<String> entityNames, 
										              BrilabexRelationshipTypes vocabularyType, int maxItems,  boolean includeTaggedEntities) throws Exception 
	{
		// Term node IDs and tagged entity IDs share this set and are returned in insertion order.
		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();
		
		Index<Node> indexService;
		// get the vocabulary term list index
		if(vocabularyType == BrilabexRelationshipTypes.ModelTags) {
			indexService = GraphDatabaseServiceManager.getInstance().getModelTagTermsIndexService();
		}
		else {
			indexService = GraphDatabaseServiceManager.getInstance().getDataTagTermsIndexService();
		}
		
		int nItemCount = 0;
		Query theQuery;
		
		BooleanQuery.setMaxClauseCount(100000);
		// Queries the "term" field of the term index, using a wildcard query only when the
		// lowercased term contains * or ?.
		if( term.indexOf('*') >=0 || term.indexOf('?') >=0) {
			theQuery = new WildcardQuery(new Term("term", term.toLowerCase()));
		}
		else {
			theQuery = new TermQuery(new Term("term", term.toLowerCase()));
		}
		
		IndexHits<Node> matches;
		// Zero or Integer.MAX_VALUE means no limit; maxItems is normalised to MAX_VALUE so the
		// count checks below never stop early. Any other value also limits the index to its top
		// maxItems hits.
		if(maxItems == Integer.MAX_VALUE || maxItems == 0) {
			maxItems = Integer.MAX_VALUE;
			matches = indexService.query(new QueryContext(theQuery));
		}
		else {
			matches = indexService.query(new QueryContext(theQuery).top(maxItems));
		}
		
		for (Node nTerm : matches)
		{
			// The term's vocabulary is its parent node along the VocabularyTerm relationship; its
			// name is used both for the entityNames filter and for the tag search below.
			Node nVocabulary = NodeUtilities.getParentNode(nTerm, BrilabexRelationshipTypes.VocabularyTerm);
			
			// if we have a list of vocabulary names to filter on, check that the term's vocabulary matches
			if(CollectionUtilities.isNonEmpty(entityNames) && !entityNames.contains(NodeUtilities.getNodeName(nVocabulary)))
			{
				continue;
			}
			
			// we have passed all filters, add the node to our list
			resultNodes.add(NodeUtilities.getIDFromNode(nTerm));
			
			if(includeTaggedEntities == true )
			{
				// Builds a single tag from the vocabulary name and term name, and passes null for
				// aspects, templates, shapes and timespan so only the entity type filters apply.
				TagCollection tags = new TagCollection();
				tags.add(new TagLink(NodeUtilities.getNodeName(nVocabulary), NodeUtilities.getNodeName(nTerm)));
				LinkedHashSet<Node> taggedEntities = searchTagNodes(tags, entityTypes, entityTypesToExclude, vocabularyType, null, null, null, null, null, null, maxItems, null); 
				
				for(Node node : taggedEntities)
				{
					// nItemCount is shared by terms and tagged entities and rises even when an ID
					// is already in the set. With maxItems 3 and a first term tagging two
					// entities: term added, entities raise the count to 1 and 2, then the term's
					// own increment reaches 3 and the outer loop stops, returning three IDs.
					resultNodes.add(NodeUtilities.getIDFromNode(node));
					// if we are limiting our search size, return if over the limit
					if(++nItemCount >= maxItems)
					{
						break;
					}
				}
				
			}
			
			// if we are limiting our search size, return if over the limit
			if(++nItemCount >= maxItems)
			{
				break;
			}
		}
		matches.close();
		return resultNodes;
	}
	
	/**
	 * Returns one row per matching term node with its vocabulary name and term name, stopping once
	 * the row count reaches maxItems.
	 */
	public static InfoTable findTerm(String term, BrilabexRelationshipTypes vocabularyType, int maxItems) throws Exception
	{
		// get the vocabulary term list and the index service
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARYTERMLIST);
		Index<Node> indexService;
		
		if(vocabularyType == BrilabexRelationshipTypes.ModelTags) {
			indexService = GraphDatabaseServiceManager.getInstance().getModelTagTermsIndexService();
		}
		else {
			indexService = GraphDatabaseServiceManager.getInstance().getDataTagTermsIndexService();
		}
		// find the value of the vocabulary term
		int nItemCount = 0; // number of returned items

		// Uses the string form of the index query; the term is lowercased and wrapped by
		// addTermDelimiters, and no wildcard detection is done here.
		IndexHits<Node> matches = indexService.query("term", IndexUtilities.addTermDelimiters(term.toLowerCase()));
		
		for (Node nTerm : matches)
		{
			// The vocabulary is found as the term node's parent along the VocabularyTerm
			// relationship.
			Node nEntity = NodeUtilities.getParentNode(nTerm, BrilabexRelationshipTypes.VocabularyTerm);
			// get the node name of the vocabulary term, and load the term name
			String vocabularyTerm = NodeUtilities.getNodeName(nTerm);
			String vocabulary = NodeUtilities.getNodeName(nEntity);
			
			// add the vocabulary term to the info table
			ValueCollection values = new ValueCollection();
			// Row keys "vocabulary" and "vocabularyTerm" are the only values placed in each row.
			values.put("vocabulary", new StringPrimitive(vocabulary));
			values.put("vocabularyTerm", new StringPrimitive(vocabularyTerm));
			it.addRow(values);
			// if we are limiting our search, return if we are over the limit
			if(++nItemCount >= maxItems)
			{
				break;
			}
			
		}
		matches.close();
		return it;
	}
}

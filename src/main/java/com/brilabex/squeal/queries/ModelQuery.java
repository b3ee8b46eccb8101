/*
 * Searches the model index for entity nodes and returns either their ids or a table of entity
 * descriptors. createComplexQuery turns the text expression, custom field expressions, time window
 * and type lists into one Lucene query with its sort. rawSearchModelNodes runs that query, filters
 * each hit by tags, aspects, templates, shapes and visibility, and keeps the ids in hit order.
 * rawSearchModelEntities turns those ids into EntityDescriptor rows and sorts the table again. The
 * shorter overload passes null for both exclusion lists.
 */
package com.brilabex.squeal.queries;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.utils.EntityUtilities;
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
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.impl.lucene.LuceneDataSource;
import org.neo4j.index.lucene.QueryContext;

public class ModelQuery {
	
	/**
	 * Name of the data shape used to build the result table in rawSearchModelEntities.
	 */
	public static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
	
	/**
	 * After the node search, the rows are sorted again in the table by sortField. This sort uses
	 * reversed, so it keeps the requested direction.
	 */
	public static InfoTable rawSearchModelEntities(Double maxSearchItems, Double maxItems, String searchExpression, NamedValueCollection customSearchFields, String sortField, TagCollection tags,
			LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, AspectCollection aspects, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch,
			LinkedHashSet<String> thingShapesToMatch, LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude, Timespan timespan, Boolean searchDescriptions, Boolean reversed)
					throws Exception {
		
		InfoTable modelEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(ModelQuery.TYPE_ENTITYDESCRIPTOR);
		LinkedHashSet<String> resultNodes = rawSearchModelNodes(maxSearchItems, maxItems, searchExpression, customSearchFields, sortField, tags, entityTypes, entityTypesToExclude, aspects, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, timespan, searchDescriptions, reversed);
		
		// Each id is resolved back to its descriptor and turned into a value collection to add one
		// row. Rows come in the order the filtered hits arrived.
		for (String node : resultNodes) {
			EntityDescriptor entity = NodeUtilities.getNodeDescriptorFromID(node);
			ValueCollection values = entity.toValueCollection();
			modelEntries.addRow(values);			
		}
		
		if (sortField != null) {
			SortCollection sorts = new SortCollection();
			// !Boolean.TRUE.equals(reversed) treats a null reversed the same as false, so no
			// unboxing error can occur here.
			sorts.addSort(new GenericSorter(sortField, !Boolean.TRUE.equals(reversed), false));
			modelEntries.sortRows(sorts);
		}
		
		return modelEntries;
	}

	/**
	 * Same search without template or shape exclusions: both exclusion lists go on as null, which
	 * the filter code treats as not given.
	 */
	public static InfoTable rawSearchModelEntities(Double maxSearchItems, Double maxItems, String searchExpression, NamedValueCollection customSearchFields, String sortField, TagCollection tags,
			LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, AspectCollection aspects, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch,
			LinkedHashSet<String> thingShapesToMatch, Timespan timespan, Boolean searchDescriptions, Boolean reversed)
					throws Exception {		
		return rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, customSearchFields, sortField, tags, entityTypes, entityTypesToExclude, aspects, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, null, null, timespan, searchDescriptions, reversed);
	}	
	
	/**
	 * searchExpression is dereferenced, so it may not be null. A null sortField leaves the hits unsorted. With
	 * searchDescription set, the text search runs on "content" instead of "name".
	 */
	public static QueryContext createComplexQuery(Double maxItems, String searchExpression, NamedValueCollection customSearchFields, String sortField, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, 
			Timespan timespan, boolean searchDescription, boolean reversed) throws Exception {
		BooleanQuery.setMaxClauseCount(100000);
		BooleanQuery theQuery = new BooleanQuery();
		
		String searchField = "name";
		if (searchDescription)
			searchField = "content";
		
		// A bare "*" adds no text clause, so the query rests on the other clauses alone.
		if (!searchExpression.equals("*")) {
			// The parser uses the lower-case whitespace analyzer and lower-cases wildcard terms,
			// so "Pump*" matches the same names as "pump*". Leading wildcards such as "*pump" are
			// allowed.
			QueryParser parser = new QueryParser(Version.LUCENE_36, searchField, LuceneDataSource.LOWER_CASE_WHITESPACE_ANALYZER);
			parser.setAllowLeadingWildcard(true);
			parser.setLowercaseExpandedTerms(true);

			theQuery.add(parser.parse(searchExpression),BooleanClause.Occur.MUST);
		}
		
		if (CollectionUtilities.isNonEmpty(customSearchFields)) {
			BooleanQuery customFieldQuery = new BooleanQuery();
			for (String customSearchField : customSearchFields.keySet()) {
				// Each custom field name is used as the Lucene field, and the toString of its
				// value is the expression; a value of "*" adds nothing for that field. All field
				// clauses are MUST inside one sub-query, which is itself MUST, so a node has to
				// match every given field.
				String customSearchExpression = customSearchFields.getValue(customSearchField).toString();
				if (!customSearchExpression.equals("*")) {
					QueryParser parser = new QueryParser(Version.LUCENE_36, customSearchField, LuceneDataSource.LOWER_CASE_WHITESPACE_ANALYZER);
					parser.setAllowLeadingWildcard(true);
					parser.setLowercaseExpandedTerms(true);						
					customFieldQuery.add(parser.parse(customSearchExpression),BooleanClause.Occur.MUST);					
				}
			}
			
			theQuery.add(customFieldQuery, BooleanClause.Occur.MUST);
		}
		
		if (timespan != null && !timespan.isUnbounded()) {
			// Both bounds are inclusive, comparing the effective start and end times against the
			// long lastModifiedDate field.
			NumericRangeQuery<Long> timeQuery = NumericRangeQuery.newLongRange("lastModifiedDate", timespan.getEffectiveStartTime(), timespan.getEffectiveEndTime(), true, true);
			theQuery.add(timeQuery, BooleanClause.Occur.MUST);
		}
		
    	if (CollectionUtilities.isNonEmpty(entityTypes)) {    		
    		// The listed types form SHOULD clauses in a sub-query that is added as MUST, so a node
    		// must have at least one of them. Type names are lower-cased, so Thing is matched as
    		// the term "thing".
    		BooleanQuery typeQuery = new BooleanQuery();
    		
    		for (BrilabexRelationshipTypes type : entityTypes) {
    			typeQuery.add(new TermQuery(new Term("type", type.name().toLowerCase())),BooleanClause.Occur.SHOULD);			
    		}
    		
    		theQuery.add(typeQuery, BooleanClause.Occur.MUST);			
    	}
    	
    	if (CollectionUtilities.isNonEmpty(entityTypesToExclude)) {    		
    		// Excluded types use the same kind of SHOULD sub-query, but it is added as MUST_NOT,
    		// so a node of any listed type is left out.
    		BooleanQuery typeQuery = new BooleanQuery();
    		
    		for (BrilabexRelationshipTypes type : entityTypesToExclude) {
    			typeQuery.add(new TermQuery(new Term("type", type.name().toLowerCase())),BooleanClause.Occur.SHOULD);			
    		}
    		
    		theQuery.add(typeQuery, BooleanClause.Occur.MUST_NOT);			
    	}    	
    	
    	QueryContext context;    	
    	if (sortField == null) {
    		context = new QueryContext(theQuery);
    	}
    	else if (sortField.equals("lastModifiedDate")) {     				
    		// lastModifiedDate is sorted numerically as a long and is the only sort that uses
    		// reversed; any other field name goes to QueryContext.sort without it.
    		context = new QueryContext(theQuery).sort(new Sort(new SortField("lastModifiedDate", SortField.LONG, reversed)));
    	}
    	else {
 			context = new QueryContext(theQuery).sort(sortField);
    	}
    	
    	return context;
	}
	
	/**
	 * Returns ids in index hit order after filtering. searchDescriptions and reversed are unboxed
	 * when passed to createComplexQuery, so a null in either throws NullPointerException there,
	 * which the catch below rewraps.
	 */
	public static LinkedHashSet<String> rawSearchModelNodes(Double maxSearchItems, Double maxItems, String searchExpression, NamedValueCollection customSearchFields, String sortField, TagCollection tags,
			LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, AspectCollection aspectsToMatch, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch,
			LinkedHashSet<String> thingShapesToMatch, LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude, Timespan timespan, Boolean searchDescriptions, Boolean reversed)
					throws Exception {

		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();

		ThingManager thingManager = ThingManager.getInstance();
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

		// A null or empty expression becomes "*", which createComplexQuery reads as no text
		// clause.
		if (StringUtilities.isNullOrEmpty(searchExpression))
			searchExpression = "*";
		
		try {

			Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();   							

	    	// Defaults apply only to null: maxSearchItems becomes 100000 and maxItems becomes 500.
	    	if (maxSearchItems == null)
	    		maxSearchItems = new Double(100000);
	    	
			if (maxItems == null)
				maxItems = new Double(500);

			// When sortField is set, the hits arrive already sorted, and the result set keeps that
			// order.
			IndexHits<Node> nodes = fulltextIndexService.query(createComplexQuery(maxSearchItems, searchExpression, customSearchFields, sortField, entityTypes, entityTypesToExclude, timespan, searchDescriptions, reversed));			
			for (Node node : nodes)  {				
				if (node == null)
					continue;
				
				// Tag filtering drops a node only when it has tags that fail to match; a node
				// whose getNodeTags returns null passes.
				if (tags != null && tags.size() > 0) {
					TagCollection entryTags = NodeUtilities.getNodeTags(node);
					if (entryTags != null) {
						if (!entryTags.matches(tags))
							continue;
					}
				}

				if (aspectsToMatch != null && aspectsToMatch.size() > 0) {
					// Aspects are read as strings. A node must match aspectsToMatch and must not
					// match aspectsToExclude; when both are given, the aspects are loaded twice.
					AspectCollection entityAspects = NodeUtilities.loadAspectsFromNeo(node, BaseTypes.STRING);										
					if (!entityAspects.matches(aspectsToMatch)) 	
						continue;					
				}
				
				if (aspectsToExclude != null && aspectsToExclude.size() > 0) {
					AspectCollection entityAspects = NodeUtilities.loadAspectsFromNeo(node, BaseTypes.STRING);										
					if (entityAspects.matches(aspectsToExclude)) 	
						continue;					
				}
				
				BrilabexRelationshipTypes nodeType = NodeUtilities.getNodeType(node);
				String nodeName = NodeUtilities.getNodeName(node);

				// Template and shape filters apply only to Thing and ThingTemplate nodes. Every
				// other type passes them unchecked. A list that is empty but not null still counts as
				// given.
				if (thingTemplatesToMatch != null || thingShapesToMatch != null || thingTemplatesToExclude != null || thingShapesToExclude != null) {					
					if (nodeType == BrilabexRelationshipTypes.Thing) {
						
						Thing thing = thingManager.getEntity(nodeName);
						if (thing == null)
							continue;
						
						boolean matched;
						// A Thing must derive from at least one template to match, implement every
						// shape to match, and have none of the excluded templates or shapes.
						// Tracing empty lists: templates to match {} leaves matched false and
						// drops the thing, while shapes to match {} leaves matched true and keeps
						// it.
						if (thingTemplatesToMatch != null) {
							matched = false;
							for (String thingTemplateToMatch : thingTemplatesToMatch) {								
								if (thing.IsDerivedFromTemplate(thingTemplateToMatch)) {
									matched = true;
									break;
								}
							}

							if (!matched)
								continue;
						}
						
						// Shapes are combined with AND: with {A, B} the thing must implement both,
						// and the first missing shape stops the loop.
						if (thingShapesToMatch != null) {
							matched = true;
							for (String thingShapeToMatch : thingShapesToMatch) {								
								if (!thing.implementsShape(thingShapeToMatch)) {
									matched = false;
									break;
								}
							}

							if (!matched)
								continue;
						}
						
						if (thingTemplatesToExclude != null) {
							matched = false;
							// Exclusion reads the set returned by getImplementedThingTemplates,
							// whereas matching above calls IsDerivedFromTemplate.
							HashSet<String> implementedTemplates = thing.getImplementedThingTemplates();
							for (String thingTemplateToExclude : thingTemplatesToExclude) {								
								if (implementedTemplates.contains(thingTemplateToExclude)) {
									matched = true;
									break;
								}
							}

							if (matched)
								continue;
						}						
						
						if (thingShapesToExclude != null) {
							matched = false;
							for (String thingShapeToExclude : thingShapesToExclude) {								
								if (thing.implementsShape(thingShapeToExclude)) {
									matched = true;
									break;
								}
							}

							if (matched)
								continue;
						}												
					}
					else if (nodeType == BrilabexRelationshipTypes.ThingTemplate) {						
						// ThingTemplate nodes get the same four checks against the template named
						// by the node. A name with no template in ThingTemplateManager drops the
						// node.
						String thingTemplateName = nodeName;
						ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
						if (thingTemplate == null)
							continue;
						
						boolean matched;
						if (thingTemplatesToMatch != null) {
							matched = false;
							for (String thingTemplateToMatch : thingTemplatesToMatch) {
								if (thingTemplate.isDerivedFromTemplate(thingTemplateToMatch)) {
									matched = true;
									break;
								}
							}

							if (!matched)
								continue;
						}
						
						if (thingShapesToMatch != null) {
							matched = true;
							for (String thingShapeToMatch : thingShapesToMatch) {								
								if (!thingTemplate.implementsShape(thingShapeToMatch)) {
									matched = false;
									break;
								}
							}

							if (!matched)
								continue;							
						}
						
						if (thingTemplatesToExclude != null) {
							matched = false;
							HashSet<String> implementedTemplates = thingTemplate.getImplementedThingTemplates();
							for (String thingTemplateToExclude : thingTemplatesToExclude) {								
								// Unlike the Thing branch, a template is also excluded when its
								// own name is in the list, not only when it implements a listed
								// template.
								if (thingTemplateName.equals(thingTemplateToExclude)) {
									matched = true;
									break;									
								}
								else if (implementedTemplates.contains(thingTemplateToExclude)) {
									matched = true;
									break;
								}
							}

							if (matched)
								continue;
						}						
						
						if (thingShapesToExclude != null) {
							matched = false;
							for (String thingShapeToExclude : thingShapesToExclude) {								
								if (thingTemplate.implementsShape(thingShapeToExclude)) {
									matched = true;
									break;
								}
							}

							if (matched)
								continue;
						}						
					}										
				}

				// Visibility is checked last, for every node that survived the filters, whatever
				// its type.
				if (!EntityUtilities.isVisible(nodeName, nodeType))
					continue;

				// Ids go into a LinkedHashSet, so a repeated id is stored once and the order
				// follows the hits.
				resultNodes.add(NodeUtilities.getIDFromNode(node));
				if (resultNodes.size() > maxItems)
					break;
			}

			// Releases the index hits after the loop ends or breaks.
			nodes.close();
		}
		catch (Exception ex) {
			// Only the message of the caught exception is kept in the rethrown one.
			throw new Exception("Unable to get search entries: " + ex.getMessage());
		}

		return resultNodes;
	}	
}

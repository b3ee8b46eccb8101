package com.brilabex.squeal.queries;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;

import java.util.LinkedHashSet;

import org.joda.time.DateTime;

/**
 * Searches blog and wiki data entries and returns their node IDs or entry rows.
 */
public class CollaborationQuery
{
	public static final String TYPE_ENTITYDESCRIPTORWITHTIMESTAMP = "EntityDescriptorWithTimestamp";

	/**
	 * maxItems is passed to each blog or wiki search separately, not applied to the total. With 3
	 * matching blogs and maxItems 10, up to 30 rows can come back.
	 */
	public static InfoTable rawSearchCollaborationEntries(Double maxItems, String searchExpression, TagCollection dataTags, TagCollection modelTags, 
			TagCollection sourceTags, LinkedHashSet<String> sources, LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes,	LinkedHashSet<String> entityNames,
			DateTime startDate,	DateTime endDate) throws Exception
	{
		// Build our collection of nodes
		LinkedHashSet<String> resultNodes = rawSearchCollaborationNodes(maxItems, searchExpression, dataTags,  modelTags, sourceTags, 
				sources, entityTypes, entityNames, startDate,	endDate);
			
		// Convert the nodes to an infotable
		InfoTable collaborationEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTORWITHTIMESTAMP);

		// Now, re-fetch the nodes and build a collection of entries
		for(String entryNode : resultNodes)
		{
			EntityDescriptor entity = NodeUtilities.getNodeDescriptorFromID(entryNode);
			ValueCollection values = entity.toValueCollection();
			// Each entry node must have a "timestamp" property stored as a Long, read as
			// milliseconds since the epoch.
			DateTime timestamp = new DateTime((Long)NodeUtilities.getPropertyFromID(entryNode, "timestamp"));
			values.put("timestamp", new DatetimePrimitive(timestamp));
			collaborationEntries.addRow(values);
		}
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("timestamp", false));
		// The final order comes from this sort on timestamp, not from the order in which the nodes
		// were found.
		collaborationEntries.sortRows(sorts);
		
		return collaborationEntries;
	}

	public static LinkedHashSet<String> rawSearchCollaborationNodes(Double maxItems, String searchExpression, TagCollection dataTags, TagCollection modelTags, 
			TagCollection sourceTags, LinkedHashSet<String> sources, LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes,	LinkedHashSet<String> entityNames,
			DateTime startDate,	DateTime endDate) throws Exception
	{
		// Build our collection of nodes
		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();
			
		// Invoke the raw search method on all collaboration items that match the provided criteria
		if(StringUtilities.isNonEmpty(searchExpression))
		{
			try
			{
				ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
				ThingManager thingManager = ThingManager.getInstance();
				
				// Check to see if we're searching for BlogEntries
				if(CollectionUtilities.isEmpty(entityTypes) || entityTypes.contains(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry))
				{
					// Now determine which entities we're searching
					if(CollectionUtilities.isEmpty(entityNames))
					{
						// Retrieve all of the Blogs. They are used to search each entry in all blogs
						ThingTemplate template = thingTemplateManager.getEntityDirect(RelationshipTypes.BrilabexRelationshipTypes.Blog.name());
						// Every Thing implementing the Blog template is searched.
						EntityReferenceCollection allBlogs = ThingTemplateUtilities.getAllImplementingThings(template);
						for(EntityReference entityReference : allBlogs)
						{
							Thing thing = (Thing)entityReference.getReference();
							if((thing != null) && (thing instanceof BlogThing))
							{
								BlogThing blog = (BlogThing)thing;
								
								// If ModelTags were provided, jump out if they don't match the model
								if(CollectionUtilities.isNonEmpty(modelTags) && (!blog.getTags().matches(modelTags)))
								{
									continue;
								}
								// Now, add the results of the raw search of all entries
								resultNodes.addAll(blog.getDataEngine().rawSearchDataEntryNodes(maxItems.intValue(), searchExpression, dataTags, sources, sourceTags, startDate, endDate));
							}
						}
					}
					else // There are specific blogs to be searched, so use them
					{
						// Search the appropriate blogs
						for(String entityName : entityNames)
						{
							Thing thing = thingManager.getEntity(entityName);
							if((thing != null) && (thing instanceof BlogThing))
							{
								BlogThing blog = (BlogThing)thing;

								// If ModelTags were provided, jump out if they don't match the model
								if(CollectionUtilities.isNonEmpty(modelTags) && (!blog.getTags().matches(modelTags)))
								{
									continue;
								}
								// Now, add the results of the raw search of all entries
								resultNodes.addAll(blog.getDataEngine().rawSearchDataEntryNodes(maxItems.intValue(), searchExpression, dataTags, sources, sourceTags, startDate, endDate));
							}
						}
					}
				}

				// Check to see if we're searching for WikiPages
				if(CollectionUtilities.isEmpty(entityTypes) || entityTypes.contains(RelationshipTypes.BrilabexRelationshipTypes.WikiPage))
				{
					// Now determine which entities we're searching
					if(CollectionUtilities.isEmpty(entityNames))
					{
						// Retrieve all of the Wikis. They are used to search each entry in all wikis
						ThingTemplate template = thingTemplateManager.getEntityDirect(RelationshipTypes.BrilabexRelationshipTypes.Wiki.name());
						// Every Thing implementing the Wiki template is searched.
						EntityReferenceCollection allWikis = ThingTemplateUtilities.getAllImplementingThings(template);
						for(EntityReference entityReference : allWikis)
						{
							Thing thing = (Thing)entityReference.getReference();
							if((thing != null) && (thing instanceof WikiThing))
							{
								WikiThing wiki = (WikiThing)thing;
								
								// If ModelTags were provided, jump out if they don't match the model
								if(CollectionUtilities.isNonEmpty(modelTags) && (!wiki.getTags().matches(modelTags)))
								{
									continue;
								}
								// Now, add the results of the raw search of all entries
								resultNodes.addAll(wiki.getDataEngine().rawSearchDataEntryNodes(maxItems.intValue(), searchExpression, dataTags, sources, sourceTags, startDate, endDate));
							}
						}
					}
					else // There are specific wikis to be searched, so use them
					{
						// Search the appropriate wikis
						for(String entityName : entityNames)
						{
							Thing thing = thingManager.getEntity(entityName);
							if((thing != null) && (thing instanceof WikiThing))
							{
								WikiThing wiki = (WikiThing)thing;

								// If ModelTags were provided, jump out if they don't match the model
								if(CollectionUtilities.isNonEmpty(modelTags) && (!wiki.getTags().matches(modelTags)))
								{
									continue;
								}
								// Now, add the results of the raw search of all entries
								resultNodes.addAll(wiki.getDataEngine().rawSearchDataEntryNodes(maxItems.intValue(), searchExpression, dataTags, sources, sourceTags, startDate, endDate));
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				throw new Exception("Unable to search collaboration entries: " + ex.getMessage());
			}
		}			
		return resultNodes;
	}
}

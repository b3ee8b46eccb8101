/*
 * Reads and maintains vocabulary terms, and the tags that link graph nodes to them, through Neo4j
 * legacy Lucene indexes. Each vocabulary uses two indexes, chosen by its type: a term index, where
 * each term node is keyed under "name" (the vocabulary name) and "term" (the term name), and a
 * tags index, where each tagged entity node is keyed by vocabulary name with its term as the
 * value. ModelTags vocabularies use the model-tag pair and every other type uses the data-tag
 * pair. Read methods query these indexes and return InfoTables. Write methods keep term nodes,
 * entity "tags" properties, index entries and, for model tags, in-memory entities in step.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.VocabularyFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.lucene.QueryContext;
import org.slf4j.Logger;

/**
 * Helper methods to read and maintain vocabulary terms
 */

public class VocabularyUtilities { 

	/**
	 * Index key that holds the vocabulary name on term nodes; also the column and LikeFilter field
	 * name used in the returned tables.
	 */
	public static final String NAME_FIELD = "name";
	/**
	 * Index key that holds the term name on term nodes.
	 */
	public static final String KEY_FIELD = "term";
	/**
	 * Data Shapes
	 */
	public static final String TYPE_VOCABULARYTERMUSAGE = "VocabularyTermUsage";
	/**
	 * Data shape names passed to InfoTableInstanceFactory to create the returned tables.
	 */
	public static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
	public static final String TYPE_VOCABULARYTERM = "VocabularyTerm";
	
	/**
	 * Used here only to warn when a duplicate term is added.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(VocabularyUtilities.class);
	
    /**
     * Picks the index of term nodes, not the index of tagged entities; any type other than
     * ModelTags falls through to the data-tag term index.
     */
    public static Index<Node> getTermIndex(Vocabulary vocabulary) {
    	if(vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags)
    		return GraphDatabaseServiceManager.getInstance().getModelTagTermsIndexService();
    	else
    		return GraphDatabaseServiceManager.getInstance().getDataTagTermsIndexService();
    }

    /**
     * This method returns a Term from string name or null if not found
     * @param vocabulary
     * @param term
     * @return
     */
    public static VocabularyTerm getTerm(Vocabulary vocabulary, String term) {
        // Stays null both when no node matches and when reading the node from storage throws, so
        // callers cannot tell a missing term from an unreadable one.
        VocabularyTerm entry = null;
        Node nEntry = getTermNode(vocabulary, term);
        if (nEntry != null) {
            try {
            	entry = VocabularyFactory.readVocabularyTermFromStorage(NodeUtilities.getIDFromNode(nEntry));
            } catch (Exception ex) {
                entry = null;
            }
        }

        return entry;
    }

    /**
     * Looks up the single term node for a vocabulary and term name. Both values are lowercased
     * before querying, and any exception, including a null name, yields null.
     */
    public static Node getTermNode(Vocabulary vocabulary, String term) {
    	Node nEntry = null;
    	// Any lookup failure is treated as "not found"
    	try {
            // Build the boolean query
            //
            BooleanQuery theQuery = new BooleanQuery();

            // Add the name search term
            // For vocabulary, we use the vocabulary name as well
            // because for data vocabularies the index is shared across vocabularies
            TermQuery nameQuery = new TermQuery(new Term(NAME_FIELD, vocabulary.getName().toLowerCase()));
            // Both clauses are MUST, so a term of the same name in another vocabulary that shares
            // the data-tag term index is not matched.
            theQuery.add(nameQuery, BooleanClause.Occur.MUST);

            // Add term to search term
            TermQuery termQuery = new TermQuery(new Term(KEY_FIELD, term.toLowerCase()));
            theQuery.add(termQuery, BooleanClause.Occur.MUST);
            
            // Now run the query
            IndexHits<Node> matches = getTermIndex(vocabulary).query(new QueryContext(theQuery));
            // getSingle returns null for no hit and throws when more than one node matches; the
            // catch below turns that case into null as well.
            nEntry = matches.getSingle();
            matches.close();
    	} catch(Exception ex) {
    	}
		return nEntry;
    }
    
    /*
     * Delete Operations
     */
    
    public static void removeVocabularyFromEntities(Vocabulary vocabulary) throws Exception {
        // Removes every tag of this vocabulary from each entity it tags. The tags are rewritten to
        // the node, and for model tags also to the in-memory entity, and the node's entries in the
        // tags index are rebuilt from the tags that remain.
        boolean bUpdateInMemoryEntities = false;
        Index<Node> indexService;
        if(vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags) {
        	indexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
        	bUpdateInMemoryEntities = true;
        }
        else {
        	indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
        	bUpdateInMemoryEntities = false;
        }
        // The "*" value matches any node holding any value under this vocabulary's key, so this
        // covers entities tagged with any of its terms.
        IndexHits<Node> matches = indexService.query(vocabulary.getName(),"*");
        Node nEntity;
        for (Iterator i = matches.iterator(); i.hasNext();) {
        	nEntity = (Node)i.next();
        			        	
        	TagCollection tags = new TagCollection();
        	TagCollection newTags = new TagCollection();
        	// For a model tag entity held in memory, the entity's own tag list is the source and
        	// is updated in place. Otherwise the tags are read from the node's "tags" JSON
        	// property.
        	boolean bTagsFromEntity = false;
        	// Only model-tag vocabularies consult the in-memory entity. If no manager exists for
        	// the node type, or the manager lacks the entity, the node's JSON is used instead.
        	if(bUpdateInMemoryEntities) {
            	// Get entity
            	String entityName = NodeUtilities.getNodeName(nEntity);
            	RelationshipTypes.BrilabexRelationshipTypes type = NodeUtilities.getNodeType(nEntity);           	
            	BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
            	if(manager != null) {
            		
            		// In the entity manager, DON'T suffix the name with type
            		RootEntity entity = manager.getEntityDirect(entityName);
            		if(entity != null) {
                		// Get the tags from the entity
            			tags = entity.getTags();
            						

                		for (TagLink tag : tags) {
    						// Vocabulary names are compared ignoring case; tags from other
    						// vocabularies are kept.
    						if(!tag.vocabulary.equalsIgnoreCase(vocabulary.getName())) {
    		        			// Add to new list 
    	    					newTags.add(tag);
    						}
        				}
            			
            			// Add the resulted list of tags back to the entity
            			entity.setTags(newTags);
            			// Marks the tags as handled so the node's JSON is not parsed again.
            			// newTags is still written to the node below, so storage matches memory.
            			bTagsFromEntity = true;
                	}
            	}	
        	}
        	if(!bTagsFromEntity)
        	{
        		// Extract the tags from the node
        		String sTags = (String)nEntity.getProperty("tags",null);
        		if(StringUtilities.isNonEmpty(sTags)) {
                	JSONArray tagArray = JSONUtilities.readJSONArray(sTags);
                	tags = TagCollection.fromJSON(tagArray);
        		}
        		
        		for (TagLink tag : tags) {
					if(!tag.vocabulary.equalsIgnoreCase(vocabulary.getName())) {
	        			// Add to new list 
    					newTags.add(tag);
					}
				}
        	}
			
			// Set the tags back in the node
			NodeUtilities.setNodeTags(nEntity, newTags);
			
			// Remove the index
			IndexUtilities.removeNodeFromIndex(nEntity, indexService);
        	
        	// The node is removed from the index and re-added only with its remaining tags. For
        	// example, tags [Colors:red, Sizes:large] with Colors removed leave [Sizes:large],
        	// which is re-indexed; a node tagged only by Colors ends with no entries.
        	if(newTags.size() > 0) { 			
	    		// Add it back to index with the current tags
	        	IndexUtilities.addTagsToIndex(nEntity, newTags, indexService);
	    	}
        }
        
        
        matches.close();
    }

	/**
	 * Same flow as removeVocabularyFromEntities, but it matches only nodes indexed under this term
	 * and drops only tags equal to both the vocabulary name and the term name.
	 */
	public static void removeVocabularyTermFromEntities(Vocabulary vocabulary, VocabularyTerm term) throws Exception {
        boolean bUpdateInMemoryEntities = false;
        Index<Node> indexService;
        if(vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags) {
        	indexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
        	bUpdateInMemoryEntities = true;
        }
        else {
        	indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
        	bUpdateInMemoryEntities = false;
        }
        // The term name is lowercased for the exact index query on the vocabulary key.
        IndexHits<Node> matches = indexService.query(vocabulary.getName(),term.getName().toLowerCase());
        Node nEntity;
        for (Iterator i = matches.iterator(); i.hasNext();) {
        	nEntity = (Node)i.next();
        			        	
        	TagCollection tags = new TagCollection();
        	TagCollection newTags = new TagCollection();
        	boolean bTagsFromEntity = false;
        	if(bUpdateInMemoryEntities) {
            	// Get entity
            	String entityName = NodeUtilities.getNodeName(nEntity);
            	RelationshipTypes.BrilabexRelationshipTypes type = NodeUtilities.getNodeType(nEntity);           	
            	BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
            	if(manager != null) {
            		
            		// In the entity manager, DON'T suffix the name with type
            		RootEntity entity = manager.getEntityDirect(entityName);
            		if(entity != null) {
                		// Get the tags from the entity
            			tags = entity.getTags();
            						

                		for (TagLink tag : tags) {
    						// Two-argument equality keeps the vocabulary's other terms; for
    						// example, removing Colors:red keeps Colors:blue.
    						if(!tag.equals(vocabulary.getName(), term.getName())) {
    		        			// Add to new list 
    	    					newTags.add(tag);
    						}
        				}
            			
            			// Add the resulted list of tags back to the entity
            			entity.setTags(newTags);
            			bTagsFromEntity = true;
                	}
            	}	
        	}
        	if(!bTagsFromEntity)
        	{
        		// Extract the tags from the node
        		String sTags = (String)nEntity.getProperty("tags",null);
        		if(StringUtilities.isNonEmpty(sTags)) {
                	JSONArray tagArray = JSONUtilities.readJSONArray(sTags);
                	tags = TagCollection.fromJSON(tagArray);
        		}
        		
        		for (TagLink tag : tags) {
					if(!tag.equals(vocabulary.getName(), term.getName())) {
	        			// Add to new list 
    					newTags.add(tag);
					}
				}
        	}
			
			// Set the tags back in the node
			NodeUtilities.setNodeTags(nEntity, newTags);
			
			// Remove the index
			IndexUtilities.removeNodeFromIndex(nEntity, indexService);
        	
        	if(newTags.size() > 0) { 			
	    		// Add it back to index with the current tags
	        	IndexUtilities.addTagsToIndex(nEntity, newTags, indexService);
	    	}
        }
        
        
        matches.close();
    }

	/**
	 * Finds every term node of the vocabulary through the "name" key, removes each from the term
	 * index and deletes it from storage. Any failure is rethrown as a plain Exception carrying
	 * only the original message.
	 */
	public static void purgeTerms(Vocabulary vocabulary) throws Exception {
        try {
            IndexHits<Node> matches = getTermIndex(vocabulary).query(NAME_FIELD, vocabulary.getName().toLowerCase());
            try {
                Node nEntry;
                for (Iterator i = matches.iterator(); i.hasNext();) {
                	nEntry = (Node)i.next();
                	VocabularyTerm term = VocabularyFactory.readVocabularyTermFromStorage(NodeUtilities.getIDFromNode(nEntry));
                	// The node is fetched again by the stored term's ID, and that node is what
                	// gets removed from the index.
                	Node termNode = NodeUtilities.getNodeFromID(term.getID());
            		IndexUtilities.removeNodeFromIndex(termNode, getTermIndex(vocabulary));
                    VocabularyFactory.deleteVocabularyTermFromStorage(term);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // Closing in finally releases the index hits even when a term fails to read or
                // delete.
                matches.close();
            }

        } catch (Exception ex) {
            throw new Exception("Unable to purge terms: " + ex.getMessage());
        }
    }
	
	
	/*
	 * Read Operations
	 */    
	public static VocabularyTermCollection getAllTerms(Vocabulary vocabulary) {
	    final VocabularyTermCollection allTerms = new VocabularyTermCollection();

	    // Guards against a missing index; getTermIndex is called again below for the query itself.
	    if(getTermIndex(vocabulary) != null) {
	        IndexHits<Node> matches = getTermIndex(vocabulary).query(NAME_FIELD, vocabulary.getName().toLowerCase());
	        for (Iterator i = matches.iterator(); i.hasNext();) {
		        final VocabularyTerm entry = VocabularyFactory.readVocabularyTermFromStorage(NodeUtilities.getIDFromNode((Node)i.next()));
		        // Keyed by term name, so if two stored terms share a name, the one read last wins.
		        allTerms.put(entry.getName(), entry);
	        }
	        matches.close();
	    }
	
	    return allTerms;
	}
    
	/**
     * This method will return the count of links for a specific term
     *
     * @param vocabulary
     * @param term
     * @return
     * @throws Exception
     */
    public static int getLinkCountForTerm(Vocabulary vocabulary, String term) throws Exception {
        // Returns 0 when getTerm finds no such term, instead of failing.
        int count = 0;
        VocabularyTerm vocabularyTerm = getTerm(vocabulary, term);
        if (vocabularyTerm != null) {
        	Index<Node> indexService;
            if(vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags)
            	indexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
            else
            	indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();

        	// Exact get on the tags index with the stored term name; the count is the number of
        	// entity nodes indexed under it.
        	IndexHits<Node> matches = indexService.get(vocabulary.getName(),vocabularyTerm.getName());
        	count = matches.size();
            
            matches.close();
        }
        return count;
    }	        
      
    public static InfoTable getTermUsage(Vocabulary vocabulary, int maxItems, String filter) throws Exception {
        // Builds one row per term with name, description and link count, optionally filtered by
        // name. It then sorts the rows on count and trims them to maxItems.
        final InfoTable termList = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARYTERMUSAGE);
        final VocabularyTermCollection allTerms = getAllTerms(vocabulary);

        /*
         *  Filter the tags using core filter capabilities
         */
        LikeFilter nameFilter = null;
        // A null filter means every term is kept; terms the filter rejects are skipped before
        // their link count is queried.
        if(filter != null) {
        	nameFilter = new LikeFilter(NAME_FIELD, filter, true, true, false);
        }
        
        for (final VocabularyTerm term : allTerms.values()) {
        	StringPrimitive termName = new StringPrimitive(term.getName());
        	if(nameFilter != null && !nameFilter.evaluateValue(termName)) {
        		continue;
        	}
        	
        	ValueCollection termValues = new ValueCollection();
        	termValues.put(NAME_FIELD, termName);
        	termValues.put("description", new StringPrimitive(term.getDescription()));
            // Each row costs another getTerm lookup plus a tags-index query, so N kept terms mean
            // N pairs of index queries.
            termValues.put("count", new IntegerPrimitive(getLinkCountForTerm(vocabulary, term.getName())));
            termList.addRow(termValues);
        }

        // Sort the data table
        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("count", false));
        
        termList.sortRows(sorters);
        // Trimming happens after sorting. For example, 12 rows with maxItems 5 leave the first 5
        // rows in count order; tables already within the limit are untouched.
        if(termList.getRowCount() > maxItems) {
        	termList.topN(maxItems);
        }
        
        return termList;
    }

    /**
     * This method will return the entities tagged with the given term, as entity descriptors in one infoTable,
     * optionally restricted to the given entity types and a name filter
     * @param vocabulary
     * @param term
     * @param nMaxItems
     * @param types
     * @param filter
     * @return
     * @throws Exception
     */
    public static InfoTable getTaggedEntitiesForTerm(Vocabulary vocabulary, String term, int nMaxItems, JSONObject types, String filter) throws Exception {
        // Filter out the type
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // types carries an "items" array of enum names. An unknown name makes valueOf throw, and
        // the catch keeps only the names parsed before it, so with three names and the second
        // unknown only the first filters.
        if (types != null) {
        	entityTypes = new LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes>();
            try {
            	JSONArray typeNames = types.optJSONArray("items");
            	if(typeNames != null) {
	                for (int i = 0; i < typeNames.length(); i++) {
	                    entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
	                }
            	}
            } catch (Exception eParse) {
                // ignore
            }
        }
        
        /*
         *  Filter the tags using core filter capabilities
         */
        LikeFilter nameFilter = null;
        if(filter != null) {
        	nameFilter = new LikeFilter(NAME_FIELD, filter, true, true, false);
        }
        
        // The table is created first, but a term missing from the vocabulary throws
        // InvalidRequestException with the not-found status instead of returning an empty table.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
        VocabularyTerm vocabularyTerm = getTerm(vocabulary, term);
        if (vocabularyTerm != null) {
        	Index<Node> indexService;
            if(vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags)
            	indexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
            else
            	indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
            
            int nItemCount = 0;
            // Unlike getLinkCountForTerm, this queries with the lowercased term wrapped by
            // IndexUtilities.addTermDelimiters.
            IndexHits<Node> matches = indexService.query(vocabulary.getName(),IndexUtilities.addTermDelimiters(vocabularyTerm.getName().toLowerCase()));
            Node nEntity;
            EntityDescriptor entity;
            for (Iterator i = matches.iterator(); i.hasNext();) {
            	nEntity = (Node)i.next();
            	entity = NodeUtilities.getNodeDescriptor(nEntity);    
            	
				// First compare with allowed types if any
            	if(CollectionUtilities.isNonEmpty(entityTypes) && !entityTypes.contains(entity.getType())) {
            		continue;
            	}
            	
            	// Run additional filters if defined
                if(nameFilter != null && !nameFilter.evaluateValue(new StringPrimitive(entity.getName()))) {
                	continue;
            	}
            	
            	it.addRow(entity.toValueCollection());
                // Only added rows count toward the limit. Because the check follows the increment,
                // nMaxItems of 0 still returns one row: the first add gives 1 >= 0 and breaks.
                if (++nItemCount >= nMaxItems) {
                    break;
                }
            }
            matches.close();
        } else {
        	throw new InvalidRequestException(
					"Term : [" + term + "] not found in Vocabulary "
							+ vocabulary.getName(),
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return it;
    }
    
    /**
     * Lists entities tagged with any term of the vocabulary, in index hit order, with the same
     * limit rule as getTaggedEntitiesForTerm and no filtering.
     */
    public static InfoTable getTaggedEntitiesForVocabulary(Vocabulary vocabulary, int nMaxItems) throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);

        Index<Node> indexService;
        if(vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags)
        	indexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
        else
        	indexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
        
        int nItemCount = 0;
        IndexHits<Node> matches = indexService.query(vocabulary.getName(),"*");
        Node nEntity;
        for (Iterator i = matches.iterator(); i.hasNext();) {
        	nEntity = (Node)i.next();
        	EntityDescriptor entity = NodeUtilities.getNodeDescriptor(nEntity);    	
        	it.addRow(entity.toValueCollection());
            if (++nItemCount >= nMaxItems) {
                break;
            }
        }
        matches.close();

        return it;
    }
    
	/*
	 * Write Operations
	 */
    public static void deleteVocabularyTerm(Vocabulary vocabulary, VocabularyTerm term) throws Exception {
        // Deletes the stored term that matches the caller's term name, then strips that term from
        // every tagged entity. A missing term raises an exception, which the catch wraps into
        // "Unable to delete vocabulary term: Unable to delete term [...] - not found".
        try {
        	VocabularyTerm vocabularyTerm = getTerm(vocabulary, term.getName());
            if(vocabularyTerm == null) {
            	throw new Exception("Unable to delete term [" + term.getName() + "] - not found");
            }
            
            // Get the term node
        	Node termNode = NodeUtilities.getNodeFromID(vocabularyTerm.getID());

        	// Remove the term from index
    		IndexUtilities.removeNodeFromIndex(termNode, getTermIndex(vocabulary));
        	
    		// Delete the node
        	termNode.delete();

        	// Delete all entity associations to that term from Memory and Store
        	removeVocabularyTermFromEntities(vocabulary, term); 
        } catch (Exception ex) {
            throw new Exception("Unable to delete vocabulary term: " + ex.getMessage());
        }
    }
    
	/**
	 * A name that getTerm already finds is only logged as a warning and the method returns
	 * normally, so callers see no error for duplicates.
	 */
	public static void addVocabularyTerm(Vocabulary vocabulary, VocabularyTerm term) throws Exception {
        try {
        	VocabularyTerm existingVocabularyTerm = getTerm(vocabulary, term.getName());
            if(existingVocabularyTerm != null) {
            	_logger.warn("Unable to add term [" + term.getName() + "] in vocabulary " + vocabulary.getName() + " - duplicate value");
            	return;
            }
          	
        	// Only the name and description are copied to the new term.
        	VocabularyTerm vocabularyTerm = new VocabularyTerm();
	        vocabularyTerm.setName(term.getName());
	        vocabularyTerm.setDescription(term.getDescription());
            // The write must assign the term's ID, since the node is fetched by that ID right
            // after.
            VocabularyFactory.writeVocabularyTermToStorage(vocabularyTerm, vocabulary.getID());
	        
            // Add the term to the index
        	Node termNode = NodeUtilities.getNodeFromID(vocabularyTerm.getID());
        	
	        // Indexing under both keys is what lets getTermNode and getAllTerms find the new term.
	        getTermIndex(vocabulary).add(termNode, NAME_FIELD, vocabulary.getName());
	        getTermIndex(vocabulary).add(termNode, VocabularyUtilities.KEY_FIELD, vocabularyTerm.getName());

        } catch (Exception ex) {
            throw new Exception("Unable to add vocabulary term: " + ex.getMessage());
        }
    }
	
	/**
	 * Only the description changes. The name is the lookup key, so it cannot be renamed here, and
	 * index entries are left untouched.
	 */
	public static void updateVocabularyTerm(Vocabulary vocabulary, VocabularyTerm term) throws Exception {
        try {
        	VocabularyTerm existingVocabularyTerm = getTerm(vocabulary, term.getName());
            if(existingVocabularyTerm == null) {
            	// The message embeds the term object itself, not its name.
            	throw new Exception("Unable to update term [" + term + "] - does not exist");
            }
          	
        	existingVocabularyTerm.setDescription(term.getDescription());
            VocabularyFactory.writeVocabularyTermToStorage(existingVocabularyTerm, vocabulary.getID());

        } catch (Exception ex) {
            throw new Exception("Unable to update vocabulary term: " + ex.getMessage());
        }
    }
	
    /**
     * Lists terms as rows in collection order, optionally filtered by name, and stops once
     * maxItems rows are added. The rows are then sorted by name, so the result is the first
     * maxItems terms found, not the first maxItems names alphabetically.
     */
    public static InfoTable getVocabularyTermsAsInfoTable(Vocabulary vocabulary, int maxItems, String filter) throws Exception {
        final InfoTable termList = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARYTERM);
        final VocabularyTermCollection allTerms = getAllTerms(vocabulary);

        /*
         *  Filter the tags using core filter capabilities
         */
        LikeFilter nameFilter = null;
        if(filter != null) {
        	nameFilter = new LikeFilter(NAME_FIELD, filter, true, true, false);
        }

        /*
         * Iterate to add the terms to the returned type
         */
        int nItems = 0;
        for (final VocabularyTerm term : allTerms.values()) {
        	StringPrimitive termName = new StringPrimitive(term.getName());
        	if(nameFilter != null && !nameFilter.evaluateValue(termName)) {
        		continue;
        	}
        	
        	 termList.addRow(term.toValueCollection());
        	 // As in the tagged-entity lists, the check follows the increment, so maxItems of 0
        	 // still yields one row.
        	 if(++nItems >= maxItems)
        		 break;
        }

        // Sort the data table
        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter(NAME_FIELD, true, false));
        
        termList.sortRows(sorters);
        return termList;
    }
}

package com.brilabex.persistence.neo4j.utils;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.HTMLUtils;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.helpers.collection.MapUtil;
import org.neo4j.index.lucene.QueryContext;
import org.neo4j.index.lucene.ValueContext;

/**
 * 
 * Utility Methods to get index by relationship type
 * 
 * Lucene based indices
 * 
 */

@SuppressWarnings("deprecation")
public class IndexUtilities {
	
	public static final String BRILABEX_ANALYZER_CLASS = "com.brilabex.data.indexing.BrilabexStandardAnalyzer";
	public static final String BRILABEX_CASE_SENSITIVE_ANALYZER_CLASS = "com.brilabex.data.indexing.BrilabexCaseSensitiveAnalyzer";
	public static final String CONTENT_INDEX_TYPE = "Content";
	public static final String TIMELINE_INDEX_TYPE = "Timeline";
	public static final String TIMELINE_SOURCE_INDEX_TYPE = "TimelineSource";
	public static final String KEYS_INDEX_TYPE = "Keys";

	/**
	 * Create the index name
	 * @param type
	 * @param name
	 * @param indexType
	 * @return
	 */
	public static String createIndexName (RelationshipTypes.BrilabexRelationshipTypes type, String name, String indexType) {
		
		// For example, type DataTable, name "Orders" and indexType "Keys_id" give
		// "DataTable_Orders_Keys_id".
		return type.name() + "_" + name + "_" + indexType;
	}

	/**
	 * Wrap the term in double quotes
	 * 
	 * @param term
	 * @return
	 */
	public static String addTermDelimiters (String term) {
		
		// Embedded double quotes in the term are not escaped.
		return '"' + term + '"';
	}
	
	/**
	 * Get the Index Case Sensitive Index
	 * 
	 * @param type
	 * @param name
	 * @param indexType
	 * 
	 * @return
	 */
	public static Index<Node> createCaseSensitiveIndex (RelationshipTypes.BrilabexRelationshipTypes type, String name, String indexType) {
		
		// If opening the index with the case-sensitive analyzer throws, the same name is opened
		// with the default configuration instead.
		try {
			return GraphDatabaseServiceManager.getInstance()
	    			.getGraphDatabaseService().index().forNodes(IndexUtilities.createIndexName(type, name, indexType), 
    					MapUtil.stringMap("provider", "lucene", "analyzer",
    							IndexUtilities.BRILABEX_CASE_SENSITIVE_ANALYZER_CLASS));
		}
		catch (Exception ex) {

			return GraphDatabaseServiceManager.getInstance()
	    			.getGraphDatabaseService().index().forNodes(IndexUtilities.createIndexName(type, name, indexType));
					
		}
	}
	
	/**
	 * Get the fulltext index for the given relationship type / guid / indexType
	 * 
	 * @param type
	 * @param name
	 * @param indexType
	 * @return
	 */
	public static Index<Node> createFulltextIndex (RelationshipTypes.BrilabexRelationshipTypes type, String name, String indexType) {

		// Unlike the case-sensitive variant, there is no fallback here, so any failure propagates
		// to the caller.
		return GraphDatabaseServiceManager.getInstance()
	       						.getGraphDatabaseService().index().forNodes(IndexUtilities.createIndexName(type, name, indexType), 
	       								MapUtil.stringMap("provider", "lucene", "type", "fulltext"));
	}
	
	/**
	 * Get the Data Table Index
	 * @param dataTableName
	 * @param indexName
	 * @return
	 */
	public static Index<Node> getDataTableIndex (String dataTableName, String indexName) {
		
		// The name takes the form "DataTable_<dataTableName>_Keys_<indexName>".
		return createCaseSensitiveIndex(RelationshipTypes.BrilabexRelationshipTypes.DataTable, dataTableName, KEYS_INDEX_TYPE + "_" + indexName);
	}
	
	/**
	 * Executes a Simple Lucene Search
	 * All parameters are ANDed together - no partial matching
	 * 
	 * @param index
	 * @param parameters
	 * 
	 * @return
	 */
	public static HashSet<String> executeSimpleSearch (Index<Node> index, NamedValueCollection parameters) {

		// A set, so a node matched more than once appears only once.
		HashSet<String> results = new HashSet<String>();
		String key = null;

		// Any failure, including a null parameter value, yields an empty set that cannot be told
		// apart from "no match".
		try {

			BooleanQuery theQuery = new BooleanQuery();
			TermQuery nameQuery = null;
			
			for (String theKey : parameters.keySet()) {
						
				key = theKey;
				// Values are lowercased but keys are not, and each clause is MUST, so all terms
				// must match exactly. An empty parameter collection builds an empty query, which
				// matches nothing.
				nameQuery = new TermQuery(new Term(key, parameters.getValue(key).toString().toLowerCase()));
				theQuery.add(nameQuery, BooleanClause.Occur.MUST);
			}

			IndexHits<Node> matches = index.query(new QueryContext(theQuery));
			
			for (Node node : matches) {
				results.add(NodeUtilities.getIDFromNode(node));
			}
			
			matches.close();
		}
		catch (Exception ex) {
			// Ignore return empty results
		}

		return results;
	}

	/**
	 * Write the collaboration entry index to the content index
	 * @param name
	 * @param type
	 * @param fulltextIndexService
	 * @param isUpdate
	 * @param entry
	 * @throws Exception
	 */
	public static void writeCollaborationIndex (String name, RelationshipTypes.BrilabexRelationshipTypes type,
			Index<Node> fulltextIndexService, boolean isUpdate, CollaborationEntry entry) throws Exception {

		Node node = NodeUtilities.getNodeFromID(entry.getID());

		// On update, all old entries for the node are dropped first so that stale values do not
		// remain. A failed removal is ignored.
		if (isUpdate) {
			try {
				fulltextIndexService.remove(node);
			} catch (Exception eRemove) {
				// Need to catch exception but just continue and write
			}
		}

		String cleanText = HTMLUtils.stripHTML(entry.getContent());
		// Body and title both go under "content", so one fulltext query on content covers both.
		fulltextIndexService.add(node, "content", cleanText);

		if (StringUtilities.isNonEmpty(entry.getTitle())) {
			fulltextIndexService.add(node, "content", entry.getTitle());
		}

		fulltextIndexService.add(node, "name", name);
		fulltextIndexService.add(node, "type", type.name());
		fulltextIndexService.add(node, "parentId", entry.getParentID());
		fulltextIndexService.add(node, "entryId", entry.getEntryID());
		fulltextIndexService.add(node, "entryType", entry.getEntryType().name());
	}

	public static void writeDataIndex(Index<Node> fulltextIndexService, boolean isUpdate, Node node, ValueCollection values, 
			DataShapeDefinition dataShape) throws Exception {

		// As with collaboration entries, old entries are cleared on update and a failed removal
		// does not stop the write.
		if (isUpdate) {
			try {
				fulltextIndexService.remove(node);
			} catch (Exception eRemove) {
				// Need to catch exception but just continue and write
			}
		}

		for (String field : values.keySet()) {
			
			FieldDefinition fieldDefinition = dataShape.getFieldDefinition(field);
			
			// Only TEXT and HTML fields are indexed, and all of them go under the single field
			// "content". Empty values are skipped.
			if ((fieldDefinition.getBaseType() == BaseTypes.TEXT) || 
					(fieldDefinition.getBaseType() == BaseTypes.HTML)) {
				
				String content = values.getStringValue(field);
				
				if (StringUtilities.isNonEmpty(content)) {

					String cleanText = HTMLUtils.stripHTML(content);
					fulltextIndexService.add(node, "content", cleanText);
				}
			}
		}
	}
	
	
	/**
	 * Get Entity Collection by type from the Index
	 * 
	 * @param type
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<Node> getEntityCollection (RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {

		ArrayList<Node> resultNodes = new ArrayList<Node>();

		try {

			Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();

			// Search the index for all items of the given type
			QueryContext queryContext = new QueryContext(new TermQuery(new Term("type", type.name().toLowerCase())));
			// The query term is lowercased while writeModelIndex stores type.name() unchanged, so
			// matching depends on the model index lowering values when it indexes them.
			IndexHits<Node> nodes = fulltextIndexService.query(queryContext);

			for (Node node : nodes) {

				// Null hits are skipped, so the list holds only real nodes.
				if (node != null) {
					resultNodes.add(node);
				}
			}
			
			nodes.close();
		} 
		catch (Exception ex) {
			// Only the message of the original exception is kept.
			throw new Exception("Unable to get get entity collection: " + ex.getMessage());
		}

		return resultNodes;
	}
	
	/**
	 * Write the model index for the node
	 * @param node
	 * @param name
	 * @param description
	 * @param type
	 * @param nv
	 * @throws Exception
	 */
	public static void writeModelIndex(Node node, String name, String description, RelationshipTypes.BrilabexRelationshipTypes type,
			NamedValueCollection nv) throws Exception {

		Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();

		try {
			// The node is always removed first, so this serves both create and update. The
			// exception for a node that was never indexed is ignored.
			fulltextIndexService.remove(node);
		} catch (Exception exIndex) {
		}

		fulltextIndexService.add(node, "name", name);
		
		// Write all the named values
		for (String key : nv.keySet()) {
			
			// Each named value is stored under its own key as a string, so a null value throws.
			fulltextIndexService.add(node, key, nv.getValue(key).toString());
		}
		
		fulltextIndexService.add(node, "type", type.name());
		// Stored as a numeric value so that range queries and sorting on this field compare
		// numbers, not text.
		fulltextIndexService.add(node, "lastModifiedDate",
				ValueContext.numeric(NodeUtilities.getNodeLastModifiedAsLong(node)));

		// The name is also added to "content" so that a fulltext search on content finds entities
		// by name.
		fulltextIndexService.add(node, "content", name);

		if (StringUtilities.isNonEmpty(description)) {

			String cleanText = HTMLUtils.stripHTML(description);
			fulltextIndexService.add(node, "content", cleanText);
		}
	}
	
	public static void removeModelIndex(Node node) {

		Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();

		try {
			fulltextIndexService.remove(node);
		} catch (Exception exIndex) {
		}
	}
	
	/**
	 * Remove node from given index
	 * @param node
	 * @param index
	 */
	public static void removeNodeFromIndex (Node node, Index<Node> index) {
		
		try {
			index.remove(node);
		} catch (Exception exIndex) {
			// Ignore 
		}
	}
	
	/**
	 * Add the node's tags to given index (lucene)
	 * @param node
	 * @param tags
	 * @param index
	 * @throws Exception
	 */
	public static void addTagsToIndex (Node node, TagCollection tags, Index<Node> index) throws Exception {
	
		for (TagLink tag : tags) {
	
			try {
				// The vocabulary name is the Lucene key and the term is the value. A failure stops
				// the loop, and tags already added stay indexed.
				index.add(node, tag.vocabulary, tag.vocabularyTerm);
			}
			catch (Exception ex) {
				throw new Exception("Unable to write tag index: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Remove the model Tag Index for node
	 * @param node
	 */
	public static void removeModelTagIndex(Node node) {

		// The "tags" property serves as the sign that the node was indexed. Without it, no removal
		// is attempted.
		if (node.hasProperty("tags")) {

			Index<Node> modeltagsIndexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
			IndexUtilities.removeNodeFromIndex(node, modeltagsIndexService);
		}
	}
	
	/**
	 * Write the Model Tag Index
	 * 
	 * @param node
	 * @param tags
	 * @throws Exception
	 */
	public static void writeModelTagIndex(Node node, TagCollection tags) throws Exception {

		Index<Node> modeltagsIndexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();

		// Every tag is validated first. An invalid tag throws before the old index entries are
		// removed, so the previous tags stay indexed.
		if (tags.size() > 0) {
			 
			for (TagLink tag : tags) {

				try {
					
					Vocabulary vocabulary = ModelTagManager.getInstance().getEntityDirect(tag.vocabulary);
					
					// An unknown vocabulary is accepted only while an import is active. It is then
					// created as dynamic so that its missing terms can be added below.
					if(vocabulary == null) {	
						
						// entity does not exist - only created as a dynamic vocabulary during import
						
						if(!ThreadLocalContext.isImportActive()) {
							throw new Exception ("Invalid Vocabulary");
						}
						
						// Build the new vocabulary
						vocabulary = new Vocabulary();
						vocabulary.setName(tag.vocabulary);
						vocabulary.setDynamic(true);
						vocabulary.setVocabularyType(RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
						// The vocabulary is persisted before initializeEntity is called.
						ModelTagManager.getInstance().createEntity(vocabulary, "Automatic Creation on Import", true);
						vocabulary.initializeEntity();
					}
					
					VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.vocabularyTerm);
					
					if (term == null) {
						// Term does not exist add dynamically if available
						if (vocabulary.isDynamic()) {
							
							VocabularyTerm newTerm = new VocabularyTerm();
							newTerm.setName(tag.vocabularyTerm);
							newTerm.setDescription(tag.vocabularyTerm);
							
							VocabularyUtilities.addVocabularyTerm(vocabulary, newTerm);
						}
						else {
							throw new Exception ("Invalid Term");
						}
					}
				}
				catch (Exception eInvalidTerm) {
					// Only this model-tag message keeps the cause's text. The data and metadata
					// variants drop it.
					throw new Exception ("Invalid Model Tag Link : Vocabulary [" + 
							tag.vocabulary + "] Term [" + tag.vocabularyTerm + "] : " +
								eInvalidTerm.getMessage());
				}
			}	
		}

		// Remove Old Index
		if (node.hasProperty("tags")) {
			removeNodeFromIndex(node, modeltagsIndexService);
		}

		// Add New Index
		if (tags.size() > 0) {
			addTagsToIndex(node, tags, modeltagsIndexService);
		}
	}
	
	
	/**
	 * Remove the data Tag Index for node
	 * @param node
	 */
	public static void removeDataTagIndex(Node node) {

		if (node.hasProperty("tags")) {

			Index<Node> datatagsIndexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
			IndexUtilities.removeNodeFromIndex(node, datatagsIndexService);
		}
	}
	
	/**
	 * Write the Data Tag Index
	 * 
	 * @param node
	 * @param tags
	 * @throws Exception
	 */
	public static void writeDataTagIndex(Node node, TagCollection tags) throws Exception {

		Index<Node> datatagsIndexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();

		if (tags.size() > 0) {
			 
			for (TagLink tag : tags) {

				try {
					
					// Data tags must use an existing vocabulary from DataTagManager, and no
					// vocabulary is ever created here.
					Vocabulary vocabulary = DataTagManager.getInstance().getEntityDirect(tag.vocabulary);

					if (vocabulary == null) {

						throw new Exception ("Invalid Vocabulary");
					}

					VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.vocabularyTerm);
					
					if (term == null) {

						// Term does not exist add dynamically if available

						if (vocabulary.isDynamic()) {

							VocabularyTerm newTerm = new VocabularyTerm();
							
							newTerm.setName(tag.vocabularyTerm);
							newTerm.setDescription(tag.vocabularyTerm);
							
							VocabularyUtilities.addVocabularyTerm(vocabulary, newTerm);
						}
						else {
							throw new Exception ("Invalid Term");
						}
					}
				}
				catch (Exception eInvalidTerm) {
					throw new Exception ("Invalid Data Tag Link : Vocabulary [" + 
							tag.vocabulary + "] Term [" + tag.vocabularyTerm + "]");
				}
			}	
		}
		
		// Remove Old Index
		if (node.hasProperty("tags")) {
			removeNodeFromIndex(node, datatagsIndexService);
		}

		// Add New Index
		if (tags.size() > 0) {
			addTagsToIndex(node, tags, datatagsIndexService);
		}
	}
	
	/**
	 * Remove the metadata Tag Index for node
	 * @param node
	 */
	public static void removeMetaDataTagIndex(Node node) {

		if (node.hasProperty("tags")) {

			Index<Node> metadatatagsIndexService = GraphDatabaseServiceManager.getInstance().getMetaDataTagsIndexService();
			removeNodeFromIndex(node, metadatatagsIndexService);
		}
	}
	
	/**
	 * Write MetaData Tag index
	 * 
	 * @param node
	 * @param tags
	 * @throws Exception
	 */
	public static void writeMetaDataTagIndex(Node node, TagCollection tags) throws Exception {

		Index<Node> metadatatagsIndexService = GraphDatabaseServiceManager.getInstance().getMetaDataTagsIndexService();

		if (tags.size() > 0) {
			 
			for (TagLink tag : tags) {

				try {
					
					// Metadata tags are validated against ModelTagManager vocabularies but written
					// to the metadata tags index.
					Vocabulary vocabulary = ModelTagManager.getInstance().getEntityDirect(tag.vocabulary);

					if (vocabulary == null) {

						throw new Exception ("Invalid Vocabulary");
					}

					VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.vocabularyTerm);
					
					if (term == null) {

						// Term does not exist add dynamically if available

						if (vocabulary.isDynamic()) {

							VocabularyTerm newTerm = new VocabularyTerm();
							
							newTerm.setName(tag.vocabularyTerm);
							newTerm.setDescription(tag.vocabularyTerm);
							
							VocabularyUtilities.addVocabularyTerm(vocabulary, newTerm);
						}
						else {
							throw new Exception ("Invalid Term");
						}
					}
				}
				catch (Exception eInvalidTerm) {
					throw new Exception ("Invalid Data Tag Link : Vocabulary [" + 
							tag.vocabulary + "] Term [" + tag.vocabularyTerm + "]");
				}
			}	
		}
		
		// Remove Old Index
		if (node.hasProperty("tags")) {
			removeNodeFromIndex(node, metadatatagsIndexService);
		}

		// Add New Index
		if (tags.size() > 0) {
			addTagsToIndex(node, tags, metadatatagsIndexService);
		}
	}
}

/*
 * Ties comment storage to a full-text content index for one named collaboration area.
 * initializeEngine must run first: it records the name and id and resolves the storage node, and
 * the name later keys both the lazily created content index and the search query. Comments are
 * written through CommentFactory and then indexed. They are read back by searching the index for
 * entries whose entryId matches, and they are removed from the index before their node is deleted.
 * rawSearchDataEntryNodes walks index hits up to their BlogEntry parent and filters those parents
 * by time, source and tags.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.impl.lucene.LuceneDataSource;
import org.neo4j.index.lucene.QueryContext;

public class CollaborationEngine
{
	/**
	 * Created on first use by getContentIndex; go through that method so the index exists before
	 * it is used.
	 */
	Index<Node> _contentIndex;
	
	public String _name = null ;
	public String _id = null ;
	public Node _storageNode = null ;
	public CommentFactory _commentFactory = null ;
	
	public void initializeEngine( String name , String id ) throws Exception
	{
		_name = name;
		_id = id ;
				
		_storageNode = NodeUtilities.getNodeFromID( _id );				
		
		_commentFactory = new CommentFactory();
	}
		
	/**
	 * Defaults to Unknown; the value feeds both the index name in getContentIndex and the type
	 * term of createSearchQuery, so a different return value changes which index and which entries
	 * are reached.
	 */
	public RelationshipTypes.BrilabexRelationshipTypes getType()
	{
		return RelationshipTypes.BrilabexRelationshipTypes.Unknown ;
	}

	public Index<Node> getContentIndex()
	{
		// Built once per engine from getType() and getName(), so initializeEngine must have set
		// the name before the first call.
		if( _contentIndex == null )
		{
			_contentIndex = IndexUtilities.createFulltextIndex( getType() , getName() , "Content" );
		}
		return _contentIndex ;
	}
	
	public String getID()
	{
		return _id ;
	}
	
	public String getName()
	{
		return _name ;
	}
	
	public static QueryContext createSearchQuery( String name , RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception
	{
		// setMaxClauseCount is static in Lucene, so this raises the clause limit for every
		// BooleanQuery in the process; wildcard expansion of the name can produce many clauses.
		BooleanQuery.setMaxClauseCount( 100000 );
		BooleanQuery theQuery = new BooleanQuery() ;
		
		String searchField = "name" ;
		// The name is parsed as a query on the name field with a lowercasing whitespace analyzer,
		// and leading wildcards are allowed with expanded terms lowercased, so a pattern such as
		// *Report is matched in lowercase.
		QueryParser parser = new QueryParser(Version.LUCENE_36 , searchField ,  LuceneDataSource.LOWER_CASE_WHITESPACE_ANALYZER);
		parser.setAllowLeadingWildcard( true );
    parser.setLowercaseExpandedTerms( true );
    
    theQuery.add( parser.parse( name ) , BooleanClause.Occur.MUST );
    // Both clauses are required; the type term is the enum name lowercased, so Unknown is matched
    // as unknown.
    theQuery.add( new TermQuery( new Term( "type", type.name().toLowerCase() ) ) , BooleanClause.Occur.MUST );  
				
		return new QueryContext( theQuery );
	}
	
	public ArrayList<Node> getAllCollaborationEntries() throws Exception
	{
		ArrayList<Node> nodes = new ArrayList<Node>();	
		IndexHits<Node> matches = getContentIndex().query( createSearchQuery( getName() , getType() ) );
		Node node = null ;
		// Null hits are skipped, and the hits are closed after the loop.
		for( Iterator<Node> itr = matches.iterator(); itr.hasNext(); )
		{
			node = itr.next();
			if( node != null )
			{
				nodes.add( node );
			}
		}
		matches.close();
		return nodes ;
	}
	
	
	/**
	 * Stores the comment first, which creates its node and ID when the lookup by ID returns none,
	 * then adds an index entry keyed by the data thing's name and entity type; any failure is
	 * rethrown carrying only the original message.
	 */
	public String addComment(DataThing dataThing, Comment comment ) throws Exception 
	{
		String newCommentId = null ;
		try
		{
			CommentFactory factory = new CommentFactory();
			newCommentId = factory.toStorage( comment );
			
			IndexUtilities.writeCollaborationIndex( dataThing.getName() , dataThing.getItemEntityType(), getContentIndex(), false , comment );
		}
		catch( Exception ex )
		{
			throw new Exception("Unable to add comment: " + ex.getMessage() );
		}
		return newCommentId;
	}
	
	
	/**
	 * Appends one row per comment whose index entry has entryId equal to id and entryType Comment.
	 * parentCommentId holds the parent's ID for replies, an empty string when the parent is the
	 * entry itself, and stays unset when there is no parent; with id E, a comment whose parent is
	 * E gets "" and one whose parent is C gets C.
	 */
	public void loadComments( String id , InfoTable it  ) throws Exception
	{
		CommentFactory commentFactory = new CommentFactory();
		
		NamedValueCollection parameters = new NamedValueCollection();
		parameters.put("entryId", id );
		parameters.put("entryType", RelationshipTypes.BrilabexRelationshipTypes.Comment.name());
		
		// The results form a set, so each comment ID is loaded once.
		HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(getContentIndex(), parameters);
		
		for(String commentID : searchResults) {
			Comment comment = commentFactory.fromStorage(commentID);
			ValueCollection commentValues = comment.toValueCollection();
			
			if (comment.getParentID() != null){
				if(!comment.getParentID().equals(id)) {
					commentValues.put("parentCommentId", new StringPrimitive(comment.getParentID()));
				} else {
					commentValues.put("parentCommentId", new StringPrimitive(""));
				}
			}
			it.addRow(commentValues);
		}
		
	}
	
	
	/**
	 * Uses the same search as loadComments, so the count matches the number of rows getComments
	 * adds for the entry.
	 */
	public int getCommentCount(CollaborationEntry entry) throws Exception 
	{
		NamedValueCollection parameters = new NamedValueCollection();
		parameters.put("entryId", entry.getID());
		parameters.put("entryType", RelationshipTypes.BrilabexRelationshipTypes.Comment.name());
		
		HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(getContentIndex(), parameters);
		return searchResults.size();
	}
	
	
	/**
	 * Any failure, including a node that is not a Comment, yields null instead of an exception.
	 */
	public Comment getComment(Node commentNode)throws Exception {
		Comment comment = null;
		try {
			CommentFactory factory = new CommentFactory();
			comment = factory.fromStorage(NodeUtilities.getIDFromNode(commentNode));
		} catch(Exception ex) {}
		
		return comment;
	}
	
	
	public InfoTable getComments(CollaborationEntry entry) throws Exception
	{
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType( RelationshipTypes.BrilabexRelationshipTypes.Comment );
			this.loadComments( entry.getID() , it );			
			// Rows are sorted on the timestamp field after loading, because the search results
			// come from an unordered set.
			it.sortRows(new GenericSorter("timestamp", true));		
			return it;
		}
		catch( Exception ex)
		{
			throw new Exception("Unable to get comments " + ex.getMessage() );
		}
	}
	
	/**
	 * Returns null when the ID does not resolve or the node is not a comment.
	 */
	public Comment getCommentByID(String commentId) throws Exception
	{
		try {
			return this.getComment(NodeUtilities.getNodeFromID(commentId));
		} catch (Exception ex) {}
		
		return null;
	}
	
	public InfoTable getCommentAsInfoTable(String commentId) throws Exception
	{
		InfoTable comments = InfoTableInstanceFactory.createInfoTableFromType( RelationshipTypes.BrilabexRelationshipTypes.Comment );
		Comment comment = this.getCommentByID(commentId);
		
		// A null from getCommentByID becomes an error here, so callers get either a one-row table
		// or an exception.
		if(comment == null) {
			throw new Exception("Invalid Comment");
		}
		
		comments.addRow(comment.toValueCollection());	
		return comments;
	}
	
	public void updateCommentInternal(Comment comment)
			throws Exception {
		try {
			// Updates need an ID; a comment without one is rejected before anything is written.
			if(comment.getID() == null){
				throw new Exception("Invalid Comment ID");
			}
			_commentFactory.toStorage(comment);
		} catch (Exception ex) {
			throw new Exception(
					"Unable to update comment: " + ex.getMessage());
		}	
	}
	
	public void deleteCommentInternal(Comment comment) throws Exception {
		try {
			if(comment.getID() == null){
				throw new Exception("Invalid Comment ID");
			}
			// The node is removed from the content index while it still exists; after that, its
			// tag index entries and the node itself are deleted through the factory.
			IndexUtilities.removeNodeFromIndex(NodeUtilities.getNodeFromID(comment.getID()), getContentIndex());
			_commentFactory.deleteFromStorage(comment);
		} 
		catch (Exception ex) 
		{
			throw new Exception("Unable to delete comment : " + ex.getMessage());
		}
	}
	
	
	/**
	 * Returns the IDs of distinct BlogEntry nodes that are parents of content-index hits, in hit
	 * order, keeping only those that pass every filter given. A null or empty filter is not
	 * applied, and the search expression "*" matches every indexed node.
	 */
	public LinkedHashSet<String> rawSearchDataEntryNodes( int maxItems,  String searchExpression , TagCollection dataTags ,
			LinkedHashSet<String> sources , TagCollection sourceTags , DateTime startDate , DateTime endDate ) throws Exception
	{
		LinkedHashSet<String> results = new LinkedHashSet<String>();
			
		try 
		{
			Index<Node> fulltextIndexService = this.getContentIndex();
			
			Node node = null;
			IndexHits<Node> nodes = null;
			
			Timespan timespan = null ;
			// The timespan filter applies when either date is given.
			if( startDate != null || endDate != null )
			{
				timespan = new Timespan(startDate,endDate,"");
			}
						
			if( searchExpression.equals("*"))
			{
				nodes = fulltextIndexService.query( new MatchAllDocsQuery() );
			}
			else
			{
				nodes = fulltextIndexService.query("content", searchExpression);
			}
						
			CollaborationEntryFactory<CollaborationEntry> factory = new CollaborationEntryFactory<CollaborationEntry>();		
			CollaborationEntry collaborationEntry = null ;
			
			String nodeId = null ;
			Node entryNode = null ;
			int nItemCount = 0 ;
			
			Iterator<Node> nodeIterator = nodes.iterator();
						
			while (nodeIterator.hasNext()) 
			{
				node = nodeIterator.next();
				// Hits without a BlogEntry parent are skipped.
				entryNode = NodeUtilities.getTypedParent( node , RelationshipTypes.BrilabexRelationshipTypes.BlogEntry );
				if( entryNode == null )
				{
					continue ;
				}
								
				nodeId = NodeUtilities.getIDFromNode( entryNode );				
				// Parents that were already accepted are skipped, so each ID appears once.
				if( results.contains( nodeId ) )
				{
					continue ;
				}
				
				collaborationEntry = factory.fromStorage( NodeUtilities.getIDFromNode( entryNode ) );
				if( timespan != null && !timespan.containsInstant( collaborationEntry.getTimestamp() ) )
				{
					continue ;
				}
				if( CollectionUtilities.isNonEmpty( sources ) && !sources.contains( collaborationEntry.getSource() ) )
				{
					continue ;
				}
				if( dataTags != null && dataTags.size() > 0 )
				{
					if( !collaborationEntry.getTags().matches( dataTags ) )
					{
						continue ;
					}
				}
				// When source tags are given, an entry is excluded if its node has no source
				// property or its source cannot be resolved.
				if( sourceTags != null && sourceTags.size() > 0 )
				{
					String entrySource = (String)entryNode.getProperty( "source" , null );
					if( entrySource != null )
					{
						RootEntity sourceThing = ContributionUtilities.findSource( entrySource );
						if( sourceThing != null )
						{
							if( !sourceThing.getTags().matches( sourceTags ) )
							{
								continue ;
							}
						}
						else
						{
							continue ;
						}
					}
					else
					{
						continue ;
					}
				}
				
				// ok now we match , add it to our results 
				results.add( nodeId );

				// The count rises only for accepted entries; a maxItems of 0 or less still lets
				// one ID through, because the check runs after the first add.
				if( ++nItemCount >= maxItems )
				{
					break ;
				}
			}
			nodes.close();
			
		} 
		catch (Exception ex) 
		{
			// Any failure, including a null search expression hitting equals, is rethrown with the
			// engine name.
			throw new Exception("Unable to search collaboration nodes in [" + this.getName() + "] : " + ex.getMessage() );
		}
		
		return results ;
	}	
}

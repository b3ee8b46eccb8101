/*
 * Keeps a time-ordered index of entry nodes in a Neo4j graph as a tree of buckets under one root
 * node, where each level groups timestamps by a finer power of ten. A parent reaches its child
 * buckets through FirstBucket and LastBucket links, and siblings are chained by NextBucket in
 * ascending key order; a leaf bucket reaches its entries the same way through First, Last and
 * Next. insertEntry uses findBucket to descend to the matching bucket, creating it if absent, then
 * splices the entry into that bucket's sorted chain and splits the bucket one level deeper once it
 * holds more than 100 entries. removeEntry and removeBucket undo these links and prune buckets
 * whose counts fall to zero, and queryNodes visits only buckets whose scaled range overlaps the
 * query. Counts live as node properties: entryCount and bucketCount on buckets, totalEntryCount on
 * the root.
 */
package com.brilabex.persistence.neo4j.indexing;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.factories.data.StreamEntryFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TransactionFunctions;
import com.brilabex.streams.StreamEntry;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;

/**
 * State lives in graph properties and relationships, not in this object. Apart from createIndex
 * and delete, no method here opens a transaction, so callers must run them inside one.
 */
public class TimeIndexer 
{
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(TimeIndexer.class);
	
	/**
	 * deleteSubBuckets commits and opens a fresh transaction once a single call has deleted more
	 * than this many buckets, that is, on the 5001st.
	 */
	public static final int PURGE_BLOCK_SIZE = 5000;
	
	/**
	 * insertNode splits a bucket once its entryCount goes above this value, so the 101st entry
	 * triggers balanceBuckets.
	 */
	public static final int BUCKET_SIZE_LIMIT = 100;
	/**
	 * Bounds bucket nesting: balanceBuckets creates sub-buckets only at depths below 10, and
	 * findBucket stops descending at depth 10.
	 */
	public static final int MAX_DEPTH = 10;
	/**
	 * Divisor for each depth. A bucket at depth d holds the timestamps whose value divided by
	 * MULTIPLIERS[d] equals its own timestamp property. For 1234567890123 that key is 123 at depth
	 * 0, 1234 at depth 1 and the full value at index 10.
	 */
	public static final long[] MULTIPLIERS = new long[] {10000000000l, 1000000000l, 100000000l, 10000000l, 1000000l, 100000l, 10000l, 1000l, 100l, 10l, 1l};
	
	/**
	 * The index root. It carries name, indexSources and totalEntryCount and owns the chain of
	 * depth-0 buckets; createIndex gives it no isBucket or depth property.
	 */
	Node _rootNode;
	
	//Enumeration of Edges
	public enum BrilabexTimelineIndexTypes implements RelationshipType
	{
		//Tagging relationships
		Index, 
			/**
			 * Index links an owning node to the root. First and Last go from a bucket to the head
			 * and tail of its entry chain, and Next links each entry to its successor in ascending
			 * time.
			 */
			First, 
			Last, 
		Next,
		
		/**
		 * Bucket counterparts: FirstBucket and LastBucket point from a parent to its earliest and
		 * latest child bucket, and NextBucket chains siblings in ascending key order.
		 */
		FirstBucket,
			LastBucket,
		NextBucket
	}
	
	/**
	 * Used only by searchSubBuckets, which rebuilds a stream entry from storage so that an IFilter
	 * can be evaluated against it.
	 */
	StreamEntryFactory streamEntryFactory = new StreamEntryFactory();
	
	public TimeIndexer(Node rootNode)
	{
		_rootNode = rootNode;
	}
	
	/**
	 * The counters below are plain int properties. A missing property reads as 0, and decrements
	 * clamp at 0, so an extra decrement never stores a negative count.
	 */
	protected void resetEntryCount(Node bucketNode)
	{
		bucketNode.setProperty("entryCount", 0);
	}
	
	/**
	 * Read-modify-write on the property. It returns the new value so that insertNode can compare
	 * it with BUCKET_SIZE_LIMIT.
	 */
	protected int incrementEntryCount(Node bucketNode)
	{
		int newEntryCount = ((int)bucketNode.getProperty("entryCount", 0)) + 1;
		bucketNode.setProperty("entryCount", newEntryCount);
		return newEntryCount;
	}
	
	/**
	 * removeEntry uses the returned value to decide whether the bucket is now empty and must be
	 * removed.
	 */
	protected int decrementEntryCount(Node bucketNode)
	{
		int newEntryCount = ((int)bucketNode.getProperty("entryCount", 0)) - 1;
		if (newEntryCount < 0)
		{
			newEntryCount = 0;
		}
		bucketNode.setProperty("entryCount", newEntryCount);
		return newEntryCount;
	}
	
	protected int getEntryCount(Node bucketNode)
	{
		return (int) bucketNode.getProperty("entryCount", 0);
	}
	
	/**
	 * bucketCount counts the child buckets linked under a node. insertBucket raises it, and
	 * removeBucket prunes the parent when it drops back to 0.
	 */
	protected void resetBucketCount(Node bucketNode)
	{
		bucketNode.setProperty("bucketCount", 0);
	}
	
	protected int incrementBucketCount(Node bucketNode)
	{
		int newBucketCount = ((int)bucketNode.getProperty("bucketCount", 0)) + 1;
		bucketNode.setProperty("bucketCount", newBucketCount);
		return newBucketCount;
	}
	
	protected int decrementBucketCount(Node bucketNode)
	{
		int newBucketCount = ((int)bucketNode.getProperty("bucketCount", 0)) - 1;
		if (newBucketCount < 0)
		{
			newBucketCount = 0;
		}
		bucketNode.setProperty("bucketCount", newBucketCount);
		return newBucketCount;
	}
	
	protected int getBucketCount(Node bucketNode)
	{
		return (int) bucketNode.getProperty("bucketCount", 0);
	}
	
	/**
	 * A single total for the whole index, stored on the root. insertEntry increments it,
	 * removeEntry decrements it, and balanceBuckets leaves it unchanged because splitting only
	 * moves entries.
	 */
	protected void resetTotalEntryCount()
	{
		getRootNode().setProperty("totalEntryCount", 0);
	}
	
	protected int incrementTotalEntryCount()
	{
		int newTotalEntryCount = ((int)getRootNode().getProperty("totalEntryCount", 0)) + 1;
		getRootNode().setProperty("totalEntryCount", newTotalEntryCount);
		return newTotalEntryCount;
	}
	
	protected int decrementTotalEntryCount()
	{
		int newTotalEntryCount = ((int)getRootNode().getProperty("totalEntryCount", 0)) - 1;
		if (newTotalEntryCount < 0)
		{
			newTotalEntryCount = 0;
		}
		getRootNode().setProperty("totalEntryCount", newTotalEntryCount);
		return newTotalEntryCount;
	}
	
	public int getTotalEntryCount()
	{
		return (int) getRootNode().getProperty("totalEntryCount", 0);
	}
	
	/**
	 * Entries and buckets both use the timestamp property. A node without one reads as
	 * Long.MAX_VALUE, which sorts after every real time.
	 */
	protected Long getTimestamp(Node node)
	{
		return (long) node.getProperty("timestamp", Long.MAX_VALUE);
	}
	
	/**
	 * The root has no depth property, so it reads as 0, the same as a top-level bucket.
	 * removeBucket relies on this to stop its upward cascade at the root.
	 */
	protected int getDepth(Node node)
	{
		return (int) node.getProperty("depth", 0);
	}
	
	/**
	 * Returns the bucket's entries in chain order, which insertNode keeps ascending by timestamp.
	 * A bucket with no First link yields an empty list. Otherwise AllMatchedException is thrown
	 * when every entry shares the first entry's timestamp, including the one-entry case, since a
	 * time split could never separate such entries.
	 */
	protected ArrayList<Node> getSortedChildren(Node bucketNode) throws Exception
	{
		ArrayList<Node> children = new ArrayList<Node>(0);
		
		boolean allMatched = true;
		
		Relationship relFirst = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
		if (relFirst != null)
		{
			Node nextEntry = relFirst.getEndNode();
			
			long firstTimestamp = getTimestamp(nextEntry);
			
			children.add(nextEntry);
			
			Relationship relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			while (relSearchNext != null)
			{
				nextEntry = relSearchNext.getEndNode();
				
				long thisTimestamp = getTimestamp(nextEntry);
				
				if (thisTimestamp != firstTimestamp) {
					allMatched = false;
				}
				
				children.add(nextEntry);
				
				relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			}
			
			//if all matched raise an appropriate exception
			if (allMatched) {
				throw new AllMatchedException();
			}
		}
		
		return children;
	}
	
	/**
	 * Splits an over-full bucket into sub-buckets one level deeper. Entries are detached, grouped
	 * by timestamp / MULTIPLIERS[depth + 1] and re-chained under the new sub-buckets. Example at
	 * depth 0: the divisor is 1000000000, so entries at 1234567890123 and 1239000000000 land in
	 * sub-buckets 1234 and 1239.
	 */
	protected void balanceBuckets(Node bucketNode) throws Exception
	{
		int depth = getDepth(bucketNode);
		int newDepth = depth + 1;
		// A bucket at depth 9 or deeper is never split, so it can grow past BUCKET_SIZE_LIMIT.
		if (newDepth < MAX_DEPTH)
		{
			try
			{
				// Called before resetEntryCount so that an AllMatchedException leaves the bucket's
				// links and count exactly as they were.
				ArrayList<Node> sortedEntries =  getSortedChildren(bucketNode);
				
				// After this reset hasEntries reports false for this bucket, so findBucket and
				// searchSubBuckets pass through to its sub-buckets instead of reading it as a
				// leaf.
				resetEntryCount(bucketNode);
				
				// Keyed by scaled timestamp; it holds only the sub-buckets created during this
				// split.
				HashMap<Long, Node> newBuckets = new HashMap<Long, Node>();
				
				long timeMultiplier = getTimeMultiplier(newDepth); 
				
				if (_logger.isDebugEnabled())
				{
					Object[] logParams = {bucketNode.toString(), sortedEntries.size(), depth, newDepth, timeMultiplier};
					LogUtilities.logInstanceDebug(this.getName(), _logger,  "re-balancing existing BUCKET [node: {}, entries: {}, depth: {}, new depth: {}, timeX: {}]", logParams);
				}
				
				//first, unlink the entries from the existing bucket
				for (Node entryNode : sortedEntries)
				{
					// Clears the First, Last and Next links of every entry before any relinking,
					// so no Next link between old neighbours carries over into the new chains.
					unlinkEntry(entryNode);
				}
				
				//next, create new sub-buckets for the entries and link entries to each other in the sorted order
				Node previousEntryNode = null;
				Node subBucketNode = null;
				Node previousSubBucketNode = null;
				
				// Depends on the ascending order: each scaled value forms one contiguous run. An
				// entry therefore either starts a new sub-bucket or follows previousEntryNode
				// inside the current one.
				for (Node entryNode : sortedEntries)
				{
					long entryTimestamp = getTimestamp(entryNode);
					
					//figure out the closest sub-bucket timestamp, round to interval
					long scaledTimestamp = entryTimestamp / timeMultiplier;
					
					subBucketNode = newBuckets.get(scaledTimestamp);
					if (subBucketNode == null)
					{
						// createSubBucket also links the new sub-bucket into this bucket's
						// FirstBucket/NextBucket chain and increments this bucket's bucketCount.
						subBucketNode = createSubBucket(bucketNode, newDepth, scaledTimestamp);
						newBuckets.put(scaledTimestamp, subBucketNode);
						
						if (_logger.isDebugEnabled())
						{
							Object[] logParams = {entryNode.toString(), subBucketNode.toString(), entryTimestamp, scaledTimestamp};
							LogUtilities.logInstanceDebug(this.getName(), _logger,  "inserting ENTRY [node: {}] into NEW SUB-BUCKET [node: {}, raw time: {}, scaled time: {}]", logParams);
						}
						
						//if there is a previous, then we need to link the previous last to this sub-bucket and add the first
						if (previousEntryNode != null)
						{
							// Closes the previous run: the previous sub-bucket's Last link goes to
							// the entry just before the one that starts the new run.
							previousSubBucketNode.createRelationshipTo(previousEntryNode, BrilabexTimelineIndexTypes.Last);	
						}
						
						//since it is a new bucket need to insert the first entry node
						subBucketNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.First);
					}
					else
					{
						if (_logger.isDebugEnabled())
						{
							Object[] logParams = {entryNode.toString(), subBucketNode.toString(), entryTimestamp, scaledTimestamp};
							LogUtilities.logInstanceDebug(this.getName(), _logger,  "inserting ENTRY [node: {}] into EXISTING BUCKET [node: {}, raw time: {}, scaled time: {}]", logParams);
						}
						
						//add this entry to the existing sub-bucket
						previousEntryNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.Next);
					}
					
					//increment the sub-bucket count
					incrementEntryCount(subBucketNode);
					
					previousEntryNode = entryNode;
					previousSubBucketNode = subBucketNode;
				}
				
				//last, add the last relationship to in the final node to the last sub-bucket
				if (previousEntryNode != null && previousSubBucketNode != null)
				{
					// The final run has no later run to close it, so its Last link is added here,
					// after the loop.
					previousSubBucketNode.createRelationshipTo(previousEntryNode, BrilabexTimelineIndexTypes.Last);
				}
			}
			catch(AllMatchedException e)
			{
				//if the exception was thrown, then no balancing
				if (_logger.isDebugEnabled())
				{
					Object[] logParams = {bucketNode.toString(), depth, newDepth};
					LogUtilities.logInstanceDebug(this.getName(), _logger,  "NO re-balancing - all entry values have same timestamp [node: {} depth: {}, new depth: {}]", logParams);
				}
			}
		}
		else
		{
			if (_logger.isDebugEnabled())
			{
				Object[] logParams = {bucketNode.toString(), depth, newDepth};
				LogUtilities.logInstanceDebug(this.getName(), _logger,  "NO re-balancing - new depth >= max depth [node: {} depth: {}, new depth: {}]", logParams);
			}
		}
	}
	
	/***************************************************************************************
	 * CREATION AND DELETION ............................... 
	 *
	 ***************************************************************************************/
	public static TimeIndexer createIndex(Node entityNode, String name, boolean indexSources) throws Exception
	{
		// Finds or creates the index root under entityNode in its own graph transaction. An
		// existing outgoing Index link is reused without touching its name or indexSources;
		// otherwise a new root with those properties is created and linked. The TimeIndexer is
		// built only after the transaction finishes, and a null root ends in an exception.
		Node rootNode = null;
		
		GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		// success() or failure() only marks the outcome; finish() in the finally block then
		// commits or rolls back.
		Transaction tx = neo.beginTx();
		
		try
		{
			if (_logger.isDebugEnabled()) 
			{ 
				LogUtilities.logInstanceDebug(name, _logger, "Checking for existing index for " + " " + name); 
			}
			//Search for the index relationship
			Relationship relIndex = entityNode.getSingleRelationship(BrilabexTimelineIndexTypes.Index, Direction.OUTGOING);
			// getSingleRelationship fails if more than one Index link leaves the entity. That
			// failure reaches the outer catch, which marks the transaction as failed.
			if (relIndex == null)
			{
				
				if (_logger.isDebugEnabled()) 
				{ 
					LogUtilities.logInstanceDebug(name, _logger, "No existing index found for " + " " + name); 
				}
				
				//Create Entry Node
				try
				{
					rootNode = neo.createNode();
					rootNode.setProperty("name", name);
					rootNode.setProperty("indexSources", indexSources);
					
					//Create Linkages
					entityNode.createRelationshipTo(rootNode, BrilabexTimelineIndexTypes.Index);
				}
				catch(Exception eTransaction)
				{
					LogUtilities.logInstanceError(name, _logger, "Unable to create index for " + " " + name + " : " + eTransaction.getMessage());
				}
			}
			else
			{
				if (_logger.isDebugEnabled()) 
				{ 
					LogUtilities.logInstanceDebug(name, _logger, "An existing index was found for " + " " + name); 
				}
				
				rootNode = relIndex.getEndNode();
			}
			
			tx.success();
		}
		catch(Exception eExecute)
		{
			LogUtilities.logInstanceError(name, _logger, "Unable to create index for stream: " + name);
			LogUtilities.logInstanceExceptionDetails(name, TimeIndexer.class, eExecute);
			
			tx.failure();
		}
		finally
		{
			if (_logger.isDebugEnabled()) 
			{ 
				LogUtilities.logInstanceDebug(name, _logger, "Successfully created index for stream: " + name); 
			}
			
			tx.finish();
		}
		
		
		if (rootNode != null)
		{
			return new TimeIndexer(rootNode);	
		}
		
		throw new Exception("Unable to create index for stream: " + name);
	}
	
	/**
	 * Shorthand with indexSources set to false.
	 */
	public static TimeIndexer createIndex(Node entityNode, String name) throws Exception
	{
		return createIndex(entityNode, name, false);	
	}
	
	public void delete() throws Exception
	{
		// The teardown runs in a separate transaction. The caller's transaction is suspended first
		// and resumed in finally whatever the outcome, so the delete commits or rolls back on its
		// own.
		javax.transaction.Transaction currentTx = TransactionFunctions.suspendTransaction();
				
		javax.transaction.Transaction tx = TransactionFunctions.beginTransaction();
		
		Node rootNode = getRootNode();
		
		try
		{
			//Remove the incoming index relationship
			Relationship relIndex = rootNode.getSingleRelationship(BrilabexTimelineIndexTypes.Index, Direction.INCOMING);
			// The owning node's Index link is removed first so that the root is detached before it
			// is deleted.
			if (relIndex != null)
			{
				relIndex.delete();
			}
			
			int purgeCount = 0;
			// Removes the bucket tree below the root. Only bucket nodes and the bucket links to
			// entries are deleted there; entry nodes stay.
			deleteSubBuckets(getRootNode(), tx, purgeCount);
			
			rootNode.delete();	
			
			tx.commit();
		}
		catch (Exception eExecute)
		{
			tx.rollback();
			
			// Only the message of the original exception is kept in the new one, not its stack
			// trace.
			throw new Exception ("Error deleting time index " + eExecute.getMessage());
		}
		finally
		{
			TransactionFunctions.resumeTransaction(currentTx);
		}
	}
	
	/**
	 * Depth-first teardown. For each child bucket in NextBucket order, its own children go first,
	 * then the link to its next sibling, then its First and Last links to entries, and then the
	 * bucket node itself. The parent's FirstBucket and LastBucket links are removed at the end.
	 * purgeCount is passed by value, so each call counts only its own deletions toward
	 * PURGE_BLOCK_SIZE.
	 */
	protected void deleteSubBuckets(Node parentBucket, javax.transaction.Transaction tx, int purgeCount) throws Exception
	{		
		//Get start
		RelationshipType relStart = BrilabexTimelineIndexTypes.FirstBucket;
		Direction searchDirection = Direction.OUTGOING;
		
		//Iterate
		Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
		if (relFirst != null)
		{
			Node nNextBucket = relFirst.getEndNode();
			while (nNextBucket != null)
			{
				Node bucketToDelete = nNextBucket;
				
				if (isBucket(nNextBucket))
				{
					deleteSubBuckets(nNextBucket, tx, purgeCount);	
				}
				// The next sibling is read before its link is deleted, because the chain cannot be
				// followed once that link is gone.
				Relationship relNext = nNextBucket.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
				
				if (relNext != null)
				{
					nNextBucket = relNext.getOtherNode(nNextBucket);
					relNext.delete();
				}
				else
				{
					nNextBucket = null;
				}
				
				Relationship relEntryFirst = bucketToDelete.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
				if (relEntryFirst != null)
				{
					relEntryFirst.delete();
				}
				Relationship relEntryLast = bucketToDelete.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.OUTGOING);
				if (relEntryLast != null)
				{
					relEntryLast.delete();
				}
				
				bucketToDelete.delete();
				purgeCount++;
				
				// After more than 5000 deletions in this call, the work so far is committed and a
				// new transaction is begun, so no single transaction holds the whole purge.
				if (purgeCount > TimeIndexer.PURGE_BLOCK_SIZE)
				{
					tx.commit();
					
					tx = TransactionFunctions.beginTransaction();
		
					purgeCount = 0;
				} 
			}
			
			relFirst.delete();
		}
		
		Relationship relLast = null;
		try
		{
			// The lookup is wrapped only so that a duplicate-link failure from
			// getSingleRelationship is logged before it is rethrown.
			relLast = parentBucket.getSingleRelationship(BrilabexTimelineIndexTypes.LastBucket, Direction.OUTGOING);
		}
		catch (Exception eDuplicate)
		{
			_logger.error("Error getting bucket last in deleteSubBuckets " + eDuplicate);
			throw eDuplicate;
		}
		
		if (relLast != null)
		{
			relLast.delete();
		}
	}
	
	/**
	 * Reads the name that createIndex stored; every log call in this class uses it as the instance
	 * name.
	 */
	public String getName()
	{
		return (String) getRootNode().getProperty("name");
	}
	
	public Node getRootNode()
	{
		return _rootNode;
	}
	
	/**
	 * depth indexes MULTIPLIERS directly, so it must lie in the range 0 to 10.
	 */
	protected long getTimeMultiplier(int depth)
	{
		return TimeIndexer.MULTIPLIERS[depth];
	}
	
	/**
	 * Scales a raw timestamp to the bucket key for a depth. Example: 1234567890123 at depth 2
	 * gives 12345.
	 */
	protected long getNormalizedTime(long timestamp, int depth)
	{
		return (timestamp / getTimeMultiplier(depth)); 
	}
	
	/**
	 * Reverses the scaling for display. A depth-2 key of 12345 becomes 1234500000000, the lowest
	 * non-negative time that bucket covers.
	 */
	protected long getAdjustedTime(long timestamp, int depth)
	{
		return (timestamp * getTimeMultiplier(depth)); 
	}
	
	/***************************************************************************************
	 * ENTRY REMOVAL ............................... 
	 *
	 ***************************************************************************************/
	public void unlinkEntry(Node nEntry)  throws Exception
	{
		// Detaches an entry from every index link it touches (the bucket's First and Last, and
		// both Next links) without joining its neighbours or changing any count. balanceBuckets
		// uses it because it rebuilds all the chains at once.
		try
		{
			//Get all
			Relationship relFirst = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.INCOMING);
			
			Relationship relNextOut = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			Relationship relNextIn = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
			
			Relationship relLast = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.INCOMING);
			
			if (relFirst != null)
			{
				relFirst.delete();
			}
			if (relLast != null)
			{
				relLast.delete();
			}
			if (relNextIn != null)
			{
				relNextIn.delete();
			}
			if (relNextOut != null)
			{
				relNextOut.delete();
			}
		}
		catch (Exception eUnlink)
		{
			_logger.error("Error Unlinking Entry: " + nEntry + " : "  + eUnlink.getMessage());
			throw eUnlink;
		}
	}
	
	/**
	 * Takes one entry out of its bucket's chain and keeps the chain whole: the bucket's First or
	 * Last link moves to the neighbour, or in the middle the previous and next entries are joined.
	 * The owning bucket's entryCount is then decremented, with the bucket pruned when it reaches
	 * 0, and the root total is decremented. The entry must be linked into a bucket, since the
	 * middle case reads both of its Next links.
	 */
	public void removeEntry(Node nEntry)  throws Exception
	{
		try
		{
			//Get all
			Relationship relFirst = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.INCOMING);
			Relationship relNext = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			Relationship relLast = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.INCOMING);
			
			Node bucketNode = null;
			
			
			//See if this is the first
			if (relFirst != null)
			{
				//Get the Parent
				bucketNode = relFirst.getStartNode();
				
				//See if the is another node
				if (relNext != null)
				{
					//Delete first relationship
					relFirst.delete();
					
					//Relink to first node
					Node nextNode = relNext.getEndNode();		
					// The successor becomes the new head. Last stays on the tail, which is a
					// different entry.
					bucketNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.First);
					
					//Delete relationship
					relNext.delete();
				}
				else
				{
					//This was the only node
					
					//Delete first relationship
					relFirst.delete();
					
					// With no successor this was the only entry, so Last points to it as well and
					// is removed too.
					if (relLast != null)
					{
						relLast.delete();	
					}
				}
			}
			else if (relLast != null)
			{
				//Delete last relationship
				bucketNode = relLast.getStartNode();
				relLast.delete();
				
				//Get previous entry
				Relationship relIncomingNext = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
				// An entry that is last but not first has a predecessor linked to it by Next.
				Node previousNode = relIncomingNext.getStartNode();
				
				relIncomingNext.delete();
				bucketNode.createRelationshipTo(previousNode, BrilabexTimelineIndexTypes.Last);
				
			}
			else
			{
				//This is neither the first nor last entry node
				//
				Node nextNode = relNext.getEndNode();
				Relationship relIncomingNext = nEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
				
				Node previousNode = relIncomingNext.getStartNode();
				
				relNext.delete();
				relIncomingNext.delete();
				
				// Joins the two neighbours so the chain stays unbroken and in time order.
				previousNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.Next);
				
				//go to last
				//
				Node nextEntry = nextNode;
				// A middle entry has no direct link to its bucket. The chain is walked forward to
				// its tail, whose incoming Last link names the bucket; this costs one step for
				// each later entry.
				Relationship relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
				while (relSearchNext != null)
				{
					nextEntry = relSearchNext.getEndNode();
					relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
				}	
				
				//go back up
				Relationship relSearchLast = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.INCOMING);
				bucketNode = relSearchLast.getStartNode();
			}
			
			//If the parent node that we got is not null then deal with bucket info
			if (bucketNode != null)
			{
				//Decrement count
				int entryCount = decrementEntryCount(bucketNode);
				// An emptied bucket is removed. A failure there is logged and not rethrown, so the
				// root total is still decremented.
				if (entryCount == 0)
				{
					try
					{
					removeBucket(bucketNode);
					}
					catch (Exception eRemoveBucket)
					{
						_logger.error("Error Removing Bucket: " + bucketNode + " : "  + eRemoveBucket.getMessage());
					}
				}
			}
			
			//Decrement the total entry node count
			decrementTotalEntryCount();
		}
		catch (Exception eRemove)
		{
			_logger.error("Error Removing Entry: " + nEntry + " : "  + eRemove.getMessage());
			throw eRemove;
		}
	}
	
	/**
	 * Unlinks a bucket from its parent's bucket chain the same way removeEntry handles entries,
	 * deletes it and decrements the parent's bucketCount. When that count reaches 0 it recurses on
	 * the parent, pruning empty branches upward. A bucket in the middle of a chain at depth 0 or
	 * less is left in place, and nothing is decremented.
	 */
	protected void removeBucket(Node bucketToRemove) throws Exception
	{
		try
		{
		//Get all
		Relationship relFirst = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.FirstBucket, Direction.INCOMING);
		Relationship relNext = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
		Relationship relLast = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.LastBucket, Direction.INCOMING);
		
		Node parentBucketNode = null;
		
		//See if this is the first
		if (relFirst != null)
		{
			if (_logger.isDebugEnabled()) { _logger.debug("Deleting first bucket " + bucketToRemove.getId() + " at depth " + getDepth(bucketToRemove)); }
			
			//Get the Parent
			parentBucketNode = relFirst.getStartNode();
			
			//Delete first relationship
			relFirst.delete();
			
			//See if the is another node
			if (relNext != null)
			{
				Node nextNode = relNext.getEndNode();
				
				if (_logger.isDebugEnabled()) { _logger.debug("Was not the only bucket node"); }
				if (_logger.isDebugEnabled()) { _logger.debug("Next node was " + nextNode.getId()); }
				
				//Relink to first node
				parentBucketNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.FirstBucket);
				
				//Delete relationship
				relNext.delete();
			}
			else
			{
				if (_logger.isDebugEnabled()) { _logger.debug("Was the only bucket node"); }
				
				// An only child is also the target of LastBucket, so that link goes too.
				if (relLast != null)
				{
					relLast.delete();	
				}
			}
		}
		else if (relLast != null)
		{
			if (_logger.isDebugEnabled()) { _logger.debug("Was the last bucket node"); }
			
			//Delete last relationship
			parentBucketNode = relLast.getStartNode();
			relLast.delete();
			
			//Get previous entry
			Relationship relIncomingNext = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
			// A bucket that is last but not first has a predecessor linked to it by NextBucket.
			Node previousNode = relIncomingNext.getStartNode();
			
			if (_logger.isDebugEnabled()) { _logger.debug("Previous node was " + previousNode.getId()); }
			
			relIncomingNext.delete();
			parentBucketNode.createRelationshipTo(previousNode, BrilabexTimelineIndexTypes.LastBucket);
		}
		else
		{
	
			//check if this is a top level bucket, if so stop here, no parent to decrement
			int depth = getDepth(bucketToRemove);
			// The root has no depth property and no incoming FirstBucket or LastBucket link, so a
			// cascade that reaches it lands here and returns without deleting it. Example:
			// removing the last top-level bucket brings the root's bucketCount to 0, and the
			// recursive call for the root stops here.
			if (depth <= 0)
			{
				if (_logger.isDebugEnabled()) { _logger.debug("Was a top level bucket"); }
				return;
			}
			
			if (_logger.isDebugEnabled()) { _logger.debug("Was an intermediate bucket node"); }
			
			//This is neither the first nor last bucket node
			
			Node nextNode = relNext.getEndNode();
			Relationship relIncomingNext = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
			// Joins predecessor and successor. When no predecessor is linked, only the outgoing
			// link is dropped.
			if (relIncomingNext != null) 
			{
				//Get previous entry
				Node previousNode = relIncomingNext.getStartNode();
				
				//Delete existing relationship
				relIncomingNext.delete();
				
				if (_logger.isDebugEnabled()) { _logger.debug("Cleaned up other next relationships"); }
				
				//Recreate the relationship
				previousNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.NextBucket);
				
				if (_logger.isDebugEnabled()) { _logger.debug("Created new next relationship"); }
			}
			relNext.delete();
			
			//go to last
			Node nextEntry = nextNode;
			// As in removeEntry, the parent is found by walking to the tail of the chain and
			// following its incoming LastBucket link.
			Relationship relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
			while (relSearchNext != null)
			{
				nextEntry = relSearchNext.getEndNode();
				relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
			}	
			
			if (_logger.isDebugEnabled()) { _logger.debug("Found last node at " + nextEntry.getId()); }
			
			//go back up
			Relationship relSearchLast = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.LastBucket, Direction.INCOMING);
			parentBucketNode = relSearchLast.getStartNode();
			
			if (_logger.isDebugEnabled()) { _logger.debug("Found bucket node at " + parentBucketNode.getId()); }
		}
		
		bucketToRemove.delete();
		
		if (parentBucketNode != null)
		{
			if (_logger.isDebugEnabled()) { _logger.debug("Decrementing bucket node at " + parentBucketNode.getId()); }
			
			// Cascade: a parent left with no child buckets is removed in turn, climbing until some
			// parent still has children or the root is reached.
			int bucketCount = decrementBucketCount(parentBucketNode);
			if (bucketCount == 0)
			{
				if (_logger.isDebugEnabled()) { _logger.debug("Bucket count at " + parentBucketNode.getId() + " was zero, removing this parent bucket"); }
				
				removeBucket(parentBucketNode);
			}
		}
		
		}
		catch(Exception eRemove)
		{
			_logger.error("Error Removing Bucket: " + bucketToRemove + " : "  + eRemove.getMessage());
			throw eRemove;
		}
	}
	
	/***************************************************************************************
	 * ENTRY INSERTION ............................... 
	 *
	 ***************************************************************************************/
	public void insertEntry(Node entryNode) throws Exception
	{
		// Files an entry under the bucket that findBucket picks or creates for its timestamp
		// property, then counts it in the root total. The timestamp must already be set on the
		// node; a missing one reads as Long.MAX_VALUE.
		long timestamp = getTimestamp(entryNode);
		
		//Add Node
		Node bucketNode = findBucket(timestamp);
		
		insertNode(bucketNode, entryNode, timestamp);
		
		incrementTotalEntryCount();
	}

	/**
	 * Splices childNode into the bucket's entry chain so it stays ascending by timestamp. The
	 * cases are tried in order: empty bucket, at or after the tail, after the head (walking back
	 * from the tail), otherwise at the head. Example: in a chain 5,7,7,9 a new 7 walks back past 9
	 * and both 7s and goes in after 5. A new entry equal to the tail, though, is appended after
	 * it.
	 */
	protected void insertNode(Node bucketNode, Node childNode, long timestamp) throws Exception
	{
		//Get start
		RelationshipType relStart = BrilabexTimelineIndexTypes.First;
		Relationship relFirst = bucketNode.getSingleRelationship(relStart, Direction.OUTGOING);

		RelationshipType relLastStart = BrilabexTimelineIndexTypes.Last;
		Relationship relLast = null;
		
		try
		{
			// The lookup is guarded only to log a duplicate Last link before the exception is
			// rethrown.
			relLast = bucketNode.getSingleRelationship(relLastStart, Direction.OUTGOING);
		}
		catch (Exception eDuplicate)
		{
			_logger.error("Error getting bucket last in insertNode " + eDuplicate);
			throw eDuplicate;
		}
		
		long lastTimestamp = 0;
		long firstTimestamp = Long.MAX_VALUE; 
		
		// The First and Last links are created and deleted together, so relLast is expected to
		// exist whenever relFirst does.
		if (relFirst != null)
		{
			//if this entry node stream is newer than last, simply append to end
			Node nodeLast = relLast.getEndNode();
			lastTimestamp = getTimestamp(nodeLast);
			if (timestamp >= lastTimestamp)
			{
				if (_logger.isDebugEnabled()) 
				{ 
					Object[] logParams = {childNode.toString(), bucketNode.toString()};
					LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting new ENTRY [node: {}] LAST in the BUCKET [node: {}]", logParams); 
				}
				
				Node nodePreviousLast = relLast.getEndNode();
				
				//delete relationship to last
				relLast.delete();
				
				//add last
				relLast = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.Last);
				
				//link previous node to this new node
				nodePreviousLast.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.Next);
			}
			else
			{
				//Check if inserting at first 
				Node nodeFirst = relFirst.getEndNode();
				
				firstTimestamp = getTimestamp(nodeFirst);
				
				//if the entry node occurred later then the first but before latest, then insert in middle
				if (timestamp > firstTimestamp)
				{
					if (_logger.isDebugEnabled()) 
					{ 
						Object[] logParams = {childNode.toString(), bucketNode.toString()};
						LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting new ENTRY [node: {}] in the MIDDLE of the BUCKET [node: {}]", logParams); 
					}
					
					// The walk starts at the tail, so an insert close to the end of a mostly
					// ordered stream takes few steps.
					Node nodeAfter = relLast.getEndNode();
					Node nodePrevious = null;
					
					//go back by one at a time till we find who occurred before us
					Relationship relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
					while (relPrevious != null)
					{
						nodePrevious = relPrevious.getStartNode();
						
						long previousTimestamp = getTimestamp(nodePrevious);
						// The comparison is strictly greater: equal timestamps are passed over, so
						// the new entry goes in front of them.
						if (timestamp > previousTimestamp)
						{
							//delete previous relationship
							relPrevious.delete();
							
							//insert a relationship from previous to new node
							nodePrevious.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.Next);
							
							//insert a relationship from new node to after node
							childNode.createRelationshipTo(nodeAfter, BrilabexTimelineIndexTypes.Next);
							
							//just end the search
							break;
						}
						else
						{
							//set node after and continue in our search backwards
							nodeAfter = nodePrevious;
						}
						
						relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
					}
					
					// The loop leaves relPrevious non-null only when it breaks after splicing.
					// Null means no earlier entry had a smaller timestamp, which the head
					// comparison above rules out for an ordered chain.
					if (relPrevious == null)
					{
						//why weren't we found in the previous search, because we aren't the latest entry but we got to the top
						throw new Exception("Reached Stream Start In Error");
					}
				}
				else //insert first
				{
					if (_logger.isDebugEnabled()) 
					{ 
						Object[] logParams = {childNode.toString(), bucketNode.toString()};
						LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting new ENTRY [node: {}] FIRST in the BUCKET [node: {}]", logParams);
					}
					
					// Timestamps equal to the head's also arrive here and go in front of the head.
					Node nodePreviousFirst = relFirst.getEndNode();
					
					//delete relationship to first
					relFirst.delete();
					
					//add first
					relFirst = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.First);
					
					//link new current first to previous
					childNode.createRelationshipTo(nodePreviousFirst, BrilabexTimelineIndexTypes.Next);
				}
			}
		}
		else
		{
			if (_logger.isDebugEnabled()) 
			{ 
				Object[] logParams = {childNode.toString(), bucketNode.toString()};
				LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting VERY FIRST ENTRY [node: {}] in the BUCKET [node: {}]", logParams);
			}
			
			//no first, add this to be the first
			relFirst = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.First);
			relLast = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.Last);
		}
		
		//The entry node was inserted, increment the bucket's entry count
		int newEntryCount = incrementEntryCount(bucketNode);
		
		if (_logger.isDebugEnabled()) 
		{ 
			Object[] logParams = {newEntryCount, bucketNode.toString()};
			LogUtilities.logInstanceDebug(this.getName(), _logger, "inserted ENTRY NODE(s) [count: {}, bucket: {}]", logParams); 
		}
		
		//if the newly added entry brought the number over the bucket limit, re-balance into sub-buckets
		if (newEntryCount > TimeIndexer.BUCKET_SIZE_LIMIT)
		{
			// The split runs after the count has been updated. It then resets this bucket's own
			// count to zero, unless all its entries share one timestamp.
			if (_logger.isDebugEnabled()) 
			{ 
				LogUtilities.logInstanceDebug(this.getName(), _logger, "Balancing Buckets - entry count exceeds bucket limit [[count: {}, limit: {}]", newEntryCount, TimeIndexer.BUCKET_SIZE_LIMIT); 
			}
			
			// Runs after the new entry is linked and counted, so the split moves it along with the
			// others.
			balanceBuckets(bucketNode);
		}
	}

	/**
	 * Same splice as insertNode, applied to child buckets through FirstBucket, LastBucket and
	 * NextBucket and ordered by their scaled keys. It increments the parent's bucketCount and
	 * never triggers a split.
	 */
	protected void insertBucket(Node bucketNode, Node childNode, long timestamp) throws Exception
	{
		//Get start
		RelationshipType relStart = BrilabexTimelineIndexTypes.FirstBucket;
		Relationship relFirst = bucketNode.getSingleRelationship(relStart, Direction.OUTGOING);

		RelationshipType relLastStart = BrilabexTimelineIndexTypes.LastBucket;
		Relationship relLast = null;
		
		try
		{
			relLast = bucketNode.getSingleRelationship(relLastStart, Direction.OUTGOING);
		}
		catch (Exception eDuplicate)
		{
			_logger.error("Error getting bucket last in insertNode " + eDuplicate);
			throw eDuplicate;
		}
		
		long lastTimestamp = 0;
		long firstTimestamp = Long.MAX_VALUE; 
		
		if (relFirst != null)
		{
			//if this bucket is newer than last, simply append to end
			Node nodeLast = relLast.getEndNode();
			lastTimestamp = getTimestamp(nodeLast);
			if (timestamp >= lastTimestamp)
			{
				if (_logger.isDebugEnabled()) 
				{ 
					Object[] logParams = {childNode.toString(), bucketNode.toString()};
					LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting new BUCKET [node: {}] LAST in the BUCKET [node: {}]", logParams); 
				}
				
				Node nodePreviousLast = relLast.getEndNode();
				
				//delete relationship to last
				relLast.delete();
				
				//add last
				relLast = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.LastBucket);
				
				//link previous node to this new node
				nodePreviousLast.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.NextBucket);
			}
			else
			{
				//Check if inserting at first 
				Node nodeFirst = relFirst.getEndNode();
				
				firstTimestamp = getTimestamp(nodeFirst);
				
				//if the bucket occurred later then the first but before latest, then insert in middle
				if (timestamp > firstTimestamp)
				{
					if (_logger.isDebugEnabled()) 
					{ 
						Object[] logParams = {childNode.toString(), bucketNode.toString()};
						LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting new BUCKET [node: {}] in the MIDDLE of the BUCKET [node: {}]", logParams); 
					}
					
					Node nodeAfter = relLast.getEndNode();
					Node nodePrevious = null;
					
					//go back by one at a time till we find who occurred before us
					Relationship relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
					while (relPrevious != null)
					{
						nodePrevious = relPrevious.getStartNode();
						
						long previousTimestamp = getTimestamp(nodePrevious);
						if (timestamp > previousTimestamp)
						{
							//delete previous relationship
							relPrevious.delete();
							
							//insert a relationship from previous to new node
							nodePrevious.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.NextBucket);
							
							//insert a relationship from new node to after node
							childNode.createRelationshipTo(nodeAfter, BrilabexTimelineIndexTypes.NextBucket);
							
							//just end the search
							break;
						}
						else
						{
							//set node after and continue in our search backwards
							nodeAfter = nodePrevious;
						}
						
						relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
					}
					
					if (relPrevious == null)
					{
						//why weren't we found in the previous search, because we aren't the latest bucket but we got to the top
						throw new Exception("Reached Stream Start In Error");
					}
				}
				else //insert first
				{
					if (_logger.isDebugEnabled()) 
					{ 
						Object[] logParams = {childNode.toString(), bucketNode.toString()};
						LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting new Bucket [node: {}] FIRST in the BUCKET [node: {}]", logParams);
					}
					
					Node nodePreviousFirst = relFirst.getEndNode();
					
					//delete relationship to first
					relFirst.delete();
					
					//add first
					relFirst = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.FirstBucket);
					
					//link new current first to previous
					childNode.createRelationshipTo(nodePreviousFirst, BrilabexTimelineIndexTypes.NextBucket);
				}
			}
		}
		else
		{
			if (_logger.isDebugEnabled()) 
			{ 
				Object[] logParams = {childNode.toString(), bucketNode.toString()};
				LogUtilities.logInstanceDebug(this.getName(), _logger, "inserting VERY FIRST BUCKET [node: {}] in the BUCKET [node: {}]", logParams);
			}
			
			//no first, add this to be the first
			relFirst = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.FirstBucket);
			relLast = bucketNode.createRelationshipTo(childNode, BrilabexTimelineIndexTypes.LastBucket);
		}
		
		//The bucket was inserted, increment the parent's bucket count
		int newBucketCount = incrementBucketCount(bucketNode);
		
		if (_logger.isDebugEnabled()) 
		{ 
			Object[] logParams = {newBucketCount, bucketNode.toString()};
			LogUtilities.logInstanceDebug(this.getName(), _logger, "inserted BUCKET NODE(s) [count: {}, bucket: {}]", logParams); 
		}
	}
			
	/**
	 * Builds a bucket whose timestamp is the key already scaled for its depth, marks it with
	 * isBucket so that isBucket() recognises it, starts its entryCount at 0 and links it into the
	 * parent's bucket chain. Callers must scale the key for the same depth; for example,
	 * findBucket passes depth 0 and key 123 for 1234567890123.
	 */
	protected Node createSubBucket(Node parentBucketNode, int depth, long bucketTimestamp) throws Exception
	{
		Node bucketNode = NodeUtilities.createNode();
		
		if (_logger.isDebugEnabled())
		{
			Object[] logParams = {bucketNode.toString(), depth, bucketTimestamp};
			LogUtilities.logInstanceDebug(this.getName(), _logger,  "creating sub-bucket [node: {}, depth: {}, bucketTimestamp: {}]", logParams);
		}
		
		//Init bucket
		bucketNode.setProperty("timestamp", bucketTimestamp);
		bucketNode.setProperty("isBucket", true);
		bucketNode.setProperty("depth", depth);
		
		//No entries
		resetEntryCount(bucketNode);
		
		//Bucket children assign next relationship, etc 
		insertBucket(parentBucketNode, bucketNode, bucketTimestamp);
		
		//Return the resulting bucket node
		return bucketNode;
	}
	
	/***************************************************************************************
	 * QUERYING ............................... 
	 *
	 ***************************************************************************************/
	public ArrayList<Node> queryNodes(long startTimestamp, long endTimestamp, String source, TagCollection sourceTags, TagCollection dataTags, IFilter filters, DataShapeDefinition dataShape, ArrayList<FieldDefinition> orderedFields, int maxItems,  Boolean oldestFirst) {
		// Both time bounds are inclusive and are compared with raw entry timestamps. A maxItems of
		// 0 or less means no limit. The list is filled in traversal order, oldest or newest first.
		ArrayList<Node> nodes = new ArrayList<Node>();

		// depth 0 means the root's children are compared at the depth-0 scale.
		searchSubBuckets(getRootNode(), 0, startTimestamp, endTimestamp, source, sourceTags, dataTags, filters, dataShape, orderedFields, oldestFirst, maxItems, nodes);
		
		if (_logger.isInfoEnabled()) 
		{ 
			LogUtilities.logInstanceInfo(this.getName(), _logger, "query found #{} entry(s)", nodes.size());
		}
		
		return nodes;
	}
	
	/**
	 * Recursive walk that appends matching entries to nodes. A bucket holding entries is scanned
	 * directly; otherwise the child buckets whose keys lie between the scaled bounds are searched,
	 * and depth gives the scale of those children. Both loops stop once they leave the range after
	 * a match, which relies on the chains being ascending. Exceptions are logged and not rethrown,
	 * so the caller keeps whatever was collected.
	 */
	protected void searchSubBuckets(Node parentBucket, int depth, long startTimestamp, long endTimestamp, String source, TagCollection sourceTags, TagCollection dataTags, IFilter filters, DataShapeDefinition dataShape, ArrayList<FieldDefinition> orderedFields, boolean oldestFirst, int maxItems, ArrayList<Node> nodes)
	{
		if (depth > TimeIndexer.MAX_DEPTH)
		{
			if (_logger.isDebugEnabled())
			{
				LogUtilities.logInstanceDebug(this.getName(), _logger,  "returning [depth: {} >= max depth: {}]", depth, TimeIndexer.MAX_DEPTH);
			}
			return;
		}
		
		// Checked on entry as well as after each add, so sibling branches return at once after the
		// limit is hit.
		if (maxItems > 0 && nodes.size() >= maxItems) {
			if (_logger.isDebugEnabled())
			{
				LogUtilities.logInstanceDebug(this.getName(), _logger,  "returning [node count: {} >= max items: {}]", nodes.size(), maxItems);
			}
			return;
		}
		
		try
		{
			RelationshipType relStart;
			Direction searchDirection;
		
			// Entries and sub-buckets are not scanned together: a split bucket has entryCount 0,
			// so only leaf buckets reach this branch.
			if (this.hasEntries(parentBucket))
			{
				if (oldestFirst)
				{
					relStart = BrilabexTimelineIndexTypes.First;
					searchDirection = Direction.OUTGOING;
				}
				else
				{
					relStart = BrilabexTimelineIndexTypes.Last;
					// Newest-first starts from the Last link and follows incoming Next links,
					// moving backwards through the chain.
					searchDirection = Direction.INCOMING;	
				}
				
				if (_logger.isDebugEnabled())
				{
					Object[] logParams = {depth, startTimestamp, endTimestamp, relStart.name(), searchDirection.name(), oldestFirst}; 
					LogUtilities.logInstanceDebug(this.getName(), _logger,  "[depth: {}] searching entries in bucket [start: {}, end: {}, relStart: {}, search dir: {}, oldest 1st: {}]", logParams);
				}
				
				Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
				
				boolean hadMatchAtLevel = false;
				
				if (relFirst != null)
				{
					Node nNext = relFirst.getEndNode();
					
					while (nNext != null)
					{
						long lTimestamp = getTimestamp(nNext);
						
						if (_logger.isDebugEnabled())
						{
							LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] Node [{}] is an ENTRY with [timestamp: {}]", depth, nNext.toString(), lTimestamp);
						}
						
						if (lTimestamp >= startTimestamp && lTimestamp <= endTimestamp)
						{
							if (_logger.isDebugEnabled())
							{
								LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] ENTRY was in range",depth); 
							}
							
							boolean include = true;
							if (StringUtilities.isNonEmpty(source))
							{
								// No default is given here. When a source is requested, an entry
								// without a source property throws, which ends this bucket's scan
								// through the catch below.
								String entrySource = (String)nNext.getProperty("source");
								if (!entrySource.equals(source))
								{
									include = false;
								}
							}
							
							if (include && CollectionUtilities.isNonEmpty(dataTags))
							{
								//There is data tags, so need to check this entry node
								//Get tags
								TagCollection entryTags = NodeUtilities.getNodeTags(nNext);
								
								//If we don't match, don't add
								if (!entryTags.matches(dataTags))
								{
									include = false;
								}
							}
							
							if (include && CollectionUtilities.isNonEmpty(sourceTags))
							{
								// Source tags are checked on the source entity, not on the entry.
								// Entries with no source property, or whose source cannot be
								// found, are excluded.
								String entrySource = (String)nNext.getProperty("source", null);
								if (entrySource != null)
								{
									RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
									if (sourceThing != null)
									{
										if (!sourceThing.getTags().matches(sourceTags))
										{
											include = false;
										}
									}
									else
									{
										include = false;
									}
								}
								else
								{
									include = false;
								}
							}
							
							if (include && filters != null)
							{
								// The entry is rebuilt from storage using dataShape and
								// orderedFields, and the filter is evaluated against its typed
								// values.
								StreamEntry streamEntry = streamEntryFactory.fromStorage(NodeUtilities.getIDFromNode(nNext), dataShape, orderedFields);
								if (!filters.evaluateFilter(streamEntry.toTypedValueCollection()))
								{
									include = false;
								}
							}
							
							if (include) {
								nodes.add(nNext);
							}
							
							// Set for every in-range entry, including ones the filters excluded,
							// so the early stop below depends on time alone.
							hadMatchAtLevel = true;
							
							if (maxItems > 0 && nodes.size() >= maxItems) {
								return;
							}
						}
						else
						{
							//If already had a match, it is out of range in this stream, stop here
							if (hadMatchAtLevel)
							{
								if (_logger.isDebugEnabled())
								{
									LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] had an ENTRY match at level, but moved outta range, stopping traversal", depth);
								}
								// Once the walk leaves the range, the rest of the chain
								// (ascending, or descending when newest-first) is out of range
								// too.
								break;
							}
						}
						
						Relationship relNext = nNext.getSingleRelationship(BrilabexTimelineIndexTypes.Next, searchDirection);
						if (relNext != null)
						{
							// getOtherNode works for either direction, so the same line steps
							// forwards or backwards.
							nNext = relNext.getOtherNode(nNext);
							
							if (_logger.isDebugEnabled())
							{
								Object[] logParams = {depth, relNext.toString(), nNext.toString()}; 
								LogUtilities.logInstanceDebug(this.getName(), _logger,  "[depth: {}] searching sub-buckets: NEXT relationship [relationship: {}, node: {}]", logParams);
							}
						}
						else
						{
							nNext = null;
						}
					}
				}
				
				// A leaf bucket never falls through to the sub-bucket scan.
				return;
			}
			
			//normalize the start timestamp to the bucket scale at this depth
			long lBucketStartTimestamp = getNormalizedTime(startTimestamp, depth);
			
			//figure out the closest sub-bucket timestamp to the end timestamp 
			long lBucketEndTimestamp = getNormalizedTime(endTimestamp, depth);
			
			
			//Determine the order of traversal - it should always abide by query order (most recent, oldest, etc)
			if (oldestFirst)
			{
				// The bounds above are scaled to this depth. For example, at depth 1 a range from
				// 1234567890123 to 1239999999999 selects child buckets 1234 through 1239.
				relStart = BrilabexTimelineIndexTypes.FirstBucket;
				searchDirection = Direction.OUTGOING;
			}
			else
			{
				relStart = BrilabexTimelineIndexTypes.LastBucket;
				searchDirection = Direction.INCOMING;	
			}
			
			if (_logger.isDebugEnabled())
			{
				Object[] logParams = {depth, lBucketStartTimestamp, lBucketEndTimestamp, relStart.name(), searchDirection.name(), oldestFirst}; 
				LogUtilities.logInstanceDebug(this.getName(), _logger,  "[depth: {}] searching subbuckets [start: {}, end: {}, relStart: {}, search dir: {}, oldest 1st: {}]", logParams);
			}
			
			Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
			
			boolean hadMatchAtLevel = false;
			
			if (relFirst != null)
			{
				Node nNext = relFirst.getEndNode();
				
				while (nNext != null)
				{
					long lTimestamp = getTimestamp(nNext);
					
					if (_logger.isDebugEnabled())
					{
						LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] searching for BUCKET [timestamp: {}]", depth, lTimestamp);
						LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] Node [{}] is a BUCKET", depth, nNext.toString());
					}
					
					if (lTimestamp >= lBucketStartTimestamp && lTimestamp <= lBucketEndTimestamp)
					{
						if (_logger.isDebugEnabled()) 
						{ 
							LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] BUCKET was in range", depth); 
						}
						hadMatchAtLevel = true;
						// Recurses with depth + 1 so the grandchildren are compared at the next
						// finer scale; the maxItems check at the top of the call ends the walk
						// once the limit is reached.
						searchSubBuckets(nNext, depth + 1, startTimestamp, endTimestamp, source, sourceTags, dataTags, filters, dataShape, orderedFields, oldestFirst, maxItems, nodes);
					}
					else
					{
						//If already had a match, it is out of range in this stream, stop here
						if (hadMatchAtLevel)
						{
							if (_logger.isDebugEnabled())
							{
								LogUtilities.logInstanceDebug(this.getName(), _logger, "[depth: {}] had a BUCKET match at level, but moved outta range, stopping traversal", depth);
							}
							break;
						}
					}
					
					Relationship relNext = nNext.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
					if (relNext != null)
					{
						nNext = relNext.getOtherNode(nNext);
						
						if (_logger.isDebugEnabled())
						{
							Object[] logParams = {depth, relNext.toString(), nNext.toString()}; 
							LogUtilities.logInstanceDebug(this.getName(), _logger,  "[depth: {}] searching sub-buckets: NEXT relationship [relationship: {}, node: {}]", logParams);
						}
					}
					else
					{
						nNext = null;
					}
				}
				
				return;
			}
			
			// Reached only by a node with no entries and no FirstBucket or LastBucket link, such
			// as a root with nothing indexed.
			if (_logger.isDebugEnabled())
			{
				Object[] logParams = {depth, parentBucket.toString(), relStart}; 
				LogUtilities.logInstanceDebug(this.getName(), _logger,  "[depth: {}] PARENT BUCKET [node: {}] does NOT have a FIRST Outgoing relationship of [type: {}]", logParams);
			}
		}
		catch (Exception eIteration)
		{
			// The error is logged, not thrown, so queryNodes returns a partial list without
			// signalling the failure.
			Object[] logParams = {depth, parentBucket.toString(), eIteration.toString()}; 
			_logger.error("[depth: {}] ERROR searching sub-buckets of PARENT BUCKET [node: {}] - {}", logParams);
		}
	}
	
	/**
	 * Uses the stored count, not the links.
	 */
	public boolean hasBuckets(Node node)
	{
		return (getBucketCount(node) > 0);
	}
	
	public boolean hasEntries(Node node)
	{
		return (getEntryCount(node) > 0);
	}
	
	/**
	 * Only the presence of the property counts; its value is never read. The root does not have
	 * it.
	 */
	public boolean isBucket(Node node)
	{
		return node.hasProperty("isBucket");
	}
	
	/**
	 * Walks FirstBucket and NextBucket links from the root and collects the entries on each
	 * bucket's First and Next chain. Any node on the bucket chains without the isBucket property
	 * is collected too.
	 */
	public ArrayList<Node> getAllNodes() throws Exception
	{
		ArrayList<Node> allNodes = new ArrayList<Node>();
		getSubBuckets(getRootNode(), 0, allNodes);
		return allNodes;
	}
	
	/**
	 * Pre-order collection: a bucket's own entries are added before those of its sub-buckets, and
	 * siblings are visited in NextBucket order. depth is passed down but not otherwise used.
	 */
	protected void getSubBuckets(Node parentBucket, int depth, ArrayList<Node> allNodes) throws Exception
	{		
		//Get start
		RelationshipType relStart = BrilabexTimelineIndexTypes.FirstBucket;
		Direction searchDirection = Direction.OUTGOING;
		
		//Iterate
		Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
		if (relFirst != null)
		{
			Node nNext = relFirst.getEndNode();
			while (nNext != null)
			{
				if (isBucket(nNext))
				{
					Relationship relEntry = nNext.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
					while (relEntry != null)
					{
						allNodes.add(relEntry.getEndNode());
						relEntry = relEntry.getEndNode().getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
					}
					getSubBuckets(nNext, depth + 1, allNodes);
				} else {
					allNodes.add(nNext);
				}
				
				Relationship relNext = nNext.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
				if (relNext != null)
				{
					nNext = relNext.getOtherNode(nNext);
				}
				else
				{
					nNext = null;
				}
			}
		}
	}
	
	/**
	 * Descends from the root one level per depth, matching the timestamp's scaled key against
	 * existing child buckets, until it reaches a bucket holding entries or depth 10. Where no
	 * child matches, a new one is created at that depth and returned at once. Example: if the
	 * depth-0 bucket 123 has been split (entryCount 0), 1234567890123 matches it, then looks for
	 * key 1234 at depth 1 and returns or creates that bucket.
	 */
	protected Node findBucket(long timestamp) throws Exception
	{
		if (_logger.isDebugEnabled())
		{
			LogUtilities.logInstanceDebug(this.getName(), _logger,  "finding bucket [timestamp: {}]", timestamp);
		}
		
		//Starting point
		int depth = 0;
		Node subBucket = null;
		Node parentBucket = getRootNode();
		// The loop begins by checking the root's own entries; the root normally has none, so the
		// search descends from there.
		subBucket = parentBucket;
		
		//traverse down the bucket hierarchy
			while (depth < TimeIndexer.MAX_DEPTH && !hasEntries(subBucket))
			{
				//figure out the closest sub-bucket timestamp, round to interval
				long lBucketTimestamp = getNormalizedTime(timestamp, depth);
				
				if (_logger.isDebugEnabled())
				{
					LogUtilities.logInstanceDebug(this.getName(), _logger,  "looking at [depth: {}, normalized timestamp: {}]", depth, lBucketTimestamp);
				}
				//Find a existing bucket at this level for the timestamp
				subBucket = findSubBucket(lBucketTimestamp, parentBucket);
				
				//If none, create a bucket and return fully populated
				if (subBucket == null)
				{
					//Create a new sub-bucket
					subBucket = createSubBucket(parentBucket, depth, lBucketTimestamp);
					//subBucket is now loaded with everything
					break;
				}
				
				//bump up the depth for the next put
				depth++;
				// A matched bucket without entries has been split, so its children are searched at
				// the next depth.
				parentBucket = subBucket; 
			}
			
			if (_logger.isDebugEnabled())
			{
				Object[] logParams = {subBucket.toString(), getDepth(subBucket), getTimestamp(subBucket)};
				LogUtilities.logInstanceDebug(this.getName(), _logger, "found time bucket {} [depth: {}, timestamp: {}]", logParams);
			}
			
			return subBucket;
	}
		
	/**
	 * Linear scan of the parent's child buckets for an exact key, starting from the newest
	 * (LastBucket) and moving backwards along NextBucket; returns null if there is no match.
	 * Starting at the tail makes lookups for the latest keys short.
	 */
	protected Node findSubBucket(long bucketTime,  Node parentBucket) throws Exception
	{
		Node subBucket = null;
		
		//Get start
		RelationshipType relStart = BrilabexTimelineIndexTypes.LastBucket;
		Direction searchDirection = Direction.INCOMING;
		
		//Iterate
		Relationship relFirst = null;
		
		try
		{
			relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
		}
		catch (Exception eDuplicate)
		{
			_logger.error("Error getting bucket last in findSubBucket " + " for : " + parentBucket + " : " + eDuplicate);
			throw eDuplicate;
		}
		
		if (relFirst != null)
		{
			Node nNextBucket = relFirst.getEndNode();
			while (nNextBucket != null)
			{
				long lTimestamp = getTimestamp(nNextBucket);
				if (lTimestamp == bucketTime)
				{
					subBucket = nNextBucket;
					break;
				}
				else
				{
					Relationship relNext = nNextBucket.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
					if (relNext != null)
					{
						nNextBucket = relNext.getOtherNode(nNextBucket);
					}
					else
					{
						nNextBucket = null;
					}	
				}
			}
		}
		
		return subBucket;
	}
	
	/***************************************************************************************
	 * Debugging 
	 *
	 ***************************************************************************************/
	public InfoTable dumpBuckets() throws Exception
	{
		// Return an InfoTable containing buckets
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TimeIndexBucket");
		// Pre-order dump: the root row comes first, then each bucket before its children. The rows
		// fill the fields id, parentBucketId, bucketCount, timestamp, depth and entryCount of the
		// TimeIndexBucket data shape.
		addBuckets("", getRootNode(), it);
		return it;
	}
	
	// Populate the InfoTable containing buckets
	public void addBuckets(String parentId, Node bucketNode , InfoTable it) throws Exception
	{
		ValueCollection values = new ValueCollection(); 
		
		// Write some entry info
		values.put("id", new StringPrimitive(NodeUtilities.getIDFromNode(bucketNode)));
		values.put("parentBucketId", new StringPrimitive(parentId));
		values.put("bucketCount", new NumberPrimitive(getBucketCount(bucketNode)));
		
		// The root gets placeholder depth and timestamp and the total entry count; child buckets get their own values
		if(parentId.equals(""))
		{
			values.put("timestamp", new DatetimePrimitive());
			values.put("depth", new NumberPrimitive(-1));
			values.put("entryCount", new NumberPrimitive(getTotalEntryCount()));
			it.addRow(values);
		}
		else
		{
			int depth = getDepth(bucketNode);
			long timestamp = getTimestamp(bucketNode);
			// Scales the stored key back to a raw time; for example, a depth-1 key of 1234 gives
			// 1234000000000.
			values.put("timestamp", new DatetimePrimitive(getAdjustedTime(timestamp, depth)));
			values.put("depth", new NumberPrimitive(depth));
			values.put("entryCount", new NumberPrimitive(getEntryCount(bucketNode)));
			it.addRow(values);
		}
		
		//Get start
		RelationshipType relStart = BrilabexTimelineIndexTypes.FirstBucket;
		
		//Iterate
		Relationship relFirst = bucketNode.getSingleRelationship(relStart, Direction.OUTGOING);
		if (relFirst != null)
		{
			Node nNextBucket = relFirst.getEndNode();
			while (nNextBucket != null)
			{
				if (isBucket(nNextBucket))
				{
					// Each child row gets this bucket's id as its parent id.
					addBuckets(NodeUtilities.getIDFromNode(bucketNode), nNextBucket, it);	
				}
				
				// Unlike the search, this walk always moves forward along NextBucket.
				Relationship relNext = nNextBucket.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
				if (relNext != null)
				{
					nNextBucket = relNext.getEndNode();
				}
				else
				{
					nNextBucket = null;
				}
			}
		}
	}
	
	/**
	 * Inner, non-static class, so each instance is tied to a TimeIndexer. getSortedChildren throws
	 * it to tell balanceBuckets that no split should happen.
	 */
	public class AllMatchedException extends Exception {
	}
}

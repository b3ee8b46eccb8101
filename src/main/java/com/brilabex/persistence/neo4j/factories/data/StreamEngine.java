package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.indexing.TimeIndexer;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TransactionFunctions;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryMessage;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Semaphore;

import javax.transaction.Transaction;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

/**
 * Stores the entries of one stream as graph nodes under a time index. It keeps an accumulated data
 * shape so stored field ordinals stay stable across design-time shape changes.
 */
public class StreamEngine {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamEngine.class);
	
	/**
	 * Number of deletions per transaction in dispose().
	 */
	public static final int PURGE_BLOCK_SIZE = 5000;
	public static final int MAXIMUM_SEARCH_SIZE = 100000;
	public static final String CONTENT_FIELD = "content";
	public static final String ACCUMULATED_DATA_SHAPE_PROPERTY = "_accumulatedDataShape";
	
	private DataShapeDefinition _dataShape;
	private DataShapeDefinition _accumulatedDataShape;
	private ArrayList<FieldDefinition>	_orderedFields;
	private TimeIndexer _index;
	private final Semaphore _indexSemaphore = new Semaphore(1);
	private StreamEntryProcessor _entryProcessor = null;
	private StreamEntryFactory _factory = null;
	
	protected String _name = null;
	protected String _id = null;
	protected Node _storageNode = null;
	
	/**
	 * Order matters: the storage node must be resolved before loadAccumulatedDataShape reads and
	 * writes its property.
	 */
	public void initializeEngine( String name, String id, DataShapeDefinition dataShape ) throws Exception {
		_name = name;
		_id = id;
		_dataShape = dataShape;
		_storageNode = NodeUtilities.getNodeFromID(_id);
		_factory = new StreamEntryFactory();
		
		loadAccumulatedDataShape();
				
        // go ahead an initialize the index
        getIndex();	
	}
	

	/**
     * Loads the accumulated data shape from persistence, merges it with the constant datashape from design time,
     * then saves the merged shape node back to the node as a JSON string
     * 
     */
    public void loadAccumulatedDataShape() {
    	try {
    		// The accumulated shape is kept as a JSON string property on the stream's storage
    		// node.
    		String rawShape = (String) _storageNode.getProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, null);
    		if (rawShape == null) {
    			// no accumulated shape exists yet - create one by copying the initial shape.
    			_accumulatedDataShape = this.getDataShape().toSimpleDataShape();
       			
    			// On first load, ordinals follow the declared field order: three fields get 0, 1,
    			// 2.
    			ArrayList<FieldDefinition> currentFields =  _accumulatedDataShape.getFields().getOrderedFields();
    			 
        		// build the ordinal index
                int ordinal = 0;
                
                for (FieldDefinition fieldDefinition : currentFields) {
                	fieldDefinition.setOrdinal(ordinal++);
                }
    			JSONObject jsonDataShape = _accumulatedDataShape.toJSON();
    			_storageNode.setProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, JSONUtilities.writeJSON(jsonDataShape));
    			
    		} else {
    			JSONObject jsonDataShape = JSONUtilities.readJSON(rawShape);
    			_accumulatedDataShape = DataShapeDefinition.fromJSON(jsonDataShape);
    			boolean modified = false;
    			// first step is to merge the current shape with the accumulated shape
    			ArrayList<FieldDefinition> addedFields = new ArrayList<FieldDefinition>();
    			
    			// scan through the current shape fields and make sure each one is
    			// in the accumulated shape...by NAME only!
    			for (FieldDefinition field : _dataShape.getFields().values()) {
    				// Fields are matched by name only. A design-time type change overwrites the
    				// stored base type, and a returning field is undeleted with its old ordinal.
    				FieldDefinition existingField = _accumulatedDataShape.getFieldDefinition(field.getName());
    				if (existingField == null) {
    					addedFields.add(field);
    				} else {
    					// need to detect a change in field type (overwrite!!)
    					if (existingField.getBaseType() != field.getBaseType()) {
    						existingField.setBaseType(field.getBaseType());
    						modified = true;
    					}
    					
    					// need to restore a field if it's there.
    					if (existingField.isDeleted()) {
    						existingField.setDeleted(false);
    						modified = true;
    					}
    				}
    			}  
    			
    			// then we need to check for any field that is NOT in the design time shape - these should get deleted
    			for (FieldDefinition field : _accumulatedDataShape.getFields().values()) {
    				FieldDefinition existingField = _dataShape.getFieldDefinition(field.getName());
    				if (existingField == null) {
    					// not in the design time, go ahead and "delete". We retain it in the list in case someone still wants their data
    					if (!field.isDeleted()) {
    						// Fields are only flagged as deleted and never removed, so their
    						// ordinals are never reused.
    						field.setDeleted(true);
    						modified = true;
    					}
    				}
    			}
    	        
    			// if we have added fields, we need to assign ordinals
    			if (addedFields.size() > 0) {
    				modified = true;
    				// now assign ordinals to any new fields; we have to start
        			// with the existing numbers in the current data shape
        	        int nextOrdinal = _accumulatedDataShape.getFields().size();
    				for (FieldDefinition field : addedFields) {
    					FieldDefinition newField = field.clone();
    					newField.setOrdinal(nextOrdinal++);
    					_accumulatedDataShape.addFieldDefinition(newField);
    				}
    			}
    			// if this change was modified, we have to save it again!
    			if (modified) {
    				jsonDataShape = _accumulatedDataShape.toJSON();
        			_storageNode.setProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, JSONUtilities.writeJSON(jsonDataShape));
    			}
    		}
    		// Ordinal order is the mapping used to read and write stored values.
    		_orderedFields = _accumulatedDataShape.getFields().getOrderedFieldsByOrdinal();
    	} catch (Exception e) {
    		// A failure is logged and rethrown, so the engine does not run without a valid
    		// field mapping.
    		_logger.error("Unable to load accumulated data shape: " + e.getMessage());
    		throw new RuntimeException("Unable to load accumulated data shape: " + e.getMessage(), e);
    	}
    }
	
	public String getID() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	public void acquireIndexSemaphore() throws InterruptedException {
		_indexSemaphore.acquire();
	}
	
	public void releaseIndexSemaphore() {
		_indexSemaphore.release();
	}

	/**
	 * The single-permit semaphore serializes lazy creation so concurrent callers create at most
	 * one index. If creation fails, null is returned and the next call tries again.
	 */
	public TimeIndexer getIndex() throws Exception {
		
		acquireIndexSemaphore();
		try {
			if (_index == null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Creating time index for stream " + this.getName());
				}
				try {
					_index = TimeIndexer.createIndex(NodeUtilities.getNodeFromID(this.getID()), this.getName() );
				} catch (Exception eCreateIndex) {
					_logger.error("Unable to create time index for " + this.getName() + " : " + eCreateIndex.getMessage());
				}
				
			}
		} finally {
			releaseIndexSemaphore();
		}
		return _index;		
	}
	
	public Double getStreamEntryCount() throws Exception {
		// just ask the index how many we have
		TimeIndexer index = getIndex();
		return new Double(index.getTotalEntryCount());
	}
	
	public void dispose() throws Exception {
		
		// The caller's transaction is suspended so the purge commits in its own blocks,
		// independent of the caller.
		Transaction currentTx = TransactionFunctions.suspendTransaction();		
		Transaction tx = TransactionFunctions.beginTransaction();

		try {
	        int purgeCount = 0;
	        
	        ArrayList<Node> matches = getEverything();
	        
	        for ( Node nStreamEntry : matches )
	        {
	        	// remove the node from the index and then from disk.
	        	getIndex().removeEntry( nStreamEntry );
	        	IndexUtilities.removeDataTagIndex(nStreamEntry);
	            nStreamEntry.delete();
	            
	            // The counter must pass 5000, so each block commits after 5001 deletions.
	            if ( ++purgeCount > PURGE_BLOCK_SIZE) {
	                // commit what we have so far
	                tx.commit();
	                // now start a new transaction
	                tx = TransactionFunctions.beginTransaction();
	                purgeCount = 0;	
	            }
	        }

	        tx.commit();
	    }
	    catch (Exception eExecute)
	    {
			LogUtilities.logInstanceExceptionDetails(this.getName(), StreamThing.class, eExecute);
	    	// Only the current block is rolled back. Blocks already committed stay deleted.
	    	tx.rollback();
	    	TransactionFunctions.resumeTransaction(currentTx);
	    	throw eExecute;
	    }
	    finally
	    {
	    	LogUtilities.logInstanceInfo(this.getName(),_logger, "Successfully deleted stream entries");
		}
		
		// now we can resume the original transaction
		TransactionFunctions.resumeTransaction(currentTx);
		
		// now we delete the index
		try {
			// Runs after the caller's transaction is resumed, so the index deletion happens in
			// that context.
			getIndex().delete();
		} catch ( Exception eDelete ) {
			LogUtilities.logInstanceError(this.getName(), _logger, "Unable to delete time index ", eDelete);
		}
	}
	
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}
	
	public ArrayList<FieldDefinition> getOrderedFields() {
		return _orderedFields;
	}
	
	public void deleteStreamEntryInternal(StreamEntry streamEntry) throws Exception {
		// we just delete right away - bypassing the queue
		rawDeleteStreamEntry(streamEntry);
	}
	
	/**
	 * The node is looked up first so an unknown ID fails before anything is changed. The index
	 * entry is removed before the storage delete.
	 */
	public void rawDeleteStreamEntry(StreamEntry streamEntry) throws Exception {
		try {
			// get the node from the ID
			Node node = NodeUtilities.getNodeFromID(streamEntry.getID());
			if (node == null) {
				throw new Exception("Invalid StreamEntry ID");
			}
			// remove the node from the index
			getIndex().removeEntry(node);
			
			// now go ahead and delete the entry
			_factory.deleteFromStorage(streamEntry);			
		} catch ( Exception ex ) {
			String msg = "Unable to delete stream entry [" + streamEntry.getID() + "] in [" + this.getName() + "] " + ex.getMessage();
			throw new Exception(msg);
		}	
	}
	
	/**
	 * Resolved lazily from the subsystem and cached for the life of the engine.
	 */
	protected StreamEntryProcessor getStreamEntryProcessor() {
		if ( _entryProcessor == null ) {
			_entryProcessor = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
		}
		return _entryProcessor;
	}
	
	/**
	 * Asynchronous: the message carries the stream name, and the entry is written later when a
	 * processor handles it.
	 */
	public void queueEntry( StreamEntry entry) {
		// use the entry processor to record the entry
		getStreamEntryProcessor().queueStreamEntry(new StreamEntryMessage(this.getName(),entry));
	}
	
	public void queueEntryForDeletion( StreamEntry entry) {
		// use the entry processor to record the entry
		getStreamEntryProcessor().queueStreamEntry(new StreamEntryMessage(this.getName(),entry,true));	
	}
	
	public void writeEntry(StreamEntry entry) throws Exception {
		// write an entry directly into storage
		try {
			boolean isUpdate = false;
			// An entry that already has an ID is an update. Only new entries are inserted into the
			// time index, so each node is indexed once.
			if ( entry.getID() != null  ) {
				isUpdate = true;
			}
			
			// write this to storage
			Node entryNode = _factory.toStorageAsNode(entry,this.getDataShape(),getOrderedFields());
				
			// Index the stream entry unless this is just an UPDATE
			if ( !isUpdate ) {
				getIndex().insertEntry(entryNode);
			}
			
		} catch ( Exception e ) {
			String msg = "Unable to write stream entry in [" + this.getName() + "] " + e.getMessage();
			throw new Exception (msg);
		}	
	}
	
	public StreamEntry getStreamEntryByID( String streamEntryId ) throws Exception {
		StreamEntry streamEntry = null;
		try {
			// Any load failure returns null.
			streamEntry = _factory.fromStorage(streamEntryId, getDataShape(), getOrderedFields());
		} catch ( Exception ex ) {
			// assume not found
		}
		return streamEntry;
	}
	
	public ArrayList<Node> getEverything() throws Exception {
		TimeIndexer index = getIndex();
		return index.getAllNodes();
	}
	
	
	public ArrayList<Node> queryBetweenForSource(Long startTimestampOrNull, Long endTimestampOrNull, boolean oldestFirst, String source, TagCollection sourceTags, TagCollection dataTags, IFilter filters, int maxItems) throws Exception {
		TimeIndexer index = getIndex();
		
		// protect against being passed nulls
		long start = startTimestampOrNull != null ? startTimestampOrNull.longValue() : -Long.MAX_VALUE;
		long end = endTimestampOrNull != null ? endTimestampOrNull.longValue() : Long.MAX_VALUE;
		
		// Zero means no caller limit, capped at 100000.
		if ( maxItems == 0 ) {
			maxItems = MAXIMUM_SEARCH_SIZE;
		}
		return index.queryNodes(start, end, source, sourceTags, dataTags, filters, getDataShape(),getOrderedFields(),maxItems,oldestFirst);
	}
	
	public ArrayList<Node> getBetween(Long startTimestampOrNull, Long endTimestampOrNull) throws Exception
	{
		ArrayList<Node> results = new ArrayList<Node>();
		TimeIndexer index = getIndex();
		// If index creation failed, an empty list is returned instead of throwing.
		if (index != null) {
			// protect against being passed nulls
			long start = startTimestampOrNull != null ? startTimestampOrNull.longValue() : -Long.MAX_VALUE;
			long end = endTimestampOrNull != null ? endTimestampOrNull.longValue() : Long.MAX_VALUE;
						
			results = index.queryNodes(start, end, null, null, null, null, null,null, 0, true);
	
		} else {
			_logger.warn("Stream [{}] has no TIME INDEXER, so no StreamEntry results will be returned!",this.getName());
		}
		return results;
	}
	

	public ArrayList<String> getIdsBetween(Long startTimestampOrNull, Long endTimestampOrNull) throws Exception {
		ArrayList<Node> results = getBetween(startTimestampOrNull,endTimestampOrNull);
		
		// compile the ids from the nodes
		ArrayList<String> entries = new ArrayList<String>();
		Iterator<Node> it = results.iterator();
		while (it.hasNext()) {
			Node node = it.next();
			// The IDs are graph node IDs written as decimal strings.
			entries.add(Long.toString(node.getId()));		
		}		
		return entries;
	}
	public InfoTable queryEntries(Timespan timespan, String source, TagCollection dataTags, TagCollection sourceTags, Query query, double maxItems, boolean oldestFirst, boolean dataOnly, boolean entriesOnly) throws Exception {
		IFilter filters = null;
		ISort sorters = null;
		InfoTable streamEntries = null;
		
		if (timespan == null) {
			timespan = new Timespan();
		}
		
		// There are three result layouts. dataOnly gives the data shape plus a timestamp column.
		// entriesOnly gives the StreamEntry fields alone. Otherwise both are combined.
		if ( dataOnly ) {
			// just a data shape
			streamEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
			streamEntries.addField( new FieldDefinition("timestamp", BaseTypes.DATETIME) );
		} else {
			streamEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
			// now add all of the data fields
			if ( !entriesOnly ) {
				for ( FieldDefinition field : getDataShape().getFields().values() ) {
					streamEntries.getDataShape().addFieldDefinition(field);
				}
			}
		}
		
		// The query is parsed against the result table's shape so filter field names resolve to
		// its columns.
		if ( query != null ) {
			// we need to initialize and get the filters
			query.parseQuery(streamEntries);			
			
			// break out the filters and sorters
			filters = query.getFilters();
			// Filters are passed to the index query, while sorters run afterwards on the collected
			// rows. Sorting therefore only covers the at most maxItems rows fetched.
			sorters = query.getSorters();
		}
			
		try {	
			int nItemCount = 0;
						
			// maxItems is truncated to an int here, so 10.9 becomes 10.
			ArrayList<Node> matches = queryBetweenForSource(timespan.getEffectiveStartTimeWithNull(), timespan.getEffectiveEndTimeWithNull(), oldestFirst, source, sourceTags, dataTags, filters,new Double(maxItems).intValue());
		         
		    for ( Node nStreamEntry : matches )
		    {
		    	try {
		    		StreamEntry streamEntry = _factory.fromStorage(NodeUtilities.getIDFromNode(nStreamEntry),getDataShape(),getOrderedFields());
		    		ValueCollection streamEntryValues = null;
		    		if ( dataOnly ) {
		    			streamEntryValues = streamEntry.getValues();
		    			streamEntryValues.put("timestamp", new DatetimePrimitive( streamEntry.getTimestamp() ) );
		    		} else if ( entriesOnly ) {
		    			streamEntryValues = streamEntry.toValueCollection();
		    		} else {
		    			streamEntryValues = streamEntry.toTypedValueCollection();
		    		}

					streamEntries.addRow(streamEntryValues);	
			        nItemCount++;

					if ( maxItems > 0 && nItemCount >= maxItems ) 
					{
						break;
					}

		        }
		        catch ( Exception eLoad )
		        {
		        	// Entries that fail to load are skipped and do not count toward maxItems.
		        	System.out.println("unable to load stream entry: " + eLoad.getMessage());
		        	eLoad.printStackTrace(System.out);
		        	continue;
		        }
		    }
			matches = null;
		} catch (Exception ex ) {
			String msg = "Unable to query stream entry in [" + this.getName() + "] " + ex.getMessage();
			throw new Exception(msg);
		}
		if ( sorters != null )
		{
			streamEntries.sortRows(sorters);
		}
		return streamEntries;
	}

	public LinkedHashSet<String> queryEntryNodes(int maxItems, TagCollection dataTags, LinkedHashSet<String> sources,
			TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception {

		// The LinkedHashSet keeps query order and drops duplicate node IDs, but duplicates still
		// add to nItemCount.
		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();

		Timespan timespan = new Timespan(startDate, endDate, "");

		try {
			int nItemCount = 0;
			ArrayList<Node> matches = null;
			if ( CollectionUtilities.isEmpty(sources)) {
				// Newest first (oldestFirst is false).
				matches = queryBetweenForSource(timespan.getEffectiveStartTimeWithNull(),timespan.getEffectiveEndTimeWithNull(), false, null, sourceTags,
						dataTags, null, new Double(maxItems).intValue());
				
				// for this, we want to grab ALL entries up to the max items, rather than process them per source. 
				for (Node nStreamEntry : matches) {
					String nodeId = NodeUtilities.getIDFromNode(nStreamEntry);
					resultNodes.add(nodeId);
					nItemCount++;
					if (maxItems > 0 && nItemCount >= maxItems) {
						break;
					}
				}				
			} else {
				// otherwise assume that we are interested in capturing data per source
				for (String source : sources) {

					// Each source is queried with the full maxItems, while nItemCount is shared
					// across all sources.
					matches = queryBetweenForSource(timespan.getEffectiveStartTimeWithNull(),
							timespan.getEffectiveEndTimeWithNull(), false, source, sourceTags, dataTags, null,
							new Double(maxItems).intValue());

					for (Node nStreamEntry : matches) {
						String nodeId = NodeUtilities.getIDFromNode(nStreamEntry);
						resultNodes.add(nodeId);
						nItemCount++;
						if (maxItems > 0 && nItemCount >= maxItems) {
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			String msg = "Unable to query entry nodes in [" + this.getName() + "] " + ex.getMessage();
			throw new Exception(msg);
		}		
		return resultNodes;
	}		
	
	public InfoTable getEntriesWithData(double maxItems, boolean oldestFirst) throws Exception {
		return queryEntries(null, null, null, null, null, maxItems, oldestFirst, false, false);
	}
	
	public InfoTable getEntries(double maxItems, boolean oldestFirst) throws Exception {
		return queryEntries(null, null, null, null, null, maxItems, oldestFirst, false, true);
	}
	
	public InfoTable getData(double maxItems, boolean oldestFirst) throws Exception {
		return queryEntries(null, null, null, null, null, maxItems, oldestFirst, true, false);
	}
	
	public InfoTable getAllStreamEntries() throws Exception {
		InfoTable streamEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
		
		// now add all of the data fields
		for ( FieldDefinition field : getDataShape().getFields().values() ) {
			streamEntries.getDataShape().addFieldDefinition(field);
		}
		
		try {		
			ArrayList<Node> matches = getEverything();
			for ( Node nStreamEntry : matches ) {
		        try {	
		        	StreamEntry streamEntry = _factory.fromStorage(NodeUtilities.getIDFromNode(nStreamEntry),getDataShape(), getOrderedFields());               
		            streamEntries.addRow( streamEntry.toTypedValueCollection() );	        
		        }
		        catch ( Exception eLoad ) {
		            // entries that fail to load are skipped
		        }
		    }
		} catch (Exception ex ) {
			String msg = "Unable to get stream entries in [" + this.getName() + "] " + ex.getMessage();
			throw new Exception(msg);
		}
		return streamEntries;
	}
	
	/**
	 * Deletions are queued, not applied, so matching entries stay readable until the processor
	 * runs.
	 */
	public void purgeBetween( DateTime start, DateTime end ) throws Exception {
		Timespan timespan = new Timespan(start,end,"");
		StreamEntryFactory entryFactory = new StreamEntryFactory();
		
		ArrayList<Node> matches = getBetween(timespan.getEffectiveStartTimeWithNull(),timespan.getEffectiveEndTimeWithNull());
			
		for ( Node nStreamEntry : matches ) {
			// A load failure here is not caught, which ends the loop. Entries already queued stay
			// queued.
			StreamEntry streamEntry = entryFactory.fromStorage(NodeUtilities.getIDFromNode(nStreamEntry), getDataShape(), getOrderedFields());
			// we route this through the normal entry deletion approach
			queueEntryForDeletion(streamEntry);
		}
	}
}

/*
 * Applies a batch of queued stream-entry messages to graph storage inside one Neo4j transaction,
 * running under a superuser thread-local context. Each message is looked up by stream name and
 * handed to that stream's engine for either a raw delete or a write. Failures on single entries
 * are logged and skipped, so the rest of the batch can still commit. Messages for a stream that is
 * disabled or not running go back onto the shared write queue for a retry.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryMessage;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;

public class LocalStreamEntryProcessor extends StreamEntryProcessor {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LocalStreamEntryProcessor.class);
	
	/**
	 * These three timers are reset to zero at the start of each batch in processEntries.
	 */
	public long writeTime=0;
	public long relateTime=0;
	public long indexTime=0;
	
	@Override
	public void processEntries(ArrayList<StreamEntryMessage> entries) throws Exception {

		long start = System.nanoTime();
		
		// must establish thread local context
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		
		// get the graph db service.
		GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		// begin the transaction
		Transaction tx = neo.beginTx();
		try {
			
			writeTime = 0;
			relateTime = 0;
			indexTime = 0;
								
			for ( StreamEntryMessage message : entries ) {
				
				StreamThing stream = (StreamThing) ThingUtilities.findThingDirect(message.getStreamName());
				if ( stream != null ) {
					if ( stream.isEnabled() && stream.isRunning() ) {
						if ( message.isDelete() ) {
							// perform the delete
							try {
								// rawDeleteStreamEntry throws if the entry's node id no longer
								// resolves. Catching the error here keeps one bad delete from
								// rolling back the whole batch.
								stream.getEngine().rawDeleteStreamEntry(message.getStreamEntry());	
							} catch (Exception deleteException ) {
								_logger.error("Unable to delete entry in stream [" + stream.getName() + "] from source [" + message.getStreamEntry().getSource() + "] at " + 
										DateUtilities.formatDateTime(message.getStreamEntry().getTimestamp()) + " [" + deleteException.getMessage() + "]" );
							}
						} else {
							// Write the stream entry to storage
							try {						
								// writeEntry treats an entry that already has an ID as an update
								// and adds only new entries to the time index.
								stream.getEngine().writeEntry(message.getStreamEntry());
							} catch ( Exception writeException ) {
								_logger.error("Unable to write entry in stream [" + stream.getName() + "] from source [" + message.getStreamEntry().getSource() + 
										"] at " + DateUtilities.formatDateTime(message.getStreamEntry().getTimestamp()) + " [" + writeException.getMessage() + "]" );
							}
						}
					} else {
						_logger.warn("Temporarily unable to process entry in stream [" + stream.getName() + "] from source [" + message.getStreamEntry().getSource() + 
								"] at " + DateUtilities.formatDateTime(message.getStreamEntry().getTimestamp()) + " [ Thing was disabled ]" );						
						// Thing was disabled, so retry
						message.incrementRetryCount();
						// The count is raised before the check. With MAX_RETRY_COUNT of 3, a
						// message is requeued after its first and second failures and dropped on
						// its third.
						if ( message.getRetryCount() < MAX_RETRY_COUNT ) {
							// addFirst puts the message at the head of the queue, so it is tried
							// again ahead of entries queued later.
							_streamWriteQueue.addFirst(message);
						} else {
							_logger.error("Unable to process entry in stream [" + stream.getName() + "] from source [" + message.getStreamEntry().getSource() + 
									"] at " + DateUtilities.formatDateTime(message.getStreamEntry().getTimestamp()) + " [ Maximum Retry Count Exceeded ]" );
						}
					}
				} else {
					// A stream that cannot be found is logged once, and its message is dropped
					// without a retry.
					_logger.error("Unable to process entry in stream [" + message.getStreamName() + "] from source [" + message.getStreamEntry().getSource() + 
							"] at " + DateUtilities.formatDateTime(message.getStreamEntry().getTimestamp()) + " [ THING NOT FOUND]" );
				}
			}
						
			if (_logger.isDebugEnabled()) {
				_logger.debug("Local Processing Of " + entries.size() + " Stream Entries on Thread " + Thread.currentThread().getId() + " took " + (System.nanoTime() - start) + " nanoseconds");
			}

			// finish transaction
			tx.success();
		} 
		catch (Exception eExecute)
		{
			String msg = "ERROR writing stream entries on thread: " + Thread.currentThread().getId();			
			// tx.success is skipped on this path, so tx.finish in the finally block rolls back
			// every write and delete in the batch.
			throw new Exception(msg,eExecute);
		}
		finally
		{
			ThreadLocalContext.cleanupContext();
			
			// release the transaction
			tx.finish();
		}
	}
}

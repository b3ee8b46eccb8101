package com.brilabex.things.events;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

/**
 * This class helps with queuing entry change and entry comment events
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class EntryChangeEventHelper {

	public static final String ADD_EVENT = "Add";
	public static final String DELETE_EVENT = "Delete";
	public static final String UPDATE_EVENT = "Update";
	public static final String COMMENTADD_EVENT = "CommentAdd";
	
	public static final String ENTRY_CHANGE_EVENT_DATASHAPE = "EntryChangeEvent";
	public static final String ENTRY_COMMENT_EVENT_DATASHAPE = "EntryCommentEvent";
	/**
	 * Queues an Entry-Change type event for the given thing; does nothing while an import is active.
	 * @param thing
	 * @param type
	 * @param eventName
	 * @param id The Entry id
	 * @throws Exception
	 */
	public static void triggerEntryChangeEvent(Thing thing, String type, String eventName, String id) throws Exception {
		
		// While an import is active nothing is queued and no error is raised.
		if (ThreadLocalContext.isImportActive()) {
			return;
		}
		
		try {
			BrilabexEvent event = new BrilabexEvent();
			event.setSource(thing.getName());
			event.setEventName(eventName);
			
			// The shape is looked up by name; the row keys type and id must be fields of it.
			InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTRY_CHANGE_EVENT_DATASHAPE);
			ValueCollection values = new ValueCollection();
			values.put("type", new StringPrimitive(type));
			values.put("id", new StringPrimitive(id));
			data.addRow(values);
			
			event.setEventData(data);
			
			// The queue is per thread and created on first use; events are only queued here, not
			// dispatched.
			if(ThreadLocalContext.getQueuedEvents()==null)
			{
				ThreadLocalContext.setQueuedEvents(new QueuedEvents());
			}
			ThreadLocalContext.getQueuedEvents().add(event);
		}catch(Exception eExecute){
			// Any failure is rethrown as a plain Exception with the thing name and message. The
			// original exception is not attached as the cause.
			throw new Exception("Entry Event Failure : "+thing.getName() + " : "+eExecute.getMessage());
		}
	}
	
	/**
	 * Queues an Entry-Comment type event for the given thing; does nothing while an import is active.
	 * @param thing
	 * @param type
	 * @param id The Entry id
	 * @param commentId The Entry comment id
	 * @param parentCommentId This is an optional parameter, it will be added to the event if not null.
	 * @throws Exception
	 */
	public static void triggerEntryCommentEvent(Thing thing, String type, String id, String commentId, String parentCommentId) throws Exception {
		
		if (ThreadLocalContext.isImportActive()) {
			return;
		}
		
		try {
			BrilabexEvent event = new BrilabexEvent();
			event.setSource(thing.getName());
			// The event name is always CommentAdd, whatever type is passed.
			event.setEventName(COMMENTADD_EVENT);
			
			InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTRY_COMMENT_EVENT_DATASHAPE);
			ValueCollection values = new ValueCollection();
			values.put("type", new StringPrimitive(type));
			values.put("id", new StringPrimitive(id));
			values.put("commentId", new StringPrimitive(commentId));
			// parentCommentId is left out of the row when null rather than stored empty.
			if(parentCommentId != null) {
				values.put("parentCommentId", new StringPrimitive(parentCommentId));
			}
			data.addRow(values);
			
			event.setEventData(data);
			
			if(ThreadLocalContext.getQueuedEvents()==null)
			{
				ThreadLocalContext.setQueuedEvents(new QueuedEvents());
			}
			ThreadLocalContext.getQueuedEvents().add(event);
		}catch(Exception eExecute){
			throw new Exception("Entry Comment Event Failure : "+thing.getName() + " : "+eExecute.getMessage());
		}
	}
}

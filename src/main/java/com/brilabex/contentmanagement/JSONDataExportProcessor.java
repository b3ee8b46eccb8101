/*
 * Writes exported runtime data as a sequence of JSON objects. The sequence is a start header with
 * schema and version numbers, then for each exported thing a header naming it followed by one
 * object per row, then an end marker. Each public method frames one or more calls of
 * exportCollectionSubset, which finds the things implementing the blog, wiki, data table or stream
 * template. It filters them by name and tags, checks the caller's permission to invoke the
 * matching query service, and prints their rows. Streams are read with stream processing
 * suspended, and the writer is flushed only after the end marker.
 */
package com.brilabex.contentmanagement;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.SchemaVersionInfo;
import com.brilabex.common.VersionInfo;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.factories.data.DataTableEntryFactory;
import com.brilabex.persistence.neo4j.factories.data.StreamEntryFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONDataExportProcessor {

	/**
	 * Keys of the entity header written before each thing's rows.
	 */
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TYPE_ATTRIBUTE = "type";
	/**
	 * Keys flagging the start header and the end marker.
	 */
	private static final String START_ATTRIBUTE = "start";
	private static final String END_ATTRIBUTE = "end";
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(JSONDataExportProcessor.class);
	/**
	 * Reused across entries to rebuild each stored row from its ID, data shape and field order.
	 */
	private StreamEntryFactory streamEntryFactory = new StreamEntryFactory();
	private DataTableEntryFactory dataTableEntryFactory = new DataTableEntryFactory(); 
	
	public JSONDataExportProcessor() {
	}
	
	public void exportAllData(PrintWriter writer) throws Exception {
		// Passes null for tags and the time range to the full export.
		exportAllDataObjects(writer,null,null,null);
	}

	/**
	 * Exports the four collections in a fixed order: blogs, wikis, data tables, then streams. An
	 * exception from any collection propagates, and the end marker is then never written.
	 */
	public void exportAllDataObjects(PrintWriter writer, TagCollection tags, DateTime start, DateTime end) throws Exception {
		JSONUtilities.printJSON(writer, createStartObject());
		exportCollectionSubset(writer,BrilabexRelationshipTypes.Blogs.name(),null,tags,start,end);
		exportCollectionSubset(writer,BrilabexRelationshipTypes.Wikis.name(),null,tags,start,end);
		exportCollectionSubset(writer,BrilabexRelationshipTypes.DataTables.name(),null,tags,start,end);
		exportCollectionSubset(writer,BrilabexRelationshipTypes.Streams.name(),null,tags,start,end);
		JSONUtilities.printJSON(writer, createEndObject());
		writer.flush();
	}
	
	/**
	 * The collection must be one of the four plural type names, or exportCollectionSubset throws
	 * after the start header has already been printed.
	 */
	public void exportCollection(PrintWriter writer, String collection, TagCollection tags, DateTime start, DateTime end) throws Exception {
		JSONUtilities.printJSON(writer, createStartObject());
		exportCollectionSubset(writer,collection,null,tags,start,end);
		JSONUtilities.printJSON(writer, createEndObject());
		writer.flush();
	}
	
	/**
	 * Filters with a new, empty TagCollection and limits the export to the one named thing.
	 */
	public void exportEntity(PrintWriter writer, String collection, String entity, DateTime start, DateTime end) throws Exception {
		JSONUtilities.printJSON(writer, createStartObject());
		exportCollectionSubset(writer, collection, entity, new TagCollection(), start, end);
		JSONUtilities.printJSON(writer, createEndObject());
		writer.flush();
	}


	/**
	 * Matches the plural enum names exactly, for example "Blogs". A null or empty name exports
	 * every implementing thing that passes the tag filter. A non-empty name stops at the first
	 * thing with that name that passes the filter; a name match that fails the filter keeps the
	 * loop going.
	 */
	protected void exportCollectionSubset(PrintWriter writer, String type, String name, TagCollection tags, DateTime start, DateTime end) throws Exception {

		_logger.info("Exporting Data: " + type + "...");
		 
		if (type.equals(BrilabexRelationshipTypes.Blogs.name())) {
			EntityReferenceCollection blogs = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Blog.name()));
			for(EntityReference blogReference : blogs) {
				if (StringUtilities.isEmpty(name) || name.equals(blogReference.getName())) {
					_logger.info("Exporting: " + type + " " + blogReference.getName() + " ...");
					BlogThing blog = (BlogThing)blogReference.getReference();
					if (blog.getTags().matches(tags)) {
						// The check comes before the header is printed, so a denied thing writes
						// nothing; its exception is not caught in this branch and ends the whole
						// export.
						blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryBlogEntriesWithComments", ThreadLocalContext.getSecurityContext(), false);
						JSONUtilities.printJSON(writer,createEntityObject(BrilabexRelationshipTypes.Blog,blogReference.getName()));
						// Double.MAX_VALUE is passed as the first argument, and the start and end
						// bounds are passed through to the query.
						InfoTable blogTable = blog.QueryBlogEntriesWithComments(Double.MAX_VALUE, null, null, null, null, start, end);
						JSONUtilities.printInfoTableToWriter(writer, blogTable);
						if (StringUtilities.isNonEmpty(name)) {
							break;
						}
					}
				}
			}
		} 
		else if (type.equals(BrilabexRelationshipTypes.Wikis.name())) {
			EntityReferenceCollection wikis = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Wiki.name()));
			for(EntityReference wikiReference : wikis) {
				if (StringUtilities.isEmpty(name) || name.equals(wikiReference.getName())) {
					_logger.info("Exporting: " + type + " " + wikiReference.getName() + " ...");
					WikiThing wiki = (WikiThing)wikiReference.getReference();
					if (wiki.getTags().matches(tags)) {
						// Same pattern as blogs: check the query service, print the header, then
						// print the info table of pages with comments.
						wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryWikiPagesWithComments", ThreadLocalContext.getSecurityContext(), false);
						JSONUtilities.printJSON(writer,createEntityObject(BrilabexRelationshipTypes.Wiki,wikiReference.getName()));
						InfoTable wikiTable = wiki.QueryWikiPagesWithComments(Double.MAX_VALUE, null, null, null, start, end, true);
						JSONUtilities.printInfoTableToWriter(writer, wikiTable);
						if (StringUtilities.isNonEmpty(name)) {
							break;
						}
					}
				}
			}
		}
		else if (type.equals(BrilabexRelationshipTypes.DataTables.name())) {
			EntityReferenceCollection datatables = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.DataTable.name()));
			for(EntityReference datatableReference : datatables) {
				if (StringUtilities.isEmpty(name) || name.equals(datatableReference.getName())) {
					_logger.info("Exporting: " + type + " " + datatableReference.getName() + " ...");
					DataTableThing datatable = (DataTableThing)datatableReference.getReference();
					if (datatable.getTags().matches(tags)) {
						datatable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetDataTableEntries", ThreadLocalContext.getSecurityContext(), false);
						JSONUtilities.printJSON(writer,createEntityObject(BrilabexRelationshipTypes.DataTable,datatableReference.getName()));
						// Every entry ID is read; the start and end bounds are not applied to data
						// tables.
						ArrayList<String> entryIds = datatable.getEngine().getEverything();
						DataShapeDefinition ds = datatable.getEngine().getDataShape();
						ArrayList<FieldDefinition> fields = datatable.getEngine().getOrderedFields();
				        for(String entryId : entryIds) {
				        	// Each entry is rebuilt from storage with the table's shape and
				        	// ordered fields, then serialized against the shape as one JSON
				        	// object.
				        	JSONObject jsonObject = dataTableEntryFactory.fromStorage(entryId, ds, fields).toJSON(ds);
				        	JSONUtilities.printJSON(writer, jsonObject);
				        } 
						if (StringUtilities.isNonEmpty(name)) {
							break;
						}
					}
				}
			}
		}	
		else if (type.equals(BrilabexRelationshipTypes.Streams.name())) {
			
			// Stream processing is suspended, then this thread sleeps for twice the processor's
			// max wait time before any ids are read. For example, a max wait of 500 gives a 1000
			// ms sleep. resumeProcessing sits in a finally block, so it is reached however
			// exporting streams ends.
			StreamEntryProcessor streamProcessor = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
			streamProcessor.suspendProcessing();
			
			try {
				Thread.sleep(streamProcessor.getMaxWaitTime()*2);
				EntityReferenceCollection streams = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Stream.name()));
				// Reads the stream list only after the sleep, so the entries queried below are
				// read while processing stays suspended.
				for(EntityReference streamReference : streams) {
					
					if (StringUtilities.isEmpty(name) || name.equals(streamReference.getName())) {
						
						_logger.info("Exporting: " + type + " " + streamReference.getName() + " ...");
						StreamThing stream = (StreamThing)streamReference.getReference();
						
						if (stream.getTags().matches(tags)) {
							stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryStreamEntriesWithData", ThreadLocalContext.getSecurityContext(), false);
							JSONUtilities.printJSON(writer,createEntityObject(BrilabexRelationshipTypes.Stream,streamReference.getName()));
							
							// A null bound is passed to getIdsBetween as null; other bounds become
							// epoch milliseconds.
							Long lStart = null;
							if (start != null) {
								lStart = start.getMillis();
							}
							Long lEnd = null;
							if (end != null) {
								lEnd = end.getMillis();
							}
							_logger.info("Querying nodes in : " + type + " " + streamReference.getName() + " ...");
							// Query failures for one stream are logged and skipped, so the export
							// moves on to the next stream; the stream's header has already been
							// written.
							try {
								ArrayList<String> entryIds = stream.getEngine().getIdsBetween(lStart, lEnd);
								_logger.info("Done querying nodes in : " + type + " " + streamReference.getName() + " ...a total of " + entryIds.size() + " nodes were returned");
							
								DataShapeDefinition ds = stream.getEngine().getDataShape();
								ArrayList<FieldDefinition> fields = stream.getEngine().getOrderedFields();
						        for(String entryId : entryIds) {
						        	// A single entry that fails to load or serialize is logged and
						        	// skipped, and the remaining entries are still written.
						        	try {
							        	JSONObject jsonObject = streamEntryFactory.fromStorage(entryId, ds, fields).toJSON(ds);
							        	JSONUtilities.printJSON(writer, jsonObject);
						        	} catch (Exception e) {
										_logger.error("Error exporting entry in : " + type + " " + streamReference.getName() + " : " + e.getMessage());
						        	}
						        }
							} catch (Exception eExport) {
								_logger.error("Error exporting entries in : " + type + " " + streamReference.getName() + " : " + eExport.getMessage());
							}
							_logger.info("Done outputting nodes in : " + type + " " + streamReference.getName());
							if (StringUtilities.isNonEmpty(name)) {
								break;
							}
						}
					}
				}
			} catch (Exception eExportStreams) {
				// Failures outside the per-stream try, such as an authorization denial or an
				// interrupted sleep, are logged and rethrown after processing is resumed.
				_logger.error("Error exporting streams : " + eExportStreams.getMessage());				
				throw eExportStreams;
			} finally {
				streamProcessor.resumeProcessing();
			}
		} 
		else {
			// Reached for any type other than the four supported names.
			throw new Exception("Invalid Data Export Type: [" + type + "]");
		}
}
	
	/**
	 * Version numbers are written as strings, while the start flag is a boolean.
	 */
	public JSONObject createStartObject() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("schemaVersion", Integer.toString(SchemaVersionInfo.SCHEMA_VERSION));
		jsonObject.put("majorVersion", Integer.toString(VersionInfo.MAJOR_VERSION));
        jsonObject.put("minorVersion", Integer.toString(VersionInfo.MINOR_VERSION));
        jsonObject.put("revision", Integer.toString(VersionInfo.REVISION));
        jsonObject.put("build", Integer.toString(VersionInfo.BUILD));
		jsonObject.put(START_ATTRIBUTE, true);
		return jsonObject;
	}

	/**
	 * Uses the singular type name, for example "Stream", unlike the plural names accepted by
	 * exportCollectionSubset.
	 */
	public JSONObject createEntityObject(BrilabexRelationshipTypes type, String name) throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put(NAME_ATTRIBUTE, name);
		jsonObject.put(TYPE_ATTRIBUTE, type.name());
		return jsonObject;
	}
	
	/**
	 * Closes the sequence that createStartObject opened.
	 */
	public JSONObject createEndObject() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put(END_ATTRIBUTE, true);
		return jsonObject;
	}

}

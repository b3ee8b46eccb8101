package com.brilabex.contentmanagement;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.SchemaVersionInfo;
import com.brilabex.common.VersionInfo;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds XML exports of blog, wiki, stream and data table contents. Each export is a DOM document
 * whose root is a Data element, with one child element per collection type.
 */
public class XMLDataExportProcessor {
	public static final String DATA_ELEMENT = "Data";
	public static final String EXPORTS_STORAGE_PATH = "exports";
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(XMLDataExportProcessor.class);
	
	/**
	 * Exports all four collection types and passes null tags, start and end straight through to
	 * every tag match and query.
	 */
	public Document exportAllData() throws Exception {
		return exportAllDataObjects(null, null, null);
	}
	
	/**
	 * Children appear under the root in the order Blogs, Wikis, Streams, DataTables. An exception
	 * from the blog, wiki or data table part aborts the whole export, while stream errors are only
	 * logged.
	 */
	public Document exportAllDataObjects(TagCollection tags, DateTime start, DateTime end) throws Exception {
		Document doc = createDocument();
		Element rootElement = doc.getDocumentElement();

		// Export Blogs
		Element blogs = this.exportCollectionSubset(doc, rootElement, BrilabexRelationshipTypes.Blogs.name(), null, tags, start, end);
		// exportCollectionSubset has already appended this element. Appending a node that is
		// already a child moves it rather than copying it, so each type still appears once.
		rootElement.appendChild(blogs);

		// Export Wikis
		Element wikis = this.exportCollectionSubset(doc, rootElement, BrilabexRelationshipTypes.Wikis.name(), null, tags, start, end);
		rootElement.appendChild(wikis);
		
		// Export Streams
		Element streams = this.exportCollectionSubset(doc, rootElement, BrilabexRelationshipTypes.Streams.name(), null, tags, start, end);
		rootElement.appendChild(streams);
		
		// Export DataTables
		Element dataTables = this.exportCollectionSubset(doc, rootElement, BrilabexRelationshipTypes.DataTables.name(), null, tags, start, end);
		rootElement.appendChild(dataTables);
		
		return doc;
	}

	/**
	 * collection must be exactly Blogs, Wikis, Streams or DataTables, otherwise an Exception is
	 * thrown.
	 */
	public Document exportCollection(String collection, TagCollection tags, DateTime start, DateTime end) throws Exception {
		Document doc = createDocument();
		Element rootElement = doc.getDocumentElement();

		// Export from Root
		Element data = this.exportCollectionSubset(doc, rootElement, collection, null, tags, start, end);
		rootElement.appendChild(data);

		return doc;
	}
	
	/**
	 * Exports only the named entity from the collection. An empty TagCollection is passed here
	 * rather than null, so the entity is matched against an empty tag set.
	 */
	public Document exportEntity(String collection, String entity, DateTime start, DateTime end) throws Exception {
		Document doc = createDocument();
		Element rootElement = doc.getDocumentElement();

		// Export from Root
		Element data = this.exportCollectionSubset(doc, rootElement, collection, entity, new TagCollection(), start, end);
		rootElement.appendChild(data);

		return doc;
	}
	
	/**
	 * A null or empty name exports every implementing thing whose tags match. A non-empty name
	 * exports only that thing and stops once it is exported. The returned element is already
	 * appended to rootElement.
	 */
	protected Element exportCollectionSubset(Document doc, Element rootElement, String type, String name, TagCollection tags, DateTime start, DateTime end) throws Exception {
		_logger.info("Exporting Data: " + type + "...");
		
		Element element;
		EntityReferenceCollection things; 
		
		// Check to See if we are exporting data for a supported collection
		if (type.equals(BrilabexRelationshipTypes.Blogs.name())) {
			element = doc.createElement(BrilabexRelationshipTypes.Blogs.name());
			rootElement.appendChild(element);

			// Get Blogs list
			things = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Blog.name()));
			for (EntityReference blogReference : things) {
				// Check to see if this is the one to export
				if (StringUtilities.isNonEmpty(name) && !name.equals(blogReference.getName()))
					continue;
				
				_logger.info("Exporting: " + type + " " + blogReference.getName() + " ...");
				BlogThing blog = (BlogThing) blogReference.getReference();
				
				// Make sure the entry matches our tag criteria
				if(blog.getTags().matches(tags)) {
					// Check for permission to invoke the query service on the blog
					blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryBlogEntriesWithComments", ThreadLocalContext.getSecurityContext(), false);
					
					// Query the blog with the given criteria
					// NOTE: We set the query maximum rows value at max double
					InfoTable blogTable = blog.QueryBlogEntriesWithComments(Double.MAX_VALUE, null, null, null, null, start, end);
					
					Element blogXML = blogTable.toXML(doc, BrilabexRelationshipTypes.Blog.name());
	
					// When a name is set, the loop ends right after this append. If the named
					// thing fails the tag check, nothing is exported and the element stays empty.
					element.appendChild(blogXML);
		
					// Check if we have found the one thing to export, if so we are done
					if (StringUtilities.isNonEmpty(name))
						break; 
				}
			}
		} else if (type.equals(BrilabexRelationshipTypes.Wikis.name())) {
			element = doc.createElement(BrilabexRelationshipTypes.Wikis.name());
			rootElement.appendChild(element);
			
			things = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Wiki.name()));
			for (EntityReference wikiReference : things) {
				// Check to see if this is the one to export
				if (StringUtilities.isNonEmpty(name) && !name.equals(wikiReference.getName()))
					continue;
				
				_logger.info("Exporting: " + type + " " + wikiReference.getName() + " ...");
				WikiThing wiki = (WikiThing) wikiReference.getReference();
				
				// Make sure the entry matches our tag criteria
				if(wiki.getTags().matches(tags)) {
					// Check for permission to invoke the query service on the wiki
					wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryWikiPagesWithComments", ThreadLocalContext.getSecurityContext(), false);
					
					// Query the wiki with the given criteria
					// NOTE: We set the query maximum rows value at max double
					InfoTable wikiTable = wiki.QueryWikiPagesWithComments(Double.MAX_VALUE, null, null, null, start, end, true);
					
					Element wikiXML = wikiTable.toXML(doc, BrilabexRelationshipTypes.Wiki.name());
	
					element.appendChild(wikiXML);
			
					// Check if we have found the one thing to export, if so we are done
					if (StringUtilities.isNonEmpty(name))
						break; 
				}
			}
		} else if (type.equals(BrilabexRelationshipTypes.DataTables.name())) {
			element = doc.createElement(BrilabexRelationshipTypes.DataTables.name());
			rootElement.appendChild(element);
			
			things = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.DataTable.name()));
			for (EntityReference datatableReference : things) {
				// Check to see if this is the one to export
				if (StringUtilities.isNonEmpty(name) && !name.equals(datatableReference.getName()))
					continue;
				
				_logger.info("Exporting: " + type + " " + datatableReference.getName() + " ...");
				DataTableThing datatable = (DataTableThing) datatableReference.getReference();
				
				// Make sure the entry matches our tag criteria
				if(datatable.getTags().matches(tags)) {
					// Check for permission to read the data table entries
					datatable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetDataTableEntries", ThreadLocalContext.getSecurityContext(), false);
					
					// Get the DataTable Export
					InfoTable datatableTable = datatable.getEngine().getAllEntries();
					
					// getAllEntries takes no time range, so start and end do not narrow data table
					// exports.
					Element datatableXML = datatableTable.toXML(doc, BrilabexRelationshipTypes.DataTable.name());
	
					element.appendChild(datatableXML);
			
					// Check if we have found the one thing to export, if so we are done
					if (StringUtilities.isNonEmpty(name))
						break; 
				}
			}
			
		} else if (type.equals(BrilabexRelationshipTypes.Streams.name())) {
			// Suspend stream processing first
			StreamEntryProcessor streamProcessor = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
			// This suspend must always be paired with resumeProcessing further down. The pause
			// that follows is twice the processor's max wait: a max wait of 500 gives a 1000 ms
			// sleep, since Thread.sleep counts milliseconds.
			streamProcessor.suspendProcessing();
			try {
			
			// Wait for double the maximum wait time of the stream processor before reading
			Thread.sleep(streamProcessor.getMaxWaitTime()*2);
						
			element = doc.createElement(BrilabexRelationshipTypes.Streams.name());
			try {
				rootElement.appendChild(element);

				things = ThingTemplateUtilities.getAllImplementingThings(ThingTemplateManager.getInstance().getEntity(BrilabexRelationshipTypes.Stream.name()));
				for (EntityReference streamReference : things) {
					// Check to see if this is the one to export
					if (StringUtilities.isNonEmpty(name) && !name.equals(streamReference.getName()))
						continue;

					_logger.info("Exporting: " + type + " " + streamReference.getName() + " ...");
					StreamThing stream = (StreamThing) streamReference.getReference();

					// Make sure the entry matches our tag criteria
					if (stream.getTags().matches(tags)) {
						// Check for permission to invoke the query service on the stream
						stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "QueryStreamEntriesWithData", ThreadLocalContext.getSecurityContext(), false);

						// Query the stream with the given criteria
						// NOTE: We set the query maximum rows value at max double
						InfoTable streamTable = stream.QueryStreamEntriesWithData(Double.MAX_VALUE, null, null, null, start, end, true, null);

						Element streamXML = streamTable.toXML(doc, BrilabexRelationshipTypes.Stream.name());

						element.appendChild(streamXML);
						
						// Check if we have found the one thing to export, if so we are done
						if (StringUtilities.isNonEmpty(name))
							break; 
					}
				}
			} catch(Exception eExportStreams) {
				_logger.error("Error exporting streams : " + eExportStreams.getMessage());
				throw eExportStreams;
			}
			
			} finally {
				// Resume the stream processing
				streamProcessor.resumeProcessing();
			}
		} else {
			// An unknown type throws before any element has been added to the root.
			throw new Exception("Invalid Data Export Type: [" + type + "]");
		}
		
		return element;
	}
	
	/**
	 * The version attributes come from the SchemaVersionInfo and VersionInfo constants.
	 */
	protected Document createDocument() {
		// Create a Base Document
		Document doc = XMLUtilities.createDocument();
		
		// Create the Root Element
		Element rootElement = doc.createElement(DATA_ELEMENT);
		
		// Set the schema version
		rootElement.setAttribute("schemaVersion", Integer.toString(SchemaVersionInfo.SCHEMA_VERSION));
		
		// Add the version attributes
		rootElement.setAttribute("majorVersion", Integer.toString(VersionInfo.MAJOR_VERSION));
		rootElement.setAttribute("minorVersion", Integer.toString(VersionInfo.MINOR_VERSION));
		rootElement.setAttribute("revision", Integer.toString(VersionInfo.REVISION));
		rootElement.setAttribute("build", Integer.toString(VersionInfo.BUILD));
		doc.appendChild(rootElement);

		return doc;
	}
}

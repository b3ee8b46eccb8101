/*
 * Exposes a remote wiki as a set of platform services for pages, comments, history, queries,
 * rating and purging. Each service forwards its arguments to a remote service of the same name.
 * Every method follows one path: reject missing identifiers, and for writes resolve the author
 * from the argument or from the current security context. It then copies the non-null arguments
 * into a ValueCollection under the remote parameter names, looks up the instance service
 * definition by name and runs it through executeRemoteService. Page add, update and delete and
 * comment add then raise change events on this thing after the remote call has returned. The class
 * keeps no fields of its own, and its feed methods reuse the history services.
 */
package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;

/**
 * <p>This class represents a remote Wiki system in BrilaBex.</p>  
 */

@BrilabexImplementedShapeDefinitions(shapes={
    @BrilabexImplementedShapeDefinition(name="Wiki")
})
@BrilabexServiceMappings(mappings={
	@BrilabexServiceMapping(name="WikiPages", description="Entries", queryService="GetWikiPage", deleteService="DeleteWikiPage", listService="GetWikiPages"),
	@BrilabexServiceMapping(name="Comments", description="Comments", queryService="GetComment", deleteService="DeleteComment", listService="")
})
@BrilabexEventDefinitions(events={
	@BrilabexEventDefinition(name="Add",
			description="Entry added",
			dataShape="EntryChangeEvent"),
	@BrilabexEventDefinition(name="Delete",
					description="Entry deleted",
					dataShape="EntryChangeEvent"),
	@BrilabexEventDefinition(name="Update",
					description="Entry updated",
					dataShape="EntryChangeEvent"),
	@BrilabexEventDefinition(name="CommentAdd",
					description="Entry added",
					dataShape="EntryCommentEvent")
})
public class RemoteWiki extends RemoteThing implements IFeed {
		
	
	// Creates a comment on a page, or a reply under an existing comment when wikiCommentId is
	// given, and returns the comment ID the remote service hands back. The page ID is required.
	// When it is null or empty, the call stops before anything is sent and no event is raised.
	@BrilabexServiceDefinition( 
			name="AddComment", 
			description="Add a comment to an existing page or comment",
			category="Comments")
	@BrilabexServiceResult(name="result", description="Created wiki comment ID", baseType="STRING")
	public String AddComment(
			@BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId,
			@BrilabexServiceParameter(name="wikiCommentId",description="Existing wiki comment ID (optional)", baseType="STRING") String wikiCommentId,
			@BrilabexServiceParameter(name="timestamp",description="Date and time for wiki comment", baseType="DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name="location",description="Location of the entry", baseType="LOCATION") Location location,
			@BrilabexServiceParameter(name="source",description="Source of the entry (person/thing)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType",description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="content",description="Content of the entry", baseType="STRING") String content,
			@BrilabexServiceParameter(name="tags",description="Tags for the entry", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags
			) throws Exception {
		
		// Only the page ID is checked here. Content, timestamp, location and tags may all be null;
		// they are then simply left out of the remote parameters rather than rejected.
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Entry ID provided");
		}
		
		// An empty author falls back to the name of the caller's security context, so every
		// comment sent carries a source. This step must come before findSource, because the lookup
		// uses this name; reversing them would look up an empty author.
		if (StringUtilities.isNullOrEmpty(source)) {
			source = ThreadLocalContext.getSecurityContext().getName();
		}
        // The sourceType argument is replaced in every case. It becomes the looked-up entity's
        // type string when the author resolves to an entity, and null otherwise, so a value
        // supplied by the caller never reaches the remote service.
        RootEntity sourceEntity = ContributionUtilities.findSource(source);
        
        if (sourceEntity != null) {
        	sourceType = sourceEntity.getEntityTypeAsString();
        }
		else
			sourceType = null;
		
		// The definition is fetched by the same string as this service's name. Renaming the
		// service in the annotation without changing this string would break the lookup.
		ServiceDefinition def = getInstanceServiceDefinition("AddComment");
		// Keys put into this collection are the remote parameter names. A value left null is not
		// put at all, so the remote side sees that parameter as absent rather than as an explicit
		// null.
		ValueCollection params = new ValueCollection();
		
		if( wikiPageId != null )params.put("wikiPageId", new StringPrimitive(wikiPageId));
		if( wikiCommentId != null ) params.put("wikiCommentId", new StringPrimitive(wikiCommentId));
		if( timestamp != null )params.put("timestamp", new DatetimePrimitive(timestamp));
		if( location != null )params.put("location", new LocationPrimitive(location));
		if( tags != null )params.put("tags", new TagCollectionPrimitive(tags));
		// source is put unconditionally because the fallback above has already set it. sourceType
		// is sent only when the lookup produced a non-empty type; for an unresolved author the key
		// is left out.
		params.put("source", new StringPrimitive(source));
		if (StringUtilities.isNonEmpty(sourceType))
			params.put("sourceType", new StringPrimitive(sourceType));
		if( content != null )params.put("content", new StringPrimitive(content));
				
		// The remote result's return value is cast to String. A non-string return would fail here
		// with a ClassCastException, before any event is raised, and nothing would be returned to
		// the caller.
		String commentId = (String) executeRemoteService(def, params, true).getReturnValue();
		
		// The comment event names the WikiPage relationship type and carries the page ID, the new
		// comment ID and the parent comment ID, which is null or empty for a top-level comment. It
		// runs only after the remote call succeeded, so a failed add raises no event.
		if (StringUtilities.isNonEmpty(wikiCommentId)) {
			EntryChangeEventHelper.triggerEntryCommentEvent( this, BrilabexRelationshipTypes.WikiPage.name(), 
					wikiPageId, commentId, wikiCommentId );
		} else {
			EntryChangeEventHelper.triggerEntryCommentEvent( this, BrilabexRelationshipTypes.WikiPage.name(), 
					wikiPageId, commentId, wikiCommentId );
		}
		return commentId;
	}
	

	// Sends changed fields of an existing comment to the remote service. Unlike AddComment, it
	// takes no page ID, returns nothing and raises no event after the remote call.
	@BrilabexServiceDefinition( 
			name="UpdateComment", 
			description="Update a comment with a specific comment ID",
			category="Comments")
	public void UpdateComment(
			@BrilabexServiceParameter(name="wikiCommentId",description="Existing wiki comment ID (optional)", baseType="STRING") String wikiCommentId,
			@BrilabexServiceParameter(name="timestamp",description="Date and time for wiki comment", baseType="DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name="location",description="Location of the entry", baseType="LOCATION") Location location,
			@BrilabexServiceParameter(name="source",description="Source of the entry (person/thing)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType",description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="content",description="Content of the entry", baseType="STRING") String content,
			@BrilabexServiceParameter(name="tags",description="Tags for the entry", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags
			) throws Exception {
		
		// The comment ID is required. A null or empty ID throws before the author lookup and
		// before any remote call.
		if( StringUtilities.isNullOrEmpty(wikiCommentId) ) {
			throw new Exception("No Entry ID provided");
		}
		
		// This uses the same author handling as AddComment. An empty source becomes the security
		// context name, and sourceType is then overwritten from the resolved entity or set to
		// null.
		if (StringUtilities.isNullOrEmpty(source)) {
			source = ThreadLocalContext.getSecurityContext().getName();
		}
        RootEntity sourceEntity = ContributionUtilities.findSource(source);
        
        if (sourceEntity != null) {
        	sourceType = sourceEntity.getEntityTypeAsString();
        }
		else
			sourceType = null;
		
		ServiceDefinition def = getInstanceServiceDefinition("UpdateComment");
		ValueCollection params = new ValueCollection();
		
		// Only non-null fields go into params. A field passed as null is therefore absent from the
		// request rather than sent as an empty value.
		if( wikiCommentId != null ) params.put("wikiCommentId", new StringPrimitive(wikiCommentId));
		if( timestamp != null )params.put("timestamp", new DatetimePrimitive(timestamp));
		if( location != null )params.put("location", new LocationPrimitive(location));
		if( tags != null )params.put("tags", new TagCollectionPrimitive(tags));
		params.put("source", new StringPrimitive(source));
		if (StringUtilities.isNonEmpty(sourceType))
			params.put("sourceType", new StringPrimitive(sourceType));
		if( content != null )params.put("content", new StringPrimitive(content));
				
		executeRemoteService(def, params, true).getReturnValue();
		
		return;
	}
	
	// Removes one comment by ID on the remote side. No event is raised for this deletion, in
	// contrast with DeleteWikiPage.
	@BrilabexServiceDefinition( 
			name="DeleteComment", 
			description="Delete a comment from an existing page with a specific comment ID",
			category="Comments")
	public void DeleteComment(
			@BrilabexServiceParameter(name="wikiCommentId",description="Existing wiki comment ID (optional)", baseType="STRING") String wikiCommentId
			) throws Exception {
		
		// Null and empty IDs throw before the definition lookup, so the remote service always
		// receives a non-empty wikiCommentId.
		if( StringUtilities.isNullOrEmpty(wikiCommentId) ) {
			throw new Exception("No Comment ID provided");
		}
		
		ServiceDefinition def = getInstanceServiceDefinition("DeleteComment");
		ValueCollection params = new ValueCollection();
		
		params.put("wikiCommentId", new StringPrimitive(wikiCommentId));
				
		executeRemoteService(def, params, true);
		
	}
	
	// Lists the comments of one page as the infotable returned by the remote call. The result is
	// declared with the Comment data shape.
	@BrilabexServiceDefinition( 
			name="GetComments", 
			description="Get a list of comments for a specific wiki page",
			category="Comments")
	@BrilabexServiceResult(	name="result", 
			description="Wiki comments", 
			baseType="INFOTABLE",
			aspects={"dataShape:Comment"})
	public InfoTable GetComments(
			@BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId
			) throws Exception {
		
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Entry ID provided");
		}
		
		// The infotable from executeRemoteService is returned as it comes. This method adds no
		// filtering or sorting of its own.
		ServiceDefinition def = getInstanceServiceDefinition("GetComments");
		ValueCollection params = new ValueCollection();
		
		if( wikiPageId != null ) params.put("wikiPageId", new StringPrimitive(wikiPageId));
		
		return executeRemoteService(def, params, true);
	}
	
	// Fetches one comment. Unlike the other single-item lookups, it performs no ID check: a null
	// wikiCommentId is just left out of the parameters, and the outcome is up to the remote
	// service.
	@BrilabexServiceDefinition( 
			name="GetComment", 
			description="Retrieve a specific wiki comment (by id)",
			category="Comments")
	@BrilabexServiceResult(	name="result", 
			description="Wiki comment", 
			baseType="INFOTABLE",
			aspects={"dataShape:Comment"})
	public InfoTable GetComment(@BrilabexServiceParameter(name="wikiCommentId",description="Wiki comment id", baseType="STRING") String wikiCommentId ) throws Exception {
		
		ServiceDefinition def = getInstanceServiceDefinition("GetComment");
		ValueCollection params = new ValueCollection();
		
		if( wikiCommentId != null ) params.put("wikiCommentId", new StringPrimitive(wikiCommentId));
		
		return executeRemoteService(def, params, true);
	}
	
	
	// Creates a page, optionally under a parent page, and returns the new page ID reported by the
	// remote service. A title is mandatory; the other fields are optional.
	@BrilabexServiceDefinition( 
			name="AddWikiPage", 
			description="Add a new wiki page",
			category="WikiPages")
	@BrilabexServiceResult(	name="result", 
			description="Created wiki page ID", 
			baseType="STRING")
	public String AddWikiPage(
			@BrilabexServiceParameter(name="parentWikiPageId",description="Parent Wiki Page ID", baseType="STRING") String parentWikiPageId,
			@BrilabexServiceParameter(name="title",description="Wiki page title", baseType="STRING") String title,			
			@BrilabexServiceParameter(name="timestamp",description="Date and time for wiki entry", baseType="DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name="location",description="Location of the entry", baseType="LOCATION") Location location,
			@BrilabexServiceParameter(name="source",description="Source of the entry (person/thing)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType",description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="content",description="Content of the entry", baseType="STRING") String content,
			@BrilabexServiceParameter(name="tags",description="Tags for the entry", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags
			) throws Exception {
		
		// A missing title raises InvalidRequestException with the not-acceptable status code,
		// whereas the ID checks in this class throw a plain Exception. Callers can therefore tell
		// this failure apart by its type and status.
		if( StringUtilities.isNullOrEmpty(title) ) {
			throw new InvalidRequestException("Wiki Title Must Be Provided",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// The author falls back to the security context name before the lookup. sourceType is then
		// taken from the resolved entity or cleared, exactly as in the comment services.
		if (StringUtilities.isNullOrEmpty(source)) {
			source = ThreadLocalContext.getSecurityContext().getName();
		}
        RootEntity sourceEntity = ContributionUtilities.findSource(source);
        
        if (sourceEntity != null) {
        	sourceType = sourceEntity.getEntityTypeAsString();
        }
		else
			sourceType = null;
        
		ServiceDefinition def = getInstanceServiceDefinition("AddWikiPage");
		// Parameters are added only for non-null arguments. The order in which they are put does
		// not affect which keys the request contains.
		ValueCollection params = new ValueCollection();
		
		if( timestamp != null )params.put("timestamp", new DatetimePrimitive(timestamp));
		if( location != null )params.put("location", new LocationPrimitive(location));
		if( tags != null )params.put("tags", new TagCollectionPrimitive(tags));
		if( title != null )params.put("title", new StringPrimitive(title));
		if( content != null )params.put("content", new StringPrimitive(content));
		params.put("source", new StringPrimitive(source));
		if (StringUtilities.isNonEmpty(sourceType))
			params.put("sourceType", new StringPrimitive(sourceType));
		// A null parent leaves the key out entirely. An empty string, by contrast, is not null and
		// is sent as given.
		if( parentWikiPageId != null )params.put("parentWikiPageId", new StringPrimitive(parentWikiPageId));		
		
		// The returned ID is cast to String and then used both for the Add event and as this
		// method's result. Listeners therefore receive the remote side's ID, and a failed remote
		// call raises no event.
		String wikiEntryId = (String) executeRemoteService(def, params, true).getReturnValue();
		EntryChangeEventHelper.triggerEntryChangeEvent( this, BrilabexRelationshipTypes.WikiPage.name(), "Add", wikiEntryId );
		
		return wikiEntryId;
	}
	
	
	
	// Adds or updates a page in a single remote call. No page ID is passed, so which of the two
	// happens is decided by the remote service; the returned ID is passed on.
	@BrilabexServiceDefinition( 
			name="AddOrUpdateWikiPage", 
			description="Add or update a wiki page",
			category="WikiPages")
	@BrilabexServiceResult(	name="result", 
			description="Created wiki page ID", 
			baseType="STRING")
	public String AddOrUpdateWikiPage(
			@BrilabexServiceParameter(name="parentWikiPageId",description="Parent Wiki Page ID", baseType="STRING") String parentWikiPageId,
			@BrilabexServiceParameter(name="title",description="Wiki page title", baseType="STRING") String title,			
			@BrilabexServiceParameter(name="timestamp",description="Date and time for wiki entry", baseType="DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name="location",description="Location of the entry", baseType="LOCATION") Location location,
			@BrilabexServiceParameter(name="source",description="Source of the entry (person/thing)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType",description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="content",description="Content of the entry", baseType="STRING") String content,
			@BrilabexServiceParameter(name="tags",description="Tags for the entry", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags
			) throws Exception {
		
		// The same mandatory title rule applies as in AddWikiPage, with the same exception type
		// and status code.
		if( StringUtilities.isNullOrEmpty(title) ) {
			throw new InvalidRequestException("Wiki Title Must Be Provided",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// The author is resolved the same way as in the other write services, and caller-supplied
		// sourceType is replaced.
		if (StringUtilities.isNullOrEmpty(source)) {
			source = ThreadLocalContext.getSecurityContext().getName();
		}
        RootEntity sourceEntity = ContributionUtilities.findSource(source);
        
        if (sourceEntity != null) {
        	sourceType = sourceEntity.getEntityTypeAsString();
        }
		else
			sourceType = null;
		
		ServiceDefinition def = getInstanceServiceDefinition("AddOrUpdateWikiPage");
		ValueCollection params = new ValueCollection();
		
		if( timestamp != null )params.put("timestamp", new DatetimePrimitive(timestamp));
		if( location != null )params.put("location", new LocationPrimitive(location));
		if( tags != null )params.put("tags", new TagCollectionPrimitive(tags));
		if( content != null )params.put("content", new StringPrimitive(content));
		if( title != null )params.put("title", new StringPrimitive(title));
		params.put("source", new StringPrimitive(source));
		if (StringUtilities.isNonEmpty(sourceType))
			params.put("sourceType", new StringPrimitive(sourceType));
		if( parentWikiPageId != null )params.put("parentWikiPageId", new StringPrimitive(parentWikiPageId));
		
		// The remote return value becomes the page ID. The event raised afterwards is always
		// "Update", regardless of whether the remote side created or changed a page.
		String wikiEntryId = (String) executeRemoteService(def, params, true).getReturnValue();
		EntryChangeEventHelper.triggerEntryChangeEvent( this, BrilabexRelationshipTypes.WikiPage.name(), "Update", wikiEntryId );
		
		return wikiEntryId;
	}
	

	
	// Updates an existing page identified by wikiPageId, optionally sending a new parent ID,
	// title, content and tags. It returns the page ID the remote service reports.
	@BrilabexServiceDefinition( 
			name="UpdateWikiPage", 
			description="Update the wiki page (by name)",
			category="WikiPages")
	@BrilabexServiceResult(	name="result", 
			description="Wiki Page ID", 
			baseType="STRING")
	public String UpdateWikiPage(
			@BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId,			
			@BrilabexServiceParameter(name="parentWikiPageId",description="Parent Wiki Page ID", baseType="STRING") String parentWikiPageId,
			@BrilabexServiceParameter(name="title",description="Wiki entry title", baseType="STRING") String title,
			@BrilabexServiceParameter(name="timestamp",description="Date and time for wiki entry", baseType="DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name="location",description="Location of the entry", baseType="LOCATION") Location location,
			@BrilabexServiceParameter(name="source",description="Source of the entry (person/thing)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType",description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="content",description="Content of the entry", baseType="STRING") String content,
			@BrilabexServiceParameter(name="tags",description="Tags for the entry", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags
			) throws Exception {
		
		// The page ID is required, and a null or empty value throws before the author lookup. No
		// title check is made here, unlike in the add services.
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Entry ID provided");
		}
		
		// The author falls back to the security context name, then sourceType is overwritten from
		// the resolved entity or set to null.
		if (StringUtilities.isNullOrEmpty(source)) {
			source = ThreadLocalContext.getSecurityContext().getName();
		}
        RootEntity sourceEntity = ContributionUtilities.findSource(source);
        
        if (sourceEntity != null) {
        	sourceType = sourceEntity.getEntityTypeAsString();
        }
		else
			sourceType = null;
		
		ServiceDefinition def = getInstanceServiceDefinition("UpdateWikiPage");
		ValueCollection params = new ValueCollection();
		
		// wikiPageId is put without a null check because the validation above has already ensured
		// it is non-empty.
		params.put("wikiPageId", new StringPrimitive(wikiPageId));
		
		if( timestamp != null )params.put("timestamp", new DatetimePrimitive(timestamp));
		if( location != null )params.put("location", new LocationPrimitive(location));
		if( tags != null )params.put("tags", new TagCollectionPrimitive(tags));
		if( content != null )params.put("content", new StringPrimitive(content));
		if( title != null )params.put("title", new StringPrimitive(title));
		params.put("source", new StringPrimitive(source));
		if (StringUtilities.isNonEmpty(sourceType))
			params.put("sourceType", new StringPrimitive(sourceType));
		if( parentWikiPageId != null )params.put("parentWikiPageId", new StringPrimitive(parentWikiPageId));
		
		// The Update event carries the ID returned by the remote service, not the wikiPageId
		// argument. The event is raised only once the remote call has returned.
		String wikiEntryId = (String) executeRemoteService(def, params, true).getReturnValue();
		EntryChangeEventHelper.triggerEntryChangeEvent( this, BrilabexRelationshipTypes.WikiPage.name(), "Update", wikiEntryId );
		
		return wikiEntryId;
	}
	

	// Deletes a page by ID on the remote side and then raises a Delete event for it.
	@BrilabexServiceDefinition( 
			name="DeleteWikiPage", 
			description="Delete a wiki page (by name)",
			category="WikiPages")
	public void DeleteWikiPage(
			@BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId
			) throws Exception {
		
		// A null or empty ID throws before the definition lookup, so the remote delete always
		// receives a non-empty ID.
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Wiki Page ID provided");
		}
		
		ServiceDefinition def = getInstanceServiceDefinition("DeleteWikiPage");
		ValueCollection params = new ValueCollection();
		
		params.put("wikiPageId", new StringPrimitive(wikiPageId));
		
		// If executeRemoteService throws, the exception propagates and the Delete event below is
		// never raised. That keeps events limited to deletes the remote call accepted.
		executeRemoteService(def, params, true);
		
		// The event uses the argument ID because the remote delete's return value is not read.
		EntryChangeEventHelper.triggerEntryChangeEvent( this, BrilabexRelationshipTypes.WikiPage.name(), "Delete", wikiPageId );

	}
	
	
	
	// Returns up to maxItems history rows for one page. A null page ID is not rejected; it is left
	// out of the parameters.
	@BrilabexServiceDefinition( 
			name="GetWikiPageHistory", 
			description="Retrieve wiki history for a specific wiki page",
			category="WikiHistory")
	@BrilabexServiceResult(	name="result", 
			description="Wiki history", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiHistory"})
	public InfoTable GetWikiPageHistory( @BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId, @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		// A null maxItems becomes 500.0, matching the defaultValue aspect, so the remote service
		// always receives a limit. Any other value, including 0 or a negative number, is passed
		// through unchanged.
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiPageHistory");
		ValueCollection params = new ValueCollection();
		
		if( wikiPageId != null ) params.put("wikiPageId", new StringPrimitive(wikiPageId));
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Returns history across all pages, limited by maxItems with the same 500 default.
	// getFeedEntries calls it when no identifier is given.
	@BrilabexServiceDefinition( 
			name="GetWikiHistory", 
			description="Retrieve wiki history (all pages)",
			category="WikiHistory")
	@BrilabexServiceResult(	name="result", 
			description="Wiki history", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiHistory"})
	public InfoTable GetWikiHistory( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiHistory");
		ValueCollection params = new ValueCollection();

		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Filters pages by an optional date range, tags, author, author tags and a content flag. Each
	// filter is sent only when its argument is non-null, and the limit is always sent.
	@BrilabexServiceDefinition( 
			name="QueryWikiPages", 
			description="Retrieve all wiki pages that were modified within an optional date/time range and/or contain a specific set of tags",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPage"})
	public InfoTable QueryWikiPages( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
								@BrilabexServiceParameter(name="tags",description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
								@BrilabexServiceParameter(name="source",description="Original source/author of the page", baseType="STRING") String source,
								@BrilabexServiceParameter(name="sourceTags",description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,
								@BrilabexServiceParameter(name="startDate",description="Start time", baseType="DATETIME") DateTime startDate,
								@BrilabexServiceParameter(name="endDate",description="End time", baseType="DATETIME") DateTime endDate,
								@BrilabexServiceParameter(name="withContent",description="With content", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean withContent
								) throws Exception {
		// A null limit is defaulted to 500.0 here, so maxItems is the one parameter this query
		// always includes.
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("QueryWikiPages");
		ValueCollection params = new ValueCollection();
	
		if( startDate != null ) params.put("startDate", new DatetimePrimitive(startDate));
		if( endDate != null ) params.put("endDate", new DatetimePrimitive(endDate));
		if( source != null ) params.put("source", new StringPrimitive(source));
		// A non-null but empty tag collection is still sent here. QueryWikiPageTitles, by
		// contrast, drops empty collections.
		if( tags != null ) params.put("tags", new TagCollectionPrimitive(tags));
		// withContent is sent only when given. When it is null the key is omitted, and this method
		// does not apply the declared true default itself.
		if( withContent != null )params.put("withContent", new BooleanPrimitive(withContent));
		if( sourceTags != null ) params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
			
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Takes the same filters as QueryWikiPages but runs the remote service of the with-comments
	// name. The result is declared with the WikiPageWithComments shape.
	@BrilabexServiceDefinition( 
			name="QueryWikiPagesWithComments", 
			description="Retrieve all wiki pages that were modified within an optional date/time range and/or contain a specific set of tags",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPageWithComments"})
	public InfoTable QueryWikiPagesWithComments( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
								@BrilabexServiceParameter(name="tags",description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
								@BrilabexServiceParameter(name="source",description="Original source/author of the page", baseType="STRING") String source,
								@BrilabexServiceParameter(name="sourceTags",description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,
								@BrilabexServiceParameter(name="startDate",description="Start time", baseType="DATETIME") DateTime startDate,
								@BrilabexServiceParameter(name="endDate",description="End time", baseType="DATETIME") DateTime endDate,
								@BrilabexServiceParameter(name="withContent",description="With content", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean withContent
								) throws Exception {
		// A null limit becomes 500.0, and the filters below follow the same null-means-omitted
		// rule as QueryWikiPages.
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("QueryWikiPagesWithComments");
		ValueCollection params = new ValueCollection();
	
		if( startDate != null ) params.put("startDate", new DatetimePrimitive(startDate));
		if( endDate != null ) params.put("endDate", new DatetimePrimitive(endDate));
		if( source != null ) params.put("source", new StringPrimitive(source));
		if( tags != null ) params.put("tags", new TagCollectionPrimitive(tags));
		if( withContent != null )params.put("withContent", new BooleanPrimitive(withContent));
		if( sourceTags != null ) params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
			
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Titles-only query with a narrower filter set. It takes only the date range, tags and limit,
	// with no author, author tags or content flag.
	@BrilabexServiceDefinition( 
			name="QueryWikiPageTitles", 
			description="Retrieve all wiki page titles that were modified within an optional date/time range and/or contain a specific set of tags",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPageList"})
	public InfoTable QueryWikiPageTitles( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
								@BrilabexServiceParameter(name="tags",description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
								@BrilabexServiceParameter(name="startDate",description="Start time", baseType="DATETIME") DateTime startDate,
								@BrilabexServiceParameter(name="endDate",description="End time", baseType="DATETIME") DateTime endDate) throws Exception {
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("QueryWikiPageTitles");
		ValueCollection params = new ValueCollection();
	
		if( startDate != null ) params.put("startDate", new DatetimePrimitive(startDate));
		if( endDate != null ) params.put("endDate", new DatetimePrimitive(endDate));
		// CollectionUtilities.isNonEmpty skips both null and empty tag collections, so an empty
		// collection is not sent at all here.
		if( CollectionUtilities.isNonEmpty(tags) ) params.put("tags", new TagCollectionPrimitive(tags));

		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Returns all page titles, limited by maxItems with the 500 default when null.
	@BrilabexServiceDefinition( 
			name="GetWikiPageTitles", 
			description="Retrieve all wiki page titles",
			category="Queries")
	@BrilabexServiceResult(	name="result",
			description="Wiki page titles", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPageList"})
	public InfoTable GetWikiPageTitles( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiPageTitles");
		ValueCollection params = new ValueCollection();

		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Returns all pages, limited by maxItems. The WikiPages service mapping at the top of the
	// class names this method as its list service.
	@BrilabexServiceDefinition( 
			name="GetWikiPages", 
			description="Retrieve all wiki pages",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Wiki pages", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPage"})
	public InfoTable GetWikiPages( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiPages");
		ValueCollection params = new ValueCollection();
		
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Returns all pages together with their comments, limited by maxItems. The same 500 default
	// applies when no limit is given.
	@BrilabexServiceDefinition( 
			name="GetWikiPagesWithComments", 
			description="Retrieve all wiki pages with comments",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Wiki pages with comments", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPageWithComments"})
	public InfoTable GetWikiPagesWithComments( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiPagesWithComments");
		ValueCollection params = new ValueCollection();
		
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Returns the parent page ID for one page as a string taken from the remote result's return
	// value.
	@BrilabexServiceDefinition( 
			name="GetParentWikiPage", 
			description="Retrieve the parent wiki page ID",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Parent wiki page id", 
			baseType="STRING"
			)
	public String GetParentWikiPage( @BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId ) throws Exception {
		
		// A null or empty page ID throws before any remote call.
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Wiki Page ID provided");
		}
		
		ServiceDefinition def = getInstanceServiceDefinition("GetParentWikiPage");
		ValueCollection params = new ValueCollection();

		params.put("wikiPageId", new StringPrimitive(wikiPageId));		
		
		// The return value is cast to String. A page without a parent yields whatever the remote
		// side returns, possibly null.
		return (String) executeRemoteService(def, params, true).getReturnValue();
	}
	
	// Child pages of the given parent. parentWikiPageId and maxItems are passed to the remote call.
	@BrilabexServiceDefinition( 
			name="GetChildWikiPages", 
			description="Retrieve all wiki pages",
			category="Queries")
	@BrilabexServiceResult(	name="result",
			description="Wiki pages", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPage"})
	public InfoTable GetChildWikiPages( 
			@BrilabexServiceParameter(name="parentWikiPageId",description="Parent Wiki Page ID", baseType="STRING") String parentWikiPageId,
			@BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		
		// A null parent becomes an empty string, so the parentWikiPageId key is always present in
		// the remote parameters. maxItems is defaulted below and always added to params.
		if( parentWikiPageId == null ) parentWikiPageId = "";
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("GetChildWikiPages");
		ValueCollection params = new ValueCollection();
		
		params.put("parentWikiPageId", new StringPrimitive(parentWikiPageId));
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	
	// Child pages with comments. parentWikiPageId and maxItems are passed to the remote call.
	@BrilabexServiceDefinition( 
			name="GetChildWikiPagesWithComments", 
			description="Retrieve all wiki pages with comments",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Wiki pages with comments", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPageWithComments"})
	public InfoTable GetChildWikiPagesWithComments( 
			@BrilabexServiceParameter(name="parentWikiPageId",description="Parent Wiki Page ID", baseType="STRING") String parentWikiPageId,
			@BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems ) throws Exception {
		
		if( parentWikiPageId == null ) parentWikiPageId = "";
		if( maxItems == null ) maxItems = 500.0D;
		
		// Parameter handling is the same as in GetChildWikiPages: an empty parent when none is
		// given and a 500 limit when none is given. Only the remote service name differs.
		ServiceDefinition def = getInstanceServiceDefinition("GetChildWikiPagesWithComments");
		ValueCollection params = new ValueCollection();
		
		params.put("parentWikiPageId", new StringPrimitive(parentWikiPageId));
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	
	// Fetches one page by ID. The WikiPages service mapping names it as the query service.
	@BrilabexServiceDefinition( 
			name="GetWikiPage", 
			description="Retrieve a specific wiki page",
			category="WikiPages")
	@BrilabexServiceResult(	name="result", 
			description="Wiki page", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPage"})
	public InfoTable GetWikiPage(@BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId ) throws Exception {
		
		// A null or empty ID throws, so the remote service is never asked for a page without an
		// ID.
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Wiki Page ID provided");
		}
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiPage");
		ValueCollection params = new ValueCollection();
		params.put("wikiPageId", new StringPrimitive(wikiPageId));
		
		return executeRemoteService(def, params, true);
	}
	
	// Fetches one page together with its comments. It applies the same ID check as GetWikiPage.
	@BrilabexServiceDefinition( 
			name="GetWikiPageWithComments", 
			description="Retrieve a specific wiki page with comments",
			category="WikiPages")
	@BrilabexServiceResult(	name="result", 
			description="Wiki page with comments", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPageWithComments"})
	public InfoTable GetWikiPageWithComments(@BrilabexServiceParameter(name="wikiPageId",description="Wiki page ID", baseType="STRING") String wikiPageId ) throws Exception {
		
		if( StringUtilities.isNullOrEmpty(wikiPageId) ) {
			throw new Exception("No Wiki Page ID provided");
		}
		
		ServiceDefinition def = getInstanceServiceDefinition("GetWikiPageWithComments");
		ValueCollection params = new ValueCollection();
		params.put("wikiPageId", new StringPrimitive(wikiPageId));
		
		return executeRemoteService(def, params, true);
	}

	
	// Searches pages by expression combined with the same optional filters as QueryWikiPages. A
	// null searchExpression leaves only the other filters and the limit in the request.
	@BrilabexServiceDefinition( 
			name="SearchWikiPages", 
			description="Retrieve all wiki pages based on a keyword/search expression and optional date range",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Matching entries", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPage"})
	public InfoTable SearchWikiPages( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
									 @BrilabexServiceParameter(name="searchExpression",description="Search expression", baseType="STRING") String searchExpression,
									 @BrilabexServiceParameter(name="tags",description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
									 @BrilabexServiceParameter(name="source",description="Source", baseType="STRING") String source,
									 @BrilabexServiceParameter(name="sourceTags",description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,														
									 @BrilabexServiceParameter(name="startDate",description="Start time", baseType="DATETIME") DateTime startDate,
									 @BrilabexServiceParameter(name="endDate",description="End time", baseType="DATETIME") DateTime endDate,
									 @BrilabexServiceParameter(name="withContent",description="With content", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean withContent
									) throws Exception {
		// A null limit is defaulted to 500.0 before any parameter is built.
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("SearchWikiPages");
		ValueCollection params = new ValueCollection();
	
		if( startDate != null ) params.put("startDate", new DatetimePrimitive(startDate));
		if( endDate != null ) params.put("endDate", new DatetimePrimitive(endDate));
		if( source != null ) params.put("source", new StringPrimitive(source));
		if( tags != null ) params.put("tags", new TagCollectionPrimitive(tags));
		if( searchExpression != null ) params.put("searchExpression", new StringPrimitive(searchExpression));
		if( withContent != null )params.put("withContent", new BooleanPrimitive(withContent));
		if( sourceTags != null ) params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
			
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Performs the same search and filter handling as SearchWikiPages, but runs the remote service
	// of the with-comments name.
	@BrilabexServiceDefinition( 
			name="SearchWikiPagesWithComments", 
			description="Retrieve all wiki pages based on a keyword/search expression and optional date range",
			category="Queries")
	@BrilabexServiceResult(	name="result", 
			description="Matching entries", 
			baseType="INFOTABLE",
			aspects={"dataShape:WikiPage"})
	public InfoTable SearchWikiPagesWithComments( @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
									 @BrilabexServiceParameter(name="searchExpression",description="Search expression", baseType="STRING") String searchExpression,
									 @BrilabexServiceParameter(name="tags",description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
									 @BrilabexServiceParameter(name="source",description="Source", baseType="STRING") String source,
									 @BrilabexServiceParameter(name="sourceTags",description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,														
									 @BrilabexServiceParameter(name="startDate",description="Start time", baseType="DATETIME") DateTime startDate,
									 @BrilabexServiceParameter(name="endDate",description="End time", baseType="DATETIME") DateTime endDate,
									 @BrilabexServiceParameter(name="withContent",description="With content", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean withContent
									) throws Exception {
		// A null limit defaults to 500.0, and each filter is sent only when non-null.
		if( maxItems == null ) maxItems = 500.0D;
		
		ServiceDefinition def = getInstanceServiceDefinition("SearchWikiPagesWithComments");
		ValueCollection params = new ValueCollection();
	
		if( startDate != null ) params.put("startDate", new DatetimePrimitive(startDate));
		if( endDate != null ) params.put("endDate", new DatetimePrimitive(endDate));
		if( source != null ) params.put("source", new StringPrimitive(source));
		if( tags != null ) params.put("tags", new TagCollectionPrimitive(tags));
		if( searchExpression != null ) params.put("searchExpression", new StringPrimitive(searchExpression));
		if( withContent != null )params.put("withContent", new BooleanPrimitive(withContent));
		if( sourceTags != null ) params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
			
		params.put("maxItems", new NumberPrimitive(maxItems));
		
		return executeRemoteService(def, params, true);
	}
	
	// Sends a rating for one entry and returns the number the remote service reports back.
	@BrilabexServiceDefinition( 
			name="RateContent", 
			description="Rate an entry given a specific entry ID",
			category="Rating")
	@BrilabexServiceResult(	name="Rating",		
			description="Rating",
			baseType="NUMBER")
	public Double RateContent( @BrilabexServiceParameter(name="entryId",description="Entry id", baseType="STRING") String entryId,
						@BrilabexServiceParameter(name="rating",description="Rating", baseType="NUMBER") Double rating
						) throws Exception {
		// Only null is rejected for both arguments. An empty entryId passes this check and is
		// sent, and the rating is not range-checked here.
		if( entryId == null ) {
			throw new Exception("No Entry ID provided");
		}
		if( rating == null ) {
			throw new Exception("No Rating provided");
		}
		ServiceDefinition def = getInstanceServiceDefinition("RateContent");
		ValueCollection params = new ValueCollection();
		
		params.put("entryId", new StringPrimitive(entryId));
		params.put("rating", new NumberPrimitive(rating));
		
		// The return value is cast to Double. A non-numeric return would throw a
		// ClassCastException, while a null return passes through as null.
		return (Double) executeRemoteService(def, params, true).getReturnValue();
	}
	
	// Asks the remote service to purge all pages. No parameters are sent and no event is raised.
	@BrilabexServiceDefinition( 
			name="PurgeWikiPages", 
			description="Purge all wiki pages",
			category="Maintenance")
	public void PurgeWikiPages() throws Exception {
		ServiceDefinition def = getInstanceServiceDefinition("PurgeWikiPages");
		ValueCollection params = new ValueCollection();
						
		executeRemoteService(def, params, true);
	}

	
	// Supplies feed entries for IFeed. A null identifier reads history across the whole wiki; any
	// other identifier, even an empty string, reads that page's history. numEntries is widened to
	// a Double, so 20 becomes a maxItems of 20.0. Because that Double is never null, the 500
	// default in the history services never applies on this path, and 0 is sent as 0.0.
	@Override
	public InfoTable getFeedEntries(String identifier, int numEntries)
			throws Exception {
		if( identifier == null ) return GetWikiHistory(new Double(numEntries)); 
		else return GetWikiPageHistory(identifier, new Double(numEntries));
	}


    // Returns the WikiPage relationship type name. This is the same name the change and comment
    // events pass, so feed items and events name the same type.
    @Override
    public String getItemEntityName() {
        return BrilabexRelationshipTypes.WikiPage.name();
    }
    
    // Returns the WikiPages relationship type name as the collection name for feed items.
    @Override
    public String getItemCollectionName() {
        return BrilabexRelationshipTypes.WikiPages.name();
    }


}

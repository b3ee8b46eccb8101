/*
 * Exposes a wiki as platform services for adding, updating, deleting and listing pages and their
 * threaded comments, plus ratings, page history and a feed. Storage goes through one WikiEngine
 * per instance, created with the field and bound to this thing's name and ID in initializeEntity,
 * then released in dispose. Write services look up their target, return a not-found
 * InvalidRequestException when it is missing, fill in defaults, hand the object to the engine and
 * then fire an entry event. Listing services walk the engine's page map, filter it, and build
 * InfoTable rows from each page's value collection plus a comment count and sometimes a nested
 * comment table, stopping at maxItems. The IFeed methods map feed requests onto the two history
 * services.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThingWithEvents;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.factories.data.WikiEngine;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Declares the Wiki shape and two service mappings that refer to services of this class by their
 * names as strings, so these strings must match the names in the service definitions below. The
 * Comments mapping has an empty list service, so listing comments goes through GetComments, which
 * takes a page ID.
 */
@BrilabexImplementedShapeDefinitions(shapes = {
	@BrilabexImplementedShapeDefinition(name = "Wiki")
})
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping(
			name = "WikiPages",
			description = "Entries",
			queryService = "GetWikiPage",
			deleteService = "DeleteWikiPage",
			listService = "GetWikiPages"),
		@BrilabexServiceMapping(
			name = "Comments",
			description = "Comments",
			queryService = "GetComment",
			deleteService = "DeleteComment",
			listService = "")
})
public class WikiThing extends DataThingWithEvents implements IFeed {
	public static final String PAGE_ADDED = "Added";
	public static final String PAGE_EDITED = "Edited";
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WikiThing.class);
	
	//The Wiki Engine
	protected WikiEngine _engine = new WikiEngine();
	
	// Runs the base initialization first and then gives the engine this thing's name and ID. The
	// engine object exists as soon as the field is set, but it is bound to this thing only here.
	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();
		// getName and getID are read only after super.initializeEntity has returned.
		_engine.initializeEngine(this.getName(),this.getID());
	}
	
	// Returns the same engine object held in the field. Some services below call the engine
	// through this getter and others use the field directly; both reach one instance.
	public WikiEngine getDataEngine() {
		return _engine;
	}
	
	@Override
	public void dispose() throws Exception {
		// Base disposal comes first; if it throws, the engine's dispose is not reached.
		super.dispose();
		_engine.dispose();		
	}
	
	// Adds a comment either directly under a page or as a reply to an existing comment. Timestamp
	// defaults to now, source to the caller's name and tags to an empty collection. The new
	// comment's container is this thing and its entry is the page. Its parent is the existing
	// comment when wikiCommentId is non-empty, otherwise the page. After the engine stores it, a
	// comment event fires and the engine's new comment ID is returned.
	@BrilabexServiceDefinition(
		name = "AddComment", 
		description = "Add a comment to an existing page or comment",
		category = "Comments"
		)
	@BrilabexServiceResult(
			name = "result",
			description = "Created wiki comment ID",
			baseType = "STRING")	
	public String AddComment(
			@BrilabexServiceParameter(
				name = "wikiPageId",
				description = "Wiki page ID",
				baseType = "STRING") String wikiPageId,
			@BrilabexServiceParameter(
				name = "wikiCommentId",
				description = "Existing wiki comment ID (optional)",
				baseType = "STRING") String wikiCommentId,
			@BrilabexServiceParameter(
				name = "timestamp",
				description = "Date and time for wiki comment",
				baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
				name = "location",
				description = "Location of the entry",
				baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(
				name = "source",
				description = "Source of the entry (person/thing)",
				baseType = "STRING") String source,
			@BrilabexServiceParameter(
				name = "sourceType",
				description = "Source type (optional)",
				baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(
				name = "content",
				description = "Content of the entry",
				baseType = "STRING") String content,
			@BrilabexServiceParameter(
				name = "tags",
				description = "Tags for the entry",
				baseType = "TAGS",
				aspects = "tagType:DataTags") TagCollection tags
			) throws Exception {
		
		// The page is checked before anything is built, so a bad page ID is reported as not found
		// even when the parent comment ID is also bad.
		WikiPage wikiPage = _engine.getWikiPageByID(wikiPageId);
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		if(timestamp == null) timestamp = new DateTime();
		
		// A null or empty source is replaced by the name of the current caller, read from the
		// thread-local security context.
		if(StringUtilities.isNullOrEmpty(source)) {
			source = ThreadLocalContext.getSecurityContext().getName();
		}
		
		if(tags == null) tags = new TagCollection();
		
		// assignValues receives the defaulted timestamp, source and tags from the lines above, so
		// none of them reach it as null from this method.
		Comment wikiComment = new Comment();
		wikiComment.assignValues(source, sourceType, location, timestamp, tags);
		wikiComment.setContent(content);
		wikiComment.setContainerID(this.getID());
		// The entry ID always points at the page, even for a reply, so comments nested at any
		// depth still belong to their page.
		wikiComment.setEntryID(wikiPage.getID());
		
		// Both null and "" count as no parent comment, so either produces a comment directly under
		// the page.
		if(StringUtilities.isNonEmpty(wikiCommentId)) {
			//Get the comment so we can set the parentID
			Comment existingComment = _engine.getCommentByID(wikiCommentId);
			// An unknown parent comment gives a plain Exception, not the not-found
			// InvalidRequestException used for a missing page.
			if(existingComment == null) throw new Exception("Invalid Wiki Comment");
			// The parent ID is read back from the stored comment instead of copying the argument.
			wikiComment.setParentID(existingComment.getID());
			// The engine stores the comment before the event fires, because the event needs the
			// comment ID that only storing produces.
			String commentId = this.getDataEngine().addComment(this, wikiComment);
			
			// The event carries the page type name, the page ID, the new comment ID and the parent
			// comment ID as it was passed in.
			EntryChangeEventHelper.triggerEntryCommentEvent(this, BrilabexRelationshipTypes.WikiPage.name(), wikiPageId, commentId, wikiCommentId);
			
			return commentId;
		}
		else {
			// A comment directly under a page uses the page ID as its parent, the same value that
			// was set as its entry ID.
			wikiComment.setParentID(wikiPage.getID());
			
			String commentId = this.getDataEngine().addComment(this, wikiComment);

			// In this branch wikiCommentId is null or empty and is passed to the event unchanged.
			EntryChangeEventHelper.triggerEntryCommentEvent(this, BrilabexRelationshipTypes.WikiPage.name(), wikiPageId, commentId, wikiCommentId);
			return commentId;
		}		
	}
	
	// Loads a comment by ID, overwrites its metadata with the given arguments, replaces its
	// content only when content is non-null, and saves it through the engine. Unlike AddComment it
	// applies no defaults for timestamp, source or tags, and it fires no event.
	@BrilabexServiceDefinition(
		name = "UpdateComment", 
		description = "Update a comment with a specific comment ID",
		category = "Comments"
		)
	public void UpdateComment(
			@BrilabexServiceParameter(
				name = "wikiCommentId",
				description = "Existing wiki comment ID (optional)",
				baseType = "STRING") String wikiCommentId,
			@BrilabexServiceParameter(
				name = "timestamp",
				description = "Date and time for wiki comment",
				baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
				name = "location",
				description = "Location of the entry",
				baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(
				name = "source",
				description = "Source of the entry (person/thing)",
				baseType = "STRING") String source,
			@BrilabexServiceParameter(
				name = "sourceType",
				description = "Source type (optional)",
				baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(
				name = "content",
				description = "Content of the entry",
				baseType = "STRING") String content,
			@BrilabexServiceParameter(
				name = "tags",
				description = "Tags for the entry",
				baseType = "TAGS",
				aspects = "tagType:DataTags") TagCollection tags
			) throws Exception {
		//Update a wiki comment
		
		Comment wikiComment = _engine.getCommentByID(wikiCommentId);
		if(wikiComment == null) throw new InvalidRequestException("CommentID " + wikiCommentId + " Does Not Exist",StatusCode.STATUS_NOT_FOUND);
		
		wikiComment.overwriteValues(source, sourceType, location, timestamp, tags);
		// A null content keeps the stored text, while an empty string replaces it with empty text.
		if(content != null) wikiComment.setContent(content);
		
		// The comment object from the lookup is the one that gets modified and saved.
		_engine.updateCommentInternal(wikiComment);
	}
	
	// Returns the comments of one page as a Comment-shaped table. The page must exist; the engine
	// builds the table.
	@BrilabexServiceDefinition(
		name = "GetComments", 
		description = "Get a list of comments for a specific wiki page",
		category = "Comments"
		)
	@BrilabexServiceResult(
			name = "result",
			description = "Wiki comments",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Comment" })
	public InfoTable GetComments(
		@BrilabexServiceParameter(
				name = "wikiPageId",
				description = "Wiki page ID",
				baseType = "STRING") String wikiPageId
		) throws Exception {
		
		WikiPage wikiPage = _engine.getWikiPageByID(wikiPageId);
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		// The page object, not the ID string, is passed to the engine.
		return this.getDataEngine().getComments(wikiPage);
	}
	
	// Unlike the other comment services, this one does not check the ID first; the engine's
	// getCommentAsInfoTable decides what an unknown ID returns.
	@BrilabexServiceDefinition(
		name = "GetComment", 
		description = "Retrieve a specific wiki comment (by id)",
		category = "Comments"
		)
	@BrilabexServiceResult(
			name = "result",
			description = "Wiki comment",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Comment" })
	public InfoTable GetComment(
		@BrilabexServiceParameter(
				name = "wikiCommentId",
				description = "Wiki comment id",
				baseType = "STRING") String wikiCommentId
		) throws Exception {	
	
		return this.getDataEngine().getCommentAsInfoTable(wikiCommentId);
	}
	
	// Deletes one comment after confirming that it exists. Unlike DeleteWikiPage, no entry event
	// is fired.
	@BrilabexServiceDefinition(
		name = "DeleteComment", 
		description = "Delete a comment from an existing page with a specific comment ID",
		category = "Comments"
		)
	public void DeleteComment(
			@BrilabexServiceParameter(
				name = "wikiCommentId",
				description = "Existing wiki comment ID (optional)",
				baseType = "STRING") String wikiCommentId
			) throws Exception {
		Comment wikiComment = _engine.getCommentByID(wikiCommentId);
		if(wikiComment == null) throw new InvalidRequestException("Wiki Comment [" + wikiCommentId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		_engine.deleteCommentInternal(wikiComment);
	}
	
	// Creates a page. The title must be non-null and must not already be found by
	// lookupWikiPageByTitle. Source, type, location, timestamp and tags go to assignValues exactly
	// as received. Parent ID and content are stored as "" when null, and an "Add" event fires with
	// the ID the engine returns.
	@BrilabexServiceDefinition(
		name = "AddWikiPage", 
		description = "Add a new wiki page",
		category = "WikiPages"
		)
	@BrilabexServiceResult(
				name = "result",
				description = "Created wiki page ID",
				baseType = "STRING")	
	public String AddWikiPage(
			@BrilabexServiceParameter(
				name = "parentWikiPageId",
				description = "Parent Wiki Page ID",
				baseType = "STRING") String parentWikiPageId,
			@BrilabexServiceParameter(
				name = "title",
				description = "Wiki page title",
				baseType = "STRING") String title,
			@BrilabexServiceParameter(
				name = "timestamp",
				description = "Date and time for wiki entry",
				baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
				name = "location",
				description = "Location of the entry",
				baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(
				name = "source",
				description = "Source of the entry (person/thing)",
				baseType = "STRING") String source,
			@BrilabexServiceParameter(
				name = "sourceType",
				description = "Source type (optional)",
				baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(
				name = "content",
				description = "Content of the entry",
				baseType = "STRING") String content,
			@BrilabexServiceParameter(
				name = "tags",
				description = "Tags for the entry",
				baseType = "TAGS",
				aspects = "tagType:DataTags") TagCollection tags
			) throws Exception {
		
		//We can have a blank parent, but we need a title
		if(title == null) throw new Exception("No title was provided");
		
		//See if we already have a page with this title
		WikiPage wikiPage = _engine.lookupWikiPageByTitle(title);
		// The duplicate check runs before the page object is created, so a repeated title raises a
		// plain Exception and nothing is stored.
		if(wikiPage != null) throw new Exception("A Wiki page titled [" + title + "] already exists");
		
		wikiPage = new WikiPage();
		// The container ID ties the page to this wiki thing, as AddComment does for comments.
		wikiPage.setContainerID(this.getID());
		
		wikiPage.assignValues(source, sourceType, location, timestamp, tags);
		
		//Make sure that the parentID is not null
		if(parentWikiPageId == null) parentWikiPageId = "";
		// Content is stored as "" instead of null, so a page created here always has a content
		// value.
		if(content == null) content = "";
		
		// A parent ID of "" marks a top-level page. GetChildWikiPages turns a null argument into
		// "" and matches parent IDs with equals, so these pages are what it returns when no parent
		// is given.
		wikiPage.setParentID(parentWikiPageId);
		wikiPage.setTitle(title);
		wikiPage.setContent(content);
		
		// The engine produces the page ID, which is then used both for the event and as the return
		// value.
		String wikiPageId = _engine.addWikiPageInternal(wikiPage);
		
		// The event fires only after the engine call returns, so it refers to a stored page.
		EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.WikiPage.name(), "Add", wikiPageId);
		
		return wikiPageId;
	}
	
	// Decides between update and create by title. If lookupWikiPageByTitle finds a page,
	// UpdateWikiPage is called with that page's ID; otherwise AddWikiPage is called. For example,
	// if a page titled Intro exists with ID p1, the call updates p1 and returns p1; if no such
	// page exists, a new page is created and its new ID is returned.
	@BrilabexServiceDefinition(
		name = "AddOrUpdateWikiPage", 
		description = "Add or update a wiki page",
		category = "WikiPages"
		)
	@BrilabexServiceResult(
				name = "result",
				description = "Created wiki page ID",
				baseType = "STRING")	
	public String AddOrUpdateWikiPage(
			@BrilabexServiceParameter(
				name = "parentWikiPageId",
				description = "Parent Wiki Page ID",
				baseType = "STRING") String parentWikiPageId,
			@BrilabexServiceParameter(
				name = "title",
				description = "Wiki page title",
				baseType = "STRING") String title,
			@BrilabexServiceParameter(
				name = "timestamp",
				description = "Date and time for wiki entry",
				baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
				name = "location",
				description = "Location of the entry",
				baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(
				name = "source",
				description = "Source of the entry (person/thing)",
				baseType = "STRING") String source,
			@BrilabexServiceParameter(
				name = "sourceType",
				description = "Source type (optional)",
				baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(
				name = "content",
				description = "Content of the entry",
				baseType = "STRING") String content,
			@BrilabexServiceParameter(
				name = "tags",
				description = "Tags for the entry",
				baseType = "TAGS",
				aspects = "tagType:DataTags") TagCollection tags
			) throws Exception {
			
		//We need a title
		if(title == null) throw new Exception("No title was provided");
		
		//See if we already have a page with this title
		WikiPage wikiPage = _engine.lookupWikiPageByTitle(title);
		
		//Make sure that the parentID is not null for a new page
		if(wikiPage == null && parentWikiPageId == null) parentWikiPageId = "";
		
		// For an existing page the parent ID is passed on as received, so a null parent leaves the
		// page's current parent in place instead of moving the page to the top level.
		if(wikiPage != null) {
			//Already had existing page, update it
			return UpdateWikiPage(wikiPage.getID(), parentWikiPageId, title, timestamp, location, source, sourceType, content, tags);
		}
		else {
			// AddWikiPage runs its own title check again; it passes here because the lookup just
			// before found nothing.
			return AddWikiPage(parentWikiPageId, title, timestamp, location, source, sourceType, content, tags);		
		}
		
	}
	
	// Loads a page by ID and applies the arguments as a partial update. Source is always passed to
	// assignSource; every other field changes only when its argument is non-null, so null means
	// keep the current value. The engine saves the page, an "Update" event fires, and the page's
	// ID is returned.
	@BrilabexServiceDefinition(
		name = "UpdateWikiPage", 
		description = "Update the wiki page (by name)",
		category = "WikiPages"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki Page ID",
		baseType = "STRING")
	public String UpdateWikiPage(
			@BrilabexServiceParameter(
				name = "wikiPageId",
				description = "Wiki page ID",
				baseType = "STRING") String wikiPageId,
			@BrilabexServiceParameter(
				name = "parentWikiPageId",
				description = "Parent Wiki Page ID",
				baseType = "STRING") String parentWikiPageId,
			@BrilabexServiceParameter(
				name = "title",
				description = "Wiki entry title",
				baseType = "STRING") String title,
			@BrilabexServiceParameter(
				name = "timestamp",
				description = "Date and time for wiki entry",
				baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
				name = "location",
				description = "Location of the entry",
				baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(
				name = "source",
				description = "Source of the entry (person/thing)",
				baseType = "STRING") String source,
			@BrilabexServiceParameter(
				name = "sourceType",
				description = "Source type (optional)",
				baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(
				name = "content",
				description = "Content of the entry",
				baseType = "STRING") String content,
			@BrilabexServiceParameter(
				name = "tags",
				description = "Tags for the entry",
				baseType = "TAGS",
				aspects = "tagType:DataTags") TagCollection tags
			) throws Exception {
		
		WikiPage wikiPage = _engine.getWikiPageByID(wikiPageId);
		
		//Verify that the page exists
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		// Source is the one field handed over even when null; what happens to the stored source in
		// that case depends on assignSource.
		wikiPage.assignSource(source);
		if(timestamp != null) wikiPage.setTimestamp(timestamp);
		if(location != null) wikiPage.setLocation(location);
		if(tags != null) wikiPage.setTags(tags);		
		// The title is replaced without the duplicate check that AddWikiPage makes.
		if(title != null) wikiPage.setTitle(title);
		if(content != null) wikiPage.setContent(content);
		// A non-null parent replaces the current one; "" makes the page top-level, following the
		// convention AddWikiPage uses.
		if(parentWikiPageId != null) wikiPage.setParentID(parentWikiPageId);
		
		// The page is saved before the event fires, so listeners see the updated page.
		_engine.updateWikiPageInternal(wikiPage);
		EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.WikiPage.name(), "Update", wikiPageId);
		
		// Returning the page's own ID lets AddOrUpdateWikiPage give the same type of result for
		// both of its branches.
		return wikiPage.getID();
	}
	
	// Deletes a page after confirming that it exists, then fires a "Delete" event with the
	// requested ID. Any handling of the page's comments or child pages is left to the engine.
	@BrilabexServiceDefinition(
		name = "DeleteWikiPage", 
		description = "Delete a wiki page (by name)",
		category = "WikiPages"
		)
	public void DeleteWikiPage(
			@BrilabexServiceParameter(
				name = "wikiPageId",
				description = "Wiki page ID",
				baseType = "STRING") String wikiPageId
			) throws Exception {
		
		WikiPage wikiPage = _engine.getWikiPageByID(wikiPageId);
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		//Delete the page
		_engine.deleteWikiPageInternal(wikiPage);
		
		//Trigger Event
		EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.WikiPage.name(), "Delete", wikiPageId);
	}
	
	// Deletes one history record by ID, with a not-found error when it is missing. It has no
	// service annotation, so only Java callers reach it, and it fires no event.
	public void deleteWikiHistory(String wikiHistoryId) throws Exception {
		WikiHistory wikiHistory = _engine.getWikiHistoryByID(wikiHistoryId);
		if(wikiHistory == null) throw new InvalidRequestException("Wiki History [" + wikiHistoryId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		_engine.deleteWikiHistoryInternal(wikiHistory);
	}
	
	// Returns history records for one page. Both arguments go straight to the engine; unlike the
	// query services below, a null maxItems is not replaced with 500 here.
	@BrilabexServiceDefinition(
			name = "GetWikiPageHistory", 
			category = "WikiHistory",
			description = "Retrieve wiki history (all pages)"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki history",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiHistory" }
		)
	public InfoTable GetWikiPageHistory(
			@BrilabexServiceParameter(
					name = "wikiPageId",
					description = "Wiki page ID",
					baseType = "STRING"
				) String wikiPageId,
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			) Double maxItems
		) throws Exception {
		
		return _engine.getWikiPageHistory(wikiPageId, maxItems);
	}
	
	// Returns history records across all pages, limited by maxItems as handled by the engine.
	// getFeedEntries calls this when no identifier is given.
	@BrilabexServiceDefinition(
			name = "GetWikiHistory", 
			category = "WikiHistory",
			description = "Retrieve wiki history (all pages)"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki history",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiHistory" }
		)
	public InfoTable GetWikiHistory(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
				) Double maxItems
		) throws Exception {
		
		return _engine.getWikiHistory(maxItems);
	}
	
	// Lists pages that pass up to four filters, applied in this order: timestamp inside the start
	// and end dates, source equal to the given source ignoring case, page tags matching the data
	// tags, and the source's model tags matching sourceTags. A filter is skipped when its argument
	// is empty. Each page that passes becomes a row with a comment count and, when withContent is
	// false, without content. Any failure is rethrown as a plain Exception carrying only the
	// message, so a not-found status code is lost. SearchWikiPages also uses this.
	@BrilabexServiceDefinition(
		name = "QueryWikiPages",
		category = "Queries",
		description = "Retrieve all wiki pages that were modified within an optional date/time range and/or contain a specific set of tags"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPage" })
	public InfoTable QueryWikiPages(
			@BrilabexServiceParameter(
				name = "maxItems", 
				description = "Maximum number of items to return", 
				baseType = "NUMBER",
				aspects = { "defaultValue:500" }
			) Double maxItems,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags", 
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
				) TagCollection tags,
			@BrilabexServiceParameter(
				name = "source",
				description = "Original source/author of the page", 
				baseType = "STRING"
			) String source,
			@BrilabexServiceParameter(
				name = "sourceTags", 
				description = "Source Tags", 
				baseType = "TAGS",
				aspects = { "tagType:ModelTags" }
			) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			) DateTime endDate,
			@BrilabexServiceParameter(
					name = "withContent",
					description = "With content",
					baseType = "BOOLEAN",
					aspects = { "defaultValue:true" }
			) Boolean withContent
		) throws Exception {
		// The table is created before the loop, so when no page passes the filters an empty table
		// with the WikiPage columns is returned.
		InfoTable wikiEntries =  InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiPage);
		try {
			if(maxItems == null) maxItems = new Double(500);
			
			// The timespan is built from both dates even when one or both are null;
			// containsInstant decides how an open end is treated.
			Timespan timespan = new Timespan(startDate,endDate,"");
			
			int nItemCount = 0;
			// The pages come in the order of the engine map's values. The withContent flag is
			// passed to the engine and is also used below to remove content from each row.
			for(WikiPage wikiPage : this._engine.getAllWikiPages(withContent).values()) {
				//Step 1, is this entry in our valid timespan
				if(timespan != null && !timespan.containsInstant(wikiPage.getTimestamp())) continue;
				
				//Step 2 also check source if it is not empty
				if(StringUtilities.isNonEmpty(source)) {
					// equalsIgnoreCase is called on the filter value, so a page with a null source
					// is skipped instead of throwing; for example "admin" matches a page whose
					// source is "Admin".
					if(!source.equalsIgnoreCase(wikiPage.getSource())) continue;
				}
				
				//Step 3, see if the tags match
				if(tags != null && tags.size() > 0) {
					// The page's tags are compared with the requested tags; the rules for a match
					// belong to TagCollection.matches.
					if(!wikiPage.getTags().matches(tags))
						continue;
				}
						
				//Step 4, see if the source tags match
				if(sourceTags != null && sourceTags.size() > 0) {
					// Source tags are checked on the entity that wrote the page, not on the page
					// itself. The source name is resolved through
					// ContributionUtilities.findSource, and a page is dropped when its source is
					// null or cannot be resolved.
					String entrySource = wikiPage.getSource();
					if(entrySource == null) continue;
					else {
						RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
						if(sourceThing == null) continue;
						if(!sourceThing.getTags().matches(sourceTags)) continue;  //If the tags don't match, bail
					}
				}
				
				// A row starts as the page's own value collection, so its columns are whatever
				// toValueCollection produces.
				ValueCollection values = wikiPage.toValueCollection();
				
				try {
					// If counting comments fails, the page is kept and "count" gets a default
					// IntegerPrimitive instead of ending the whole query.
					values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
				}
				catch(Exception eComments) {
					values.put("count", new IntegerPrimitive());
				}
				// Content is removed from each row after the row is built, so the table keeps the
				// column but these rows leave it unset.
				if(withContent == false) {
					values.remove("content");
				}
				
				wikiEntries.addRow(values);
				
				nItemCount++;
				// The limit is checked after a row is added, and nItemCount is compared with the
				// Double maxItems. With maxItems 2.5 the loop stops after 3 rows (2 >= 2.5 is
				// false, 3 >= 2.5 is true), and with 0 it stops after 1 row.
				if(nItemCount >= maxItems) {
					return wikiEntries;
				}
			}
			
			// Reached when the pages run out before the limit is met.
			return wikiEntries;
		}
		catch(Exception ex) {
			// Only the original message is kept, behind the prefix "Unable to get wiki entries: ".
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}		
	}

	// Uses the same four filters, content removal and limit as QueryWikiPages, but builds rows of
	// the WikiPageWithComments shape. Each row also holds a nested table of the page's comments
	// from the engine, next to the count. SearchWikiPagesWithComments uses this when there is no
	// real search expression.
	@BrilabexServiceDefinition(
		name = "QueryWikiPagesWithComments",
		category = "Queries",
		description = "Retrieve all wiki pages that were modified within an optional date/time range and/or contain a specific set of tags"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPageWithComments" })
	public InfoTable QueryWikiPagesWithComments(
			@BrilabexServiceParameter(
				name = "maxItems", 
				description = "Maximum number of items to return", 
				baseType = "NUMBER",
				aspects = { "defaultValue:500" }
			) Double maxItems,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags", 
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
				) TagCollection tags,
			@BrilabexServiceParameter(
				name = "source",
				description = "Original source/author of the page", 
				baseType = "STRING"
			) String source,
			@BrilabexServiceParameter(
				name = "sourceTags", 
				description = "Source Tags", 
				baseType = "TAGS",
				aspects = { "tagType:ModelTags" }
			) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			) DateTime endDate,
			@BrilabexServiceParameter(
					name = "withContent",
					description = "With content",
					baseType = "BOOLEAN",
					aspects = { "defaultValue:true" }
			) Boolean withContent
		) throws Exception {
		// This table is created from a data shape name, whereas QueryWikiPages creates its table
		// from the WikiPage relationship type.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");
		try {
			if(maxItems == null) maxItems = new Double(500);
			
			Timespan timespan = new Timespan(startDate,endDate,"");
			
			int nItemCount = 0;
			for(WikiPage wikiPage : this._engine.getAllWikiPages(withContent).values()) {
				//Step 1, is this entry in our valid timespan
				if(timespan != null && !timespan.containsInstant(wikiPage.getTimestamp())) continue;
				
				//Step 2 also check source if it is not empty
				if(StringUtilities.isNonEmpty(source)) {
					if(!source.equalsIgnoreCase(wikiPage.getSource())) continue;
				}
				
				//Step 3, see if the tags match
				if(tags != null && tags.size() > 0) {
					if(!wikiPage.getTags().matches(tags))
						continue;
				}
						
				//Step 4, see if the source tags match
				if(sourceTags != null && sourceTags.size() > 0) {
					String entrySource = wikiPage.getSource();
					if(entrySource == null) continue;
					else {
						RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
						if(sourceThing == null) continue;
						if(!sourceThing.getTags().matches(sourceTags)) continue;  //If the tags don't match, bail
					}
				}
				
				ValueCollection values = wikiPage.toValueCollection();
				
				// Unlike the count, fetching the nested comments has no local catch; a failure
				// here ends the whole query through the outer catch.
				values.put("comments", new InfoTablePrimitive(this.getDataEngine().getComments(wikiPage)));
				
				if(withContent == false) {
					values.remove("content");
				}
				
				try {
					// The count comes from a separate engine call, not from the nested comment
					// table put in just before.
					values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
				}
				catch(Exception eComments) {
					values.put("count", new IntegerPrimitive());
				}

				wikiEntries.addRow(values);
				
				nItemCount++;
				if(nItemCount >= maxItems) {
					return wikiEntries;
				}
			}
			
			// Reached when the pages run out before maxItems rows have been added.
			return wikiEntries;
		}
		catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}		
	}
	
	// Returns only id, parentId and title for pages whose timestamp is inside the date range and
	// whose tags match. The engine is asked for pages with the flag false, and there are no source
	// or source-tag filters. Unlike QueryWikiPages, the tag check is not skipped for null or empty
	// tags; the argument is passed to matches as it is.
	@BrilabexServiceDefinition(
		name = "QueryWikiPageTitles",
		category = "Queries",
		description = "Retrieve all wiki page titles that were modified within an optional date/time range and/or contain a specific set of tags"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPageList" })
	public InfoTable QueryWikiPageTitles(
			@BrilabexServiceParameter(
				name = "maxItems", 
				description = "Maximum number of items to return", 
				baseType = "NUMBER",
				aspects = { "defaultValue:500" }
				) Double maxItems,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags", 
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
					) TagCollection tags,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
					) DateTime endDate
		) throws Exception {
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageList");
		try {
			if(maxItems == null) maxItems = new Double(500);
			
			Timespan timespan = new Timespan(startDate,endDate,"");
			// tagsToCompare refers to the same collection that was passed in, not to a copy.
			TagCollection tagsToCompare = tags;
			
			int nItemCount = 0;
			for(WikiPage wikiPage : this._engine.getAllWikiPages(false).values()) {
				// Inclusion starts as true and is then set by the timespan test; the tag test
				// below runs only for pages that are inside the range.
				boolean bIncludeEntry = true;
				if(timespan != null) {
					bIncludeEntry = timespan.containsInstant(wikiPage.getTimestamp());
				}
						
				//Check that the tag sets match
				if(bIncludeEntry && wikiPage.getTags().matches(tagsToCompare)) {
					// Only three fields are copied into a new collection, so this listing computes
					// no comment count and carries no content.
					ValueCollection values = new ValueCollection();
					
					values.put("id", new StringPrimitive(wikiPage.getID()));
					values.put("parentId", new StringPrimitive(wikiPage.getParentID()));
					values.put("title", new StringPrimitive(wikiPage.getTitle()));
					
					wikiEntries.addRow(values);
					
					nItemCount++;
					if(nItemCount >= maxItems) {
						// Only pages that pass the filters count toward maxItems, and the limit is
						// checked after each row is added, as in QueryWikiPages.
						return wikiEntries;
					}
				}
			}
			
			return wikiEntries;
		}
		catch(Exception ex) {
			// This listing's failures use their own message prefix, which is different from the
			// page queries.
			throw new Exception("Unable to query wiki page names: " + ex.getMessage());
		}		
	}	
	
	// Returns the titles of all pages. The engine handles maxItems, including a null value.
	@BrilabexServiceDefinition(
		name = "GetWikiPageTitles",
		category = "Queries",
		description = "Retrieve all wiki page titles"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki page titles",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPageList" })
	public InfoTable GetWikiPageTitles(
				@BrilabexServiceParameter(
						name = "maxItems", 
						description = "Maximum number of items to return", 
						baseType = "NUMBER",
						aspects = { "defaultValue:500" }
						) Double maxItems
			) throws Exception {
					
			return _engine.getWikiPageTitles(maxItems);
	}
	
	// Lists all pages with content and a comment count, without filters, up to maxItems (500 when
	// null). This is the list service named in the WikiPages mapping above.
	@BrilabexServiceDefinition(
		name = "GetWikiPages",
		category = "Queries",
		description = "Retrieve all wiki pages"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPage" })
	public InfoTable GetWikiPages(
				@BrilabexServiceParameter(
						name = "maxItems", 
						description = "Maximum number of items to return", 
						baseType = "NUMBER",
						aspects = { "defaultValue:500" }
						) Double maxItems
			) throws Exception {
							
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiPage);
		try {
			if(maxItems == null) maxItems = new Double(500);
			
			int nItemCount = 0;
			// true asks the engine for pages with their content, since these rows keep the content
			// column.
			for(WikiPage wikiPage : this._engine.getAllWikiPages(true).values()) {
				ValueCollection values = wikiPage.toValueCollection();
				
				try {
					values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
				}
				catch(Exception eComments) {
					// A failed count gives a default value for this row only; the page is still
					// listed.
					values.put("count", new IntegerPrimitive());
				}

				wikiEntries.addRow(values);
				
				nItemCount++;
				if(nItemCount >= maxItems) {
					return wikiEntries;
				}
			}
			
			return wikiEntries;
		}
		catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}		
	}
	
	// Like GetWikiPages, but the rows use the WikiPageWithComments shape and also carry each
	// page's comments as a nested table.
	@BrilabexServiceDefinition(
		name = "GetWikiPagesWithComments",
		category = "Queries",
		description = "Retrieve all wiki pages with comments"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages with comments",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPageWithComments" })
	public InfoTable GetWikiPagesWithComments(
				@BrilabexServiceParameter(
						name = "maxItems", 
						description = "Maximum number of items to return", 
						baseType = "NUMBER",
						aspects = { "defaultValue:500" }
						) Double maxItems
			) throws Exception {
					
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");
		try {
			if(maxItems == null) maxItems = new Double(500);
			
			int nItemCount = 0;
			for(WikiPage wikiPage : this._engine.getAllWikiPages(true).values()) {
				ValueCollection values = wikiPage.toValueCollection();
				
				try {
					values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
				}
				catch(Exception eComments) {
					values.put("count", new IntegerPrimitive());
				}
				// Fetching comments here has no local catch, unlike the count just above, so a
				// failure ends the listing with the wrapped message.
				values.put("comments", new InfoTablePrimitive(this.getDataEngine().getComments(wikiPage)));				
				wikiEntries.addRow(values);
				
				nItemCount++;
				if(nItemCount >= maxItems) {
					return wikiEntries;
				}
			}
			
			return wikiEntries;
		}
		catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}			
	}
	
	// Returns the stored parent ID of a page; for a top-level page created by AddWikiPage this is
	// "".
	@BrilabexServiceDefinition(
		name = "GetParentWikiPage",
		category = "Queries",
		description = "Retrieve the parent wiki page ID"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Parent wiki page id",
		baseType = "STRING")
	public String GetParentWikiPage(
			@BrilabexServiceParameter(
					name = "wikiPageId", 
					description = "Wiki page ID", 
					baseType = "STRING"
				) String wikiPageId
		) throws Exception {
			
		WikiPage wikiPage = this._engine.getWikiPageByID(wikiPageId);
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);

		return wikiPage.getParentID();
	}
	
	// Lists only the direct children of one page by comparing each page's stored parent ID exactly
	// with the argument. A null argument becomes "", which lists the top-level pages. For example,
	// with page A (parent "") and page B (parent A's ID), a null argument returns A, and A's ID
	// returns B; grandchildren are not included.
	@BrilabexServiceDefinition(
		name = "GetChildWikiPages",
		category = "Queries",
		description = "Retrieve all wiki pages"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPage" })
	public InfoTable GetChildWikiPages(
				@BrilabexServiceParameter(
						name = "parentWikiPageId",
						description = "Parent Wiki Page ID",
						baseType = "STRING") String parentWikiPageId,
				@BrilabexServiceParameter(
						name = "maxItems", 
						description = "Maximum number of items to return", 
						baseType = "NUMBER",
						aspects = { "defaultValue:500" }
						) Double maxItems
			) throws Exception {
					
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiPage);
		
		//Handle null strings 
		if(parentWikiPageId == null) parentWikiPageId = "";
		
		try {
			if(maxItems == null) maxItems = new Double(500);
			
			int nItemCount = 0;
			for(WikiPage wikiPage : this._engine.getAllWikiPages(true).values()) {
				// The match is exact and case-sensitive. AddWikiPage stores "" instead of null, so
				// pages created through it always have a parent ID to compare.
				if(wikiPage.getParentID().equals(parentWikiPageId)) {
					ValueCollection values = wikiPage.toValueCollection();
					
					try {
						values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
					}
					catch(Exception eComments) {
						values.put("count", new IntegerPrimitive());
					}

					wikiEntries.addRow(values);
					
					// Only matching children count toward maxItems.
					nItemCount++;
					if(nItemCount >= maxItems) {
						return wikiEntries;
					}
				}
			}
			
			return wikiEntries;
		}
		catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}		
	}
	
	// Like GetChildWikiPages, but with the WikiPageWithComments shape and a nested comment table
	// for each direct child.
	@BrilabexServiceDefinition(
		name = "GetChildWikiPagesWithComments",
		category = "Queries",
		description = "Retrieve all wiki pages with comments"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki pages with comments",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPageWithComments" })
	public InfoTable GetChildWikiPagesWithComments(
				@BrilabexServiceParameter(
						name = "parentWikiPageId", 
						description = "Parent Wiki Page ID", 
						baseType = "STRING") String parentWikiPageId, 
				@BrilabexServiceParameter(
						name = "maxItems", 
						description = "Maximum number of items to return", 
						baseType = "NUMBER",
						aspects = { "defaultValue:500" }
						) Double maxItems
			) throws Exception {
				
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");

		//Handle null strings 
		if(parentWikiPageId == null) parentWikiPageId = "";

		try {
			if(maxItems == null) maxItems = new Double(500);
			
			int nItemCount = 0;
			for(WikiPage wikiPage : this._engine.getAllWikiPages(true).values()) {
				if(wikiPage.getParentID().equals(parentWikiPageId)) {
					ValueCollection values = wikiPage.toValueCollection();
					
					try {
						values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
					}
					catch(Exception eComments) {
						values.put("count", new IntegerPrimitive());
					}
					// The comment fetch has no local catch, unlike the count above it.
					values.put("comments", new InfoTablePrimitive(this.getDataEngine().getComments(wikiPage)));				
					wikiEntries.addRow(values);
					
					nItemCount++;
					if(nItemCount >= maxItems) {
						return wikiEntries;
					}
				}
			}
			
			return wikiEntries;
		}
		catch(Exception ex) {
			throw new Exception("Unable to get wiki entries: " + ex.getMessage());
		}			
	}
	
	// Returns a one-row table for one page, with its comment count, or a not-found error when the
	// page is missing. This is the query service named in the WikiPages mapping.
	@BrilabexServiceDefinition(
		name = "GetWikiPage",
		category = "WikiPages",
		description = "Retrieve a specific wiki page"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki page",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPage" })
	public InfoTable GetWikiPage(
			@BrilabexServiceParameter(
					name = "wikiPageId", 
					description = "Wiki page ID", 
					baseType = "STRING") String wikiPageId
		) throws Exception {
		// The table is created before the lookup, but a missing page throws before any row is
		// added.
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.WikiPage);

		WikiPage wikiPage = this._engine.getWikiPageByID(wikiPageId);
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		ValueCollection values = wikiPage.toValueCollection();
		
		// A failure while counting gives a default count instead of failing the whole request.
		try {
			values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
		}
		catch(Exception eComments) {
			values.put("count", new IntegerPrimitive());
		}

		wikiEntries.addRow(values);
		
		return wikiEntries;
	}
	
	// Like GetWikiPage, but the row uses the WikiPageWithComments shape and also holds the page's
	// comments.
	@BrilabexServiceDefinition(
		name = "GetWikiPageWithComments",
		category = "WikiPages",
		description = "Retrieve a specific wiki page with comments"
		)
	@BrilabexServiceResult(
		name = "result",
		description = "Wiki page with comments",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPageWithComments" })
	public InfoTable GetWikiPageWithComments(
			@BrilabexServiceParameter(
					name = "wikiPageId", 
					description = "Wiki page ID", 
					baseType = "STRING") String wikiPageId
		) throws Exception {
		InfoTable wikiEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageWithComments");

		WikiPage wikiPage = this._engine.getWikiPageByID(wikiPageId);
		if(wikiPage == null) throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist",StatusCode.STATUS_NOT_FOUND);
		
		ValueCollection values = wikiPage.toValueCollection();

		try {
			values.put("count", new IntegerPrimitive(this.getDataEngine().getCommentCount(wikiPage)));
		}
		catch(Exception eComments) {
			values.put("count", new IntegerPrimitive());
		}
		// Here a failure while fetching comments fails the whole request, unlike the count above.
		values.put("comments", new InfoTablePrimitive(this.getDataEngine().getComments(wikiPage)));
		
		wikiEntries.addRow(values);
		
		return wikiEntries;
	}
	
	// When the search expression is null, empty or a wildcard, this returns QueryWikiPages with
	// the same filters. Otherwise it passes every argument to the engine's rawSearchWikiPages.
	@BrilabexServiceDefinition(
			name = "SearchWikiPages", 
			category = "Queries",
			description = "Retrieve all wiki pages based on a keyword/search expression and optional date range"
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Matching entries",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPage" })
	public InfoTable SearchWikiPages(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return", 
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			) Double maxItems,
			@BrilabexServiceParameter(
					name = "searchExpression", 
					description = "Search expression", 
					baseType = "STRING") String searchExpression,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags", 
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
			) TagCollection tags,
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source", 
					baseType = "STRING"
			) String source,
			@BrilabexServiceParameter(
					name = "sourceTags", 
					description = "Source Tags", 
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
			) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			) DateTime endDate,
			@BrilabexServiceParameter(
					name = "withContent",
					description = "With content",
					baseType = "BOOLEAN",
					aspects = { "defaultValue:true" }
			) Boolean withContent
		) throws Exception {
		
		if(StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
			return QueryWikiPages(maxItems,tags,source,sourceTags,startDate,endDate,withContent);
		}
		// The false argument is the only difference from the engine call in
		// SearchWikiPagesWithComments, which passes true in the same position.
		return _engine.rawSearchWikiPages(maxItems, searchExpression, tags, source, sourceTags, startDate, endDate, false, withContent);
	}
	
	// Routes like SearchWikiPages, but the fallback is QueryWikiPagesWithComments and the engine
	// call gets true in place of false. The declared result shape is still WikiPage.
	@BrilabexServiceDefinition(
			name = "SearchWikiPagesWithComments", 
			category = "Queries",
			description = "Retrieve all wiki pages based on a keyword/search expression and optional date range"
	)
	@BrilabexServiceResult(
		name = "result",
		description = "Matching entries",
		baseType = "INFOTABLE",
		aspects = { "dataShape:WikiPage" })
	public InfoTable SearchWikiPagesWithComments(
			@BrilabexServiceParameter(
					name = "maxItems", 
					description = "Maximum number of items to return", 
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			) Double maxItems,
			@BrilabexServiceParameter(
					name = "searchExpression", 
					description = "Search expression", 
					baseType = "STRING") String searchExpression,
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags", 
					baseType = "TAGS",
					aspects = { "tagType:DataTags" }
			) TagCollection tags,
			@BrilabexServiceParameter(
					name = "source", 
					description = "Source", 
					baseType = "STRING"
			) String source,
			@BrilabexServiceParameter(
					name = "sourceTags", 
					description = "Source Tags", 
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
			) TagCollection sourceTags,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			) DateTime endDate,
			@BrilabexServiceParameter(
					name = "withContent",
					description = "With content",
					baseType = "BOOLEAN",
					aspects = { "defaultValue:true" }
			) Boolean withContent
		) throws Exception {
		
		if(StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
			return QueryWikiPagesWithComments(maxItems,tags,source,sourceTags,startDate,endDate,withContent);
		}
		// The true argument takes the place of the false used by SearchWikiPages.
		return _engine.rawSearchWikiPages(maxItems, searchExpression, tags, source, sourceTags, startDate, endDate, true, withContent);
	}	
	
	// Looks up wiki pages only, not comments, so RateContent can rate pages but a comment ID finds
	// nothing.
	public CollaborationEntry getCollaborationEntryByID(String id) throws Exception {
		return _engine.getWikiPageByID(id);
	}
	
	// Rates a page and returns the page's rating average after adding the new rating. The checks
	// run in this order: the entry ID must be non-null, the page must exist, and the rating must
	// be non-null and between 1 and 5 inclusive. For example, 4.5 is accepted and 0.5 or 6 are
	// rejected. An unknown ID reports an invalid entry even when the rating is also out of range.
	@BrilabexServiceDefinition(
			name = "RateContent", 
			description = "Rate an entry given a specific entry ID",
			category = "Rating"
			)
	@BrilabexServiceResult(
					name = "Rating",
					description = "Rating",
					baseType = "NUMBER")
	public Double RateContent(
			@BrilabexServiceParameter(
				name = "entryId", 
				description = "Entry id", 
				baseType = "STRING")String entryId,			
			@BrilabexServiceParameter(
				name = "rating", 
				description = "Rating", 
				baseType = "NUMBER") Double rating
			) throws Exception  {
		
		if(entryId != null) {
			CollaborationEntry entry = getCollaborationEntryByID(entryId);
			if(entry == null) throw new Exception("Invalid Entry");
			
			if(rating == null)
				throw new Exception("No Rating Provided");
			
			// Both ends are inclusive, so exactly 1 and exactly 5 are accepted.
			if(rating < 1 || rating > 5)
				throw new Exception("Invalid Rating (Must be 1-5)");
				
			entry.addRating(rating);
			
			return entry.getRatingAverage();
		}
		
		// Reached only when entryId is null.
		throw new Exception("No Entry ID provided");		
	}

	// Passes the purge straight to the engine; no event is fired.
	@BrilabexServiceDefinition(
		name = "PurgeWikiPages",
		description = "Purge all wiki pages",
		category = "Maintenance")
	public void PurgeWikiPages() throws Exception {
		this._engine.purgeWikiPages();
	}
	
	//Implementation of IFeed interface
	@Override
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {		
		// A null or empty identifier gives the history of the whole wiki; any other value is
		// treated as a page ID. numEntries becomes a Double to fit the services' maxItems
		// parameter.
		if(StringUtilities.isNullOrEmpty(identifier)) {
			return this.GetWikiHistory(new Double(numEntries));
		}
		return this.GetWikiPageHistory(identifier, new Double(numEntries));
	}

	// The container type reported for this thing is Wiki.
	@Override
	public BrilabexRelationshipTypes getDataType() {
		return BrilabexRelationshipTypes.Wiki;
	}

	// The item type is WikiPage, while the item name and collection name below are WikiHistory and
	// WikiHistories, matching the history rows that getFeedEntries returns.
	@Override
	public BrilabexRelationshipTypes getItemEntityType() {
		return BrilabexRelationshipTypes.WikiPage;
	}

	// Returns the enum constant's name as a string, as does getItemCollectionName below.
	@Override
	public String getItemEntityName() {
		return BrilabexRelationshipTypes.WikiHistory.name();
	}

	@Override
	public String getItemCollectionName() {
		return BrilabexRelationshipTypes.WikiHistories.name();
	}
}

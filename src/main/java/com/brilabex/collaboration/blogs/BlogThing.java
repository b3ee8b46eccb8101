/*
 * Exposes a blog container as platform services for adding, updating, rating and deleting blog
 * entries and their comments, and for listing, searching and summarizing entries. Each write
 * service validates its arguments and looks the entity up through the BlogEngine held in _engine.
 * It then changes the in-memory object and hands it back to the engine to persist. Entry adds,
 * updates and deletes, and new comments, then fire a change event through EntryChangeEventHelper.
 * The engine is bound to this thing's name and ID in initializeEntity and released in dispose, so
 * every service depends on initialization having run first. Read services mostly delegate to
 * rawQueryBlogEntries or rawSearchBlogEntries; they differ only in which filters are passed as
 * null and in the last flag, which selects the plain or the with-comments data shape.
 */
package com.brilabex.collaboration.blogs;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThingWithEvents;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.factories.data.BlogEngine;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Declares the Blog shape and maps the BlogEntries and Comments collections to query, delete and
 * list services; each service name given here refers to a service defined in this class, and
 * Comments is mapped with an empty listService while BlogEntries lists through GetBlogEntries.
 */
@BrilabexImplementedShapeDefinitions(

    shapes = {

        @BrilabexImplementedShapeDefinition(name = "Blog"),
    }
)
@BrilabexServiceMappings(
    mappings = { 
        
        // service mapping for item collection 
        @BrilabexServiceMapping(name = "BlogEntries", description = "Entries", queryService = "GetBlogEntry", deleteService = "DeleteBlogEntry", listService = "GetBlogEntries"),

        // service mapping for comments
        @BrilabexServiceMapping(name = "Comments", description = "Comments", queryService = "GetComment", deleteService = "DeleteComment", listService = ""),

        
    }
)
public class BlogThing extends DataThingWithEvents implements IFeed{

    // Static, so one application logger is shared by every BlogThing instance.
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BlogThing.class);
    // Each instance owns its own engine. It exists from construction but is only bound to this
    // thing's name and ID in initializeEntity, so that call must come before any service below is
    // used.
    protected BlogEngine _engine = new BlogEngine();    

    @Override
    public void initializeEntity() throws Exception{
        // The parent is initialized first so the entity's own setup is complete before its name
        // and ID are handed to the engine.
        super.initializeEntity();
        // Binds the engine to this blog; every later lookup, insert and query goes through this
        // bound engine.
        _engine.initializeEngine(getName(), getID());
    }
    
    @Override
    public void dispose() throws Exception{
        // The parent is disposed before the engine; if super.dispose throws, the exception
        // propagates and the engine's dispose on the next line is not reached.
        super.dispose();
        _engine.dispose();
    }
    
    // Returns the same object as _engine, so methods that call getDataEngine() and those that use
    // _engine directly work on one engine unless a subclass overrides this getter.
    public BlogEngine getDataEngine(){
        return _engine;
    }
    
    
    
    
    // Creates a comment under a blog entry, either as a direct reply to the entry or as a reply to
    // an existing comment. Both branches persist through addComment, stamp the entry's lastUpdated
    // with the comment's timestamp, fire a comment event and return the new comment ID. When
    // blogEntryId is null nothing is created and null is returned; an empty blogCommentId is
    // treated the same as a null one.
    @BrilabexServiceDefinition(
            name = "AddComment",
            description = "Add a comment to a specific blog entry or blog comment",
            category = "Comments"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Created blog comment ID",
            baseType = "STRING"
    )
    public String AddComment(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry ID", baseType = "STRING") String blogEntryId,
			@BrilabexServiceParameter(name = "blogCommentId", description = "Existing blog comment ID", baseType = "STRING") String blogCommentId,
			@BrilabexServiceParameter(name = "timestamp", description = "Date and time for blog entry", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "location", description = "Location of the entry", baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(name = "source", description = "Source of the entry (person/thing)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(name = "content", description = "Content of the entry", baseType = "STRING") String content,
			@BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags
            ) throws Exception{
        // The new comment is filled in memory first and only stored by addComment inside one of
        // the branches below.
        Comment blogComment = new Comment();
        
        // Copies source, source type, location, timestamp and tags in one call; the timestamp it
        // stores is later read back to set the entry's lastUpdated.
        blogComment.assignValues(source, sourceType, location, timestamp, tags);
        
        // Content is set unconditionally, so a null content argument is stored as given.
        blogComment.setContent(content);
        // The container ID ties the comment to this blog instance.
        blogComment.setContainerID(this.getID());
        
        // Only null is checked here; an empty string is still passed to getBlogEntryByID and fails
        // there as an invalid entry if no entry matches.
        if (blogEntryId != null){
            // Unknown IDs come back as null and are rejected before anything is stored.
            BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
            if (blogEntry == null){
                throw new Exception("Invalid Blog Entry");
            }
            // The entry ID is taken from the looked-up entry, not copied from the argument.
            blogComment.setEntryID(blogEntry.getID());
            
            // isNonEmpty makes both null and "" select the direct-reply branch; any other value
            // must name an existing comment.
            if (StringUtilities.isNonEmpty(blogCommentId)){
                // Only the existence of the parent comment is checked before it is linked.
                Comment existingComment = this.getDataEngine().getCommentByID(blogCommentId);
                if (existingComment == null){
                    throw new Exception("Invalid Blog Comment");
                }
                
                // In this branch the parent is a comment, which builds a reply thread; in the else
                // branch the parent is the entry itself, so parentID can hold either an entry ID
                // or a comment ID.
                blogComment.setParentID(existingComment.getID());

                // addComment stores the comment and returns its new ID, which is both the event
                // payload and the result.
                String commentId = this.getDataEngine().addComment(this, blogComment);
                
                // update time of last entry
                blogEntry.setLastUpdated(blogComment.getTimestamp());
                // The entry's lastUpdated is set from the comment's own timestamp, not from the
                // current time as UpdateComment and UpdateBlogEntry do, and is persisted after the
                // comment is stored.
                blogEntry.persistLastUpdated();
                
                // trigger event
                EntryChangeEventHelper.triggerEntryCommentEvent(this, com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), blogEntryId, commentId, blogCommentId);

                
                // Returns the ID produced by the engine for the stored reply.
                return commentId;
            }
            else{
                // A direct reply uses the entry's ID as its parent, so top-level comments and
                // replies are told apart only by what parentID points to.
                blogComment.setParentID(blogEntry.getID());
                
                // Same store, timestamp update and event sequence as the reply branch above.
                String commentId = this.getDataEngine().addComment(this, blogComment);
                
                // update time of last entry
                blogEntry.setLastUpdated(blogComment.getTimestamp());
                // Persisted after addComment, so a failed insert leaves the entry's lastUpdated
                // untouched.
                blogEntry.persistLastUpdated();
                
                
                // trigger event
                EntryChangeEventHelper.triggerEntryCommentEvent(this, com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), blogEntryId, commentId, blogCommentId);
                // Returns the new comment's ID; the event above passes blogCommentId, which is
                // null or empty in this branch.
                return commentId;
            }
        }
        
        // Reached only when blogEntryId is null; no comment is stored and no event fires.
        return null;
    }

    // Serves generic entry lookup, which RateContent relies on; it returns the engine's BlogEntry
    // typed as CollaborationEntry, and callers treat null as not found.
    public CollaborationEntry getCollaborationEntryByID(String id) throws Exception {
       return _engine.getBlogEntryByID(id);
    }

    // Updates an existing comment in place. Source, type, location, timestamp and tags go through
    // overwriteValues; content is replaced only when non-null, so null keeps the old text while ""
    // clears it. The owning entry's lastUpdated is set to now and persisted before the comment
    // itself is saved, so if updateCommentInternal throws, the entry already carries the new time.
    // No change event is fired here.
    @BrilabexServiceDefinition(
            name = "UpdateComment",
            description = "Update a comment for a specific blog comment id",
            category = "Comments"
    )
    public void UpdateComment(
			@BrilabexServiceParameter(name = "blogCommentId", description = "Existing blog comment ID", baseType = "STRING") String blogCommentId,
			@BrilabexServiceParameter(name = "timestamp", description = "Date and time for comment entry", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "location", description = "Location of the entry", baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(name = "source", description = "Source of the entry (person/thing)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(name = "content", description = "Content of the entry", baseType = "STRING") String content,
			@BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags
            ) throws Exception{
        // Fetches the stored comment; the rest of the method changes this object and then hands it
        // back to the engine.
        Comment blogComment = this.getDataEngine().getCommentByID(blogCommentId);
        
        if (blogComment == null){
                // Unknown IDs are reported as not found, unlike DeleteComment which throws a plain
                // Exception.
                throw new InvalidRequestException("CommentID " + blogCommentId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // overwriteValues is used here, while creation uses assignValues.
        blogComment.overwriteValues(source, sourceType, location, timestamp, tags);
        
        if (content != null){
            blogComment.setContent(content);
        }
        
        // The engine resolves the owning entry from the comment; a null ID or a missing entry
        // skips the lastUpdated step without raising an error.
        String blogEntryId = this._engine.getBlogEntryIDForComment(blogComment);
        if (blogEntryId != null){
            BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
            if (blogEntry != null){
                // update modified time
                blogEntry.setLastUpdated(DateTime.now());
                // Saves only the lastUpdated field of the entry, not the whole entry.
                blogEntry.persistLastUpdated();
            }
        }
        
        // Stores the modified comment last, after the entry's timestamp has been persisted.
        _engine.updateCommentInternal(blogComment);
    }

    
    // Deletes one comment after confirming it exists. It neither updates the owning entry's
    // lastUpdated nor fires an event, unlike AddComment.
    @BrilabexServiceDefinition(
            name = "DeleteComment",
            description = "Delete a blog comment given a specific blog comment ID",
            category = "Comments"
    )
    public void DeleteComment(
			@BrilabexServiceParameter(name = "blogCommentId", description = "Blog comment id", baseType = "STRING") String blogCommentId
            ) throws Exception{
        // The lookup only guards existence; the object found is what deleteCommentInternal
        // receives.
        Comment blogComment = this.getDataEngine().getCommentByID(blogCommentId);
        if (blogComment == null){
            throw new Exception("Blog comment does not exist");
        }
        // Deletion itself is left entirely to the engine.
        _engine.deleteCommentInternal(blogComment);      
    }
    
     // Adds a 1 to 5 rating to an entry and returns the entry's average afterwards. Checks run in
     // a fixed order: entry ID present, entry exists, rating present, rating in range. So a null
     // rating with an unknown ID reports an invalid entry first.
     @BrilabexServiceDefinition(
            name = "RateContent",
            description = "Rate an entry given a specific entry ID",
            category = "Rating"
    )
    @BrilabexServiceResult(
            name = "Rating", 
            description = "Rating", 
            baseType = "NUMBER"
    )
    public Double RateContent(
			@BrilabexServiceParameter(name = "entryId", description = "Entry id", baseType = "STRING") String entryId,
			@BrilabexServiceParameter(name = "rating", description = "Rating", baseType = "NUMBER") Double rating
            ) throws Exception{
        // A null entryId skips every check and ends at the final throw.
        if (entryId != null){
            // Resolved through getCollaborationEntryByID, so only blog entries can be rated
            // through this service.
            CollaborationEntry entry = this.getCollaborationEntryByID(entryId);
            if (entry == null){
                throw new Exception("Invalid Entry");
            }
            
            if (rating == null){
                throw new Exception("No Rating Provided");
            }
            
            // Both bounds are inclusive and fractions are allowed: 1.0, 3.5 and 5.0 pass, while
            // 0.5 and 5.5 are rejected.
            if ((rating < 1) || (rating > 5)){
                throw new Exception("Invalid Rating (Must be 1-5)");
            }
            
            // The rating is recorded on the entry object; the returned value is computed after it
            // is added, so it already includes this rating.
            entry.addRating(rating);
            
            return entry.getRatingAverage();
        }
        
        
        // Reached only when entryId is null.
        throw new Exception("No Entry ID provided");
    }
    
    
    // Creates and stores a new blog entry under this blog and fires an "Add" event with the new
    // ID. A title is required; all other arguments are stored as given.
    @BrilabexServiceDefinition(
            name = "AddBlogEntry",
            description = "Add a new blog entry",
            category = "BlogEntries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "New blog entry ID",
            baseType = "STRING"
    )
    public String AddBlogEntry(
			@BrilabexServiceParameter(name = "title", description = "Blog entry title", baseType = "STRING") String title,
			@BrilabexServiceParameter(name = "timestamp", description = "Time of the blog entry", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "location", description = "Location", baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(name = "source", description = "Source of the blog entry", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "content", description = "Blog entry content", baseType = "STRING") String content,
			@BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags
            ) throws Exception{
        
        // Rejects both null and "" titles with a not-acceptable status before anything is built.
        if (StringUtilities.isNullOrEmpty(title)){
            throw new InvalidRequestException("Blog Title Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Built in memory, then stored in one call to addBlogEntryInternal.
        BlogEntry blogEntry = new BlogEntry();
        
        blogEntry.assignValues(source, sourceType, location, timestamp, tags);
        // Ties the entry to this blog by its ID, the same container link that comments use.
        blogEntry.setContainerID(this.getID());
        blogEntry.setTitle(title);
        blogEntry.setContent(content);

        // lastUpdated is the time of creation, independent of the timestamp argument; an entry
        // backdated by a month still shows lastUpdated as now.
        DateTime updateTime = DateTime.now();
        blogEntry.setLastUpdated(updateTime);

        // The engine returns the new entry's ID, which is both the event payload and the result.
        String blogEntryId = _engine.addBlogEntryInternal(blogEntry);

        // trigger event
        EntryChangeEventHelper.triggerEntryChangeEvent(this, com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Add", blogEntryId);

        
        // Returned after the event has been triggered.
        return blogEntryId;
    }

    // Partially updates an existing entry. Timestamp, location, tags, title and content change
    // only when their argument is non-null, while assignSource is called with source whatever its
    // value. lastUpdated is set to now on every call, the entry is saved, and an "Update" event
    // fires with the given ID.
    @BrilabexServiceDefinition(
            name = "UpdateBlogEntry",
            description = "Update a blog entry",
            category = "BlogEntries"
    )
    public void UpdateBlogEntry(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId,
			@BrilabexServiceParameter(name = "title", description = "Blog entry title", baseType = "STRING") String title,
			@BrilabexServiceParameter(name = "timestamp", description = "Date and time for blog entry", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "location", description = "Location of the entry", baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(name = "source", description = "Source of the entry (person/thing)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "content", description = "Content of the entry", baseType = "STRING") String content,
			@BrilabexServiceParameter(name = "tags", description = "Tags for the entry", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags
            ) throws Exception{
        // Unknown IDs are rejected with a not-found status before any field is touched.
        BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
        
        if (blogEntry == null){
                throw new InvalidRequestException("BlogEntryID " + blogEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // assign values
        blogEntry.assignSource(source);
        
        // Each null check below lets a caller change one field, for example only the title,
        // without resending the others.
        if (timestamp != null){
            blogEntry.setTimestamp(timestamp);
        }
        if (location != null){
            blogEntry.setLocation(location);
        }
        if (tags != null){
            blogEntry.setTags(tags);
        }
        if (title != null){
            blogEntry.setTitle(title);
        }
        if (content != null){
            blogEntry.setContent(content);
        }
        
        // Set even when every optional argument was null, so a call with no changes still moves
        // lastUpdated forward.
        blogEntry.setLastUpdated(DateTime.now());
        
        
        // The event below fires only after this save returns; if it throws, no "Update" event is
        // sent.
        _engine.updateBlogEntryInternal(blogEntry);
        
        // trigger event
        EntryChangeEventHelper.triggerEntryChangeEvent(this, com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Update", blogEntryId);
        
    }
    
    // Sets or clears an entry's sticky flag. Existence is checked before the flag, so an unknown
    // ID gives not found even when isSticky is null, which on its own gives not acceptable.
    // lastUpdated is not changed and no event fires.
    @BrilabexServiceDefinition(
            name = "SetStickyStatus",
            description = "Update the sticky status for a blog entry",
            category = "BlogEntries"
    )
    public void SetStickyStatus(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId,
			@BrilabexServiceParameter(name = "isSticky", description = "Sticky status", baseType = "BOOLEAN") Boolean isSticky
            ) throws Exception{
        // The flag is changed on the stored object and then written back whole.
        BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
        
        if (blogEntry == null){
                throw new InvalidRequestException("BlogEntryID " + blogEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // The wrapper Boolean must be checked before setSticky, since unboxing null would throw a
        // NullPointerException.
        if (isSticky == null){
            throw new InvalidRequestException("No Value Provided For Sticky Status", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        blogEntry.setSticky(isSticky);
        
        // Saves through the same engine call as UpdateBlogEntry.
        _engine.updateBlogEntryInternal(blogEntry);
        
    }

    

    // Deletes one entry after confirming it exists, then fires a "Delete" event carrying the ID
    // argument.
    @BrilabexServiceDefinition(
            name = "DeleteBlogEntry",
            description = "Delete a blog entry given a specific blog entry ID",
            category = "BlogEntries"
    )
    public void DeleteBlogEntry(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId
            ) throws Exception{
        // The lookup is only a guard; deleteBlogEntryInternal receives the object found.
        BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
        if (blogEntry == null){
            throw new Exception("Blog entry does not exist");
        }
        // The event is fired after this call, so if the delete throws, listeners are not told.
        _engine.deleteBlogEntryInternal(blogEntry);      
        
        // trigger event
        EntryChangeEventHelper.triggerEntryChangeEvent(this, com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Delete", blogEntryId);
        
    }
    
    // Lists the comments of one entry, giving a not-found status for an unknown entry ID before
    // the engine is asked for comments.
    @BrilabexServiceDefinition(
            name = "GetComments",
            description = "Retrieve a list of blog comments given a specific blog entry ID",
            category = "Comments"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Blog comments",
            baseType = "INFOTABLE",
            aspects = {"dataShape:Comment"}
    )
    public InfoTable GetComments(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId
            ) throws Exception{
        // The entry object, not its ID, is what the engine's getComments receives.
        BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
        if (blogEntry == null){
            throw new InvalidRequestException("Blog Entry [" + blogEntryId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // The engine builds the InfoTable; this method adds no filtering or ordering.
        return this.getDataEngine().getComments(blogEntry);
    }
    
    
    // Passes every filter straight to rawQueryBlogEntries with the last flag false, giving rows in
    // the plain BlogEntry shape. Filters, sort order and the date range are handed over unchecked,
    // nulls included.
    @BrilabexServiceDefinition(
            name = "QueryBlogEntries",
            description = "Retrieve a list of all blog entries filtered tags, source, and optional an date range",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "All blog entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntry"}
    )
    public InfoTable QueryBlogEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = "tagType:ModelTags") TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate
            ) throws Exception{
        
        // Same engine call as GetBlogEntries but with the source, tag and date filters supplied.
        return _engine.rawQueryBlogEntries(maxItems, source, tags, sourceTags, sortOrder, startDate, endDate, false);
        
        
    }
    // Same as QueryBlogEntries except that the last flag is true, which matches the
    // BlogEntryWithComments shape declared for the result.
    @BrilabexServiceDefinition(
            name = "QueryBlogEntriesWithComments",
            description = "Retrieve a list of all blog entries filtered tags, source, and optional an date range - with all comments",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "All blog entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntryWithComments"}
    )
    public InfoTable QueryBlogEntriesWithComments(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = "tagType:ModelTags") TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate
            ) throws Exception{
        
        // Differs from QueryBlogEntries only in the final true argument.
        return _engine.rawQueryBlogEntries(maxItems, source, tags, sourceTags, sortOrder, startDate, endDate, true);
    }
    

    // Removes entries in a date range entirely through the engine. No arguments are checked and no
    // change events are fired, unlike DeleteBlogEntry.
    @BrilabexServiceDefinition(
            name = "PurgeBlogEntries",
            description = "Purge blog entries for a specified date range",
            category = "Maintenance"
    )
    public void PurgeBlogEntries(
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate
            ) throws Exception{
        
        // Null dates are passed on as is; what an open range covers is decided by the engine.
        _engine.purgeBlogEntries(startDate, endDate);
        
    }
    
    // Keyword search over entries. A null, empty or wildcard expression falls back to the plain
    // query with the same filters, so such a call returns what QueryBlogEntries would.
    @BrilabexServiceDefinition(
            name = "SearchBlogEntries",
            description = "Retrieve a list of all blog entries filtered by keyword query and optional date range",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Matching entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntry"}
    )
    public InfoTable SearchBlogEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
			@BrilabexServiceParameter(name = "source", description = "Source", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = "tagType:ModelTags") TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate
            ) throws Exception{
        
        // This check picks between the query and the search engine calls.
        if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)){
            return _engine.rawQueryBlogEntries(maxItems, source, tags, sourceTags, sortOrder, startDate, endDate, false);
        }
        
        // Only a real expression reaches the search call; every other filter is passed unchanged.
        return _engine.rawSearchBlogEntries(maxItems, searchExpression, source, tags, sourceTags, sortOrder,
            startDate, endDate, false);
        
    }

    // Same fallback as SearchBlogEntries but with comments included. It declares no category, and
    // its sortOrder parameter comes before sourceTags, while the engine calls below still take
    // sourceTags before sortOrder.
    @BrilabexServiceDefinition(
            name = "SearchBlogEntriesWithComments",
            description = "Retrieve a list of all blog entries filtered by keyword query and optional date range"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Matching entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntryWithComments"}
    )
    public InfoTable SearchBlogEntriesWithComments(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
			@BrilabexServiceParameter(name = "source", description = "Source", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = "tagType:DataTags") TagCollection tags,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = "tagType:ModelTags") TagCollection sourceTags,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate
            ) throws Exception{
        
        // An empty or wildcard expression gives the with-comments query result.
        if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)){
             return _engine.rawQueryBlogEntries(maxItems, source, tags, sourceTags, sortOrder, startDate, endDate, true);
        }
        
        // The final true selects the with-comments shape in search results too.
        return _engine.rawSearchBlogEntries(maxItems, searchExpression, source, tags, sourceTags, sortOrder,
            startDate, endDate, true);
    }
    
    // Counts entries per calendar month by walking entries newest first and closing a month's row
    // whenever the year or month changes. Example: entries dated Mar, Mar, Feb, Jan, Jan give rows
    // (Mar 1st, 2), (Feb 1st, 1), (Jan 1st, 2). Months with no entries get no row. Only the first
    // 50000 entries are read, and every row must hold a DateTime timestamp, since the cast and
    // getYear would fail on null.
    @BrilabexServiceDefinition(name = "GetBlogActivityHistory", description = "Retrieve a list of all blog entries by month")
    @BrilabexServiceResult(name = "result", description = "Count of blog entries by month", baseType = "INFOTABLE", aspects = {
        "dataShape:BlogHistory"})
    public InfoTable GetBlogActivityHistory() throws Exception {
        // Result rows use the BlogHistory shape with a month-start timestamp and a count.
        InfoTable blogHistory = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogHistory");

        // get all blog entries, newest first
        InfoTable blogEntries = GetBlogEntries(50000.0, BlogOrdering.Newest.name());

        // no month seen yet
        int lastMonth = -1;
        // -1 is a sentinel meaning no month has been seen, so the first row never closes an
        // earlier group.
        int lastYear = -1;
        // Counts entries in the month now being scanned; reset each time a group is closed.
        int count = 0;

        // process all results
        for (ValueCollection blogEntryValues : blogEntries.getRows()) {

            // get timestamp
            DateTime timestamp = (DateTime) blogEntryValues.get("timestamp").getValue();

            // get year
            int year = timestamp.getYear();

            // get month
            int month = timestamp.getMonthOfYear();

            // create history item
            if ((year != lastYear) || (month != lastMonth)) {

                // Skips closing a group on the very first row, when there is no earlier month.
                if (lastYear != -1) {
                    // create history item
                    DateTime monthStart = new DateTime(lastYear, lastMonth, 1, 0, 0, 0, 0);
                    // The row is keyed by the first instant of the month just finished, at
                    // midnight on day 1.
                    ValueCollection values = new ValueCollection();
                    values.put("timestamp", new DatetimePrimitive(monthStart));
                    values.put("count", new IntegerPrimitive(count));
                    // Grouping only joins adjacent rows, so this depends on the newest-first
                    // order; unsorted input would give several rows for one month.
                    blogHistory.addRow(values);
                    // The reset happens before the current row is counted on the increment below,
                    // so a new month starts at 1, not 0.
                    count = 0;
                }

                // The current row's year and month become the group now open.
                lastYear = year;
                lastMonth = month;
            }
            // Runs for every row, including the first row of a new month, just after the reset.
            count++;
        }

        // create last item
        if (lastYear != -1) {
            // create history item
            DateTime monthStart = new DateTime(lastYear, lastMonth, 1, 0, 0, 0, 0);
            // The last group has no following month to close it, so it is written here; an empty
            // blog leaves lastYear at -1 and returns a table with no rows.
            ValueCollection values = new ValueCollection();
            values.put("timestamp", new DatetimePrimitive(monthStart));
            values.put("count", new IntegerPrimitive(count));
            // With a single entry the loop writes nothing and this is the only row, with count 1.
            blogHistory.addRow(values);
        }

        // Rows are in newest-first month order, the same order as the entries read.
        return blogHistory;
    }
    
    
    // Lists entries with no source, tag or date filters, passing only maxItems and sortOrder to
    // the engine. GetBlogActivityHistory and getFeedEntries both depend on it.
    @BrilabexServiceDefinition(
            name = "GetBlogEntries",
            description = "Retrieve a list of all blog entries",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "All blog entries",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntry"}
    )
    public InfoTable GetBlogEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder
            ) throws Exception{
        
        // The null arguments stand for the source, tags, source tags, start date and end date
        // filters.
        return _engine.rawQueryBlogEntries(maxItems, null, null, null, sortOrder, null, null, false);
    }
    
    // Same as GetBlogEntries with the last flag true, giving the with-comments shape.
    @BrilabexServiceDefinition(
            name = "GetBlogEntriesWithComments",
            description = "Retrieve a list of all blog entries with comments",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "All blog entries with comments",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntryWithComments"}
    )
    public InfoTable GetBlogEntriesWithComments(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder
            ) throws Exception{
        
        // Differs from GetBlogEntries only in the final true argument.
        return _engine.rawQueryBlogEntries(maxItems, null, null, null, sortOrder, null, null, true);
    }

    
    // Returns a single entry as a one-row table, throwing for an unknown ID.
    @BrilabexServiceDefinition(
            name = "GetBlogEntry",
            description = "Retrieve a blog entry given a specific blog entry ID",
            category = "BlogEntries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Blog entry",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntry"}
    )
    public InfoTable GetBlogEntry(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId
            ) throws Exception{
        // The empty table is built from the BlogEntry type before the lookup, so an unknown ID
        // still throws rather than returning it empty.
        InfoTable blogEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
        
        BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
        if (blogEntry == null){
            throw new Exception("Invalid Blog Entry");
        }
        
        // Exactly one row is added, taken from the entry's own value collection.
        blogEntries.addRow(blogEntry.toValueCollection());
        
        // The same table created above, now holding one row.
        return blogEntries;        
    }
    
    
    // Returns one entry with its comments attached as a nested table in a "comments" column. If
    // fetching comments fails, the error is swallowed and an empty nested table is used, so the
    // entry is still returned.
    @BrilabexServiceDefinition(
            name = "GetBlogEntryWithComments",
            description = "Retrieve a blog entry given a specific blog entry ID, with comments",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Blog entry",
            baseType = "INFOTABLE",
            aspects = {"dataShape:BlogEntryWithComments"}
    )
    public InfoTable GetBlogEntryWithComments(
			@BrilabexServiceParameter(name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId
            ) throws Exception{
        // Uses the BlogEntryWithComments shape so the "comments" column exists.
        InfoTable blogEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogEntryWithComments");
        
        BlogEntry blogEntry = _engine.getBlogEntryByID(blogEntryId);
        if (blogEntry == null){
            throw new Exception("Invalid Blog Entry");
        }
        // get blog entry values
        ValueCollection values = blogEntry.toValueCollection();
        
        // Only this comment fetch is guarded; a failed entry lookup above still throws to the
        // caller.
        try{
            values.put("comments", new InfoTablePrimitive(this.getDataEngine().getComments(blogEntry)));
        }
        catch(Exception eComments){
            // Replaces the failed comment list with an empty InfoTablePrimitive, so the column is
            // always set.
            values.put("comments", new InfoTablePrimitive());
        }
        
        // One row, holding the entry's values plus the comments column.
        blogEntries.addRow(values);
        
        return blogEntries;        
    }
    
    
    
    
    
    // Returns one comment as a table by delegating entirely to the engine; unlike GetComments
    // there is no existence check here.
    @BrilabexServiceDefinition(
            name = "GetComment",
            description = "Retrieve a blog comment given a specific blog comment ID",
            category = "Comments"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Blog comments",
            baseType = "INFOTABLE",
            aspects = {"dataShape:Comment"}
    )
    public InfoTable GetComment(
			@BrilabexServiceParameter(name = "blogCommentId", description = "Blog comment id", baseType = "STRING") String blogCommentId
            ) throws Exception{
        // How an unknown ID is reported is up to getCommentAsInfoTable.
        return this.getDataEngine().getCommentAsInfoTable(blogCommentId);
    }

    // Serves the IFeed contract with the newest entries first; numEntries 10 becomes
    // GetBlogEntries(10.0, "Newest").
    @Override
    public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {
        // The int is widened to the Double that maxItems expects.
        return GetBlogEntries(new Double(numEntries), BlogOrdering.Newest.name());
    }
    
    // Identifies this thing's data type as Blog.
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getDataType(){
        // Blog is the container type, while the two methods below name BlogEntry as the item type.
        return RelationshipTypes.BrilabexRelationshipTypes.Blog;
    }

    // Items held by this blog are of type BlogEntry, the same type used to build the GetBlogEntry
    // table.
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
        // The same enum constant whose name is passed as the entity type in every change event
        // above.
        return RelationshipTypes.BrilabexRelationshipTypes.BlogEntry;
    }
    // Gives the item type as a string, the same value the events above pass as their entity name.
    @Override
    public String getItemEntityName() {
        
        // Written with the fully qualified enum path, but equal to
        // RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name().
        return com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name();
    }

    // Names the item collection.
    @Override
    public String getItemCollectionName() {
        
       
        // The enum name "BlogEntries" matches the BlogEntries collection in the service mapping at
        // the top of the class.
        return  com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.BlogEntries.name();
    }
    
    
    
    
}

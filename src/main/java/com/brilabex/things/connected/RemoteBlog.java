/*
 * Provides the blog services of a thing whose data lives on a remote side. Each annotated method
 * looks up the instance service definition that shares its name, puts its arguments into a
 * ValueCollection keyed by parameter name, and hands both to executeRemoteService, returning
 * either the whole InfoTable or its single return value. The add and update methods for comments
 * and entries first resolve the author: a missing source falls back to the calling user, and the
 * source type is always recomputed from the entity that source names. Adding, updating and
 * deleting an entry, and adding a comment, fire a thing event only after the remote call has
 * returned without throwing. The feed methods reuse GetBlogEntries with newest-first ordering.
 */
package com.brilabex.things.connected;

import com.brilabex.collaboration.blogs.BlogOrdering;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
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
import com.brilabex.relationships.RelationshipTypes;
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
 * The mappings tie the BlogEntries collection to GetBlogEntry, DeleteBlogEntry and GetBlogEntries,
 * while Comments has an empty listService, so comments have no list service in that mapping. The
 * Add, Delete and Update events carry the EntryChangeEvent shape, and CommentAdd carries
 * EntryCommentEvent; the helper calls below must pass data that fits these shapes.
 */
@BrilabexImplementedShapeDefinitions(shapes = {  
        @BrilabexImplementedShapeDefinition(name = "Blog") })
@BrilabexServiceMappings( mappings = {
		@BrilabexServiceMapping( name = "BlogEntries", description = "Entries", queryService="GetBlogEntry", deleteService="DeleteBlogEntry", listService="GetBlogEntries"),
		@BrilabexServiceMapping( name = "Comments", description = "Comments", queryService="GetComment", deleteService="DeleteComment", listService=""),
})
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "Add", description = "Entry added", dataShape = "EntryChangeEvent"),
		@BrilabexEventDefinition(name = "Delete", description = "Entry deleted", dataShape = "EntryChangeEvent"),
		@BrilabexEventDefinition(name = "Update", description = "Entry updated", dataShape = "EntryChangeEvent"),
		@BrilabexEventDefinition(name = "CommentAdd", description = "Entry added", dataShape = "EntryCommentEvent")
})
public class RemoteBlog extends RemoteThing implements IFeed {
	    // Returns the ID the remote side assigns to the new comment. Both blogEntryId and
	    // blogCommentId are optional here: neither is checked, and a null one is simply left out
	    // of the request, so the remote service decides what a comment with no parent means.
	    @BrilabexServiceDefinition(name = "AddComment", description = "Add a comment to a specific blog entry or blog comment", category="Comments")
	    @BrilabexServiceResult(name = "result", description = "Created blog comment ID", baseType = "STRING")
	    public String AddComment( 
	    		@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry ID", baseType = "STRING") String blogEntryId,
	    		@BrilabexServiceParameter( name = "blogCommentId", description = "Existing blog comment ID", baseType = "STRING") String blogCommentId,
	    		@BrilabexServiceParameter( name = "timestamp", description="Date and time for blog entry", baseType = "DATETIME") DateTime timestamp,
	    		@BrilabexServiceParameter( name = "location", description="Location of the entry", baseType = "LOCATION") Location location,
	    		@BrilabexServiceParameter( name = "source", description="Source of the entry (person/thing)", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "sourceType", description="Source type (optional)", baseType = "STRING") String sourceType,
	    		@BrilabexServiceParameter( name = "content", description="Content of the entry", baseType = "STRING") String content,
	    		@BrilabexServiceParameter( name = "tags", description="Tags for the entry", baseType = "TAGS", aspects = {
	    		        "tagType:DataTags" }) TagCollection tags
	            ) throws Exception {
			// if source is missing use the user from the context
			if (StringUtilities.isNullOrEmpty(source)) {
				// An empty or null source becomes the name of the user in the current thread's
				// security context, so every comment has an author even when the caller gives
				// none.
				source = ThreadLocalContext.getSecurityContext().getName();
				
			}
			// always use the entity type from the Source if we can find it
			RootEntity sourceEntity = ContributionUtilities.findSource(source);
			// Whatever sourceType the caller passed is discarded. If findSource locates an entity,
			// its own type string is used; otherwise sourceType becomes null and is not sent at
			// all. For example, a caller passing source "pump1" with sourceType "User" gets the
			// type that the pump1 entity reports, or no type if pump1 cannot be found.
			if (sourceEntity != null) {
				// just set the sourceType to what this entity says it is
				sourceType = sourceEntity.getEntityTypeAsString();
			} else {
				// no entity so no Source Type
				sourceType = null;
			}
			// The definition is fetched by the literal service name, so this string must match the
			// name in the service annotation above.
			ServiceDefinition def = this.getInstanceServiceDefinition("AddComment"); 
	        // Only arguments that are not null are added, so a missing value is absent from the
	        // request rather than sent as an empty primitive; the keys must match the parameter
	        // names the remote service expects.
	        ValueCollection params = new ValueCollection();
	        if (blogEntryId != null)
	        	params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        if (blogCommentId != null)
	        	params.put("blogCommentId", new StringPrimitive(blogCommentId));
	        if (timestamp != null)
	        	params.put("timestamp", new DatetimePrimitive(timestamp));
	        if (location != null)
	        	params.put("location", new LocationPrimitive(location));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        // Source is added unconditionally because the fallback above has already replaced an
	        // empty value with the context user's name.
	        params.put("source", new StringPrimitive(source));
	        // isNonEmpty filters out the null that the lookup above leaves when no entity was
	        // found, so sourceType is sent only when it was derived from a real entity.
	        if (StringUtilities.isNonEmpty(sourceType))
	        	params.put("sourceType", new StringPrimitive(sourceType));
	        if (content != null)
	        	params.put("content", new StringPrimitive(content));
	        // The remote result's single return value is cast to String as the new comment ID. If
	        // the remote call throws, the exception propagates and no CommentAdd event fires,
	        // because the event is triggered only after this line completes. The event receives
	        // both the entry ID and the parent comment ID as given, along with the new comment ID.
	        String commentId = (String)this.executeRemoteService(def, params, true).getReturnValue();
	        // trigger thingEvent
	        if (StringUtilities.isNonEmpty(blogCommentId)) {
	        	// comment is a child of a comment so just reference this comment
	        	EntryChangeEventHelper.triggerEntryCommentEvent(this, RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), blogEntryId, commentId, blogCommentId);	        	
	        } else {
	        	// comment is a child of the blog entry
	        	EntryChangeEventHelper.triggerEntryCommentEvent(this, RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), blogEntryId, commentId, blogCommentId);
	        }
	        // The ID returned here is the same one already passed to the comment event.
	        return commentId;
	    }
	    // Sends changed fields of an existing comment to the remote side. Unlike adding a comment,
	    // it requires a comment ID, does not take an entry ID, and fires no event.
	    @BrilabexServiceDefinition(name = "UpdateComment", description = "Update a comment for a specific blog comment id", category="Comments")
	    public void UpdateComment( 
	    		@BrilabexServiceParameter( name = "blogCommentId", description = "Existing blog comment ID", baseType = "STRING") String blogCommentId,
	    		@BrilabexServiceParameter( name = "timestamp", description="Date and time for comment entry", baseType = "DATETIME") DateTime timestamp,
	    		@BrilabexServiceParameter( name = "location", description="Location of the entry", baseType = "LOCATION") Location location,
	    		@BrilabexServiceParameter( name = "source", description="Source of the entry (person/thing)", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "sourceType", description="Source type (optional)", baseType = "STRING") String sourceType,
	    		@BrilabexServiceParameter( name = "content", description="Content of the entry", baseType = "STRING") String content,
	    		@BrilabexServiceParameter( name = "tags", description="Tags for the entry", baseType = "TAGS", aspects = {
	    		        "tagType:DataTags" }) TagCollection tags
	            ) throws Exception {
			// The ID is checked before the security context or source lookup is touched, so a call
			// without an ID fails fast with a plain Exception.
			if (StringUtilities.isNullOrEmpty(blogCommentId)) {
				throw new Exception("No Entry ID provided");
			}
			// if source is missing use the user from the context
			if (StringUtilities.isNullOrEmpty(source)) {
				// Same fallback as when adding: an empty source becomes the current user's name.
				source = ThreadLocalContext.getSecurityContext().getName();
				
			}
			// always use the entity type from the Source if we can find it
			RootEntity sourceEntity = ContributionUtilities.findSource(source);
			// The caller's sourceType is replaced by the found entity's type, or cleared to null
			// when no entity matches the source.
			if (sourceEntity != null) {
				// just set the sourceType to what this entity says it is
				sourceType = sourceEntity.getEntityTypeAsString();
			} else {
				// no entity so no Source Type
				sourceType = null;
			}
			// Looked up by the literal name "UpdateComment", which must match the annotation.
			ServiceDefinition def = this.getInstanceServiceDefinition("UpdateComment"); 
	        ValueCollection params = new ValueCollection();
	        // The check above has already rejected a null or empty ID, so the comment ID is always
	        // included here.
	        if (blogCommentId != null)
	        	params.put("blogCommentId", new StringPrimitive(blogCommentId));
	        if (timestamp != null)
	        	params.put("timestamp", new DatetimePrimitive(timestamp));
	        if (location != null)
	        	params.put("location", new LocationPrimitive(location));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        params.put("source", new StringPrimitive(source));
	        if (StringUtilities.isNonEmpty(sourceType))
	        	params.put("sourceType", new StringPrimitive(sourceType));
	        if (content != null)
	        	params.put("content", new StringPrimitive(content));
	        // The return value is read but not kept, since the service is declared void; failures
	        // surface only as exceptions from the remote call.
	        this.executeRemoteService(def, params, true).getReturnValue();
	    }
	    // Removes one comment by ID on the remote side. It triggers no thing event, unlike
	    // deleting a blog entry.
	    @BrilabexServiceDefinition(name = "DeleteComment", description = "Delete a blog comment given a specific blog comment ID", category="Comments")
	    public void DeleteComment(
	    		@BrilabexServiceParameter( name = "blogCommentId", description = "Blog comment id", baseType = "STRING") String blogCommentId
	    		) throws Exception {
	    	// validate blogCommentId
			if (StringUtilities.isNullOrEmpty(blogCommentId)) {
				// A null or empty ID is rejected before any remote call is made.
				throw new Exception("No Entry ID provided");
			}
			
	        // The only parameter sent is the comment ID; nothing about the parent entry is passed.
	        ServiceDefinition def = this.getInstanceServiceDefinition("DeleteComment"); 
	        ValueCollection params = new ValueCollection();
	        params.put("blogCommentId", new StringPrimitive(blogCommentId));
	        // The InfoTable result is ignored; success is signalled only by the absence of an
	        // exception.
	        this.executeRemoteService(def, params, true);
	    }
	    // Lists the comments of one entry and returns the remote InfoTable unchanged, so its
	    // columns are whatever the remote Comment shape provides.
	    @BrilabexServiceDefinition(name = "GetComments", description = "Retrieve a list of blog comments given a specific blog entry ID", category="Comments")
	    @BrilabexServiceResult(name = "result", description = "Blog comments", baseType = "INFOTABLE", aspects = {"dataShape:Comment"})
	    public InfoTable GetComments(@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
			// The entry ID is mandatory here, while GetComment below accepts a missing ID.
			if (StringUtilities.isNullOrEmpty(blogEntryId)) {
				throw new Exception("No Entry ID provided");
			}
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetComments"); 
	        ValueCollection params = new ValueCollection();
	        params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        // The InfoTable from executeRemoteService is returned as is, without unwrapping a
	        // single value.
	        return this.executeRemoteService(def, params, true);
	    }
	    // Fetches one comment as an InfoTable. There is no ID check: a null ID is left out of the
	    // request and the remote service decides the outcome.
	    @BrilabexServiceDefinition(name = "GetComment", description = "Retrieve a blog comment given a specific blog comment ID", category="Comments")
	    @BrilabexServiceResult(name = "result", description = "Blog comments", baseType = "INFOTABLE", aspects = {"dataShape:Comment"})
	    public InfoTable GetComment(@BrilabexServiceParameter( name = "blogCommentId", description = "Blog comment id", baseType = "STRING") String blogCommentId) throws Exception {
	    	// Looked up by the literal name "GetComment", which also appears as the queryService
	    	// of the Comments mapping on the class.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetComment"); 
	        ValueCollection params = new ValueCollection();
	        if (blogCommentId != null)
	        	params.put("blogCommentId", new StringPrimitive(blogCommentId));
	        return this.executeRemoteService(def, params, true);
	    }
	    // Sends a rating for any entry ID and returns the number the remote side reports, which is
	    // cast to Double, so the remote service must answer with a number.
	    @BrilabexServiceDefinition(name = "RateContent", description = "Rate an entry given a specific entry ID", category="Rating")
	    @BrilabexServiceResult(name="Rating", description="Rating", baseType="NUMBER")
	    public Double RateContent(@BrilabexServiceParameter( name = "entryId", description = "Entry id", baseType = "STRING") String entryId,
	    		@BrilabexServiceParameter( name = "rating", description = "Rating", baseType = "NUMBER") Double rating) throws Exception {
			// Only null is rejected here; an empty entry ID passes this check and is sent to the
			// remote side as is.
			if (entryId == null) {
				throw new Exception("No Entry ID provided");
			}
			// A null rating is refused because NumberPrimitive needs an actual number to wrap.
			if (rating == null) {
				throw new Exception("No Rating provided");
			}
	    	ServiceDefinition def = this.getInstanceServiceDefinition("RateContent"); 
	        ValueCollection params = new ValueCollection();
	        params.put("entryId", new StringPrimitive(entryId));
	        params.put("rating", new NumberPrimitive(rating));
	        // The single return value of the remote InfoTable is cast to Double; a remote answer
	        // of another type fails with a ClassCastException.
	        return (Double)this.executeRemoteService(def, params, true).getReturnValue();
	    }
	    // Creates an entry remotely and returns its new ID, then fires the Add event with that ID.
	    // A missing title is reported as an InvalidRequestException with a not-acceptable status
	    // code, not a plain Exception.
	    @BrilabexServiceDefinition(name = "AddBlogEntry", description = "Add a new blog entry", category="BlogEntries")
	    @BrilabexServiceResult(name = "result", description = "New blog entry ID", baseType = "STRING")
	    public String AddBlogEntry(
	    		@BrilabexServiceParameter( name = "title", description = "Blog entry title", baseType = "STRING") String title,
	    		@BrilabexServiceParameter( name = "timestamp", description="Time of the blog entry", baseType = "DATETIME") DateTime timestamp,
	    		@BrilabexServiceParameter( name = "location", description="Location", baseType = "LOCATION") Location location,
	    		@BrilabexServiceParameter( name = "source", description="Source of the blog entry", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "sourceType", description="Source type (optional)", baseType = "STRING") String sourceType,
	    		@BrilabexServiceParameter( name = "content", description="Blog entry content", baseType = "STRING") String content,
	    		@BrilabexServiceParameter( name = "tags", description="Tags for the entry", baseType = "TAGS", aspects = {
	    		        "tagType:DataTags" }) TagCollection tags
	    		) throws Exception {
	    	// title is required
	    	if (StringUtilities.isNullOrEmpty(title))
	    		throw new InvalidRequestException("Blog Title Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			// if source is missing use the user from the context
			if (StringUtilities.isNullOrEmpty(source)) {
				// With no source given, the entry is attributed to the name in the current
				// security context.
				source = ThreadLocalContext.getSecurityContext().getName();
			}
			// always use the entity type from the Source if we can find it
			RootEntity sourceEntity = ContributionUtilities.findSource(source);
			// The derived type wins over the caller's sourceType; with no matching entity no
			// sourceType is sent.
			if (sourceEntity != null) {
				// just set the sourceType to what this entity says it is
				sourceType = sourceEntity.getEntityTypeAsString();
			} else {
				// no entity so no Source Type
				sourceType = null;
			}	    	
	    	// Looked up by the literal name "AddBlogEntry", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("AddBlogEntry"); 
	        ValueCollection params = new ValueCollection();
	        if (timestamp != null)
	        	params.put("timestamp", new DatetimePrimitive(timestamp));
	        if (location != null)
	        	params.put("location", new LocationPrimitive(location));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        if (content != null)
	        	params.put("content", new StringPrimitive(content));
	        // The title check above guarantees a non-empty title, so it is always included in the
	        // request.
	        if (title != null)
	        	params.put("title", new StringPrimitive(title));
	        params.put("source", new StringPrimitive(source));
	        if (StringUtilities.isNonEmpty(sourceType))
	        	params.put("sourceType", new StringPrimitive(sourceType));
	        // The return value is cast to String as the new entry ID. The Add event follows only
	        // after this call succeeds, so a failed remote insert fires no event.
	        String blogEntryId = (String)this.executeRemoteService(def, params, true).getReturnValue();
	        // trigger Add entryEvent
	        EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Add", blogEntryId);
	        // The same ID was just passed to the Add event.
	        return blogEntryId;
	    }
	    // Replaces an entry's fields on the remote side and then fires the Update event. The entry
	    // ID is checked before the title, so a call missing both reports the missing ID.
	    @BrilabexServiceDefinition(name = "UpdateBlogEntry", description = "Update a blog entry", category="BlogEntries")
	    public void UpdateBlogEntry(@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId,
	    		@BrilabexServiceParameter( name = "title", description = "Blog entry title", baseType = "STRING") String title,
	    		@BrilabexServiceParameter( name = "timestamp", description="Date and time for blog entry", baseType = "DATETIME") DateTime timestamp,
	    		@BrilabexServiceParameter( name = "location", description="Location of the entry", baseType = "LOCATION") Location location,
	    		@BrilabexServiceParameter( name = "source", description="Source of the entry (person/thing)", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "sourceType", description="Source type (optional)", baseType = "STRING") String sourceType,
	    		@BrilabexServiceParameter( name = "content", description="Content of the entry", baseType = "STRING") String content,
	    		@BrilabexServiceParameter( name = "tags", description="Tags for the entry", baseType = "TAGS", aspects = {
	    		        "tagType:DataTags" }) TagCollection tags
	    		) throws Exception {
			// A missing ID fails with a plain Exception before the title is checked.
			if (StringUtilities.isNullOrEmpty(blogEntryId)) {
				throw new Exception("No Entry ID provided");
			}
	    	// Title is required on update as well as on add, with the same not-acceptable status.
	    	if (StringUtilities.isNullOrEmpty(title))
	    		throw new InvalidRequestException("Blog Title Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			// if source is missing use the user from the context
			if (StringUtilities.isNullOrEmpty(source)) {
				// The current user's name stands in for an empty source.
				source = ThreadLocalContext.getSecurityContext().getName();
				
			}
			// always use the entity type from the Source if we can find it
			RootEntity sourceEntity = ContributionUtilities.findSource(source);
			// The caller's sourceType is overwritten by the entity's type, or cleared when the
			// source has no entity.
			if (sourceEntity != null) {
				// just set the sourceType to what this entity says it is
				sourceType = sourceEntity.getEntityTypeAsString();
			} else {
				// no entity so no Source Type
				sourceType = null;
			}	    
	    	// Looked up by the literal name "UpdateBlogEntry", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("UpdateBlogEntry"); 
	        ValueCollection params = new ValueCollection();
	        // Put without a null check because the validation above has already rejected a null or
	        // empty ID.
	        params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        if (timestamp != null)
	        	params.put("timestamp", new DatetimePrimitive(timestamp));
	        if (location != null)
	        	params.put("location", new LocationPrimitive(location));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        if (content != null)
	        	params.put("content", new StringPrimitive(content));
	        if (title != null)
	        	params.put("title", new StringPrimitive(title));
	        params.put("source", new StringPrimitive(source));
	        if (StringUtilities.isNonEmpty(sourceType))
	        	params.put("sourceType", new StringPrimitive(sourceType));
	        // The result is discarded; the Update event fires only if this call returns normally.
	        this.executeRemoteService(def, params, true);
	        // trigger Update entryEvent
	        EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Update", blogEntryId);
	    }
	    // Sends the sticky flag for one entry. Both values are required, and no event is fired,
	    // even though this changes the entry.
	    @BrilabexServiceDefinition(name = "SetStickyStatus", description = "Update the sticky status for a blog entry", category="BlogEntries")
	    public void SetStickyStatus(@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId,
	    		@BrilabexServiceParameter( name = "isSticky", description="Sticky status", baseType = "BOOLEAN") Boolean isSticky
	    		) throws Exception {
			// Same empty-ID rule as the other entry methods.
			if (StringUtilities.isNullOrEmpty(blogEntryId)) {
				throw new Exception("No Entry ID provided");
			}
			// A null Boolean is refused with a not-acceptable status rather than being read as
			// false.
			if (isSticky == null)
	    		throw new InvalidRequestException("No Value Provided For Sticky Status", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	    	// Looked up by the literal name "SetStickyStatus", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("SetStickyStatus"); 
	        ValueCollection params = new ValueCollection();
	        params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        // The Boolean is wrapped as given, so true and false both reach the remote side
	        // explicitly.
	        params.put("isSticky", new BooleanPrimitive(isSticky));
	        this.executeRemoteService(def, params, true);
	    }
	    // Deletes an entry remotely and then fires the Delete event for that ID.
	    @BrilabexServiceDefinition(name = "DeleteBlogEntry", description = "Delete a blog entry given a specific blog entry ID", category="BlogEntries")
	    public void DeleteBlogEntry(@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
			// An empty or null ID is rejected before any remote call.
			if (StringUtilities.isNullOrEmpty(blogEntryId)) {
				throw new Exception("No Entry ID provided");
			}
	    	// Looked up by the literal name "DeleteBlogEntry", which also appears as the
	    	// deleteService of the BlogEntries mapping.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("DeleteBlogEntry"); 
	        ValueCollection params = new ValueCollection();
	        params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        // The Delete event is triggered only after this call returns, so a failed remote
	        // delete announces nothing.
	        this.executeRemoteService(def, params, true);
	        // trigger Delete eventEntry
	        EntryChangeEventHelper.triggerEntryChangeEvent(this, RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name(), "Delete", blogEntryId);
	    }
	    // Filters entries by source, data tags, source model tags, sort order and an optional date
	    // range, and returns the remote InfoTable. Each filter that is null is omitted, leaving
	    // the remote side to apply no filter for it.
	    @BrilabexServiceDefinition(name = "QueryBlogEntries", description = "Retrieve a list of all blog entries filtered tags, source, and optional an date range", category="Queries")
	    @BrilabexServiceResult(name = "result", description = "All blog entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
	    public InfoTable QueryBlogEntries(@BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems,
	    		@BrilabexServiceParameter( name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "tags", description = "Tags", baseType = "TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
	    		@BrilabexServiceParameter( name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,
	    		@BrilabexServiceParameter( name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
	    		@BrilabexServiceParameter( name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
	    		@BrilabexServiceParameter( name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate		
	    		) throws Exception {
	    	// A null maxItems becomes 500, matching the defaultValue aspect, so a caller that
	    	// bypasses the service layer and passes null gets the same limit.
	    	if (maxItems == null)
	    		maxItems = new Double(500);
	    	// Looked up by the literal name "QueryBlogEntries", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("QueryBlogEntries"); 
	        ValueCollection params = new ValueCollection();
	        if (startDate != null)
	        	params.put("startDate", new DatetimePrimitive(startDate));
	        if (endDate != null)
	        	params.put("endDate", new DatetimePrimitive(endDate));
	        if (source != null)
	        	params.put("source", new StringPrimitive(source));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        if (sortOrder != null)
	        	params.put("sortOrder", new StringPrimitive(sortOrder));
	        if (sourceTags != null)
	        	params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
	        // maxItems is always sent, so the remote query always receives a limit.
	        params.put("maxItems", new NumberPrimitive(maxItems));
	        return this.executeRemoteService(def, params, true);
	    } 
	    // Builds the same request as QueryBlogEntries but calls a different remote service, whose
	    // rows follow the BlogEntryWithComments shape.
	    @BrilabexServiceDefinition(name = "QueryBlogEntriesWithComments", description = "Retrieve a list of all blog entries filtered tags, source, and optional an date range - with all comments", category="Queries")
	    @BrilabexServiceResult(name = "result", description = "All blog entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
	    public InfoTable QueryBlogEntriesWithComments(@BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems,
	    		@BrilabexServiceParameter( name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "tags", description = "Tags", baseType = "TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
	    		@BrilabexServiceParameter( name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,
	    		@BrilabexServiceParameter( name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
	    		@BrilabexServiceParameter( name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
	    		@BrilabexServiceParameter( name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate		
	    		) throws Exception {
	    	// Defaults to 500 items when maxItems is null, as in the other list methods.
	    	if (maxItems == null)
	    		maxItems = new Double(500);
	    	// Only the looked-up service name and the declared result shape distinguish this
	    	// method from QueryBlogEntries.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("QueryBlogEntriesWithComments"); 
	        ValueCollection params = new ValueCollection();
	        if (startDate != null)
	        	params.put("startDate", new DatetimePrimitive(startDate));
	        if (endDate != null)
	        	params.put("endDate", new DatetimePrimitive(endDate));
	        if (source != null)
	        	params.put("source", new StringPrimitive(source));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        if (sortOrder != null)
	        	params.put("sortOrder", new StringPrimitive(sortOrder));
	        if (sourceTags != null)
	        	params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
	        // The limit is sent on every call, whether given or defaulted.
	        params.put("maxItems", new NumberPrimitive(maxItems));
	        return this.executeRemoteService(def, params, true);
	    } 
	    
	    // Asks the remote side to remove entries in a date range. Either date may be null and is
	    // then omitted, so the range the remote side applies is left to it. No delete events are
	    // fired for the purged entries.
	    @BrilabexServiceDefinition(name = "PurgeBlogEntries", description = "Purge blog entries for a specified date range", category="Maintenance")
	    public void PurgeBlogEntries(@BrilabexServiceParameter( name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
	    		@BrilabexServiceParameter( name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate
	    		) throws Exception {
	    	// Looked up by the literal name "PurgeBlogEntries", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("PurgeBlogEntries"); 
	        ValueCollection params = new ValueCollection(); 
	        if (startDate != null)
	        	params.put("startDate", new DatetimePrimitive(startDate));
	        if (endDate != null)
	        	params.put("endDate", new DatetimePrimitive(endDate));
	        // The result is ignored; only an exception signals failure.
	        this.executeRemoteService(def, params, true);
	    } 
	    
	    // Like QueryBlogEntries, plus a search expression. Any null argument is dropped from the
	    // request, and maxItems falls back to 500.
	    @BrilabexServiceDefinition(name = "SearchBlogEntries", description = "Retrieve a list of all blog entries filtered by keyword query and optional date range", category="Queries")
	    @BrilabexServiceResult(name = "result", description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
	    public InfoTable SearchBlogEntries(@BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems,
	    		@BrilabexServiceParameter( name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
	    		@BrilabexServiceParameter( name = "source", description = "Source", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "tags", description = "Tags", baseType = "TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
	    		@BrilabexServiceParameter( name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,
	    		@BrilabexServiceParameter( name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
	    		@BrilabexServiceParameter( name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
	    		@BrilabexServiceParameter( name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate		
	    		) throws Exception
	    {
	    	// Applies the same 500-item default as the declared defaultValue aspect.
	    	if (maxItems == null)
	    		maxItems = new Double(500);
	    	// Looked up by the literal name "SearchBlogEntries", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("SearchBlogEntries"); 
	        ValueCollection params = new ValueCollection();
	        if (startDate != null)
	        	params.put("startDate", new DatetimePrimitive(startDate));
	        if (endDate != null)
	        	params.put("endDate", new DatetimePrimitive(endDate));
	        if (source != null)
	        	params.put("source", new StringPrimitive(source));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        if (sortOrder != null)
	        	params.put("sortOrder", new StringPrimitive(sortOrder));
	        // The search expression is passed on as given; any parsing or matching is done on the
	        // remote side.
	        if (searchExpression != null)
	        	params.put("searchExpression", new StringPrimitive(searchExpression));
	        if (sourceTags != null)
	        	params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
	        // maxItems is the only argument added without a null check, because it was defaulted
	        // above.
	        params.put("maxItems", new NumberPrimitive(maxItems));
	        return this.executeRemoteService(def, params, true);
	    }
	    // The with-comments form of SearchBlogEntries, returning rows of the BlogEntryWithComments
	    // shape. Its service annotation sets no category, unlike the other query services.
	    @BrilabexServiceDefinition(name = "SearchBlogEntriesWithComments", description = "Retrieve a list of all blog entries filtered by keyword query and optional date range")
	    @BrilabexServiceResult(name = "result", description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
	    public InfoTable SearchBlogEntriesWithComments(@BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems,
	    		@BrilabexServiceParameter( name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
	    		@BrilabexServiceParameter( name = "source", description = "Source", baseType = "STRING") String source,
	    		@BrilabexServiceParameter( name = "tags", description = "Tags", baseType = "TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
	    		@BrilabexServiceParameter( name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder,
	    		@BrilabexServiceParameter( name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags,
	    		@BrilabexServiceParameter( name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
	    		@BrilabexServiceParameter( name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate		
	    		) throws Exception
	    {
	    	// A null limit becomes 500, as in SearchBlogEntries.
	    	if (maxItems == null)
	    		maxItems = new Double(500);
	    	// Only the remote service name and the declared result shape differ from
	    	// SearchBlogEntries.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("SearchBlogEntriesWithComments"); 
	        ValueCollection params = new ValueCollection();
	        if (startDate != null)
	        	params.put("startDate", new DatetimePrimitive(startDate));
	        if (endDate != null)
	        	params.put("endDate", new DatetimePrimitive(endDate));
	        if (source != null)
	        	params.put("source", new StringPrimitive(source));
	        if (tags != null)
	        	params.put("tags", new TagCollectionPrimitive(tags));
	        if (sortOrder != null)
	        	params.put("sortOrder", new StringPrimitive(sortOrder));
	        // A null search expression is left out of the request rather than sent as an empty
	        // string.
	        if (searchExpression != null)
	        	params.put("searchExpression", new StringPrimitive(searchExpression));
	        if (sourceTags != null)
	        	params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
	        params.put("maxItems", new NumberPrimitive(maxItems));
	        return this.executeRemoteService(def, params, true);
	    }
	    // Takes no arguments and returns the remote BlogHistory table as is; the grouping into
	    // counts happens on the remote side.
	    @BrilabexServiceDefinition(name = "GetBlogActivityHistory", description = "Retrieve a list of all blog entries by month")
	    @BrilabexServiceResult(name = "result", description = "Count of blog entries by month", baseType = "INFOTABLE", aspects = {"dataShape:BlogHistory"})
	    public InfoTable GetBlogActivityHistory( ) throws Exception {
	    	// Looked up by the literal name "GetBlogActivityHistory", which must match the
	    	// annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetBlogActivityHistory"); 
	        ValueCollection params = new ValueCollection();
	        // An empty parameter collection is still passed, because executeRemoteService takes
	        // one on every call in this class.
	        return this.executeRemoteService(def, params,true);
	    }

	    // Lists entries with only a limit and an optional sort order. This method is the
	    // listService of the BlogEntries mapping, and the feed method below also depends on it.
	    @BrilabexServiceDefinition(name = "GetBlogEntries", description = "Retrieve a list of all blog entries", category="Queries")
	    @BrilabexServiceResult(name = "result", description = "All blog entries", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
	    public InfoTable GetBlogEntries(@BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems,
	    		@BrilabexServiceParameter( name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder
	    ) throws Exception {
	    	// A null limit becomes 500; getFeedEntries always passes a value, so the default
	    	// applies only to direct calls.
	    	if (maxItems == null)
	    		maxItems = new Double(500);
	    	// Looked up by the literal name "GetBlogEntries", which must match the annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetBlogEntries"); 
	        ValueCollection params = new ValueCollection();
	        // The sort order is passed through unchecked; getFeedEntries supplies the name of
	        // BlogOrdering.Newest.
	        if (sortOrder != null)
	        	params.put("sortOrder", new StringPrimitive(sortOrder));
	        params.put("maxItems", new NumberPrimitive(maxItems));
	        return this.executeRemoteService(def, params,true);
	    }
	    // The same request as GetBlogEntries sent to the with-comments service, so its rows follow
	    // the BlogEntryWithComments shape.
	    @BrilabexServiceDefinition(name = "GetBlogEntriesWithComments", description = "Retrieve a list of all blog entries with comments", category="Queries")
	    @BrilabexServiceResult(name = "result", description = "All blog entries with comments", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
	    public InfoTable GetBlogEntriesWithComments(@BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems,
	    		@BrilabexServiceParameter( name = "sortOrder", description = "Sort Order (Newest, HighestRated, MostActive)", baseType = "STRING") String sortOrder
	    ) throws Exception {
	    	// Same 500-item default for a null maxItems.
	    	if (maxItems == null)
	    		maxItems = new Double(500);
	    	// Looked up by the literal name "GetBlogEntriesWithComments", which must match the
	    	// annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetBlogEntriesWithComments"); 
	        ValueCollection params = new ValueCollection();
	        if (sortOrder != null)
	        	params.put("sortOrder", new StringPrimitive(sortOrder));
	        params.put("maxItems", new NumberPrimitive(maxItems));
	        return this.executeRemoteService(def, params,true);
	    }

	    
	    // Fetches one entry as an InfoTable. The ID is not validated, and unlike most optional
	    // parameters here it is wrapped without a null check.
	    @BrilabexServiceDefinition(name = "GetBlogEntry", description = "Retrieve a blog entry given a specific blog entry ID", category="BlogEntries")
	    @BrilabexServiceResult(name = "result", description = "Blog entry", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntry"})
	    public InfoTable GetBlogEntry(@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
	    	// Looked up by the literal name "GetBlogEntry", which is also the queryService of the
	    	// BlogEntries mapping.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetBlogEntry"); 
	        ValueCollection params = new ValueCollection();
	        params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        return this.executeRemoteService(def, params, true);
	    }
	    // The single-entry counterpart of GetBlogEntriesWithComments; the ID is wrapped without
	    // validation.
	    @BrilabexServiceDefinition(name = "GetBlogEntryWithComments", description = "Retrieve a blog entry given a specific blog entry ID, with comments", category="Queries")
	    @BrilabexServiceResult(name = "result", description = "Blog entry", baseType = "INFOTABLE", aspects = {"dataShape:BlogEntryWithComments"})
	    public InfoTable GetBlogEntryWithComments(@BrilabexServiceParameter( name = "blogEntryId", description = "Blog entry id", baseType = "STRING") String blogEntryId) throws Exception {
	    	// Looked up by the literal name "GetBlogEntryWithComments", which must match the
	    	// annotation.
	    	ServiceDefinition def = this.getInstanceServiceDefinition("GetBlogEntryWithComments"); 
	        ValueCollection params = new ValueCollection();
	        params.put("blogEntryId", new StringPrimitive(blogEntryId));
	        return this.executeRemoteService(def, params, true);
	    }
	    
	    /**
	     * Gets the newest blog entries of this blog
	     * @param identifier Not used
	     * @param numEntries The number of entries to return
	     */
	    @Override
	    public InfoTable getFeedEntries(String identifier, int numEntries ) throws Exception {
	    	// The int count is widened to a Double for maxItems, so a request for 10 items becomes
	    	// a limit of 10.0, and the order is always the name of BlogOrdering.Newest. Because
	    	// the count is always supplied, the 500 default in GetBlogEntries never applies on
	    	// this path.
	    	return GetBlogEntries(new Double(numEntries), BlogOrdering.Newest.name());
	    }
	    
		// Names a single feed item with the same BlogEntry relationship name that the entry and
		// comment events use.
		@Override
		public String getItemEntityName() {
			// Uses the enum constant's name, so the string follows the BlogEntry constant if it is
			// renamed.
			return RelationshipTypes.BrilabexRelationshipTypes.BlogEntry.name();
		}

		// Gives the collection name as the BlogEntries relationship constant, the plural
		// counterpart of the item name above.
		@Override
		public String getItemCollectionName() {
			// Uses the enum constant's name, so the string follows the BlogEntries constant if it
			// is renamed.
			return RelationshipTypes.BrilabexRelationshipTypes.BlogEntries.name();
		}


}

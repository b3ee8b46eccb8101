/*
 * Stores blog entries as Neo4j nodes through a BlogEntryFactory and keeps a full-text content
 * index in step with them. initializeEngine must run first, since it creates the factory that
 * every other storage call goes through. Add and update write the node and then index it, while
 * delete removes the index entry before deleting the node. The query and search methods collect
 * candidate entries, either every collaboration entry or the hits from the content index, and
 * filter them by time, source, tags and source tags. Each surviving entry becomes a row with its
 * comment count and, optionally, its comments, and the rows are then sorted and cut to the limit.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.collaboration.blogs.BlogOrdering;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.IDataEngine;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashSet;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.slf4j.Logger;

/**
 * Declares the two record kinds this engine serves, blog entries and comments, with their query,
 * delete and list service names; comments have no list service.
 */
@BrilabexServiceMappings(mappings = { @BrilabexServiceMapping(name = "BlogEntries", description = "Entries", queryService = "GetBlogEntry", deleteService = "DeleteBlogEntry", listService = "GetBlogEntries"), @BrilabexServiceMapping(name = "Comments",
        description = "Comments", queryService = "GetComment", deleteService = "DeleteComment", listService = "") })
public class BlogEngine extends CollaborationEngine implements IDataEngine {
    // Shared by every instance; the by-node and by-ID loaders log with the instance name so the
    // messages can be told apart.
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BlogEngine.class);

    // Stays null until initializeEngine runs, so any storage method called before that fails.
    public BlogEntryFactory _factory = null;

    public void initializeEngine(String name, String id) throws Exception {
        // The superclass is set up first so the name and id are in place before the factory
        // exists.
        super.initializeEngine(name, id);
        _factory = new BlogEntryFactory();
        return;
    }

    // Passed to writeCollaborationIndex when entries are indexed.
    public RelationshipTypes.BrilabexRelationshipTypes getType() {
        return RelationshipTypes.BrilabexRelationshipTypes.Blog;
    }

    public String getBlogEntryIDForComment(Comment blogComment) {
        // Finds the ID of the comment's parent of type BlogEntry through NodeUtilities, starting
        // from the comment's own ID.
        return NodeUtilities.getTypedParentID(blogComment.getID(), RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
    }

    // Deletes each entry node through the factory and then drops the content index itself; any
    // failure in the loop is rethrown as a new Exception that keeps only the message.
    public void dispose() throws Exception {
        try {
            for (Node nEntry : getAllCollaborationEntries()) {
                BlogEntry entry = this._factory.fromStorage(NodeUtilities.getIDFromNode(nEntry));
                this._factory.deleteFromStorage(entry);
            }
            try {
                // A failure to delete the index is swallowed, so dispose still succeeds once every
                // entry has been removed.
                this.getContentIndex().delete();
            } catch (Exception eDeleteIndex) {
                // ignore it
            }
        } catch (Exception ex) {
            throw new Exception("Unable to dispose of blog entries: " + ex.getMessage());
        }
    }

    public CollaborationEntry getCollaborationEntryByID(String entryID) throws Exception {
        return this.getBlogEntryByID(entryID);
    }

    // Scans every collaboration entry, not the content index, and loads each one fully before
    // applying the filters, so the cost grows with the total number of entries.
    public InfoTable rawQueryBlogEntries(Double limit, String source, TagCollection tags, TagCollection sourceTags, String order, DateTime startDate, DateTime endDate, boolean withComments) throws Exception {
        InfoTable blogEntries = null;

        // With comments, the table uses the BlogEntryWithComments data shape, which carries the
        // extra comments column.
        if (withComments) {
            blogEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogEntryWithComments");
        } else {
            blogEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
        }

        // A null limit means 500 rows.
        if (limit == null) {
            limit = new Double(500);
        }
        // The timespan is built even when both dates are null; how open bounds are treated is left
        // to Timespan.
        Timespan timespan = new Timespan(startDate, endDate, "");
        try {
            for (Node nBlogEntry : getAllCollaborationEntries()) {
                BlogEntry blogEntry = this._factory.fromStorage(NodeUtilities.getIDFromNode(nBlogEntry));
                if (timespan != null && !timespan.containsInstant(blogEntry.getTimestamp())) {
                    continue;
                }
                // An empty or null source applies no filter; otherwise the match ignores case, so
                // "Feed" keeps an entry whose source is "feed".
                if (StringUtilities.isNonEmpty(source) && !source.equalsIgnoreCase(blogEntry.getSource())) {
                    continue;
                }

                if (tags != null && tags.size() > 0) {
                    // Tags are read from the node itself, whereas rawSearchBlogEntries reads them
                    // from the loaded BlogEntry.
                    TagCollection entryTags = NodeUtilities.getNodeTags(nBlogEntry);
                    if (!entryTags.matches(tags)) {
                        continue;
                    }
                }

                // With source tags, an entry is dropped if it has no source property, if the
                // source cannot be resolved to an entity, or if that entity's tags do not match.
                if (sourceTags != null && sourceTags.size() > 0) {
                    // validate the source can be found
                    String entrySource = (String) nBlogEntry.getProperty("source", null);
                    if (entrySource == null) {
                        continue;
                    }
                    RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
                    if (sourceThing != null) {
                        // check if the tags match the expression
                        if (!sourceThing.getTags().matches(sourceTags)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                ValueCollection values = blogEntry.toValueCollection();

                // add comment count
                try {
                    values.put("count", new IntegerPrimitive(this.getCommentCount(blogEntry)));
                } catch (Exception eComments) {
                    values.put("count", new IntegerPrimitive());
                }
                if (withComments) {
                    try {
                        // A failed comment load puts an empty InfoTablePrimitive in the row, so
                        // the entry is still returned.
                        InfoTable comments = this.getComments(blogEntry);
                        values.put("comments", new InfoTablePrimitive(comments));
                    } catch (Exception eComments) {
                        values.put("comments", new InfoTablePrimitive());
                    }
                }

                values.put("lastUpdated", values.get("lastUpdated"));
                blogEntries.addRow(values);
            }

            // isSticky is the primary sort key and the chosen ordering is the secondary key; every
            // key uses the same direction flag.
            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("isSticky", false));

            // A null order means Newest; any name that matches none of the branches below also
            // lands on timestamp, so an unknown order behaves like Newest.
            if (order == null) {
                order = BlogOrdering.Newest.name();
            }

            if (order.equalsIgnoreCase(BlogOrdering.MostActive.name())) {
                sorts.addSort(new GenericSorter("count", false));
            } else if (order.equalsIgnoreCase(BlogOrdering.HighestRated.name())) {
                sorts.addSort(new GenericSorter("ratingAverage", false));
            } else if (order.equalsIgnoreCase(BlogOrdering.LastUpdated.name())) {
                sorts.addSort(new GenericSorter("lastUpdated", false));
            } else {
                sorts.addSort(new GenericSorter("timestamp", false));
            }

            // Sorting happens before topN so the limit keeps the first rows of the sorted order; a
            // limit of 2.7 keeps 2 rows because intValue truncates.
            blogEntries.sortRows(sorts);
            blogEntries.topN(limit.intValue());
        } catch (Exception ex) {
            throw new Exception("Unable to get blog entries: " + ex.getMessage());
        }
        return blogEntries;
    }

    // With no start date the range begins at the epoch, and with no end date it ends one day
    // before now, so purge(null, null) targets every entry whose timestamp falls before roughly 24
    // hours ago.
    public void purgeBlogEntries(DateTime startDate, DateTime endDate) throws Exception {
        if (startDate == null) {
            startDate = new DateTime(0L);
        }
        if (endDate == null) {
            endDate = new DateTime().minusDays(1);
        }
        Timespan timespan = new Timespan(startDate, endDate, "");
        try {
            for (Node nBlogEntry : getAllCollaborationEntries()) {
                BlogEntry blogEntry = this._factory.fromStorage(NodeUtilities.getIDFromNode(nBlogEntry));
                // Only entries whose timestamp lies inside the timespan are deleted; the rest are
                // loaded and left alone.
                if (timespan.containsInstant(blogEntry.getTimestamp())) {
                    this._factory.deleteFromStorage(blogEntry);
                }
            }
        } catch (Exception ex) {
            throw new Exception("Unable to purge blog entries: " + ex.getMessage());
        }
    }

    // Works from the full-text content index instead of scanning every entry, and builds a
    // timespan only when at least one date is given.
    public InfoTable rawSearchBlogEntries(Double limit, String searchExpression, String source, TagCollection tags, TagCollection sourceTags, String order, DateTime startDate, DateTime endDate, boolean withComments) throws Exception {
        InfoTable blogEntries = null;
        if (withComments) {
            blogEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("BlogEntryWithComments");
        } else {
            blogEntries = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
        }
        try {
            Index<Node> fulltextIndexService = this.getContentIndex();
            if (limit == null) {
                limit = new Double(500);
            }

            Timespan timespan = null;
            if (startDate != null || endDate != null) {
                timespan = new Timespan(startDate, endDate, "");
            }

            // Holds the entry IDs already seen, because several index hits can point at the same
            // entry; the first hit claims the entry, so it is filtered and added at most once.
            HashSet<String> resultNodes = new HashSet<String>();
            IndexHits<Node> nodes;
            // "*" matches every indexed document; any other expression is queried against the
            // content field, and a null expression fails here and is rethrown below.
            if (searchExpression.equals("*")) {
                nodes = fulltextIndexService.query(new MatchAllDocsQuery());
            } else {
                nodes = fulltextIndexService.query("content", searchExpression);
            }

            for (Node node : nodes) {
                String nodeId = NodeUtilities.getIDFromNode(node);
                // Each hit node carries the ID of the blog entry it belongs to in its entryId
                // property.
                String entryId = (String) NodeUtilities.getPropertyFromID(nodeId, "entryId");
                if (!resultNodes.contains(entryId)) {
                    resultNodes.add(entryId);

                    BlogEntry blogEntry = this._factory.fromStorage(entryId);

                    // Unlike rawQueryBlogEntries, only a null source skips the source filter, so
                    // an empty source keeps only entries whose source equals the empty string,
                    // ignoring case.
                    if ((timespan != null && !timespan.containsInstant(blogEntry.getTimestamp()))
                            || (source != null && !source.equalsIgnoreCase(blogEntry.getSource()))
                            || (tags != null && tags.size() > 0 && !blogEntry.getTags().matches(tags))) {
                        continue;
                    }

                    if (sourceTags != null && sourceTags.size() > 0) {
                        // validate the source can be found
                        String entrySource = blogEntry.getSource();
                        if (entrySource == null) {
                            continue;
                        }
                        RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
                        if (sourceThing != null) {
                            // check if the tags match the expression
                            if (!sourceThing.getTags().matches(sourceTags)) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }

                    ValueCollection values = blogEntry.toValueCollection();

                    // add comment count
                    try {
                        values.put("count", new IntegerPrimitive(this.getCommentCount(blogEntry)));
                    } catch (Exception eComments) {
                        values.put("count", new IntegerPrimitive());
                    }

                    values.put("lastUpdated", values.get("lastUpdated"));

                    if (withComments) {
                        try {
                            InfoTable comments = this.getComments(blogEntry);
                            values.put("comments", new InfoTablePrimitive(comments));
                        } catch (Exception eComments) {
                            values.put("comments", new InfoTablePrimitive());
                        }
                    }

                    blogEntries.addRow(values);
                }
            }

            // The hits are closed only on the normal path, once the loop has finished.
            nodes.close();

            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("isSticky", false));

            if (order == null) {
                order = BlogOrdering.Newest.name();
            }

            // Offers the same orderings as rawQueryBlogEntries; the branch order differs but the
            // names are distinct, so each order selects the same key.
            if (order.equalsIgnoreCase(BlogOrdering.MostActive.name())) {
                sorts.addSort(new GenericSorter("count", false));
            } else if (order.equalsIgnoreCase(BlogOrdering.LastUpdated.name())) {
                sorts.addSort(new GenericSorter("lastUpdated", false));
            } else if (order.equalsIgnoreCase(BlogOrdering.HighestRated.name())) {
                sorts.addSort(new GenericSorter("ratingAverage", false));
            } else {
                sorts.addSort(new GenericSorter("timestamp", false));
            }

            blogEntries.sortRows(sorts);
            blogEntries.topN(limit.intValue());
        } catch (Exception ex) {
            throw new Exception("Unable to search blog entries: " + ex.getMessage());
        }
        return blogEntries;
    }

    // A null ID is rejected; the index entry is removed while the node still exists, because the
    // index removal first looks the node up by its ID.
    public void deleteBlogEntryInternal(BlogEntry blogEntry) throws Exception {
        try {
            if (blogEntry.getID() == null) {
                throw new Exception("Invalid BlogEntry ID");
            }
            IndexUtilities.removeNodeFromIndex(NodeUtilities.getNodeFromID(blogEntry.getID()), this.getContentIndex());
            this._factory.deleteFromStorage(blogEntry);
        } catch (Exception ex) {
            throw new Exception("Unable to delete blog entry : " + ex.getMessage());
        }
    }

    public String addBlogEntryInternal(BlogEntry blogEntry) throws Exception {
        String newBlogEntryId = null;
        try {
            // For a new entry, toStorage creates the node and assigns the ID first, so the index
            // write that follows sees the stored entry.
            newBlogEntryId = this._factory.toStorage(blogEntry);
            // Passes false here, where updateBlogEntryInternal passes true.
            IndexUtilities.writeCollaborationIndex(getName(), getType(), this.getContentIndex(), false, blogEntry);
            return newBlogEntryId;

        } catch (Exception ex) {
            throw new Exception("Unable to add blog entry: " + ex.getMessage());
        }
    }

    // Requires an existing ID, then rewrites the node's properties and indexes the entry again.
    public void updateBlogEntryInternal(BlogEntry blogEntry) throws Exception {
        try {
            if (blogEntry.getID() == null) {
                throw new Exception("Invalid BlogEntry ID");
            }
            this._factory.toStorage(blogEntry);
            IndexUtilities.writeCollaborationIndex(getName(), getType(), this.getContentIndex(), true, blogEntry);
        } catch (Exception ex) {
            throw new Exception("Unable to update blog entry: " + ex.getMessage());
        }
    }

    // Errors are logged rather than thrown and null is returned, so a node of another type, which
    // fromStorage rejects with "Not A Blog Entry", yields null.
    public BlogEntry getBlogEntryByNode(Node nBlogEntry) throws Exception {
        BlogEntry blogEntry = null;
        try {
            blogEntry = this._factory.fromStorage(NodeUtilities.getIDFromNode(nBlogEntry));
        } catch (Exception ex) {
            Object[] params = { ex.getMessage() };
            LogUtilities.logInstanceError(getName(), _logger, "Unable to load blog entry: {}", params);
        }
        return blogEntry;
    }

    // Load failures are already caught in getBlogEntryByNode, so this catch only sees failures in
    // looking up the node, and it too returns null.
    public BlogEntry getBlogEntryByID(String blogEntryId) throws Exception {
        BlogEntry blogEntry = null;
        try {
            blogEntry = this.getBlogEntryByNode(NodeUtilities.getNodeFromID(blogEntryId));
        } catch (Exception ex) {
            Object[] params = { ex.getMessage() };
            LogUtilities.logInstanceError(getName(), _logger, "Unable to load blog entry: {}", params);
        }
        return blogEntry;
    }
}

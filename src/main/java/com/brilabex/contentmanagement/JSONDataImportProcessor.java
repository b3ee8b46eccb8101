/*
 * Reads a line-delimited JSON export and loads its records into existing blogs, wikis, streams and
 * data tables. The input is a start line carrying version fields, then groups that each open with
 * a header line holding "name" and "type" and continue with data lines, and finally a line whose
 * "end" flag is true. processDataImport drives the whole run: it suspends stream processing, walks
 * the groups, checks the caller's right to invoke each target's add service, and feeds data lines
 * to that target inside a transaction. The helper methods rebuild comment trees and wiki page
 * trees by mapping exported ids to the ids the targets return.
 */
package com.brilabex.contentmanagement;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedReader;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONDataImportProcessor {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(JSONDataImportProcessor.class);

    /**
     * Threshold of counted items after which the open transaction is marked successful, committed
     * and restarted, so no single commit grows without bound. Example: 2500 stream lines in one
     * group commit after the 1000th and the 2000th, and the last 500 are committed when the group
     * ends.
     */
    private static final int MAX_ITEMS_PER_TRANSACTION = 1000;
    /**
     * Keys read from each line: a header line needs both name and type, while the start and end
     * lines are marked by boolean attributes.
     */
    private static final String NAME_ATTRIBUTE = "name";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String START_ATTRIBUTE = "start";
    private static final String END_ATTRIBUTE = "end";

    /**
     * The reader must be positioned at the start line. Lines are consumed strictly in order. The
     * method returns after the end line, or rethrows the first exception that escapes a group, and
     * groups committed before that point stay in place. Once the outer try is entered, stream
     * processing is resumed on both paths.
     */
    public void processDataImport(BufferedReader reader) throws Exception {
        ITransactionState transaction = TransactionFactory.createTransactionState();

        _logger.info("Importing Data...");

        // State for the group being read. activeThing is set to null when the target is missing or
        // the check fails, which turns the group's data lines into reads that are skipped.
        Thing activeThing = null;
        RelationshipTypes.BrilabexRelationshipTypes currentType = null;
        InfoTable currentDataset = null;
        String currentName = null;
        int currentCount = 0;

        //read over the start entry
        JSONObject jsonObject;
        // checkJSON rejects an object with no keys, so an empty start line ends the import before
        // stream processing is suspended.
        JSONObject startObject = getNextEntry(reader);
        checkJSON(startObject, "Missing start entry");
        // org.json's get throws when a key is missing, so the start line must carry all three
        // version fields.
        _logger.warn("Importing from version " + startObject.get("majorVersion") + "." + startObject.get("minorVersion") + "." + startObject.get("revision"));

        //read over the first import entity
        jsonObject = getNextEntry(reader);
        // This line is expected to be the first header; if it is the end line instead, the loop
        // below never runs and nothing is imported.
        checkJSON(jsonObject, "Error reading first entry");

        //pause stream processing while we add data
        StreamEntryProcessor se = StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor();
        se.suspendProcessing();
        // Waits twice the processor's maximum wait time after suspending, before any data is
        // written.
        Thread.sleep(se.getMaxWaitTime() * 2);

        try {
            // For every group after the first, the header is the line that ended the previous
            // group's inner loop. jsonObject therefore always holds the next header or the end
            // line when this test runs.
            while (!isEnd(jsonObject)) {
                try {
                    // valueOf throws for a type name with no matching constant, and getString
                    // throws when the key is absent; either one ends the whole import through the
                    // handlers below.
                    currentType = getType(jsonObject);
                    currentName = getName(jsonObject);
                    _logger.info("Importing " + currentType.name() + " " + currentName);

                    //get the thing from the thing manager
                    ThingManager tm = ThingManager.getInstance();
                    // A null result only logs. The group's data lines are still read, so the
                    // reader advances to the next header.
                    activeThing = tm.getEntity(currentName);

                    if (activeThing == null) {
                        _logger.error(currentType.name() + " " + currentName + " Does not exist");
                    } else {
                        //use run time authorization check to ensure that permissions are respected based on the entity
                        boolean authorized = true;
                        // Permission is checked against the service that would add the data, so
                        // importing needs the same invoke right as calling that service. Types not
                        // listed stay authorized.
                        // The check throws when the right is missing.
                        try {
                        // The casts sit inside the try, so an entity of an unexpected class is
                        // also treated as unauthorized. Types other than these four get no check.
                        // Their data lines reach the default case below, so they are not loaded,
                        // but each line still counts toward the transaction threshold.
                        switch (currentType) {
                            case Blog:
                                BlogThing blog = (BlogThing) activeThing;
                                blog.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke,"AddBlogEntry",ThreadLocalContext.getSecurityContext(),false);
                                break;
                            case Wiki:
                                WikiThing wiki = (WikiThing) activeThing;
                                wiki.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke,"AddOrUpdateWikiPage",ThreadLocalContext.getSecurityContext(),false);
                                break;
                            case Stream:
                                StreamThing stream = (StreamThing) activeThing;
                                stream.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke,"AddStreamEntry",ThreadLocalContext.getSecurityContext(),false);
                                break;
                            case DataTable:
                                DataTableThing dataTable = (DataTableThing) activeThing;
                                dataTable.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke,"AddOrUpdateDataTableEntry",ThreadLocalContext.getSecurityContext(),false);
                                break;
                            default:
                                break;
                        }
                        } catch (Exception eAuthorization) {
                            authorized = false;
                        }
                        // Clearing activeThing, rather than leaving the group, keeps the reader in
                        // step: the inner loop still consumes every data line up to the next
                        // header or end line.
                        if (!authorized) {
                            _logger.error("Not authorized to import data into " + currentType.name() + " " + currentName);
                            activeThing = null;
                        }
                    }

                    // Each group opens a fresh transaction and resets the count, so the threshold
                    // only ever counts this group's items.
                    transaction.start();
                    currentCount = 0;
                    //read over import data
                    while (true) {
                        //read in the next item
                        jsonObject = getNextEntry(reader);
                        // A data line that parses to an object with no keys throws here and ends
                        // the import.
                        checkJSON(jsonObject, "error reading data entry");

                        // A line is data only when it is neither the end line nor a header. A line
                        // with just one of name or type still counts as data.
                        if (!isEnd(jsonObject) && !isEntity(jsonObject)) {
                            //load only if the entity exists
                            if (activeThing != null) {
                                String oldID = null;
                                String newID = null;
                                try {
                                    switch (currentType) {
                                        // A Blog data line is a whole table. Each row becomes one
                                        // entry, and its comments are attached under the id the
                                        // blog returns, because the exported comment parents refer
                                        // to the old id.
                                        case Blog:
                                            BlogThing activeBlog = (BlogThing) activeThing;
                                            currentDataset = InfoTable.fromJSON(jsonObject);
                                            for (ValueCollection values : currentDataset.getRows()) {
                                                oldID = values.getStringValue("id");
                                                newID = activeBlog.AddBlogEntry(
                                                        (String) values.getValue("title"),
                                                        (DateTime) values.getValue("timestamp"),
                                                        (Location) values.getValue("location"),
                                                        (String) values.getValue("source"),
                                                        (String) values.getValue("sourceType"),
                                                        (String) values.getValue("content"),
                                                        (TagCollection) values.getValue("tags")
                                                );
                                                //pick out comments
                                                InfoTable comments = (InfoTable) values.getValue("comments");
                                                if (comments != null) {
                                                    addBlogCommentsForId(activeBlog, comments, newID, "", oldID);
                                                }
                                                // Counts each row. The increment after the switch
                                                // adds one more for the line as a whole, so a
                                                // three-row line adds four.
                                                currentCount++;
                                                //check for maximum items per transaction
                                                if (currentCount >= MAX_ITEMS_PER_TRANSACTION) {
                                                    // Committing inside the row loop means a line with
                                                    // more rows than the threshold is spread over
                                                    // several commits.
                                                    transaction.success();
                                                    transaction.commit();
                                                    transaction.start();
                                                    currentCount = 0;
                                                }
                                            }

                                            break;
                                        case Wiki:
                                            WikiThing activeWiki = (WikiThing) activeThing;
                                            currentDataset = InfoTable.fromJSON(jsonObject);

                                            for (ValueCollection values : currentDataset.getRows()) {
                                                ValueCollection wikiPageRow = values;
                                                // The parent is taken from the first of three key
                                                // spellings that is not null. An empty string stops
                                                // the search and then counts as no parent.
                                                String parentWikiPageID = wikiPageRow.getStringValue("parentId");
                                                if (parentWikiPageID == null) {
                                                    parentWikiPageID = wikiPageRow.getStringValue("parentWikiPageId");
                                                }
                                                if (parentWikiPageID == null) {
                                                    parentWikiPageID = wikiPageRow.getStringValue("parentID");
                                                }
                                                // Only root pages are added here; their descendants
                                                // are found by addChildWikiPagesForId. That method
                                                // searches this same table, so a child whose parent
                                                // sits on a different line is never added.
                                                if (StringUtilities.isNullOrEmpty(parentWikiPageID)) {

                                                    String oldWikiPageId = wikiPageRow.getStringValue("id");
                                                    // A null parent id makes the new page a root page.
                                                    String wikiPageId = activeWiki.AddOrUpdateWikiPage(null,
                                                            (String) wikiPageRow.getValue("title"),
                                                            (DateTime) wikiPageRow.getValue("timestamp"),
                                                            (Location) wikiPageRow.getValue("location"),
                                                            (String) wikiPageRow.getValue("source"),
                                                            (String) wikiPageRow.getValue("sourceType"),
                                                            (String) wikiPageRow.getValue("content"),
                                                            (TagCollection) wikiPageRow.getValue("tags")
                                                    );

                                                    InfoTable comments = (InfoTable) wikiPageRow.getValue("comments");
                                                    if (comments != null) {
                                                        addWikiCommentsForId(activeWiki, comments, wikiPageId, "", oldWikiPageId);
                                                    }
                                                    addChildWikiPagesForId(activeWiki, currentDataset, wikiPageId, oldWikiPageId);
                                                }
                                                // Every row is counted here, whether it was added as
                                                // a root, added as a descendant of a root, or not
                                                // added at all.
                                                currentCount++;
                                                //check for maximum items per transaction
                                                if (currentCount >= MAX_ITEMS_PER_TRANSACTION) {
                                                    transaction.success();
                                                    transaction.commit();
                                                    transaction.start();
                                                    currentCount = 0;
                                                }
                                            }

                                            break;
                                        case Stream:
                                            StreamThing activeStream = (StreamThing) activeThing;
                                            // Stream lines are single entries, parsed against the
                                            // stream's own data shape, so their field names must
                                            // match that shape.
                                            StreamEntry streamEntry = StreamEntry.fromJSON(jsonObject, activeStream.getDataShape());
                                            activeStream.addStreamEntryImmediately(
                                                    streamEntry.getTimestamp(),
                                                    streamEntry.getLocation(),
                                                    streamEntry.getSource(),
                                                    streamEntry.getSourceType().name(),
                                                    streamEntry.getTags(),
                                                    streamEntry.getValues()
                                            );
                                            break;
                                        case DataTable:
                                            DataTableThing activeDataTable = (DataTableThing) activeThing;
                                            // Each data table line is one row, parsed against the
                                            // table's data shape in the same way as stream lines.
                                            DataTableEntry dataTableEntry = DataTableEntry.fromJSON(jsonObject, activeDataTable.getDataShape());

                                            activeDataTable.addOrUpdateDataTableEntryImmediately(
                                                    dataTableEntry.getTags(),
                                                    dataTableEntry.getLocation(),
                                                    dataTableEntry.getSource(),
                                                    dataTableEntry.getSourceType().name(),
                                                    dataTableEntry.getValues()
                                            );
                                            break;
                                        default:
                                            break;
                                    }
                                    //track number of items in the transaction
                                    currentCount++;

                                    //check for maximum items per transaction
                                    if (currentCount >= MAX_ITEMS_PER_TRANSACTION) {
                                        // Streams and data tables reach the threshold only through
                                        // this check, at one count per line.
                                        transaction.success();
                                        transaction.commit();
                                        transaction.start();
                                        currentCount = 0;
                                    }
                                } catch (Exception eAdd) {
                                    //log the error and continue with the next entry
                                    _logger.warn("Warning: Unable to add entry in : " + currentType + " " + activeThing.getName() + " : [" + eAdd.getMessage() + "]");
                                }
                            }
                        }
                        // Seeing the next header or the end line closes the group. Its transaction
                        // is marked successful, and the break leaves that line in jsonObject for
                        // the outer loop to test.
                        if (isEnd(jsonObject) || isEntity(jsonObject)) {
                            _logger.info("Completed import of " + currentType.name() + " " + currentName);
                            transaction.success();
                            break;
                        }
                    }
                } catch (Exception eDataImport) {
                    // Any failure for this entity, including running out of lines, is logged here
                    // and ends the import. The finally still commits its transaction.
                    _logger.info("Import of " + currentType + " " + currentName + " failed : [" + eDataImport.getMessage() + "]");
                    // Rethrowing skips all remaining groups. After the finally runs, the outer
                    // handler logs the failure again and passes it on.
                    throw eDataImport;
                } finally {
                    transaction.commit();
                }
            }
        } catch (Exception eImport) {
            //unexpected errors stop the import and are reported to the caller
            _logger.error("Data Import failed : [" + eImport.getMessage() + "]");
            // The caller sees the original exception. Groups already committed are not undone
            // here.
            throw eImport;
        } finally {
            //resume stream processing
            se.resumeProcessing();
        }
        // Reached only when the end line is read without an error escaping.
        _logger.info("Data Import Completed");
    }

    /**
     * Rebuilds a comment tree under one blog entry. The first call passes an empty newCommentID
     * and the entry's old id. Rows with no parent, or whose parent equals that old id, are added
     * at the top. Each added comment then rescans the whole table for rows whose parent equals its
     * old id, and those rows go under its new id. Example: with rows c1 (no parent) and c2
     * (parentId c1), c1 is added as n1, and the rescan adds c2 under n1. At the top level c2 is
     * skipped, because c1 is not the entry's old id.
     */
    public void addBlogCommentsForId(BlogThing thing, InfoTable infoTable, String newBlogID, String newCommentID, String oldCommentID) throws Exception {
        for (ValueCollection vc : infoTable.getRows()) {
            //search for items that have this ID in the old one
            String referenceID = null;
            // "parentId" wins when both keys are present. A row with neither key gets a null
            // reference and is treated as a top-level comment.
            if (vc.has("parentId")) {
                referenceID = vc.get("parentId").getStringValue();
            } else if (vc.has("parentCommentId")) {
                referenceID = vc.get("parentCommentId").getStringValue();
            }

            // The empty newCommentID test limits this branch to the first call. In deeper calls
            // only the parent match below can add a row.
            if (StringUtilities.isNullOrEmpty(referenceID) && StringUtilities.isNullOrEmpty(newCommentID)) {
                String oldID = vc.get("id").getStringValue();
                String newID = thing.AddComment(
                        newBlogID,
                        newCommentID,
                        (DateTime) vc.getValue("timestamp"),
                        (Location) vc.getValue("location"),
                        (String) vc.getValue("source"),
                        (String) vc.getValue("sourceType"),
                        (String) vc.getValue("content"),
                        (TagCollection) vc.getValue("tags")
                );
                addBlogCommentsForId(thing, infoTable, newBlogID, newID, oldID);
            }
            //check for parent id
            if (referenceID != null && referenceID.equals(oldCommentID)) {
                String oldID = vc.get("id").getStringValue();
                String newID = thing.AddComment(
                        newBlogID,
                        newCommentID,
                        (DateTime) vc.getValue("timestamp"),
                        (Location) vc.getValue("location"),
                        (String) vc.getValue("source"),
                        (String) vc.getValue("sourceType"),
                        (String) vc.getValue("content"),
                        (TagCollection) vc.getValue("tags")
                );

                // Each level of recursion rescans every row, so the work grows with the number of
                // rows times the number of comments added.
                addBlogCommentsForId(thing, infoTable, newBlogID, newID, oldID);
            }
        }
    }

    /**
     * Does for the comments of one wiki page what addBlogCommentsForId does for a blog entry: the
     * same parent keys, the same top-level rule and the same recursive rescan by old id.
     */
    public void addWikiCommentsForId(WikiThing thing, InfoTable infoTable, String newWikiPageID, String newCommentID, String oldCommentID) throws Exception {
        for (ValueCollection vc : infoTable.getRows()) {
            //search for items that have this ID in the old one
            String referenceID = null;
            if (vc.has("parentId")) {
                referenceID = vc.get("parentId").getStringValue();
            } else if (vc.has("parentCommentId")) {
                referenceID = vc.get("parentCommentId").getStringValue();
            }

            if (StringUtilities.isNullOrEmpty(referenceID) && StringUtilities.isNullOrEmpty(newCommentID)) {
                String oldID = vc.get("id").getStringValue();
                String newID = thing.AddComment(
                        newWikiPageID,
                        newCommentID,
                        (DateTime) vc.getValue("timestamp"),
                        (Location) vc.getValue("location"),
                        (String) vc.getValue("source"),
                        (String) vc.getValue("sourceType"),
                        (String) vc.getValue("content"),
                        (TagCollection) vc.getValue("tags")
                );
                addWikiCommentsForId(thing, infoTable, newWikiPageID, newID, oldID);
            }
            //check for parent id
            if (referenceID != null && referenceID.equals(oldCommentID)) {
                String oldID = vc.get("id").getStringValue();
                String newID = thing.AddComment(
                        newWikiPageID,
                        newCommentID,
                        (DateTime) vc.getValue("timestamp"),
                        (Location) vc.getValue("location"),
                        (String) vc.getValue("source"),
                        (String) vc.getValue("sourceType"),
                        (String) vc.getValue("content"),
                        (TagCollection) vc.getValue("tags")
                );

                addWikiCommentsForId(thing, infoTable, newWikiPageID, newID, oldID);
            }
        }
    }

    /**
     * Adds under newParentID every page in wikiPages whose parent equals oldParentID. It then
     * recurses with each added page's new and old ids, so a whole subtree is added depth first.
     * Parents are found by the same three-key lookup used in processDataImport.
     */
    public void addChildWikiPagesForId(WikiThing thing, InfoTable wikiPages, String newParentID, String oldParentID) throws Exception {

        for (ValueCollection wikiPage : wikiPages.getRows()) {
            //search for items that have this ID in the old one
            String parentWikiPageId = wikiPage.getStringValue("parentId");
            if (parentWikiPageId == null) {
                parentWikiPageId = wikiPage.getStringValue("parentWikiPageId");
            }
            if (parentWikiPageId == null) {
                parentWikiPageId = wikiPage.getStringValue("parentID");
            }
            if (parentWikiPageId != null && parentWikiPageId.equals(oldParentID)) {
                String oldWikiPageId = wikiPage.getStringValue("id");
                String wikiPageId = thing.AddOrUpdateWikiPage(
                        newParentID,
                        (String) wikiPage.getValue("title"),
                        (DateTime) wikiPage.getValue("timestamp"),
                        (Location) wikiPage.getValue("location"),
                        (String) wikiPage.getValue("source"),
                        (String) wikiPage.getValue("sourceType"),
                        (String) wikiPage.getValue("content"),
                        (TagCollection) wikiPage.getValue("tags")
                );
                //pick out comments
                InfoTable comments = (InfoTable) wikiPage.getValue("comments");
                if (comments != null) {
                    // Each child page's comments start their own tree, keyed to that page's old
                    // and new ids.
                    addWikiCommentsForId(thing, comments, wikiPageId, "", oldWikiPageId);
                }
                addChildWikiPagesForId(thing, wikiPages, wikiPageId, oldWikiPageId);
            }
        }

    }

    public RelationshipTypes.BrilabexRelationshipTypes getType(JSONObject jso) throws Exception {
        // The type text must match a constant name exactly, for example "Blog" or "DataTable",
        // since valueOf is case sensitive.
        return RelationshipTypes.BrilabexRelationshipTypes.valueOf(jso.getString(TYPE_ATTRIBUTE));
    }

    public String getName(JSONObject jso) throws Exception {
        return jso.getString(NAME_ATTRIBUTE);
    }

    public boolean isEntity(JSONObject jso) {
        // Only the presence of both keys is tested here; their values are checked later by getType
        // and getName.
        return jso.has(NAME_ATTRIBUTE) && jso.has(TYPE_ATTRIBUTE);
    }

    public boolean isStart(JSONObject jso) {
        // A missing start key gives false.
        return jso.optBoolean(START_ATTRIBUTE,false);
    }

    public boolean isEnd(JSONObject jso) {
        // The same rule applies to end. This flag is the only way the import finishes normally.
        return jso.optBoolean(END_ATTRIBUTE,false);
    }

    /**
     * reads the next non-empty line from the reader and converts it to a JSON Object
     */
    public JSONObject getNextEntry(BufferedReader reader) throws Exception {
        String currentLine = "";

        // Only zero-length lines are skipped, so a line of spaces is passed on to the parser. At
        // end of input the loop stops with currentLine null, and that null goes to readJSON as is.
        do {
            currentLine = reader.readLine();
        } while (currentLine != null && currentLine.length() == 0);
        JSONObject jo = JSONUtilities.readJSON(currentLine);

        return jo;
    }

    public void checkJSON(JSONObject jso, String errorMessage) throws Exception {
        // An object with no keys is taken as the end of the data, which is why the message adds
        // "no more data to read".
        boolean isEmpty = jso.length() <= 0;
        if (isEmpty) {
            throw new Exception(errorMessage + " [no more data to read]");
        }
    }
}

/*
 * Adds wiki-history lookup to a CollaborationEntry tagged as WikiPage. getWikiHistoryByID loads a
 * WikiHistory through WikiHistoryFactory and logs and returns null when loading fails.
 * getWikiHistoryEntity turns that result into a one-row InfoTable of the WikiHistory type, or
 * throws a not-found request error when nothing comes back. One static logger is shared by all
 * instances.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.data.WikiHistoryFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

public class WikiPage extends CollaborationEntry {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WikiPage.class);

    public WikiPage() {
        super();
    }

    /**
     * Any exception from creating the factory or loading the record is logged with its message and
     * becomes a null return, so to callers a failed load looks the same as an absent record.
     */
    public WikiHistory getWikiHistoryByID(String wikiHistoryId) throws Exception {
        try {
            WikiHistory wikiHistory = null;
            try {
                // A new factory is created on every call.
                WikiHistoryFactory factory = new WikiHistoryFactory();
                wikiHistory = factory.fromStorage(wikiHistoryId);
            } catch(Exception ex) {
                _logger.error("Unable to load wiki history: " + ex.getMessage());
            }
            return wikiHistory;
        } catch(Exception ex) {
            _logger.error("Unable to load wiki history: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Builds a one-row table of the WikiHistory type. An ID that loads no history is refused as
     * not found, since the row is read straight from the loaded object.
     */
    public InfoTable getWikiHistoryEntity(String wikiHistoryId) throws Exception {
        InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);
        WikiHistory wikiHistory = getWikiHistoryByID(wikiHistoryId);
        if(wikiHistory == null) throw new InvalidRequestException("Wiki History [" + wikiHistoryId + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        // The row is built field by field rather than with toValueCollection, so it takes only
        // timestamp, location, source, content and id from the history.
        ValueCollection historyValues = new ValueCollection();
        historyValues.put("timestamp", new DatetimePrimitive(wikiHistory.getTimestamp()));
        historyValues.put("location", new LocationPrimitive(wikiHistory.getLocation()));
        historyValues.put("source", new StringPrimitive(wikiHistory.getSource()));
        historyValues.put("content", new StringPrimitive(wikiHistory.getContent()));
        historyValues.put("id", new StringPrimitive(wikiHistory.getID()));
        // entryId is always written as an empty string, not the history's own entry ID.
        historyValues.put("entryId", new StringPrimitive(""));
        wikiHistories.addRow(historyValues);
        return wikiHistories;
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.WikiPage;
    }
}

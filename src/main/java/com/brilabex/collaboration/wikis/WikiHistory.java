/*
 * A CollaborationEntry that reports the WikiHistory entry type and inherits every other member.
 * WikiPage loads these records and turns them into table rows.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.relationships.RelationshipTypes;

public class WikiHistory extends CollaborationEntry {

    public WikiHistory() {
        super();
    }

    // Declare which type of entry this class represents
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.WikiHistory;
    }


}

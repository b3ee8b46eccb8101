/*
 * Marks a CollaborationEntry as the Comment entry type; every other member is inherited unchanged.
 */
package com.brilabex.collaboration;

import com.brilabex.relationships.RelationshipTypes;

public class Comment extends CollaborationEntry {

    public Comment() {
        super();
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.Comment;
    }
}

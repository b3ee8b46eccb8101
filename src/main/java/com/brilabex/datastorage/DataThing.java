package com.brilabex.datastorage;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.things.Thing;

/**
 * Base Thing for data storage; both type getters return Unknown unless a subclass overrides them.
 */
public abstract class DataThing extends Thing {
    public DataThing() { }

    /**
     * For subclasses, to determine fast the type of handling
     */
    public BrilabexRelationshipTypes getDataType() { return(BrilabexRelationshipTypes.Unknown); }

    /**
     * For subclasses, to determine fast the type of handling
     */
    public BrilabexRelationshipTypes getItemEntityType() { return(BrilabexRelationshipTypes.Unknown); }
}

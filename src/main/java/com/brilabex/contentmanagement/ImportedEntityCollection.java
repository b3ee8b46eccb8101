package com.brilabex.contentmanagement;

import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.HashMap;

/**
 * The entities read from an import, one collection per collection type.
 */
public class ImportedEntityCollection extends HashMap<BrilabexRelationshipTypes, RootEntityCollection> {
}

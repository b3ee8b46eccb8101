/*
 * Vocabulary subtype whose entity type is always DataTagVocabulary, replacing the base class
 * choice based on vocabulary type.
 */
package com.brilabex.vocabularies;

import com.brilabex.relationships.RelationshipTypes;

public class DataTagVocabulary extends Vocabulary {

  /************************************************************
   * Relationship Methods
   */
  @Override
  public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
    return RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary;
  }
}

package com.brilabex.vocabularies;

import com.brilabex.types.collections.NamedObjectCollection;

/**
 * Represents list of vocabulary terms. 
 */
public class VocabularyTermCollection  extends NamedObjectCollection<VocabularyTerm> {

}

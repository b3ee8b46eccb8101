package com.brilabex.datastorage;

import com.brilabex.types.TagCollection;

import java.util.LinkedHashSet;

import org.joda.time.DateTime;

/**
 * This is the interface for the DataEngine - the entity which manages all data
 * access.
 */
public interface IDataEngine {
    /**
     * The LinkedHashSet result keeps its iteration order and holds no duplicates.
     */
    LinkedHashSet<String> rawSearchDataEntryNodes(int maxItems, String name, TagCollection searchTags, LinkedHashSet<String> tables,
                                                  TagCollection excludeTags, DateTime startDate, DateTime endDate) throws Exception;
}

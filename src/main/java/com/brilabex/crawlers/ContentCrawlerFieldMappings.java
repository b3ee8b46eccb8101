/*
 * Reads every row of a configuration table into a map keyed by source field name, so callers can
 * look up a field's destination by that name.
 */
package com.brilabex.crawlers;

import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;

public class ContentCrawlerFieldMappings extends HashMap<String, ContentCrawlerFieldMapping> {

	public final static String SOURCEFIELD_FIELD = "sourceFieldName";
	public final static String DESTINATIONFIELD_FIELD = "destinationFieldName";
	
	/**
	 * Rows are read in table order and keyed by source field, so a later row with the same source
	 * field replaces an earlier one; entries already in the map are kept, not cleared.
	 */
	public void loadFromConfigurationTable(ConfigurationTable table) {
		ContentCrawlerFieldMapping mapping;
		for (ValueCollection values : table.getRows()) {
			mapping = new ContentCrawlerFieldMapping();
			
			// Populate the object
			mapping.sourceField = values.getStringValue(ContentCrawlerFieldMappings.SOURCEFIELD_FIELD);
			mapping.destinationField = values.getStringValue(ContentCrawlerFieldMappings.DESTINATIONFIELD_FIELD);
			
			// Add the mapping to the collection
			this.put(mapping.sourceField, mapping);
		}		
	}
}

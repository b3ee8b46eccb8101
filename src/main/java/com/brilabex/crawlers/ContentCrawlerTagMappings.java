/*
 * Fills a map keyed by source field name with tag mappings, one per configuration table row, each
 * naming the vocabulary tied to that field.
 */
package com.brilabex.crawlers;

import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;

public class ContentCrawlerTagMappings extends HashMap<String, ContentCrawlerTagMapping> {

	public final static String SOURCEFIELD_FIELD = "sourceFieldName";
	public final static String VOCABULARYNAME_FIELD = "vocabularyName";
	
	/**
	 * Each call adds to the entries already present; a duplicate source field keeps only the last
	 * row's vocabulary, and a null source field value becomes HashMap's single null key.
	 */
	public void loadFromConfigurationTable(ConfigurationTable table) {
		ContentCrawlerTagMapping mapping;
		for (ValueCollection values : table.getRows()) {
			mapping = new ContentCrawlerTagMapping();
			
			// Populate the object
			mapping.sourceField = values.getStringValue(ContentCrawlerTagMappings.SOURCEFIELD_FIELD);
			mapping.vocabularyName = values.getStringValue(ContentCrawlerTagMappings.VOCABULARYNAME_FIELD);
			
			// Add the mapping to the collection
			this.put(mapping.sourceField, mapping);
		}		
	}
}

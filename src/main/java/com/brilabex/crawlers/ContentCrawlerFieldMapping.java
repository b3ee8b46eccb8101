/*
 * Holds one pairing of a source field name with a destination field name.
 */
package com.brilabex.crawlers;

public class ContentCrawlerFieldMapping {
	public String sourceField = null;
	public String destinationField = null;
}

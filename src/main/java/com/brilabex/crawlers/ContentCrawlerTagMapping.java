/*
 * Holds one pairing of a source field name with a vocabulary name.
 */
package com.brilabex.crawlers;

public class ContentCrawlerTagMapping {
	public String sourceField = null;
	public String vocabularyName = null;
}

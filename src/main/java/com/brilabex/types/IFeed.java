package com.brilabex.types;

/**
 * A thing whose entries can be served as an Atom feed.
 */
public interface IFeed {
	/**
	 * @param identifier the item to list the entries of, or null for all
	 * @param numEntries the most entries to return
	 */
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception;
	public String getItemEntityName();
	public String getItemCollectionName();
}

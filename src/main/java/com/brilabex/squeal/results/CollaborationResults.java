package com.brilabex.squeal.results;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.data.util.HTMLUtils;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.neo4j.factories.data.CollaborationEntryFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.neo4j.graphdb.Node;

/**
 * Placeholder class for management of results of a given type.
 * 
 * Separated to facilitate easier management.
 * 
 */
public class CollaborationResults extends BaseResults
{
	
	/**
	 * Maximum visible characters kept from an entry's content before "..." is appended.
	 */
	static final public int MAX_CONTENT_LENGTH = 256;
	
	/*
	 * Overrides
	 */

	@Override
	/**
	 * Retrieve the name of the results
	 * 
	 * @return
	 */
	public String getName() 
	{
		// Converted to camel case, this name keys the collaboration table in the combined search
		// output.
		return "CollaborationResults";	
	}
	
	@Override
	/**
	 * Retrieve access to the information contained in this result set in a "table"
	 * @return
	 * @throws Exception 
	 */
	public InfoTable toInfoTable() throws Exception 
	{
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape( "CollaborationSearchResult");
		CollaborationEntryFactory<CollaborationEntry> entryFactory = new CollaborationEntryFactory<CollaborationEntry>();
		
		for( Node resultNode: results)
		{
			// The entry is reloaded by node ID, and its content is overwritten below only for this
			// output row.
			CollaborationEntry entry = entryFactory.fromStorage( NodeUtilities.getIDFromNode( resultNode ) );
			// HTML is stripped before measuring, so the limit counts visible text rather than
			// markup.
			String content = HTMLUtils.stripHTML( entry.getContent() );
			if( content.length() > MAX_CONTENT_LENGTH )
			{
				// For example, 300 characters of text become the first 256 plus "...", 259
				// characters in all.
				content = content.substring(0, MAX_CONTENT_LENGTH) + "...";
			}
			entry.setContent( content );
			ValueCollection values = entry.toValueCollection();
			values.put( "parentName", new StringPrimitive( NodeUtilities.getContainerNameFromContainerID(entry.getContainerID() ) ) );
			result.addRow( values );
		}
		
		return result;		
	}

}

package com.brilabex.squeal.results;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.LinkedHashSet;

import org.neo4j.graphdb.Node;

/**
 * 
 * Placeholder class for management of results of a given type.
 * 
 * Separated to facilitate easier management.
 * 
 */
public class BaseResults
{
	/**
	 * Basic storage for the results
	 */
	protected LinkedHashSet<Node> results = new LinkedHashSet<Node>();

	/**
	 * Retrieve the name of the results
	 * 
	 * @return
	 */
	public String getName() 
	{
		// Converted to camel case, this name keys this table in the combined search output, so
		// renaming it renames that key.
		return "BaseResults";	
	}

	/**
	 * Add an item to the results.
	 */
	public void addItem( Node node, BrilabexRelationshipTypes type )
	{
		//all items go into this set regardless of type.
		results.add( node );	
	}

	/**
	 * Retrieve the count of results
	 * 
	 * @return
	 */
	public int getCount()
	{
		// Counts distinct nodes; a node added twice counts once, because results is a set.
		return results.size();
	}

	/**
	 * Retrieve the results
	 * 
	 * @return
	 */
	public LinkedHashSet<Node> getResults() { return results; }

	/**
	 * Wrap the entity info of our results and return the InfoTable
	 * 
	 * @return
	 * @throws Exception 
	 */
	public InfoTable toInfoTable() throws Exception 
	{
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape( "EntitySearchResult" );

		// Rows follow insertion order, since results is a LinkedHashSet; with no results the table
		// is empty but still has the data shape.
		for( Node resultNode: results )
		{
			result.addRow( NodeUtilities.getEntityInfo( resultNode ) );
		}

		return result;
	}
}

/*
 * Holds only a name; toInfoTable returns a table from the DateFacets shape and addItem changes no
 * state, so added nodes never appear in the output.
 */
package com.brilabex.squeal.facets.containers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;

import org.neo4j.graphdb.Node;

public class DateFacetsCollection
{
	protected String _name;
	
	public DateFacetsCollection(String name)
	{
		_name = name;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public InfoTable toInfoTable() throws Exception
	{
		return InfoTableInstanceFactory.createInfoTableFromDataShape("DateFacets");
	}

	public void addItem(Node itemNode)
	{
		
	}
}

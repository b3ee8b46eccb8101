/*
 * Tallies how often each name is added. A name maps to a NamedFacet created on first use, and each
 * addItem raises that facet's count and the collection's total. toInfoTable lists every facet as a
 * row of name, description and count, sorted on count.
 */
package com.brilabex.squeal.facets.containers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;

public class NamedFacetsCollection
{
	protected HashMap<String, NamedFacet> _members = new HashMap<String, NamedFacet>();
	protected String _name;
	public String getName()
	{
		return _name;
	}
	protected String _description;
	public String getDescription()
	{
		return _description;
	}
	
	
	/**
	 * Returns the live map, so changes made through it alter this collection's facets without
	 * touching its total.
	 */
	public HashMap<String, NamedFacet> getMembers()
	{
		return _members;
	}

	/**
	 * Sum of addItem calls; callers such as ThingFacets decrement it to undo an addition.
	 */
	protected int _count;
	public int getCount()
	{
		return _count;
	}
	public void incrementCount()
	{
		_count++;
	}
	public void decrementCount()
	{
		_count--;
	}
	public void resetCount()
	{
		_count = 0;
	}
	
	public NamedFacetsCollection(String name, String description)
	{
		_name = name;
		_description = description;
		_count = 0;
	}
	
	public InfoTable toInfoTable() throws Exception
	{
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("NamedFacets");
		for(NamedFacet facet : _members.values())
		{
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(facet.getName()));
			values.put("description", new StringPrimitive(facet.getDescription()));
			values.put("count", new IntegerPrimitive(facet.getCount()));
			result.addRow(values);
		}
		GenericSorter sorter = new GenericSorter("count", false);
		result.sortRows(sorter);
		
		return result;
	}
	
	public NamedFacet getFacet(String name)
	{
		return _members.get(name);
	}
	
	
	public void addItem(String categoryName, String categoryDescription)
	{
		NamedFacet categoryFacet = _members.get(categoryName);
		
		//If the category doesn't exist, add it with a count of 0
		if(categoryFacet == null)
		{
			// The first description wins: adding x with d1 and then d2 leaves facet x with d1 and
			// a count of 2, and the total at 2.
			categoryFacet = new NamedFacet(categoryName, categoryDescription);
			_members.put(categoryName, categoryFacet);
		}
		categoryFacet.incrementCount();
		incrementCount();
	}
}

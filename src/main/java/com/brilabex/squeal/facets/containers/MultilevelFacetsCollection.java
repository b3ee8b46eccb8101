/*
 * Counts items on two levels. Each category name maps to a NamedFacetsCollection of items, created
 * on first use, and every addItem raises both the item's count and this collection's own total.
 * toInfoTable emits one row per category with its nested item table, sorted on count.
 */
package com.brilabex.squeal.facets.containers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;

public class MultilevelFacetsCollection 
{

	/**
	 * Keyed by category name; HashMap order is arbitrary, so row order comes only from the sort in
	 * toInfoTable.
	 */
	protected HashMap<String, NamedFacetsCollection> _members = new HashMap<String, NamedFacetsCollection>();	
	
	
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
	 * Total of addItem calls across all categories, which callers can adjust through the
	 * increment, decrement and reset methods.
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
	
	public MultilevelFacetsCollection(String name, String description)
	{
		_name = name;
		_description = description;
		_count = 0;
	}
	
	public MultilevelFacetsCollection(String name)
	{
		_name = name;
		_description = "";
		_count = 0;
	}
	
	public InfoTable toInfoTable() throws Exception
	{
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MultilevelFacets");
		for(NamedFacetsCollection collection : _members.values())
		{
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(collection.getName()));
			values.put("description", new StringPrimitive(collection.getDescription()));
			values.put("count", new IntegerPrimitive(collection.getCount()));
			values.put("items", new InfoTablePrimitive(collection.toInfoTable()));
			result.addRow(values);
		}
		GenericSorter sorter = new GenericSorter("count", false);
		result.sortRows(sorter);
		
		return result;
	}
	
	public void addItem(String categoryName, String categoryDescription, String itemName, String itemDescription)
	{
		NamedFacetsCollection categoryCollection = _members.get(categoryName);
		//If the category doesn't exist, add it with a count of 0
		if(categoryCollection == null)
		{
			// The description is taken only when the category is created, so later calls with a
			// different description keep the first one. Example: two calls for category Plant and
			// item A give Plant a count of 2, item A a count of 2 and this total 2.
			categoryCollection = new NamedFacetsCollection(categoryName, categoryDescription);
			_members.put(categoryName, categoryCollection);
		}
		categoryCollection.addItem(itemName, itemDescription);
		incrementCount();
	}
}

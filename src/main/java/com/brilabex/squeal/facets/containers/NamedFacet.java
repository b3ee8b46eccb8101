package com.brilabex.squeal.facets.containers;

/**
 * One named facet value and the number of items counted under it.
 */
public class NamedFacet
{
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

	protected int _count;
	public int getCount()
	{
		return _count;
	}
	public void incrementCount()
	{
		_count++;
	}
	/**
	 * Nothing stops the count going below zero.
	 */
	public void decrementCount()
	{
		_count--;
	}

	/**
	 * Every facet starts with a count of zero.
	 */
	public NamedFacet(String name, String description)
	{
		_name = name;
		_description = description;
		_count = 0;
	}
}

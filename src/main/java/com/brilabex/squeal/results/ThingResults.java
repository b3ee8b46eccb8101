package com.brilabex.squeal.results;

/**
 * Placeholder class for management of results of a given type.
 * 
 * Separated to facilitate easier management.
 * 
 */
public class ThingResults extends BaseResults
{
	/**
	 * Retrieve the name of the results
	 * 
	 * @return
	 */
	public String getName() 
	{
		// Converted to camel case, this name keys this table in combined output.
		return "ThingResults";	
	}
}

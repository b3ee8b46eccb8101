package com.brilabex.collaboration.blogs;

/**
 * Orders in which blog entries are listed, chosen by name.
 */
public enum BlogOrdering {
	/**
	 * Orderings are chosen by name, so renaming a constant changes which name selects it.
	 */
	Newest,
	MostActive,
	HighestRated,
	LastUpdated
}

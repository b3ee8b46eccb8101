package com.brilabex.common.interfaces;

import com.brilabex.metadata.DataShapeDefinition;

/**
 * Looks up data shape definitions by name.
 */
public interface IDataShapeDefinitionProvider {
	/**
	 * What an unknown name gives back is left to the implementation.
	 */
	public DataShapeDefinition getDataShapeDefinition(String name);
}

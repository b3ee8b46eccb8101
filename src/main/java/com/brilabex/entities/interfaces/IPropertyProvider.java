package com.brilabex.entities.interfaces;

import java.util.HashMap;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Entity whose properties are read and written by name, one at a time or all together, as plain
 * values or as value/time/quality rows.
 */
public interface IPropertyProvider extends IPersistable {

	public PropertyDefinition getInstancePropertyDefinition(String name);

	public PropertyDefinitionCollection getInstancePropertyDefinitions();

	public boolean hasProperty(String propertyName);

	public BaseTypes getPropertyType(String propertyName);

	@SuppressWarnings("rawtypes")
	public IPrimitiveType getPropertyValue(String propertyName) throws Exception;

	@SuppressWarnings("rawtypes")
	public void setPropertyValue(String propertyName, IPrimitiveType value) throws Exception;

	/**
	 * Keyed by property name, each with its list of value/time/quality rows. forcePropertiesVTQ is
	 * the variant that also writes read-only properties.
	 */
	public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception;

	/**
	 * Writes the values even to read-only properties.
	 */
	public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception;

	public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception;

	public InfoTable getPropertyValuesAsInfoTable() throws Exception;

	/**
	 * The VTQ variants add time and quality to each value, unlike the plain InfoTable getters.
	 */
	public InfoTable getPropertyValueAsVTQInfoTable(String propertyName) throws Exception;

	public InfoTable getPropertyValuesAsVTQInfoTable() throws Exception;

}

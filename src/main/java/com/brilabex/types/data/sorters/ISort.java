/*
 * Row comparator that also carries a field name and direction; resolveFields binds it to a data
 * shape before comparing.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;

import java.util.Comparator;

public interface ISort extends Comparator<ValueCollection> {

	public String getFieldName();
	public void setFieldName(String value);
	
	public boolean isAscending();
	public void setAscending(boolean value);
	
	public void resolveFields(DataShapeDefinition metadata);
}

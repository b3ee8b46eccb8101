/*
 * Chains several ISort rules into one comparator: resolveFields is passed to every member, and
 * compare asks the members in insertion order.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

public class SortCollection implements ISort {

	private ArrayList<ISort> sorters = new ArrayList<ISort>();
	
	public SortCollection() {
		
	}

	public void addSort(ISort sort) {
		this.sorters.add(sort);
	}

	public void clearSorts() {
		this.sorters.clear();
	}
	
	public ArrayList<ISort> getSorters() {
		return sorters;
	}
	
	public void resolveFields(DataShapeDefinition fields) {
		for(ISort sort : sorters) {
			sort.resolveFields(fields);
		}
	}
	
	// first sorter with a non-zero result decides the order
	public int compare(ValueCollection row1, ValueCollection row2) {
		int result = 1;
		// With rules [name ascending, age descending], two rows with equal names get 0 from the
		// first rule, so the age rule decides.
		for(ISort sort : sorters) {
			result = sort.compare(row1, row2);
			if(result != 0)
				break;
		}
		return result;
	}

	@Override
	public String getFieldName() {
		return null;
	}

	@Override
	public boolean isAscending() {
		return false;
	}

	@Override
	public void setAscending(boolean value) {
		
	}

	@Override
	public void setFieldName(String value) {
		
	}
}

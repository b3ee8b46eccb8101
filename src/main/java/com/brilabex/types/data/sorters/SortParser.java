/*
 * Builds a SortCollection of GenericSorter rules from a JSON array, one rule per element, in array
 * order.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortParser {
	
	public static SortCollection ParseSorts(JSONArray jsonSorts, DataShapeDefinition dataShape) throws JSONException {
		if(jsonSorts == null)
			return null;
		
		SortCollection sorts = new SortCollection();

		int nSorts = jsonSorts.length();
		for(int rowNo = 0; rowNo < nSorts; rowNo++) {
			// Each element must be an object with "fieldName" or a JSONException is thrown;
			// {"fieldName":"name"} alone gives an ascending, case-sensitive rule.
			JSONObject jsonSort = jsonSorts.getJSONObject(rowNo);
			String fieldName = jsonSort.getString("fieldName");
			boolean isAscending = jsonSort.optBoolean("isAscending", true);
			boolean isCaseSensitive = jsonSort.optBoolean("isCaseSensitive", true);
			sorts.addSort(new GenericSorter(fieldName, isAscending, isCaseSensitive));
		}
		
		return sorts;
	}
}

/*
 * Holds a raw JSON query, turns its "filters" object and "sorts" array into filter and sort
 * objects bound to a data shape, and applies them to an InfoTable. A parseQuery overload has to
 * run before processQuery, because that is the only place fields get resolved, including those of
 * filters and sorters given through the setters. processQuery filters first and sorts second, so
 * sorting only touches the rows that survived.
 */
package com.brilabex.types.data.queries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.filters.FilterParser;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortParser;

import org.json.JSONObject;

public class Query {

	public static final String SORT_BY_KEYWORD = " SORT BY ";
	public static final String AND_KEYWORD = " AND";
	public static final String OR_KEYWORD = " OR ";
	public static final String GROUP_START = "(";
	public static final String GROUP_END = ")";
	public static final String SORT_SEPARATOR = ",";
	public static final String ASCENDING_KEYWORD = "+";
	public static final String DESCENDING_KEYWORD = "-";

	protected ISort _sorters = null;
	protected IFilter _filters = null;
	protected JSONObject _query = null;

	public Query(JSONObject rawQuery) {
		this._query = rawQuery;
	}
	
	public Query() {
		
	}
	
	/**
	 * When a raw query exists, both fields are overwritten from it, so a query without "sorts"
	 * leaves _sorters null even after an earlier setSorters, because ParseSorts returns null for a
	 * missing array.
	 */
	public void parseQuery(DataShapeDefinition dataShape) throws Exception {
		if(this._query != null) {
			this._filters = FilterParser.ParseFilters(this._query.optJSONObject("filters"), dataShape);
			this._sorters = SortParser.ParseSorts(this._query.optJSONArray("sorts"), dataShape);
		}
		
		if(this._filters != null) 
			this._filters.resolveFields(dataShape);
		if(this._sorters != null)
			this._sorters.resolveFields(dataShape);
	}
	
	/**
	 * Same steps as the DataShapeDefinition overload, using the table's own data shape for parsing
	 * and resolving.
	 */
	public void parseQuery(InfoTable infoTable) throws Exception {
		if(this._query != null) {
			this._filters = FilterParser.ParseFilters(this._query.optJSONObject("filters"), infoTable.getDataShape());
			this._sorters = SortParser.ParseSorts(this._query.optJSONArray("sorts"), infoTable.getDataShape());
		}
		if(this._filters != null) 
			this._filters.resolveFields(infoTable.getDataShape());
		if(this._sorters != null)
			this._sorters.resolveFields(infoTable.getDataShape());
	}
	
	public ISort getSorters() {
		return _sorters;
	}

	public void setSorters(ISort sorters) {
		this._sorters = sorters;
	}

	public IFilter getFilters() {
		return _filters;
	}

	public void setFilters(IFilter filters) {
		this._filters = filters;
	}

	/**
	 * Resets the raw query to an empty JSON object.
	 */
	public void parseQueryExpression() throws Exception {
		this._query = JSONUtilities.createJSON();
	}
	
	/**
	 * With filters, sortRows sorts the new filtered table in place; without them,
	 * sortRowsToNewTable leaves the input unsorted, and with neither the input object itself is
	 * returned.
	 */
	public InfoTable processQuery(InfoTable input) throws Exception {
		InfoTable result = null;

		if(this._filters != null) {
			result = input.filterRowsToNewTable(this._filters);			
			if(this._sorters != null)
				result.sortRows(this._sorters);
		} else {
			result = input;
			if(this._sorters != null)
				result = input.sortRowsToNewTable(this._sorters);
		}

		return result;
	}
}

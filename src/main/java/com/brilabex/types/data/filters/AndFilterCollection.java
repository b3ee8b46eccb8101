/*
 * Combines child filters by logical AND, forwarding shape resolution to each child and
 * short-circuiting evaluation; its own field name and expression are only stored and returned.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

/**
 * A filter that passes only what every one of its filters passes. With no filters it passes
 * everything.
 */
public class AndFilterCollection implements IFilter {
	public static final String FILTER_NAME = "and";

	private ArrayList<IFilter> _filters = new ArrayList<IFilter>();
	private String _fieldName = null;
	private String _expression = "";

	public void addFilter(IFilter filter) {
		_filters.add(filter);
	}

	public IFilter getFilter(int index) {
		return _filters.get(index);
	}

	public int getFilterCount() {
		return _filters.size();
	}

	/**
	 * Each child resolves its own fields against the same shape, so each child keeps its own field
	 * check.
	 */
	@Override
	public void resolveFields(DataShapeDefinition metadata) {
		for (IFilter filter : _filters)
			filter.resolveFields(metadata);
	}

	@Override
	public String getFieldName() {
		return _fieldName;
	}

	@Override
	public void setFieldName(String value) {
		_fieldName = value;
	}

	@Override
	public void setFilterExpression(String expression) {
		_expression = expression;
	}

	@Override
	public String getFilterExpression() {
		return _expression;
	}

	@Override
	public boolean evaluateValue(IPrimitiveType value) {
		// Children run in insertion order and evaluation stops at the first false, so later
		// children are not called; a child for the range 1 to 5 rejecting 7 ends the test before
		// any further child runs.
		for (IFilter filter : _filters) {
			if (!filter.evaluateValue(value))
				return false;
		}
		return true;
	}

	@Override
	public boolean evaluateFilter(ValueCollection row) {
		for (IFilter filter : _filters) {
			if (!filter.evaluateFilter(row))
				return false;
		}
		return true;
	}
}

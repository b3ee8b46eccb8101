/*
 * Compiles its mask or regular expression once into a Pattern and tests each row's field text
 * against it; resolveFields must first confirm the field exists, or every row is rejected.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.regex.Pattern;

/**
 * A filter that matches the text of a value against a pattern: a wildcard mask ("*" any run of
 * characters, "?" one character) when isLike, else a regular expression. Either must match the
 * whole text.
 */
public class LikeFilter implements IFilter {
	public static final String FILTER_NAME = "like";
	public static final String FILTER_REGEX = "matches";

	private String _fieldName = "";
	private String _expression = "";
	private boolean _isLike = true;
	private boolean _inclusive = true;
	private boolean _caseSensitive = true;
	private boolean _isValidField = false;
	/**
	 * Rebuilt on each setFilterExpression call, using the isLike and case flags current at that
	 * moment.
	 */
	private Pattern _pattern = null;

	public LikeFilter(String fieldName, String expression, boolean isLike, boolean inclusive) {
		this(fieldName, expression, isLike, inclusive, true);
	}

	public LikeFilter(String fieldName, String expression, boolean isLike, boolean inclusive, boolean caseSensitive) {
		_fieldName = fieldName;
		_isLike = isLike;
		_inclusive = inclusive;
		_caseSensitive = caseSensitive;
		// Must follow the flag assignments, because compiling reads _isLike and _caseSensitive; an
		// invalid regular expression throws here.
		setFilterExpression(expression);
	}

	@Override
	public void resolveFields(DataShapeDefinition metadata) {
		_isValidField = metadata.getFields().containsEntity(_fieldName);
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
		String regex = _isLike ? maskToRegex(expression) : expression;
		// Case-insensitive matching adds UNICODE_CASE so letters outside ASCII fold too.
		_pattern = Pattern.compile(regex, _caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	@Override
	public String getFilterExpression() {
		return _expression;
	}

	/**
	 * Runs of ordinary characters are quoted so regex symbols in the mask match literally: "a.b*"
	 * becomes \Qa.b\E.* and "?x" becomes .\Qx\E; an empty mask gives an empty pattern that matches
	 * only empty text.
	 */
	protected static String maskToRegex(String mask) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : mask.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			}
			else
				literal.append(c);
		}
		if (literal.length() > 0)
			regex.append(Pattern.quote(literal.toString()));
		return regex.toString();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean evaluateValue(IPrimitiveType value) {
		// Null values are rejected even when not inclusive.
		if (value == null || value.getValue() == null)
			return false;

		// matches() needs the whole string value to fit, so the mask "ab*" accepts "abc" but not
		// "xabc".
		boolean isMatch = _pattern.matcher(value.getStringValue()).matches();
		return _inclusive ? isMatch : !isMatch;
	}

	@Override
	public boolean evaluateFilter(ValueCollection row) {
		if (_isValidField == false)
			return false;
		return evaluateValue(row.getPrimitive(_fieldName));
	}
}

/*
 * Tests one field of a row against a single match value, using a comparison chosen by an integer
 * mode. getMode turns a text code such as GE into that mode, and resolveFields checks that the
 * field exists in a data shape. evaluateFilter then reads the field from a row and passes it to
 * evaluateValue, which does the comparison. resolveFields must run first, since the validity flag
 * starts false and every row fails until it is set.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 *	A filter that compares a field value against a single match value
 *
 *	Ex. RangeFilter of field "age", greaterthanorequals 23, will return values with
 *		age of 23 or greater
 */
public class RangeFilter implements IFilter {
    public static final String		FILTER_NAME				=	"range";
	public static final String		FILTER_GT				=	"GT";
	public static final String		FILTER_LT				=	"LT";
	public static final String		FILTER_GE				=	"GE";
	public static final String		FILTER_LE				=	"LE";
    public static final String		FILTER_NOT_EQUAL		=	"NE";
	public static final String		FILTER_EQUAL			=	"EQ";

	// compareTo returns  < 0 if this < val or > 0 if this > val or  zero if this == val.
	public static final int LESSTHANOREQUALS		= 2;	// <=
	public static final int LESSTHAN				= 1;	// <
	public static final int EQUALS					= 0;	// =
	public static final int GREATERTHAN				= -1;	// >
	public static final int GREATERTHANOREQUALS		= -2;	// >=
	public static final int NOTEQUALS				= -3;	// !=


	private Object _matchItem = null;
	private String _fieldName = "";
	private int _matchType = 0;
	/**
	 * Stays false until resolveFields finds the field, so evaluateFilter rejects every row before
	 * that call.
	 */
	private boolean _isValidField = false;

	private String _expression = "";

	public RangeFilter(String fieldName, int matchType,Object value){
		_fieldName = fieldName;
		_matchType = matchType;
		_matchItem = value;
	}

	public void setMatchValue(Object value){
		_matchItem = value;
	}

	@Override
	public String getFieldName(){
		return _fieldName;
	}

	@Override
	public void setFieldName(String value){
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
	public void resolveFields(DataShapeDefinition metadata) {

		_isValidField = metadata.getFields().containsEntity(_fieldName);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean evaluateValue(IPrimitiveType value){

		if(value == null) return false;

		// The value must implement Comparable, and the raw compareTo receives the match value as
		// it is. Example: with match 23 and mode GREATERTHANOREQUALS, a value of 30 gives a
		// positive result and passes, while 20 gives a negative result and fails.
		Comparable _comparer = (Comparable)value;
		int result = _comparer.compareTo(_matchItem);
		// A mode outside the six constants matches no case and falls through to false.
		switch(_matchType){
			case RangeFilter.EQUALS:
			{
				if(result == 0) return true;
				break;
			}
			case RangeFilter.NOTEQUALS:
			{
				if(result != 0) return true;
				break;
			}
			case RangeFilter.GREATERTHAN:
			{
				if(result > 0) return true;
				break;
			}
			case RangeFilter.GREATERTHANOREQUALS:
			{
				if(result >= 0) return true;
				break;
			}
			case RangeFilter.LESSTHAN:
			{
				if(result < 0 ) return true;
				break;
			}
			case RangeFilter.LESSTHANOREQUALS:
			{
				if(result <= 0  ) return true;
				break;
			}
		}


		return false;
	}

	@Override
	public boolean evaluateFilter(ValueCollection row){

		if(this._isValidField == false) return false;

		return evaluateValue(row.getPrimitive(this._fieldName));
	}



	/**
	 * Codes are matched ignoring case, so ge and GE both give GREATERTHANOREQUALS; any unknown
	 * code falls back to EQUALS.
	 */
	public static int getMode(String filterType){
		if(filterType.equalsIgnoreCase(RangeFilter.FILTER_EQUAL)){
			return RangeFilter.EQUALS;
		}else if(filterType.equalsIgnoreCase(RangeFilter.FILTER_GT)){
			return RangeFilter.GREATERTHAN;
		}else if(filterType.equalsIgnoreCase(RangeFilter.FILTER_GE)){
			return RangeFilter.GREATERTHANOREQUALS;
		}else if(filterType.equalsIgnoreCase(RangeFilter.FILTER_LT)){
			return RangeFilter.LESSTHAN;
		}else if(filterType.equalsIgnoreCase(RangeFilter.FILTER_LE)){
			return RangeFilter.LESSTHANOREQUALS;
		}
		else if(filterType.equalsIgnoreCase(RangeFilter.FILTER_NOT_EQUAL)){
			return RangeFilter.NOTEQUALS;
		}


		return RangeFilter.EQUALS;
	}
	
}

package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;

/**
 * A helper class for aggregating (combines values from multiple rows into a single row, based on a unique key) data from tables
 *
 */
public class Aggregator {
	
	
	public static final String AGGREGATE_COUNT =	"COUNT";
	public static final String AGGREGATE_MAX =		"MAX";
	public static final String AGGREGATE_MIN =		"MIN";
	public static final String AGGREGATE_SUM =		"SUM";
	public static final String AGGREGATE_AVERAGE =	"AVERAGE";

	@SuppressWarnings("rawtypes")
	public static InfoTable aggregate(InfoTable t, String columns, String aggregates, String groupByColumns){
		
		String[] groupColumns = StringUtilities.stringToList(groupByColumns);
		String[] aggregateColumns = StringUtilities.stringToList(columns);
		String[] aggregateFunctions =StringUtilities.stringToList(aggregates);
		// Filled in by createResults, then read by processRow to find each aggregate value.
		String[] aggregateFieldNames = new String[aggregateColumns.length];
		
		//first create the output table
		
		InfoTable result = createResults(t,groupColumns,aggregateColumns,aggregateFunctions,aggregateFieldNames);
		for(ValueCollection row : t.getRows()) {
			
			processRow(result,row,groupColumns,aggregateColumns,aggregateFunctions,aggregateFieldNames);
		}
		
		return result;
	}
 
	
	
	public static InfoTable createResults(InfoTable t,String[] groupColumns, String[] aggregateColumns,
									 String[] aggregateFunctions, String[] aggregateFieldNames) {
		
		
		// One result row per distinct combination of the group columns, in first-seen order.
		InfoTable result = Distinct.distinct(t,groupColumns);
		//next create the aggregate field names, these will be used later to gain access to the aggregates
		int columnNo =0;
		
		//now iterate through the aggregates and add them to the table definition
		for (columnNo =0; columnNo <aggregateColumns.length; columnNo++) {
			
			String column=aggregateColumns[columnNo];
			String aggregateFunction = aggregateFunctions[columnNo];
			
			aggregateFieldNames[columnNo] = aggregateFunction+"_"+column;
			FieldDefinition field = t.getField(column);
			// A column missing from the source table adds no field, though its initial values are
			// still put into the rows below.
			if(field != null){
				FieldDefinition newField = field.clone();
				newField.setName(aggregateFieldNames[columnNo]);
				
				if(aggregateFunction.equalsIgnoreCase(AGGREGATE_COUNT)) {
					// COUNT is always a number; every other function keeps the source column's
					// type.
					newField.setBaseType(BaseTypes.NUMBER);
				}
				
				result.addField(newField);
			}
			
			
		}//end of for every column
		
		//now initialize the values to there default so we won't have to create them later, we can update them
		
		for (ValueCollection row : result.getRows()) {
			for (columnNo =0; columnNo <aggregateColumns.length; columnNo++) {
				String aggregateFieldName=aggregateFieldNames[columnNo];
				String aggregateFunction = aggregateFunctions[columnNo];
				if(aggregateFunction.equalsIgnoreCase(AGGREGATE_COUNT)) {
					// COUNT and SUM start at zero so processRow can add to them directly; MAX, MIN
					// and AVERAGE start null and take the first value seen.
					row.put(aggregateFieldName,new NumberPrimitive(new Double(0)));
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_SUM)) {
					row.put(aggregateFieldName,new NumberPrimitive(new Double(0)));
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MAX)) {
					row.put(aggregateFieldName,null); //it will over rite it on the first one
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MIN)) {
					row.put(aggregateFieldName,null); //it will over rite it on the first one
				}
				else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_AVERAGE)) {
					row.put(aggregateFieldName,null); //it will over rite it on the first one
					// AVERAGE keeps a running count and sum under the _COUNT and _SUM suffixes;
					// these are row entries only, no fields are added for them.
					row.put(aggregateFieldName+"_COUNT",new NumberPrimitive(new Double(0)));
					row.put(aggregateFieldName+"_SUM",new NumberPrimitive(new Double(0)));
				}
				
			}//end of agreegate columns
			
			
		}//end of initializing aggregates
		
		return result;
	}
	
	@SuppressWarnings({"rawtypes","unchecked"})
	public static void processRow(InfoTable result,ValueCollection row,String[] groupColumns, String[] aggregateColumns,
													String[] aggregateFunctions, String[] aggregateFieldNames) {
		//first see if the current row exist
		ValueCollection aggregateRow = findRow(result,row,groupColumns);
		
		int columnNo =0;
		// A source row whose group values match no result row contributes nothing.
		if(aggregateRow != null) {//only process if there is an aggregate row, should always be there but check
			
			//now update the values for any aggregate
			
			//for every column we are aggregating
			for (columnNo =0; columnNo <aggregateColumns.length; columnNo++) {
				String column=aggregateColumns[columnNo];
				String aggregateFieldName = aggregateFieldNames[columnNo];
						
				IPrimitiveType aggregateValue = aggregateRow.get(aggregateFieldName);
				IPrimitiveType rowValue = row.get(column);
				// Null source values are skipped, so COUNT counts non-null values and AVERAGE
				// divides by that count.
				if(rowValue != null) {
					String aggregateFunction = aggregateFunctions[columnNo]; 
					if(aggregateFunction.equalsIgnoreCase(AGGREGATE_COUNT)) {
						Object oAggregateValue = aggregateValue.getValue();
						
						aggregateValue.setValue((new Double(((Double)oAggregateValue).doubleValue()+1)));
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_SUM)) {
						Object oAggregateValue = aggregateValue.getValue();
						Object oRowValue = rowValue.getValue();
						
						// SUM and AVERAGE assume the source value is a Double; other types throw
						// ClassCastException.
						aggregateValue.setValue(new Double(((Double)oAggregateValue).doubleValue()+((Double)oRowValue).doubleValue()));
						
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MAX)) {
						Object oRowValue = rowValue.getValue();
						// Null means no value yet for this group. A clone is stored because later
						// rows call setValue on it, which would otherwise write into this source
						// row.
						if(aggregateValue != null) {
							
							if(aggregateValue.compareTo(oRowValue) < 0) {
								//then this is the new max
								aggregateValue.setValue(rowValue.clone().getValue());
							}
							
						}
						else {
							//first entry for the max
							aggregateRow.put(aggregateFieldName,rowValue.clone());
						}
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_MIN)) {
						Object oRowValue = rowValue.getValue();
						if(aggregateValue != null) {
							
							if(aggregateValue.compareTo(oRowValue) > 0) {
								//then this is the new min
								aggregateValue.setValue(rowValue.clone().getValue());
							}
							
						}
						else {
							//first entry for the min
							aggregateRow.put(aggregateFieldName,rowValue.clone());
						}
					}
					else if(aggregateFunction.equalsIgnoreCase(AGGREGATE_AVERAGE)) {
						//now lets get the averaging fields
						IPrimitiveType aggregateCounterValue = aggregateRow.get(aggregateFieldName+"_COUNT");
						IPrimitiveType aggregateSumValue = aggregateRow.get(aggregateFieldName+"_SUM");
						
						Double oAggregateCounterValue = (Double)aggregateCounterValue.getValue();
						Double oAggregateSumValue = (Double)aggregateSumValue.getValue();
						Double oRowValue = (Double)rowValue.getValue();
						
						//now we can compute the running average
						oAggregateCounterValue = oAggregateCounterValue + 1;
						oAggregateSumValue =oAggregateSumValue+ oRowValue;
						
						Double average = oAggregateSumValue/oAggregateCounterValue;	
						aggregateRow.put(aggregateFieldName,new NumberPrimitive(average));						
						
						aggregateRow.put(aggregateFieldName+"_COUNT", new NumberPrimitive(oAggregateCounterValue));						
						aggregateRow.put(aggregateFieldName+"_SUM", new NumberPrimitive(oAggregateSumValue));						
					}
				}//if column exisited
				
			}//end of for every column we are aggregating
			
		}//if there was an aggregate row
		
		
	}
	
	
	/**
	 * Linear scan of the result rows, so aggregating costs rows times groups. A source row with a
	 * null group value never matches.
	 */
	private static ValueCollection findRow(InfoTable table,ValueCollection values,String[] columns) {
		//Now see if we have a matching row
		for(ValueCollection row : table.getRows()) {
			
			boolean bMatched = true;
			for(String key : columns) {
				IPrimitiveType myValue = row.getPrimitive(key);
				IPrimitiveType otherValue = values.getPrimitive(key);
				if(otherValue == null) {
					bMatched = false;
					break;
				}
				// Uses the primitive's compare, so values match by comparison rather than object
				// identity.
				if(myValue.compare(myValue, otherValue) != 0) {
					bMatched = false;
					break;
				}
				
			}
			if(bMatched) return row;
			
		}
		
		
		
		return null;
	}

}

package com.brilabex.things.alerts.handlers;

import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

/**
 * InfoTable Rows Alert
 */
public class InfoTableAlert extends Alert {
	// static list of supported alerts
	public static ArrayList<AlertTypes.AlertType> _alertTypes = new ArrayList<AlertTypes.AlertType>();
	
	static {
		// add supported alerts to list
		_alertTypes.add(AlertTypes.AlertType.Above);
		_alertTypes.add(AlertTypes.AlertType.Below);
		_alertTypes.add(AlertTypes.AlertType.EqualTo);
		_alertTypes.add(AlertTypes.AlertType.NotEqualTo);
	}
	
	/*
	 * Return the list of supported alert types
	 * 
	 * @see com.brilabex.things.alerts.Alert#getAlertTypes()
	 */
	@Override
	public ArrayList<AlertTypes.AlertType> getAlertTypes() {
		// This returns the shared static list itself, not a copy.
		return _alertTypes;
	}
	
	/*
	 * Evaluate the alarm
	 * 
	 * @see com.brilabex.things.alerts.Alert#evaluateAlarm(com.brilabex.types.primitives.structs.VTQ, com.brilabex.types.primitives.structs.VTQ)
	 */
	@Override
	public boolean evaluateAlarm(VTQ newValue, VTQ previousValue) {
		
		// get new value of alarm field as an infotable
		InfoTable infoTable = (InfoTable) newValue.getValue().getValue();
		// Only the row count is compared, never the cell contents. An empty table counts as 0, and
		// newValue must hold a non-null InfoTable.
		int currentValue = infoTable.getRowCount();
		// Any alert type without a case below leaves this false and sets no message.
		boolean state = false;
		
		// the other variables will be used for the corresponding alert types
		int targetValue;
		int limit;
		Boolean limitInclusive;
		
		// switch on alert type
		switch(this.getAlertDefinition().getAlertType()) {
			case EqualTo:
				// get alert parameters
				targetValue = this.getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
			
				// evaluate alarm
				state = (currentValue == targetValue); 
				
				// format message if alarm is triggered using comparison value
				if(state) {
					// The message reports the target count, not the actual count: with a target of
					// 5 it shows "5".
					setMessage(Integer.toString(targetValue));
				}
				
				break;
			case NotEqualTo:
				// get alert parameters
				targetValue = this.getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
			
				// evaluate alarm
				state = (currentValue != targetValue);
			
				// format message if alarm is triggered using comparison value
				if(state) {
					// The target is shown here as well, so 7 rows against a target of 5 reports
					// "5".
					setMessage(Integer.toString(targetValue));
				}
				
				break;
			// The int row count goes through the same comparison as other types. Above puts the
			// limit in the minimum slot, Below puts it in the maximum slot, and the other bound is
			// null.
			case Above:
				// get alert parameters
				limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
				
				// run the standard range comparison with inRange equal to true - checking for above the limit
				state = doRangeComparison(true, currentValue, null, limit, null, limitInclusive, null);
			
				// format message if alarm is triggered using current value and comparison value
				if(state) {
					setIntegerRangeMessage(true, currentValue, null, limit, null, limitInclusive, null);
				}
				
				break;
			case Below:
				// get alert parameters
				limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
				
				// run the standard range comparison with inRange equal to true - checking for below the limit
				state = doRangeComparison(true, currentValue, null, null, limit, null, limitInclusive);
				
				// format message if alarm is triggered using current value and comparison value
				if(state) {
					setIntegerRangeMessage(true, currentValue, null, null, limit, null, limitInclusive);
				}
				
				break;
		}
	
		return state;
	}
	
	/*
	 * Returns the base type of alerts handled by this class
	 * 
	 * @see com.brilabex.things.alerts.Alert#getBaseType()
	 */
	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.INFOTABLE;
	}
}

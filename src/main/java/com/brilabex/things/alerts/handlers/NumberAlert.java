/*
 * Evaluates alarms for numeric samples held as Double, following the integer handler case for
 * case. It reads thresholds with getNumberAttribute and reports through setNumberRangeMessage.
 * Equality branches compare boxed values directly. Range, limit, change and deviation branches
 * call doRangeComparison and, on a true result, build the message from the identical argument
 * list. Change branches take their reference from the previous sample and deviation branches from
 * the VALUE attribute; both leave the state false when that reference is null.
 */
package com.brilabex.things.alerts.handlers;

import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes.AlertType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

public class NumberAlert extends Alert {

	/**
	 * Static and shared by all instances; getAlertTypes returns it unchanged, in the order added
	 * here.
	 */
	public static ArrayList<AlertType> _alertTypes = new ArrayList<AlertType>();

	static {
		_alertTypes.add(AlertType.EqualTo);
		_alertTypes.add(AlertType.NotEqualTo);
		_alertTypes.add(AlertType.Above);
		_alertTypes.add(AlertType.Below);
		_alertTypes.add(AlertType.InRange);
		_alertTypes.add(AlertType.OutOfRange);
		_alertTypes.add(AlertType.ChangeAbove);
		_alertTypes.add(AlertType.ChangeBelow);
		_alertTypes.add(AlertType.DeviationAbove);
		_alertTypes.add(AlertType.DeviationBelow);
	}

	@Override
	public ArrayList<AlertType> getAlertTypes() {
		return _alertTypes;
	}

	@Override
	public boolean evaluateAlarm(VTQ newValue, VTQ previousValue) {

		// Samples must arrive as Double; an Integer or any other type fails this cast. A null
		// sample fails the equality branches.
		Double currentValue = (Double) newValue.getValue().getValue();

		boolean state = false;

		AlertType type = this.getAlertDefinition().getAlertType();
		
		Double value;
		Double min;
		Double max;
		Boolean mininc;
		Boolean maxinc;
		Double limit;
		Boolean limitinc;
		
		switch (type) {
		case EqualTo:
			value = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
			// There is no tolerance: a sample of 0.1 + 0.2 is 0.30000000000000004 and will not
			// equal a configured 0.3.
			state = currentValue.equals(value);
			if (state == true)
				this.setMessage(Double.toString(value));
			break;
		case NotEqualTo:
			value = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = !currentValue.equals(value);
			// A null VALUE makes this branch fire with the message "null".
			if (state == true)
				this.setMessage(String.valueOf(value));
			break;
			
		case InRange:
			min = this.getNumberAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			max = this.getNumberAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			mininc = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			maxinc = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

			// The first argument true asks for the inside-range test; OutOfRange passes false with
			// otherwise identical arguments.
			state = doRangeComparison(true, currentValue, null, min, max, mininc, maxinc);
				
			if (state == true)
				this.setNumberRangeMessage(true, currentValue, null, min, max, mininc, maxinc);
			
			break;
			
		case OutOfRange:
			min = this.getNumberAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			max = this.getNumberAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			mininc = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			maxinc = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

			state = doRangeComparison(false, currentValue, null, min, max, mininc, maxinc);
			
			if (state == true)
				this.setNumberRangeMessage(false, currentValue, null, min, max, mininc, maxinc);
			break;
			
		case Above:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			
			// The limit fills the minimum slot for Above and the maximum slot for Below, with the
			// inclusive flag in the matching position.
			state = doRangeComparison(true, currentValue, null, limit, null, limitinc, null);
			
			if (state == true)
				this.setNumberRangeMessage(true, currentValue, null, limit, null, limitinc, null);
			break;
			
		case Below:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			
			state = doRangeComparison(true, currentValue, null, null, limit, null, limitinc);
			
			if (state == true)
				this.setNumberRangeMessage(true, currentValue, null, null, limit, null, limitinc);
			break;
			
		case DeviationAbove:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			value = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);

			// Skipped when no VALUE is configured, which leaves the state false.
			if (value != null) {
				state = doRangeComparison(true, currentValue, value, limit, null, limitinc, null);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentValue, value, limit, null, limitinc, null);
			}
			
			break;
		case DeviationBelow:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			value = this.getNumberAttribute(AlertConstants.VALUE_ATTRIBUTE);

			if (value != null) {
				state = doRangeComparison(true, currentValue, value, null, limit, null, limitinc);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentValue, value, null, limit, null, limitinc);
			}
			break;
					
		case ChangeAbove:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			// The previous sample must also be a Double, and previousValue must be non-null for
			// this call chain to work.
			value = (Double) previousValue.getValue().getValue();
			
			// A null previous reading gives nothing to measure against, so no alarm is raised.
			if (value != null) {
				state = doRangeComparison(true, currentValue, value, limit, null, limitinc, null);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentValue, value, limit, null, limitinc, null);
			}
			
			break;
			
		case ChangeBelow:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			value = (Double) previousValue.getValue().getValue();
			
			if (value != null) {
				state = doRangeComparison(true, currentValue, value, null, limit, null, limitinc);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentValue, value, null, limit, null, limitinc);
			}
			break;
		}
		
		return state;
	}
	
	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.NUMBER;
	}
}

/*
 * Evaluates alarm conditions for integer samples. The alert type in the inherited definition picks
 * a branch, and each branch reads its thresholds from the definition's attributes. Range, limit,
 * change and deviation branches call the inherited doRangeComparison and, only when it returns
 * true, call setIntegerRangeMessage with exactly the same arguments, so the test and its message
 * always agree. Equality branches compare directly and set a plain message.
 */
package com.brilabex.things.alerts.handlers;

import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes.AlertType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

public class IntegerAlert extends Alert {

	/**
	 * Shared by every IntegerAlert instance and filled once by the static block. getAlertTypes
	 * hands out this same list rather than a copy, so a caller that modifies it changes what all
	 * instances report.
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

		// The new sample must hold an Integer; any other boxed type fails this cast with a
		// ClassCastException. A null sample makes the equality branches throw NullPointerException
		// when they call equals on it.
		Integer currentValue = (Integer) newValue.getValue().getValue();

		// Stays false for any alert type without a case below, because the switch has no default.
		boolean state = false;

		AlertType type = this.getAlertDefinition().getAlertType();
		
		Integer value;
		Integer min;
		Integer max;
		Boolean mininc;
		Boolean maxinc;
		Integer limit;
		Boolean limitinc;
		
		switch (type) {
		case EqualTo:
			value = this.getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = currentValue.equals(value);
			// Integer.toString unboxes value, but this line is reached only when equals succeeded,
			// so value is non-null here.
			if (state == true)
				this.setMessage(Integer.toString(value));
			break;
			
		case NotEqualTo:
			value = this.getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = !currentValue.equals(value);
			// A missing VALUE attribute (null) makes equals false, so the alarm fires and
			// String.valueOf writes the message "null".
			if (state == true)
				this.setMessage(String.valueOf(value));
			break;
			
		case InRange:
			min = this.getIntegerAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			max = this.getIntegerAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			mininc = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			maxinc = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

			// No reference value is passed, and each inclusive flag sits beside its bound. The
			// leading true is the only argument that differs from the OutOfRange call, which
			// passes false.
			state = doRangeComparison(true, currentValue, null, min, max, mininc, maxinc);
				
			if (state == true)
				this.setIntegerRangeMessage(true, currentValue, null, min, max, mininc, maxinc);
			
			break;
			
		case OutOfRange:
			min = this.getIntegerAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
			max = this.getIntegerAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
			mininc = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
			maxinc = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);

			state = doRangeComparison(false, currentValue, null, min, max, mininc, maxinc);
			
			if (state == true)
				this.setIntegerRangeMessage(false, currentValue, null, min, max, mininc, maxinc);
			break;
			
		case Above:
			limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			
			// Above puts the limit in the minimum slot and Below puts it in the maximum slot, each
			// with its own inclusive flag. This lets one comparison routine serve both one-sided
			// tests.
			state = doRangeComparison(true, currentValue, null, limit, null, limitinc, null);
			
			if (state == true)
				this.setIntegerRangeMessage(true, currentValue, null, limit, null, limitinc, null);
			break;
			
		case Below:
			limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			
			state = doRangeComparison(true, currentValue, null, null, limit, null, limitinc);
			
			if (state == true)
				this.setIntegerRangeMessage(true, currentValue, null, null, limit, null, limitinc);
			break;
			
		case DeviationAbove:
			limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			value = this.getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);

			// A deviation needs a configured reference VALUE; without one the comparison is
			// skipped and state stays false.
			if (value != null) {
				state = doRangeComparison(true, currentValue, value, limit, null, limitinc, null);
			
				if (state == true)
					this.setIntegerRangeMessage(true, currentValue, value, limit, null, limitinc, null);
			}
			
			break;
		case DeviationBelow:
			limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			value = this.getIntegerAttribute(AlertConstants.VALUE_ATTRIBUTE);

			if (value != null) {
				state = doRangeComparison(true, currentValue, value, null, limit, null, limitinc);
			
				if (state == true)
					this.setIntegerRangeMessage(true, currentValue, value, null, limit, null, limitinc);
			}
			break;
					
		case ChangeAbove:
			limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			// Change alerts use the previous sample as the reference instead of a configured
			// value. previousValue itself must be non-null for this call chain to reach its inner
			// value.
			value = (Integer) previousValue.getValue().getValue();
			
			// With no previous reading there is nothing to measure against, so no alarm is raised.
			if (value != null) {
				state = doRangeComparison(true, currentValue, value, limit, null, limitinc, null);
			
				if (state == true)
					this.setIntegerRangeMessage(true, currentValue, value, limit, null, limitinc, null);
			}
			break;
			
		case ChangeBelow:
			limit = this.getIntegerAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			value = (Integer) previousValue.getValue().getValue();
			
			if (value != null) {
				state = doRangeComparison(true, currentValue, value, null, limit, null, limitinc);
			
				if (state == true)
					this.setIntegerRangeMessage(true, currentValue, value, null, limit, null, limitinc);
			}
			break;
			
		}
		
		return state;
	}
	
	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.INTEGER;
	}
}

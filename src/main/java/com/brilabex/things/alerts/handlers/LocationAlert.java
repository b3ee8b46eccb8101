/*
 * Evaluates alarms for location samples: equality against a configured location, plus change and
 * deviation tests measured as a distance. Change tests take the previous sample as the reference,
 * and deviation tests take the configured VALUE location. In both,
 * LocationUtilities.calculateDistance turns the pair into a Double in the configured units. That
 * distance, not a location, goes to the inherited numeric doRangeComparison and
 * setNumberRangeMessage. Types with no case here, such as Above or InRange, evaluate to false.
 */
package com.brilabex.things.alerts.handlers;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes.AlertType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

public class LocationAlert extends Alert {

	/**
	 * Omits Above, Below, InRange and OutOfRange, for which evaluateAlarm has no case. The list is
	 * shared by all instances and returned without copying by getAlertTypes.
	 */
	public static ArrayList<AlertType> _alertTypes = new ArrayList<AlertType>();

	static {
		_alertTypes.add(AlertType.EqualTo);
		_alertTypes.add(AlertType.NotEqualTo);
		_alertTypes.add(AlertType.ChangeAbove);
		_alertTypes.add(AlertType.ChangeBelow);
		_alertTypes.add(AlertType.DeviationAbove);
		_alertTypes.add(AlertType.DeviationBelow);
	}

	@Override
	public ArrayList<AlertType> getAlertTypes() {
		return _alertTypes;
	}

	// Change and deviation alerts compare the distance (in the configured units)
	// between the current location and a reference location against the limit.
	@Override
	public boolean evaluateAlarm(VTQ newValue, VTQ previousValue) {

		Location currentValue = (Location) newValue.getValue().getValue();

		// Starts as null so the change branches can tell whether a previous location exists.
		Location previousLocation = null;
		boolean state = false;

		AlertType type = this.getAlertDefinition().getAlertType();

		Location value;
		Double limit;
		Boolean limitinc;
		String units;
		Double currentLimit;
		
		
		switch (type) {

		case EqualTo:
			value = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			// A compare result of 0 counts as a match; the current location is both the receiver
			// and the first argument.
			state = (currentValue.compare(currentValue, value) == 0);
			if (state == true)
				this.setMessage(value.toShortString());
			break;

		case NotEqualTo:
			value = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			state = (currentValue.compare(currentValue, value) != 0);
			if (state == true)
				this.setMessage(value.toShortString());
			break;
			
		case ChangeAbove:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
			previousLocation = (Location) previousValue.getValue().getValue();

			if (previousLocation != null) {
				currentLimit = LocationUtilities.calculateDistance(currentValue, previousLocation, units);
				// The reference slot is null because the distance already expresses the change.
				// The Above-style test puts the limit in the minimum slot, and the Below-style
				// test puts it in the maximum slot.
				state = doRangeComparison(true, currentLimit, null, limit, null, limitinc, null);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentLimit, null, limit, null, limitinc, null);
			}
			
			break;
			
		case ChangeBelow:
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
			previousLocation = (Location) previousValue.getValue().getValue();

			if (previousLocation != null) {
				currentLimit = LocationUtilities.calculateDistance(currentValue, previousLocation, units);
				state = doRangeComparison(true, currentLimit, null, null, limit, null, limitinc);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentLimit, null, null, limit, null, limitinc);
			}
			break;
					
		case DeviationAbove:
			value = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);

			// With no configured reference location no distance can be computed, and the state
			// stays false.
			if (value != null) {
				currentLimit = LocationUtilities.calculateDistance(currentValue, value, units);
				state = doRangeComparison(true, currentLimit, null, limit, null, limitinc, null);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentLimit, null, limit, null, limitinc, null);
			}
			
			break;
		case DeviationBelow:
			value = this.getLocationAttribute(AlertConstants.VALUE_ATTRIBUTE);
			limit = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
			limitinc = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
			units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);

			if (value != null) {
				currentLimit = LocationUtilities.calculateDistance(currentValue, value, units);
				state = doRangeComparison(true, currentLimit, null, null, limit, null, limitinc);
			
				if (state == true)
					this.setNumberRangeMessage(true, currentLimit, null, null, limit, null, limitinc);
			}
			break;
		}
		
		return state;
	}
	
	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.LOCATION;
	}
}

/*
 * Raises an alarm when a string sample equals, or differs from, the configured VALUE attribute,
 * and records that configured string as the message.
 */
package com.brilabex.things.alerts.handlers;

import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes.AlertType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

public class StringAlert extends Alert {

	public static ArrayList<AlertType> _alertTypes = new ArrayList<AlertType>();

	static {
		_alertTypes.add(AlertType.EqualTo);
		_alertTypes.add(AlertType.NotEqualTo);
	}

	@Override
	public ArrayList<AlertType> getAlertTypes() {
		return _alertTypes;
	}

	@Override
	public boolean evaluateAlarm(VTQ newValue, VTQ previousValue) {

		String currentValue = (String) newValue.getValue().getValue();
		// Read once before the switch because both supported types need it.
		String value = this.getStringAttribute(AlertConstants.VALUE_ATTRIBUTE);

		boolean state = false;

		switch (this.getAlertDefinition().getAlertType()) {
		case EqualTo:
			// The equals check is case-sensitive and is called on the sample, so a null sample
			// throws. A null VALUE makes EqualTo false and NotEqualTo true.
			state = currentValue.equals(value);
			if (state == true)
				this.setMessage(value);
			break;
		case NotEqualTo:
			state = !currentValue.equals(value);
			if (state == true)
				this.setMessage(value);
			break;
		}
		
		return state;
	}
	
	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.STRING;
	}

}

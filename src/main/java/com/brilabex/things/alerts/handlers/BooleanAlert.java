package com.brilabex.things.alerts.handlers;

import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

/**
 * Boolean Alert
 */
public class BooleanAlert extends Alert
{
	// static list of supported alerts
	public static ArrayList<AlertTypes.AlertType> _alertTypes = new ArrayList<AlertTypes.AlertType>();
	
	/**
	 * The list is shared by every instance, and getAlertTypes hands out this same list, so a
	 * change made through it affects all Boolean alerts.
	 */
	static
	{
		// add supported alerts to list
		_alertTypes.add(AlertTypes.AlertType.EqualTo);
		_alertTypes.add(AlertTypes.AlertType.NotEqualTo);
	}
	
	/*
	 * Return the list of supported alert types
	 * 
	 * @see com.brilabex.things.alerts.Alert#getAlertTypes()
	 */
	@Override
	public ArrayList<AlertTypes.AlertType> getAlertTypes()
	{
		return _alertTypes;
	}
	
	/*
	 * Evaluate the alarm
	 * 
	 * @see com.brilabex.things.alerts.Alert#evaluateAlarm(com.brilabex.types.primitives.structs.VTQ, com.brilabex.types.primitives.structs.VTQ)
	 */
	@Override
	public boolean evaluateAlarm(VTQ newValue, VTQ previousValue)
	{
		// Any alert type without a case below leaves this false and sets no message. newValue must
		// hold a non-null Boolean, or the cast and the equals call fail.
		boolean state = false;
		
		// get new value of alarm field
		Boolean currentValue = (Boolean) newValue.getValue().getValue();
		
		// get alert parameters
		Boolean value = this.getBooleanAttribute(AlertConstants.VALUE_ATTRIBUTE);
		
		// switch on alert type
		switch(this.getAlertDefinition().getAlertType())
		{
			// A null value attribute never equals a Boolean, so EqualTo gives false and NotEqualTo
			// gives true.
			case EqualTo:

				// evaluate alarm - currentValue is boolean either true or false
				state = currentValue.equals(value);
				
				// format message if alarm is triggered upper case of current value 
				if(state)
				{
					setMessage(currentValue.toString().toUpperCase());
				}
				break;
				
			case NotEqualTo:
	
				// evaluate alarm - currentValue is boolean either true or false
				state = !currentValue.equals(value);
				
				// format message if alarm is triggered upper case of current value 
				if(state)
				{
					setMessage(currentValue.toString().toUpperCase());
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
	public BaseTypes getBaseType()
	{
		return BaseTypes.BOOLEAN;
	}
}

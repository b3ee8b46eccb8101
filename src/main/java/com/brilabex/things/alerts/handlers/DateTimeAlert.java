package com.brilabex.things.alerts.handlers;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * DateTime Alert
 */
public class DateTimeAlert extends Alert
{
	// static list of supported alerts
	public static ArrayList<AlertTypes.AlertType> _alertTypes = new ArrayList<AlertTypes.AlertType>();
	
	/**
	 * getAlertTypes returns this list itself, not a copy, so every DateTime alert sees any change
	 * made to it.
	 */
	static 
	{
		// add supported alerts to list
		_alertTypes.add(AlertTypes.AlertType.EqualTo);
		_alertTypes.add(AlertTypes.AlertType.NotEqualTo);
		_alertTypes.add(AlertTypes.AlertType.Above);
		_alertTypes.add(AlertTypes.AlertType.Below);
		_alertTypes.add(AlertTypes.AlertType.InRange);
		_alertTypes.add(AlertTypes.AlertType.OutOfRange);
		_alertTypes.add(AlertTypes.AlertType.ChangeAbove);
		_alertTypes.add(AlertTypes.AlertType.ChangeBelow);
		_alertTypes.add(AlertTypes.AlertType.DeviationAbove);
		_alertTypes.add(AlertTypes.AlertType.DeviationBelow);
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
		// hold a non-null DateTime.
		boolean state = false;
		
		// get new value of alarm field
		DateTime currentValue = (DateTime)(newValue.getValue().getValue());
		
		// the other variables will be used for the corresponding alert types
		DateTime targetValue;
		DateTime minDateValue;
		DateTime maxDateValue;
		Boolean minInclusive;
		Boolean maxInclusive;
		DateTime limit;
		Boolean limitInclusive;
		DateTime referenceValue;
		Double limitValue;
		String units;
		DateTime limitDateValue;
		
		// switch on alert type
		switch(this.getAlertDefinition().getAlertType())
		{
			// Comparing getMillis rather than DateTime.equals counts the same instant in two time
			// zones or chronologies as equal.
			case EqualTo:

				// get alert parameters
				targetValue = this.getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
			
				// evaluate alarm
				state = (currentValue.getMillis() == targetValue.getMillis()); 
				
				// format message if alarm is triggered using comparison value
				if(state)
				{
					// Only the target is shown, since it is the same instant as the current value
					// here.
					setMessage(DateUtilities.formatDate(targetValue));
				}
				break;
				
			case NotEqualTo:

				// get alert parameters
				targetValue = this.getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
			
				// evaluate alarm
				state = (currentValue.getMillis() != targetValue.getMillis()); 
			
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setMessage(DateUtilities.formatDate(currentValue) + " != " + DateUtilities.formatDate(targetValue));
				}
				break;

			case InRange:
				
				// get alert parameters
				minDateValue = this.getDateTimeAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
				// Both bounds must be non-null, because getMillis is called on each before the
				// comparison.
				maxDateValue = this.getDateTimeAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
				minInclusive = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
				maxInclusive = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);
				
				// run the standard range comparison of long milliseconds with inRange true (checking for in range)
				state = doRangeComparison(true, currentValue.getMillis(), null, minDateValue.getMillis(), maxDateValue.getMillis(), minInclusive, 
						maxInclusive);
				
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setDateTimeRangeMessage(true, currentValue, null, minDateValue, maxDateValue, minInclusive, maxInclusive);
				}
				break;

			case OutOfRange:
				
				// get alert parameters
				minDateValue = this.getDateTimeAttribute(AlertConstants.MINIMUM_ATTRIBUTE);
				maxDateValue = this.getDateTimeAttribute(AlertConstants.MAXIMUM_ATTRIBUTE);
				minInclusive = this.getBooleanAttribute(AlertConstants.MINIMUMINCLUSIVE_ATTRIBUTE);
				maxInclusive = this.getBooleanAttribute(AlertConstants.MAXIMUMINCLUSIVE_ATTRIBUTE);
				
				// run the standard range comparison of long milliseconds with inRange false (checking for out of range)
				state = doRangeComparison(false, currentValue.getMillis(), null, minDateValue.getMillis(), maxDateValue.getMillis(), minInclusive, 
						maxInclusive);
					
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setDateTimeRangeMessage(false, currentValue, null, minDateValue, maxDateValue, minInclusive, maxInclusive);
				}
				break;
									
			// Above is a one-sided range: the limit fills the minimum slot and the maximum slot is
			// null.
			case Above:
				
				// get alert parameters
				limit = this.getDateTimeAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);

				// run the standard range comparison of long milliseconds with inRange equal to true - checking for above the limit
				state = doRangeComparison(true, currentValue.getMillis(), null, limit.getMillis(), null, limitInclusive, null);
				
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setDateTimeRangeMessage(true, currentValue, null, limit, null, limitInclusive, null);
				}
				break;
				
			// Below mirrors Above: the minimum slot is null and the limit fills the maximum slot.
			case Below:

				// get alert parameters
				limit = this.getDateTimeAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);

				// run the standard range comparison of long milliseconds with inRange equal to true - checking for below the upper limit
				state = doRangeComparison(true, currentValue.getMillis(), null, null, limit.getMillis(), null, limitInclusive);
				
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setDateTimeRangeMessage(true, currentValue, null, null, limit, null, limitInclusive);
				}
				break;	
											
			// The Deviation cases measure from the configured value attribute. The Change cases
			// further down measure from the previously reported value instead.
			case DeviationAbove:					

				// get alert parameters
			    referenceValue = this.getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
				// intValue truncates the limit before it is added, so 1.9 hours adds one hour. A
				// negative limit moves the bound earlier.
				limitValue = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
				// units must be non-null and is matched ignoring case: S seconds, M minutes, H
				// hours, D days, N months, Y years. Any other code, or a null limit, leaves the
				// bound at the reference value itself.
				units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
				
				// default comparison value to reference value
				limitDateValue = referenceValue;
				
				// if the units is seconds
		        if (units.equalsIgnoreCase("S"))
		        {
		        	// add limit seconds to reference value
		        	if(limitValue != null) 
		        	{
		        		// Example: reference 10:00:00, limit 90 and units "S" give a bound of
		        		// 10:01:30, and the current value is compared against that bound.
		        		limitDateValue = referenceValue.plusSeconds(limitValue.intValue());
		        	}	        
		        }

		        // if the units is minutes
		        else if (units.equalsIgnoreCase("M"))
		        {
		        	// add limit minutes to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMinutes(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is hours
		        else if (units.equalsIgnoreCase("H"))
		        {
		        	// add limit hours to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusHours(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is days
		        else if (units.equalsIgnoreCase("D"))
		        {
		        	// add limit days to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusDays(limitValue.intValue());
		        	}	        
		        }

		        // if the units is months
		        else if (units.equalsIgnoreCase("N"))
		        {
		        	// add limit months to reference value
		        	if(limitValue != null) 
		        	{
		        		// Joda month and year arithmetic clamps to the last valid day, so 31
		        		// January plus 1 month lands on the last day of February.
		        		limitDateValue = referenceValue.plusMonths(limitValue.intValue());
		        	}	        
		        }       
		        
		        // if the units is years
		        else if (units.equalsIgnoreCase("Y"))
		        {
		        	// add limit years to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusYears(limitValue.intValue());
		        	}	        
		        }

		        // run the standard comparison of long milliseconds for determining if the current value is above the reference value
				state = doRangeComparison(true, currentValue.getMillis(), null, limitDateValue.getMillis(), null, limitInclusive, null);

				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					// The message shows the shifted bound, not the raw reference value.
					setDateTimeRangeMessage(true, currentValue, null, limitDateValue, null, limitInclusive, null);
				}
		        break;

			case DeviationBelow:
				
				// get alert parameters
				referenceValue = this.getDateTimeAttribute(AlertConstants.VALUE_ATTRIBUTE);
				// The limit is added here too, not subtracted. With reference 12:00, limit 15 and
				// units "M", the upper bound is 12:15, after the reference.
				limitValue = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
				units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
				
				// default comparison value to reference value
				limitDateValue = referenceValue;
				
				// if the units is seconds
		        if (units.equalsIgnoreCase("S"))
		        {
		        	// add limit seconds to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusSeconds(limitValue.intValue());
		        	}	        
		        }

		        // if the units is minutes
		        else if (units.equalsIgnoreCase("M"))
		        {
		        	// add limit minutes to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMinutes(limitValue.intValue());
		        	}	        
		        }

		        // if the units is hours
		        else if (units.equalsIgnoreCase("H"))
		        {
		        	// add limit hours to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusHours(limitValue.intValue());
		        	}	        
		        }

		        // if the units is days
		        else if (units.equalsIgnoreCase("D"))
		        {
		        	// add limit days to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusDays(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is months
		        else if (units.equalsIgnoreCase("N"))
		        {
		        	// add limit months to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMonths(limitValue.intValue());
		        	}	        
		        }    
		        
		        // if the units is years
		        else if (units.equalsIgnoreCase("Y"))
		        {
		        	// add limit years to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusYears(limitValue.intValue());
		        	}	        
		        }

		        // run the standard comparison of long milliseconds for determining if the current value is below the reference value		        
				state = doRangeComparison(true, currentValue.getMillis(), null, null, limitDateValue.getMillis(), null, limitInclusive);
			
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setDateTimeRangeMessage(true, currentValue, null, null, limitDateValue, null, limitInclusive);
				}
		        break;
		        
			case ChangeAbove:
				
				// get alert parameters - reference value is previous reported value
			    referenceValue = (DateTime)(previousValue.getValue().getValue());
				limitValue = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
				units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
				
				// default comparison value to reference value
				limitDateValue = referenceValue;
				
				// if the units is seconds
		        if (units.equalsIgnoreCase("S"))
		        {
		        	// add limit seconds to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusSeconds(limitValue.intValue());
		        	}	        
		        }

		        // if the units is minutes
		        else if (units.equalsIgnoreCase("M"))
		        {
		        	// add limit minutes to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMinutes(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is hours
		        else if (units.equalsIgnoreCase("H"))
		        {
		        	// add limit hours to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusHours(limitValue.intValue());
		        	}	        
		        }

		        // if the units is days
		        else if (units.equalsIgnoreCase("D"))
		        {
		        	// add limit days to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusDays(limitValue.intValue());
		        	}	        
		        }

		        // if the units is months
		        else if (units.equalsIgnoreCase("N"))
		        {
		        	// add limit months to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMonths(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is years
		        else if (units.equalsIgnoreCase("Y"))
		        {
		        	// add limit years to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusYears(limitValue.intValue());
		        	}	        
		        }

		        // run the standard comparison OF LONG MILLISECONDS for determining if the current value is above the reference value
				state = doRangeComparison(true, currentValue.getMillis(), null, limitDateValue.getMillis(), null, limitInclusive, null);
				
				// format message if alarm is triggered using current value and comparison value
				if(state)
				{
					setDateTimeRangeMessage(true, currentValue, null, limitDateValue, null, limitInclusive, null);
				}
		        break;

			case ChangeBelow:
				
				// get alert parameters - reference value is previous reported value
				referenceValue = (DateTime)(previousValue.getValue().getValue());
				limitValue = this.getNumberAttribute(AlertConstants.LIMIT_ATTRIBUTE);
				limitInclusive = this.getBooleanAttribute(AlertConstants.LIMITINCLUSIVE_ATTRIBUTE);
				units = this.getStringAttribute(AlertConstants.UNITS_ATTRIBUTE);
				
				// default comparison value to reference value
				limitDateValue = referenceValue;
				
				// if the units is seconds
		        if (units.equalsIgnoreCase("S"))
		        {
		        	// add limit seconds to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusSeconds(limitValue.intValue());
		        	}	        
		        }

		        // if the units is minutes
		        else if (units.equalsIgnoreCase("M"))
		        {
		        	// add limit minutes to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMinutes(limitValue.intValue());
		        	}	        
		        }

		        // if the units is hours
		        else if (units.equalsIgnoreCase("H"))
		        {
		        	// add limit hours to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusHours(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is days
		        else if (units.equalsIgnoreCase("D"))
		        {
		        	// add limit days to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusDays(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is months
		        else if (units.equalsIgnoreCase("N"))
		        {
		        	// add limit months to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusMonths(limitValue.intValue());
		        	}	        
		        }
		        
		        // if the units is years
		        else if (units.equalsIgnoreCase("Y"))
		        {
		        	// add limit years to reference value
		        	if(limitValue != null) 
		        	{
		        		limitDateValue = referenceValue.plusYears(limitValue.intValue());
		        	}	        
		        }

		        // run the standard comparison for determining if the current value is below the reference value
		        state = doRangeComparison(true, currentValue.getMillis(), null, null, limitDateValue.getMillis(), null, limitInclusive);

		        // format message if alarm is triggered using current value and comparison value
				if(state)
				{
					// As in the other one-sided cases, the message gets the shifted bound in the
					// maximum slot.
					setDateTimeRangeMessage(true, currentValue, null, null, limitDateValue, null, limitInclusive);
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
		return BaseTypes.DATETIME;
	}
}

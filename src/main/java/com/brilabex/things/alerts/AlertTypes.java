package com.brilabex.things.alerts;

public class AlertTypes 
{

	public enum AlertEventType
	{
		Alert,
		AlertReset,
		AlertAck
	}
	
	public enum AlertCategories
	{
		Range,		/** is within a given range */
		Match, /** matches a specific value */
		Compare,	/** is less than or greater than a given value */
		Change,		/** value changes above or below some change */
		Deviation,  /** value varies from a computed value within some deviation threshold */
		Trend,    /** value is trending along some pattern */
		Unknown	/** an unknown alert category */
	}
	
	/**
	 * Constants are stored by name() in XML and JSON and read back with valueOf. Renaming one
	 * makes stored definitions using it fail to load.
	 */
	public enum AlertType 
	{
		InRange,
		OutOfRange,
		EqualTo,
		NotEqualTo,
		Above,
		Below,
		DeviationAbove,
		DeviationBelow,
		ChangeAbove,
		ChangeBelow,
		Trend,
		Unknown;
		
		/**
		 * Unknown, and any constant not listed here, maps to the Unknown category.
		 */
		public AlertCategories getAlertCategory()
		{
			switch (this) {
			case InRange:
			case OutOfRange:
				return AlertCategories.Range;
			case Above: 
			case Below:
				return AlertCategories.Compare;
			case EqualTo: 
			case NotEqualTo:
				return AlertCategories.Match;
			case DeviationAbove:
			case DeviationBelow:
				return AlertCategories.Deviation;
			case ChangeAbove:
			case ChangeBelow:
				return AlertCategories.Change;
			case Trend:
				return AlertCategories.Trend;
			default: return AlertCategories.Unknown;
			}
		}
	 }

}

package com.brilabex.dsl.functions;

import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Script-callable date helpers using Rhino's varargs signature. Each one checks the argument
 * count, runs DSLConverter.convertValues on the arguments, then converts them to typed values.
 */
public class DateFunctions {
	
	/** Computes the amount of time between two dates by subtracting the second from the first,
	 *  returns the difference in milliseconds.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateDifference(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddSeconds");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue1 = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		DatetimePrimitive dateValue2 = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.DATETIME);
		
		// Returns a long number of milliseconds, positive when the first date is later. For
		// example, 10:00:05 minus 10:00:00 gives 5000.
		return dateValue1.getValue().getMillis() - dateValue2.getValue().getMillis(); 
	}
	
	/** Returns the number of milliseconds offset from GMT for the date passed in
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateOffset(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in dateOffset");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		// The offset comes from the JVM default zone, not from the value's own zone. It is taken
		// at that instant, so daylight saving is reflected: a zone at UTC+2 gives 7200000.
		int offset = DateTimeZone.getDefault().getOffset(dateValue.getValue().getMillis());
		
		return new Double((double) offset);
	}
	
	/** Adds milliseconds to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddMilliseconds(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddMilliseconds");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// intValue drops any fraction, so 1500.9 adds 1500 ms. The same truncation applies to
		// every dateAdd function below.
		return convertDate(cx, thisObj, dateValue.getValue().plusMillis(value.getValue().intValue()));
	}
	
	/** Adds seconds to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddSeconds(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddSeconds");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		return convertDate(cx, thisObj, dateValue.getValue().plusSeconds(value.getValue().intValue()));
	}
	
	/** Adds minutes to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddMinutes(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddMinutes");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		return convertDate(cx, thisObj, dateValue.getValue().plusMinutes(value.getValue().intValue()));
	}
	
	/** Adds hours to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddHours(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddHours");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		return convertDate(cx, thisObj, dateValue.getValue().plusHours(value.getValue().intValue()));
	}
	
	/** Adds days to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddDays(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddDays");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);

		// plusDays moves by calendar days in the value's zone, so across a daylight-saving change
		// one day can span 23 or 25 hours.
		return convertDate(cx, thisObj, dateValue.getValue().plusDays(value.getValue().intValue()));
	}
	
	/** Adds Months to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddMonths(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddMonths");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// When the target month is shorter, the day of month is clamped: Jan 31 plus one month
		// gives the last day of February.
		return convertDate(cx, thisObj, dateValue.getValue().plusMonths(value.getValue().intValue()));
	}
	
	/** Adds Years to a date/time.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateAddYears(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddYears");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive value = (NumberPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);

		// Feb 29 plus one year lands on Feb 28.
		return convertDate(cx, thisObj, dateValue.getValue().plusYears(value.getValue().intValue()));
	}	
	
	/** Find the day of the week of time stamp (1-7).
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateDayOfWeek(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in dateDayOfWeek");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		
		// Uses ISO numbering, where 1 is Monday and 7 is Sunday.
		return dateValue.getValue().getDayOfWeek();
	}
	
	/** Find the day of the year of time stamp (1-366).
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateDayOfYear(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in dateDayOfYear");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		
		// Ranges from 1 to 365, or to 366 in leap years.
		return dateValue.getValue().getDayOfYear();		
	}
	
	/** Returns the minimum date from two dates
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateMin(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddHours");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DateTime dateValue1 = null;
		DateTime dateValue2 = null;
		
		DateTime result = null;
		
		// A null argument is left as null instead of being converted, so it counts as absent in
		// the comparison below.
		if(args[0] != null) {
			dateValue1 = ((DateTime) BaseTypes.ConvertToObject(args[0], BaseTypes.DATETIME));
		}
		
		if(args[1] != null) {
			dateValue2 = ((DateTime) BaseTypes.ConvertToObject(args[1], BaseTypes.DATETIME));
		}
		
		// If one date is absent the other is returned, and if both are absent the result is null.
		// When both dates are equal, the second is returned.
		if(dateValue1 == null) {
			if(dateValue2 == null) {
				result = null;
			}
			else{
				result = dateValue2;
			}
		}
		else{
			if(dateValue2 == null) {
				result = dateValue1;
			}
			else if(dateValue1.getMillis() < dateValue2.getMillis()){
				result = dateValue1;
			}
			else{
				result = dateValue2;
			}
		}
		
		return convertDate(cx, thisObj, result);
	}
	
	/** Returns the later date from two dates
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object dateMax(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateAddHours");
		}
		
		DSLConverter.convertValues(args, thisObj);
		DateTime dateValue1 = null;
		DateTime dateValue2 = null;
		
		DateTime result = null;
		
		if(args[0] != null) {
			dateValue1 = ((DateTime) BaseTypes.ConvertToObject(args[0], BaseTypes.DATETIME));
		}
		
		if(args[1] != null) {
			dateValue2 = ((DateTime) BaseTypes.ConvertToObject(args[1], BaseTypes.DATETIME));
		}
		
		// Same null handling as dateMin. When both dates are equal, the second is returned.
		if(dateValue1 == null) {
			if(dateValue2 == null) {
				result = null;
			}
			else{
				result = dateValue2;
			}
		}
		else{
			if(dateValue2 == null) {
				result = dateValue1;
			}
			else if(dateValue1.getMillis() > dateValue2.getMillis()){
				result = dateValue1;
			}
			else{
				result = dateValue2;
			}
		}
		
		return convertDate(cx, thisObj, result);
	}	
	

	public static Object dateFormat(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in dateFormat");
		}
		
		DSLConverter.convertValues(args, thisObj);
		
		// A null date prints as an empty string without the pattern being examined.
		if(args[0] == null) {
			return "";
		}
		
		DatetimePrimitive dateValue = (DatetimePrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		StringPrimitive stringFormat = (StringPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.STRING);
		
		// Takes a Joda pattern such as "yyyy-MM-dd HH:mm". No zone is set on the formatter, so the
		// date prints in its own zone.
		DateTimeFormatter formatter = DateTimeFormat.forPattern(stringFormat.getValue());
		
		return formatter.print(dateValue.getValue());	
	}
	
	public static Object parseDate(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in ParseDate");
		}
		
		DSLConverter.convertValues(args, thisObj);
		String stringDateValue;
		String format;
		
		// A null or empty input yields null. Any other text that does not match the pattern makes
		// parseDateTime throw.
		if(args[0] == null) {
			return null;
		}
		stringDateValue = ((String)BaseTypes.ConvertToObject(args[0], BaseTypes.STRING));
		if(stringDateValue.length() == 0) {
			return null;
		}
		
		format = ((String)BaseTypes.ConvertToObject(args[1], BaseTypes.STRING));

		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
		// Unless the pattern carries a zone, the text is read in the default zone.
		DateTime result = formatter.parseDateTime(stringDateValue);
		
		return convertDate(cx, thisObj, result);
	}
	
	/**
	 * Wraps the instant in a new script Date built through the scope's Date constructor. Only the
	 * milliseconds carry over, not the zone, and a null input returns null.
	 */
	protected static Object convertDate(Context cx, Scriptable scope, DateTime date) {
		if(date == null) {
			return null;
		}
		
		Object[] args = { new Long(date.getMillis())};
		
		return cx.newObject(scope, "Date", args);
	}
}

package com.brilabex.common.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Utility methods for working with standard Java/Joda Time
 *
 */
public class DateUtilities {

	/**
	 * RFC 1123 date format, example: Mon, 27 Jul 2009 12:28:53 GMT
	 */
	public static final String RFC_1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	/**
	 * Static members for formatting/parsing
	 */
	public static DateTimeFormatter fmtParse = ISODateTimeFormat.dateTimeParser();
	/**
	 * Joda formatters are immutable and thread safe, so a single shared instance serves every
	 * caller.
	 */
	public static DateTimeFormatter fmtPrint = ISODateTimeFormat.dateTime();
	public static DateTimeFormatter fmtDatePrint = ISODateTimeFormat.date();
	/**
	 * Day and month names are always English and the time is always printed in GMT.
	 */
	public static DateTimeFormatter fmtExpiresDate = DateTimeFormat.forPattern(RFC_1123_FORMAT).withZoneUTC().withLocale(Locale.ENGLISH);
	public static PeriodFormatter fmtPeriod = ISOPeriodFormat.standard();

	/**
	 * Lengths and padding suffixes of the supported ISO-8601 date/time string forms
	 */
	public static final int DATE_ONLY_LENGTH = 10;
	/**
	 * Lengths of the ISO forms: "yyyy-MM-dd" is 10 characters, adding "THH:mm:ss" gives 19, ".SSS"
	 * gives 23, and "-00:00" gives 29. Each suffix is exactly what its form lacks to reach 29:
	 * 10+19, 19+10 and 23+6.
	 */
	public static final int DATE_TIME_LENGTH = 19;
	public final static int DATE_TIME_WITH_MILLISECONDS_LENGTH = 23;
	public final static int FULL_DATE_LENGTH = 29;
	public final static String FULL_DATE_SUFFIX = "0000-00-00T00:00:00.000-00:00";
	public final static String DATE_ONLY_SUFFIX = "T00:00:00.000-00:00";
	public final static String DATE_TIME_SUFFIX = ".000-00:00";
	public final static String DATE_TIME_WITH_MILLISECONDS_SUFFIX = "-00:00";

	/**
	 * @param value
	 *            The date/time value to parse
	 * @return A DateTime object containing the date
	 * @throws Exception
	 *             if there is a parsing issue
	 */
	public static DateTime parseDateTime(String value) throws Exception {
		return fmtParse.parseDateTime(value);
	}

	/**
	 * Parse a DateTime value using the given format, reading only as many
	 * characters of the value as the format describes
	 * 
	 * @param value
	 *            The string format of a DateTime value to parse
	 * @param format
	 *            The string format of the DateTime value being provided,
	 *            e.g. "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
	 * @return A DateTime object containing the resulting date/time value
	 * @throws Exception
	 *             if there is a parsing issue
	 */
	public static DateTime parseDateTime(String value, String format) throws Exception {

		// Count the characters of the format, leaving out the single quotes,
		// so that we don't try to parse more of the value string than the
		// format covers, since the string may have a timezone appended
		// without any valid delimiters.
		int formatChars = 0;
		// Example: "yyyy-MM-dd'T'HH:mm:ss" has 21 characters, 2 of them quotes, so the value is
		// cut to 19. This assumes every pattern letter matches one character of the value. A value
		// shorter than the count makes substring throw StringIndexOutOfBoundsException.
		for (int i = 0; i < format.length(); ++i) {
			if (format.charAt(i) != '\'') {
				++formatChars;
			}
		}

		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);

		// Parse only that which matches the provided format string so that we
		// exclude any string content that does not match the format
		// (such as a timezone without appropriate delimiters, e.g.
		// 'yyyy-MM-dd-06:00')
		return formatter.parseDateTime(value.substring(0, formatChars));
	}

	/**
	 * Formats a date using the given pattern
	 * 
	 * @param value
	 *            The date/time value to format
	 * @param format
	 *            The pattern to format with
	 * @return A string with the formatted value
	 */
	public static String formatDate(DateTime value, String format) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
		return formatter.print(value);
	}

	/**
	 * Formats a date as an RFC 1123 expires value
	 * 
	 * @param value
	 *            The date/time value to format
	 * @return A string with the formatted value
	 */
	public static String formatExpiresDate(DateTime value) {
		return fmtExpiresDate.print(value);
	}

	/**
	 * Parses an expires date
	 * 
	 * @param value
	 *            The value to parse
	 * @return The resulting parse date time
	 */
	public static DateTime parseExpiresDate(String value) {
		return fmtExpiresDate.parseDateTime(value);
	}

	/**
	 * Formats a date as a yyyyMMdd_HHmmss timestamp
	 * 
	 * @param value
	 *            The date/time value to format
	 * @return A string with the formatted value
	 */
	public static String formatDateTimeStamp(DateTime value) {
		// Fields are read in the value's own time zone. Example: 2009-07-27 12:28:53 gives
		// "20090727_122853".
		int year = value.year().get();
		int month = value.monthOfYear().get();
		int day = value.dayOfMonth().get();

		int hour = value.hourOfDay().get();
		int minute = value.minuteOfHour().get();
		int second = value.secondOfMinute().get();

		// do zero padding if needed
		String timestamp = String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day) + "_" + String.format("%02d", hour) + String.format("%02d", minute)
				+ String.format("%02d", second);
		return timestamp;

	}

	/**
	 * Formats a date returns a formatted ISO value
	 * 
	 * @param value
	 *            The date/time value to format
	 * @return A string with the formatted value
	 */
	public static String formatDateTime(DateTime value) {
		return fmtPrint.print(value);
	}

	/**
	 * Formats an ISO formatted date only
	 * 
	 * @param value
	 *            The date value to format
	 * @return A string with the formatted value
	 */
	public static String formatDate(DateTime value) {
		return fmtDatePrint.print(value);
	}

	/**
	 * Parses a period from a ISO formatted string
	 * 
	 * @param value
	 *            The string of data to read
	 * @return The parsed period
	 * @throws Exception
	 *             When there is an error while processing the request.
	 */
	public static Period parsePeriod(String value) throws Exception {

		return fmtPeriod.parsePeriod(value);

	}

	/**
	 * Formats a Period in ISO format
	 * 
	 * @param value
	 *            The Period value to format
	 * @return A string containing the ISO formatted period
	 */
	public static String formatPeriod(Period value) {

		return fmtPeriod.print(value);
	}

	/**
	 * Formats a raw millisecond value as an ISO value
	 * 
	 * @param value
	 *            The raw date value to format
	 * @return A string with the formatted value
	 */
	public static String formatRawDateTime(long value) {
		// The raw milliseconds are printed in the formatter's zone, which is the JVM default here.
		return fmtPrint.print(value);
	}

	/**
	 * Returns whether the first date is included in the inclusive date range
	 * 
	 * @param value
	 *            Date to test
	 * @param start
	 *            Start date to use to test against
	 * @param end
	 *            Ending date to test againt
	 * @return True if this date is within the start and end dates, false
	 *         otherwise
	 */
	public static boolean dateIsIncluded(DateTime value, DateTime start, DateTime end) {
		boolean includeDate = false;

		// Get a date only comparator
		DateTimeComparator dateOnlyComparator = DateTimeComparator.getDateOnlyInstance();

		// Now test the dates
		int c1 = dateOnlyComparator.compare(value, start);
		int c2 = dateOnlyComparator.compare(end, value);

		if (c1 >= 0 && c2 >= 0) {
			includeDate = true;
		}
		return includeDate;
	}

	/**
	 * Returns whether the first date is included in the inclusive date range
	 * 
	 * @param value
	 *            DateTime to test
	 * @param start
	 *            Start date to use to test against
	 * @param end
	 *            Ending date to test againt
	 * @return True if this date is within the start and end dates, false
	 *         otherwise
	 */
	public static boolean dateTimeIsIncluded(DateTime value, DateTime start, DateTime end) {
		boolean includeDateTime = false;

		// A null value is never included. A null start or end is compared as the current time.
		if (value != null) {

			// Get a date/time comparator
			DateTimeComparator dtComparator = DateTimeComparator.getInstance();

			// Now test the dates
			int c1 = dtComparator.compare(value, start);
			int c2 = dtComparator.compare(end, value);

			if (c1 >= 0 && c2 >= 0) {
				includeDateTime = true;
			}
		}
		return includeDateTime;
	}

}

package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;

import org.joda.time.DateTime;

/**
 * A class containing the interpolation implementation for use with INFOTABLE data.
 * An infotable containing timestamps and values is resampled so that the output
 * rows are evenly spread across the specified time range. The range is split either
 * into a given number of rows (ROWCOUNT) or into intervals of a given size in
 * milliseconds (INTERVAL). The VALUETYPE parameter selects how the value of each
 * output row is calculated (LAST, SMOOTH, MIN, MAX, AVG or TAVG).
 */

public class Interpolator 
{

	//Interpolation Modes
    public static final String MODE_ROWCOUNT = "ROWCOUNT";
    /**
     * Any mode string other than ROWCOUNT, in any letter case, is handled as INTERVAL.
     */
    public static final String MODE_INTERVAL = "INTERVAL";

    //Selectable value calculation methods
    public static final String VALUETYPE_LAST = "LAST";
    public static final String VALUETYPE_SMOOTH = "SMOOTH";
    public static final String VALUETYPE_MIN = "MIN";
    public static final String VALUETYPE_MAX = "MAX";
    public static final String VALUETYPE_AVG = "AVG";
    public static final String VALUETYPE_TAVG = "TAVG";

    /**
     * Internal codes for the value type strings above, used by the switches in interpolate.
     */
    public static final int CALC_VALUETYPE_LAST = 1;
    public static final int CALC_VALUETYPE_SMOOTH = 2;
    public static final int CALC_VALUETYPE_MIN = 3;
    public static final int CALC_VALUETYPE_MAX = 4;
    public static final int CALC_VALUETYPE_AVG = 5;
    public static final int CALC_VALUETYPE_TAVG = 6;

    /**
     * Interpolates a source infotable which is continuous in nature and outputs one which samples the data at defined intervals.
     *
     * @param t - source infotable to interpolate
     * @param timeColumn - designated timestamp field
     * @param columns - Comma separated string listing the columns to be interpolated
     * @param mode - ROWCOUNT or INTERVAL; any other value is treated as INTERVAL
     * @param count - the number of rows to return in ROWCOUNT mode, or the interval size in ms in INTERVAL mode
     * @param valueType - indicates how to calculate the interpolated value (LAST, SMOOTH, MIN, MAX, AVG, TAVG); unknown values use LAST
     * @param startDate - interpolation range start
     * @param endDate - interpolation range end
     * @param ignoreMissingValues - for SMOOTH, if false a missing value breaks the interpolation from the previous value
     * @return a new infotable 
     */
    public static InfoTable interpolate(InfoTable t, String timeColumn, String columns, String mode, Double count, String valueType, DateTime startDate, DateTime endDate, Boolean ignoreMissingValues) throws Exception {
        String[] interpolatedColumns = StringUtilities.stringToList(columns);
        int calcValueType = CALC_VALUETYPE_LAST;

        // Matching ignores case, and an unrecognised valueType leaves the LAST default in place.
        if (valueType.equalsIgnoreCase(VALUETYPE_LAST))
            calcValueType = CALC_VALUETYPE_LAST;
        else if (valueType.equalsIgnoreCase(VALUETYPE_SMOOTH))
            calcValueType = CALC_VALUETYPE_SMOOTH;
        else if (valueType.equalsIgnoreCase(VALUETYPE_MIN))
            calcValueType = CALC_VALUETYPE_MIN;
        else if (valueType.equalsIgnoreCase(VALUETYPE_MAX))
            calcValueType = CALC_VALUETYPE_MAX;
        else if (valueType.equalsIgnoreCase(VALUETYPE_AVG))
            calcValueType = CALC_VALUETYPE_AVG;
        else if (valueType.equalsIgnoreCase(VALUETYPE_TAVG))
            calcValueType = CALC_VALUETYPE_TAVG;

        long lStart = startDate.getMillis();
        long lEnd = endDate.getMillis();
        long nRows = 0;
        long nIntervalSize = 0;
        // count must be at least 1 after truncation by longValue, or the long division below
        // throws ArithmeticException.
        if (mode.equalsIgnoreCase(MODE_ROWCOUNT)) {
            nRows = count.longValue();
            // The remainder is dropped, e.g. a 1000 ms range with count 3 gives a 333 ms interval
            // and rows at 0, 333 and 666.
            nIntervalSize = (lEnd - lStart) / nRows;
        } else {
            nIntervalSize = count.longValue();
            // The row count is truncated, e.g. a 1000 ms range with a 300 ms interval gives 3 rows
            // at 0, 300 and 600, and the last 100 ms are never covered.
            nRows = (lEnd - lStart) / nIntervalSize;
        }

        // Preallocate the result. First, create a clone which has the existing
        // structure but no data
        InfoTable result = t.cloneStructure();

        int rowIndex = 0;
        int nSourceRows = t.getRowCount();

        Long timeValue = null;

        // Find the first point in the range
        if (nSourceRows > 0)
            timeValue = (Long)t.getRow(rowIndex).getSerializedValue(timeColumn);
        int nRow = 0;
        // Skips source rows stamped before the range start. This scan and the ones after it move
        // forward only, so source rows must be in ascending time order.
        while (rowIndex < nSourceRows && timeValue < lStart) {
            rowIndex++;
            if (rowIndex < nSourceRows)
                timeValue = (Long)t.getRow(rowIndex).getSerializedValue(timeColumn);
        }

        // Special handling for SMOOTH method
        if (calcValueType == Interpolator.CALC_VALUETYPE_SMOOTH) {
            // Create the output records.
            for (int i = 0; i < nRows; i++) {
                ValueCollection values = new ValueCollection();
                // Every bucket gets a row stamped at its start, and column values are filled into
                // these rows later by index.
                values.put(timeColumn, new DatetimePrimitive(Long.valueOf(lStart + i * nIntervalSize)));
                result.addRow(values);
            }
            // Each column is rescanned from the same first in-range source row.
            int startRowIndex = rowIndex;

            for (int col = 0; col < interpolatedColumns.length; col++) {
                rowIndex = startRowIndex;
                Double lastValue = null;
                Long lastTime = null;
                // A value of -1 means no value has been seen yet for this column, so nothing is
                // interpolated before the first sample.
                int lastPosition = -1;

                // Source rows after lEnd are still read and give positions of nRows or more.
                // Output writes are limited to existing rows.
                long lRange = lEnd - lStart;
                while (rowIndex < nSourceRows) {

                    timeValue = (Long)t.getRow(rowIndex).getSerializedValue(timeColumn);
                    IPrimitiveType colValue = t.getRow(rowIndex).getPrimitive(interpolatedColumns[col]);
                    if (colValue != null) {
                        // Get the value
                        double value = (Double)colValue.getSerializedValue();
                        // Get the position within the range
                        int nPosition = (int)(nRows * (timeValue - lStart) / lRange);
                        // Interpolation happens only when a sample falls in a later bucket than
                        // the previous sample, and only while an unbroken previous value exists.
                        if (nPosition != lastPosition && lastPosition >= 0 && lastValue != null) {
                            long timeDifference = timeValue - lastTime;
                            if (timeDifference > 0) {
                                Double valueDifference = value - lastValue;
                                // Interpolate the positions between the last position and this
                                for (int position = lastPosition; position < nPosition; position++) {

                                    // The time range of this position runs from
                                    // START + POSITION * nIntervalSize
                                    // to
                                    // START + (POSITION + 1) * nIntervalSize
                                    long lStartRange = lStart + (position * nIntervalSize);
                                    long lEndRange = lStartRange + nIntervalSize;

                                    // The value is evaluated linearly at the end of the bucket,
                                    // which is the timestamp of output row position+1. For
                                    // example, 10 at t=0 and 20 at t=100 with a 25 ms interval
                                    // give 12.5 for the row at t=25.
                                    Double dEffectiveValue = lastValue + ((valueDifference * (lEndRange - lastTime)) / timeDifference);

                                    // Set this value in the output record
                                    if (position+1 < nRows && position+1 >= 0)
                                        result.getRow(position+1).put(interpolatedColumns[col], new NumberPrimitive(dEffectiveValue));
                                } // end for (int position = lastPosition; position <
                                  // nPosition; position++)
                            } // end if (timeDifference > 0) {
                        } // end if (nPosition != lastPosition)

                        lastPosition = nPosition;
                        lastValue = value;
                        lastTime = timeValue;
                    } // endif (colValue != null) {
                    else if (!ignoreMissingValues) {
                        // Only the value is cleared, so the next sample is not interpolated back
                        // across the gap. lastPosition still advances normally.
                        lastValue = null;
                    }

                    rowIndex++; // End of Interpolation for this row
                }

                // Do the last position, if it wasn't the last one
                if (lastPosition > 0 && lastPosition != nRows && lastValue != null) {
                    // From the last sampled bucket to the end, rows are held at the last value
                    // instead of being interpolated.
                    for (int position = lastPosition; position < nRows; position++) {

                        // Set this value in the output record
                        result.getRow(position).put(interpolatedColumns[col], new NumberPrimitive(lastValue));
                    }
                }
            }

        } else {// END of SMOOTH handling

            // Iterate over range
            while (nRow < nRows) {
                // Compute the start and end of this range
                long lStartRange = lStart + (nRow * nIntervalSize);
                long lEndRange = lStartRange + nIntervalSize;

                // Compute the aggregate values as needed

                Double[] interpolatedValues = new Double[interpolatedColumns.length];
                long[] columnDataCount = new long[interpolatedColumns.length];
                Double[] columnData = new Double[interpolatedColumns.length];
                Double[] lastColumnData = new Double[interpolatedColumns.length];

                Long lastTimeValue = null;
                // rowIndex and timeValue carry over between buckets, so each source row is
                // consumed by exactly one bucket (the one containing its timestamp).
                while (rowIndex < nSourceRows && timeValue < lEndRange) {

                    // Keep a pointer to the last column data for use in time weighted
                    lastColumnData = columnData;
                    // A new array is made for every source row so that lastColumnData keeps the
                    // previous row's values for TAVG.
                    columnData = new Double[interpolatedColumns.length];

                    // Aggregate the data
                    for (int col = 0; col < interpolatedColumns.length; col++) {
                        IPrimitiveType colValue = t.getRow(rowIndex).getPrimitive(interpolatedColumns[col]);
                        if (colValue != null) {
                            // Get the value
                            columnData[col] = (Double)colValue.getSerializedValue();


                            // Account by value type
                            switch (calcValueType) {
                                // Later rows overwrite earlier ones, so the last non-null sample
                                // in the bucket wins.
                                case CALC_VALUETYPE_LAST:
                                    interpolatedValues[col] = columnData[col];
                                    break;
                                case CALC_VALUETYPE_MIN:
                                    if (columnData[col] != null) {
                                        if (interpolatedValues[col] == null) {
                                            interpolatedValues[col] = columnData[col];
                                        }
                                        else if (columnData[col] < interpolatedValues[col]) {
                                            interpolatedValues[col] = columnData[col];
                                        }
                                    }
                                    break;
                                case CALC_VALUETYPE_MAX:
                                    if (columnData[col] != null) {
                                        if (interpolatedValues[col] == null) {
                                            interpolatedValues[col] = columnData[col];
                                        }
                                        else if (columnData[col] > interpolatedValues[col]) {
                                            interpolatedValues[col] = columnData[col];
                                        }
                                    }
                                    break;
                                // Each sample is weighted by the time until the next sample, and
                                // the final sample is weighted up to the bucket end below. For
                                // example, in bucket 0..100, 4 at t=20 and 8 at t=60 give (4*40 +
                                // 8*40)/80 = 6. Time before the first sample is not counted.
                                case CALC_VALUETYPE_TAVG:
                                    if (columnData[col] != null) {
                                        if (interpolatedValues[col] == null) {
                                            // Starts at zero so the weighted sums below can be
                                            // added to it.
                                            interpolatedValues[col] = 0d;
                                        }

                                        // Time weighted average
                                        if (lastTimeValue != null) {
                                            // If last time value was not in range, account for time
                                            // from start of range until now
                                            if (lastTimeValue < lStartRange) {
                                                if (lastColumnData[col] != null) {
                                                    interpolatedValues[col] += (lastColumnData[col] * (timeValue - lStartRange));
                                                    columnDataCount[col] += (timeValue - lStartRange);
                                                }
                                            } else {
                                                if (lastColumnData[col] != null) {
                                                    interpolatedValues[col] += (lastColumnData[col] * (timeValue - lastTimeValue));
                                                    columnDataCount[col] += (timeValue - lastTimeValue);
                                                }
                                            }
                                        }
                                    }

                                    break;

                                case CALC_VALUETYPE_AVG:
                                    if (columnData[col] != null) {
                                        if (interpolatedValues[col] == null) {
                                            // Starts at zero so the sum can be added to it.
                                            // columnDataCount holds the sample count used as the
                                            // divisor.
                                            interpolatedValues[col] = 0d;
                                        }
                                        interpolatedValues[col] += columnData[col];
                                        columnDataCount[col]++;
                                    }
                                    break;
                            } // end switch (calcValueType) {
                        }// end if (colValue != null) {
                    } // end col loop

                    lastTimeValue = timeValue;
                    rowIndex++;
                    if (rowIndex < nSourceRows) {
                        timeValue = (Long)t.getRow(rowIndex).getSerializedValue(timeColumn);
                    }
                } // End while of summing row/columns (END of Interpolation for this row)

                // Average time weighted average
                if (calcValueType == Interpolator.CALC_VALUETYPE_TAVG) {
                    for (int col = 0; col < interpolatedColumns.length; col++) {
                        // Weights the last sample of the bucket from its timestamp to lEndRange.
                        // This is skipped if the bucket had no rows.
                        if (columnData[col] != null && lastTimeValue != null) {
                            interpolatedValues[col] += columnData[col] * (lEndRange - lastTimeValue);
                            columnDataCount[col] += (lEndRange - lastTimeValue);
                        }
                    }
                }

                // Create the output record.
                ValueCollection values = new ValueCollection();

                // Place back timestamp
                values.put(timeColumn, new DatetimePrimitive(Long.valueOf(lStartRange)));

                // Place aggregated values
                for (int col = 0; col < interpolatedColumns.length; col++) {
                    // A column with no value in this bucket is left out. If every column is left
                    // out, the row holds only the timestamp and is not added, so INTERVAL-style
                    // output can have fewer than nRows rows.
                    switch (calcValueType) {
                        case CALC_VALUETYPE_LAST:
                        case CALC_VALUETYPE_MIN:
                        case CALC_VALUETYPE_MAX:
                            if (interpolatedValues[col] != null) {
                                values.put(interpolatedColumns[col], new NumberPrimitive(interpolatedValues[col]));
                            }
                            break;
                        case CALC_VALUETYPE_TAVG:
                        case CALC_VALUETYPE_AVG:
                            // A zero count means no samples (or no elapsed time for TAVG).
                            // Skipping the column avoids dividing by zero.
                            if (columnDataCount[col] > 0) {
                                values.put(interpolatedColumns[col], new NumberPrimitive(Double.valueOf(interpolatedValues[col].doubleValue() / columnDataCount[col])));
                            }
                            break;
                    }
                }

                // Add to the result
                if (values.size() > 1)
                    result.addRow(values);

                nRow++;
            } // End while for rows

        } // end if (calcValueType == Interpolator.CALC_VALUETYPE_SMOOTH)
        
        return result;
    }

}

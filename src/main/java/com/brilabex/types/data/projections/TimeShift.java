package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;

/**
 * Offsets date/time fields of an infotable in place by a fixed number of seconds.
 */
public class TimeShift {

	/**
     * Shifts the DateTime field(s) by a static amount in seconds.
     * 
     * @param t the infotable to shift
     * @param timestampFields Name of the date/time field to offset, in comma separated list.
     * @param shift The shift value in seconds
     * @return the modified infotable 
     * @throws Exception if a field is not found
     */
    public static InfoTable shift(InfoTable t, String timestampFields, int shift) throws Exception {
        // All field names are checked before any row is changed, so a missing field throws without
        // a partial shift.
        String[] fieldNames = StringUtilities.stringToList(timestampFields);
        for(String timestampField : fieldNames) {
            if(!t.hasField(timestampField)) {
                throw new Exception("Unable to Execute TimeShift: Field [" + timestampField + "] was not found");
            }
        }
        // Rows are changed in place. Null values are left as they are, and a negative shift moves
        // times earlier.
        for (ValueCollection row : t.getRows()) {
            for(String timestampField : fieldNames) {
                DateTime rawValue = (DateTime)row.getValue(timestampField);
                if(rawValue != null) {
                    row.SetValue(timestampField, rawValue.plusSeconds(shift), BaseTypes.DATETIME);
                }
            }
        }
        return t;
    }
}

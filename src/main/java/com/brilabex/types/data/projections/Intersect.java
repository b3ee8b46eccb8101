package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashSet;

/**
* A class containing the intersection (join) implementation and methods for use with INFOTABLE data.
* 
* The intersect method accepts two infotables, a comma separated list of columns to include from
* each of them, a comma separated list of join columns for each of them and a join type:
* <i>LEFT</i> also includes left hand records with no match on the right,
* <i>RIGHT</i> also includes right hand records with no match on the left,
* <i>FULL</i> includes both, and any other value returns only the matching records.
* Columns present in both infotables are taken from the left one.
*/

public class Intersect {

	/**
     * Intersect
     *
     * @param t1 - The first infotable to intersect
     * @param t2 - The second infotable to intersect
     * @param columns1 - a comma separated list of columns to include in the result table from t1, or "*" for all
     * @param columns2 - a comma separated list of columns to include in the result table from t2, or "*" for all
     * @param joinColumns1 - a comma separated list of columns in t1 to intersect by
     * @param joinColumns2 - a comma separated list of columns in t2 to intersect by
     * @param joinType - one of LEFT, RIGHT, FULL or INNER to express the type of intersection
     * @return a new infotable made from t1 and t2
     */
    public static InfoTable intersect(InfoTable t1, InfoTable t2, String columns1, String columns2, String joinColumns1, String joinColumns2, String joinType) throws Exception {
        // Is it a left or right or full or inner join?
        boolean includeLeft = false;
        boolean includeRight = false;
        // Join type matching ignores case. INNER or any other value leaves both flags false, so
        // only matched pairs are returned.
        if (joinType.equalsIgnoreCase("Left") || joinType.equalsIgnoreCase("Full")) {
            includeLeft = true;
        }
        if (joinType.equalsIgnoreCase("Right") || joinType.equalsIgnoreCase("Full")) {
            includeRight = true;
        }

        // Create a result infotable
        InfoTable result = new InfoTable();

        // Create the field list

        String[] columnList;

        // These sets record which source table supplies each output column. A name is placed in
        // only one set.
        HashSet<String> columnsFrom1 = new HashSet<String>();
        HashSet<String> columnsFrom2 = new HashSet<String>();

        // Add the left hand columns to the target
        if (columns1.equals("*")) {
            for (FieldDefinition field : t1.getDataShape().getFields().values()) {
                result.addField(field.clone());
                columnsFrom1.add(field.getName());
            }
        } else {
            columnList = StringUtilities.stringToList(columns1);
            for (String column : columnList) {
                FieldDefinition field = t1.getField(column);
                if (field != null) {
                    result.addField(field.clone());
                    columnsFrom1.add(field.getName());
                }
            }
        }

        if (columns2.equals("*")) {
            for (FieldDefinition field : t2.getDataShape().getFields().values()) {
                // A column present in both tables is taken from t1 only. Rows added for unmatched
                // right records therefore leave such columns empty.
                if (!columnsFrom1.contains(field.getName())) {
                    result.addField(field.clone());
                    columnsFrom2.add(field.getName());
                }
            }
        } else {
            columnList = StringUtilities.stringToList(columns2);
            for (String column : columnList) {
                FieldDefinition field = t2.getField(column);
                if (field != null) {
                    if (!columnsFrom1.contains(field.getName())) {
                        result.addField(field.clone());
                        columnsFrom2.add(field.getName());
                    }
                }
            }
        }

        String[] joinColumnList1 = StringUtilities.stringToList(joinColumns1);
        String[] joinColumnList2 = StringUtilities.stringToList(joinColumns2);
        // With no join columns, or with lists of different lengths, the result has its fields but
        // no rows.
        if (joinColumnList1.length > 0 && joinColumnList1.length == joinColumnList2.length) {
            // Create the filter we'll use
            AndFilterCollection leftFilter = new AndFilterCollection();

            for(int nColumn = 0; nColumn < joinColumnList1.length; nColumn++){
                String column2 = joinColumnList2[nColumn];
                // One filter per join column, in list order. getFilter(nColumn) below relies on
                // this order to pair t1 column nColumn with t2 column nColumn.
                leftFilter.addFilter(new RangeFilter(column2, RangeFilter.EQUALS, null));
            }

            // Fields are resolved once against t2's shape. Only the match values change for each
            // left row.
            leftFilter.resolveFields(t2.getDataShape());
            // This is a nested scan, so the cost grows with rows in t1 times rows in t2.
            for (ValueCollection row : t1.getRows()) {
                for (int nColumn = 0; nColumn < joinColumnList1.length; nColumn++) {
                    String column1 = joinColumnList1[nColumn];
                    ((RangeFilter)leftFilter.getFilter(nColumn)).setMatchValue(row.getPrimitive(column1).getValue());
                }

                // Track whether any right hand row matched
                boolean hadMatch = false;
                // Every matching right row yields its own output row, so one-to-many matches
                // produce several rows.
                for (ValueCollection row2 : t2.getRows()) {
                    // Test it
                    if (leftFilter.evaluateFilter(row2)) {
                        hadMatch = true;

                        // Create the new row
                        ValueCollection newRow = new ValueCollection();
                        for (String column : columnsFrom1) {
                            IPrimitiveType value = row.getPrimitive(column);
                            if (value != null) {
                                newRow.put(column, value.clone());
                            }
                        }

                        for (String column : columnsFrom2) {
                            IPrimitiveType value = row2.getPrimitive(column);
                            if (value != null) {
                                newRow.put(column, value.clone());
                            }
                        }

                        // Add the row to the result infotable
                        result.addRow(newRow);
                    }
                }

                // This row holds only t1 columns. It is added only for LEFT and FULL joins.
                if (!hadMatch && includeLeft) {
                    // Create the row and add it
                    ValueCollection newRow = new ValueCollection();
                    for (String column : columnsFrom1) {
                        IPrimitiveType value = row.getPrimitive(column);
                        if (value != null) {
                            newRow.put(column, value.clone());
                        }
                    }
                    result.addRow(newRow);
                }
            }

            // This second pass reverses the test against t1 and only emits right rows with no
            // match at all. Matched pairs were already emitted in the first pass.
            if (includeRight) {
                // For each record that's in the right side but no left side, just set the
                // right fields
                AndFilterCollection rightFilter = new AndFilterCollection();

                for(int nColumn = 0; nColumn < joinColumnList2.length; nColumn++){
                    String column1 = joinColumnList1[nColumn];
                    rightFilter.addFilter(new RangeFilter(column1, RangeFilter.EQUALS, null));
                }

                rightFilter.resolveFields(t1.getDataShape());
                for (ValueCollection row : t2.getRows()) {
                    for (int nColumn = 0; nColumn < joinColumnList2.length; nColumn++) {
                        String column2 = joinColumnList2[nColumn];
                        ((RangeFilter)rightFilter.getFilter(nColumn)).setMatchValue(row.getPrimitive(column2).getValue());
                    }

                    boolean hadMatch = false;
                    for (ValueCollection row2 : t1.getRows()) {
                        // Test it
                        if (rightFilter.evaluateFilter(row2)) {
                            hadMatch = true;
                            // Only the existence of a match matters here, so the scan stops at the
                            // first one.
                            break;
                        }
                    }

                    if (!hadMatch) {
                        // Create the new row
                        ValueCollection newRow = new ValueCollection();
                        // Only t2-only columns are filled. Join columns that share a name with a
                        // t1 column stay empty in these rows.
                        for (String column : columnsFrom2) {
                            IPrimitiveType value = row.getPrimitive(column);
                            if (value != null) {
                                newRow.put(column, value.clone());
                            }
                        }

                        // Add the row
                        result.addRow(newRow);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Filter
     * 
     * @param table
     *            An infotable to filter
     * @param filter
     *            The filter criteria to apply to rowset copy
     * 
     * @return all matching records as a ValueCollectionList
     * 
     */
    public ValueCollectionList findAll(InfoTable table, IFilter filter) {
        // table is not modified. Matches are returned in the table's row order.
        ValueCollectionList matches = new ValueCollectionList();
        for (ValueCollection row : table.getRows()) {
            if (filter.evaluateFilter(row)) {
                matches.add(row.clone());
            }
        }

        return matches;
    }

}

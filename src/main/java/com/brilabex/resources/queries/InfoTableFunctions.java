/*
 * Exposes table operations as annotated services: conversion from XML or JSON, creation, joins and
 * unions, row filters, sorting, aggregation, renaming, derived columns and time interpolation.
 * Each one takes an InfoTable plus plain parameters and returns an InfoTable. Most methods hand
 * their arguments straight to a helper such as Intersect, Aggregator, Interpolator or
 * GenericQuery, or to a method on the table itself. Every single-field filter follows one pattern:
 * confirm the named field exists, wrap one filter in an AndFilterCollection, then call
 * filterRowsToNewTable. The class declares no fields, so calls share no state and need no
 * particular order. Sort is the exception: it returns the same table object it was given.
 */
package com.brilabex.resources.queries;

import com.brilabex.datashape.DataShape;
import com.brilabex.dsl.projections.DerivedFields;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.MissingValueFilter;
import com.brilabex.types.data.filters.NearFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.data.filters.TagFilter;
import com.brilabex.types.data.projections.Aggregator;
import com.brilabex.types.data.projections.Distinct;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.data.projections.Interpolator;
import com.brilabex.types.data.projections.Intersect;
import com.brilabex.types.data.projections.Renamer;
import com.brilabex.types.data.projections.TimeShift;
import com.brilabex.types.data.projections.Union;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Holds no instance fields, so each service reads only its own arguments and the methods can be
 * called independently and in any order.
 */
public class InfoTableFunctions extends Resource
{

	/**
	 * Passes the document's root element, not the Document itself, to InfoTable.fromXML. A null
	 * xml argument throws NullPointerException at getDocumentElement before any conversion starts.
	 */
	@BrilabexServiceDefinition(name="FromXML", description="Convert XML into an info table", category="Conversion")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
    public InfoTable FromXML(
    	@BrilabexServiceParameter(name="xml", description="XML content", baseType="XML") Document xml
    )
    throws Exception 
    {
    	return InfoTable.fromXML(xml.getDocumentElement());
    }
	
	/**
	 * Hands the JSON object unchanged to InfoTable.fromJSON. Any exception raised while reading
	 * its structure propagates to the caller through the throws clause.
	 */
	@BrilabexServiceDefinition(name="FromJSON", description="Convert JSON into an info table", category="Conversion")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
    public InfoTable FromJSON(
    	@BrilabexServiceParameter(name="json", description="JSON content", baseType="JSON") JSONObject json
    )
    throws Exception 
    {
    	return InfoTable.fromJSON(json);
    }
	
	/**
	 * Returns t1.clone() when a table is supplied and a fresh empty table when t1 is null, so
	 * callers get a non-null table instead of a NullPointerException.
	 */
	@BrilabexServiceDefinition(name="Clone", description="Clone an info table", isOpen = true, category="Creation")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
    public InfoTable Clone(
    	@BrilabexServiceParameter(name="t1", description="First table to join", baseType="INFOTABLE") InfoTable t1
    )
    throws Exception 
    {
		if (t1 != null){
			return t1.clone();
		}
		else{
			// A null input yields a table built by the no-argument constructor, the same kind of
			// table CreateInfoTable returns.
			return new InfoTable();
		}
    }
	
	/**
	 * Forwards all seven arguments, in their declared order, to Intersect.intersect, which builds
	 * the result. The column and join-column lists arrive as comma separated strings. joinType
	 * arrives as text such as INNER, LEFT, RIGHT or FULL, with INNER as the declared default. No
	 * parsing or checking happens in this method.
	 */
	@BrilabexServiceDefinition(name="Intersect", description="Returns an inner join of the two infotables", isOpen = true, category="Combination")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
    public InfoTable Intersect(
    	@BrilabexServiceParameter(name="t1", description="First table to join", baseType="INFOTABLE") InfoTable t1,
    	@BrilabexServiceParameter(name="t2", description="Second table to join", baseType="INFOTABLE") InfoTable t2,
    	@BrilabexServiceParameter(name="columns1", description="Comma separated list of columns to include from table 1", baseType="STRING") String columns1,
    	@BrilabexServiceParameter(name="columns2", description="Comma separated list of columns to include from table 2", baseType="STRING") String columns2,
    	@BrilabexServiceParameter(name="joinColumns1", description="Comma separated list of columns from table 1 on which to join", baseType="STRING") String joinColumns1,
    	@BrilabexServiceParameter(name="joinColumns2", description="Comma separated list of columns from table 2 on which to join", baseType="STRING") String joinColumns2,
    	@BrilabexServiceParameter(name="joinType", description="Join type (INNER, LEFT, RIGHT, FULL)", baseType="STRING", aspects={"defaultValue:INNER"}) String joinType
    )
    throws Exception 
    {
		return Intersect.intersect(t1, t2, columns1, columns2, joinColumns1, joinColumns2, joinType);
	}

	/**
	 * Delegates to Union.union with t1 first and t2 second. The service description states
	 * matching data shapes as a precondition, but this method does not compare the shapes itself.
	 */
	@BrilabexServiceDefinition(name="Union", description="Returns a single infotable with values from two tables.  The tables must have the same DataShape.", isOpen = true, category="Combination")
	@BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
	public InfoTable Union(
		@BrilabexServiceParameter(name="t1", description="First table to join", baseType="INFOTABLE") InfoTable t1,
		@BrilabexServiceParameter(name="t2", description="Second table to join", baseType="INFOTABLE") InfoTable t2
	)
	throws Exception 
	{
		return Union.union(t1, t2);
	}
	
    
    /**
     * The shift arrives as a Double and is narrowed with intValue, which truncates toward zero.
     * For example, 90.7 becomes 90 seconds and -2.5 becomes -2 before TimeShift.shift sees it. A
     * null shift throws NullPointerException at intValue.
     */
    @BrilabexServiceDefinition(name="TimeShift", description="Shift the time values for an infotable by a given amount", isOpen = true, category="TimeInterpolation")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable TimeShift(
        @BrilabexServiceParameter(name="t", description="Info table to truncate", baseType="INFOTABLE") InfoTable t,
        @BrilabexServiceParameter(name="timestampField", description="Name of the timestamp field", baseType="STRING", aspects={"defaultValue:timestamp"}) String timestampField,
        @BrilabexServiceParameter(name="shift", description="Number of seconds to shift the values", baseType="NUMBER", aspects={"defaultValue:0"}) Double shift
    )
    throws Exception
    {
        return TimeShift.shift(t, timestampField, shift.intValue());
    }
    
    /**
     * maxItems is narrowed with intValue, which truncates toward zero, so 2.9 asks topNToNewTable
     * for 2 rows. A null maxItems or a null t throws NullPointerException before any rows are
     * read.
     */
    @BrilabexServiceDefinition(name="TopN", description="Returns the top n rows", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable TopN(
        @BrilabexServiceParameter(name="t", description="Info table to truncate", baseType="INFOTABLE") InfoTable t,
        @BrilabexServiceParameter(name="maxItems", description="Number of rows to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
    )
    throws Exception
    {
        return t.topNToNewTable(maxItems.intValue());
    }
    
	/**
	 * Passes the table and the three comma separated lists unchanged to
	 * DerivedFields.deriveFields. Splitting the lists, parsing the type names and evaluating the
	 * expressions all happen there, not here.
	 */
	@BrilabexServiceDefinition(name="DeriveFields", description="Add additional columns based on expressions to existing infotable", isOpen = true, category="Calculations")
	@BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
	public InfoTable DeriveFields(
		@BrilabexServiceParameter(name="t", description="Info table to calculate on", baseType="INFOTABLE") InfoTable t,
		@BrilabexServiceParameter(name="columns", description="Comma separated list of new field names", baseType="STRING") String columns,
		@BrilabexServiceParameter(name="types", description="Comma separated list of base types for new fields", baseType="STRING") String types,
		@BrilabexServiceParameter(name="expressions", description="Comma separated list of expressions", baseType="STRING") String expressions
	)
	throws Exception 
	{
		return DerivedFields.deriveFields(t, columns, types, expressions);
	}
	
	/**
	 * Callers supply the parameters under their published names "from" and "to". Inside the method
	 * these become oldFieldName and newFieldName, which are passed to Renamer.rename in that
	 * order.
	 */
	@BrilabexServiceDefinition(name="RenameField", description="Return an infotable with a column renamed", isOpen = true, category="Columns")
	@BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
	public InfoTable RenameField(
		@BrilabexServiceParameter(name="t", description="Info table to rename", baseType="INFOTABLE") InfoTable t,
		@BrilabexServiceParameter(name="from", description="Old field name", baseType="STRING") String oldFieldName,
		@BrilabexServiceParameter(name="to", description="New field name", baseType="STRING") String newFieldName
	)
	throws Exception 
	{
		return Renamer.rename(t, oldFieldName, newFieldName);
	}
	
	/**
	 * Delegates to Aggregator.aggregate with the columns, aggregates and groupByColumns strings
	 * exactly as given. The parameter description lists MIN, MAX, AVERAGE, SUM and COUNT as the
	 * aggregate types.
	 */
	@BrilabexServiceDefinition(name="Aggregate", description="", isOpen = true, category="Aggregates")
	@BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
	public InfoTable Aggregate(
		@BrilabexServiceParameter(name="t", description="Info table to aggregate", baseType="INFOTABLE") InfoTable t,
		@BrilabexServiceParameter(name="columns", description="Comma separated list of columns to aggregate", baseType="STRING") String columns,
		@BrilabexServiceParameter(name="aggregates", description="Comma separated list of aggregate types (MIN, MAX, AVERAGE, SUM, COUNT)", baseType="STRING") String aggregates,
		@BrilabexServiceParameter(name="groupByColumns", description="Comma separated list of columns to group on", baseType="STRING") String groupByColumns
	)
	throws Exception 
	{
		return Aggregator.aggregate(t, columns, aggregates, groupByColumns);
	}
	
    /**
     * Keeps rows whose field value is in, or with inclusive false not in, a semicolon separated
     * set of values.
     */
    @BrilabexServiceDefinition(name="SetFilter", description="Set of values filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable SetFilter(
    	@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    	@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    	@BrilabexServiceParameter(name="matchValues", description="Semicolon separated list of values to match", baseType="STRING") String matchValues,    	
    	@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception
    {
    	// The collection carries a single filter here; filterRowsToNewTable is called with a
    	// collection, so even one filter is wrapped in an AndFilterCollection.
    	AndFilterCollection filters  = new AndFilterCollection();
    	// The field lookup runs before the filter is built, so an unknown name fails with an
    	// Exception that quotes it. A null t fails here with NullPointerException.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
		// matchValues is split on semicolons, unlike the comma separated lists used by other
		// services. String.split drops trailing empty strings, so "a;b;" yields [a, b], while
		// "a;;b" keeps an empty middle value. The values stay Strings and are not converted by the
		// field's base type, as the comparison filters below do. Copying into an ArrayList gives a
		// resizable list; the Arrays.asList view has a fixed size.
		filters.addFilter(new SetFilter(fieldName, new ArrayList<Object>(Arrays.asList(matchValues.split(";"))), inclusive));
		// The result is whatever filterRowsToNewTable builds, not t itself. Sort, by contrast,
		// returns t.
		return t.filterRowsToNewTable(filters);
    }
	
    /**
     * LikeFilter and RegexFilter both build the same LikeFilter class. They differ only in the
     * third constructor argument: true here, false in RegexFilter.
     */
    @BrilabexServiceDefinition(name="LikeFilter", description="Pattern matching filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable LikeFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="pattern", description="Pattern to match", baseType="STRING") String pattern,
    		@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// Same field-existence check as SetFilter. An unknown name throws before the pattern is
    	// used.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
		// pattern and inclusive pass through unchanged. Any matching syntax is interpreted inside
		// LikeFilter.
		filters.addFilter(new LikeFilter(fieldName, pattern, true, inclusive));
		return t.filterRowsToNewTable(filters);
    }

    @BrilabexServiceDefinition(name="RegexFilter", description="Pattern matching filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable RegexFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="pattern", description="Pattern to match", baseType="STRING") String pattern,
    		@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception 
    {
    	// Identical setup to LikeFilter above.
    	AndFilterCollection filters  = new AndFilterCollection();
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
		// false as the third argument is the one difference from the LikeFilter service. pattern
		// and inclusive are passed as given.
		filters.addFilter(new LikeFilter(fieldName, pattern, false, inclusive));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Both bounds arrive as strings and are converted according to the named field's base type
     * before BetweenFilter receives them.
     */
    @BrilabexServiceDefinition(name="BetweenFilter", description="Range filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable BetweenFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="minValue", description="Minimum value for range", baseType="STRING") String minValue,
    		@BrilabexServiceParameter(name="maxValue", description="Maximum value for range", baseType="STRING") String maxValue,
    		@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// This check must come first. Without it, an unknown field would fail with
    	// NullPointerException at getBaseType instead of the message naming the field.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
    	// Each bound goes through ConvertToPrimitive with the field's base type, and getValue then
    	// unwraps the result. So "10" and "20" against a field reach BetweenFilter converted by
    	// that field's type rather than as raw strings. getField is looked up again for each
    	// bound.
    	filters.addFilter(new BetweenFilter(fieldName, BaseTypes.ConvertToPrimitive(minValue,t.getField(fieldName).getBaseType()).getValue(), BaseTypes.ConvertToPrimitive(maxValue, t.getField(fieldName).getBaseType()).getValue(), inclusive));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * One of six comparison services (GE, GT, LE, LT, EQ, NE) that share this body. They differ
     * only in the integer code passed as RangeFilter's second argument; the meaning of that code
     * is defined by RangeFilter. The value string is converted by the field's base type first, as
     * in BetweenFilter. These services take no inclusive parameter.
     */
    @BrilabexServiceDefinition(name="GEFilter", description="Greater than filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable GEFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="value", description="Value to compare", baseType="STRING") String value
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// The null check must come before the conversion below, which calls getBaseType on the
    	// looked-up field.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
    	// range comparison code for GE
    	filters.addFilter(new RangeFilter(fieldName,-2 , BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
		// Returns a new filtered table built from the single RangeFilter.
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Same body as GEFilter; only the code handed to RangeFilter changes, here -1.
     */
    @BrilabexServiceDefinition(name="GTFilter", description="Greater than or equal filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable GTFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="value", description="Value to compare", baseType="STRING") String value
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// The field must exist before its base type is read for the conversion.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
    	// range comparison code for GT
    	filters.addFilter(new RangeFilter(fieldName,-1 , BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Same body as GEFilter with 2 as the RangeFilter code.
     */
    @BrilabexServiceDefinition(name="LEFilter", description="Less than or equal filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable LEFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="value", description="Value to compare", baseType="STRING") String value
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// Unknown field names throw before the value is converted.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
    	// range comparison code for LE
    	filters.addFilter(new RangeFilter(fieldName,2 , BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Same body as GEFilter with 1 as the RangeFilter code.
     */
    @BrilabexServiceDefinition(name="LTFilter", description="Less than filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable LTFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="value", description="Value to compare", baseType="STRING") String value
    )
    throws Exception 
    {
        AndFilterCollection filters  = new AndFilterCollection();
        // Field check first, so getBaseType is never called on a null field.
        if(t.getField(fieldName) == null)
        {
        	//invalid field name
    	throw new Exception("Invalid Field Name In Filter: " + fieldName);
        }
        // range comparison code for LT
        filters.addFilter(new RangeFilter(fieldName,1 , BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
    	return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Same body as GEFilter with 0 as the RangeFilter code.
     */
    @BrilabexServiceDefinition(name="EQFilter", description="Equality filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable EQFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="value", description="Value to compare", baseType="STRING") String value
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// Unknown field names throw before any conversion.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
    	// range comparison code for EQ
    	filters.addFilter(new RangeFilter(fieldName, 0, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Same body as GEFilter with -3 as the RangeFilter code.
     */
    @BrilabexServiceDefinition(name="NEFilter", description="Not equal filter", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable NEFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="value", description="Value to compare", baseType="STRING") String value
    )
    throws Exception 
    {
    	AndFilterCollection filters = new AndFilterCollection();
    	// Guards the getBaseType call below, as in the other comparison filters.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
    	// range comparison code for NE
    	filters.addFilter(new RangeFilter(fieldName, -3, BaseTypes.ConvertToPrimitive(value,t.getField(fieldName).getBaseType()).getValue()));
    	return t.filterRowsToNewTable(filters);
    }
    
    /**
     * location, searchRadius and units pass unchanged to NearFilter. searchRadius stays a Double
     * and is not narrowed as in TopN and TimeShift, so a fractional radius such as 2.5 arrives
     * intact. The units letters are K, M or N per the parameter description.
     */
    @BrilabexServiceDefinition(name="NearFilter", description="Location filter (nearness)", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable NearFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="location", description="Center point of search", baseType="LOCATION") Location location,
    		@BrilabexServiceParameter(name="searchRadius", description="Search radius", baseType="NUMBER") Double searchRadius,
    		@BrilabexServiceParameter(name="units", description="Search radius units (K = km, M = miles, N = nautical miles)", baseType="STRING") String units,
    		@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// Only the field's existence is checked; the center point, radius and units reach
    	// NearFilter without validation here.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
		filters.addFilter(new NearFilter(fieldName, location, searchRadius, units, inclusive));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * The TagCollection is passed to TagFilter unchanged. The tag type aspect appears only in the
     * parameter annotation and is not read by this method.
     */
    @BrilabexServiceDefinition(name="TagFilter", description="Filter by tag value(s)", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable TagFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="tags", description="Tags to filter on", baseType="TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
    		@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception 
    {
    	AndFilterCollection filters  = new AndFilterCollection();
    	// Same field check as the other filters, so a missing field throws before TagFilter is
    	// built.
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
		filters.addFilter(new TagFilter(fieldName, tags, inclusive));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Needs only the field name and inclusive, yet still goes through the field-existence check
     * before MissingValueFilter is built.
     */
    @BrilabexServiceDefinition(name="MissingValueFilter", description="Filter by missing value(s)", isOpen = true, category="Filters")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable MissingValueFilter(
    		@BrilabexServiceParameter(name="t", description="Info table to filter", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="fieldName", description="Field name on which to filter", baseType="STRING") String fieldName,
    		@BrilabexServiceParameter(name="inclusive", description="Include or exclude matching rows", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean inclusive
    )
    throws Exception
    {
    	AndFilterCollection filters = new AndFilterCollection();
    	if(t.getField(fieldName) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Filter: " + fieldName);
    	}
		// inclusive passes through unchanged; this method does not test the values itself.
		filters.addFilter(new MissingValueFilter(fieldName, inclusive));
		return t.filterRowsToNewTable(filters);
    }
    
    /**
     * Unlike the filters, this returns the same table object it was given, after t.sortRows.
     * Callers holding a reference to the input therefore see the sorted result too. Clone first if
     * the original order must be kept.
     */
    @BrilabexServiceDefinition(name="Sort", description="Sort InfoTable on a specified field", isOpen = true, category="Sorting")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable Sort(
    		@BrilabexServiceParameter(name="t", description="Info table to sort", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="sortColumn", description="Column on which to sort", baseType="STRING") String sortColumn,
    		@BrilabexServiceParameter(name="ascending", description="Ascending or descending sort (ascending = true)", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean ascending
    )
    throws Exception
    {
    	SortCollection sorters = new SortCollection();
    	// The check throws with "Sort" in the message, distinguishing it from the filter errors.
    	if(t.getField(sortColumn) == null)
    	{
    		//invalid field name
    		throw new Exception("Invalid Field Name In Sort: " + sortColumn);
    	}
    	// A single GenericSorter on one column. ascending true gives ascending order, per the
    	// parameter description.
    	GenericSorter sort = new GenericSorter(sortColumn, ascending);
    	sorters.addSort(sort);
    	t.sortRows(sorters);
		return t;
    	
    }
    
    /**
     * Forwards all nine arguments to Interpolator.interpolate. columns and stats are semicolon
     * separated, and mode is ROWCOUNT or INTERVAL. count stays a Double here, unlike TopN, so any
     * rounding happens inside the interpolator.
     */
    @BrilabexServiceDefinition(name="Interpolate", description="Perform time-based interpolation on an InfoTable", isOpen = true, category="TimeInterpolation")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable Interpolate(
    		@BrilabexServiceParameter(name="t", description="Info table to sort", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="timeColumn", description="Time column name", baseType="STRING") String timeColumn,
    		@BrilabexServiceParameter(name="columns", description="Semicolon separated list of field names", baseType="STRING") String columns,
    		@BrilabexServiceParameter(name="mode", description="Interpolation Mode (ROWCOUNT or INTERVAL)", baseType="STRING") String mode,
    		@BrilabexServiceParameter(name="count", description="Number of rows to return", baseType="NUMBER") Double count,
    		@BrilabexServiceParameter(name="stats", description="Semicolon separated list of statistics (LAST, SMOOTH, AVG, TAVG, MIN, MAX)", baseType="STRING") String stats,
    		@BrilabexServiceParameter(name="startDate", description="Start date of range", baseType="DATETIME") DateTime startDate,
    		@BrilabexServiceParameter(name="endDate", description="End date of range", baseType="DATETIME") DateTime endDate,
    		@BrilabexServiceParameter(name="ignoreMissingData", description="Ignore missing data in calculations", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean ignoreMissingData
    )
    throws Exception
    {
    	return Interpolator.interpolate(t, timeColumn, columns, mode, count, stats, startDate, endDate, ignoreMissingData);
    }
    
    /**
     * Distinct.distinct receives the comma separated column list as given and decides which rows
     * count as duplicates.
     */
    @BrilabexServiceDefinition(name="Distinct", description="Extract a set of distinct values for a specified field", isOpen = true, category="Aggregates")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable Distinct(
    		@BrilabexServiceParameter(name="t", description="Info table to reduce to distinct rows", baseType="INFOTABLE") InfoTable t,
    		@BrilabexServiceParameter(name="columns", description="Comma separated list of columns to determine distinct rows", baseType="STRING") String columns
    )
    throws Exception
    {
    	return Distinct.distinct(t, columns);
    }
    
	/**
	 * The query is published with base type QUERY but arrives as a JSONObject. GenericQuery.query
	 * interprets it entirely.
	 */
	@BrilabexServiceDefinition(name="Query", description="Generic query", isOpen = true, category="Filters")
	@BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")    
	public InfoTable Query(
		@BrilabexServiceParameter(name="t", description="Info table to query", baseType="INFOTABLE") InfoTable t,
		@BrilabexServiceParameter(name="query", description="Query expression", baseType="QUERY") JSONObject query
	)
	throws Exception 
	{
		return GenericQuery.query(t, query);
	}
	
    /**
     * Looks up a data shape by name through the DataShapeManager singleton and builds a table from
     * its definition.
     */
    @BrilabexServiceDefinition(name="CreateInfoTableFromDataShape", description="Create an InfoTable from a specified data shape", isOpen = true, category="Creation")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable CreateInfoTableFromDataShape(
            @BrilabexServiceParameter(name="infoTableName", description="Name for the infotable", baseType="STRING", aspects={"defaultValue:InfoTable"}) String infoTableName,
            @BrilabexServiceParameter(name="dataShapeName", description="Name of the data shape from which to create the infotable", baseType="DATASHAPENAME") String dataShapeName
    )
    throws Exception
    {
    	DataShape ds = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
        // A name with no matching shape throws an Exception that quotes it in brackets, for
        // example "Type not found: [Sensor]".
        if(ds == null) {
        		throw new Exception("Type not found: [" + dataShapeName + "]");
		}
        
    	// The table is built from a shallowClone of the shape's definition, not from the object
    	// getDataShape returns.
    	return new InfoTable(ds.getDataShape().shallowClone());
    }
    
    /**
     * Builds a table with the no-argument constructor, the same kind Clone returns for a null
     * input.
     */
    @BrilabexServiceDefinition(name="CreateInfoTable", description="Create an empty InfoTable", isOpen = true, category="Creation")
    @BrilabexServiceResult(name="result", description="Resultant data", baseType="INFOTABLE")
    public InfoTable CreateInfoTable(
            @BrilabexServiceParameter(name="infoTableName", description="Name for the infotable", baseType="STRING", aspects={"defaultValue:InfoTable"}) String infoTableName
    ){
    	return new InfoTable();
    }

}

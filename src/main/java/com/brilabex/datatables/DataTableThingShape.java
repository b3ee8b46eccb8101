/*
 * Declares an empty shape class for data table things.
 */
package com.brilabex.datatables;

public class DataTableThingShape	{
}

/*
 * Stores index definitions under string keys, with plain HashMap behavior.
 */
package com.brilabex.datatables;

import java.util.HashMap;

public class DataTableIndexDefinitionCollection extends HashMap<String,DataTableIndexDefinition>    {
}

package com.brilabex.persistence.neo4j.factories.data;

import java.util.HashMap;

/**
 * A data table's custom indexes by index name.
 */
public class DataTableIndexCollection extends HashMap<String, DataTableIndex> {
}

/*
 * Runs a JSON query definition over a table: the query is parsed against the table's data shape,
 * then applied. A null definition returns the input table itself.
 */
package com.brilabex.types.data.projections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.data.queries.Query;

import org.json.JSONObject;

public class GenericQuery {

	public static InfoTable query(InfoTable t, JSONObject queryDefinition) throws Exception {
		
		if(queryDefinition == null) return t;
		Query query = new Query(queryDefinition);
		query.parseQuery(t.getDataShape());
		return query.processQuery(t);
	}
}

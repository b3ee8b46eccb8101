/*
 * Binds an index definition to a data table: the name and fields are copied from the definition,
 * and the matching graph index is looked up once, at construction, from the table name and the
 * index name.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.datatables.DataTableIndexDefinition;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;

public class DataTableIndex extends DataTableIndexDefinition {

	Index<Node> _index = null;

	public DataTableIndex(String dataTableName, DataTableIndexDefinition definition) {
		setName( definition.getName() ); 
		setFields( definition.getFields() ); 
		
		_index = IndexUtilities.getDataTableIndex( dataTableName , definition.getName() );
	}

	public Index<Node> getIndex() {
		return _index;
	}

}

/*
 * Stores a data entry's values as one binary property on its node, next to the generic entry
 * fields. The field list passed on write decides the binary layout, so the same list must be
 * passed when reading.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.datastorage.DataEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.util.ValueCollectionSerializer;

import java.util.ArrayList;

import org.neo4j.graphdb.Node;

public class DataEntryFactory<T> extends GenericEntryFactory<T> {


	public DataEntryFactory() {
		super();
	}


	public void writeDataEntryToNeo(Node node, DataEntry entity,
			DataShapeDefinition td, ArrayList<FieldDefinition> fields)
			throws Exception {
		writeGenericEntryToNeo(node, entity);
		
		// The buffer starts at 8192 bytes, and the serialized values become the values property.
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(8192);
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		
		ValueCollectionSerializer.toBinary(dos, entity.getValues(), fields);
		node.setProperty("values", bos.toByteArray());
	}

	public void readDataEntryFromNeo(Node node, DataEntry entity,DataShapeDefinition td, ArrayList<FieldDefinition> fields) throws Exception {

		readGenericEntryFromNeo(node, entity);

		// getProperty without a default throws when the node has no values property, so such a
		// node fails the read.
		ValueCollection values = ValueCollectionSerializer.fromBinary(new EnhancedDataInputStream(new FastByteArrayInputStream((byte[]) node.getProperty("values"))),fields);
		entity.setValues(values);
	}

}

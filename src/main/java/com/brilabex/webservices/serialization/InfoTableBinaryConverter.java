/*
 * Writes an InfoTable in binary form to a byte stream, or as JSON text when only a character
 * writer is available. The properties argument is ignored by both methods.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.InfoTable;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.json.JSONObject;

/**
 * Converts InfoTables to Binary
 */
public class InfoTableBinaryConverter implements IInfoTableSerializer {
	@Override
	public void toStream(OutputStream stream, InfoTable it,
			NamedValueCollection properties) throws Exception {
		// The 8192-byte buffer batches the many small writes made by toBinary. The flush after it
		// is what pushes the buffered tail into the caller's stream, which is left open.
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(new BufferedOutputStream(stream, 8192));
		InfoTable.toBinary(dos, it);
		dos.flush();
	}

	@Override
	public void toWriter(Writer writer, InfoTable it,
			NamedValueCollection properties) throws Exception {
		// a character writer cannot carry binary data, so JSON is written instead
		JSONObject json = it.toJSON();
		JSONUtilities.writeJSON(json, writer);
	}
}

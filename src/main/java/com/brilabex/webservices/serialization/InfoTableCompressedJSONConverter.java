package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Converts an InfoTable to JSON using InfoTable-optimized JSON (semi-compressed JSON designed
 * to be more suitable for transmitting InfoTable data)
 */
public class InfoTableCompressedJSONConverter implements IInfoTableSerializer {
	@Override
	public void toStream(OutputStream stream, InfoTable it,
			NamedValueCollection properties) throws Exception {
		// No charset is given, so text is encoded with the platform default.
		OutputStreamWriter writer = new OutputStreamWriter(stream);
		toWriter(writer, it, properties);
	}

	@Override
	public void toWriter(Writer writer, InfoTable it,
			NamedValueCollection properties) throws Exception {
		// This writes the InfoTable-optimized form, not the plain JSON that InfoTableJSONConverter
		// writes. The properties argument is not used.
		JSONUtilities.writeCompressedInfoTableToWriter(writer, it);
	}
}

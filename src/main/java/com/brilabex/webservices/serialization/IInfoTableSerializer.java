/*
 * Contract for writing an InfoTable, together with a collection of named properties, to either a
 * byte stream or a character writer.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes an InfoTable in one output format.
 */
public interface IInfoTableSerializer {
	public void toStream(OutputStream stream, InfoTable it, NamedValueCollection properties) throws Exception;
	public void toWriter(Writer writer, InfoTable it, NamedValueCollection properties) throws Exception;
}

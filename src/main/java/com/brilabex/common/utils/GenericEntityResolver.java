/*
 * Answers every external entity request with an empty input source, so a SAX parser using this
 * resolver reads no content from any DTD or external entity it references.
 */
package com.brilabex.common.utils;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GenericEntityResolver implements EntityResolver {

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
     */
    @Override
    public InputSource resolveEntity(String publicID, String systemID) throws IOException, SAXException {
	InputSource src = new InputSource(new StringReader(""));
	return src;
    }
}

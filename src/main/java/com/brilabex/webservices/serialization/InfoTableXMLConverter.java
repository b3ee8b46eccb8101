package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts InfoTables to XML
 */
public class InfoTableXMLConverter implements IInfoTableSerializer {
	public final static String DOCUMENT_NAME = "DocumentName";
	public final static String DEFAULT_DOCUMENT_NAME = "InfoTable";
	@Override
	public void toStream(OutputStream stream, InfoTable it, NamedValueCollection properties) throws Exception {
		Document doc = toDocument(it, properties);
		XMLUtilities.outputXMLDoc(doc, stream);
	}

	@Override
	public void toWriter(Writer writer, InfoTable it, NamedValueCollection properties) throws Exception {
		Document doc = toDocument(it, properties);
		XMLUtilities.outputXMLDoc(doc, writer);
	}

	/**
	 * 
	 * @param it
	 *            The InfoTable to write as XML
	 * @param properties
	 *            optional named value parameters
	 * @return an XML Document
	 * @throws Exception
	 */
	public Document toDocument(InfoTable it, NamedValueCollection properties) throws Exception {

		Document doc = XMLUtilities.createDocument();
		
		// Null properties, a missing key and a null value all fall back to the default root name
		// "InfoTable".
		String documentName = null;
		if(properties != null) {
			documentName = (String)properties.get(DOCUMENT_NAME);
		}
		
		if(documentName == null) {
			documentName = DEFAULT_DOCUMENT_NAME;
		}
		
		// The table builds its element tree inside doc, and appending it as the document's single
		// root is what makes the output a well-formed document.
		Element element = it.toXML(doc, documentName);
		doc.appendChild(element);
		return doc;
	}
}

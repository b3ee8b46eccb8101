package com.brilabex.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtilities {

	public static DocumentBuilderFactory createDocumentBuilderFactory() {
		// A fresh factory with default settings is made each time. It is not namespace aware, so
		// tag names are compared as written, prefix included.
		return DocumentBuilderFactory.newInstance();
	}

	/**
	 * Parsers never fetch external entities: they resolve to empty text.
	 */
	protected static DocumentBuilder createDocumentBuilder() throws Exception {
		DocumentBuilder builder = createDocumentBuilderFactory().newDocumentBuilder();
		// The resolver is set on every builder, so all the parse methods here share the entity
		// rule above.
		builder.setEntityResolver(new GenericEntityResolver());
		return builder;
	}

	public static Document createDocument() {
		try {
			return createDocumentBuilder().newDocument();
		}
		catch (Exception e) {
			// newDocumentBuilder only fails on parser configuration, so the error is rethrown
			// unchecked and this method declares no exceptions.
			throw new RuntimeException(e);
		}
	}

	public static Document createDocument(String content) throws Exception {
		// The string is parsed as characters, so an encoding named in its XML declaration does not
		// change how it is read.
		return getDocument(new StringReader(content));
	}

	public static Document createDocumentFromStream(InputStream stream) throws Exception {
		return getDocument(stream);
	}

	public static Document getDocument(Reader reader) throws Exception {
		return createDocumentBuilder().parse(new InputSource(reader));
	}

	public static Document getDocument(InputStream stream) throws Exception {
		// From a byte stream, the parser takes the encoding from the declaration or the byte order
		// mark.
		return createDocumentBuilder().parse(stream);
	}

	public static Document getDocument(File file) throws Exception {
		return createDocumentBuilder().parse(file);
	}

	/**
	 * @return the direct child elements of parent, in document order
	 */
	public static ArrayList<Element> getChildElements(Element parent) {
		ArrayList<Element> elements = new ArrayList<Element>();
		// Only element nodes are kept; text, comments and processing instructions between them are
		// skipped.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) child);
		}
		return elements;
	}

	/**
	 * @return the direct child elements of parent with this tag name, in document order
	 */
	public static ArrayList<Element> getChildElementsByTagName(Element parent, String tagName) {
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Element child : getChildElements(parent)) {
			// Tag names must match exactly: the match is case-sensitive and includes any prefix.
			if (child.getTagName().equals(tagName))
				elements.add(child);
		}
		return elements;
	}

	/**
	 * @return the first direct child element of parent with this tag name, or null
	 */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// The search stops at the first match, so later siblings with the same name are
			// ignored.
			if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(tagName))
				return (Element) child;
		}
		return null;
	}

	/**
	 * @return the text of the first child element with this tag name, or null when there is none
	 */
	public static String getChildElementValueByTagNameWithNull(Element parent, String tagName) {
		Element child = getChildElementByTagName(parent, tagName);
		// An element that exists but is empty gives "", not null, which keeps the two cases apart.
		return child == null ? null : getNodeValue(child);
	}

	/**
	 * @return the text of the first element with this tag name at any depth below parent, or
	 *         null when there is none
	 */
	public static String getElementValueByTagName(Element parent, String tagName) {
		// All descendants are searched in document order, so a match nested under an earlier
		// sibling comes before a later direct child.
		Node element = parent.getElementsByTagName(tagName).item(0);
		return element == null ? null : getNodeValue(element);
	}

	/**
	 * @return the text content of the node, CDATA included
	 */
	public static String getNodeValue(Node node) {
		// All descendant text is joined and markup is dropped: <a>x<b>y</b></a> gives "xy".
		return node.getTextContent();
	}

	protected static Transformer createTransformer(boolean declaration, int indent) throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		// indent-number is not a standard attribute, and a processor that does not know it throws
		// IllegalArgumentException.
		if (indent > 0)
			factory.setAttribute("indent-number", indent);
		Transformer transformer = factory.newTransformer();
		// With a Writer target, only the declaration says UTF-8; the Writer itself decides the
		// bytes.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// The flag is inverted because this output key asks whether to omit the declaration.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
		if (indent > 0)
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		return transformer;
	}

	public static void outputXMLDoc(Document doc, Writer writer) throws Exception {
		createTransformer(true, 0).transform(new DOMSource(doc), new StreamResult(writer));
	}

	public static void outputXMLDoc(Document doc, OutputStream stream) throws Exception {
		createTransformer(true, 0).transform(new DOMSource(doc), new StreamResult(stream));
	}

	public static void outputXMLDoc(Document doc, String filepath) throws Exception {
		// The file is closed even when writing fails, and an existing file is overwritten.
		try (OutputStream stream = new FileOutputStream(filepath)) {
			outputXMLDoc(doc, stream);
		}
	}

	public static void outputXMLDocFormatted(Document doc, String filepath, int indent) throws Exception {
		try (OutputStream stream = new FileOutputStream(filepath)) {
			createTransformer(true, indent).transform(new DOMSource(doc), new StreamResult(stream));
		}
	}

	/**
	 * @return the document as text with its XML declaration, or null when it cannot be written
	 */
	public static String outputXMLDoc(Document doc) {
		return toText(doc, true);
	}

	/**
	 * @return the node's markup without an XML declaration, or null when it cannot be written
	 */
	public static String outerXML(Node node) {
		return toText(node, false);
	}

	protected static String toText(Node node, boolean declaration) {
		if (node == null)
			return null;
		try {
			StringWriter writer = new StringWriter();
			createTransformer(declaration, 0).transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e) {
			return null;
		}
	}
}

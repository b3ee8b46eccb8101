/*
 * Holds an XML value as a DOM Document and converts it to and from strings, JSON output, XML trees
 * and binary streams. If building or parsing fails, the no-argument and string constructors leave
 * the document null instead of throwing. convertFromObject and convertFromXML deep-copy a node
 * into a new document as its root, while a Document passed in or cloned is shared by reference.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLPrimitive implements IPrimitiveType<XMLPrimitive, Document>, Cloneable
{

    private Document _xmldoc;
    public static final String DOCUMENT = "document";
    
    public XMLPrimitive()
    {
        try
        {
            // Starts from an empty document with no root element.
            _xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (Exception eParse)
        {
            _xmldoc = null;
        }
    }

    public XMLPrimitive(String xmlString)
    {
        try
        {
            // A string that fails to parse leaves _xmldoc null rather than throwing.
            _xmldoc = XMLUtilities.getDocument(new StringReader(xmlString));
        }
        catch (Exception eParse)
        {
            _xmldoc = null;
        }
    }

    public XMLPrimitive(Document doc)
    {
        _xmldoc = doc;
    }

    public BaseTypes getBaseType()
    {
        return BaseTypes.XML;
    }

    public Document getValue()
    {
        return _xmldoc;
    }

    public void setValue(Document doc)
    {
        _xmldoc = doc;
    }

    public Object getSerializedValue()
    {
        // The serialized form is the text produced by outputXMLDoc, while JSON output uses
        // outerXML instead.
        return getStringValue();
    }

    public Object getJSONSerializedValue(){
        return XMLUtilities.outerXML( _xmldoc );
    }
    public void writeToGenerator(JsonGenerator generator) throws Exception
    {
        generator.writeString(XMLUtilities.outerXML( _xmldoc ));
    }

    public int compareTo(Object value)
    {
        // XML not comparable
        return -1;
    }

    public int compare(XMLPrimitive v1, XMLPrimitive v2)
    {
        // XML not comparable
        return -1;
    }

    public static XMLPrimitive convertFromObject(Object data) throws Exception
    {

        if (data instanceof Document)
            return new XMLPrimitive((Document) data);
        // A Node that is not a Document is deep-copied with importNode, because a node owned by
        // another document cannot be appended directly; the copy becomes the new document's root.
        if (data instanceof Node)
        {
            Document doc = XMLUtilities.createDocument();
            doc.appendChild(doc.importNode((Node) data, true));
            return new XMLPrimitive(doc);
        }
        if (data instanceof String)
            return new XMLPrimitive((String) data);

        BaseTypes.generateConversionException(data, BaseTypes.XML);

        return null;
    }

    public XMLPrimitive clone()
    {
        // Shares the same Document instance, so changes to the DOM show through both objects.
        return new XMLPrimitive(_xmldoc);
    }

    public static XMLPrimitive convertFromXML(Element content)
    {
        Document doc = XMLUtilities.createDocument();
        Element eDoc = (Element) doc.importNode((Node) content, true);
        doc.appendChild(eDoc);
        return new XMLPrimitive(doc);
    }

    public String getStringValue()
    {
        return XMLUtilities.outputXMLDoc(_xmldoc);
    }

    public Node convertToXML(Element parent)
    {
        // A null document or one without a root element yields null instead of a node.
        if (_xmldoc != null && _xmldoc.getDocumentElement() != null)
        {
            // Importing gives a deep copy owned by the parent's document; the parent itself is not
            // modified, so the caller still has to append the result.
            return parent.getOwnerDocument().importNode(_xmldoc.getDocumentElement(), true);
        }
        return null;
    }

    public static XMLPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
    {
        // Reads back the UTF-8 string written by writeToStream and builds a document from it.
        return new XMLPrimitive(XMLUtilities.createDocument(dis.readUTF8()));
    }

    public void writeToStream(EnhancedDataOutputStream dos) throws Exception
    {
        dos.writeUTF8(this.getStringValue());
    }

}

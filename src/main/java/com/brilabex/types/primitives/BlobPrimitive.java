/*
 * Wraps a byte array as a blob value and moves it between forms. It uses base64 text for the
 * string, JSON and XML output, and a length-prefixed run of bytes for the binary stream. The
 * static converters build instances from byte arrays, base64 strings or an XML document's root
 * text. readFromStream and writeToStream share the int-length-then-bytes layout, so one reads what
 * the other writes.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("deprecation")
public class BlobPrimitive implements IPrimitiveType<BlobPrimitive, byte[]>, Cloneable {
    /**
     * Starts as an empty array rather than null.
     */
    private byte[] _content = new byte[0];

    public BlobPrimitive() { }

    /**
     * Any exception while decoding leaves the content empty instead of propagating.
     */
    public BlobPrimitive(String encodedData) {
        try {
            _content = new Base64Decoder(encodedData).processBytes();
        }
        catch (Exception e) {
            _content = new byte[0];
        }
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through; clone is the
     * method that makes a copy.
     */
    public BlobPrimitive(byte[] bytes) {
        this._content = bytes;
    }

    /**
     * available() on a byte array stream reports every remaining byte, so this single read takes
     * the rest of the stream.
     */
    public BlobPrimitive(ByteArrayInputStream byteStream) {
        try {
            _content = new byte[byteStream.available()];
            byteStream.read(_content);
        }
        catch (IOException e) {
            _content = new byte[0];
            e.printStackTrace();
        }
    }

    @Override
    public BaseTypes getBaseType() {
        return BaseTypes.BLOB;
    }

    @Override
    public byte[] getValue() {
        return this._content;
    }

    @Override
    public void setValue(byte[] value) {
        this._content = value;
    }

    @Override
    public Object getSerializedValue() {
        return getStringValue();
    }

    @Override
    public Object getJSONSerializedValue() {
        return getStringValue();
    }

    @Override
    public void writeToGenerator(JsonGenerator generator) throws Exception {
        generator.writeString(getStringValue());
    }

    @Override
    public int compareTo(Object value) {
        return -1;
    }

    @Override
    public int compare(BlobPrimitive v1, BlobPrimitive v2) {
        // Orders blobs by byte length alone: a 3-byte blob sorts before a 10-byte one, and two
        // blobs of equal length compare as 0 whatever their bytes.
        return new Integer(v1.getValue().length).compareTo(v2.getValue().length);
    }

    /**
     * A Document is converted through its root element's text, which is read as base64. Other
     * types are handed to the conversion error helper.
     */
    public static BlobPrimitive convertFromObject(Object data) throws Exception {
        if (data instanceof byte[]) {
            return new BlobPrimitive((byte[])data);
        }
        else if (data instanceof String) {
            return new BlobPrimitive((String)data);
        }
        else if (data instanceof Document) {
            return BlobPrimitive.convertFromXML(((Document)data).getDocumentElement());
        }
        else {
            BaseTypes.generateConversionException(data, BaseTypes.BLOB);
            return null;
        }
    }

    @Override
    public BlobPrimitive clone() {
        return new BlobPrimitive(Arrays.copyOf(_content, _content.length));
    }

    public static BlobPrimitive convertFromXML(Element content) {
        return new BlobPrimitive(XMLUtilities.getNodeValue(content));
    }

    @Override
    public String getStringValue() {
        return new Base64Encoder(_content).processString();
    }

    @Override
    public Node convertToXML(Element parent) {
        return parent.getOwnerDocument().createTextNode(getStringValue());
    }

    /**
     * Reads an int length, then that many bytes. A length of up to 8192 is read into one array. A
     * longer one is read in 8192-byte chunks with the last chunk sized to what remains, so memory
     * grows with the bytes actually read rather than with the declared length. Example: 20000
     * bytes are read as 8192, 8192 and then 3616.
     */
    public static BlobPrimitive readFromStream(final EnhancedDataInputStream dis) throws Exception {
        int byteCount = dis.readInt();
        if (byteCount < 0) {
            throw new IOException("Invalid blob length: " + byteCount);
        }
        final int chunkSize = 8192;
        if (byteCount <= chunkSize) {
            byte[] content = new byte[byteCount];
            dis.readFully(content);
            return new BlobPrimitive(content);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = byteCount;
        while (remaining > 0) {
            if (remaining < buffer.length) {
                buffer = new byte[remaining];
            }
            dis.readFully(buffer);
            content.write(buffer, 0, buffer.length);
            remaining -= buffer.length;
        }
        return new BlobPrimitive(content.toByteArray());
    }

    @Override
    public void writeToStream(final EnhancedDataOutputStream dos) throws Exception {
        // Writes the length first so readFromStream knows how many bytes follow.
        int byteCount = getValue().length;
        dos.writeInt(byteCount);
        dos.write(getValue());
    }
}

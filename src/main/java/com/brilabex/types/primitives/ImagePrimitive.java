/*
 * Holds the raw bytes of an image or other binary file. String, JSON and XML output use Base64
 * text, and binary streams use an int length prefix followed by the raw bytes. Base64 input that
 * fails to decode leaves the content empty instead of throwing. getMimeType guesses the file type
 * from its leading signature bytes. Byte arrays passed in or returned are shared with the caller,
 * not copied; only clone copies them.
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

public class  ImagePrimitive implements IPrimitiveType<ImagePrimitive, byte[]>, Cloneable {
	// Created as an empty array
	private byte[] _content = new byte[0];

	/**
	 * Constructor accepts a Base64 Encoded String of the Image.
	 *
	 * @param encodedImage				base64Encoded Image Content
	 */
	public ImagePrimitive(String encodedImage) {
		Base64Decoder decoder;
		try {
			// Any exception during decoding is caught below, so bad Base64 text yields an empty
			// image instead of an error.
			decoder = new Base64Decoder(encodedImage);
			_content = decoder.processBytes();
		} catch(Exception e) {
			_content = new byte[0];
		}
	}

	/**
	 * Check the first few bytes of the content to determine the MIME Type
	 *
	 * @return		MIME Type string (image/jpeg, image/png, image/gif, image/unknown)
	 */
	public String getMimeType() {
		// Needs more than four bytes, so content of four bytes or fewer always reports
		// image/unknown. For example, a 3-byte array holding "GIF" does not match.
		if(_content.length > 4) {
			// Signatures are tested in order and the first match wins.
			if(_content[0] == (byte)0xFF && _content[1] == (byte)0xD8 && _content[2] == (byte)0xFF) {
				return "image/jpeg";
			} else if(_content[0] == 'G' && _content[1] == 'I' && _content[2] == 'F') {
				return "image/gif";
			} else if(_content[0] == (byte)0x89 && _content[1] == 'P' && _content[2] == 'N') {
				return "image/png";
			} else if(_content[0] == 'B' && _content[1] == 'M') {
				return "image/bmp";
			} else if(_content[0] == '<' && (_content[1] == 's' || _content[1] == 'S') &&
					(_content[2] == 'v' || _content[2] == 'V') && (_content[3] == 'g' || _content[3] == 'G')) {
				return "image/svg+xml";
			} else if(_content[0] == '%' && _content[1] == 'P' && _content[2] == 'D' && _content[3] == 'F') {
				return "application/pdf";
			} else if(_content[0] == 'P' && _content[1] == 'K' && _content[2] == 0x03 && _content[3] == 0x04) {
				return "application/zip";
			} else if(_content[0] == 'P' && _content[1] == 'K' && _content[2] == 0x05 && _content[3] == 0x06) {
				// Empty Zip File
				return "application/zip";
			} else if(_content[0] == 'P' && _content[1] == 'K' && _content[2] == 0x07 && _content[3] == 0x08) {
				// Spanned Zip File
				return "application/zip";
			}
		}
		return "image/unknown";
	}	

	/**
	 * Default constructor.
	 */
	public ImagePrimitive() {
	}

	/**
	 * Byte Array Constructor
	 *
	 * @param bytes					Byte Content
	 */
	public ImagePrimitive(byte[] bytes) {
		// Keeps the caller's array reference, so later changes to that array show up here.
		_content = bytes;
	}  // end of constructor

	/**
	 * InputStream Constructor
	 *
	 * @param byteStream			Stream to read the image content from
	 */
	public ImagePrimitive(ByteArrayInputStream byteStream) {
		try {
			// available() is the number of bytes left in the ByteArrayInputStream, so the image is
			// read from the stream's current position to its end.
			_content = new byte[byteStream.available()];
			byteStream.read(_content);
		} catch (IOException e) {
			_content = new byte[0];
			e.printStackTrace();
		}	    	
	}

	public BaseTypes getBaseType() {
		return (BaseTypes.IMAGE);
	}  // end of method

	public byte[] getValue() {
		return _content;
	}  // end of method

	public void setValue(byte[] value) {
		_content = value;
	}  // end of method

	public Object getSerializedValue() {
		return getStringValue();
	}

	public Object getJSONSerializedValue() {
		return getStringValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(getStringValue());
	}

	public int compareTo(Object value) {
		// Always returns -1, whatever the argument.
		return -1;
	}

    public int compare(ImagePrimitive v1, ImagePrimitive v2) {
    	// Orders images by byte length only, so two different images of equal length compare as
    	// equal.
    	return (new Integer(v1.getValue().length)).compareTo(new Integer(v2.getValue().length));
    }
    
	public ImagePrimitive clone() {
		// Unlike the byte-array constructor, this copies the array, so the clone does not share
		// content.
		return new ImagePrimitive(Arrays.copyOf(_content, _content.length));
	}  // end of method
    
    // Static conversion methods
    public static ImagePrimitive convertFromObject(Object data) throws Exception {
    	if(data instanceof byte[]) {
    		return new ImagePrimitive((byte[]) data);
    	}
    	else if(data instanceof String) {
        	return new ImagePrimitive((String)data);   		    		
    	}
       	else if(data instanceof org.w3c.dom.Document) {
        	return convertFromXML(((org.w3c.dom.Document) data).getDocumentElement());    		    		
    	}
    	else {
    		BaseTypes.generateConversionException(data, BaseTypes.IMAGE);    	
    	}
    	// Reached only if the conversion-exception helper returns instead of throwing.
    	return null;
    }

    public static ImagePrimitive convertFromXML(org.w3c.dom.Element content) {
    	return new ImagePrimitive(XMLUtilities.getNodeValue(content));
    }
    
	public String getStringValue() {
		return new Base64Encoder(_content).processString();
	}

	public org.w3c.dom.Node convertToXML(org.w3c.dom.Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}
    
	public static ImagePrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// The length prefix must match the writeInt in writeToStream.
		int byteCount = dis.readInt();
		byte[] content = readBytes(dis, byteCount);
		return new ImagePrimitive(content);
    }

	private static byte[] readBytes(EnhancedDataInputStream dis, int byteCount) throws IOException {
		// Rejects a negative length before any buffer is sized from it.
		if(byteCount < 0) {
			throw new IOException("Invalid image length: " + byteCount);
		}
		// Reads through an 8 KB buffer, so a large declared length is not allocated up front. For
		// example, 20000 bytes are read as 8192, 8192 and 3616.
		byte[] buffer = new byte[8192];
		// A zero length gives capacity 0 and skips the loop, so an empty array is returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(byteCount, buffer.length));
		int remaining = byteCount;
		while(remaining > 0) {
			int chunk = Math.min(remaining, buffer.length);
			dis.readFully(buffer, 0, chunk);
			out.write(buffer, 0, chunk);
			remaining -= chunk;
		}
		return out.toByteArray();
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		byte[] value = getValue();
		int byteCount = value.length;
		dos.writeInt(byteCount);
		// The raw bytes follow the length prefix with no Base64 encoding.
		dos.write(getValue());
	}

}  // end of class

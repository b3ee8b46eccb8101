/*
 * Holds a password in plain form in memory and encrypts it whenever it leaves as serialized, JSON,
 * XML or stream output, decrypting on each way back in. Encryption goes by reflection through an
 * optional SecureData class; when that class can't be loaded, both directions pass the text
 * through unchanged. getValue, getStringValue and both comparisons work on the plain text.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.lang.reflect.Method;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PasswordPrimitive implements IPrimitiveType<PasswordPrimitive, String>, Cloneable
{
	protected String _value = "";
	
	public PasswordPrimitive() { }
	
	public PasswordPrimitive(String value) {
		setValue(value);
	}

	public BaseTypes getBaseType() {
		return BaseTypes.PASSWORD;
	}

	public String getValue() {
		return _value;
	}

	public String getStringValue() {
		return _value;
	}

	public void setValue(String value) {
		// Copies the argument; a null argument throws NullPointerException.
		this._value = new String(value);
	}

	public Object getSerializedValue() throws Exception {
		return getEncryptedValue();
	}

	
	/**
	 * Looked up again on every encrypt or decrypt call; any Throwable while loading, including a
	 * missing class, yields null and selects the pass-through path.
	 */
	protected static Class getSecureDataInstance() {
		try {
			return Class.forName("com.brilabex.security.encryption.SecureData");
		}
		catch (Throwable t) {
			return null;
		}
	}

	
	/**
	 * Invokes the static encryptBase64Shared(String) on SecureData. A null or empty value skips
	 * the call and gives "", and any reflection or encryption failure is rethrown as a plain
	 * Exception carrying only the message.
	 */
	public String getEncryptedValue() throws Exception {

		String encryptedValue = "";
		Class klass = getSecureDataInstance();
		if (null != klass) {
			try {
				if (!StringUtilities.isNullOrEmpty(_value)) {
					Method m = klass.getDeclaredMethod("encryptBase64Shared", new Class[] { String.class });
					encryptedValue = (String) m.invoke(null, new Object[] { _value });
				}
			}
			catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
		else {
			encryptedValue = _value;
		}

		return encryptedValue;
	}

	
	/**
	 * Static counterpart using decryptBase64Shared; null or empty input gives "" without a call,
	 * and failures are wrapped with a "Decrypt ERROR: " prefix and the original cause.
	 */
	public static String getDecryptedValue(String encryptedValue) throws Exception {

		String decryptedValue = "";
		
		Class klass = getSecureDataInstance();
		if (null != klass) {
			try {
				if (!StringUtilities.isNullOrEmpty(encryptedValue)) {
					
					Method m = klass.getDeclaredMethod("decryptBase64Shared", new Class[] { String.class });

					decryptedValue = (String) m.invoke(null, new Object[] { encryptedValue });
				}
			}
			catch (Exception e) {
				String msg = "Decrypt ERROR: " + e.getMessage();
				throw new Exception(msg, e);
			}
		}
		else {
			decryptedValue = encryptedValue;
		}

		return decryptedValue;
	}

	@Override
	public Object getJSONSerializedValue() throws Exception {
		return getEncryptedValue();
	}

	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(getEncryptedValue());
	}

	/**
	 * Compares plain text, case-sensitively, against a String argument.
	 */
	public int compareTo(Object value) {
		return getValue().compareTo((String)value);
	}

	public int compare(PasswordPrimitive v1, PasswordPrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}

	/**
	 * The encrypted text goes into a CDATA section, which convertFromXML reads back and decrypts.
	 */
	public Node convertToXML(Element parent) throws DOMException, Exception {
		return parent.getOwnerDocument().createCDATASection(getEncryptedValue());
	}

	/**
	 * Strings and XML input are treated as encrypted and decrypted here; any other non-null object
	 * is decrypted from its toString().
	 */
	public static PasswordPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof String)
			return new PasswordPrimitive(getDecryptedValue((String) data));
		else if (data instanceof Document) {
			return convertFromXML(((Document) data).getDocumentElement());
		}

		
		return new PasswordPrimitive(getDecryptedValue(data.toString()));
	}

	public PasswordPrimitive clone() {
		PasswordPrimitive object = new PasswordPrimitive();
		object.setValue(new String(_value));
		return object;
	}

	public static PasswordPrimitive convertFromXML(Element content) throws Exception {
		return new PasswordPrimitive(getDecryptedValue(XMLUtilities.getNodeValue(content)));
	}

	public static PasswordPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		return new PasswordPrimitive(getDecryptedValue(dis.readUTF8()));
	}

	/**
	 * Writes ciphertext, so readFromStream must decrypt; both ends need the same SecureData
	 * availability for the value to round-trip.
	 */
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeUTF8(getEncryptedValue());
	}
}

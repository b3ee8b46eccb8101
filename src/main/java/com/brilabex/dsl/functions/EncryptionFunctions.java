package com.brilabex.dsl.functions;

import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.encryption.SecureData;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * A null input returns null. Unlike the other libraries, arguments here are not passed through
 * DSLConverter, and toString is used directly, so a number is treated as its string form.
 */
public class EncryptionFunctions {
	/** Encrypt a string using internal encryption.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object encryptString(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in encryptString");
		}
		
		if(args[0] == null) {
			return null;
		}

		return SecureData.encryptBase64Internal(args[0].toString()); 
	}
	
	/** Encrypt a string using shared encryption.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object encryptPropertyValue(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in encryptPropertyValue");
		}
		
		if(args[0] == null) {
			return null;
		}

		return SecureData.encryptBase64Shared(args[0].toString()); 
	}
	
	/** Encrypt a string using a key derived from a hex string.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object encryptStringWithKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in encryptStringWithKey");
		}
		
		if(args[0] == null) {
			return null;
		}
		if(args[1] == null) {
			return null;
		}
		
		// The first argument is checked as a hex string with the given length bound before
		// SecureData receives it. A null in either argument returns null before this check.
		StringUtilities.validateHexString(args[0].toString(), 56);

		return SecureData.encryptBase64(args[0].toString(), args[1].toString()); 
	}
	
	/** Decrypt a string using a key derived from a hex string.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object decryptStringWithKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2) {
			throw new Exception("Invalid Number of Arguments in decryptStringWithKey");
		}
		
		if(args[0] == null) {
			return null;
		}
		if(args[1] == null) {
			return null;
		}
		
		StringUtilities.validateHexString(args[0].toString(), 56);

		return SecureData.decryptBase64(args[0].toString(), args[1].toString());
	}

	/** Base64 encode a string
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object base64EncodeString(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in base64EncodeString");
		}

		if(args[0] == null) {
			return null;
		}

		Base64Encoder encoder = new Base64Encoder(args[0].toString());
		
		return encoder.processString();
	}

	/** Base64 decode a string
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object base64DecodeString(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in base64DecodeString");
		}

		if(args[0] == null) {
			return null;
		}

		Base64Decoder decoder = new Base64Decoder(args[0].toString());

		return decoder.processString();
	}

	/** Base64 encode a byte array
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object base64EncodeBytes(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in base64EncodeBytes");
		}

		if(args[0] == null) {
			return null;
		}

		// The input must be an object of the form {array: [..]}. A bare script array is rejected.
		if(!(args[0] instanceof NativeObject)) {
			throw new Exception("Invalid Argument Type (not a JSON object) in base64EncodeBytes");
		}
		else{
			org.json.JSONObject jsonObject = JSONUtilities.NativeObjectToJSON((NativeObject) args[0], thisObj);
			org.json.JSONArray jsonArray = jsonObject.optJSONArray("array");
			byte[] bytes;
			if(jsonArray != null) {
				int nItems = jsonArray.length();
				bytes = new byte[nItems];
				try{
					for(int i = 0; i < nItems; i++) {
						// Each element must fit a signed byte, -128 to 127. For example, 200 makes
						// Byte.valueOf throw, and non-numeric entries make getInt throw.
						Integer value = (Integer) jsonArray.getInt(i);
						bytes[i] = java.lang.Byte.valueOf(value.toString());
					}
				}
				catch(Exception ex) {
					// The underlying exception is not kept, only this message.
					throw new Exception("Unable to convert array members into byte values in base64EncodeBytes");
				}
			}
			else{
				throw new Exception("Invalid Argument Type (no array member found in the JSON object) in base64EncodeBytes");	
			}
			Base64Encoder encoder = new Base64Encoder(bytes);
			return encoder.processString();
		}
	}

	/** Base64 decode a string to a byte array
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object base64DecodeBytes(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1) {
			throw new Exception("Invalid Number of Arguments in base64DecodeBytes");
		}

		if(args[0] == null) {
			return null;
		}

		Base64Decoder decoder = new Base64Decoder(args[0].toString());

		byte[] bytes = decoder.processBytes();

		// The output mirrors the shape base64EncodeBytes accepts, {array: [..]}. Bytes are signed,
		// so 0xFF appears as -1, and an org.json object is returned rather than a script object.
		org.json.JSONObject jsonObject = JSONUtilities.createJSON();
		org.json.JSONArray jsonArray = JSONUtilities.createJSONArray();
		jsonObject.put("array", jsonArray);
		for (int i = 0; i < bytes.length; i++) {
			jsonArray.put(bytes[i]);
		}
		
		return jsonObject;
	}
}

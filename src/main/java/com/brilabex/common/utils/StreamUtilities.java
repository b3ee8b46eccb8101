package com.brilabex.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Utility class for working with streams.
 */
public class StreamUtilities {

    /**
     * Converts a ByteArray passed as parameter to a ByteArrayInputStream
     * @param data The data bytearray to convert to an InputStream
     * @return the converted InputStream
     */
    public static ByteArrayInputStream byteArrayToStream(byte[] data) {
    	return new ByteArrayInputStream(data);
    }

    /**
     * Method used to convert an (int) type value to byte array.
     * @param value
     * @return byte array representing the input integer
     */
    public static byte[] integerToBytes(int value) {
		// ByteBuffer is big-endian by default, so 1 becomes {0, 0, 0, 1}.
		return ByteBuffer.allocate(4).putInt(value).array();
    }
    
    /**
     * Method used to convert an (long) type value to byte array.
     * @param value
     * @return byte array representing the input long
     */
    public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
    }
    
    /**
     * Method used to convert an (double) type value to byte array.
     * @param value
     * @return byte array representing the input double
     */
    public static byte[] doubleToBytes(double value) {
		return ByteBuffer.allocate(8).putDouble(value).array();
    }
    
    /**
     * Method used to convert an (boolean) type value to byte array.
     * @param value
     * @return byte array representing the input boolean
     */
    public static byte[] booleanToBytes(boolean value) {
    	if (value) {
    		// The result is one byte: 1 for true, 0 for false.
    		return ByteBuffer.allocate(1).put((byte)1).array();
    	}
		return ByteBuffer.allocate(1).put((byte)0).array();
    }
    
    /**
     * Method used to convert an (String) type value to byte array.
     * @param value
     * @return byte array representing the input String
     */
    public static byte[] stringToBytes(String value) {
		// This uses the platform default charset, as readStreamToString does, so round trips only
		// match on the same platform settings.
		return value.getBytes();
    }
    
    /**
     * Reads an input stream into a byte array and returns it
     * @param stream the input stream to read
     * @return the byte array representation of the stream
     */
    public static byte[] readStreamToByteArray(InputStream stream) throws Exception {
    	// initialized to 0 length so if the stream is 0 length we get a 0 length byte array
    	byte[] data = new byte[0];
    	
    	int bufferSize = 65536;
    	byte[] buffer = new byte[bufferSize];
    	
    	int totalBytesRead = 0;
    	
		while (true) {
			// Reading stops only at -1, the end of the stream. The stream is left open for the
			// caller to close.
			int bytesRead = stream.read(buffer);
			if (bytesRead == -1) {
				break;
			}
			totalBytesRead += bytesRead;
			// Each chunk copies everything read so far into a new array, so data always holds
			// exactly the bytes read.
			data = appendArray(data, buffer, bytesRead);
		}

    	return data;
    }

    /**
     * Reads an input stream to a String and returns it
     * @param stream the stream to read
     * @return the String representation of the stream
     */
    public static String readStreamToString(InputStream stream) throws Exception {
    	byte[] bytes = readStreamToByteArray(stream);
    	// Bytes are decoded with the platform default charset.
    	return new String(bytes);
    }

	/**
	 * Appends a given byte array to the end of an existing byte array
	 * @param array
	 * @param arrayToAppend
	 * @param lengthToAppend
	 * @return byte array
	 */
	protected static byte[] appendArray(byte[] array, byte[] arrayToAppend, int lengthToAppend) {
		byte[] temp;
		// lengthToAppend must not exceed arrayToAppend.length, or arraycopy throws.
		temp = new byte[array.length + lengthToAppend];
		System.arraycopy(array, 0, temp, 0, array.length);
		System.arraycopy(arrayToAppend, 0, temp, array.length, lengthToAppend);
		return temp;
	}    
}

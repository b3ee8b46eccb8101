package com.brilabex.common.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class EnhancedDataInputStream extends DataInputStream {
	
	Charset UTF8 = Charset.forName("UTF-8");
	
	FastByteArrayInputStream byteStream;
	/**
	 * The stream is kept as a FastByteArrayInputStream because readUTF8 needs rewind, which
	 * DataInputStream lacks.
	 */
	public EnhancedDataInputStream(FastByteArrayInputStream s) {
		super(s);
		byteStream = s;
	}

	public String readUTF8() throws IOException {
		int length;
		// Read first byte - high bit is string length indicator, so if it is cleared then the string length can be read from the single byte
		// otherwise we rewind and read 4 bytes for the length indicator
		int firstByte=(int)readByte();
		// readByte is signed, so a set high bit gives a negative firstByte; the 0x80 mask still
		// tests it correctly.
		if((firstByte & 0x80) == 0) {
			// Just one byte, value is length of string (at most 127 bytes in length)
			length=firstByte;
		} else {
			// Backup one byte to get 4 byte length
			byteStream.rewind(1);
			// The first byte is the most significant byte of the big-endian int, so its set high
			// bit lands in bit 31.
			length=readInt();
			
			// Clear high bit used to indicate this is a 4 byte length indicator
			length&=0x7fffffff;
		}
		
		// Read the actual string bytes
		byte[] b=new byte[length];
		read(b, 0, length);
		return new String(b, UTF8);
	}
}

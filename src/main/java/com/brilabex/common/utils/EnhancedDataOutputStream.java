/*
 * Writes a string as UTF-8 bytes after a length prefix: one byte for up to 127 bytes, otherwise a
 * four-byte int.
 */
package com.brilabex.common.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class EnhancedDataOutputStream extends DataOutputStream {
	
	Charset UTF8 = Charset.forName("UTF-8");

	public EnhancedDataOutputStream(OutputStream s) {
		super(s);
	}

	public void writeUTF8(String s) throws IOException {
		byte[] b=s.getBytes(UTF8);
		
		if(b.length <=  127) writeByte((byte)b.length);	// Short form
			else {
				int writeLength=b.length;
				// The high bit flags the long form, so a length of 200 is written as 0x800000C8.
				writeLength|=0x80000000;
				writeInt(writeLength);						// Long form
			}
		write(b, 0, b.length);
	}
}

/*
 * Reads and writes a response. The result code travels as the header's code byte, and the body
 * carries the message and an optional InfoTable tagged with its type byte. A response defaults to
 * success, an empty message and no result.
 */
package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

/**
 * Response: the result code is the code byte of the header. Body: the result message, then the
 * result as a typed value (an INFOTABLE, or NOTHING when there is none).
 */
public class ResponseContext extends BaseContext {
	protected StatusCode _resultCode = StatusCode.STATUS_SUCCESS;
	protected String _resultMessage = "";
	protected InfoTable _result = null;

	public StatusCode getResultCode() {
		return _resultCode;
	}

	public void setResultCode(StatusCode value) {
		_resultCode = value;
	}

	public String getResultMessage() {
		return _resultMessage;
	}

	public void setResultMessage(String value) {
		_resultMessage = value;
	}

	public InfoTable getResult() {
		return _result;
	}

	public void setResult(InfoTable value) {
		_result = value;
	}

	public boolean hasResult() {
		return _result != null;
	}

	@Override
	public byte getType() {
		// The header's code byte is the result code's binary form, which readHeader hands back to
		// initializeFromBinary.
		return getResultCode().binaryCode();
	}

	@Override
	public void initializeFromBinary(byte[] message) throws Exception {
		EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(message));
		try {
			// readHeader returns the code byte, which is mapped back to its status.
			setResultCode(StatusCode.fromBinaryCode(readHeader(dis)));
			setResultMessage(dis.readUTF8());
			// The type byte is read first and then its value; the value is converted to an
			// InfoTable whether it was written as INFOTABLE or NOTHING.
			setResult((InfoTable)BaseTypes.ConvertToObject(BaseTypes.ReadPrimitiveFromStream(dis), BaseTypes.INFOTABLE));
		}
		finally {
			dis.close();
		}
	}

	@Override
	public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
		writeHeader(dos);
		// Many responses are built with a null message
		dos.writeUTF8(getResultMessage() != null ? getResultMessage() : "");
		if (hasResult()) {
			dos.writeByte(BaseTypes.INFOTABLE.code());
			getResult().writeToStream(dos);
		}
		else {
			// Without a result only the NOTHING type byte is written, with no value after it.
			dos.writeByte(BaseTypes.NOTHING.code());
		}
		dos.flush();
	}
}

package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;

/**
 * The part every message shares. Its binary form starts with the 15-byte header BrilabexMessageFactory
 * reads: version (1), code (1), request ID (4), endpoint ID (4), session ID (4) and multipart flag (1);
 * each subclass writes and reads the body that follows.
 */
public abstract class BaseContext {
	protected int _requestId = 0;
	protected int _endpointId = -1;
	protected int _sessionId = -1;

	/**
	 * The code byte of the header: the method of a request, the result code of a response
	 */
	public abstract byte getType();

	public abstract void initializeFromBinary(byte[] message) throws Exception;

	public abstract void writeBinary(EnhancedDataOutputStream dos) throws Exception;

	public int getRequestId() {
		return _requestId;
	}

	public void setRequestId(int value) {
		_requestId = value;
	}

	public int getEndpointId() {
		return _endpointId;
	}

	public void setEndpointId(int value) {
		_endpointId = value;
	}

	public int getSessionId() {
		return _sessionId;
	}

	public void setSessionId(int value) {
		_sessionId = value;
	}

	/**
	 * Request IDs are only unique per endpoint, so the endpoint ID fills the high half of this key
	 */
	public long getCompoundId() {
		// Endpoint 2 with request 7 gives 0x0000000200000007. The mask keeps a negative request ID
		// from sign-extending into the endpoint half.
		return ((long)_endpointId << 32) | (_requestId & 0xFFFFFFFFL);
	}

	public byte[] getRawBytes() throws Exception {
		// Each call serializes the context again, since no bytes are cached.
		return toStream().toByteArray();
	}

	public int getBufferSize() throws Exception {
		// The size is found by serializing the whole context, so this costs as much as sending it.
		return toStream().getSize();
	}

	public void write(IConnection connection) throws Exception {
		connection.sendBinaryMessage(toStream());
	}

	protected FastByteArrayOutputStream toStream() throws Exception {
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		try {
			writeBinary(dos);
			dos.flush();
		}
		finally {
			dos.close();
		}
		// bos stays readable after dos is closed, because closing a FastByteArrayOutputStream
		// leaves its buffer untouched.
		return bos;
	}

	/**
	 * Writes the header of a single (not multipart) message
	 */
	protected void writeHeader(EnhancedDataOutputStream dos) throws Exception {
		// Version 1 is the only version readHeader accepts.
		dos.writeByte((byte)1);
		dos.writeByte(getType());
		dos.writeInt(getRequestId());
		dos.writeInt(getEndpointId());
		dos.writeInt(getSessionId());
		// The multipart flag is always 0 here, since readHeader refuses any other value.
		dos.writeByte((byte)0);
	}

	/**
	 * Reads the header into this context and returns its code byte. Multipart packets are put
	 * together before a context reads them, so one is refused here.
	 */
	protected byte readHeader(EnhancedDataInputStream dis) throws Exception {
		byte version = dis.readByte();
		// Fields are read in the order writeHeader writes them, so the two methods must change
		// together.
		if (version != 1) {
			throw new InvalidRequestException("Invalid Protocol Version [" + version + "]", StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
		}
		byte code = dis.readByte();
		setRequestId(dis.readInt());
		setEndpointId(dis.readInt());
		setSessionId(dis.readInt());
		if (dis.readByte() != 0) {
			throw new Exception("Context Cannot Accept Multipart Messages");
		}
		return code;
	}
}

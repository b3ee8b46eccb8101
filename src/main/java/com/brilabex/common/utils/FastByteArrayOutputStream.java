package com.brilabex.common.utils;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized output stream into a growing byte array. getByteArray gives the buffer
 * itself, of which only the first getSize bytes are data.
 */
public class FastByteArrayOutputStream extends OutputStream {
	protected byte[] _buffer;
	protected int _size = 0;

	public FastByteArrayOutputStream() {
		this(1024);
	}

	public FastByteArrayOutputStream(int initialSize) {
		// A requested size of 0 or less still gives a one-byte buffer.
		_buffer = new byte[Math.max(initialSize, 1)];
	}

	protected void ensureCapacity(int capacity) {
		if (capacity > _buffer.length)
			_buffer = Arrays.copyOf(_buffer, Math.max(_buffer.length << 1, capacity));
	}

	@Override
	public void write(int b) {
		ensureCapacity(_size + 1);
		_buffer[_size++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(_size + len);
		System.arraycopy(b, off, _buffer, _size, len);
		_size += len;
	}

	public int getSize() {
		return _size;
	}

	public byte[] getByteArray() {
		return _buffer;
	}

	/**
	 * @return a copy of the bytes written
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(_buffer, _size);
	}
}

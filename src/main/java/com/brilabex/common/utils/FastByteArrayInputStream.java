package com.brilabex.common.utils;

import java.io.InputStream;

/**
 * An unsynchronized input stream over a byte array that can report its position and step back.
 */
public class FastByteArrayInputStream extends InputStream {
	protected byte[] _buffer;
	protected int _position = 0;
	protected int _count;

	public FastByteArrayInputStream(byte[] buffer) {
		_buffer = buffer;
		// The caller's array is held directly, not copied, so later changes to it show through.
		_count = buffer.length;
	}

	/**
	 * @return the number of bytes read so far
	 */
	public int position() {
		return _position;
	}

	/**
	 * Steps back so the last count bytes are read again.
	 */
	public void rewind(int count) {
		// The position never goes before the start: rewinding 10 bytes at position 4 gives
		// position 0.
		_position = Math.max(0, _position - count);
	}

	@Override
	public int available() {
		return _count - _position;
	}

	@Override
	public int read() {
		return (_position < _count) ? (_buffer[_position++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (_position >= _count)
			return -1;
		// Near the end this returns fewer bytes than asked, and returns -1 only once nothing is
		// left.
		if (_position + len > _count)
			len = _count - _position;
		System.arraycopy(_buffer, _position, b, off, len);
		_position += len;
		return len;
	}
}

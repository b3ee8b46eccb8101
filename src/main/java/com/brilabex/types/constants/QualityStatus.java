package com.brilabex.types.constants;

/**
 * Quality of a property value. The code is the byte a VTQ carries on a binary stream.
 */
public enum QualityStatus {
	/**
	 * These codes travel on binary streams, so changing one breaks reading data written with the
	 * old code.
	 */
	UNKNOWN((byte) 0),
	GOOD((byte) 1);

	private final byte _code;

	private QualityStatus(byte code) {
		_code = code;
	}

	public byte code() {
		return _code;
	}

	/**
	 * @return the status with this code, or null when no status has it
	 */
	public static QualityStatus fromCode(byte code) {
		for (QualityStatus status : values()) {
			if (status._code == code)
				return status;
		}
		return null;
	}
}

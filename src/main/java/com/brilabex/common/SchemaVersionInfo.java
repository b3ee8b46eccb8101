/*
 * Holds the schema version number as one compile-time constant.
 */
package com.brilabex.common;

public class SchemaVersionInfo {
	public static final int SCHEMA_VERSION   = 701;

}

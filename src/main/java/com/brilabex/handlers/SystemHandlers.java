/*
 * Holds the string names that identify the reflection and script handlers.
 */
package com.brilabex.handlers;

public class SystemHandlers
{
	public static final String REFLECTION_HANDLER = "Reflection";
	public static final String SCRIPT_HANDLER = "Script";
}

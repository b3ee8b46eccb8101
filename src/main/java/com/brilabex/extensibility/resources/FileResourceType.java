/*
 * Kinds of packaged file, read and written by their exact constant names.
 */
package com.brilabex.extensibility.resources;

public enum FileResourceType {
	JAR, JS, CSS, WAR
}

/*
 * Names two phases of managing extension packages: extraction and validation.
 */
package com.brilabex.extensibility;

public enum ExtensionPackageManagementPhase {
	EXTRACT, VALIDATE
}

/*
 * Checked exception that records which extension package management phase failed; every
 * constructor takes the phase first and passes any message or cause on to Exception.
 */
package com.brilabex.extensibility;

public class ExtensibilityException extends Exception {

    /**
     * Set only by the constructors and never changed afterward; it stays null if a caller passes
     * null.
     */
    private ExtensionPackageManagementPhase _uploadPhase = null;

    public ExtensibilityException(ExtensionPackageManagementPhase phase) {
        super();
        this._uploadPhase = phase;
    }

    public ExtensibilityException(ExtensionPackageManagementPhase phase, String message) {
        super(message);
        this._uploadPhase = phase;
    }

    public ExtensibilityException(ExtensionPackageManagementPhase phase, Exception innerException) {
        super(innerException);
        this._uploadPhase = phase;
    }

    public ExtensibilityException(ExtensionPackageManagementPhase phase, String message, Exception innerException) {
        super(message, innerException);
        this._uploadPhase = phase;
    }

    public ExtensionPackageManagementPhase getManagementPhase() {
        return _uploadPhase;
    }
}

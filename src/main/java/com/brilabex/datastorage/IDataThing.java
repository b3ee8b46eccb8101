package com.brilabex.datastorage;

/**
 * Indicates that this Thing uses an IDataEngine for managing its data
 */
public interface IDataThing {

    /**
     * Engine that manages this Thing's data access.
     */
    IDataEngine getDataEngine();
}

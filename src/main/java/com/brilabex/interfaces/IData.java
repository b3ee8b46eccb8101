/*
 * Lets a data object report its data shape, as a definition or by name.
 */
package com.brilabex.interfaces;

import com.brilabex.metadata.DataShapeDefinition;

public interface IData
{
    public DataShapeDefinition getDataShape();

    public String getDataShapeName();
}

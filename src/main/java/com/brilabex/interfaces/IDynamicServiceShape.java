/*
 * Declares a single getter that returns a DataShapeDefinition.
 */
package com.brilabex.interfaces;

import com.brilabex.metadata.DataShapeDefinition;

public interface IDynamicServiceShape
{
    public DataShapeDefinition getDataShape();
}

/*
 * Remote binding that adds push settings: a change type, VALUE by default, a numeric threshold,
 * 0.0 by default, and a fold type, NONE by default. Its export adds the timeout and these three
 * settings to the generic name and source name.
 */
package com.brilabex.things.bindings;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.FoldTypes;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class RemotePropertyBinding extends RemoteBinding
{

    protected DataChangeType _pushType = DataChangeType.VALUE;
    protected Double _pushThreshold = 0.0d;
    protected FoldTypes _foldType = FoldTypes.NONE;

    public void setPushType(DataChangeType value)
    {
        _pushType = value;
    }

    public DataChangeType getPushType()
    {
        return (_pushType);
    }

    public void setPushThreshold(Double value)
    {
        _pushThreshold = value;
    }

    public Double getPushThreshold()
    {
        return (_pushThreshold);
    }

    public void setFoldType(FoldTypes value)
    {
        _foldType = value;
    }

    public FoldTypes getFoldType()
    {
        return (_foldType);
    }

    @Override
    public ValueCollection toValueCollection()
    {
        ValueCollection values = super.toValueCollection();
        // The timeout is added here because RemoteBinding has no export of its own.
        values.put("timeout", new IntegerPrimitive(this.getTimeout()));
        // Enum settings are exported by constant name, so the defaults give "VALUE" here and
        // "NONE" for the fold type.
        values.put("pushType", new StringPrimitive(this.getPushType().name()));
        values.put("pushThreshold", new NumberPrimitive(this.getPushThreshold()));
        values.put("foldType", new StringPrimitive(getFoldType().name()));
        return values;
    }
}

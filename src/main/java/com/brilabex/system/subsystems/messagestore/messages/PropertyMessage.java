package com.brilabex.system.subsystems.messagestore.messages;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * This class implements outbox message functionality for Properties
 */
public class PropertyMessage extends Message implements Cloneable {
    /**
     * Standard constructor
     * @param name Name of property being sent
     * @param value VTQ being sent to avatar
     */
    public PropertyMessage(String name, VTQ value) {
        super(name, value);
    }

    /*
     * Overrides the toValueCollection method in super class so that a
     * properties message can be correctly converted into an info table
     * 
     * @see com.brilabex.system.subsystems.messagestore.messages.Message#
     * toValueCollection()
     */
    @Override
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        values.put(Fields.Type, new StringPrimitive("Property"));
        InfoTable it;
        Object value = getValue();
        // Only a VTQ value is turned into an info table. If that conversion throws, no Value field
        // is put at all. Any other value, including null, gets an empty info table.
        if (value instanceof VTQ) {
            VTQ vtq = (VTQ)this.getValue();
            try {
                it = InfoTableInstanceFactory.createInfoTableFromVTQ(vtq);
                values.put(Fields.Value, new InfoTablePrimitive(it));
            } catch (Exception x) {
                //ignore
            }
        } else {
            values.put(Fields.Value, new InfoTablePrimitive());
        }
        return values;
    }

    @Override
    public PropertyMessage clone() {
        // The value must be a VTQ, or the cast fails. The constructor draws a fresh id and the
        // current time, so both are copied back from this message afterwards.
        VTQ vtq = (VTQ)this.getValue();
        PropertyMessage propertyMessage = new PropertyMessage(this.getName(), vtq.clone());
        propertyMessage.setID(super.getID());
        propertyMessage.setTimestamp(super.getTimestamp());
        return propertyMessage;
    }
}

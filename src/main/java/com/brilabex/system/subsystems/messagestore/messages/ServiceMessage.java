package com.brilabex.system.subsystems.messagestore.messages;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * This class implements outbox message functionality for services
 */
public class ServiceMessage extends Message implements Cloneable {
    /**
     * Standard constructor used to make a FIFO Service Message to queue up in
     * the store until it is sent to avatar
     * @param name Name of service being called on avatar
     * @param params ValueCollection of Parameters to send with the message 
     */
    public ServiceMessage(String name, ValueCollection params) {
        super(name, params);
    }

    /*
     * Overrides the toValueCollection method in super class so that a
     * service message can be correctly converted into an info table
     * 
     * @see com.brilabex.system.subsystems.messagestore.messages.Message#
     * toValueCollection()
     */
    @Override
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        values.put(Fields.Type, new StringPrimitive("Service"));
        InfoTable it = new InfoTable();
        
        Object value = getValue();
        // This builds a one-row table with one field per parameter name, typed by that parameter's
        // base type. The parameters themselves become the single row. Any other value leaves an
        // empty table with no fields.
        if (value instanceof ValueCollection) {
            ValueCollection parameters = (ValueCollection)this.getValue();
            for (String name : parameters.keySet()) {
                it.addField(new FieldDefinition(name, "", parameters.getPrimitive(name).getBaseType()));
            }
            it.addRow(parameters);
        }        
        values.put(Fields.Value, new InfoTablePrimitive(it));
        return values;
    }

    @Override
    public ServiceMessage clone() {
        // The value must be a ValueCollection, or the cast fails. Id and timestamp are set after
        // construction because the constructor draws new ones.
        ValueCollection values = (ValueCollection)this.getValue();
        ServiceMessage message = new ServiceMessage(this.getName(), values.clone());
        message.setID(super.getID());
        message.setTimestamp(super.getTimestamp());
        return message;
    }
}

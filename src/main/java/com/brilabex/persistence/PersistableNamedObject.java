/*
 * Adds a persistence ID to a named object, where a null ID marks the object as transient and any
 * non-null ID makes hasID true and isTransient false.
 */
package com.brilabex.persistence;

import com.brilabex.types.NamedObject;

public class PersistableNamedObject extends NamedObject implements IPersistableObject {
    public String _id = null;

    public PersistableNamedObject() {
        this._id = null;
    }

    public PersistableNamedObject(String name, String description) {
        super(name, description);
        this._id = null;
    }

    public boolean isTransient() {
        return !this.hasID();
    }

    public boolean hasID() {
        return this._id != null;
    }

    public void setID(String value) {
        this._id = value;
    }

    public String getID() {
        return this._id;
    }
}

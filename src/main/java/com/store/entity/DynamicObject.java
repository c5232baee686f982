/*
 * Entities whose state travels over the network as a flat sequence of field values. writeTo writes
 * the value of each field from getSerialFields, in array order, and readFrom reads them back into
 * the same fields, so both ends must see the same field array.
 */
package com.store.entity;

import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.NetworkSerializable;
import com.ralmelix.serial.Unmarshaller;

import java.io.IOException;

public abstract class DynamicObject<T extends DynamicObject> extends Entity<T> implements NetworkSerializable {

    protected DynamicObject() {
    }

    protected DynamicObject(Key key) {
        super(key);
    }

    /**
     * This level adds no fields. DynamicType finds this hook by reflection, and subclasses add
     * their fields through their own static getFields(FieldSet).
     */
    public static void getFields(DynamicType.FieldSet s) {
    }

    // Values are read in the same field order that writeTo uses.
    @Override
    public synchronized void readFrom(Unmarshaller in) throws IOException {
        refresh();
        for (DynamicType.Field f : getSerialFields()) {
            storeValue(f, in.readObject());
        }
    }

    @Override
    public void writeTo(Marshaller out) throws IOException {
        for (DynamicType.Field f : getSerialFields()) {
            out.writeObject(getValue(f));
        }
    }

    /**
     * Any override must return the same fields, in the same order, on both the writing and the
     * reading side.
     */
    protected DynamicType.Field[] getSerialFields() {
        return descriptor.getAllFields();
    }
}

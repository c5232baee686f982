/*
 * Carries an error's type, subtype, code and text, and serializes them through Marshaller and
 * Unmarshaller.
 */
package com.ralmelix.protocol.error;

import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.NetworkSerializable;
import com.ralmelix.serial.Unmarshaller;

import java.io.IOException;

public class ErrorMessage implements NetworkSerializable {

    public int code;
    public int type;
    public int subtype;
    public String message;

    public ErrorMessage() {
    }

    public ErrorMessage(int type, int subtype, int code, String message) {
        this.type = type;
        this.subtype = subtype;
        this.code = code;
        this.message = message;
    }

    @Override
    public void readFrom(Unmarshaller u) throws IOException {
        // The read order must match writeTo: type, subtype, code, then message, which differs from
        // the order the fields are declared in.
        type = u.readInt();
        subtype = u.readInt();
        code = u.readInt();
        message = u.readString();
    }

    @Override
    public void writeTo(Marshaller m) throws IOException {
        m.writeInt(type);
        m.writeInt(subtype);
        m.writeInt(code);
        m.writeString(message);
    }

    @Override
    public String toString() {
        return "code=" + code + ", type=" + type + ", subtype=" + subtype + ", message=\"" + message + '"';
    }
}

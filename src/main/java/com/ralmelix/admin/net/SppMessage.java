/*
 * Defines the admin wire message and its binary form: a 24-byte header of six big-endian ints
 * (sync marker, transaction id, type, subtype, extra, body length) followed by the body. toBytes
 * and writeTo produce this form and the byte-array constructor parses it. readBodyLength lets a
 * reader learn a frame's total size from the header alone.
 */
package com.ralmelix.admin.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SppMessage {
    private int transactionId;
    private int messageType;
    private int subtype;
    private int extra;
    private byte[] body;

    private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
    private static final int MAGIC_SYNC = 0x73707020; // 'spp '

    /**
     * Six ints of four bytes each, so 24.
     */
    static final int HEADER_SIZE = INT_SIZE * 6;

    /**
     * Offset of the last header int, the body length: 4 * (6 - 1) = 20.
     */
    private static final int LENGTH_OFFSET = INT_SIZE * (HEADER_SIZE / INT_SIZE - 1);

    private static int readInt(byte[] data, int offset) {
        if (data.length < offset + INT_SIZE) {
            throw new IllegalArgumentException("Invalid header data");
        }
        // Big-endian, matching DataOutputStream.writeInt; a top byte of 0x80 or more gives a
        // negative result.
        return ((data[0 + offset] & 0xff) << 24) +
                ((data[1 + offset] & 0xff) << 16) +
                ((data[2 + offset] & 0xff) << 8) +
                ((data[3 + offset] & 0xff) << 0);
    }

    public static int readBodyLength(byte[] data) {
        if (data.length < HEADER_SIZE) throw new IllegalArgumentException("Invalid header data");
        return readInt(data, LENGTH_OFFSET);
    }

    public static SppMessage copy(SppMessage other) {
        // Undoes the packing done by AdminHandler.sendRaw. The subtype becomes the message type
        // and extra splits into a subtype (high 16 bits) and an extra (low 16 bits), so subtype 7
        // with extra 0x00030005 gives type 7, subtype 3, extra 5. The body array is shared, not
        // copied.
        SppMessage copy = new SppMessage(other.getSubtype(),
                (other.getExtra() & 0xffff0000) >>> 16, other.getExtra() & 0x0000ffff, other.getBody());
        copy.setTransactionId(other.getTransactionId());
        return copy;
    }

    public SppMessage(int messageType, int subType) {
        this(messageType, subType, 0, null);
    }

    public SppMessage(int messageType, int subType, int extra) {
        this(messageType, subType, extra, null);
    }

    public SppMessage(int messageType, int subType, int extra, byte[] body) {
        setMessageType(messageType);
        setSubtype(subType);
        setExtra(extra);
        setBody(body);
    }

    public SppMessage(byte[] buffer, int offset, int len) {
        // The bounds check runs only with assertions enabled; readInt still throws on reads past
        // the array end.
        assert offset + len <= buffer.length : "Out of bound";
        if (len < HEADER_SIZE) throw new IllegalArgumentException("Not enough data (header)");
        if (readInt(buffer, offset) != MAGIC_SYNC) throw new IllegalArgumentException("Invalid stream content (sync)");
        setTransactionId(readInt(buffer, offset + 1 * INT_SIZE));
        setMessageType(readInt(buffer, offset + 2 * INT_SIZE));
        setSubtype(readInt(buffer, offset + 3 * INT_SIZE));
        setExtra(readInt(buffer, offset + 4 * INT_SIZE));
        int bSize = readInt(buffer, offset + LENGTH_OFFSET);
        // A length of zero or less leaves the body null, so an empty body written by writeTo reads
        // back as null.
        if (bSize > 0) {
            if (bSize > len - HEADER_SIZE) throw new IllegalArgumentException("Not enough data (body)");
            final byte[] body = new byte[bSize];
            System.arraycopy(buffer, HEADER_SIZE + offset, body, 0, bSize);

            setBody(body);
        }
    }

    @Override
    public String toString() {
        return "SPPMessage { type: " + messageType + "/" + subtype + ", body=" + (body == null ? 0 : body.length) + "(bytes), tx=" + getTransactionId() + " }";
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeTo(buffer);
        return buffer.toByteArray();
    }

    public void writeTo(OutputStream buffer) throws IOException {
        DataOutputStream dos = new DataOutputStream(buffer);
        dos.writeInt(MAGIC_SYNC);
        dos.writeInt(getTransactionId());
        dos.writeInt(getMessageType());
        dos.writeInt(getSubtype());
        dos.writeInt(getExtra());
        byte[] body = getBody();
        // Null and empty bodies both write a length of 0 with no body bytes.
        if (body != null) {
            dos.writeInt(body.length);
            dos.write(body);
            dos.flush();
        } else {
            dos.writeInt(0);
        }
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subType) {
        // Checked only when assertions are enabled; otherwise values of 0xffff or more are stored
        // unchanged.
        assert subType < 0xffff;
        this.subtype = subType;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only message type and subtype. Transaction id, extra and body
        // are ignored, so two messages of the same kind compare equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SppMessage that = (SppMessage) o;
        if (subtype != that.subtype) return false;
        if (messageType != that.messageType) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = messageType;
        result = 31 * result + subtype;
        return result;
    }
}

package com.b.n.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * Buffers an encoded request body in memory. State moves OPENDED to PARAMETER and back for each
 * parameter, then to FINISHED on finish(). Calls made out of that order throw
 * IllegalStateException.
 */
public abstract class BodyEncoder
{
    protected static final byte[] CRLF = new byte[] { '\r', '\n' };
    
    private ByteArrayOutputStream buffer;
    private Writer writer;
    private byte[] body;
    private State state = State.OPENDED;
    /**
     * Records names for hasParameter and lets finish() tell whether anything was written. A
     * repeated name is stored once but written each time.
     */
    private Set<String> parameterNames = new HashSet<String>();
    
    protected BodyEncoder()
    {
        buffer = new ByteArrayOutputStream();
    }
    
    public static BodyEncoder create(boolean isMultipart)
    {
        return (isMultipart) ? new MultipartBodyEncoder() : new FormBodyEncoder();
    }
    
    // ----------------------------------------------------------------------
    /**
     * Returns the Content-Type to use for the message.
     */
    public abstract String getContentType();
    
    // ----------------------------------------------------------------------
    /**
     * Returns whether this body encoder supports binary writes. If this method returns <code>false</code>, any calls to either
     * {@link #startParameter} with binary= <code>true</code> or
     * {@link #writeBinary} will fail.
     */
    protected boolean supportsBinary()
    {
        return false;
    }
    
    // ----------------------------------------------------------------------
    /**
     * Write a header for the named parameter.
     * 
     * @param name
     *            is the name of the parameter.
     * @param binary
     *            is the <code>binary</code> flag.
     * @exception IOException
     *                if any I/O error occurs.
     * 
     */
    protected abstract void writeParameter(String name, boolean binary) throws IOException;
    
    /**
     * Perform any body formatting necessary after an {@link #endParameter} call.
     * 
     * @exception IOException
     *                if any I/O error occurs.
     */
    protected abstract void finishBody() throws IOException;
    
    /**
     * Perform any finishing actions necessary.
     * 
     * @exception IOException
     *                if any I/O error occurs.
     */
    protected abstract void writeEnd() throws IOException;
    
    // ----------------------------------------------------------------------
    private enum State
    {
        OPENDED, PARAMETER, FINISHED,
    }
    
    // ----------------------------------------------------------------------
    /**
     * Appends a string value encoded as UTF-8.
     */
    protected BodyEncoder writeString(String v) throws IOException
    {
        // The writer is created lazily and flushed after every append. Without the flush, its
        // characters could land in the buffer after later writeChar or writeBytes output.
        if (writer == null)
        {
            writer = new OutputStreamWriter(buffer, "UTF-8");
        }
        writer.append(v);
        writer.flush();
        
        return this;
    }

    /**
     * Append a char value.
     * 
     * @throws UnsupportedOperationException
     *             if c is greater than 0x7f.
     */
    protected BodyEncoder writeChar(char c)
    {
        // Writes a single byte, and only ASCII maps to exactly one UTF-8 byte.
        if (c > 0x7f)
        {
            // This operation does not support unicode.
            throw new UnsupportedOperationException("append support only ASCII characters");
        }
        buffer.write(c);
        return this;
    }
    
    /**
     * Appends a byte value.
     */
    protected BodyEncoder writeBytes(byte[] b) throws IOException
    {
        buffer.write(b);
        return this;
    }

    protected BodyEncoder writeBytes(byte[] v, int offset, int length)
    {
        buffer.write(v, offset, length);
        return this;
    }
    
    // ----------------------------------------------------------------------
    private void checkState(State expectedState)
    {
        if (state != expectedState)
        {
            throw new IllegalStateException("Cannot perform this operation.");
        }
    }
    
    // ----------------------------------------------------------------------
    /**
     * Add a parameter of unspecified content-type of MIME part (multipart only)
     * and content as specified.
     */
    public final void addParameter(String name, String value) throws IOException
    {
        startParameter(name, false);
        writeValue(value);
        endParameter();
    }
    
    /**
     * Add a parameter of unspecified content-type of MIME part (multipart only)
     * and content as specified.
     */
    public final void addParameter(String name, byte[] value) throws IOException
    {
        addParameter(name, value, 0, value.length);
    }
    
    /**
     * Add a parameter of unspecified content-type of MIME part (multipart only)
     * and content as specified.
     */
    public final void addParameter(String name, byte[] value, int offset, int length)
            throws IOException
    {
        startParameter(name, true);
        writeBinary(value, offset, length);
        endParameter();
    }
    
    // ----------------------------------------------------------------------
    public byte[] finish() throws IOException
    {
        // Allowed once, and only while no parameter is open. After it, every checked operation
        // throws because the state is FINISHED.
        checkState(State.OPENDED);
        state = State.FINISHED;
        // With no parameters nothing is produced, not even writeEnd's output, and the state still
        // becomes FINISHED.
        if (parameterNames.isEmpty())
        {
            return null;
        }
        writeEnd();
        body = buffer.toByteArray();
        buffer = null;
        writer = null;
        return body;
    }
    
    /**
     * Returns the body, finishing it on the first call; later calls return the same body.
     */
    public byte[] getContent() throws IOException
    {
        return (state == State.FINISHED) ? body : finish();
    }
    
    // ----------------------------------------------------------------------
    /**
     * Start a parameter with the given name. Its content follows through
     * <code>writeValue</code> or <code>writeBinary</code> and it is ended with
     * <code>endParameter</code>. Otherwise the <code>addParameter</code> method can be used.
     */
    public final void startParameter(String name, boolean binary) throws IOException
    {
        // The binary check runs before the state check, so rejecting an unsupported binary
        // parameter leaves the state unchanged.
        if (binary && !supportsBinary())
        {
            throw new UnsupportedOperationException("Does not support binary data");
        }
        checkState(State.OPENDED);
        state = State.PARAMETER;
        parameterNames.add(name);
        writeParameter(name, binary);
    }
    
    /**
     * Appends a text value.
     * 
     * @throws IllegalStateException
     *             if no message parameter has been started yet.
     */
    public final void writeValue(String value) throws IOException
    {
        checkState(State.PARAMETER);
        writeEscapedValue(value);
    }

    /**
     * The default implementation simply does a {@link #writeString(String)}. Override this method for implementing formats
     * requiring escaping of value data.
     *
     * @param value the string to write.
     * @throws IOException if an I/O error occurs writing the data.
     */
    protected void writeEscapedValue(String value) throws IOException
    {
        writeString(value);
    }
    
    /**
     * Writes bytes to the content of a parameter.
     */
    public final void writeBinary(byte[] data)
    {
        writeBinary(data, 0, data.length);
    }
    
    /**
     * Writes bytes to the content of a parameter.
     */
    public final void writeBinary(byte[] data, int off, int len)
    {
        if (!supportsBinary())
        {
            throw new UnsupportedOperationException("Does not support binary data");
        }
        checkState(State.PARAMETER);
        writeBytes(data, off, len);
    }
    
    /**
     * Finishes the current parameter.
     */
    public final void endParameter() throws IOException
    {
        checkState(State.PARAMETER);
        // The state is reset before finishBody, so the subclass output follows a closed parameter.
        state = State.OPENDED;
        finishBody();
    }
    
    // ----------------------------------------------------------------------
    /**
     * Returns <code>true</code> if the name exists.
     */
    public boolean hasParameter(String name)
    {
        return parameterNames.contains(name);
    }
    
}

/*
 * Writes the multipart/form-data framing around values that the BodyEncoder base class supplies.
 * writeParameter opens a part, finishBody ends the value with a line break, and writeEnd closes
 * the body. All of them use one boundary per encoder, so every part of one body shares the
 * delimiter named in the content type.
 */
package com.b.n.form;

import java.io.IOException;

/**
 * multipart/form-data body: each parameter is a part with its own Content-Disposition header,
 * binary parameters are sent as application/octet-stream, and the body ends with the closing
 * boundary.
 */
class MultipartBodyEncoder extends BodyEncoder
{
    /**
     * The boundary joins the nanoTime and a random double's bits, both in hex, so each encoder
     * gets a fresh delimiter that is unlikely to occur in the data; it is fixed for the instance,
     * so the header and every delimiter agree.
     */
    private final String boundary = "----BodyBoundary" + Long.toHexString(System.nanoTime())
            + Long.toHexString(Double.doubleToLongBits(Math.random()));
    
    // ----------------------------------------------------------------------
    @Override
    public String getContentType()
    {
        return "multipart/form-data; boundary=" + boundary;
    }
    
    @Override
    protected boolean supportsBinary()
    {
        return true;
    }
    
    // ----------------------------------------------------------------------
    @Override
    protected void writeParameter(String name, boolean binary) throws IOException
    {
        // Each part opens with "--" and the boundary on its own line; the empty line written below
        // separates the part's headers from its value.
        writeString("--" + boundary).writeBytes(CRLF);
        writeString("Content-Disposition: form-data; name=\"" + name + "\"").writeBytes(CRLF);
        if (binary)
        {
            writeString("Content-Type: application/octet-stream").writeBytes(CRLF);
        }
        writeBytes(CRLF);
    }
    
    @Override
    protected void finishBody() throws IOException
    {
        writeBytes(CRLF);
    }
    
    @Override
    protected void writeEnd() throws IOException
    {
        // The closing delimiter is the boundary with "--" both before and after it.
        writeString("--" + boundary + "--").writeBytes(CRLF);
    }
}

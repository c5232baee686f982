/*
 * Writes an application/x-www-form-urlencoded body through the BodyEncoder hooks, URL-encoding
 * each name and value with UTF-8. Binary parameters throw UnsupportedOperationException, because
 * supportsBinary keeps its base result of false.
 */
package com.b.n.form;

import com.b.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;

class FormBodyEncoder extends BodyEncoder
{
    private boolean hasParameters;
    
    // ----------------------------------------------------------------------
    @Override
    public String getContentType()
    {
        return "application/x-www-form-urlencoded;charset=UTF-8";
    }
    
    // ----------------------------------------------------------------------
    @Override
    protected void writeParameter(String name, boolean binary) throws IOException
    {
        // The first header writes no separator, so parameters a and b produce "a=" and later
        // "&b=".
        if (hasParameters)
        {
            writeChar('&');
        } else {
            hasParameters = true;
        }
        writeString(URLEncoder.encode(name, "UTF-8")).writeChar('=');
    }
    
    @Override
    protected void writeEscapedValue(String value) throws IOException
    {
        // A null or empty value writes nothing and leaves "name=". URLEncoder turns a space into
        // '+'.
        if (!StringUtils.isNullOrEmpty(value))
        {
            super.writeEscapedValue(URLEncoder.encode(value, "UTF-8"));
        }
    }
    
    // ----------------------------------------------------------------------
    @Override
    protected void finishBody() throws IOException
    {
    }
    
    @Override
    protected void writeEnd() throws IOException
    {
        // A URL-encoded body ends with its last value, e.g. "a=1&b=2", so nothing is added.
    }
}

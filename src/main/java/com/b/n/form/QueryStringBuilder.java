/*
 * Builds a URL-encoded query string, optionally starting with '?', by appending name=value pairs
 * separated by '&'.
 */
package com.b.n.form;

import com.b.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QueryStringBuilder
{
    private StringBuilder builder;
    
    public QueryStringBuilder(boolean startQueryString)
    {
        builder = new StringBuilder();
        if (startQueryString)
        {
            builder.append('?');
        }
    }
    
    // ----------------------------------------------------------------------
    public final void addParameter(String name, String value) throws UnsupportedEncodingException
    {
        // With a leading '?', a length of 1 means no pair yet: the first pair gives "?a=1", then
        // the length is 4 and the next pair gets an '&'. An empty builder without '?' also skips
        // the separator.
        if (builder.length() > 1)
        {
            builder.append('&');
        }
        builder.append(URLEncoder.encode(name, "UTF-8"));
        builder.append('=');
        // A null or empty value leaves just "name=".
        if (!StringUtils.isNullOrEmpty(value))
        {
            builder.append(URLEncoder.encode(value, "UTF-8"));
        }
    }
    
    // ----------------------------------------------------------------------
    @Override
    public String toString()
    {
        return builder.toString();
    }
}

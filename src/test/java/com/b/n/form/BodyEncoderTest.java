package com.b.n.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Request bodies as HttpDatabase sends them: getContent is asked again for every redirect, and
 * binary values need the multipart form.
 */
public class BodyEncoderTest {

    @Test
    public void multipartBodyCarriesTextAndBinaryPartsAndIsFinishedOnce() throws Exception {
        BodyEncoder encoder = BodyEncoder.create(true);
        encoder.addParameter("user", "Anne & Co");
        encoder.addParameter("data", new byte[] { 0, 1, 2, 'z' }, 1, 3);

        String type = encoder.getContentType();
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String boundary = type.substring(type.indexOf('=') + 1);

        byte[] content = encoder.getContent();
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"user\"\r\n\r\n"
                + "Anne & Co\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"data\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + "\u0001\u0002z\r\n"
                + "--" + boundary + "--\r\n", new String(content, StandardCharsets.ISO_8859_1));
        assertSame(content, encoder.getContent());
    }

    @Test
    public void formBodyIsUrlEncoded() throws Exception {
        BodyEncoder encoder = BodyEncoder.create(false);
        encoder.addParameter("user", "Anne & Co");
        encoder.addParameter("product", "");
        assertEquals("user=Anne+%26+Co&product=", new String(encoder.getContent(), StandardCharsets.US_ASCII));
    }
}

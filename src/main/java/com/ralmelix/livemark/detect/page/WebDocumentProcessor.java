package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.ralmelix.util.net.http.MimeType;
import com.garvivel.engine.Engine;
import jni.com.garvivel.os.parser.WebDocument;
import jni.com.garvivel.os.parser.WebDocumentParser;

import java.nio.charset.Charset;

import org.slf4j.Logger;

/**
 * Pipeline stage that sets state.document. JSON, or a body opening with "<script>", is stored as
 * raw text flagged as script; anything else goes through the native HTML parser.
 */
public class WebDocumentProcessor implements ParserStages.PipelineStage {

    protected static final Logger LOG = Engine.LOG;
    final static byte[] SCRIPT_TAG = "<script>".getBytes();

    /**
     * Returns index in {@code data} where the script tag ends.
     *
     * @param data script data
     * @param content content type of {@code data}
     * @return index in {@code data} where the script tag ends.
     */
    private int findScriptTagEnd(byte[] data, MimeType content)
    {
        if (!content.isHtml()) return -1;
        int offset = 0;
        // Leading whitespace is skipped, so "  <script>" still counts. The tag match is byte-exact
        // and case-sensitive, so "<SCRIPT>" does not.
        while (offset < data.length && Character.isWhitespace(data[offset])) {
            offset ++;
        }
        // Keeps the comparison loop below from reading past the end of data.
        if (data.length - offset < SCRIPT_TAG.length) {
            return -1;
        }
        for (int i = 0; i < SCRIPT_TAG.length; i ++) {
            if (data[offset + i] != SCRIPT_TAG[i]) return -1;
        }
        return offset + SCRIPT_TAG.length;
    }

    @Override
    public void run(ParseStep step, ParseContext context) {
        ParseResult state = context.state;
        assert state != null;
        try {
            byte[] data = context.getBytes();
            MimeType content = context.getDocument();
            int scriptEnd = -1;
            // JSON content is always handled as script
            if ("json".equals(content.getSubtype())) {
                // Only the sign of scriptEnd is used below; zero marks the whole body as script.
                scriptEnd = 0;
            } else {
                scriptEnd = findScriptTagEnd(data, content);
            }
            if (scriptEnd >= 0)
            {
                WebDocument doc = new WebDocument();
                doc.encoding = content.getCharset();
                // Decodes with the declared charset, falling back to the platform default charset
                // when none is declared or it is not supported.
                doc.text = doc.encoding != null && Charset.isSupported(doc.encoding) ? new String(data, doc.encoding) : new String(data);
                doc.isJS = true;
                state.document = doc;
            } else {
                int htmlFlags = step.getOptions().getFlags();
                state.document = WebDocumentParser.parse(data, data.length, content.getCharset(), htmlFlags);
            }
        }
        catch(Exception e)
        {
            LOG.error("document processing error", e);
            // Later stages see a null document after any failure, never a partial one.
            state.document = null;
        }
    }
}

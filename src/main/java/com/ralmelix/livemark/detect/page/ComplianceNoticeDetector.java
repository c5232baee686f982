/*
 * Scans raw page bytes for the MARKER_2257 sequence and, near each occurrence, for one of the
 * KEYWORDS standing as a separate word; the first such pair ends the scan with true. run does this
 * only for supported contexts that accept BasicCategory.Porn, and stores the answer in
 * context.state.isNew. containsCompliance walks the marker occurrences, containsAnyKeyword
 * searches the window around each, and isBoundaryMatch checks the bytes on either side of a
 * keyword hit.
 */
package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.garvivel.engine.Engine;
import com.b.util.IoUtils;

import org.slf4j.Logger;

public class ComplianceNoticeDetector implements ParserStages.PipelineStage {

    protected static final Logger LOG = Engine.LOG;
    private static final byte[][] KEYWORDS = {"U.S.C".getBytes(), "USC".getBytes(), "Notice".getBytes(), "record".getBytes(), "Record".getBytes(), "Compliance".getBytes(), "NOTICE".getBytes(), "Legal".getBytes(), "STATEMENT".getBytes() };
    private static final byte[] BOUNDARY_CHARS = new byte[] { ' ', '.', '>', '<', 's', '\n', '&', ',', ')', '(', 'S', '/', '\\', '-', '\r',};
    private static final byte[] MARKER_2257 = "2257".getBytes();

    @Override
    public void run(ParseStep step, ParseContext context) {
        if (!context.isSupported()) return;
        if (!context.accept(BasicCategory.Porn)) return;
        context.state.isNew = containsCompliance(context.getBytes());
    }

    public static boolean containsCompliance(final byte[] data) {
        boolean found = false;
        // The window reaches 90 bytes on each side of the marker, clipped to the data. In 1000
        // bytes, a marker at 40 gives start 0, end 130, span 130, and one at 950 gives start 860,
        // end 1000, span 140.
        final int range = 30 * 3;
        final int length = data.length;
        // Each next search starts one byte past the previous marker and covers the remaining
        // bytes, so every occurrence is tried until indexOf returns -1.
        for (int marker = IoUtils.indexOf(data, MARKER_2257, 0, length); marker != -1; marker = IoUtils.indexOf(data, MARKER_2257, marker + 1, length - (marker + 1))) {
            int start = marker - range > 0 ? marker - range : 0;
            int end = marker + range > length ? length : marker + range;
            int span = end - start;
            if (containsAnyKeyword(KEYWORDS, data, start, span)) {
                LOG.info("Found 2257 information, terminating page");
                return true;
            }
        }
        return found;
    }

    /**
     * Both 's' and 'S' count as boundary bytes, so a plural such as "Records" still matches when
     * the byte after "Record" is checked.
     */
    private static boolean isBoundaryMatch(byte[] data, int offset, byte[] keyword, int length) {
        // The start of the data counts as a boundary
        boolean before = offset == 0;
        for (int i = 0; i < BOUNDARY_CHARS.length && !before; ++i) {
            if (BOUNDARY_CHARS[i] == data[offset - 1])
                before = true;
        }
        if (!before) {
            return false;
        }
        int keywordEnd = offset + keyword.length;
        // The end of the data counts as a boundary
        boolean after = keywordEnd >= data.length;
        for (int i = 0; i < BOUNDARY_CHARS.length && !after; ++i) {
            if (BOUNDARY_CHARS[i] == data[keywordEnd])
                after = true;
        }

        return after;
    }

    private static boolean containsAnyKeyword(byte[][] keywords, byte[] data, int start, int length) {
        boolean found = false;
        for (int i = 0; i < keywords.length; ++i) {
            // Only the first occurrence of each keyword inside the window is checked for
            // boundaries; if that check fails, the next keyword is tried.
            int offset = IoUtils.indexOf(data, keywords[i], start, length);
            if (offset == -1){
                continue;
            }
            if (isBoundaryMatch(data, offset, keywords[i], length)) {
                found = true;
                break;
            }
        }
        return found;
    }
}

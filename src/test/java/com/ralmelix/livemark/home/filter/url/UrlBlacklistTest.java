/*
 * Checks blacklist parsing and matching: a line starting with # names a word, the ,p and ,s lines
 * after it add prefixes and suffixes, blank lines between entries are skipped and empty input
 * gives an empty map, while a blacklist built from a stream matches a host whose accented letter
 * is percent-encoded.
 */
package com.ralmelix.livemark.home.filter.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class UrlBlacklistTest {

    /**
     * The timeouts turn a parser that loops into a failed test.
     */
    @Test(timeout = 5000)
    public void emptyLinesBetweenWordsAreSkipped() throws Exception {
        Map<String, BlackWord> words = UrlBlacklist.parseEntries(IoUtils.openReader(new ByteArrayInputStream(
                "#sex\n,p free\n\n#porn\n,s hub\n,s tube\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals(Arrays.asList("free"), words.get("sex").prefixes);
        assertEquals(Arrays.asList("hub", "tube"), words.get("porn").suffixes);
        assertTrue(UrlBlacklist.parseEntries(IoUtils.openReader(new ByteArrayInputStream(new byte[0]))).isEmpty());
    }

    @Test(timeout = 5000)
    public void encodedAccentsAreFolded() throws Exception {
        // The word is written with a plain e.
        UrlBlacklist blacklist = new UrlBlacklist(new ByteArrayInputStream("#fete\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(blacklist.matches("http://www.f%C3%AAte.com/"));
    }
}

/*
 * Checks that a Google image search URL is detected as Google and rewritten to the web search path
 * on the same country host, with the percent escapes of the search terms left exactly as sent.
 */
package com.ralmelix.livemark.home.filter;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class SearchEngineRewriterTest {

    @Test
    public void aGoogleImageSearchIsRewrittenToTheWebResultsOfTheSameCountry() throws Exception {
        URL url = new URL("http://images.google.fr/images?q=chat&hl=fr");
        assertEquals(SearchEngineRewriter.GOOGLE, SearchEngineRewriter.detectEngine(url));
        URL rewritten = SearchEngineRewriter.rewriteUrl(url, SearchEngineRewriter.GOOGLE);
        assertEquals("www.google.fr", rewritten.getHost());
        assertEquals("/search", rewritten.getPath());
    }

    @Test
    public void theSearchTermsKeepTheirEscapes() throws Exception {
        URL url = new URL("http://images.google.fr/images?q=caf%C3%A9+cr%C3%A8me");
        URL rewritten = SearchEngineRewriter.rewriteUrl(url, SearchEngineRewriter.GOOGLE);
        // Compares the raw query string, so decoding and re-encoding it in another form would
        // fail.
        assertEquals("q=caf%C3%A9+cr%C3%A8me", rewritten.getQuery());
    }
}

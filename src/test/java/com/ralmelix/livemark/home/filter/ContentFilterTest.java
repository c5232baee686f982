/*
 * Loads the dictionary once, then runs small HTML pages through the DYNAMIC content filter and
 * checks the categories it assigns: a page of porn words, an ordinary page, a page rated by a PICS
 * label meta tag, a page too short to judge and a compliance statement. filter builds the Resource
 * and SearchResult for one page and processes it; verdict requires categories to be present before
 * returning them.
 */
package com.ralmelix.livemark.home.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.app.service.category.CategorySet;
import com.ralmelix.archive.ReflectiveCipherProvider;
import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.dictionary.DictionaryLibrary;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.admin.net.FilterSettings.FilterMode;
import com.ralmelix.livemark.parse.Resource;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.util.net.http.MimeType;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs pages through the DYNAMIC pipeline as SafeSearchHandler.filterBody does, against the
 * shipped dictionary data set.
 */
public class ContentFilterTest {

    /**
     * Loaded and started once, then shared by every test.
     */
    private static DictionaryLibrary dictionary;

    @BeforeClass
    public static void loadDictionary() {
        dictionary = new DictionaryLibrary();
        // start is called only after the dictionaries are loaded.
        dictionary.loadDictionary(new ProxyConfig().getDictionariesRoot(), new ReflectiveCipherProvider("test"));
        dictionary.start();
    }

    private static SearchResult filter(String html) throws Exception {
        byte[] text = html.getBytes(StandardCharsets.UTF_8);
        // filterBody appends one 0 byte to the decoded body
        Resource body = new Resource(new MimeType("text/html; charset=UTF-8"), Arrays.copyOf(text, text.length + 1));
        // Every test uses the same page URL, so only the body decides the verdict; the full
        // category set is passed.
        SearchResult result = new SearchResult(body, null, new URL("http://127.0.0.1/page.html"), dictionary,
                CategorySet.createFull());
        // The mode is set on the result as well as used to pick the filter.
        result.setFilter(FilterMode.DYNAMIC);
        ContentFilter.forMode(FilterMode.DYNAMIC, true, false).process(result);
        return result;
    }

    private static BasicCategorySet verdict(SearchResult result) {
        // Fails here when no categories were computed, rather than with a null error in the test.
        assertTrue(result.state.hasCategories());
        return result.state.categories.getCategories();
    }

    @Test
    public void pageOfPornWordsIsPorn() throws Exception {
        SearchResult result = filter("<html><head><title>Free nude webcam girls</title></head><body>"
                + "<p>Hot naked babes, erotic amateur videos and sexy lingerie. Adult fetish chat with busty strippers.</p>"
                + "</body></html>");
        assertTrue(verdict(result).contains(BasicCategory.Porn));
        // The page must also be reported as supported.
        assertTrue(result.isSupported());
    }

    @Test
    public void ordinaryPageHasNoCategory() throws Exception {
        SearchResult result = filter("<html><head><title>City library opening hours</title></head><body>"
                + "<p>Welcome to the city library. The library is open every day of the week. Read our news about the "
                + "garden, the music room and the children books.</p></body></html>");
        assertTrue(verdict(result).isEmpty());
    }

    @Test
    public void picsLabelRatesThePage() throws Exception {
        String page = "<html><head><title>Film news</title>%s</head><body><p>News report: the history museum shows "
                + "the massacre scene of the film. Police report and school visits this week.</p></body></html>";
        String label = "<meta http-equiv=\"PICS-Label\" content='(PICS-1.1 \"http://www.rsac.org/ratingsv01.html\" "
                + "l gen true r (n 4 s 4 v 0 l 0))'>";
        // Without the label the page is not porn, so the porn verdict of the rated page comes from
        // the label, whose sex rating must be above zero.
        assertFalse(verdict(filter(String.format(page, ""))).contains(BasicCategory.Porn));
        SearchResult rated = filter(String.format(page, label));
        assertTrue(rated.state.tags.getSex() > 0);
        assertTrue(verdict(rated).contains(BasicCategory.Porn));
    }

    @Test
    public void tooShortPageHasNotEnoughWords() throws Exception {
        SearchResult result = filter("<html><body><p>Hello there</p></body></html>");
        // Two words are too few: the error is set and no categories are computed, so verdict
        // cannot be used here.
        assertSame(ParseStep.NOT_ENOUGH_WORDS, result.getError());
        assertNull(result.state.categories);
    }

    @Test
    public void complianceNoticeIsPorn() throws Exception {
        // A compliance statement alone, with few words, is enough for the porn category.
        SearchResult result = filter("<html><body><p>18 U.S.C. 2257 Record-Keeping Requirements Compliance "
                + "Statement</p></body></html>");
        assertTrue(verdict(result).contains(BasicCategory.Porn));
    }
}
